/*
 * Checks how MopaApi and ZentazaApi react to failing and malformed server answers. The first half
 * of each test runs against a live StandInServer set up as the app's proxy. The second half uses
 * fixed answers set through serve. A local broadcast receiver and the login listener both append
 * to events, and next blocks until an entry arrives and then removes it, so assertions consume
 * outcomes in the order they happened. Login must turn down an error status, a cut-off body, a
 * body without attrs and a non-JSON content type. The library load turns down unsigned, refused
 * and malformed answers but accepts a text/html content type.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gardenex.utils.Downloader;
import com.zentaza.data.LibraryData;
import com.zentaza.data.ZentazaApi;
import com.zentaza.reader.ZentazaReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.ixvoza.app.data.MopaApi;
import standin.StandInServer;

/** The login, library and detail answers that must fail or be taken, from the stand-in and from its canned answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {

	private static final String JSON = "application/json";
	/**
	 * Format string whose %s takes ATTRS for a complete login answer, or "" for one that lacks the
	 * attrs object.
	 */
	private static final String LOGIN = "{\"status\":200,\"login\":{\"logged\":true,\"session\":\"s\",\"msisdn\":\"420601111111\"%s}}";
	/**
	 * Only the answer that carries this object logs in, and after it ZentazaApi also reports a
	 * signed-in user.
	 */
	private static final String ATTRS = ",\"attrs\":{\"zentaza_email\":\"jana@mail.example\",\"zentaza_password\":\"p\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared queue of outcomes, holding broadcast action names and the "sent" or "not sent"
	 * results of the SMS listener.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Stays null while no server runs; tearDown stops it only when set, and serve starts one
	 * lazily.
	 */
	private StandInServer server;

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		// Drops the API singletons so login state and cached library data do not carry into the
		// next test.
		TestSupport.resetSingletons();
	}

	@Test
	public void loginFailsOnAnErrorStatusABadBodyOrAWrongType() throws Exception {
		listen(MopaApi.BROADCAST_API_LOGIN, MopaApi.BROADCAST_API_LOGOUT);
		server = StandInServer.start(0, null).useAsProxy();
		MopaApi mopa = MopaApi.getInstance(app);
		// Auto-login with no signed-in user ends in a logout broadcast rather than a login.
		mopa.loadAutoLogin();
		assertEquals(MopaApi.BROADCAST_API_LOGOUT, next());
		// The SMS request fails against the live server, and the listener writes its outcome into
		// events so that next can read it like a broadcast.
		mopa.loadSmsCode("420603333333", new Downloader.OnResponseListener() {
			public boolean onReceive(String response, boolean fromCache) {
				return true;
			}

			public void onSuccess(boolean fromCache) {
				events.add("sent");
			}

			public void onError() {
				events.add("not sent");
			}
		});
		assertEquals("not sent", next());
		// Stopping and clearing the server makes the next serve call start a fresh one that gives
		// only the fixed answer.
		server.stop();
		server = null;

		// Each row is status, content type and body: an error status, a truncated JSON body, a
		// login with no attrs, and a correct body sent as text/html.
		for (String[] bad : new String[][] {{"500", JSON, String.format(LOGIN, ATTRS)}, {"200", JSON, "{\"status\":200,\"login\":{"},
				{"200", JSON, String.format(LOGIN, "")}, {"200", "text/html", String.format(LOGIN, ATTRS)}}) {
			serve(bad);
			mopa.loadAutoLogin();
			// The body is the assertion message, so a failure names the row that was wrongly
			// accepted.
			assertEquals(bad[2], MopaApi.BROADCAST_API_LOGOUT, next());
			assertFalse(mopa.isUserLogged());
		}
		serve("200", JSON, String.format(LOGIN, ATTRS));
		mopa.loadAutoLogin();
		assertEquals(MopaApi.BROADCAST_API_LOGIN, next());
		assertTrue(ZentazaApi.getInstance(app).isUserLogged());
	}

	@Test
	public void libraryFailsUnsignedRefusedOrMalformedButTakesAnyType() throws Exception {
		listen(ZentazaApi.BROADCAST_API_LIBRARY_OK, ZentazaApi.BROADCAST_API_LIBRARY_FAILED);
		server = StandInServer.start(0, null).useAsProxy();
		ZentazaApi api = ZentazaApi.getInstance(app);
		// Without credentials the library load fails; a wrong password in the next step fails it
		// too.
		api.loadLibrary(0, 1);
		assertEquals(ZentazaApi.BROADCAST_API_LIBRARY_FAILED, next());
		api.setCredentials("jana@mail.example", "wrong", false);
		api.loadLibrary(0, 1);
		assertEquals(ZentazaApi.BROADCAST_API_LIBRARY_FAILED, next());
		server.stop();
		server = null;

		// One entry without a bookId fails the whole load.
		serve("200", JSON, "[{\"name\":\"No id\"}]");
		api.loadLibrary(0, 2);
		assertEquals(ZentazaApi.BROADCAST_API_LIBRARY_FAILED, next());
		serve("200", JSON, "<html>");
		api.loadLibrary(0, 3);
		assertEquals(ZentazaApi.BROADCAST_API_LIBRARY_FAILED, next());
		// Neither failed load stored purchased items for index 0.
		assertNull(LibraryData.getInstance().getPurchased(0));
		// Unlike login, the library load accepts this JSON even though it is labelled text/html.
		serve("200", "text/html", "[{\"bookId\":7,\"name\":\"Seven\"}]");
		api.loadLibrary(0, 1);
		assertEquals(ZentazaApi.BROADCAST_API_LIBRARY_OK, next());
		// The item's id comes from bookId 7.
		assertEquals(7, LibraryData.getInstance().getPurchased(0).get(0).id);
	}

	@Test
	public void aDetailWithoutADescriptionIsStillDownloaded() throws Exception {
		// The detail has no description field, yet the download still gets as far as starting the
		// service.
		serve("200", JSON, "{\"bookId\":7,\"name\":\"Seven\",\"pages\":2,\"mutations\":[]}");
		ZentazaReader.getInstance(app).downloadPublication(7, false);
		// Robolectric records service starts instead of running them, so a recorded start is
		// enough proof here.
		TestSupport.waitFor("the download service", 10000, () -> shadowOf(app).peekNextStartedService() != null);
	}

	/**
	 * Registers one receiver for all the given actions; every broadcast it gets adds its action
	 * name to events.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction());
			}
		}, filter);
	}

	private String next() throws InterruptedException {
		// Waits up to 10000 ms for any outcome, then takes the oldest.
		TestSupport.waitFor("an answer", 10000, () -> !events.isEmpty());
		return events.remove(0);
	}

	/** Answers every request with the status, content type and body given, through the proxy settings. */
	private void serve(String... statusTypeBody) throws Exception {
		// A server started here is stopped by tearDown, like one started in a test.
		if (server == null) server = StandInServer.start(0, null).useAsProxy();
		// The fixed status, type and body answer every request from now on.
		server.canned = statusTypeBody;
	}
}
