package org.belrenex.android.util.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrenex.android.rss.R;

/**
 * Limits the articles that the free version fetches; the purchased full
 * version has no limit.
 */
public class LimitationChecker {

	private static final String PREF_PURCHASED = "fullVersionPurchased";
	private static final String PREF_FETCHED = "freeArticlesFetched";

	/**
	 * Counts an article fetch; false once the free articles are used up.
	 */
	public static synchronized boolean isAllowed(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean(PREF_PURCHASED, false)) {
			return true;
		}
		int fetched = preferences.getInt(PREF_FETCHED, 0);
		if (fetched >= context.getResources().getInteger(R.integer.free_article_limit)) {
			return false;
		}
		preferences.edit().putInt(PREF_FETCHED, fetched + 1).commit();
		return true;
	}

	public static boolean isPurchased(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PURCHASED, false);
	}

	/**
	 * Remembers the purchase of the full version that the market confirmed.
	 */
	public static void setPurchased(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PURCHASED, true).commit();
	}
}
