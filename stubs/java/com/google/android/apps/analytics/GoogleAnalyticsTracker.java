package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker library, which cannot be had
 * here: it writes the session, page views and events to the log under the tag
 * "GoogleAnalytics" instead of sending them.
 */
public final class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalytics";

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, Context context) {
		start(accountId, -1, context);
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	public void stop() {
		Log.i(TAG, "stop " + accountId);
		accountId = null;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
