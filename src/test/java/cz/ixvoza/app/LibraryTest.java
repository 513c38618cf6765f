/*
 * Robolectric tests of the library screens, run against a StandInServer started with port 0 and a
 * number the network identifies, and used as the proxy. library() starts MainActivity and runs the
 * main looper until purchases are loaded and the grid holds three items. titles() reads each
 * child's name view in child order. Each test ends by stopping the server and clearing the app
 * singletons, so the next test builds them again for its own Application.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.core.Publication;
import com.zentaza.data.LibraryData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private StandInServer server;

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestSupport.resetSingletons();
	}

	@Test
	public void libraryShowsOneItemPerPeriodicalWithImageAndLoadsPagesToTheEnd() throws Exception {
		GridView grid = library();
		// The three periodical titles must appear in exactly this order, one item each.
		assertEquals(List.of("Daily Courier", "Weekly News", "Garden Monthly"), titles(grid));
		assertTrue(LibraryData.getInstance().isPurchasedAll(0));
		// Images load on other threads, so this waits until every visible item shows a bitmap 300
		// pixels wide, not just any drawable.
		TestSupport.waitFor("the images", 15000, () -> {
			for (int i = 0; i < grid.getChildCount(); i++) {
				BitmapDrawable image = (BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable();
				if (image == null || image.getBitmap().getWidth() != 300) return false;
			}
			return true;
		});

		// A long press goes to the registered listener; a reused item drops the image it showed.
		PublicationsAdapter adapter = (PublicationsAdapter) grid.getAdapter();
		List<View> pressed = new ArrayList<View>();
		// The listener records each view it receives, so the next check can compare by identity.
		adapter.setOnLongClickListener(v -> pressed.add(v));
		assertTrue(grid.getChildAt(0).performLongClick());
		assertEquals(List.of(grid.getChildAt(0)), pressed);
		// Replacing the items with one empty Publication rebinds the first child. settle lets the
		// grid lay out again. The recorded view must still be child 0, proving it was reused, and
		// its image must now be empty.
		adapter.setItems(List.of(new Publication()));
		TestSupport.settle(200);
		assertEquals(pressed.get(0), grid.getChildAt(0));
		assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void periodicalListsIssuesByReleaseNumberOpensDetailAndGoesUp() throws Exception {
		GridView grid = library();
		// Child 1 is the second periodical. Robolectric records the started intent instead of
		// launching it, so the test builds LibraryPeriodicalActivity from that intent itself.
		grid.getChildAt(1).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LibraryPeriodicalActivity.class.getName(), intent.getComponent().getClassName());
		LibraryPeriodicalActivity periodical = Robolectric.buildActivity(LibraryPeriodicalActivity.class, intent).setup().get();
		assertEquals("Weekly News", periodical.getSupportActionBar().getTitle().toString());
		GridView issues = (GridView) periodical.findViewById(R.id.grid);
		// The issues must be listed by release number, highest first.
		TestSupport.waitFor("the issues", 15000, () -> titles(issues).equals(List.of("50/2026", "49/2026", "48/2026")));

		// The second issue opens the detail screen with its publication id (102), the origin
		// "library" and the periodical id (1).
		issues.getChildAt(1).performClick();
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, intent.getIntExtra("publicationId", 0));
		assertEquals("library", intent.getStringExtra("from"));
		assertEquals(1, intent.getIntExtra("periodicalId", 0));

		// Home in the action bar goes up to MainActivity, asking for its "purchased" section.
		shadowOf(periodical).clickMenuItem(android.R.id.home);
		intent = shadowOf(periodical).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("purchased", intent.getStringExtra("section"));
	}

	private GridView library() throws InterruptedException {
		server = StandInServer.start(0, "420601111111").useAsProxy();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both conditions are needed: purchase data can be ready before the grid has laid out its
		// items.
		TestSupport.waitFor("the library", 15000, () -> LibraryData.getInstance().isPurchasedAll(0)
				&& ((ViewGroup) activity.findViewById(R.id.grid)).getChildCount() == 3);
		return (GridView) activity.findViewById(R.id.grid);
	}

	private static List<String> titles(ViewGroup grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return titles;
	}
}
