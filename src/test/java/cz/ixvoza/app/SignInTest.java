/*
 * Robolectric tests of sign-in against StandInServer: autologin when the server identifies the
 * number, SMS code login, logout and switching user, and MopaApi's login callbacks. start() takes
 * a full number, or null for none, and keeps the ActivityController so a test can drive the
 * lifecycle. login() looks for views inside the container fragment, while drawerPhone() and
 * logout() look inside the navigation drawer. Sent codes are read back from the server with
 * lastSmsCode, keyed by the number with the 420 prefix.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gardenex.utils.Downloader;

import cz.ixvoza.app.data.MopaApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private static final String USER1 = "420601111111";
	private static final List<String> LIBRARY = List.of("Daily Courier", "Weekly News", "Garden Monthly");

	private StandInServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestSupport.resetSingletons();
	}

	@Test
	public void autologinShowsTheNetworkUsersLibraryAndNumberWithoutLogout() throws Exception {
		start(USER1);
		waitForLibrary(LIBRARY);
		// The network-identified number shows without its prefix in groups of three. Logout stays
		// hidden for such a user.
		assertEquals("601 111 111", drawerPhone().getText().toString());
		assertEquals(View.VISIBLE, drawerPhone().getVisibility());
		assertEquals(View.GONE, logout().getVisibility());
	}

	@Test
	public void smsLoginChecksNumberAndCodeThenShowsLibrary() throws Exception {
		start(null);
		TestSupport.waitFor("the login form", 10000, () -> TestSupport.shown(login(R.id.code_button)));
		TextView phone = (TextView) login(R.id.phone), code = (TextView) login(R.id.code);

		// An empty number must give the "insert phone" error. Five digits must give the "invalid
		// phone" error and keep the phone form on screen.
		login(R.id.code_button).performClick();
		assertEquals(activity.getString(R.string.error_insert_phone), phone.getError());
		phone.setText("12345");
		login(R.id.code_button).performClick();
		assertEquals(activity.getString(R.string.error_invalid_phone), phone.getError());
		assertTrue(phone.isShown());

		phone.setText("601 111 111");
		login(R.id.code_button).performClick();
		TestSupport.waitFor("the code form", 10000, () -> TestSupport.shown(login(R.id.login_button)));
		assertFalse(phone.isShown());
		// The server remembers the code it sent to the full number, so the test can type it.
		String sent = server.lastSmsCode(USER1);

		login(R.id.login_button).performClick();
		assertEquals(activity.getString(R.string.error_insert_code), code.getError());
		// Types a code that surely differs from the sent one: if 0000 was sent, 1111 is typed,
		// otherwise 0000.
		code.setText(sent.equals("0000") ? "1111" : "0000");
		login(R.id.login_button).performClick();
		TestSupport.waitFor("the wrong code error", 10000, () -> TestSupport.shown(login(R.id.loading_error)));
		assertEquals(activity.getString(R.string.error_wrong_code), ((TextView) login(R.id.loading_error)).getText().toString());
		assertTrue(code.isShown());

		// The activity consumes Back on the code form and returns to the phone form with the typed
		// number kept.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(phone.isShown());
		assertFalse(code.isShown());
		assertEquals("601 111 111", phone.getText().toString());

		login(R.id.code_button).performClick();
		TestSupport.waitFor("the code form", 10000, () -> TestSupport.shown(login(R.id.login_button)));
		// A new request can send a new code, so the code is read again.
		code.setText(server.lastSmsCode(USER1));
		login(R.id.login_button).performClick();
		// The user leaves the app before the answer comes, and returns to the library.
		controller.pause().saveInstanceState(new Bundle()).stop();
		TestSupport.waitFor("the library behind", 10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LibraryFragment);
		controller.restart().resume();
		waitForLibrary(LIBRARY);
		assertEquals("601 111 111", drawerPhone().getText().toString());
		// Unlike autologin, an SMS sign-in lets the user log out.
		assertEquals(View.VISIBLE, logout().getVisibility());
	}

	@Test
	public void logoutHidesTheNumberAndAsksToSignInAgainForTheNextUser() throws Exception {
		start(null);
		signIn("601111111");
		waitForLibrary(LIBRARY);
		logout().performClick();
		TestSupport.waitFor("the login form", 10000, () -> TestSupport.shown(login(R.id.code_button)));
		assertEquals(View.GONE, drawerPhone().getVisibility());
		assertEquals(View.GONE, logout().getVisibility());
		signIn("602222222");
		// The second user's library has the same titles in a different order, so the check shows
		// the first user's list was replaced.
		waitForLibrary(List.of("Daily Courier", "Garden Monthly", "Weekly News"));
		assertEquals("602 222 222", drawerPhone().getText().toString());
	}

	@Test
	public void smsLoginReportsSuccessToItsCaller() throws Exception {
		// null means the server identifies no number, so no autologin interferes.
		server = StandInServer.start(0, null).useAsProxy();
		MopaApi api = MopaApi.getInstance(RuntimeEnvironment.getApplication());
		api.loadSmsCode(USER1, null);
		TestSupport.waitFor("the code", 10000, () -> server.lastSmsCode(USER1) != null);
		List<String> calls = new ArrayList<String>();
		// calls records every callback. The assertion requires exactly one onSuccess, with no
		// onReceive and no onError.
		api.loadLogin(USER1, server.lastSmsCode(USER1), new Downloader.OnResponseListener() {
			public boolean onReceive(String response, boolean fromCache) { calls.add("receive " + response); return true; }
			public void onSuccess(boolean fromCache) { calls.add("success"); }
			public void onError() { calls.add("error"); }
		});
		TestSupport.waitFor("the answer", 10000, () -> !calls.isEmpty());
		assertEquals(List.of("success"), calls);
	}

	private void start(String msisdn) {
		server = StandInServer.start(0, msisdn).useAsProxy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void signIn(String phone) throws InterruptedException {
		TestSupport.waitFor("the login form", 10000, () -> TestSupport.shown(login(R.id.code_button)));
		((TextView) login(R.id.phone)).setText(phone);
		login(R.id.code_button).performClick();
		TestSupport.waitFor("the code form", 10000, () -> TestSupport.shown(login(R.id.login_button)));
		((TextView) login(R.id.code)).setText(server.lastSmsCode("420" + phone));
		login(R.id.login_button).performClick();
	}

	private void waitForLibrary(List<String> titles) throws InterruptedException {
		// Compares the visible texts under the grid, in layout order, with the expected titles.
		TestSupport.waitFor("the library " + titles, 15000, () -> texts(activity.findViewById(R.id.grid)).equals(titles));
	}

	private View login(int id) {
		return activity.findViewById(R.id.container).findViewById(id);
	}

	private TextView drawerPhone() {
		return (TextView) activity.findViewById(R.id.navigation_drawer).findViewById(R.id.phone);
	}

	private View logout() {
		return activity.findViewById(R.id.navigation_drawer).findViewById(R.id.logout_button);
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		// The grid is null until the library fragment is in place, which gives an empty list.
		if (root != null) {
			TestSupport.texts(root, texts);
		}
		return texts;
	}
}
