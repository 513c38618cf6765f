package com.gardenex.utils;

public final class R {

	public static final class string {
		
		public static final int dummy_date = 2131427364;
		public static final int dummy_long = 2131427365;
		public static final int dummy_one = 2131427366;
		public static final int dummy_percent = 2131427367;
		public static final int dummy_phone = 2131427368;
		public static final int dummy_price = 2131427369;
		public static final int dummy_progress = 2131427370;
		public static final int dummy_short = 2131427371;
		public static final int dummy_time = 2131427372;
		public static final int dummy_title = 2131427373;
	}
	
	public static final class dimen {
		
		public static final int top_toast_offset = 2131230759;
	}
	
}
