package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics library, which cannot be had here: it
 * writes each event to the log under the tag "FlurryAgent" instead of
 * sending it.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onEvent(String eventId) {
		Log.i(TAG, eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, eventId + " " + parameters);
	}

	public static void setContinueSessionMillis(long millis) {
		Log.i(TAG, "session continues for " + millis + " ms");
	}
}
