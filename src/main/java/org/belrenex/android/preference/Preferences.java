/*
 * Settings screen built on PreferenceActivity, plus static helpers that read and write two boolean
 * flags in the app's default SharedPreferences. The helpers need only a Context, so other code can
 * call them without opening the activity.
 */
package org.belrenex.android.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	/**
	 * Built with this activity; its click handler returns true, which marks any click it receives
	 * as consumed.
	 */
	private Preference.OnPreferenceClickListener clickListener = new PreferenceClickListener(
			this);

	private static final boolean TRUE_VALUE = Boolean.TRUE;
	private static final boolean FALSE_VALUE = Boolean.FALSE;

	@Override
	protected Dialog onCreateDialog(int id) {

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public static final Boolean shouldShowCreationAccountPopup(Context context) {
		// A missing key reads as false, so the popup flag stays off until some code stores true
		// under this key.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("showPopupAboutCreationAccount", false);
	}

	public static void disableCreationAccountPopup(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("showPopupAboutCreationAccount",
				FALSE_VALUE);
		// commit writes synchronously and returns whether it succeeded; that result is not checked
		// here.
		editor.commit();

	}

	public static boolean isReminderShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("reminderShown", false);
	}

	public static void setReminderShown(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("reminderShown", TRUE_VALUE).commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to store the new value of any preference this
		// listener is attached to.
		return false;
	}
}
