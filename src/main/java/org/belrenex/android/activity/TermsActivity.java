/*
 * Shows the terms screen and, on acceptance, runs a chain of service calls that readies the user
 * before category selection opens. Intent extras choose the path. Register-later creates a
 * generated account, saves it locally, sets the dictionary profile and then activates. A logged-in
 * user or dictionary id 0 activates at once. A positive id updates the stored dictionary, sets the
 * profile, then activates. Each step is an AsyncTask whose onPostExecute starts the next one, and
 * the userName, password and dictionaryId fields carry values between them.
 */
package org.belrenex.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.task.ResponseAsyncTask;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.model.User;
import org.belrenex.android.preference.Preferences;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.ActivationResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CreateAccountResponse;
import org.belrenex.android.service.parser.ProfileSetResponse;

public class TermsActivity extends InAppBillingActivity {

	private Button acceptButton, acceptBottomButton;

	/**
	 * dictionaryId stays "0" when the intent has no bundle, which sends acceptance down the direct
	 * activation path.
	 */
	private String dictionaryId = "0", userName, password;
	private boolean registerLater;
	private boolean loggedIn;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
				
		Bundle b = getIntent().getBundleExtra(
				"vocab_bundle");

		if (b != null) {
			dictionaryId = b.getString("dictionaryId");
			registerLater = b.getBoolean("isRegisterLater");
			
			loggedIn = b.getBoolean("isLogin");
		}
		
		context = this;

