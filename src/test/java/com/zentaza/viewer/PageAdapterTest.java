package com.zentaza.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.zentaza.core.Publication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageAdapterTest
{
	private static Publication pub(int pagesCount, int... previewPages)
	{
		Publication p = new Publication();
		p.pagesCount = pagesCount;
		p.preview = previewPages.length > 0 ? 1 : 0;
		p.previewPages = previewPages;
		return p;
	}

	/** The left page of each position, then the position of each page 1..last. */
	private static int[][] layout(Publication p, int last)
	{
		PDFPageAdapterDouble a = new PDFPageAdapterDouble(RuntimeEnvironment.getApplication(), p, null);
		int[][] r = { new int[a.getCount()], new int[last] };
		for (int i = 0; i < a.getCount(); i++)
			r[0][i] = a.getPageNumber(i);
		for (int page = 1; page <= last; page++)
			r[1][page - 1] = a.getPositionFromPage(page);
		return r;
	}

	@Test
	public void anEvenPageAndTheNextShareAPosition()
	{
		assertArrayEquals(new int[][] { { 1, 2, 4 }, { 0, 1, 1, 2, 2 } }, layout(pub(5), 5));
		assertArrayEquals(new int[][] { { 1, 2, 4, 6 }, { 0, 1, 1, 2, 2, 3 } }, layout(pub(6), 6));
		// Listed preview pages pair only when the next follows (2 | 4,5 | 8); an odd page leads no pair (3 | 4).
		assertArrayEquals(new int[][] { { 2, 4, 8 }, { 0, 0, 0, 1, 1, 0, 0, 2 } }, layout(pub(9, 2, 4, 5, 8), 8));
		assertArrayEquals(new int[][] { { 3, 4 }, { 0, 0, 0, 1 } }, layout(pub(9, 3, 4), 4));
	}

	@Test
	public void theReaderMapsSpreadsToSinglePagesAndKeepsThePageOnTurning()
	{
		PDFReaderView reader = new PDFReaderView(RuntimeEnvironment.getApplication(), pub(9, 1, 2, 3, 6, 7), null);
		reader.setPageAdapter(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(3, reader.getAdapter().getCount());
		assertEquals(3, reader.getPositionToSingle(2));
		reader.onGalleryPageChange(4);
		assertEquals(2, reader.getDisplayedViewIndex());
		assertEquals(6, reader.getPage());
		reader.setPage(3);
		assertEquals(1, reader.getDisplayedViewIndex());
		reader.setPageAdapter(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(1, reader.getDisplayedViewIndex());
		assertEquals(2, reader.getPage());
		reader.setPage(7);
		reader.setPageAdapter(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(6, reader.getPage());
	}

	@Test
	public void aPreviewWithoutPreviewPagesHasNoPositions()
	{
		Publication p = pub(9);
		p.preview = 1;
		PDFReaderView reader = new PDFReaderView(RuntimeEnvironment.getApplication(), p, null);
		reader.setPageAdapter(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(0, reader.getAdapter().getCount());
		reader.setPageAdapter(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(0, reader.getAdapter().getCount());
	}
}
