/*
 * Supplies one PDFPageView per page to a pager that shows single pages. The page list is the
 * preview pages when preview is 1, otherwise 1 to pagesCount. In preview mode with no preview
 * pages the list stays empty and the adapter has no items. getView binds each view with the double
 * flag false, the position, and the page number at that position.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentaza.core.Publication;
import com.gardenex.utils.Log;

public class PDFPageAdapterSingle extends BaseAdapter
{
	private final Context context;
	private final Publication publication;
	private String applicationId;

	private int[] pages = new int[0];
	
	public PDFPageAdapterSingle(Context context, Publication publication, String applicationId)
	{
		this.context = context;
		this.publication = publication;
		this.applicationId = applicationId;

		if (publication.preview == 1)
		{
			if (publication.previewPages != null && publication.previewPages.length != 0)
			{
				pages = new int[publication.previewPages.length];
				System.arraycopy(publication.previewPages, 0, pages, 0, publication.previewPages.length);
			}
		}
		else
		{
			final int len = publication.pagesCount;
			
			pages = new int[len];
			
			for (int i = 0; i < len; i++)
			{
				pages[i] = i + 1;
			}
		}
	}
	
	public int getPageNumber(int position)
	{
		// A position past the end gives page 0.
		return publication == null || position >= pages.length ? 0 : pages[position];
	}
	
	public int getPositionFromPage(int page)
	{
		// Linear scan for the page's position; a page that is not listed also returns 0, the same
		// as the first position.
		for (int i = 0; i < getCount(); i++)
		{
			if (pages[i] == page)
			{
				return i;
			}
		}
		
		return 0;
	}
	
	@Override
	public int getCount()
	{
		return publication == null ? 0 : pages.length;
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PDFPageView pageView;
		
		if (convertView == null)
		{
			Log.debug(String.format("NEW %d", position));
			
			pageView = new PDFPageView(context, applicationId);
			pageView.setInitParentSize(new Point(parent.getWidth(), parent.getHeight()));
		}
		else
		{
			Log.debug(String.format("OLD %d", position));
			
			pageView = (PDFPageView)convertView;
		}
		
		pageView.setIsDoublePositionPagePli(false, position, pages[position], publication);

		return pageView;
	}
}