		acceptButton = (Button) findViewById(R.id.btnAccept);
		acceptBottomButton = (Button) findViewById(R.id.btnAcceptBottom);		
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("Terms Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Terms Screen");
	}

	public void onAccept(View v) {
		// Both accept buttons are disabled first so repeated taps cannot start the chain twice;
		// only CreateAccountTask enables them again.
		acceptButton.setEnabled(false);
		acceptBottomButton.setEnabled(false);
		acceptTerms();
	}

	private void acceptTerms() {
		if (registerLater) {
			createAccount();
			Preferences.disableCreationAccountPopup(this);
			showProgress();
		} else {

			String sessionId = null;
			try {
				// A failed session lookup is only logged; sessionId stays null and is still passed
				// on to the services.
				sessionId = SessionManager.getSession(getApplicationContext(), false);
			} catch (ServiceException e) {
				
				Logger.warn(e.getMessage());
			}
			
			// For example, dictionaryId "0" or a logged-in user leads straight to activation,
			// while "12" leads to a local update, a profile request and then activation.
			if (loggedIn || Long.valueOf(dictionaryId) == 0) {
				activate(sessionId);
				Preferences.disableCreationAccountPopup(this);
				showProgress();
			} else if (Long.valueOf(dictionaryId) > 0) {
				
				String userId = DatabaseGateway.getUser().getName();
				// The local database gets the dictionary before the profile request is sent,
				// whatever the service later replies.
				DatabaseGateway.updateDictionary(dictionaryId, userId);
				
				DatabaseGateway.getUser();
				new ProfileSetTask(getApplicationContext(), sessionId).execute(
						getString(R.string.set_profile_service, sessionId, "dictionaryid", dictionaryId));
				
				Preferences.disableCreationAccountPopup(this);
				showProgress();
			}

		}

	}

	public void onDecline(View v) {
		FlurryAgent.onEvent("License agreement declined");
		GoogleAnalyticsTracker.getInstance().trackEvent("License agreement declined", "Action", null,  0);
		finish();
	}

	private void openCategorySelection() {
		// Opens category selection with an empty bundle and finishes, so Back does not return to
		// the terms.
		Intent i = new Intent(getApplication(), RSSCategorySelection.class);

		Bundle b = new Bundle();
		i.putExtra("vocab_bundle", b);
		startActivity(i);
		finish();
	}

	private String createUserName() {
		// The current time in milliseconds plus a fixed suffix; for example, 12345 ms gives
		// "12345vocab.android".
		return System.currentTimeMillis() + "vocab.android";
	}

	private void createAccount() {

		String email = "null";

		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Keeps the first two characters of the default locale, for example "en" from "en_US".
		String language = Locale.getDefault().toString().substring(0, 2);
		
		// Stays "0" when the package info cannot be read.
		String versionName = "0";
		
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException nne)
		{
			Logger.info("Cannot load Version!");
		}

		// userName and password are assigned inside the argument list, so the fields hold exactly
		// what was sent, and CreateAccountTask stores them after success. The password is a random
		// UUID string.
		new CreateAccountTask().execute(getString(R.string.create_account_service, 
				getString(R.string.app_id), 
				versionName,
				deviceId, 
				email, 
				userName = createUserName(), 
				this.password = UUID.randomUUID().toString(), 
				"-", 
				language));
	}

	private void activate(String sessionId) {
		String appKey = getString(R.string.app_key);
		new ActivationTask()
				.execute(getString(R.string.activation_service, sessionId, appKey));

	}

	private final class ActivationTask extends
			AsyncTask<String, Void, ActivationResponse> {

		@Override
		protected ActivationResponse doInBackground(String... params) {
			ActivationResponse response = null;
			InputStream is = null;

			// the url carries the session id and the app key, so it is not logged
			Logger.debug("requesting activation");
			// A fetch failure is logged and leaves the stream null; parsing is still attempted,
			// and any exception it throws is logged too.
			try {
				is = VocabApplication.getInstance().getServiceHelper().fetch(params[0], context);
			} catch (ServiceException e) {
				Logger.logThrowable(e);
			}

			try {
				response = BindingParser.parse(is,
						ActivationResponse.class);
				// A non-zero operation code is treated like a failed reply and yields null.
				if (response == null
						|| response.getOperationCode() != 0) {
					response = null;
				}
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ActivationResponse result) {
		
			// The result is not inspected: every outcome requests a sync after 600000 ms (ten
			// minutes), hides progress and opens category selection.
			VocabApplication.getInstance().getSyncManager().requestSyncAfter(null, 600000L);
		
			hideProgress();
			
			openCategorySelection();	
			}
	}

	private final class CreateAccountTask extends
			AsyncTask<String, Void, CreateAccountResponse> {

		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			CreateAccountResponse response;
			try {
				// the url carries the account credentials, so it is not logged
				Logger.debug("requesting account creation");
				
				// Any failure in fetching or parsing makes the task return null.
				response = BindingParser.parse(VocabApplication.getInstance().getServiceHelper()
						.fetch(params[0], getApplication()),
						CreateAccountResponse.class);				
			} catch (Exception e) {
				Logger.logThrowable(e);
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(CreateAccountResponse result) {
			// The buttons are enabled again on every outcome, so acceptance can be retried after a
			// failure.
			acceptButton.setEnabled(true);
			acceptBottomButton.setEnabled(true);
			if (result == null) {
				hideProgress();

				Dialog d = AlertDialogs.showPopup(context, 
						baseContext.getString(R.string.warning), 
						baseContext.getString(R.string.service_na));
				
				// The warning is shown only while the activity is visible and the dialog is not
				// already showing.
				if (activityVisible & !d.isShowing()) {
					d.show();
				}

			} else if (result.getOperationCode() == 0) {
				

				// store password and username in the database
				User user = new User();
				// Only operation code 0 reaches this point. The saved user gets the generated name
				// and password, "-" as email, and the chosen dictionary, and the chain then
				// continues with the profile request.
				user.setName(userName);
				user.setPassword(password);
				user.setEmail("-");
				user.setDictionaryId(dictionaryId);

				DatabaseGateway.saveUser(user);

				String sessionId = null;
				try {
					sessionId = SessionManager.getSession(getApplicationContext().getApplicationContext(), false);
				} catch (ServiceException e) {
					Logger.warn(e.getMessage());
				}
				new ProfileSetTask(getApplicationContext(), sessionId).execute(
						getString(R.string.set_profile_service, sessionId, "dictionaryid", dictionaryId));
			}
		}

	}

	/**
	 * A profile request whose completion starts activation with the session id captured when the
	 * task was built.
	 */
	private class ProfileSetTask extends ResponseAsyncTask {
		String sessionId;
		
		public ProfileSetTask(Context context, String sessionId) {
			super(context);
			this.sessionId = sessionId;
		}

		@Override
		protected void onPostExecute(ProfileSetResponse response) {
			// The superclass handling runs first; activation then follows whatever the response
			// was.
			super.onPostExecute(response);

			activate(sessionId);
		}
	}

}
