package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.DatabaseGateway;

/**
 * The launcher: without a stored account the dictionary selection opens,
 * otherwise the categories with the learning statistics and a sync.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = new Bundle();
		Intent target;
		if (DatabaseGateway.getUser() == null) {
			bundle.putBoolean("isRegisterLater", true);
			target = new Intent(this, SelectDictionaryActivity.class);
		} else {
			bundle.putBoolean("isShowLSU", true);
			target = new Intent(this, RSSCategorySelection.class);
			VocabApplication.getInstance().getSyncManager().requestSync(null);
		}
		target.putExtra("vocab_bundle", bundle);
		startActivity(target);
		finish();
	}
}
