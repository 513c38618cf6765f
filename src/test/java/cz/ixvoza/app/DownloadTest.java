/*
 * Tests publication downloads as the detail screen, ZentazaReader and DownloadService carry them
 * out, together with the Downloaded section of MainActivity. Robolectric only records service
 * starts, so runService plays the system's part: it hands each recorded intent to a single
 * DownloadService instance, keeping it across starts and replacing it once it has stopped itself.
 * Tests then check the files under the publication's directory, the notification's text and
 * progress, the buttons the detail shows, and the FINISH or FAILED broadcasts. The server's
 * pdfDelay slows page answers so that cancels land mid-download. The tests also check that saved
 * pages and publication info can be read back only with the application id they were written with.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zentaza.core.Publication;
import com.zentaza.core.service.DownloadService;
import com.zentaza.core.util.ImageUtil;
import com.zentaza.core.util.IOUtil;
import com.zentaza.data.LibraryData;
import com.zentaza.reader.ZentazaReader;
import com.zentaza.viewer.PDFActivity;
import com.zentaza.viewer.PDFCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Downloads through the detail and DownloadService, the Downloaded section, and the rules beneath (user 1). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private StandInServer server;
	private Application app;
	/**
	 * One instance serves every start within a test, as the system would reuse a running service;
	 * runService replaces it after it stops itself.
	 */
	private DownloadService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.signedIn(app);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// runningPool is static, so clearing it keeps downloads from one test out of the next.
		DownloadService.runningPool.clear();
		TestSupport.resetSingletons();
	}

	private DetailActivity open(int id) throws Exception {
		Robolectric.buildActivity(ProtocolActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ixvoza://publication/" + id))).setup();
		return show(shadowOf(app).getNextStartedActivity(), id);
	}

	private DetailActivity show(Intent intent, int id) throws Exception {
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// Waits until LibraryData holds this publication's detail, then settles so the buttons
		// reflect it.
		TestSupport.waitFor("the detail", 10000, () -> LibraryData.getInstance().hasDetail(id));
		TestSupport.settle(200);
		return activity;
	}

	/** The system's part: the recorded start goes to the download service. */
	private void runService() throws Exception {
		TestSupport.waitFor("the service start", 10000, () -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		// A service that stopped itself gets onDestroy and a new instance, like a fresh system
		// start.
		if (service != null && shadowOf(service).isStoppedBySelf()) {
			service.onDestroy();
			service = null;
		}
		if (service == null) {
			service = Robolectric.buildService(DownloadService.class, intent).create().get();
		}
		// The start id is always 1; each call passes the recorded intent on to the service.
		service.onStartCommand(intent, 0, 1);
	}

	private DetailActivity download(int id) throws Exception {
		DetailActivity detail = open(id);
		detail.findViewById(R.id.button_download).performClick();
		runService();
		// The Read button appears only after the download finishes, so it serves as the end
		// signal.
		TestSupport.waitFor("the download", 20000, () -> detail.findViewById(R.id.button_read).isShown());
		return detail;
	}

	private void downloadDirectly(int id, boolean preview, String end) throws Exception {
		// The receiver is registered before the download starts, so a fast end broadcast is not
		// missed.
		List<String> ends = received(end);
		ZentazaReader.getInstance(app).downloadPublication(id, preview);
		runService();
		TestSupport.waitFor(end, 20000, () -> !ends.isEmpty());
	}

	private List<String> received(String action) {
		List<String> ends = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ends.add(intent.getAction());
			}
		}, new IntentFilter(action));
		return ends;
	}

	private static List<String> texts(Activity activity, int root) {
		List<String> texts = new ArrayList<String>();
		TestSupport.texts(activity.findViewById(root), texts);
		return texts;
	}

	private File file(int id, String name) {
		// Pages live under the app's files directory in PUBS_DIR/id; an empty name gives that
		// publication's directory.
		return new File(app.getFilesDir(), IOUtil.PUBS_DIR + "/" + id + "/" + name);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String state(Notification n) {
		// Renders text, progress/max and an ongoing mark, for example "Download finished 0/0" once
		// the notification is no longer a progress one.
		return shadowOf(n).getContentText() + " " + shadowOf(n).getProgress() + "/" + shadowOf(n).getMax()
				+ (shadowOf(n).isOngoing() ? " ongoing" : "");
	}

	private static AlertDialog longPress(View item) {
		item.performLongClick();
		// A long press opens an item menu as an AlertDialog, which Robolectric tracks as the
		// latest one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String item(AlertDialog menu, int i) {
		return ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString();
	}

	@Test
	public void downloadSavesEveryPageWhileTheNotificationShowsProgress() throws Exception {
		DetailActivity detail = open(101);
		List<String> seen = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each progress broadcast records whether Cancel is visible and the notification
				// state at that moment.
				seen.add((detail.findViewById(R.id.button_cancel).getVisibility() == View.VISIBLE) + " " + state(notification(101)));
			}
		}, new IntentFilter(ZentazaReader.BROADCAST_DOWNLOADING_PRGRESS));
		detail.findViewById(R.id.button_download).performClick();
		runService();
		TestSupport.waitFor("the download", 20000, () -> detail.findViewById(R.id.button_read).isShown());
		// Publication 101 has three pages, so three progress broadcasts are expected.
		assertEquals(3, seen.size());
		assertTrue(seen.get(0), seen.get(0).matches("true Downloading… [1-3]/3 ongoing"));
		// id.dat holds the publication info, and each page gets a full file (_f) and a thumbnail
		// (_t).
		for (String name : new String[] {"id.dat", "1_f.fif", "2_f.fif", "3_f.fif", "1_t.fif", "2_t.fif", "3_t.fif"}) {
			assertTrue(name, file(101, name).isFile());
		}
		assertEquals("Download finished 0/0", state(notification(101)));
		assertEquals(Arrays.asList("Weekly News 48/2026", "Read", "Delete", "Free issue: the week in short."), texts(detail, R.id.content_fragment));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// Slowing each page answer by 500 ms leaves time to press Cancel mid-download.
		server.pdfDelay = 500;
		DetailActivity detail = open(101);
		detail.findViewById(R.id.button_download).performClick();
		runService();
		TestSupport.waitFor("the cancel button", 10000, () -> detail.findViewById(R.id.button_cancel).isShown());
		detail.findViewById(R.id.button_cancel).performClick();
		// Cancel starts the service again with a cancel request, which must also be handed over.
		runService();
		TestSupport.waitFor("the download button", 10000, () -> detail.findViewById(R.id.button_download).isShown());
		assertEquals("Download cancelled 0/0", state(notification(101)));
		// Cancelling before the last page means page 3 is never written.
		assertFalse(file(101, "3_f.fif").exists());
		assertFalse(ZentazaReader.getInstance(app).isPublicationDownloading(101));
	}

	@Test
	public void aCancelledPublicationDownloadsAgainWhileAnotherKeepsTheServiceRunning() throws Exception {
		// A 1000 ms page delay keeps 102 running while 101 is started, cancelled and started
		// again.
		server.pdfDelay = 1000;
		ZentazaReader reader = ZentazaReader.getInstance(app);
		reader.downloadPublication(102, false);
		runService();
		reader.downloadPublication(101, false);
		runService();
		reader.cancelPublicationDownloading(101);
		runService();
		TestSupport.waitFor("the cancel", 10000, () -> !reader.isPublicationDownloading(101));
		// Cancelling 101 must leave 102 downloading, so the service does not stop.
		assertTrue(reader.isPublicationDownloading(102));
		reader.downloadPublication(101, false);
		runService();
		assertTrue(reader.isPublicationDownloading(101));
	}

	@Test
	public void previewDownloadsItsPagesAndOpensTheReader() throws Exception {
		DetailActivity detail = open(201);
		detail.findViewById(R.id.button_preview).performClick();
		runService();
		// The preview opens the PDF reader once its first page is saved, before the whole preview
		// is done.
		TestSupport.waitFor("the reader", 20000, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent reader = shadowOf(app).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(201, reader.getIntExtra("com.zentaza.viewer.Id", 0));
		assertTrue(file(201, "1_f.fif").exists());
		TestSupport.waitFor("the preview", 20000, () -> detail.findViewById(R.id.button_preview).isShown()
				&& !ZentazaReader.getInstance(app).isPublicationDownloading(201));
		// The preview of 201 holds only pages 1 and 3 with their thumbnails, plus id.dat.
		assertEquals(Arrays.asList("1_f.fif", "1_t.fif", "3_f.fif", "3_t.fif", "id.dat"), files(201));
	}

	private List<String> files(int id) {
		String[] names = file(id, "").list();
		// list returns null when the directory does not exist, which counts here as no files.
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void downloadedSectionListsOpensAndDeletes() throws Exception {
		download(101);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.menu)).getChildAt(2).performClick();
		TestSupport.waitFor("the downloaded", 10000, () -> ((GridView) main.findViewById(R.id.grid)).getChildCount() == 1);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		assertEquals("Downloaded", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Weekly News 48/2026"), texts(main, R.id.container));

		grid.getChildAt(0).performClick();
		// Tapping a downloaded issue opens the reader straight away with its id.
		assertEquals(101, shadowOf(app).getNextStartedActivity().getIntExtra("com.zentaza.viewer.Id", 0));

		AlertDialog menu = longPress(grid.getChildAt(0));
		assertEquals(Arrays.asList("Detail", "Read", "Delete"), Arrays.asList(item(menu, 0), item(menu, 1), item(menu, 2)));
		shadowOf(menu).clickOnItem(0);
		DetailActivity detail = show(shadowOf(app).getNextStartedActivity(), 101);
		assertEquals(Arrays.asList("Weekly News 48/2026", "Read", "Delete", "Free issue: the week in short."), texts(detail, R.id.content_fragment));
		// Opened from the Downloaded section, the detail's Up leads back to that section.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		MainActivity back = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		GridView backGrid = (GridView) back.findViewById(R.id.grid);
		TestSupport.waitFor("the downloaded again", 10000, () -> backGrid.getChildCount() == 1);
		assertEquals("Downloaded", back.getSupportActionBar().getTitle().toString());

		// Item 2 of the long-press menu is Delete, which empties the grid and the directory.
		shadowOf(longPress(backGrid.getChildAt(0))).clickOnItem(2);
		TestSupport.waitFor("the empty grid", 10000, () -> backGrid.getChildCount() == 0);
		assertEquals(0, files(101).size());
	}

	@Test
	public void deleteFromTheDetailRemovesTheFiles() throws Exception {
		DetailActivity detail = download(101);
		detail.findViewById(R.id.button_delete).performClick();
		TestSupport.settle(200);
		assertEquals(0, files(101).size());
		assertEquals(Arrays.asList("Weekly News 48/2026", "Download", "Free issue: the week in short."), texts(detail, R.id.content_fragment));
	}

	@Test
	public void notificationOpensTheDetailOfItsPublication() throws Exception {
		download(101);
		download(102);
		// With two downloads done, 101's notification must still open 101's detail and not the
		// later one.
		notification(101).contentIntent.send();
		Intent intent = shadowOf(app).getNextStartedActivity();
		DetailActivity detail = show(intent, 101);
		assertEquals(Arrays.asList("Weekly News 48/2026", "Read", "Delete", "Free issue: the week in short."), texts(detail, R.id.content_fragment));
	}

	@Test
	public void pageListsAndSavedStateFollowTheModeAndTheApplicationId() throws Exception {
		ZentazaReader reader = ZentazaReader.getInstance(app);
		// In preview mode 202 saves only page 2, so it counts as downloaded as a preview but not
		// in full.
		downloadDirectly(202, true, ZentazaReader.BROADCAST_DOWNLOADING_FINISH);
		assertEquals(Arrays.asList("2_f.fif", "2_t.fif", "id.dat"), files(202));
		assertTrue(reader.isPublicationDownloaded(202, true));
		assertFalse(reader.isPublicationDownloaded(202, false));

		downloadDirectly(202, false, ZentazaReader.BROADCAST_DOWNLOADING_FINISH);
		assertTrue(reader.isPublicationDownloaded(202, false));
		String appId = reader.getConfig().getApplicationId();
		// The publication info is read back with the application id as key; its password opens the
		// protected full pages.
		Publication saved = IOUtil.readInfo(app, appId, 202);
		assertEquals("tulip-1126", saved.password);
		PDFCore page = new PDFCore(file(202, "4_f.fif"));
		assertTrue(page.needsPassword());
		assertTrue(page.authenticatePassword(saved.password));
		byte[] thumb = ImageUtil.loadBitmapData(file(202, "4_t.fif").getPath(), appId);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the thumbnail reads back as a JPEG only
		// with the right application id.
		assertEquals(0xFF, thumb[0] & 0xFF);
		assertEquals(0xD8, thumb[1] & 0xFF);
		// Any other application id gives null for both the info and the thumbnail.
		assertNull(IOUtil.readInfo(app, appId + "x", 202));
		assertNull(ImageUtil.loadBitmapData(file(202, "4_t.fif").getPath(), appId + "x"));

		// Losing full page 3 makes the full check fail, while the preview, which needs only page
		// 2, still counts; losing id.dat makes both fail.
		assertTrue(file(202, "3_f.fif").delete());
		assertFalse(reader.isPublicationDownloaded(202, false));
		assertTrue(reader.isPublicationDownloaded(202, true));
		assertTrue(file(202, "id.dat").delete());
		assertFalse(reader.isPublicationDownloaded(202, true));
	}

	@Test
	public void aPublicationWithoutPagesFailsBeforeItsNotificationIsMade() throws Exception {
		List<String> ends = received(ZentazaReader.BROADCAST_DOWNLOADING_FAILED);
		Publication empty = new Publication();
		empty.id = 999;
		// The info goes in under the package name plus ".PublicationInfo"; a Publication with only
		// an id has no pages to download.
		app.startService(new Intent(app, DownloadService.class).putExtra(app.getPackageName() + ".PublicationInfo", empty));
		runService();
		TestSupport.waitFor("the failure", 10000, () -> !ends.isEmpty());
		// The failure is broadcast before any notification is posted for id 999.
		assertNull(notification(999));
	}

	@Test
	public void aWrongContentTypeFailsTheDownload() throws Exception {
		// Not bought: the stand-in sends page 1 (a preview page), then text instead of page 2.
		downloadDirectly(201, false, ZentazaReader.BROADCAST_DOWNLOADING_FAILED);
		// The notification ends as failed. Page 1 stays on disk and page 2 was never written, so
		// 201 counts as neither downloaded nor downloading.
		assertEquals("Download failed 0/0", state(notification(201)));
		assertTrue(file(201, "1_f.fif").exists());
		assertFalse(file(201, "2_f.fif").exists());
		assertFalse(ZentazaReader.getInstance(app).isPublicationDownloaded(201, false));
		assertFalse(ZentazaReader.getInstance(app).isPublicationDownloading(201));
	}
}
