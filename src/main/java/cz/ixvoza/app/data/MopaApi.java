/*
 * Keeps the signed-in user for a phone-number login service and hands that user's reader
 * credentials to ZentazaApi. A user is set either by network autologin or by a two-step SMS flow:
 * loadSmsCode first, then loadLogin with the received code. parseLogin is the one place that
 * builds the User, stores the credentials and remembers the number. Outcomes are sent as local
 * broadcasts, and loadLogout undoes the state. The singleton's user field is the shared state read
 * by the getters and getSessionHeaders.
 */
package cz.ixvoza.app.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.zentaza.data.LibraryData;
import com.zentaza.data.ZentazaApi;
import com.gardenex.utils.Downloader;
import com.gardenex.utils.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User identification and login class for MOPA.
 *
 */
public class MopaApi {

	public static final String BROADCAST_API_LOGIN = "com.zentaza.mopa.API_LOGIN_OK";
	/**
	 * This action is also broadcast when autologin fails, so receivers handle "no user" the same
	 * way in both cases.
	 */
	public static final String BROADCAST_API_LOGOUT = "com.zentaza.mopa.API_AUTOLOGIN_FAILED";

	private static final String API_VERSION = "2.0";
	private static final String API_PARTNER = "zentazaApp";

	/**
	 * A non-null value is added to the default headers as x-msisdn; null leaves that header out.
	 */
	private static final String SIMULATED_MSISDN = null;

	private static MopaApi instance = null;

	private Context appContext;
	private Downloader downloader;
	private ArrayList<Pair<String, String>> defaultHeaders;
	private User user;

	/**
	 * The instance is created on the first call and then shared, so any context passed in later
	 * calls is ignored.
	 */
	public static MopaApi getInstance(Context context) {
		if (instance == null) {
			instance = new MopaApi(context);
		}

		return instance;
	}

	private MopaApi(Context context) {
		// The application context is kept so the long-lived singleton holds no activity.
		appContext = context.getApplicationContext();

		// get downloader
		downloader = Downloader.getInstance(context);

		// header fields
		defaultHeaders = new ArrayList<Pair<String, String>>();
		defaultHeaders.add(new Pair<String, String>("x-broker-version", API_VERSION));
		defaultHeaders.add(new Pair<String, String>("x-broker-partner", API_PARTNER));
		if (SIMULATED_MSISDN != null) {
			defaultHeaders.add(new Pair<String, String>("x-msisdn", SIMULATED_MSISDN));
		}
	}

	/**
	 * Copying the defaults means adding the session header never changes the shared default list.
	 */
	private ArrayList<Pair<String, String>> getSessionHeaders() {
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>(defaultHeaders);
		if (user != null) {
			headers.add(new Pair<String, String>("x-broker-session", user.session));
		}

		return headers;
	}

	public void loadAutoLogin() {
		Log.info("Autologin by network");
		// The user is cleared before the request, so isUserLogged returns false while waiting and
		// after a failure.
		user = null;

		// listen for auto-login response
		Downloader.OnResponseListener listener = new Downloader.OnResponseListener() {

			@Override
			public boolean onReceive(String data, boolean fromCache) {
				boolean success = false;

				// A cached response always yields false; only a fresh response can log the user
				// in.
				if (fromCache) {
					// shouldn't be in cache
					Log.warning("Autologin response shouldn't be in cache");
				} else {
					try {
						// parse response and login user (body holds credentials, so it is not logged)
						Log.verbose("Parsing JSON");
						JSONObject root = new JSONObject(data);
						int status = root.getInt("status");
						// 404 means the network could not identify the phone. It is logged as info
						// rather than error but still returns false.
						if (status == 404) {
							Log.info("User not identified by network");
						} else if (status != 200) {
							Log.error("Error " + status + ": " + root.optString("status_message"));
						} else {
							JSONObject login = root.getJSONObject("login");
							success = parseLogin(login, true);
						}
					} catch (Exception ex) {
						Log.error(ex);
					}
				}

				return success;
			}

			@Override
			public void onSuccess(boolean fromCache) {
				// notify about login
				notifyLogin();
			}

			@Override
			public void onError() {
				// notify about logout
				notifyLogout();
			}

		};

		// download login URL (plain HTTP: the operator's network identifies the phone only in
		// unencrypted requests; the SMS login below goes over HTTPS)
		String url = "http://gallery.example/api/login";
		downloader.downloadJson(url, listener, defaultHeaders);
	}

	public void loadSmsCode(String msisdn, final Downloader.OnResponseListener callback) {
		Log.info("Requesting SMS code for: " + msisdn);
		// The number is saved before the request, so getLastUsedMsisdn returns it even if sending
		// fails.
		saveLastUsedMsisdn(msisdn);

		// listen for send SMS response
		Downloader.OnResponseListener listener = new Downloader.OnResponseListener() {

			@Override
			public boolean onReceive(String data, boolean fromCache) {
				boolean success = false;

				if (fromCache) {
					// shouldn't be in cache
					Log.warning("SMS code response shouldn't be in cache");
				} else {
					try {
						// parse response
						Log.verbose("Parsing JSON:\n" + data);
						JSONObject root = new JSONObject(data);
						int status = root.getInt("status");
						if (status != 200) {
							// Throwing here routes a non-200 status into the catch below, so both
							// failure paths end with success false.
							throw new Exception("Error " + status + ": " + root.optString("status_message"));
						} else {
							Log.debug("SMS code sent");
							success = true;
						}
					} catch (Exception ex) {
						Log.error(ex);
					}
				}

				return success;
			}

			@Override
			public void onSuccess(boolean fromCache) {
				// send callback
				if (callback != null) {
					callback.onSuccess(fromCache);
				}
			}

			@Override
			public void onError() {
				// send callback
				if (callback != null) {
					callback.onError();
				}
			}

		};

		// build URL
		Uri.Builder builder = new Uri.Builder();
		builder.appendEncodedPath("sendCode");
		builder.appendQueryParameter("msisdn", msisdn);

		// download URL
		String url = "https://gallery.example/api" + builder.build();
		downloader.downloadJson(url, listener, defaultHeaders);
	}

