/*
 * Entry point for the publication server. The first getInstance call gathers device configuration
 * (Android ID, its MD5 as device ID, package name, supported language) and empty credentials, then
 * gives both to ApiUtil, which builds request URLs. loadLibrary and loadDetail build a query and
 * fetch JSON through Downloader. Their response listeners turn the JSON into Publication objects
 * with parsePublication and store them in LibraryData. Outcomes are signalled by local broadcasts,
 * the detail ones carrying the publication ID, so screens read the stored data from LibraryData
 * after receiving them.
 */
package com.zentaza.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.zentaza.core.Const;
import com.zentaza.core.Publication;
import com.zentaza.core.util.ApiUtil;
import com.zentaza.reader.BuildConfig;
import com.gardenex.utils.ContextUtils;
import com.gardenex.utils.CryptoUtils;
import com.gardenex.utils.Downloader;
import com.gardenex.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZentazaApi {

	/**
	 * Intent actions sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String BROADCAST_API_LIBRARY_OK = "com.zentaza.API_LIBRARY_OK";
	public static final String BROADCAST_API_LIBRARY_FAILED = "com.zentaza.API_LIBRARY_FAILED";
	public static final String BROADCAST_API_DETAIL_OK = "com.zentaza.API_DETAIL_OK";
	public static final String BROADCAST_API_DETAIL_FAILED = "com.zentaza.API_DETAIL_FAILED";

	private static ZentazaApi instance = null;

	private Context appContext;
	private Config config;
	private Credentials credentials;
	private Downloader downloader;


	/**
	 * Only the first call's context is used for setup; later calls ignore their context argument.
	 */
	public static ZentazaApi getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ZentazaApi(context);
		}
		return instance;
	}

	private ZentazaApi(Context context)
	{
		// Only the application context is kept, since this object lives as long as the process.
		appContext = context.getApplicationContext();
		downloader = Downloader.getInstance(context);
		config = new Config();
		config.applicationId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings.Secure can return null for ANDROID_ID; the fixed fallback keeps applicationId
		// non-null before the device ID is hashed from it.
		if (config.applicationId == null)
		{
			config.applicationId = "id_not_found";
		}
		config.packageName = context.getPackageName();
		// Must follow the applicationId assignment, as the device ID is its hash.
		config.deviceId = CryptoUtils.md5(config.applicationId);
		config.language = detectLanguage();
		credentials = new Credentials();

		// Runs last, so every config field above is filled when ApiUtil receives it.
		ApiUtil.getInstance().init(config, credentials);
	}

	private String detectLanguage()
	{
		String[] allowedLanguages =	{
			"cs", // Czech
			"en", // English
			"sk", // Slovak
		};

		String detectedLanguage = ContextUtils.getInstance(appContext).getLanguage();
		// Arrays.binarySearch needs the array sorted, which cs < en < sk is; any other code, such
		// as "de", gives a negative index and falls back to English.
		int index = Arrays.binarySearch(allowedLanguages, detectedLanguage);
		if (index < 0)
		{
			detectedLanguage = "en";
		}
		return detectedLanguage;
	}

	public Config getConfig() {
		return config;
	}

	public void setCredentials(String email, String password, boolean hashPassword) {
		this.credentials.setCredentials(email, password, hashPassword);
	}
	
	public Credentials getCredentials() {
		return credentials;
	}
	
	public boolean isUserLogged() {
		return ((credentials.getEmail() != null) && (credentials.getPassword() != null));
	}


	public static class Config {
		private String applicationId;
		private String deviceId;
		private String packageName;
		private String language;
		/**
		 * Default keys come from the build configuration and can be replaced through setKeys.
		 */
		private char[] apiKey = BuildConfig.A;
		private char[] privateKey = BuildConfig.P;
		private String publisherId;
		private int titleId;
		private boolean debug;
		private String flurryCode;
		private String apiUrl;
		private String imageProxyUrl;
		private Intent detailIntent;

		private Config()
		{
		}

		/**
		 * Returns application ID, the Android ID of the device.
		 */
		public String getApplicationId()
		{
			return applicationId;
		}

		/**
		 * Returns device ID, that is MD5 hash of application ID.
		 */
		public String getDeviceId()
		{
			return deviceId;
		}

		public String getPackageName() {
			return packageName;
		}

		/**
		 * Returns the language code used for localized content,
		 * falling back to "en" when the detected language is not supported.
		 */
		public String getLanguage()
		{
			return language;
		}

		public void setKeys(char[] apiKey, char[] privateKey)
		{
			this.apiKey = apiKey;
			this.privateKey = privateKey;
		}

		/**
		 * Returns the API key.
		 */
		public char[] getApiKey() {
			return apiKey;
		}

		/**
		 * Returns the private key.
		 */
		public char[] getPrivateKey() {
			return privateKey;
		}

		/**
		 * Sets debug mode.
		 */
		public void setDebug(boolean debug) {
			this.debug = debug;
		}
		
		/**
		 * Returns debug value of config.
		 * See {@link #setDebug(boolean)}
		 */
		public boolean isDebug() {
			return debug;
		}		
		
		/**
		 * Sets short name of the publisher.
		 */
		public void setPublisherId(String publisherId)
		{
			this.publisherId = publisherId;
		}
		
		/**
		 * Returns short name of the publisher.
		 * See {@link #setPublisherId(String)}.
		 */
		public String getPublisherId()
		{
			return publisherId;
		}

		public void setTitleId(int titleId) {
			this.titleId = titleId;
		}

		public int getTitleId() {
			return titleId;
		}

		public void setFlurryCode(String flurryCode) {
			this.flurryCode = flurryCode;
		}

		public String getFlurryCode() {
			return flurryCode;
		}

		public void setApiUrl(String apiUrl) {
			this.apiUrl = apiUrl;
		}

		public String getApiUrl() {
			return apiUrl;
		}

		public void setImageProxyUrl(String imageProxyUrl) {
			this.imageProxyUrl = imageProxyUrl;
		}

		public String getImageProxyUrl() {
			return imageProxyUrl;
		}

		public void setDetailIntent(Intent detailIntent) {
			this.detailIntent = detailIntent;
		}

		public Intent getDetailIntent() {
			return detailIntent;
		}
	}
	
	public static class Credentials {
	    private String email;
	    private String password;
	    private boolean hashPassword;

	    private Credentials() {
	    }

		/**
		 * Email and password must both be non-empty, or both are cleared, which makes isUserLogged
		 * false; hashPassword then keeps its previous value.
		 */
		public void setCredentials(String email, String password, boolean hashPassword) {
			if ((email == null) || (email.length() == 0) || (password == null) || (password.length() == 0)) {
				this.email = null;
				this.password = null;
			} else {
				this.email = email;
				this.password = password;
				this.hashPassword = hashPassword;
			}
		}
	    
	    public String getEmail() {
            return email;
	    }
	    
	    public String getPassword() {
	        return password;
	    }

	    public boolean isHashPassword() {
	    	return hashPassword;
	    }
	}
	
	
	public void loadLibrary(int titleId, final int page) {
		// Without credentials no request is sent, but receivers still get the failure broadcast.
		if (!isUserLogged()) {
			Log.error("User not logged in");
			notifyLibraryFailed();
			return;
		}

		Log.info("Loading library page: " + page);
		// Copied into a final local so the anonymous listener below can capture it.
		final int finalTitleId = titleId;

		// response listener
		Downloader.OnResponseListener listener = new Downloader.OnResponseListener() {
			@Override
			public boolean onReceive(String data, boolean fromCache) {
				boolean loaded = false;
				try {
					Log.verbose("Parsing JSON:\n" + data);
					JSONArray jsonData = new JSONArray(data);
					ArrayList<Publication> purchased = null;
					// An empty array leaves purchased null, which LibraryData.setPurchased takes
					// as the end of the list and marks complete.
					if (jsonData.length() > 0) {
						purchased = new ArrayList<Publication>(jsonData.length());
						for (int i = 0; i < jsonData.length(); i++) {
							Publication publication = parsePublication(jsonData.getJSONObject(i), false);
							purchased.add(publication);
						}
						Log.debug("Library page loaded: " + page + ", items: " + purchased.size());
					} else {
						Log.debug("Library page loaded: " + page + ", items: " + 0);
					}
					// page is passed unchanged, so it is 1-based both in the query and for
					// setPurchased, which subtracts one.
					LibraryData.getInstance().setPurchased(finalTitleId, page, purchased);
					// Reached only if every item parsed, so one bad publication rejects the whole
					// page and nothing from it is stored.
					loaded = true;
				} catch (Exception e) {
					Log.error(e);
				}
				return loaded;
			}

			@Override
			public void onSuccess(boolean fromCache) {
				notifyLibraryOk();
			}

			@Override
			public void onError() {
				notifyLibraryFailed();
			}
		};

		// send request
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("filter", "b");
		builder.appendQueryParameter("page", Integer.toString(page));
		builder.appendQueryParameter("order", "date");
		builder.appendQueryParameter("orderDir", "desc");
		// A single periodical's request adds hideMutations and the title ID; the overall list
		// sends grouping instead.
		if (titleId > 0) {
			builder.appendQueryParameter("hideMutations", "1");
			builder.appendQueryParameter("title", Integer.toString(titleId));
		}
		else
		{
			builder.appendQueryParameter("grouping", "1");
		}
		// Only the encoded query parameters are built here; ApiUtil turns them into the full
		// library request URL.
		String url = ApiUtil.getInstance().getJsonRequest("library", builder.build().toString());
		downloader.downloadJson(url, listener, null, true);
	}

	private void notifyLibraryOk() {
		Intent intent = new Intent(BROADCAST_API_LIBRARY_OK);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private void notifyLibraryFailed() {
		Intent intent = new Intent(BROADCAST_API_LIBRARY_FAILED);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public void loadDetail(final int id) {
		Log.info("Loading publication detail: " + id);

		// response listener
		Downloader.OnResponseListener listener = new Downloader.OnResponseListener() {
			@Override
			public boolean onReceive(String data, boolean fromCache) {
				boolean loaded = false;
				try {
					Log.verbose("Parsing JSON:\n" + data);
					JSONObject jsonData = new JSONObject(data);
					// With detail true, the detail-only fields must be present, or parsing throws
					// and nothing is stored.
					Publication publication = parsePublication(jsonData, true);
					LibraryData.getInstance().setDetail(publication);
					Log.debug("Publication detail loaded: " + publication.id);
					loaded = true;
				} catch (Exception e) {
					Log.error(e);
				}
				return loaded;
			}

			@Override
			public void onSuccess(boolean fromCache) {
				notifyDetailOk(id);
			}

			@Override
			public void onError() {
				notifyDetailFailed(id);
			}
		};

		// send request
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("publicationid", Integer.toString(id));
		String url = ApiUtil.getInstance().getJsonRequest("publicationDetail", builder.build().toString());
		downloader.downloadJson(url, listener, null, true);
	}

	/**
	 * Throws JSONException when a required field is missing: bookId and name always, plus pages,
	 * publisher, description and price when detail is true. Optional fields fall back to 0, null,
	 * or -1 for listId.
	 */
	private Publication parsePublication(JSONObject jsonData, boolean detail) throws Exception
	{
		Publication publication = new Publication();
		publication.id = jsonData.getInt("bookId");
		publication.title = jsonData.getString("name");
		publication.periodicalId = jsonData.optInt("titleId");
		publication.periodicalName = jsonData.optString("titleName", null);
		publication.imageUrl = jsonData.optString("imgUrl", null);
		// For example "...&type=medium" becomes "...&type=detail"; any other type value is left as
		// it is.
		if (publication.imageUrl != null)
		{
			// use the detail image type instead of small or medium
			publication.imageUrl = publication.imageUrl.replaceAll("type=(small|medium)", "type=detail");
		}
		// Either of the two server fields marks the publication as bought.
		publication.bought = (jsonData.optInt("bought") > 0 || jsonData.optInt("isBought") > 0);
		publication.alreadyRead = (jsonData.optInt("alreadyRead") > 0);
		publication.mutationsListId = jsonData.optInt("listId", -1);

		// regions
		JSONArray regionArray = jsonData.optJSONArray("region");
		if (regionArray != null && regionArray.length() > 0)
		{
			// The id of each region object is collected; an empty or missing array leaves regions
			// unset.
			int[] regions = new int[regionArray.length()];
			for (int i = 0; i < regionArray.length(); i++)
			{
				regions[i] = regionArray.getJSONObject(i).getInt("id");
				publication.regions = regions;
			}
		}

		if (detail)
		{
			publication.pagesCount = jsonData.getInt("pages");
			publication.publisherName = jsonData.getString("publisher");
			publication.description = jsonData.getString("description");
			publication.setPrice(jsonData.getString("price"));
			publication.password = (jsonData.optInt("payMode") == 1) ? Const.PLACEHOLDER_PASSWORD : null; // placeholder marking that a password is required
			publication.webName = jsonData.optString("webName", null);
			// A missing field gives no preview pages; otherwise the value is split on commas, so
			// "1,2,5" becomes three strings.
			String previewPages = jsonData.optString("previewPages");
			publication.setPreviewPages(previewPages.length() > 0 ? previewPages.split(",") : null);

			// mutations
			JSONArray mutationsArray = jsonData.optJSONArray("mutations");
			if (mutationsArray != null && mutationsArray.length() > 0)
			{
				publication.mutations = new ArrayList<Publication>(mutationsArray.length());
				for (int i = 0; i < mutationsArray.length(); i++)
				{
					// Mutations and attachments are parsed with detail false, so they carry only
					// list-level fields and need no detail-only data.
					Publication mutation = parsePublication(mutationsArray.getJSONObject(i), false);
					publication.mutations.add(mutation);
				}
			}
			else
			{
				// An empty array is stored as null, the same as a missing one.
				publication.mutations = null;
			}
			publication.mutationsAllowed = jsonData.optInt("mutationsAllowed");

			// attachments
			JSONArray attachmentsArray = jsonData.optJSONArray("attachments");
			if (attachmentsArray != null && attachmentsArray.length() > 0)
			{
				publication.attachments = new ArrayList<Publication>(attachmentsArray.length());
				for (int i = 0; i < attachmentsArray.length(); i++)
				{
					Publication attachment = parsePublication(attachmentsArray.getJSONObject(i), false);
					publication.attachments.add(attachment);
				}
			}
			else
			{
				publication.attachments = null;
			}
		}

		return publication;
	}

	private void notifyDetailOk(int publicationId) {
		Intent intent = new Intent(BROADCAST_API_DETAIL_OK);
		// The ID extra lets receivers tell which detail request finished.
		intent.putExtra("publicationId", publicationId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private void notifyDetailFailed(int publicationId) {
		Intent intent = new Intent(BROADCAST_API_DETAIL_FAILED);
		intent.putExtra("publicationId", publicationId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
}
