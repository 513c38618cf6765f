/*
 * Fetches the user's regions from the URL in queries[0] on a background thread and collects the id
 * of each JSON object into regions. Start and finish are reported to the listener under
 * Const.TASK_REGION, and any network or parse error ends the task with false.
 */
package com.zentaza.core.task;

import android.os.AsyncTask;

import com.zentaza.core.Const;
import com.zentaza.core.util.IOUtil;
import com.gardenex.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRegionsTask extends AsyncTask<String, Void, Boolean> {

	public final int id;
	
	private AsyncTaskListener<Boolean> callback;
	
	public String message;
	/**
	 * Stays null unless a non-empty array is parsed; an array that fails partway keeps the ids
	 * read before the error.
	 */
	public ArrayList<Integer> regions;

	public UserRegionsTask(AsyncTaskListener<Boolean> listener) {
		id = Const.TASK_REGION;
		message = "";
		callback = listener;
	}
	
	/**
	 * Drops the listener so later start or finish calls are skipped.
	 */
	public void clean() {		
		callback = null;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onTaskStartLoading(this, id);
		}		
	}

	@Override
	protected Boolean doInBackground(String... queries) {
		try {
			getRegions(queries[0]);
		} catch (Exception e) {
			Log.error(e);
			return false;
		}
		return true;
	}
	
    protected void getRegions(String dlurl) throws Exception {
    	Log.info("Getting user regions");
    	
    	URL url = new URL(dlurl);
		URLConnection ucon = url.openConnection();
		ucon.setConnectTimeout(Const.CONNECT_TIMEOUT);
		ucon.setReadTimeout(Const.READ_TIMEOUT);

		InputStream is = ucon.getInputStream();
		String data;
		try {
			data = IOUtil.convertStreamToString(is);
		} finally {
			is.close();
		}

		JSONArray aJson = new JSONArray(data);
		if (aJson != null && aJson.length() > 0) {
			regions = new ArrayList<Integer>();
			
			for (int i = 0; i < aJson.length(); i++) {
				JSONObject oJson = aJson.getJSONObject(i);

				// Each object needs an int id and a string name for the log line; if either is
				// missing, the call throws and the task fails.
				regions.add(oJson.getInt("id"));
				Log.verbose("User region " + oJson.getInt("id") + ": " + oJson.getString("name"));
			}			
		}			
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (callback != null) {
			callback.onTaskFinishLoading(this, id, result);
		}		
	}
}
