/*
 * Shows one article for reading, with a translation panel, three highlight modes and per-session
 * analytics counters. onCreate reads the chapter id from the intent and builds the views. onStart
 * locks the article and loads its Article record in the background. When that record exists, two
 * observers are registered through DataProcessor: one loads the TextContent and shows its first
 * section, and the other gives the panel its dictionary id. The current mode is then applied,
 * fetching either a dictionary filter or knowledge statuses. onStop unregisters every observer,
 * unlocks the article and reports the session counters to Flurry and Google Analytics.
 */
package org.belrenex.android.activity.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.RSSCategorySelection;
import org.belrenex.android.activity.RSSLessonSettingsActivity;
import org.belrenex.android.activity.widget.BlinkAnimator;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.Logger;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.observer.BaseObserver;
import org.belrenex.android.model.ActivityType;
import org.belrenex.android.model.Article;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.KnowledgeStatusEntry;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.rss.R;

/**
 * Implements the listener interfaces so that ReaderTextControl and ReaderTranslationPanel can
 * report item focus, page changes, added words and panel toggles back to the activity;
 * bindListeners connects them.
 */
public class Reader extends InAppBillingActivity implements ReaderTextControl.ItemActionListener,
        ReaderTextControl.ReaderTextActionListener, ReaderTranslationPanel.WordAddedListener,
        ReaderTranslationPanel.PanelExpandedListener {
    /**
     * The help button, the options menu and applyMode each switch on these constants. The mode
     * dialog lists them in a different order (read, knowledge, dictionary), so dialog positions
     * are mapped by hand.
     */
    private enum ReaderMode {
        RMDictionary, RMKnowledge, RMRead
    }

    private ReaderTextControl textControl;
    private ReaderTranslationPanel readerPanel;
    private Button exerciseButton;

    /**
     * Stays null until ErrorObserver.onChange calls loadLesson. LoadFilterTask guards against
     * null, but showPosition expects a loaded lesson.
     */
    private TextContent lesson;
    /**
     * Created on the UI thread with the activity, so the runnables that DictionaryObserver posts
     * here run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * These four observers are single instances kept for the activity's lifetime.
     * registerObservers can therefore hand the same objects out again after refresh, and onStop
     * can unregister them by reference. Each observer also unregisters itself after its first
     * change.
     */
    private final ErrorObserver lessonObserver = new ErrorObserver(new Handler());
    private final CopyrightObserver copyrightObserver = new CopyrightObserver(new Handler());
    private final DictionaryObserver dictionaryObserver = new DictionaryObserver();
    private final SectionObserver sectionObserver = new SectionObserver();

    /**
     * Set to RMDictionary in onCreate but only acted on once applyMode runs after the article
     * loads. It is read later by the help button, the menu and DictionaryObserver.
     */
    private ReaderMode mode;
    /**
     * Key for the Article, TextContent and ReaderDictionary resources and for the lock flag.
     * Bundle.getLong yields 0 when the key is absent.
     */
    private Long bookChapterId;
    private BlinkAnimator widget = new BlinkAnimator();
    private final Handler mainHandler = new Handler();
    /**
     * True between onStart and onStop. showHintDialog checks it so that no dialog is opened on a
     * stopped activity.
     */
    private boolean active;

    /**
     * The counters and the start time are reset in onStart and reported in onStop, so each visible
     * session is reported on its own.
     */
    private int savedWordCount;
    private int lookedUpCount;
    private long sessionStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;

        // Every value arrives inside a nested bundle stored under "vocab_bundle", not as top-level
        // extras.
        Bundle extras = getIntent().getBundleExtra("vocab_bundle");
        bookChapterId = extras.getLong("bookChapterId");
        mode = ReaderMode.RMDictionary;
        initViews();

        findViewById(R.id.reader_help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case RMKnowledge:
                        AlertDialogs.showInfoPopup(Reader.this, null, 1, null, null).show();
                        break;
                    case RMDictionary:
                        Long dictionaryId = (long) DatabaseGateway.getReaderDictionaryId();
                        showProgress();
                        DataProcessor.observeResource(Copyright.class, dictionaryId, copyrightObserver);
                        break;
                    case RMRead:
                        showHintDialog();
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        savedWordCount = 0;
        lookedUpCount = 0;
        // Milliseconds since the epoch. onStop subtracts this value to get the session length.
        sessionStartTime = System.currentTimeMillis();
        FlurryAgent.onEvent("Reader Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Reader Screen");

        active = true;

        // Paired with setArticleLocked(false) in onStop, so the flag is set only while the reader
        // is started.
        DatabaseGateway.setArticleLocked(bookChapterId, true);

        // The Article is read off the main thread. LoadArticleTask.onPostExecute continues the
        // setup on the UI thread or closes the screen.
        new LoadArticleTask().execute(bookChapterId);
        // The exercises state is checked again on every start, not only when the views are first
        // built.
        updateExercisesVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
        // The panel is released only on destroy, because the same panel is reused across stop and
        // start cycles.
        readerPanel.release();
        setKeepScreenOn(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared first, so any later hint request is ignored while the activity is stopped.
        active = false;
        hideProgress();
        // All four observers are unregistered here, including any that have already unregistered
        // themselves after a change.
        getApplicationContext().getContentResolver().unregisterContentObserver(dictionaryObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(copyrightObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(lessonObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(sectionObserver);
        DatabaseGateway.setArticleLocked(bookChapterId, false);
        setKeepScreenOn(false);

        // Elapsed milliseconds are converted to whole seconds, for example 95,400 ms becomes 95.
        int readerSessionDurationTime = (int) (System.currentTimeMillis() - sessionStartTime) / 1000;

        // Flurry event parameters are string pairs, so the counts are converted to text. The
        // session length is also prefixed with a label.
        Map<String, String> flurryParam = new HashMap<String, String>();
        flurryParam.put("Saved words", String.valueOf(savedWordCount));
        flurryParam.put("Looked up words", String.valueOf(lookedUpCount));
        flurryParam.put("Reader Session length", "duration in seconds " + String.valueOf(readerSessionDurationTime));

        FlurryAgent.onEvent("READER_SESSION_RESULTS", flurryParam);

        // Google Analytics events carry an integer value, so the raw counts and seconds are sent
        // there without conversion.
        GoogleAnalyticsTracker.getInstance().trackEvent("READER_SESSION_RESULTS", "Saved words", null, savedWordCount);
        GoogleAnalyticsTracker.getInstance().trackEvent("READER_SESSION_RESULTS", "Looked up words", null, lookedUpCount);
        GoogleAnalyticsTracker.getInstance().trackEvent("Reader Session length", "duration in seconds", null, readerSessionDurationTime);
    }

    private void initViews() {
        // The layout is set before the components are created and before any findViewById, so the
        // views exist when they are looked up.
        setContentView(R.layout.reader);
        createComponents();
        bindListeners();
        exerciseButton = (Button) findViewById(R.id.reader_navigation_bar_exersices_btn);
        exerciseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved lessons, a popup explains why the exercises screen does not open.
                if (DatabaseGateway.hasTs()) {
                    openExercises();
                } else {
                    AlertDialogs.showPopup(Reader.this, getResources().getString(R.string.popup_no_lessons_saved_title),
                            getResources().getString(R.string.popup_no_lessons_saved_content)).show();
                }
            }
        });
        updateExercisesVisibility();
    }

    private void createComponents() {
        textControl = new ReaderTextControl(this);
        readerPanel = new ReaderTranslationPanel(this);
    }

    private void updateExercisesVisibility() {
        // The null argument is cast to ActivityType to choose that overload. The widget runs on
        // mainHandler against the exercises button while unlearned items exist and is stopped
        // otherwise.
        if (DatabaseGateway.hasUnlearned((ActivityType) null)) {
            widget.start(mainHandler, exerciseButton);
        } else {
            widget.stop();
        }
    }

    private void bindListeners() {
        // The translation panel listens to item events from the text control directly. The
        // activity receives only the text-level callbacks, and the word-added and panel-expanded
        // events come from the panel.
        textControl.addItemListener(readerPanel);
        textControl.setReaderTextListener(this);
        readerPanel.setWordAddedListener(this);
        readerPanel.setPanelExpandedListener(this);
    }

    /**
     * A chunkIndex of -1 means the start of the section (offset 0). Any other value uses that
     * chunk's start position. For example, loadLesson calls (0, 0, false), which scrolls to the
     * first chunk of section 0. When textAlreadyChanged is true, nothing but the log line runs,
     * and pageIndex must be a valid section index.
     */
    private void showPosition(int pageIndex, int chunkIndex, final boolean textAlreadyChanged) {
        Logger.debug("lesson.getSection().size(): " + lesson.getSectionList().size());
        TextContent.Section section = lesson.getSectionList().get(pageIndex);

        if (!textAlreadyChanged) {
            textControl.setChapter(lesson);
            textControl.showSection(pageIndex, chunkIndex != -1 ? section.getTextChunk().get(chunkIndex).getPositionStart() : 0);

        }
    }

    private void showHintDialog() {
        if (active) {
            // Each pair holds a picture resource and its caption text, shown in list order.
            List<Pair<Integer, Integer>> resourcesList = new ArrayList<Pair<Integer, Integer>>();
            resourcesList.add(new Pair<Integer, Integer>(R.drawable.hint_pic_1, R.string.hint_mode_reader1_text));
            resourcesList.add(new Pair<Integer, Integer>(R.drawable.hint_pic_2, R.string.hint_mode_reader2_text));
            resourcesList.add(new Pair<Integer, Integer>(R.drawable.hint_pic_3, R.string.hint_mode_reader3_text));

            AlertDialogs.showHintPopup(this, resourcesList).show();
        }
    }

    private boolean shouldShowHint() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A default of 0 means the hint has never been shown. markHintShown stores 1.
        int hintIsShownCode = preferences.getInt("READER_HINT_IS_SHOWN", 0);
        return hintIsShownCode == 0;
    }

    private void markHintShown() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("READER_HINT_IS_SHOWN", 1);
        // commit writes synchronously, so the flag is saved before the hint check can run again.
        editor.commit();
    }

    /**
     * Item ids compared in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SETTINGS = 3;

    private static final int MENU_ITEM_MODE = 4;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Despite the constant's name, this item is titled with the categories string and opens
        // the category selection screen.
        MenuItem item = menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, R.string.menu_item_categories);
        item.setIcon(R.drawable.menu_chapters);

        item = menu.add(Menu.NONE, MENU_ITEM_MODE, Menu.NONE, R.string.menu_item_mode);
        item.setIcon(R.drawable.menu_chapters);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time before the menu is shown, so the mode item's title and icon always
        // reflect the current mode.
        MenuItem modeItem = menu.findItem(MENU_ITEM_MODE);

        int modeDrawableId = 0;
        int modeStringId = 0;

        switch (mode) {
            case RMDictionary:
                modeDrawableId = R.drawable.menu_mode_dictionary;
                modeStringId = R.string.reader_menu_mode_dictionary;
                break;
            case RMRead:
                modeDrawableId = R.drawable.menu_mode_read;
                modeStringId = R.string.reader_menu_mode_reader;
                break;
            case RMKnowledge:
                modeDrawableId = R.drawable.menu_mode_knowlege;
                modeStringId = R.string.reader_menu_mode_knowledge;
                break;
        }

        // The mode name is passed as a format argument to the menu_item_mode string.
        modeItem.setTitle(getString(R.string.menu_item_mode, getString(modeStringId)));

        modeItem.setIcon(modeDrawableId);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ITEM_SETTINGS:
                Intent intent = new Intent(this, RSSCategorySelection.class);
                // With CLEAR_TOP, if the category screen is already in the task, the activities
                // above it, this reader included, are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case MENU_ITEM_MODE:
                showModeDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showModeDialog() {
        // Dialog positions are 0 for read, 1 for knowledge and 2 for dictionary. The switch below
        // maps the current mode to one of them, for example RMDictionary to 2.
        final CharSequence[] items = { getString(R.string.reader_menu_mode_reader), getString(R.string.reader_menu_mode_knowledge),
                getString(R.string.reader_menu_mode_dictionary) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reader_mode_title);
        int selectedPosition = 0;

        switch (mode) {
            case RMDictionary:
                selectedPosition = 2;
                break;
            case RMRead:
                selectedPosition = 0;
                break;
            case RMKnowledge:
                selectedPosition = 1;
                break;
        }
        builder.setSingleChoiceItems(items, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // item is the chosen position in the list above. Each choice is logged to both
                // analytics services before the mode changes.
                switch (item) {
                    case 0:
                        FlurryAgent.onEvent("Clean mode chosen");
                        GoogleAnalyticsTracker.getInstance().trackEvent("ON_READER_VIEW_MODE_CHANGED", "Clean mode chosen", null, 0);
                        setMode(ReaderMode.RMRead);
                        break;
                    case 1:
                        FlurryAgent.onEvent("Knowledge mode chosen");
                        GoogleAnalyticsTracker.getInstance().trackEvent("ON_READER_VIEW_MODE_CHANGED", "Knowledge mode chosen", null, 0);
                        setMode(ReaderMode.RMKnowledge);
                        break;
                    case 2:
                        FlurryAgent.onEvent("Dictionary mode chosen");
                        GoogleAnalyticsTracker.getInstance().trackEvent("ON_READER_VIEW_MODE_CHANGED", "Dictionary mode chosen", null, 0);
                        // Resets the chunk index so that DictionaryObserver does not reselect a
                        // chunk after the filter is applied.
                        dictionaryObserver.setLastChunkIndex(-1);
                        setMode(ReaderMode.RMDictionary);
                        break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every mode change reloads or clears the highlighting through applyMode.
     */
    private void setMode(ReaderMode aMode) {
        mode = aMode;
        applyMode();
    }

    @Override
    public void onWordAdded(Integer itemId) {
        // In knowledge mode, a newly saved word is recoloured at once as not learned. The button
        // is then enabled, the count goes up and the widget state is re-evaluated.
        if (ReaderMode.RMKnowledge.equals(mode)) {
            textControl.setItemNotLearned(itemId);
        }
        exerciseButton.setEnabled(true);
        ++savedWordCount;
        updateExercisesVisibility();
    }

    @Override
    public void onItemFocused(TextContent.Section.TextChunk.TextItem item, String text) {
        // Every focus counts, so focusing the same item twice adds two.
        ++lookedUpCount;
    }

    @Override
    public void onPanelToggled() {
        // Toggling the panel changes the visible text area, so the text control scrolls to keep
        // the current item in view.
        textControl.scrollToCurrentItem();
    }

    /**
     * Dictionary mode shows progress and hands dictionaryObserver to DataProcessor, whose onChange
     * hides the progress again. Knowledge mode loads statuses with LoadFilterTask. Read mode only
     * clears colours and needs no load.
     */
    private void applyMode() {
        switch (mode) {
            case RMDictionary:
                showProgress();
                DataProcessor.observeResource(ReaderDictionary.class, bookChapterId, dictionaryObserver);
                break;
            case RMRead:
                textControl.clearColors();
                break;
            case RMKnowledge:
                showProgress();
                new LoadFilterTask().execute();
                break;
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window.
     */
    private void setKeepScreenOn(final boolean keep) {
        if (keep) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void loadLesson() {
        // A database read that runs in ErrorObserver.onChange, before the UI work below is posted.
        lesson = DatabaseGateway.getResource(TextContent.class, bookChapterId);
        Logger.info("Current time position = [" + lesson.getCurrentTimePosition() + "]");

        // View updates must happen on the UI thread, so the first section and the panel's default
        // message are posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPosition(0, 0, false);
                readerPanel.showMessage(getString(R.string.reader_detailed_panel_default_message_dictionary));
            }
        });
    }

    private final class DictionaryObserver extends BaseObserver {
        /**
         * -1 means there is no chunk to reselect once the filter has been applied.
         */
        private Integer lastChunkIndex = -1;

        public DictionaryObserver() {
            super(new Handler());
        }

        public void setLastChunkIndex(Integer lastChunkIndex) {
            this.lastChunkIndex = lastChunkIndex;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Progress is hidden even when the mode has since changed.
            hideProgress();

            // If the user left dictionary mode before the change arrived, nothing is applied and
            // the observer stays registered until onStop.
            if (ReaderMode.RMDictionary.equals(mode)) {
                final List<Integer> filter = DatabaseGateway.getItemIds(bookChapterId);

                // A null or empty id list leaves the text unfiltered.
                if (filter != null && filter.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textControl.setDictionaryFilter(filter);
                            if (lastChunkIndex != -1) {
                                textControl.selectChunk(lastChunkIndex);
                            }
                        }
                    });
                }

                // The observer unregisters after one handled change, so a later switch back to
                // dictionary mode must request the resource again through applyMode.
                getApplicationContext().getContentResolver().unregisterContentObserver(DictionaryObserver.this);
            }
        }

        @Override
        public void showError(String aText) {
            hideProgress();
            super.showError(aText);
        }
    }

    /**
     * Gathers knowledge statuses for the whole lesson off the UI thread. For a lesson with three
     * sections, it makes three getTextItemStatuses calls and concatenates the results in section
     * order.
     */
    private final class LoadFilterTask extends AsyncTask<Void, Void, List<KnowledgeStatusEntry>> {
        @Override
        protected List<KnowledgeStatusEntry> doInBackground(Void... params) {
            List<KnowledgeStatusEntry> statuses = new ArrayList<KnowledgeStatusEntry>();
            if (lesson != null) { // the lesson has not arrived yet: no word has a status to show
                for (TextContent.Section section : lesson.getSectionList()) {
                    statuses.addAll(DatabaseGateway.getTextItemStatuses(lesson.getId(), section.getId()));
                }
            }
            return statuses;
        }

        @Override
        protected void onPostExecute(List<KnowledgeStatusEntry> result) {
            super.onPostExecute(result);
            // Runs on the UI thread. When the lesson was not loaded, an empty list is passed.
            textControl.setKnowledges(result);
            hideProgress();
        }
    }

    /**
     * Fires when the ReaderDictionary resource for this chapter changes. It ends the loading
     * state, gives the panel the chapter id and then stops observing.
     */
    private final class SectionObserver extends BaseObserver {
        public SectionObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            finishLoading();
            updateDetailPanel();
            getApplicationContext().getContentResolver().unregisterContentObserver(SectionObserver.this);
        }

        @Override
        protected void showError(String aText) {
            super.showError(aText);
            // Loading also ends on error, so the progress state does not remain.
            finishLoading();
        }
    }

    /**
     * A null Article is treated as an expired article: a toast is shown and the activity finishes.
     */
    private final class LoadArticleTask extends AsyncTask<Long, Void, Article> {
        @Override
        protected Article doInBackground(Long... params) {
            return DatabaseGateway.getResource(Article.class, params[0]);
        }

        @Override
        protected void onPostExecute(final Article result) {
            super.onPostExecute(result);
            if (result != null) {
                // Observers are registered before applyMode, so that the lesson and section loads
                // are already requested when the mode starts its own load.
                registerObservers();

                // The hint shows automatically only on the first successful load. The flag is
                // stored right after the dialog is opened.
                if (shouldShowHint()) {
                    showHintDialog();
                    markHintShown();
                }

                TextView chapterNameView = (TextView) findViewById(R.id.reader_navigation_bar_name);
                chapterNameView.setText(result.getName());

                Button externalLinkButton = (Button) findViewById(R.id.browser_btn);
                externalLinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the article has no link, the browser button does nothing.
                        if (result.getLink() != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getLink()));
                            startActivity(browserIntent);
                        }
                    }
                });

                // This is where the mode set in onCreate is first applied.
                applyMode();
            } else {
                Logger.info("It seems article [" + bookChapterId + "] is expired. ");
                // The application context is used because the toast is still visible after this
                // activity finishes.
                Toast.makeText(VocabApplication.getInstance(), getString(R.string.article_out_of_date_text), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // After the base refresh, both resources are requested again with the same observer
        // instances.
        registerObservers();
    }

    private void registerObservers() {
        // Progress is shown once for each request. Each observer ends it in its change or error
        // handler.
        showProgress();
        DataProcessor.observeResource(TextContent.class, bookChapterId, lessonObserver);
        showProgress();
        DataProcessor.observeResource(ReaderDictionary.class, bookChapterId, sectionObserver);
    }

    /**
     * Handles the TextContent load. A change loads the lesson and stops observing, and errors are
     * routed through onError and showError.
     */
    private final class ErrorObserver extends BaseObserver {
        public ErrorObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            loadLesson();
            getApplicationContext().getContentResolver().unregisterContentObserver(ErrorObserver.this);
            finishLoading();
        }

        /**
         * The server message is preferred, with aErrorText as the fallback. The toast is skipped
         * for "LimitationError", but showError still gets the original aErrorText. For example,
         * with no server message and aErrorText "LimitationError", no toast is shown and the
         * limitation popup opens. Unregistering happens at once, before the posted runnable runs.
         */
        @Override
        public void onError(final String aErrorText) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    String serverMessage = ErrorObserver.this.getServerMessage();// Server message
                    if (serverMessage == null) {
                        serverMessage = aErrorText;
                    }

                    if (!"LimitationError".equals(serverMessage)) { // we
                                                                         // do
                                                                         // not
                                                                         // want
                                                                         // to
                                                                         // show
                                                                         // message
                                                                         // when
                                                                         // it's
                                                                         // limitation
                                                                         // type
                                                                         // of
                                                                         // error
                        Toast.makeText(VocabApplication.getInstance(), serverMessage, Toast.LENGTH_LONG).show();
                    }

                    ErrorObserver.this.showError(aErrorText);
                }
            });

            VocabApplication.getInstance().getContentResolver().unregisterContentObserver(ErrorObserver.this);
        }

        @Override
        public void showError(final String aErrorText) {

            // A limitation error opens an OK/Cancel popup: OK redirects to the market and Cancel
            // closes the reader. Any other error hides progress and uses the base error handling.
            if ("LimitationError".equals(aErrorText)) {

                // The popup is built on the UI thread, because this method can be called from the
                // callback handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        AlertDialogs.showOkCancelPopupDefault(Reader.this, getString(R.string.reader_limitation_popup_tittle),
                                getString(R.string.reader_limitation_popup_content), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("Reader", "Limitation redirect to market");
                                        redirectToMarket();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }).show();
                    }
                });

            } else {

                hideProgress();

                super.showError(aErrorText);
            }
        }
    }

    private final class CopyrightObserver extends BaseObserver {
        public CopyrightObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            hideProgress();

            // Read with the same reader dictionary id that the help button passed to
            // DataProcessor.
            final Copyright copyright = DatabaseGateway.getResource(Copyright.class, Long.valueOf(DatabaseGateway.getReaderDictionaryId()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogs.showInfoPopup(Reader.this, new SpannedString(copyright.getCopyright()), 0, null, null).show();
                }
            });
            getApplicationContext().getContentResolver().unregisterContentObserver(CopyrightObserver.this);
        }

        @Override
        protected void showError(String aText) {
            hideProgress();
            super.showError(aText);
        }

    }

    @Override
    public void onReaderTextPageChanged(int pageNumber) {

    }

    private void updateDetailPanel() {
        // The chapter id is passed to the panel as its dictionary id.
        readerPanel.setDictionaryId(bookChapterId);
    }

    private void openExercises() {
        // Reached only from the exercises button, after hasTs reports saved lessons.
        startActivity(new Intent(getApplication(), RSSLessonSettingsActivity.class));
    }

}
