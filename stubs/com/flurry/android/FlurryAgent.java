// Stand-in for the Flurry Analytics SDK: FlurryAgent logs each call and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "logEvent " + eventId + " " + parameters + " timed=" + timed);
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "endTimedEvent " + eventId);
	}

	/**
	 * This setter and the two below have empty bodies in this stub, so they change nothing, and
	 * logEvent only writes to the Android log instead of reporting to Flurry.
	 */
	public static void setLogLevel(int logLevel) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLocationCriteria(Criteria criteria) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context);
	}
}
