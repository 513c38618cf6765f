/*
 * Supplies PDFPageView items to a pager that shows facing pages together. The constructor builds
 * the page list: the preview pages in preview mode, otherwise 1 to pagesCount. It then pairs each
 * even page with an immediately following page + 1. poses holds the first page at each position,
 * doubles records whether that position is a pair, and positions maps every page number back to
 * its position. getView passes these to the view through setIsDoublePositionPagePli.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentaza.core.Publication;
import com.gardenex.utils.Log;

public class PDFPageAdapterDouble extends BaseAdapter
{
	private final Context context;
	private final Publication publication;
	private String applicationId;

	private int[] pages			= new int[0];
	private int[] poses			= null;
	private Boolean[] doubles 	= null;
	
	private final SparseIntArray positions = new SparseIntArray();
	
	public PDFPageAdapterDouble(Context context, Publication publication, String applicationId)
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
		
		int n = 0;
		
		doubles	= new Boolean[pages.length];
		
		int[] atmp = new int[pages.length];
		
		// Example with pages 1 to 5: page 1 is alone at position 0, pages 2 and 3 share position
		// 1, and pages 4 and 5 share position 2, giving poses [1, 2, 4]. Preview pages [1, 2, 5,
		// 6] give four single positions, because 2 is not followed by 3 and 6 is last.
		for (int i = 0; i < pages.length; i++)
		{
			atmp[n] = pages[i];
			
			positions.put(pages[i], n);
			
			if (isPageDouble(i, pages[i]))
			{
				// Steps over the partner page so it gets no position of its own; both pages map to
				// n.
				i++;
				
				positions.put(pages[i], n);
				
				doubles[n] = true;
			}
			else
			{
				doubles[n] = false;
			}
			
			n++;
		}
		
		poses = new int[n];
		System.arraycopy(atmp, 0, poses, 0, n);
	}
	
	public int getPageNumber(int position)
	{
		return publication == null || position >= poses.length ? 0 : poses[position];
	}
	
	public int getPositionFromPage(int page)
	{
		// SparseIntArray.get returns 0 for a page that is not listed, which is the same value as
		// the first position.
		return positions.get(page);
	}
	
	@Override
	public int getCount()
	{
		return publication == null ? 0 : poses.length;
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

			Log.debug(String.format("P: [%d,%d]", parent.getWidth(), parent.getHeight()));			
		}
		else
		{
			Log.debug(String.format("OLD %d", position));
			
			pageView = (PDFPageView)convertView;
		}
		
		pageView.setIsDoublePositionPagePli(doubles[position], position, poses[position], publication);

		return pageView;
	}
	
	protected Boolean isPageDouble(int position, int page)
	{
		return page % 2 != 1 && pages.length != position + 1 && page + 1 == pages[position + 1];
	}
}
