/*
 * Fetches the available dictionaries from a web service on a background task, then either lists
 * them for the user to pick or, if the list is empty, goes straight to TermsActivity with
 * dictionary id "0". Picking an item brings up an OK/Cancel popup. OK launches TermsActivity with
 * that item's class id and finishes this screen. dictionaryClasses is written when the fetch
 * completes and read later by the list click handler. registerLater is copied from the incoming
 * bundle into every outgoing one.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.Logger;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CheckActivationCodeResponse;

public class SelectDictionaryActivity extends InAppBillingActivity {
    /**
     * Stays false when the activity is started without a "vocab_bundle" extra.
     */
    private boolean registerLater;

    private List<CheckActivationCodeResponse.ActivationDetails.Class> dictionaryClasses;
    private ArrayAdapter<String> dictionaryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_dictionary);

        Bundle loginBundle = getIntent().getBundleExtra("vocab_bundle");
        if (loginBundle != null) {
            registerLater = getIntent().getBundleExtra("vocab_bundle").getBoolean("isRegisterLater");
        }

        // 20000 ms, so a Flurry session resumed within 20 seconds continues the same session.
        FlurryAgent.setContinueSessionMillis(20000L);
        start();
    }

    @Override protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("Splash Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Splash Screen");
    }

    public void start() {
        // The fetch is asynchronous, so the session registration happens before any list is shown.
        fetchDictionaryList();
        SessionManager.register(this);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    private void fetchDictionaryList() {
        // The service URL is a string resource formatted with the dictionary key, app id and app
        // version.
        new ActivationCheckTask().execute(getString(R.string.check_activation_code_service, getString(R.string.app_dictionary_key), getString(R.string.app_id), getString(R.string.app_version)));
    }

    private void showDictionaryList() {
        setContentView(R.layout.select_dictionary);
        FlurryAgent.onEvent("Dictionary Selection Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Dictionary Selection Screen");

        final ListView bookChapterList = (ListView) findViewById(R.id.lvLanguageList);
        // The adapter is also stored in a field because the item click handler reads the chosen
        // name from it.
        bookChapterList.setAdapter(dictionaryAdapter = new ArrayAdapter<String>(this, R.layout.select_dictionary_row, R.id.tvDictionary));

        bookChapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialogs.showOkCancelPopupDefault(SelectDictionaryActivity.this, baseContext.getString(R.string.email_help_popup_title), baseContext.getString(R.string.you_have_chosen, dictionaryAdapter.getItem(position)),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                FlurryAgent.onEvent("ON_DICTIONARY_SELECTED");
                                GoogleAnalyticsTracker.getInstance().trackEvent("ON_DICTIONARY_SELECTED", "Action", null, 0);
                                // position indexes dictionaryClasses directly; this holds because
                                // the adapter is filled from that list in the same order below.
                                // The class id is turned into a string by concatenation.
                                launchActivity(TermsActivity.class, buildDictionaryBundle(dictionaryClasses.get(position).getClassid() + ""));
                            }
                        }, null).show();
            }
        });

        // Adds one row per class name, keeping the order of dictionaryClasses.
        for (CheckActivationCodeResponse.ActivationDetails.Class curClass : dictionaryClasses) {
            dictionaryAdapter.add(curClass.getClassname());
        }
    }

    private void launchActivity(final Class<? extends Activity> aClass, final Bundle aBundle) {
        VocabApplication.getInstance().setAppStarted(true);

        final Intent target = new Intent(getApplication(), aClass);
        // The caller's bundle is changed in place to carry registerLater forward.
        aBundle.putBoolean("isRegisterLater", registerLater);
        target.putExtra("vocab_bundle", aBundle);
        startActivity(target);
        // Finishing means Back from the next screen does not return here.
        finish();
    }

    private Bundle buildDictionaryBundle(final String aVocabCode) {
        final Bundle bundle = new Bundle();
        bundle.putString("dictionaryId", aVocabCode);
        return bundle;
    }

    private class ActivationCheckTask extends AsyncTask<String, Void, CheckActivationCodeResponse> {

        @Override
        protected CheckActivationCodeResponse doInBackground(String... params) {
            // Any exception during fetch or parse is logged and turns into a null result, which
            // onPostExecute reports as a toast.
            CheckActivationCodeResponse response = null;
            try {
                final InputStream rawResponse = VocabApplication.getInstance().getServiceHelper().fetch(params[0], SelectDictionaryActivity.this.getApplication());
                response = BindingParser.parse(rawResponse, CheckActivationCodeResponse.class);
            } catch (final Exception e) {
                Logger.logThrowable(e);
            }
            return response;
        }

        @Override protected void onPostExecute(CheckActivationCodeResponse response) {
            if (response == null) {
                // On failure the user sees only a toast; no retry is made and the screen stays on
                // the empty layout.
                Toast.makeText(VocabApplication.getInstance(), baseContext.getString(R.string.service_na), 2000).show();
            } else {
                dictionaryClasses = response.getActivationdetails().getClassList();
                if(dictionaryClasses != null && dictionaryClasses.size() > 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDictionaryList();
                        }
                    });
                } else {
                    // A null or empty class list skips selection entirely and uses "0" as the
                    // dictionary id.
                    launchActivity(TermsActivity.class, buildDictionaryBundle("0"));
                }
            }
        }
    }
}
