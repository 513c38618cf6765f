package cz.ixvoza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the Robolectric tests and the start: fresh app singletons, and settling the main
 * looper while OkHttp, AsyncTask and Picasso work on real threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * The app keeps process-wide singletons; Robolectric keeps one class loader for a whole run, so
	 * each test starts them anew for its own Application.
	 */
	public static void resetSingletons() throws Exception {
		for (String name : new String[] {"cz.ixvoza.app.data.MopaApi#instance", "com.zentaza.data.ZentazaApi#instance",
				"com.zentaza.data.LibraryData#instance", "com.gardenex.utils.Downloader#instance",
				"com.gardenex.utils.ContextUtils#instance", "com.zentaza.core.util.ApiUtil#instance",
				"com.zentaza.reader.ZentazaReader#instance", "com.squareup.picasso.Picasso#singleton",
				"android.support.v4.content.LocalBroadcastManager#mInstance"}) {
			String[] parts = name.split("#");
			java.lang.reflect.Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Starts the stand-in with user 1 identified by the network, and signs in by autologin.
	 */
	public static standin.StandInServer signedIn(android.app.Application app) throws Exception {
		standin.StandInServer server = standin.StandInServer.start(0, "420601111111").useAsProxy();
		cz.ixvoza.app.data.MopaApi.getInstance(app).loadAutoLogin();
		waitFor("sign-in", 15000, () -> com.zentaza.data.ZentazaApi.getInstance(app).isUserLogged());
		return server;
	}

	/**
	 * Runs the main looper until the condition holds; fails after the timeout.
	 */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			settle(100);
		}
	}

	/**
	 * Lets the app work for about the given real time, running the main looper meanwhile.
	 */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	public static boolean shown(View view) {
		return view != null && view.isShown();
	}

	/**
	 * The texts of the text views under root that show on screen, in layout order.
	 */
	public static void texts(View root, List<String> out) {
		if (!root.isShown() || !root.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts(((ViewGroup) root).getChildAt(i), out);
			}
		}
	}
}
