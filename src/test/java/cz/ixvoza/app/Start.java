/*
 * main runs the test through JUnitCore, prints each failure's trace, and exits with 0 on success
 * or 1 otherwise, so it also serves as a script.
 */
package cz.ixvoza.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the app in Robolectric, its host here: the stand-in servers, then the manifest's launcher
 * activity through VodafoneApplication. Writes target/screen.png and prints the texts on screen.
 * Run with `mvn test-compile exec:exec@start` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		org.junit.runner.Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The standin.msisdn property picks the number the network identifies. Empty or unset
		// means none, which leads to the login form.
		String msisdn = System.getProperty("standin.msisdn", "");
		StandInServer server = StandInServer.start(0, msisdn.isEmpty() ? null : msisdn);
		server.useAsProxy();
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Gives the app five seconds of real time to load before drawing.
			TestSupport.settle(5000);
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, so settling must come first or the
			// size may be zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			List<String> texts = new ArrayList<String>();
			TestSupport.texts(root, texts);
			System.out.println("Screen written to target/screen.png; texts on screen:");
			for (String text : texts) {
				System.out.println("  " + text);
			}
		} finally {
			// The server stops even when drawing or writing fails.
			server.stop();
		}
	}
}
