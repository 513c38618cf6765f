package com.flurry.android;

import com.gardenex.utils.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which is not served here: it only logs what it is given.
 */
public final class FlurryAgent {

	public static void onStartSession(android.content.Context context, String apiKey) {
		Log.debug("Analytics session started");
	}

	public static void onEndSession(android.content.Context context) {
		Log.debug("Analytics session ended");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.debug("Analytics event " + eventId + (timed ? " (timed) " : " ") + parameters);
	}

	public static void endTimedEvent(String eventId) {
		Log.debug("Analytics event ended: " + eventId);
	}

}
