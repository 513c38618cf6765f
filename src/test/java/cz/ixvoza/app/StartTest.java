/*
 * Checks MainActivity's first screen when every request fails: the title, the menu entries, and a
 * login form showing with no visible library grid.
 */
package cz.ixvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void withNoServerTheMainScreenAsksForThePhone() throws Exception {
		// A proxy on a port that nothing listens on: every request fails at once.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The proxy system properties send the app's HTTP requests to that closed port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(closedPort));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Library", activity.getSupportActionBar().getTitle().toString());
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu);
		assertEquals("Library", ((TextView) menu.getChildAt(0)).getText().toString());
		// Menu child 2 must read "Downloaded".
		assertEquals("Downloaded", ((TextView) menu.getChildAt(2)).getText().toString());

		TestSupport.waitFor("the login form", 10000, () -> TestSupport.shown(activity.findViewById(R.id.code_button)));
		assertTrue(activity.findViewById(R.id.phone).isShown());
		// The grid may be missing from the layout or present but hidden. Either way passes.
		assertTrue(activity.findViewById(R.id.grid) == null || !activity.findViewById(R.id.grid).isShown());
	}
}
