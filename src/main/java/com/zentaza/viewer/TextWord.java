package com.zentaza.viewer;

import android.graphics.RectF;

/**
 * One word of a page and its box in page space (points, origin top-left).
 */
public class TextWord extends RectF
{
	public String w;

	public TextWord(String w, float left, float top, float right, float bottom)
	{
		super(left, top, right, bottom);

		this.w = w;
	}
}
