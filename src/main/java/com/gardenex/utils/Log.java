/*
 * Routes log messages to android.util.Log through one shared CustomLog behind static methods,
 * whose tag setTag changes, while components can also create their own CustomLog with a fixed tag.
 * Debug and verbose messages and exception stack traces are written only while Utils.DEBUG is
 * true, which is read on each call.
 */
package com.gardenex.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

	//
	// Members
	//

	// Custom logger
	private static CustomLog log = new CustomLog();

	//
	// Methods
	//

	/**
	 * Set log tag.<br>
	 * Default: "Application".
	 * 
	 * @param tag  log tag
	 */
	public static void setTag(String tag) {
		// Only the shared logger changes; CustomLog objects created with their own tag keep it.
		Log.log.tag = tag;
	}

	public static void error(Throwable e) 		{ log.error(e); }
	public static void error(String str) 		{ log.error(str); }

	public static void warning(String str) 		{ log.warning(str); }

	public static void info(String str) 		{ log.info(str); }

	public static void debug(String str) 		{ log.debug(str); }

	public static void verbose(String str) 		{ log.verbose(str); }


	/**
	 * Custom logger for debugging and exception handling.
	 */
	public static class CustomLog {

		//
		// Members
		//

		// Default log tag
		private String tag = "Application";

		//
		// Methods
		//

		private CustomLog() { }

		public CustomLog(String tag) {
			this.tag = tag;
		}

		/**
		 * The exception's toString is always logged as an error; the full stack trace is captured
		 * through a StringWriter and logged at debug level only in debug mode.
		 */
		public void error(Throwable e) {
			android.util.Log.e(tag, e.toString());
			if (Utils.DEBUG) {
				final StringWriter result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String retValue = result.toString();
				android.util.Log.d(tag, retValue);
			}
		}

		public void error(String str) {
			android.util.Log.e(tag, str);
		}

		public void warning(String str) {
			android.util.Log.w(tag, str);
		}

		public void info(String str) {
			android.util.Log.i(tag, str);
		}

		/**
		 * Error, warning and info always log; debug and verbose are dropped unless Utils.DEBUG is
		 * set.
		 */
		public void debug(String str) {
			if (Utils.DEBUG)
				android.util.Log.d(tag, str);
		}

		public void verbose(String str) {
			if (Utils.DEBUG)
				android.util.Log.v(tag, str);
		}
	}
}
