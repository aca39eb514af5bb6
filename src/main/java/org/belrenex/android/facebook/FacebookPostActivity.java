/*
 * Opens a share page: the share url string is formatted with the app link, URL-encoded so its
 * reserved characters can't break the outer url, and then viewed.
 */
package org.belrenex.android.facebook;

import android.content.Intent;
import android.net.Uri;

import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.rss.R;

/**
 * A screen that shares the app's link on Facebook.
 */
public class FacebookPostActivity extends BaseActivity {

	protected void postToFacebook() {
		String page = getString(R.string.facebook_share_url, Uri.encode(getString(R.string.more_app_link)));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
	}
}
