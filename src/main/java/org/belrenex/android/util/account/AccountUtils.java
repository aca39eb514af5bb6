/*
 * Keeps the state of a requested email account in the default shared preferences: when it was
 * requested, whether it was confirmed, and whether its verification failed. Every write uses
 * commit, so it is stored before the method returns.
 */
package org.belrenex.android.util.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * State of the email account requested for this installation.
 */
public class AccountUtils {

	private static final String PREF_CREATED = "accountCreationTime";
	private static final String PREF_CONFIRMED = "accountConfirmed";
	private static final String PREF_FAILED = "accountVerificationFailed";

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Marks an email account as requested now.
	 */
	public static void setAccountCreated(Context context) {
		// A new request restarts the clock and clears both flags, so an earlier confirmation or
		// failure doesn't carry over.
		preferences(context).edit().putLong(PREF_CREATED, System.currentTimeMillis())
				.putBoolean(PREF_CONFIRMED, false).putBoolean(PREF_FAILED, false).commit();
	}

	public static long getSecondsSinceAccountCreation(Context context) {
		// Whole seconds, truncated: requested at 1,000,000 ms and read at 1,061,500 ms gives 61.
		// With no request stored, the start counts as 0, so the result is the full epoch time in
		// seconds.
		return (System.currentTimeMillis() - preferences(context).getLong(PREF_CREATED, 0L)) / 1000;
	}

	public static boolean isAccountConfirmed(Context context) {
		return preferences(context).getBoolean(PREF_CONFIRMED, false);
	}

	public static void setAccountConfirmed(Context context) {
		preferences(context).edit().putBoolean(PREF_CONFIRMED, true).commit();
	}

	/**
	 * True when no email account waits for its verification.
	 */
	public static boolean isConfirmationSkipped(Context context) {
		return !preferences(context).contains(PREF_CREATED) || preferences(context).getBoolean(PREF_FAILED, false);
	}

	public static void markVerificationFailed(Context context) {
		preferences(context).edit().putBoolean(PREF_FAILED, true).commit();
	}
}
