package com.zentaza.viewer;

import android.graphics.RectF;

/**
 * A search hit: the text, the single-page list position it is on and the boxes of every match on
 * that page (page space).
 */
public class SearchTaskResult
{
	public final String txt;
	public final int pageNumber;
	public final RectF[] searchBoxes;

	private static SearchTaskResult singleton;

	SearchTaskResult(String txt, int pageNumber, RectF[] searchBoxes)
	{
		this.txt = txt;
		this.pageNumber = pageNumber;
		this.searchBoxes = searchBoxes;
	}

	public static SearchTaskResult get()
	{
		return singleton;
	}

	public static void set(SearchTaskResult r)
	{
		singleton = r;
	}
}
