package cz.ixvoza.app;

import android.app.Application;
import android.content.Intent;

import com.zentaza.reader.ZentazaReader;
import com.gardenex.utils.Log;
import com.gardenex.utils.Utils;

/**
 * Custom application for initialization of ZentazaReader.
 *
 */
public class VodafoneApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// prepare Zentaza reader
		initZentazaReader();
	}

	private void initZentazaReader() {
		// setup logging
		Utils.DEBUG = false;
		Log.setTag("ZentazaVodafone");

		// disable global debugging
		ZentazaReader zentazaReader = ZentazaReader.getInstance(VodafoneApplication.this);
		zentazaReader.getConfig().setDebug(false);

		// setup reader main activity
		Intent intentDetail = new Intent(VodafoneApplication.this, DetailActivity.class);
		intentDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zentazaReader.getConfig().setDetailIntent(intentDetail);
	}

}
