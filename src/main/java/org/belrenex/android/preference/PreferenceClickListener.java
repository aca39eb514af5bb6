/*
 * Preference click handler that reports every click as handled and keeps the Preferences activity
 * it was given.
 */
package org.belrenex.android.preference;

import android.preference.Preference;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {

	final Preferences preferences;

	PreferenceClickListener(Preferences preferences) {

		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;

	}

}
