package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	/**
	 * A new server is started for each test instance and routes the app's requests as a proxy;
	 * tearDown stops it.
	 */
	private final StandInServer server = StandInServer.start(0, "420601111111").useAsProxy();

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestSupport.resetSingletons();
	}

	@Test
	public void linksOpenTheirScreensAndAnythingElseTheMainScreen() throws Exception {
		Intent downloaded = follow("ixvoza://downloaded", MainActivity.class);
		assertEquals("downloaded", downloaded.getStringExtra("section"));
		assertTrue((downloaded.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Building MainActivity from the forwarded intent checks that the section extra really
		// opens DownloadedFragment.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, downloaded).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DownloadedFragment);

		assertEquals("purchased", follow("ixvoza://purchased", MainActivity.class).getStringExtra("section"));
		assertEquals(2, follow("ixvoza://purchased/2", LibraryPeriodicalActivity.class).getIntExtra("periodicalId", 0));
		assertEquals(201, follow("ixvoza://publication/201", DetailActivity.class).getIntExtra("publicationId", 0));
		assertNull(follow("ixvoza://publication", MainActivity.class).getExtras());
		assertNull(follow("ixvoza://settings/1", MainActivity.class).getExtras());
	}

	private static Intent follow(String uri, Class<? extends Activity> screen) {
		// The BROWSABLE category makes resolution match only filters that declare it, as a link
		// followed from a browser would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(ProtocolActivity.class.getName(), handler.activityInfo.name);
		// Only create is run, since ProtocolActivity already finishes there.
		ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, link).create().get();
		assertTrue(protocol.isFinishing());
		Intent started = shadowOf(protocol).getNextStartedActivity();
		// The link is the assertion message, so a mismatch names the link that went to the wrong
		// screen.
		assertEquals(uri, screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
