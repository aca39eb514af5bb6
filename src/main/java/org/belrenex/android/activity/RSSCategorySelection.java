/*
 * Shows the RSS categories read through DatabaseGateway and opens the channel screen for the
 * tapped one. If exactly one category exists, it opens that category's channel screen directly.
 * onResume shows progress, starts StatisticsLoadTask and registers CategoryObserver; when that
 * observer fires it reloads the categories and fills CategoryAdapter on the UI thread. For each
 * row with an icon, getView registers a one-shot CategoryIconObserver that draws the cached icon.
 * The adapter and onStop share the iconObservers list, and onStop unregisters the category
 * observer and every icon observer still pending. onRestart may start AccountVerificationTask and
 * shows a reminder popup at most once.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.session.SessionManager;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.facebook.FacebookPostActivity;
import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.KnowledgeStats;
import org.belrenex.android.model.User;
import org.belrenex.android.preference.Preferences;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.parser.LoginResponse;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.account.AccountUtils;

public class RSSCategorySelection extends FacebookPostActivity {

    /**
     * Built with a Handler on the thread that constructs the activity, so content-change callbacks
     * are posted there; registered in onResume, unregistered in onStop.
     */
    private final CategoryObserver categoryObserver = new CategoryObserver(new Handler());
    /**
     * Icon observers registered by getView that have not fired yet; each removes itself once it
     * runs, and onStop unregisters and drops whatever is left.
     */
    private List<ContentObserver> iconObservers = new ArrayList<ContentObserver>();
    /**
     * Replaced as a whole by each loadCategories call, never edited in place.
     */
    private List<Category> categories = new ArrayList<Category>();
    private ListView categoryListView;
    private ArrayAdapter<Category> categoryAdapter;
    /**
     * True only between an onCreate whose intent asked for the statistics popup and the first
     * StatisticsLoadTask result that shows it.
     */
    private boolean showStatisticsPopup;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_category_selection);
        // initialization
        categoryListView = (ListView) findViewById(R.id.lvCategorySelectionList);
        // Keeps row children from taking focus, so a tap on the row reaches the item click
        // listener.
        categoryListView.setItemsCanFocus(false);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // Passes the category id of the tapped row, read from the adapter rather than from
                // the categories field.
                openChannelSelection(categoryAdapter.getItem(position).getId());

            }
        });
        categoryAdapter = new CategoryAdapter();
        categoryListView.setAdapter(categoryAdapter);

        //show statistic dialog pop-up
        final Bundle aBundle = super.getIntent().getBundleExtra("vocab_bundle");
        if (aBundle != null) {
            final boolean showLsuDialog = aBundle.getBoolean("isShowLSU");
            if (showLsuDialog) {
                // Clears the flag in the bundle object read from the intent, after reading it.
                aBundle.putBoolean("isShowLSU", false);
                // Setting the flag after execute is fine, because onPostExecute is posted to the
                // UI thread and cannot run before onCreate returns. onResume starts a second task,
                // and whichever result arrives first shows the popup.
                new StatisticsLoadTask().execute();
                showStatisticsPopup = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("Category Selection Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Category Selection Screen");
    }

    /**
     * Starts RSSChannelActivity with the id under "Category_id", which that screen reads in
     * onCreate, plus a vocab_bundle whose isShowLSU flag is false.
     */
    private void openChannelSelection(Long categoryId) {
        final Intent channels = new Intent(getApplication(), RSSChannelActivity.class);
        channels.putExtra("Category_id", categoryId);
        final Bundle aBundle = new Bundle();
        aBundle.putBoolean("isShowLSU", false);
        channels.putExtra("vocab_bundle", aBundle);
        startActivity(channels);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress indicator is hidden in loadCategories, which runs only when
        // categoryObserver is notified or reports a transaction error.
        showProgress();
        new StatisticsLoadTask().execute();
        DataProcessor.observeResource(Category.class, null, categoryObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registration in onResume, so no callback reloads categories while the screen
        // is stopped.
        getApplicationContext().getContentResolver().unregisterContentObserver(categoryObserver);
        for (final ContentObserver observer : iconObservers) {
            getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
        // Emptied so observers from this visible period are not kept; getView registers new ones
        // after the next onResume.
        iconObservers.clear();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        shouldRemind = true;
        // Verification runs only while the account is neither confirmed nor marked as skipped.
        if (!AccountUtils.isAccountConfirmed(this) && !AccountUtils.isConfirmationSkipped(this)) {
            new AccountVerificationTask().execute(this);
        }
        if (!Preferences.isReminderShown(this)
                && shouldRemind) {
            AlertDialogs.showOkCancelPopup(this,
                    getString(R.string.email_help_popup_title),
                    getString(R.string.reminder_popup_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // On OK, opens account creation with the current dictionary id in a
                            // vocab_bundle and closes this screen.
                            final String dictionaryId = DatabaseGateway.getDictionaryId();

                            final Bundle aBundle = new Bundle();
                            aBundle.putString("dictionaryId", dictionaryId);

                            final Intent intent = new Intent(getApplicationContext(),
                                    CreationAccountActivity.class);
                            intent.putExtra("vocab_bundle", aBundle);
                            startActivity(intent);
                            finish();
                        }
                    }, null).show();
            // Marked as shown right after the popup opens, whichever button is pressed, so the
            // reminder appears only once.
            Preferences.setReminderShown(this);
        }
    }

    public void onBanner1Click(View v) {
        GoogleAnalyticsTracker.getInstance().trackEvent("ON_BANNERS_CLICK", "Action", null, 0);
        FlurryAgent.onEvent("ON_BANNERS_CLICK");
        // Opens the link from the more_app_link string with ACTION_VIEW after logging the tap to
        // both analytics trackers.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_app_link)));
        startActivity(intent);
    }

    public void onBanner2Click(View v) {
        FlurryAgent.onEvent("ON_FACEBOOK_BANNER_TAPPED");
        GoogleAnalyticsTracker.getInstance().trackEvent("ON_FACEBOOK_BANNER_TAPPED", "Action", null, 0);
        postToFacebook();
    }

    /**
     * Logs in with the stored email and new-account password once the account is older than the
     * configured timeout. It returns the user on operation code 0 and null in every other case.
     * loginFailed marks a nonzero code, as opposed to no response or too early, and onPostExecute
     * uses it with the result to warn or to mark the account confirmed.
     */
    protected class AccountVerificationTask extends AsyncTask<Context, Void, User> {
        private Context context;
        private boolean loginFailed;

        @Override
        protected User doInBackground(final Context... params) {
            context = params[0];
            final long afterCreationAccountSeconds = AccountUtils.getSecondsSinceAccountCreation(context);
            final long confirmTimeoutSeconds = Long
                    .parseLong(getString(R.string.login_account_confirm_timeout_seconds));
            Logger.debug("SetUsernameAsEmailForAccountTask. afterCreationAccountSeconds="
                    + afterCreationAccountSeconds
                    + " confirmTimeoutSeconds=" + confirmTimeoutSeconds);
            // Example: an account created 600 s ago with a timeout of 300 tries the login; at 200
            // s the task returns null and onPostExecute does nothing.
            if (afterCreationAccountSeconds > confirmTimeoutSeconds) {
                final User userData = DatabaseGateway.getUser();
                final LoginResponse loginResponse = SessionManager.login(context,
                        userData.getEmail(), userData.getNewAccountPassword());
                if (loginResponse == null) {
                    return null;
                }
                // Any nonzero operation code counts as a rejected login, unlike a null response,
                // which leaves loginFailed false.
                if (loginResponse.getOperationCode() != 0) {
                    loginFailed = true;
                    return null;
                } else if (loginResponse.getOperationCode() == 0) {
                    return userData;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final User user) {
            if (loginFailed) {
                AlertDialogs
                        .showPopup(context, baseContext.getString(R.string.email_help_popup_title),
                                baseContext.getString(R.string.email_not_verified)).show();
                // Warns that the email is not verified and records the failed verification through
                // AccountUtils.
                AccountUtils.markVerificationFailed(context);
            }
            if (user != null) {
                // On a successful login, stores the new-account password for the email and marks
                // the account confirmed.
                DatabaseGateway.updatePassword(user.getEmail(), user.getNewAccountPassword());
                AccountUtils.setAccountConfirmed(context);
            }
        }
    }

    /**
     * Reloads on both a content change and a reported transaction error, so either path ends with
     * the list or the failure popup and the progress hidden.
     */
    private final class CategoryObserver extends ContentObserver implements DataChangeListener {

        public CategoryObserver(final Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            loadCategories();
        }

        private void loadCategories() {
            // The database read runs on the thread delivering the callback; only the view updates
            // are posted to the UI thread.
            categories = DatabaseGateway.getAll(Category.class);
            runOnUiThread(new Runnable() {
                public void run() {
                    if ((categories != null) && (categories.size() != 0)) {
                        // Example: one category skips the list and opens its channels; three
                        // categories clear and refill the adapter; an empty or null list shows the
                        // loading-failed popup.
                        if (categories.size() == 1) {
                            openChannelSelection(categories.get(0).getId());
                        } else {
                            // Cleared first because every change notification reloads the full
                            // list, which would otherwise be appended twice.
                            categoryAdapter.clear();
                            for (final Category category : categories) {
                                categoryAdapter.add(category);
                            }

                        }
                    } else {
                        AlertDialogs.showPopup(
                                RSSCategorySelection.this,
                                RSSCategorySelection.this.getResources().getString(
                                        R.string.book_loading_failed_popup_tittle),
                                RSSCategorySelection.this.getResources().getString(
                                        R.string.book_loading_failed_popup_content)).show();
                    }
                }
            });

            hideProgress();
        }

        @Override
        public void onTransactionError(String message) {
            loadCategories();
        }
    }

    /**
     * Cached in each row's tag by getView, so a recycled row skips the findViewById lookups.
     */
    private static class CategoryViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    public class CategoryAdapter extends ArrayAdapter<Category> {

        private LayoutInflater inflater = (LayoutInflater) RSSCategorySelection.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CategoryAdapter() {
            super(getApplicationContext(), R.layout.rss_category_selection_row);
        }

        @Override
        public synchronized View getView(int position, View convertView,
                ViewGroup parent) {

            final Category category = getItem(position);
            final String name = category.getName();
            String iconURL = null;
            if (category.getIconUrl() != null) {
                iconURL = category.getIconUrl();
            }

            CategoryViewHolder holder;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                convertView = inflater.inflate(R.layout.rss_category_selection_row, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvRssCategoryName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.ivCategoryIcon);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // The old bitmap is cleared so a recycled row never shows another category's icon. The
            // tag is set to the new URL so a late observer for the previous URL finds a mismatch
            // and skips drawing.
            holder.iconView.setImageBitmap(null);
            holder.iconView.setTag(iconURL);
            holder.nameView.setText(name);

            // Each getView call for a row with an icon adds and registers a new observer, which
            // removes itself when it fires.
            if (iconURL != null) {
                final CategoryIconObserver rssCategoryIconObserver = new CategoryIconObserver(
                        holder.iconView, iconURL);
                iconObservers.add(rssCategoryIconObserver);
                DataProcessor.observeFile(category.getIconUrl(), rssCategoryIconObserver);
            }

            return convertView;
        }
    }

    /**
     * Draws an icon from FileCache once, when notified, into a row view. It is built with a null
     * handler, so onChange is called on whichever thread delivers it, and the drawing is therefore
     * posted to the UI thread.
     */
    private final class CategoryIconObserver extends ContentObserver {

        public CategoryIconObserver(final ImageView viewToFill, final String url) {
            super(null);
            iconView = viewToFill;
            iconUrl = url;
        }

        private ImageView iconView;
        private String iconUrl;

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Example: a row recycled from category A (URL a) to category B (URL b)
                        // has tag b, so A's observer firing later draws nothing.
                        if (iconUrl.equals(iconView.getTag())) { // the row still shows this category
                            final FileInputStream icon = FileCache.openCachedFile(iconUrl, getApplicationContext());
                            iconView.setImageBitmap(BitmapFactory.decodeStream(icon));
                            icon.close();
                        }
                    } catch (IOException e) {
                        Logger.error("File not found in cache" + iconUrl);
                    }
                    iconObservers.remove(CategoryIconObserver.this);
                }
            });
            // Unregistered at once on the delivering thread, before the posted drawing runs, so it
            // fires at most once.
            getApplicationContext().getContentResolver()
                    .unregisterContentObserver(this);

        }
    }

    /**
     * Reads the count of new items, commits their status and loads the statistics in the
     * background. onPostExecute fills the text and the progress bar: max is the total, primary
     * progress is repetition plus myknowledge, and secondary progress is myknowledge. Example:
     * total 100, repetition 20, myknowledge 30 gives max 100, primary 50 and secondary 30.
     */
    private final class StatisticsLoadTask extends AsyncTask<Void, Void, KnowledgeStats> {
        private int wordCount;

        @Override
        protected KnowledgeStats doInBackground(Void... params) {
            // Read before commitNewStatus runs, then passed to the statistics popup as its word
            // count.
            wordCount = DatabaseGateway.countNewItems();
            DatabaseGateway.commitNewStatus();
            return DatabaseGateway.getStats();
        }

        @Override
        protected void onPostExecute(final KnowledgeStats aStatistics) {
            super.onPostExecute(aStatistics);
            final Integer wordsToRepeat = aStatistics.getRepetition();

            int max = 0;
            int progress1 = 0;
            int progress2 = 0;
            if (aStatistics != null) {
                max = aStatistics.getTotal();
                progress1 = aStatistics.getRepetition() + aStatistics.getMyknowledge();
                progress2 = aStatistics.getMyknowledge();
            }

            ((TextView) findViewById(R.id.tvCategoryStatistics3)).setText(aStatistics
                    .toString());
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbCategoryProgress);
            progressBar.setMax(max);
            progressBar.setProgress(progress1);
            progressBar.setSecondaryProgress(progress2);
            if (showStatisticsPopup) {
                // Cleared before showing, so the other StatisticsLoadTask started by onResume
                // cannot show the popup a second time.
                showStatisticsPopup = false;
                AlertDialogs.showStatsPopup(RSSCategorySelection.this,
                        baseContext.getString(R.string.statistic_popup_caption_text),
                        wordsToRepeat, wordCount, max, progress1, progress2, aStatistics
                                .toString(), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The popup's share link logs the tap to both trackers, then calls
                                // the inherited postToFacebook.
                                FlurryAgent.onEvent("ON_STAT_FACEBOOK_LINK_TAPPED");
                                GoogleAnalyticsTracker.getInstance().trackEvent("ON_STAT_FACEBOOK_LINK_TAPPED",
                                        "Action", null, 0);
                                postToFacebook();
                            }
                        }).show();
            }
        }
    }
}
