/*
 * End-to-end tests of PDFActivity under Robolectric with native graphics. Most tests sign in,
 * download publication PUB through DownloadService and open it by intent. They then drive the
 * reader with hand-made touch events, advance the paused main looper with idle, and check pages,
 * toasts, the thumbnail strip, dialogs and pixels of the drawn window. Search is also tested
 * directly through SearchTask. tearDown stops the server that every test sets up and clears the
 * shared state.
 */
package com.zentaza.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentaza.core.Publication;
import com.zentaza.core.service.DownloadService;
import com.zentaza.core.util.IOUtil;
import com.zentaza.reader.R;
import com.zentaza.reader.ZentazaReader;

import cz.ixvoza.app.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest
{
	private static final int PUB = 103; // 5 pages, bought by user 1

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	/**
	 * The service intent the download request started; download runs it by hand.
	 */
	private Intent started;
	private ActivityController<PDFActivity> controller;
	/**
	 * The page gallery, found in open as the first child of the content view's first child.
	 */
	private PDFReaderView reader;

	@After
	public void tearDown() throws Exception
	{
		server.stop();
		// SearchTaskResult is static and read by every PageView's onDraw, so a hit must not reach
		// the next test.
		SearchTaskResult.set(null);
		TestSupport.resetSingletons();
	}

	@Test
	public void swipesPagesAndThumbnailsFollow() throws Exception
	{
		// Page 0 adds no page extra, so the reader opens on the saved page, page 1 after a fresh
		// download.
		PDFActivity a = open(download(), 0);
		assertEquals(1, reader.getPage());
		EcoGallery strip = (EcoGallery) a.findViewById(R.id.vw_gl);
		assertEquals(5, strip.getAdapter().getCount());
		assertEquals("1", thumb(strip, 0).getText().toString());
		// The page's own thumbnail replaces the 48 px placeholder.
		TestSupport.waitFor("the thumbnail", 5000, () -> ((ImageView) strip.getChildAt(0).findViewById(R.id.iv_Cover)).getDrawable().getIntrinsicWidth() > 48);

		// A right-to-left swipe turns forward; a toast shows the new page, and the strip selects
		// and colours its thumbnail.
		swipe(280, 40);
		assertEquals(2, reader.getPage());
		assertEquals("2", ShadowToast.getTextOfLatestToast());
		assertEquals(1, strip.getSelectedItemPosition());
		assertTrue(marked(strip, "2") && !marked(strip, "1"));
		swipe(40, 280);
		assertEquals("1", ShadowToast.getTextOfLatestToast());
		assertTrue(marked(strip, "1") && !marked(strip, "2"));

		// A touch would scroll the strip with Gallery's fling, which loops on Robolectric's frozen clock.
		strip.performItemClick(strip.getChildAt(2), 2, 2);
		// Choosing a thumbnail jumps to its page.
		assertEquals(3, reader.getPage());
		assertEquals("3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void landscapeShowsEvenPageAndNextSideBySide() throws Exception
	{
		PDFActivity a = open(download(), 0);
		// The 320x470 screen turns, and the reader then takes the long side, 470.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		TestSupport.settle(1000);
		assertFalse(reader.isPageSingle());
		assertEquals(470, reader.getWidth());
		View page = reader.getSelectedView();
		// Position 0 holds page 1 alone, so it is taller than wide; the next position is the
		// spread of pages 2 and 3.
		assertTrue(page.getWidth() < page.getHeight());
		swipe(400, 40);
		assertEquals("2", ShadowToast.getTextOfLatestToast());
		View spread = reader.getSelectedView();
		assertTrue(spread.getWidth() > spread.getHeight());
		// Both halves show a page: the title band at the top of each.
		for (int x : new int[] { spread.getWidth() / 4, spread.getWidth() * 3 / 4 })
		{
			// Sampled a twentieth of the way down each half.
			int p = screen(a).getPixel(spread.getLeft() + x, spread.getTop() + spread.getHeight() / 20);
			assertTrue(Color.green(p) - Color.red(p) > 40);
		}
		// The next spread starts at page 4.
		swipe(400, 40);
		assertEquals("4", ShadowToast.getTextOfLatestToast());
		assertEquals(4, reader.getPage());
	}

	@Test
	public void tapTogglesTheBarsAndDoubleTapZoomsSharp() throws Exception
	{
		PDFActivity a = open(download(), 0);
		View bar = a.findViewById(R.id.switcher), strip = a.findViewById(R.id.lowerButtons);
		idle(1000);
		assertTrue(bar.isShown() && strip.isShown());
		// The bars show 1 s after opening and have hidden by themselves 2.5 s later.
		idle(2500);
		assertFalse(bar.isShown() || strip.isShown());
		tap(reader, 160, 235);
		assertTrue(bar.isShown() && strip.isShown());
		tap(reader, 160, 235);
		assertFalse(bar.isShown() || strip.isShown());

		View page = reader.getSelectedView();
		int fit = page.getWidth();
		// A double tap zooms to 2x, and the page view doubles its width.
		doubleTap(160, 235);
		assertEquals(2f, reader.getScale(), 0f);
		assertEquals(2 * fit, page.getWidth());
		Bitmap sharp = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// Expected pixels: page 1 drawn at the zoomed size, shifted by the page view's position so
		// only the 320x470 screen area is drawn. The screen matches only once the sharp patch
		// covers the stretched fit-size bitmap.
		new PDFCore(new File(IOUtil.getPubDir(app, PUB), "1_f.fif")).drawPage(0, sharp, page.getWidth(), page.getHeight(), -page.getLeft(), -page.getTop(), 320, 470);
		TestSupport.waitFor("the sharp part on screen", 10000, () -> screen(a).sameAs(sharp));
		// Eight more double taps, ten in all, bring the scale back to fit.
		for (int i = 3; i <= 10; i++)
			doubleTap(160, 235);
		assertEquals(1f, reader.getScale(), 0f);
		assertEquals(fit, page.getWidth());
	}

	@Test
	public void theBarsAndSearchWorkAfterLeavingAndReturning() throws Exception
	{
		PDFActivity a = open(download(), 0);
		a.findViewById(R.id.searchButton).performClick();
		// A full cycle from pause to resume with search open must leave the bars and search
		// working.
		controller.pause().stop().restart().start().resume();
		idle(1000);
		assertTrue(a.findViewById(R.id.switcher).isShown());
		a.findViewById(R.id.searchButton).performClick();
		idle(500);
		assertTrue(a.findViewById(R.id.searchText).isShown());
	}

	@Test
	public void brightnessAndLastPageStayAndAnIntentPageWins() throws Exception
	{
		PDFActivity a = open(download(), 0);
		a.findViewById(R.id.brightnessButton).performClick();
		assertTrue(a.findViewById(R.id.seekBarLayout).isShown());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar1);
		bar.setProgress(5);
		// Progress 5 gives 0.1, not 0.05; 70 gives 0.7.
		assertEquals(0.1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		bar.setProgress(70);
		assertEquals(0.7f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		swipe(280, 40);
		swipe(280, 40);
		// Turning the page hides the brightness bar.
		assertFalse(a.findViewById(R.id.seekBarLayout).isShown());
		controller.pause().stop().destroy();

		// Reopened without a page, the reader restores the last page, 3, and the brightness.
		a = open(PUB, 0);
		assertEquals(3, reader.getPage());
		assertEquals(0.7f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(70, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
		controller.pause().stop().destroy();
		// A page in the intent overrides the saved one.
		open(PUB, 4);
		assertEquals(4, reader.getPage());
	}

	@Test
	public void searchFindsHighlightsAndGoesOnFromTheLastHit() throws Exception
	{
		PDFActivity a = open(download(), 0);
		a.findViewById(R.id.searchButton).performClick();
		EditText text = (EditText) a.findViewById(R.id.searchText);
		View forward = a.findViewById(R.id.searchForward);
		idle(500);
		assertTrue(text.isShown());
		text.setText("meadow");
		forward.performClick();
		// Forward from page 1 with no earlier hit finds meadow on page 3, highlighted.
		TestSupport.waitFor("the hit on page 3", 10000, () -> reader.getPage() == 3 && blue(a, 3, "meadow"));
		assertEquals("3", ShadowToast.getTextOfLatestToast());
		text.setText("apple");
		// Editing the text removes the highlight at once.
		assertFalse(blue(a, 3, "meadow"));
		// Back from page 3 finds apple on page 1.
		a.findViewById(R.id.searchBack).performClick();
		TestSupport.waitFor("the hit on page 1", 10000, () -> reader.getPage() == 1 && blue(a, 1, "apple"));

		text.setText("TODAY");
		forward.performClick();
		// Case is ignored, and a new text searches the page on screen first, so page 1 itself is
		// hit.
		TestSupport.waitFor("the hit on page 1", 10000, () -> blue(a, 1, "today."));
		// The next forward goes on after that hit.
		forward.performClick();
		TestSupport.waitFor("the next hit", 10000, () -> reader.getPage() == 2 && blue(a, 2, "today."));
		// Cancel clears the highlight.
		a.findViewById(R.id.cancel).performClick();
		assertFalse(blue(a, 2, "today."));
	}

	@Test
	public void bookmarksAreAddedOpenedAndDeleted() throws Exception
	{
		PDFActivity a = open(download(), 0);
		assertEquals(Arrays.asList("Nothing saved yet"), list(a, R.id.bookmarkButton));
		add(a, R.id.bookmarkButton, "Intro", null);
		swipe(280, 40);
		swipe(280, 40);
		// Each row shows a name, then a page, so there are two texts per bookmark; a bookmark
		// keeps the page it was added on.
		assertEquals(Arrays.asList("Intro", "1"), list(a, R.id.bookmarkButton));
		add(a, R.id.bookmarkButton, "", null);
		// An empty name gets a numbered default.
		assertEquals(Arrays.asList("Intro", "1", "Bookmark 2", "3"), list(a, R.id.bookmarkButton));
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Choosing a row opens its page.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle(100);
		assertEquals(1, reader.getPage());

		list(a, R.id.bookmarkButton);
		// Long-pressing the second bookmark asks to delete it, naming it; the positive button
		// deletes.
		longPress(1);
		assertEquals("Bookmark 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Intro", "1"), list(a, R.id.bookmarkButton));
	}

	@Test
	public void notesAreEditedDeletedAndStayAfterReopening() throws Exception
	{
		PDFActivity a = open(download(), 0);
		swipe(280, 40);
		// Both notes are added on page 2; Extra has an empty description.
		add(a, R.id.noteButton, "Garden", "Roses");
		add(a, R.id.noteButton, "Extra", "");
		swipe(40, 280);
		assertEquals(Arrays.asList("Garden", "2", "Extra", "2"), list(a, R.id.noteButton));
		// The long press and the positive button delete Extra.
		longPress(1);
		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Garden", "2"), list(a, R.id.noteButton));
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Choosing a note opens its page and an edit dialog with its description.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle(100);
		assertEquals(2, reader.getPage());
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText desc = (EditText) edit.findViewById(R.id.etDesc);
		assertEquals("Roses", desc.getText().toString());
		desc.setText("Roses and tulips");
		click(DialogInterface.BUTTON_POSITIVE);

		// Closing and reopening shows the edited description was saved.
		controller.pause().stop().destroy();
		a = open(PUB, 0);
		assertEquals(Arrays.asList("Garden", "2"), list(a, R.id.noteButton));
		rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle(100);
		assertEquals("Roses and tulips", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etDesc)).getText().toString());
	}

	@Test
	public void aPreviewWithoutPreviewPagesOpensWithNoPages() throws Exception
	{
		server = TestSupport.signedIn(app);
		Publication p = new Publication();
		p.id = PUB;
		p.title = "Preview";
		p.preview = 1;
		// A saved info with preview on and no preview pages, so the strip shows nothing.
		IOUtil.saveInfo(app, ZentazaReader.getInstance(app).getConfig().getApplicationId(), p);
		PDFActivity a = open(PUB, 0);
		assertEquals(0, ((EcoGallery) a.findViewById(R.id.vw_gl)).getAdapter().getCount());
	}

	@Test
	public void searchStartsAfterTheLastHitOrOnThePageOnScreenAndGoesOneWay() throws Exception
	{
		download();
		List<SearchTaskResult> hits = new ArrayList<SearchTaskResult>();
		SearchTask task = new SearchTask(app, IOUtil.readInfo(app, ZentazaReader.getInstance(app).getConfig().getApplicationId(), PUB))
		{
			@Override
			protected void onTextFound(SearchTaskResult result)
			{
				hits.add(result);
			}
		};
		// apple is found only at position 0: forward from 0 hits it, forward from 1 finds nothing,
		// and backward from 3 comes back to it.
		assertEquals(0, find(task, hits, "apple", 1, 0, -1));
		assertEquals(-1, find(task, hits, "apple", 1, 1, -1));
		assertEquals(0, find(task, hits, "apple", -1, 3, -1));
		// Several words match across the gaps between words, ignoring case.
		assertEquals(2, find(task, hits, "ABOUT THE MEADOW", 1, 0, -1));
		// With a last hit at 1 the search starts at 2; that page has five matches of news, each
		// with a box.
		assertEquals(2, find(task, hits, "news", 1, 0, 1));
		assertEquals(5, hits.get(0).searchBoxes.length);
		// Backward from the hit at 2 starts at 1.
		assertEquals(1, find(task, hits, "today", -1, 4, 2));
		// Forward from the hit at 4, the last of five positions, starts past the end and finds
		// nothing.
		assertEquals(-1, find(task, hits, "today", 1, 0, 4));
	}

	/** The single-page position of the hit, or -1 when the task finds nothing. */
	private int find(SearchTask task, List<SearchTaskResult> hits, String text, int direction, int displayPage, int searchPage) throws Exception
	{
		hits.clear();
		task.go(text, direction, displayPage, searchPage, true);
		try
		{
			// waitFor throws AssertionError when time runs out, which here means no hit.
			TestSupport.waitFor(text, 3000, () -> !hits.isEmpty());
		}
		catch (AssertionError e)
		{
			return -1;
		}
		return hits.get(0).pageNumber;
	}

	/** Opens the bookmark or note list and gives its rows' texts. */
	private List<String> list(PDFActivity a, int button)
	{
		a.findViewById(button).performClick();
		idle(100);
		List<String> texts = new ArrayList<String>();
		TestSupport.texts(ShadowAlertDialog.getLatestAlertDialog().getListView(), texts);
		return texts;
	}

	/** Add in the bookmark or note list, then the name (and description) in the add dialog. */
	private void add(PDFActivity a, int button, String name, String description)
	{
		list(a, button);
		// The list dialog's positive button opens the add dialog.
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etName)).setText(name);
		if (description != null)
			((EditText) dialog.findViewById(R.id.etDesc)).setText(description);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private void click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets the click handling run and any new dialog appear.
		idle(100);
	}

	private void longPress(int row)
	{
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		View item = rows.getChildAt(row);
		long down = SystemClock.uptimeMillis();
		touch(rows, down, MotionEvent.ACTION_DOWN, item.getLeft() + 10, item.getTop() + item.getHeight() / 2f);
		// Held past the tap and long-press timeouts, so the long press fires before the up event.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		touch(rows, down, MotionEvent.ACTION_UP, item.getLeft() + 10, item.getTop() + item.getHeight() / 2f);
		idle(100);
	}

	/** Whether the screen shows the word on the page (the page on screen) highlighted. */
	private boolean blue(PDFActivity a, int page, String word)
	{
		PDFCore core;
		try
		{
			core = new PDFCore(new File(IOUtil.getPubDir(app, PUB), page + "_f.fif"));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		View v = reader.getSelectedView();
		for (TextWord[] line : core.textLines())
			for (TextWord w : line)
				if (w.w.equals(word))
				{
					// The word's centre is mapped from page points to screen pixels through the
					// page view's position and size.
					int p = screen(a).getPixel((int) (v.getLeft() + w.centerX() * v.getWidth() / core.getPageSize().x), (int) (v.getTop() + w.centerY() * v.getHeight() / core.getPageSize().y));
					// Highlighted pixels are much bluer than red.
					return Color.blue(p) - Color.red(p) > 60;
				}
		// A word not on the page fails loudly instead of reading as not highlighted.
		throw new AssertionError(word + " is not on page " + page);
	}

	private TextView thumb(ViewGroup strip, int child)
	{
		return (TextView) strip.getChildAt(child).findViewById(R.id.tv_Title);
	}

	private boolean marked(ViewGroup strip, String page)
	{
		for (int i = 0; i < strip.getChildCount(); i++)
			if (thumb(strip, i).getText().toString().equals(page))
				return thumb(strip, i).getCurrentTextColor() == Color.parseColor("#99ddfa");
		throw new AssertionError("no thumbnail " + page);
	}

	private int download() throws Exception
	{
		server = TestSupport.signedIn(app);
		List<String> ends = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(ZentazaReader.BROADCAST_DOWNLOADING_FINISH);
		filter.addAction(ZentazaReader.BROADCAST_DOWNLOADING_FAILED);
		// Either broadcast ends the wait; the assert after it fails when the download failed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ends.add(intent.getAction());
			}
		}, filter);
		ZentazaReader.getInstance(app).downloadPublication(PUB, false);
		// Robolectric only records a started service, so it is built and started by hand from the
		// captured intent.
		TestSupport.waitFor("the download service", 15000, () -> (started = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		TestSupport.waitFor("the download", 30000, () -> !ends.isEmpty());
		assertTrue(ZentazaReader.getInstance(app).isPublicationDownloaded(PUB, false));
		return PUB;
	}

	private PDFActivity open(int id, int page) throws Exception
	{
		Intent intent = new Intent(app, PDFActivity.class).putExtra("com.zentaza.viewer.Id", id);
		if (page > 0)
			intent.putExtra("com.zentaza.viewer.Page", page);
		controller = Robolectric.buildActivity(PDFActivity.class, intent).setup();
		reader = (PDFReaderView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		idle(100);
		return controller.get();
	}

	private Bitmap screen(PDFActivity a)
	{
		View decor = a.getWindow().getDecorView();
		// The whole window, as the screen shows it.
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		return bm;
	}

	private static void idle(long ms)
	{
		// Advances the paused main looper's clock, running every task due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(View v, long down, int action, float x, float y)
	{
		// Every event of a gesture shares its down time, so the views treat them as one gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(View v, float x, float y)
	{
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(v, down, MotionEvent.ACTION_UP, x, y);
		// Waiting past the double-tap timeout lets the single tap be confirmed.
		idle(400);
	}

	private void doubleTap(float x, float y)
	{
		for (int i = 0; i < 2; i++)
		{
			long down = SystemClock.uptimeMillis();
			touch(reader, down, MotionEvent.ACTION_DOWN, x, y);
			idle(30);
			touch(reader, down, MotionEvent.ACTION_UP, x, y);
			// Two short presses 80 ms apart fall within the double-tap window.
			idle(80);
		}
		idle(400);
	}

	private void swipe(float fromX, float toX)
	{
		long down = SystemClock.uptimeMillis();
		float y = reader.getHeight() / 2f;
		touch(reader, down, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 4; i++)
		{
			idle(20);
			// Three moves, then the up, each a quarter of the distance, 20 ms apart, at the
			// reader's mid height.
			touch(reader, down, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * i / 4, y);
		}
		idle(100);
	}
}
