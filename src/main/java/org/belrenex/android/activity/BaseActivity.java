/*
 * Base screen that the activities here extend. It opens an analytics session in onStart and closes
 * it in onStop, retries a pending sync on each onResume, and adds a settings item to the options
 * menu. It also keeps a full-screen loader whose visibility follows a count of pending loads. The
 * three loader methods post their work to the UI thread, so they can be called from any thread,
 * and pendingLoads is only read or written there.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.widget.VocabGlobalLoaderView;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.GoogleAnalyticsTracker;

/**
 * Base of every screen: loading indicator, analytics session, sync retry and
 * the options menu.
 */
public class BaseActivity extends Activity {

	/**
	 * Menu item id that onOptionsItemSelected checks; an item a subclass adds with the same id
	 * would also open the settings.
	 */
	private static final int MENU_ITEM_PREFERENCES = 1;

	protected Context baseContext;

	protected boolean shouldRemind;

	private VocabGlobalLoaderView loaderView;

	/**
	 * Loads begun with showProgress and not yet finished, never below 0. Example: two showProgress
	 * calls and one finishLoading leave 1 with the loader still visible; a second finishLoading
	 * brings it to 0 and hides it; a third keeps it at 0.
	 */
	private int pendingLoads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseContext = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsTracker.getInstance(getApplication()).startSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VocabApplication.getInstance().getSyncManager().retrySyncIfPending();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalyticsTracker.getInstance(getApplication()).stopSession();
	}

	/**
	 * Shows the loader for one more pending load.
	 */
	public void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				pendingLoads++;
				// A new loader is made when none exists or the old one has no parent, and it is
				// added over the content at full size.
				if (loaderView == null || loaderView.getParent() == null) {
					loaderView = new VocabGlobalLoaderView(BaseActivity.this);
					addContentView(loaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				loaderView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the loader whatever is still pending.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				pendingLoads = 0;
				if (loaderView != null) {
					loaderView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * One pending load is done; the loader hides after the last one.
	 */
	public void finishLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				pendingLoads = Math.max(0, pendingLoads - 1);
				if (pendingLoads == 0 && loaderView != null) {
					loaderView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_PREFERENCES, Menu.NONE, R.string.menu_item_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_PREFERENCES) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
