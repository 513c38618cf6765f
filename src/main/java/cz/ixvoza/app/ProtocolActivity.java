/*
 * Turns an incoming custom-scheme URI into an explicit intent for one of the app's screens, then
 * finishes so it never stays on the back stack. The URI host picks the target, and a first path
 * segment of one to nine digits supplies a numeric id; any other host or form falls back to the
 * main screen with no extras.
 */
package cz.ixvoza.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gardenex.utils.Log;

import java.util.List;

public class ProtocolActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup redirect intent
		Intent intent = new Intent();
		// With CLEAR_TOP, an instance of the target already in the task has the activities above
		// it removed rather than gaining a duplicate on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// get protocol intent URI
		Uri uri = getIntent().getData();
		Log.info("Custom URI received: " + uri.toString());

		// parse custom URI
		String section = uri.getHost();
		List<String> params = uri.getPathSegments();

		if ("downloaded".equals(section)) {
			// open downloaded
			intent.putExtra("section", "downloaded");
			intent.setClass(this, MainActivity.class);
		} else if ("purchased".equals(section)) {
			// open purchased
			if (params.size() > 0 && params.get(0).matches("\\d{1,9}")) {
				// library periodical
				intent.putExtra("periodicalId", Integer.parseInt(params.get(0)));
				intent.setClass(this, LibraryPeriodicalActivity.class);
			} else {
				// library main
				intent.putExtra("section", "purchased");
				intent.setClass(this, MainActivity.class);
			}
		} else if ("publication".equals(section) && params.size() > 0 && params.get(0).matches("\\d{1,9}")) {
			// publication
			intent.putExtra("publicationId", Integer.parseInt(params.get(0)));
			intent.setClass(this, DetailActivity.class);
		} else {
			// other
			intent.setClass(this, MainActivity.class);
		}

		// redirect
		startActivity(intent);
		// The activity finishes right after starting the target, so it acts only as a redirect.
		finish();
	}

}
