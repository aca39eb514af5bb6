/*
 * Collects an email and password, sends them with the app id, app version, device id and language
 * to the create-account service in the background, and on any parsed answer stores them on the
 * existing user as a pending account before moving to the category screen. The click handler shows
 * the progress indicator and starts the task. The task's background step turns any failure into
 * null. Its main-thread step hides the progress, then either shows a warning popup or rewrites the
 * user record.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Locale;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.User;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CreateAccountResponse;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.account.AccountUtils;

/**
 * Requests an email account on the server; it becomes the stored account once
 * its email is verified.
 */
public class CreationAccountActivity extends BaseActivity {

	private EditText emailEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creation_account);
		emailEdit = (EditText) findViewById(R.id.etCreationAccountEmail);
		passwordEdit = (EditText) findViewById(R.id.etCreationAccountPassword);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("Creation Account Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Creation Account Screen");
	}

	public void onCreateAccount(View v) {
		// The email is trimmed but the password is kept as typed, so any surrounding spaces stay
		// part of the password.
		String email = emailEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		showProgress();
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The email fills two slots of the url template and the password one, each percent-encoded
		// so that characters such as + or / reach the server unchanged; a fixed dash fills one
		// further slot.
		new CreateAccountTask(email, password).execute(getString(R.string.create_account_service,
				getString(R.string.app_id), getString(R.string.app_version), deviceId, Uri.encode(email), Uri.encode(email),
				Uri.encode(password), "-",
				Locale.getDefault().getLanguage()));
	}

	private final class CreateAccountTask extends AsyncTask<String, Void, CreateAccountResponse> {

		private final String email;
		private final String password;

		CreateAccountTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			// Any exception from the fetch or the parse is logged and turned into null, so
			// onPostExecute shows the service warning instead of the task failing.
			try {
				return BindingParser.parse(VocabApplication.getInstance().getServiceHelper().fetch(params[0],
						getApplication()), CreateAccountResponse.class);
			} catch (Exception e) {
				Logger.logThrowable(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(CreateAccountResponse result) {
			hideProgress();
			if (result == null) {
				AlertDialogs.showPopup(CreationAccountActivity.this, getString(R.string.warning),
						getString(R.string.service_na)).show();
				return;
			}
			// The stored user is read, deleted and saved again carrying the email and new
			// password, so this step needs a user to exist already; the account is marked as
			// created only after the save.
			User user = DatabaseGateway.getUser();
			DatabaseGateway.deleteUser();
			user.setEmail(email);
			user.setNewAccountPassword(password);
			DatabaseGateway.saveUser(user);
			AccountUtils.setAccountCreated(CreationAccountActivity.this);

			// The category screen gets an empty vocab_bundle, and this screen finishes so that
			// going back does not return to the filled form.
			Intent intent = new Intent(getApplication(), RSSCategorySelection.class);
			intent.putExtra("vocab_bundle", new Bundle());
			startActivity(intent);
			finish();
		}
	}
}
