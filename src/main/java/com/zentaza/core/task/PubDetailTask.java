/*
 * Loads one publication's detail in the background. A JSON request fills the public publication
 * and mutation fields. When pay mode marked the password as the placeholder, a CSV request
 * replaces it with the decoded password and sets preview pages. queries[0] must be the detail URL;
 * queries[1], the PDF info URL, is read only in that case. An error response sets message instead
 * and leaves publication unfilled, yet the task still ends true.
 */
package com.zentaza.core.task;

import android.text.Html;

import au.com.bytecode.opencsv.CSVReader;

import com.zentaza.core.Const;
import com.zentaza.core.Publication;
import com.zentaza.core.util.ApiUtil;
import com.zentaza.core.util.IOUtil;
import com.gardenex.utils.Log;
import com.gardenex.utils.ParallelAsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubDetailTask extends ParallelAsyncTask<String, Void, Boolean> {

	private Exception ex = null;

	private AsyncTaskListener<Boolean> callback;

	public Publication publication = new Publication();
	/**
	 * Set only from an error response that carries both message and error keys; null otherwise.
	 */
	public String message;
	public String action;
	public boolean isPreview = true;
	/**
	 * Values copied from the response as they come, row by row, with no filtering.
	 */
	public int mutationsAllowed = 0;
	public JSONArray mutations = new JSONArray();

	public PubDetailTask(AsyncTaskListener<Boolean> cb, String action, Boolean isPreview) {
		callback = cb;
		this.action = action;
		this.isPreview = isPreview;
	}
	
	public PubDetailTask(AsyncTaskListener<Boolean> cb, String action) {
		callback = cb;
		this.action = action;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onTaskStartLoading(this, Const.TASK_PUB_DETAIL);
		}
	}

	@Override
	protected Boolean doInBackground(String... queries) {
		try {
			getPublicationDetail(queries[0]);
			if (Const.PLACEHOLDER_PASSWORD.equals(publication.password)) {
				getPdfInfo(queries[1]);
			}
		}		
		catch (Exception e) {
			Log.error(e);
			return false;
		}
		return true;
	}

	protected void getPublicationDetail(String dlurl) throws Exception {
		Log.info("Getting publication detail");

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

		JSONObject oJson = new JSONObject(data);
		if (oJson.has("message") && oJson.has("error")) {
			message = oJson.optString("message", null);
		} else {
			publication.id = oJson.optInt("bookId");
			// Decoded twice, so doubly escaped text such as "&amp;amp;" becomes "&amp;" and then
			// "&".
			publication.title = Html.fromHtml(Html.fromHtml(oJson.optString("name")).toString()).toString();
			publication.webName = oJson.optString("webName", null);
			// optDouble gives NaN for a missing rating, and the cast keeps it NaN.
			publication.rating = (float) oJson.optDouble("rating");
			// optString gives an empty string for a missing price; otherwise only the CZK text is
			// replaced with Kč.
			publication.setPrice(oJson.optString("price").replace("CZK", "Kč"));
			publication.description = Html.fromHtml(Html.fromHtml(oJson.optString("description")).toString()).toString();
			publication.publisherName = oJson.optString("publisher", null);
			publication.viewsCount = oJson.optInt("views");
			publication.pagesCount = oJson.optInt("pages");
			publication.imageUrl = oJson.optString("imgUrl", null);
			// Only the size parameter changes, from small to medium; the rest of the URL is kept.
			if (publication.imageUrl != null) { publication.imageUrl = publication.imageUrl.replace("type=small", "type=medium"); }
			publication.periodicalId = oJson.optInt("titleId");
			publication.bought = oJson.optInt("bought") > 0;
			// payMode 1 marks a protected PDF with the placeholder, which makes doInBackground
			// call getPdfInfo; any other mode leaves no password.
			publication.password = (oJson.optInt("payMode") == 1) ? Const.PLACEHOLDER_PASSWORD : null;

			mutationsAllowed = oJson.optInt("mutationsAllowed");
			// getJSONArray throws when mutations is missing, so such a response fails the task.
			// Each row also needs a region array, and an empty one only logs a warning.
			JSONArray aJson = oJson.getJSONArray("mutations");
			if (aJson != null) {
				for(int i = 0; i < aJson.length(); i++) {
					JSONObject row = aJson.getJSONObject(i);
					mutations.put(row);
					
					JSONArray region = row.getJSONArray("region");
					if (region.length() == 0) {
						Log.warning("Unknown region for " + row.getInt("bookId") + ": " + row.getString("name"));
					}
				}
			}
			Log.verbose("Publication " + publication.id + ": " + publication.title);
			Log.verbose("Mutations count: " + mutations.length());
			Log.verbose("Mutations allowed: " + mutationsAllowed);
		}
	}

	protected void getPdfInfo(String dlurl) throws Exception {
		Log.info("Getting PDF info");
		
		URL url = new URL(dlurl);
		URLConnection ucon = url.openConnection();
		ucon.setConnectTimeout(Const.CONNECT_TIMEOUT);
		ucon.setReadTimeout(Const.READ_TIMEOUT);

		InputStream is = ucon.getInputStream();
		CSVReader reader = new CSVReader(new InputStreamReader(is));
		try {
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				if (nextLine[0].equals("password") && !nextLine[1].equals("")) {
					publication.password = ApiUtil.getInstance().decodePassword(nextLine[1]);
				} else if (nextLine[0].equals("previewPages") && !nextLine[1].equals("")) {
					publication.setPreviewPages(nextLine[1].split(","));
				}
			}
		} finally {
			reader.close();
			is.close();
		}
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (callback != null) {
			callback.onTaskFinishLoading(this, Const.TASK_PUB_DETAIL, result);
		}
		// Dropping the listener makes the finish call happen once and releases the listener.
		callback = null;
	}
}