	public void loadLogin(String msisdn, String code, final Downloader.OnResponseListener callback) {
		Log.info("Logging user: " + msisdn);

		// listen for login response
		Downloader.OnResponseListener listener = new Downloader.OnResponseListener() {

			@Override
			public boolean onReceive(String data, boolean fromCache) {
				boolean success = false;

				if (fromCache) {
					// shouldn't be in cache
					Log.warning("Login response shouldn't be in cache");
				} else {
					try {
						// parse response and login user (body holds credentials, so it is not logged)
						Log.verbose("Parsing JSON");
						JSONObject root = new JSONObject(data);
						int status = root.getInt("status");
						if (status == 404) {
							Log.error("Wrong SMS code");
						} else if (status != 200) {
							Log.error("Error " + status + ": " + root.optString("status_message"));
						} else {
							// The SMS check nests its result under checkSMSCode rather than login,
							// and passes false so this user reports canUserLogout true.
							JSONObject login = root.getJSONObject("checkSMSCode");
							success = parseLogin(login, false);
						}
					} catch (Exception ex) {
						Log.error(ex);
					}
				}

				return success;
			}

			@Override
			public void onSuccess(boolean fromCache) {
				// send callback
				if (callback != null) {
					// The caller's callback runs before the login broadcast.
					callback.onSuccess(fromCache);
				}

				// notify about login
				notifyLogin();
			}

			@Override
			public void onError() {
				// send callback
				if (callback != null) {
					callback.onError();
				}
			}

		};

		// build URL
		Uri.Builder builder = new Uri.Builder();
		builder.appendEncodedPath("checkSMSCode");
		builder.appendQueryParameter("msisdn", msisdn);
		// Uri.Builder percent-encodes query values, so a '+' in the number is sent as %2B.
		builder.appendQueryParameter("code", code);

		// download URL
		String url = "https://gallery.example/api" + builder.build();
		downloader.downloadJson(url, listener, defaultHeaders);
	}

	private boolean parseLogin(JSONObject login, boolean autologin) throws JSONException {
		// parse all login fields
		JSONObject accountInfo = login.getJSONObject("attrs");
		// attrs is read before the logged flag, so a response without attrs throws JSONException
		// even when logged is false. Callers catch it and return false.
		boolean logged = login.getBoolean("logged");
		boolean success;

		if (logged) {
			// update user
			user = new User(autologin, login.getString("session"), login.getString("msisdn"),
					accountInfo.getString("zentaza_email"), accountInfo.getString("zentaza_password"));
			// The number stored is the one from the response, not necessarily the one the user
			// typed.
			saveLastUsedMsisdn(user.msisdn);

			// set credentials
			ZentazaApi zentazaApi = ZentazaApi.getInstance(appContext);
			zentazaApi.setCredentials(user.email, user.password, false);

			Log.info("User logged successfuly");
			success = true;
		} else {
			Log.error("Login failed");
			success = false;
		}

		return success;
	}

	public void loadLogout() {
		// remove user object
		user = null;

		// clear credentials
		ZentazaApi zentazaApi = ZentazaApi.getInstance(appContext);
		zentazaApi.setCredentials(null, null, false);
		// Logout also clears cached library data, so the next user does not see the previous
		// purchases.
		LibraryData.getInstance().clear();

		// notify broadcast
		Log.info("User logged out");
		notifyLogout();
	}

	private void notifyLogin() {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(BROADCAST_API_LOGIN));
	}

	private void notifyLogout() {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(BROADCAST_API_LOGOUT));
	}

	public boolean isUserLogged() {
		return user != null;
	}

	public boolean canUserLogout() {
		// Users set by network autologin report false here; only SMS-logged users can log out.
		return user != null && !user.autologin;
	}

	public String getUserMsisdn() {
		return user != null ? user.msisdn : null;
	}

	private void saveLastUsedMsisdn(String msisdn) {
		// apply writes the value asynchronously, but a read right after already sees it in memory.
		appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE).edit()
		.putString("lastUsedMsisdn", msisdn).apply();
	}

	public String getLastUsedMsisdn() {
		return appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE).getString(
				"lastUsedMsisdn", null);
	}

	private class User {

		private boolean autologin;
		private String session;
		private String msisdn;
		private String email;
		private String password;

		public User(boolean autologin, String session, String msisdn, String email, String password) {
			this.autologin = autologin;
			this.session = session;
			this.msisdn = msisdn;
			this.email = email;
			this.password = password;
		}

	}

}
