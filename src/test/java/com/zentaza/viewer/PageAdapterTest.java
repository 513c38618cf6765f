/*
 * Tests the two-page layout of positions, the reader's mapping between spread and single positions
 * across orientation changes, and PDFPageView's handling of rebinding and of pages of differing
 * sizes. Page files are one-page PDFs written with PDFBox into publication 7's directory, and
 * every test resets the app singletons afterwards.
 */
package com.zentaza.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.zentaza.core.Publication;
import com.zentaza.core.util.IOUtil;

import cz.ixvoza.app.TestSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PageAdapterTest
{
	@After
	public void tearDown() throws Exception
	{
		TestSupport.resetSingletons();
	}

	private static Publication pub(int pagesCount, int... previewPages)
	{
		Publication p = new Publication();
		p.pagesCount = pagesCount;
		// preview is set exactly when preview pages are listed.
		p.preview = previewPages.length > 0 ? 1 : 0;
		p.previewPages = previewPages;
		return p;
	}

	/** Page file n of publication 7: a one-page PDF of w x h points, its right half black. */
	private static void page(int n, float w, float h) throws Exception
	{
		PDDocument d = new PDDocument();
		PDPage p = new PDPage(new PDRectangle(w, h));
		d.addPage(p);
		PDPageContentStream s = new PDPageContentStream(d, p);
		// The black right half is what the pixel check in the spread test looks for.
		s.addRect(w / 2, 0, w / 2, h);
		s.fill();
		s.close();
		d.save(new File(IOUtil.getPubDir(RuntimeEnvironment.getApplication(), 7), n + "_f.fif"));
		d.close();
	}

	/** Binds the page view to page 2 of publication 7 (with page 3 when a spread) in a 320x470 reader. */
	private static PDFPageView bind(PDFPageView v, boolean spread)
	{
		Publication p = pub(9);
		p.id = 7;
		v.setInitParentSize(new Point(320, 470));
		v.setIsDoublePositionPagePli(spread, 1, 2, p);
		return v;
	}

	/** The left page of each position, then the position of each page 1..last. */
	private static int[][] layout(Publication p, int last)
	{
		PDFPageAdapterDouble a = new PDFPageAdapterDouble(RuntimeEnvironment.getApplication(), p, null);
		// r[1][page - 1] is the position showing that page.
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
		// Page 1 stands alone, then each even page pairs with the next; with six pages, page 6
		// stands alone at the end.
		assertArrayEquals(new int[][] { { 1, 2, 4 }, { 0, 1, 1, 2, 2 } }, layout(pub(5), 5));
		assertArrayEquals(new int[][] { { 1, 2, 4, 6 }, { 0, 1, 1, 2, 2, 3 } }, layout(pub(6), 6));
		// Listed preview pages pair only when the next follows (2 | 4,5 | 8); an odd page leads no pair (3 | 4).
		assertArrayEquals(new int[][] { { 2, 4, 8 }, { 0, 0, 0, 1, 1, 0, 0, 2 } }, layout(pub(9, 2, 4, 5, 8), 8));
		// Pages outside the preview list report position 0, as pages 6 and 7 do above; here 4
		// stands alone because 5 is not listed.
		assertArrayEquals(new int[][] { { 3, 4 }, { 0, 0, 0, 1 } }, layout(pub(9, 3, 4), 4));
	}

	@Test
	public void theReaderMapsSpreadsToSinglePagesAndKeepsThePageOnTurning()
	{
		PDFReaderView reader = new PDFReaderView(RuntimeEnvironment.getApplication(), pub(9, 1, 2, 3, 6, 7), null);
		// Preview pages 1, 2, 3, 6 and 7 give the spreads [1], [2, 3] and [6, 7]; spread 2 starts
		// at single position 3, page 6.
		reader.setPageAdapter(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(3, reader.getAdapter().getCount());
		assertEquals(3, reader.getPositionToSingle(2));
		// Single position 4 is page 7, shown in spread 2, which reports its left page, 6.
		reader.onGalleryPageChange(4);
		assertEquals(2, reader.getDisplayedViewIndex());
		assertEquals(6, reader.getPage());
		reader.setPage(3);
		assertEquals(1, reader.getDisplayedViewIndex());
		// Back in portrait the spread's left page, 2, stays on screen at single position 1; page 7
		// turned into landscape reports its spread's page 6.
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
		// preview is forced on with an empty list of preview pages.
		p.preview = 1;
		PDFReaderView reader = new PDFReaderView(RuntimeEnvironment.getApplication(), p, null);
		reader.setPageAdapter(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(0, reader.getAdapter().getCount());
		reader.setPageAdapter(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(0, reader.getAdapter().getCount());
	}

	@Test
	public void aRecycledPageViewDropsTheRetriesOfItsLastBinding() throws Exception
	{
		page(2, 600, 800);
		// Page 3 is missing, so the spread waits for a retry; the view is then bound to page 2 alone.
		PDFPageView v = bind(bind(new PDFPageView(RuntimeEnvironment.getApplication(), null), true), false);
		page(3, 600, 800);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(v);
		// Five seconds of main-looper time give any retry of the spread binding a chance to fire
		// now that page 3 exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// A lone 600x800 page measures taller than wide; a spread of two such pages would be
		// wider, so this holds only if the stale retry was dropped.
		assertTrue(v.getMeasuredHeight() > v.getMeasuredWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theRightPageOfASpreadFillsTheRestWhenTheSizesDiffer() throws Exception
	{
		page(2, 600, 800);
		page(3, 300, 400);
		PDFPageView v = bind(new PDFPageView(RuntimeEnvironment.getApplication(), null), true);
		// The whole spread is drawn into 450x400; x 440 lies near the right edge and is black only
		// if the right page's black half reaches it.
		Bitmap bm = v.drawPage(Bitmap.createBitmap(450, 400, Bitmap.Config.ARGB_8888), 450, 400, 0, 0, 450, 400);
		assertEquals(Color.BLACK, bm.getPixel(440, 200));
	}
}
