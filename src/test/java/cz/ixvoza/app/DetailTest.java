/*
 * Drives DetailActivity for the user that TestSupport.signedIn signs in. It checks the texts for
 * free, bought and unbought publications, the cover image, where Up leads, and how the editions
 * spinner follows the edition allowance and the user's region. show builds the activity and
 * returns only after a detail OK or FAILED broadcast plus a short settle, so the views show the
 * server's answer. deepLink enters through ProtocolActivity as a link would. RegionUtil's static
 * userRegions is cleared by reflection before and after each test, so a region found in one test
 * cannot choose editions in another.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zentaza.core.Publication;
import com.zentaza.core.util.RegionUtil;
import com.zentaza.data.ZentazaApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The detail screen: texts, image, buttons by state, Up, and the editions (user 1 of the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Cleared before signing in, so no region left over from an earlier test can affect the
		// first detail.
		clearRegions();
		server = TestSupport.signedIn(app);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		clearRegions();
		TestSupport.resetSingletons();
	}

	/** RegionUtil keeps the user's regions for an hour in a static field. */
	private static void clearRegions() throws Exception {
		// Reflection ties this to the private field name userRegions; renaming it in RegionUtil
		// makes this throw NoSuchFieldException.
		Field regions = RegionUtil.class.getDeclaredField("userRegions");
		regions.setAccessible(true);
		regions.set(null, null);
	}

	/** Shows the detail once the stand-in has answered (a cached detail shows before that). */
	private DetailActivity show(Intent intent) throws Exception {
		List<String> answers = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent answer) {
				answers.add(answer.getAction());
			}
		};
		IntentFilter filter = new IntentFilter(ZentazaApi.BROADCAST_API_DETAIL_OK);
		filter.addAction(ZentazaApi.BROADCAST_API_DETAIL_FAILED);
		// Registered before the activity is built, so an answer broadcast during setup is not
		// missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		TestSupport.waitFor("the detail", 10000, () -> !answers.isEmpty());
		// The broadcast arrives before the screen has redrawn, so a 500 ms settle lets the views
		// catch up.
		TestSupport.settle(500);
		// Unregistering keeps receivers from piling up when one test calls show several times.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return activity;
	}

	private DetailActivity deepLink(int id) throws Exception {
		Robolectric.buildActivity(ProtocolActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ixvoza://publication/" + id))).setup();
		// ProtocolActivity's start is recorded on the application shadow, and that intent is what
		// gets shown.
		return show(shadowOf(app).getNextStartedActivity());
	}

	private static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		TestSupport.texts(activity.findViewById(R.id.content_fragment), texts);
		return texts;
	}

	private static Intent up(Activity activity) {
		// Clicking home acts as Up, and the intent it started tells where Up leads.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void detailShowsItsButtonsAndGoesUpWhereItCameFrom() throws Exception {
		DetailActivity free = deepLink(101);
		// A free issue shows its title, a Download button and its description, in that order.
		assertEquals(Arrays.asList("Weekly News 48/2026", "Download", "Free issue: the week in short."), texts(free));
		ImageView image = (ImageView) free.findViewById(R.id.image);
		// The cover loads in the background; a 300-pixel intrinsic width shows the real image has
		// replaced any placeholder.
		TestSupport.waitFor("the cover", 10000, () -> image.getDrawable().getIntrinsicWidth() == 300);
		Intent up = up(free);
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Up from a detail opened by a link goes to MainActivity with no section.
		assertNull(up.getStringExtra("section"));

		Activity library = Robolectric.buildActivity(LibraryPeriodicalActivity.class,
				new Intent(app, LibraryPeriodicalActivity.class).putExtra("periodicalId", 1)).setup().get();
		GridView grid = (GridView) library.findViewById(R.id.grid);
		// Waits for more than one child so that the item at position 1 exists.
		TestSupport.waitFor("the issues", 10000, () -> grid.getChildCount() > 1);
		View item = grid.getChildAt(1);
		assertEquals(102, ((Publication) item.getTag()).id);
		item.performClick();
		DetailActivity bought = show(shadowOf(library).getNextStartedActivity());
		assertEquals(Arrays.asList("Weekly News 49/2026", "Download", "The week in review and comment."), texts(bought));
		up = up(bought);
		assertEquals(LibraryPeriodicalActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(1, up.getIntExtra("periodicalId", 0));

		// The "from" extra sends Up back to that section; an unbought issue offers Preview rather
		// than Download.
		DetailActivity notBought = show(new Intent(app, DetailActivity.class).putExtra("publicationId", 201).putExtra("from", "downloaded"));
		assertEquals(Arrays.asList("Garden Monthly 12/2026", "Preview", "Winter garden care."), texts(notBought));
		assertEquals("downloaded", up(notBought).getStringExtra("section"));

		// An unknown id shows only the failure text.
		assertEquals(Arrays.asList("Loading failed"), texts(deepLink(999)));
	}

	@Test
	public void editionsFollowTheAllowanceAndTheRegion() throws Exception {
		// Location permission lets the detail ask for the user's position, which sets the region.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		DetailActivity first = deepLink(301);
		Spinner spinner = (Spinner) first.findViewById(R.id.mutations_spinner);
		// Three editions, with the first selected by default and one edition left in the
		// allowance.
		assertEquals(3, spinner.getCount());
		assertEquals("Daily Courier 120/2026", spinner.getSelectedItem());
		assertTrue(texts(first).contains("You have 1 edition left"));

		// The user picks an edition; a location in Brno known later does not change the pick.
		spinner.setSelection(2);
		Location brno = new Location(LocationManager.NETWORK_PROVIDER);
		brno.setLatitude(49.2);
		brno.setLongitude(16.6);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(brno);
		Field regions = RegionUtil.class.getDeclaredField("userRegions");
		regions.setAccessible(true);
		// Waits until RegionUtil has stored the regions derived from the simulated Brno position.
		TestSupport.waitFor("the region", 10000, () -> getQuietly(regions) != null);
		TestSupport.settle(200);
		// The selection stays on position 2, the edition the user picked, even though a region is
		// now known.
		assertEquals("Daily Courier 120/2026 Ostrava", spinner.getSelectedItem());

		// Another detail chooses the edition of the user's region.
		DetailActivity second = deepLink(301);
		spinner = (Spinner) second.findViewById(R.id.mutations_spinner);
		// With the region already known, a new detail selects the Brno edition by itself.
		assertEquals("Daily Courier 120/2026 Brno", spinner.getSelectedItem());

		// Downloading an unread edition uses up the allowance: only read editions stay.
		spinner.setSelection(2);
		second.findViewById(R.id.button_download).performClick();
		TestSupport.settle(200);
		// The list drops from three editions to two. The downloaded Ostrava edition stays
		// selected, Brno moves to position 0, and the allowance line is hidden once nothing is
		// left.
		assertEquals(2, spinner.getCount());
		assertEquals("Daily Courier 120/2026 Ostrava", spinner.getSelectedItem());
		assertEquals("Daily Courier 120/2026 Brno", spinner.getItemAtPosition(0));
		assertFalse(second.findViewById(R.id.mutations_info).isShown());
	}

	/**
	 * Wraps the checked exception so the field can be read inside a waitFor lambda.
	 */
	private static Object getQuietly(Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
