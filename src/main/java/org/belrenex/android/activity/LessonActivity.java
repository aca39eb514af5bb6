/*
 * Runs a flashcard vocabulary lesson: a background task loads the exercise entries, and the head
 * of an in-memory queue is shown as a card until enough words are marked as known. Each answer
 * updates that word's counter (0 to 3) and status, writes them through DatabaseGateway, and moves
 * the card back in the queue by a distance that depends on the old counter and on whether the
 * answer was right. The UI state (question or answer side, checkbox switchers, progress bar and
 * labels) is redrawn from the shared fields currentEntry, entries, learntIds, totalWeight and
 * extraRepeats. In fib mode the user types the answer instead of pressing right/wrong buttons, and
 * tapping the card drives the flow instead of flipping it. Audio is played from a cached file once
 * a content observer reports that the file is available.
 */
package org.belrenex.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.AudioUtils;
import org.belrenex.android.observer.BaseObserver;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.ActivityType;
import org.belrenex.android.model.TranslationStatus;
import org.belrenex.android.model.WordDetails;
import org.belrenex.android.activity.widget.CardButtonsHelper;
import org.belrenex.android.rss.R;

/**
 * Screen for one lesson session; its mode, day range and status range come from the "vocab_bundle"
 * extra of the starting intent.
 */
public class LessonActivity extends BaseActivity {

    /**
     * Which side of the card is current; this decides which buttons and checkbox variants are
     * visible.
     */
    private enum CardState {
        EShowingQuestion,
        EShowingAnswer,
    }

    /**
     * Outcome of one card; EIKnowIt sets the counter straight to the maximum and marks the word as
     * known.
     */
    private enum AnswerResult {
        ERight,
        EWrong,
        EIKnowIt,
    }

    /**
     * Held in the sortOrder field but not consulted by any method here.
     */
    private enum SortOrder {
        Repetitions,
        RepAndNotLearned,
        All,
    }

    // sessionStats.
    private long sessionStart;
    /**
     * Counts for the session started in onStart, reported in onStop.
     */
    private int rightAnswers;
    private int wrongAnswers;
    private int knownWords;

    // Model
    private TranslationStatus currentEntry;
    private WordDetails currentTranslation;
    /**
     * Lesson queue; index 0 is always the card being shown, and requeueCurrent moves it further
     * back after each answer.
     */
    private List<TranslationStatus> entries;
    /**
     * Ids whose status is STATUS_MY_KNOWLEDGE after an answer in this session; when it holds as
     * many ids as entries has cards, the lesson finishes.
     */
    private Set<Long> learntIds;
    /**
     * Ids treated as finished for this session: applyAnswer leaves their counter unchanged and
     * sends them to the end, and they are left out of the remaining weight and counted as done.
     */
    private Set<Long> doneIds;
    /**
     * Remaining weight at load time, the base of the progress percentage; it stays null until
     * LoadWordsTask has run, so updateProgress must not run before then.
     */
    private Integer totalWeight;
    /**
     * Per-id repetitions still expected, initially the card's load-time weight; a wrong answer
     * resets it to maxCValue and adds the difference to extraRepeats.
     */
    private Map<Long,Integer> repeatsLeft;

    // Params of current lesson (passed in the intent bundle)
    private ActivityType mode;
    /**
     * Passed unchanged to DatabaseGateway.getExercises together with mode and statusRange to
     * select the lesson's entries.
     */
    private long dayRange;
    private boolean statusRange;

    // Lesson Activity UI
    private ProgressDialog loadingDialog;
    private ViewSwitcher checkBox1;
    private ViewSwitcher checkBox2;
    private ViewSwitcher checkBox3;
    private ViewSwitcher checkBox3Brackets;
    private ViewGroup topBar;
    private ViewGroup progressBarLine;
    private ViewGroup progressLabelsBar;
    private ViewGroup topButtonsBar;
    private ViewGroup bottomButtonsBar;
    private ImageView wrongLabel;
    private ImageView rightLabel;
    private ImageButton wrongButton;
    private ImageButton rightButton;
    private ImageButton iKnowItButton;
    /**
     * Expandable panel with the full word details; it is filled in updateButtons and hidden before
     * every card change.
     */
    private TranslationPanel translationFrame;
    private CardFlipper cardView;
    private CardButtonsHelper cardButtons;
    private ProgressBar progressBar;
    private TextView wordsLeftLabel;
    private TextView learntLabel;
    private TextView progressLabelLeft;
    private TextView progressLabelRight;
    /**
     * Answer input for fib mode; it is shown only while a question is on screen and is hidden
     * again when Enter is pressed.
     */
    private EditText fibEditText;
    private TextView titleLabel;
    private CardState state;

    /**
     * The fib-mode checks here switch off the right/wrong buttons and the card flip in favour of
     * typed answers.
     */
    private boolean isFibMode() {
        return this.mode == ActivityType.fib;
    }
    
    /**
     * Queue position given to a card whose counter was 0 before a right answer, so it comes back
     * after about nine other cards.
     */
    private final int newCardRepeats = 10;

    /**
     * highest value of the translation counter; a word reaching it counts as learnt
     * */
    private final int maxCValue = 3;

    /**
     * queue positions a card moves back after a right answer at counter 1; smaller value causes more immediate repetition
     * */
    private final int mediumRepeats = 20;
    /**
     * Queue positions a card moves back after a wrong answer at counter 1; with counter 2 or more
     * it moves back highWrongRepeats.
     */
    private final int mediumWrongRepeats = 7;
    private final int highWrongRepeats = 10;

    /**
     * Counter last drawn by updateCheckboxes; each switcher is toggled only when the new counter
     * crosses its threshold relative to this value.
     */
    private int previousCValue = 0;
    /**
     * Makes the right/wrong labels appear only on the first answer side of the session; every
     * later question side hides them again.
     */
    private boolean firstAnimation = true;
    /**
     * One player for the whole activity: reset before each clip, stopped in onPause and released
     * in onDestroy.
     */
    private final MediaPlayer audioPlayer = new MediaPlayer();
    /**
     * Gets the signal that a requested audio file is ready and then plays it on the UI thread.
     */
    private final ContentChangeObserver audioObserver = new ContentChangeObserver(new Handler());
    private boolean answered = false;

    private SortOrder sortOrder = SortOrder.Repetitions;

    /**
     * Weight added on top of totalWeight by wrong answers, so the progress base grows when cards
     * need more repetitions.
     */
    private Integer extraRepeats = 0;

    /**
     * Called when the activity is first created.
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up the views and listeners first, because the loading task's onPostExecute later
        // calls refreshUi, which uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_view);


        state = CardState.EShowingQuestion;

        learntIds = new HashSet<Long>();
        doneIds = new HashSet<Long>();
        repeatsLeft = new HashMap<Long, Integer>();
        entries = new ArrayList<TranslationStatus>();

        // The listener ties the card's gestures to the lesson: a finished flip moves to the answer
        // side, and in fib mode a tap is used instead of a flip.
        this.cardView = new CardFlipper(findViewById(R.id.card_container), new CardFlipper.FlipListener() {

            @Override
            public void onFlipped(Boolean isTopToBack) {
                // Only a flip made while the question is showing changes state; flipping back from
                // the answer side has no effect here.
                if (state == CardState.EShowingQuestion) {
                    applyState(CardState.EShowingAnswer);
                }
            }

            @Override
            public boolean isFlipEnabled() {
                boolean ret = true;
                // In fib mode the tap never flips the card: on the question side it opens the
                // answer input, and on the answer side it moves to the next card.
                if (isFibMode()) {
                    ret = false;
                    if (state == CardState.EShowingQuestion) {
                        if(translationFrame.isExpanded()) {
                            translationFrame.hide();
                        }
                        // The panel is collapsed first, because setAnswerInputVisible hides the
                        // bars and shows the keyboard over the card.
                        setAnswerInputVisible(true);
                    }
                    else {
                        // The answer was already applied and requeued by checkAnswer, so the only
                        // thing left is finishing or showing the new head card.
                        finishIfDone();
                        showNextCard();
                    }
                }
                return ret;
            }
        });

        cardButtons = new CardButtonsHelper(findViewById(R.id.lesson_cardButtonsLine));
        translationFrame = new TranslationPanel(findViewById(R.id.lesson_translation_frame));
        titleLabel = (TextView) findViewById(R.id.lesson_titleLabel);
        progressBar = (ProgressBar) findViewById(R.id.lesson_progressBar);
        wordsLeftLabel = (TextView) findViewById(R.id.lesson_wordsLeftLabel);
        learntLabel = (TextView) findViewById(R.id.lesson_learntLabel);

        progressLabelLeft = (TextView) findViewById(R.id.lesson_progressLabelLeft);
        progressLabelRight = (TextView) findViewById(R.id.lesson_progressLabelRight);

        wrongButton = (ImageButton) findViewById(R.id.lesson_wrongButton);
        rightButton = (ImageButton) findViewById(R.id.lesson_rightButton);
        iKnowItButton = (ImageButton) findViewById(R.id.lesson_iKnowItButton);

        // One fade-in and one fade-out pair, 200 ms each, shared by all four checkbox switchers.
        AlphaAnimation viewIn = new AlphaAnimation(0.0f, 1.0f);
        viewIn.setDuration(200);
        viewIn.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation viewOut = new AlphaAnimation(1.0f, 0.0f);
        viewOut.setDuration(200);
        viewOut.setInterpolator(new AccelerateInterpolator());

        checkBox1 = (ViewSwitcher) findViewById(R.id.lesson_checkbox1);
        checkBox1.setInAnimation(viewIn);
        checkBox1.setOutAnimation(viewOut);
        checkBox2 = (ViewSwitcher) findViewById(R.id.lesson_checkbox2);
        checkBox2.setInAnimation(viewIn);
        checkBox2.setOutAnimation(viewOut);
        checkBox3 = (ViewSwitcher) findViewById(R.id.lesson_checkbox3);
        checkBox3.setInAnimation(viewIn);
        checkBox3.setOutAnimation(viewOut);
        // The third box starts hidden; updateCheckboxes shows either it or the bracketed variant
        // once the counter reaches 3.
        checkBox3.setVisibility(View.GONE);
        checkBox3Brackets = (ViewSwitcher) findViewById(R.id.lesson_checkbox3_brackets);
        checkBox3Brackets.setInAnimation(viewIn);
        checkBox3Brackets.setOutAnimation(viewOut);

        wrongLabel = (ImageView) findViewById(R.id.lesson_wrongLabel);
        rightLabel = (ImageView) findViewById(R.id.lesson_rightLabel);

        topBar = (ViewGroup)findViewById(R.id.lesson_topBar);
        progressBarLine = (ViewGroup)findViewById(R.id.lesson_progressBarLine);
        progressLabelsBar = (ViewGroup) findViewById(R.id.lesson_progressLabelsBar);
        topButtonsBar = (ViewGroup)findViewById(R.id.lesson_topButtonsBar);
        bottomButtonsBar = (ViewGroup)findViewById(R.id.lesson_bottomButtonsBar);

        fibEditText = (EditText)findViewById(R.id.lesson_fibEditText);
        fibEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the key-down Enter is consumed, so the key-up event and other keys reach
                // the field as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The answer state is set before checkAnswer so that the later flip is
                        // seen as showing the answer, and the keyboard is dismissed before the
                        // result is shown.
                        applyState(CardState.EShowingAnswer);
                        setAnswerInputVisible(false);
                        checkAnswer(fibEditText.getText().toString());
                        ret = true;
                    }
                }
                return ret;
            }
        });

        ImageButton helpButton = (ImageButton)findViewById(R.id.lesson_helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHint();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyAnswer(AnswerResult.ERight);
            }
        });


        wrongButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyAnswer(AnswerResult.EWrong);
            }
        });


        iKnowItButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyAnswer(AnswerResult.EIKnowIt);
            }
        });

        cardButtons.detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTranslation();
            }
        });

        cardButtons.audioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.info("Play button onClick");
                // The button is disabled until playAudio runs, and it is only re-enabled there.
                final String audioFileUrl = AudioUtils.getAudioFileUrl(currentTranslation);
                if (audioFileUrl != null) {
                    cardButtons.audioButton.setEnabled(false);
                    // Playback does not start here; it starts only when audioObserver's onChange
                    // fires for this file.
                    DataProcessor.observeFile(audioFileUrl, audioObserver);
                }
            }
        });

        // A missing bundle or key gives a crash here or the default 0/false values, so the
        // launching screen must always fill "vocab_bundle".
        Bundle vocabBundle = getIntent().getBundleExtra("vocab_bundle");
        this.mode = ActivityType.fromCode(vocabBundle.getInt("TS_MODE"));
        this.dayRange = vocabBundle.getLong("TS_DAY_RANGE");
        this.statusRange = vocabBundle.getBoolean("TS_STATUS_RANGE");

        // The dialog stays up until LoadWordsTask.onPostExecute calls showLoading(false).
        showLoading(true);
        new LoadWordsTask().execute();

        // resetCard only clears labels and sets the question state, so it can run before the
        // entries are loaded; it does not touch totalWeight.
        resetCard();
    }


    private boolean shouldShowHint() {
        // A stored 0, or no value yet, means the hint has not been shown.
        final int showHint = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "LESSON_HINT_IS_SHOWN", 0);
        return showHint == 0;
    }

    private void markHintShown() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("LESSON_HINT_IS_SHOWN", 1);
        // commit writes synchronously, so the flag is already stored when the hint popup is
        // showing.
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onEvent("Lesson Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Lesson Screen");

        // The session timer and answer counters restart on every onStart, so each visible period
        // is reported separately in onStop.
        sessionStart = System.currentTimeMillis();

        rightAnswers = 0;
        wrongAnswers = 0;
        knownWords = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("request book");

        if (shouldShowHint()) {
            // showLoading(true) dismisses the dialog shown in onCreate and opens a new one; the
            // load task's onPostExecute dismisses whichever dialog is current.
            showLoading(true);
            List<Pair<Integer, Integer>> hints = new ArrayList<Pair<Integer, Integer>>();
            hints.add(new Pair<Integer, Integer>(R.drawable.hint_pic_4, R.string.hint_mode_FC_text));

            AlertDialogs.showHintPopup(this, hints).show();
            markHintShown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioPlayer.release();
    }

    @Override
    protected void onStop() {
        // The long difference is cast to int before it is divided, so 90,500 ms gives 90 seconds.
        final int lessonSessionDurationTime = (int)(System.currentTimeMillis() - sessionStart) / 1000;
        final Map<String, String> lessonResultParams = new HashMap<String, String>();
        lessonResultParams.put("Known words", String.valueOf(knownWords));
        lessonResultParams.put("Right answers", String.valueOf(rightAnswers));
        lessonResultParams.put("Wrong answers", String.valueOf(wrongAnswers));
        lessonResultParams.put("Lesson Session length", "duration in seconds " +
                String.valueOf(lessonSessionDurationTime));

        FlurryAgent.onEvent("LESSON_SESSION_RESULTS", lessonResultParams);

        GoogleAnalyticsTracker.getInstance().trackEvent("LESSON_SESSION_RESULTS", "Known words", null, knownWords);
        GoogleAnalyticsTracker.getInstance().trackEvent("LESSON_SESSION_RESULTS", "Right answers", null, rightAnswers);
        GoogleAnalyticsTracker.getInstance().trackEvent("LESSON_SESSION_RESULTS", "Wrong answers", null, wrongAnswers);
        GoogleAnalyticsTracker.getInstance().trackEvent("Lesson Session length", "duration in seconds", null, lessonSessionDurationTime);

        // Reporting is done before super.onStop, while the session counters still hold this
        // session's values.
        super.onStop();
    }

    /**
     * Brings the card UI back to the question state with empty progress labels; the zero counter
     * resets previousCValue so later checkbox toggles start from a known state.
     */
    void resetCard() {
        progressBar.setProgress(0);
        wordsLeftLabel.setText("");
        learntLabel.setText("");
        progressLabelLeft.setText("");
        progressLabelRight.setText("");
        applyState(CardState.EShowingQuestion);
        // With previousCValue at 0 and a new value of 0, no threshold is crossed and no switcher
        // toggles; only previousCValue is set.
        updateCheckboxes(0, false);
    }

    /**
     * Switches between typing mode and normal mode: the input and keyboard replace all bars and
     * card buttons, and the card is told whether text input is active.
     */
    private void setAnswerInputVisible(boolean answerInputVisible) {
        if(answerInputVisible) {
            // Adding the flag constants sets both bits, because they are separate bits;
            // suggestions are turned off so the typed spelling is what gets checked.
            fibEditText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            fibEditText.setText("");
            fibEditText.setVisibility(View.VISIBLE);
            // Focus must be on the field before showSoftInput, or the keyboard request does not
            // apply to it.
            fibEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(fibEditText, 0);
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the field's window token before the field is removed
            // from the layout.
            imm.hideSoftInputFromWindow(fibEditText.getWindowToken(), 0);
            fibEditText.setVisibility(View.GONE);
        }
        setBarsVisible(!answerInputVisible);
        cardView.setTextInputOn(answerInputVisible);
    }

    private void setBarsVisible(boolean barsVisible) {
        topBar.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
        progressBarLine.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
        progressLabelsBar.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
        topButtonsBar.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
        bottomButtonsBar.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
        cardButtons.setVisible(barsVisible);
    }

    /**
     * Only one dialog is tracked: showing always dismisses any current dialog first, and hiding
     * clears the reference so a second hide does nothing.
     */
    private void showLoading(Boolean show) {
        if (show) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            loadingDialog = ProgressDialog.show(this, "",
                    "Loading lesson please wait...", true);
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    private void showHint() {

        List<Pair<Integer, Integer>> hints = new ArrayList<Pair<Integer, Integer>>();
        hints.add(new Pair<Integer, Integer>(R.drawable.hint_pic_4, R.string.hint_mode_FC_text));

        AlertDialogs.showHintPopup(this, hints).show();
    }

    /**
     * Only opens the panel, and only when word details are loaded; it is collapsed again in
     * showNextCard and in the fib-mode tap handling.
     */
    private void toggleTranslation() {
        if (currentTranslation != null) {
            translationFrame.show();
        }
    }

    /**
     * Redraws everything for the current head of the queue; updateCard must run before
     * updateButtons because it loads currentTranslation.
     */
    private void refreshUi() {
        updateProgress();
        resetCheckboxes();
        updateCard();
        updateButtons();
    }

    private void updateButtons() {

        // No image support is wired in, so the image slot is always requested as absent.
        boolean cardHasImage = false;
        boolean cardHasAudio = false;
        boolean moreDetailsAvailable = false;

        if(currentEntry != null) {
            // The audio check is made even when currentTranslation is null, which means
            // AudioUtils.getAudioFileUrl receives null in that case.
            if(AudioUtils.getAudioFileUrl(currentTranslation) != null) {
                cardHasAudio = true;
            }
            if (currentTranslation != null) {
                moreDetailsAvailable = true;
                // Details are put into the panel now, so that the details button only has to
                // expand it.
                translationFrame.showWordDetails(currentTranslation);
            }
        }

        cardButtons.layoutButtons(cardHasAudio, cardHasImage, moreDetailsAvailable);
    }

    /**
     * Loads the word details for the head entry from the database and fills both sides of the
     * card: active and fib ask with the translation and reveal the base form, passive does the
     * reverse, and any other mode leaves the texts unchanged.
     */
    private void updateCard() {
        currentTranslation = null;
        Logger.debug("update card");

        // Entries without a translation id leave currentTranslation null, which locks the card and
        // blanks its texts.
        if (currentEntry != null && currentEntry.getTranslationId() != null) {
            currentTranslation = DatabaseGateway.getWordDetail(currentEntry.getTranslationId());
        }

        if (currentTranslation != null) {
            Logger.debug("Translation:" + currentTranslation.getTranslation());
            cardView.setLocked(false);

            if (ActivityType.active.equals(mode) || ActivityType.fib.equals(mode)) {
                if (ActivityType.active.equals(mode)) {
                    cardView.setAskQuestionTitle(getString(R.string.think_of_english));
                }
                else {
                    cardView.setAskQuestionTitle(getString(R.string.spell_english_for));
                }
                cardView.setBackTitle(getString(R.string.compare_with_key));
                cardView.setTopMainText(currentTranslation.getTranslation());
                cardView.setTopSecondaryText(currentTranslation.getPartfspeech());
                cardView.setBackMainText(currentTranslation.getBaseform());
                cardView.setBackSecondaryText(currentTranslation.getPartfspeech());
            } else if (ActivityType.passive.equals(mode)) {
                cardView.setAskQuestionTitle(getString(R.string.think_of_translation));
                cardView.setBackTitle(getString(R.string.compare_with_key));
                cardView.setTopMainText(currentTranslation.getBaseform());
                cardView.setTopSecondaryText(currentTranslation.getPartfspeech());
                cardView.setBackMainText(currentTranslation.getTranslation());
                cardView.setBackSecondaryText(currentTranslation.getPartfspeech());
            }
        } else {
            Logger.debug("wordDetails == null");
            cardView.setLocked(true);
            cardView.setTopMainText("");
            cardView.setTopSecondaryText("");
            cardView.setBackMainText("");
            cardView.setBackSecondaryText("");
            cardView.setBackTitle("");
        }
        cardView.refresh();
    }

    /**
     * Progress is the share of the weight already worked off: (base - remaining) * 100 / base.
     * With two new cards the base is 6; one right answer lowers that card's weight from 3 to 2, so
     * progress is (6 - 5) * 100 / 6 = 16.
     */
    private void updateProgress() {
        int sumWeight = sumRemainingWeight();
        int sumTotalWeight = totalWeight + extraRepeats;
        // Both operands are int, so the division truncates before Math.round; a base of 0 (no
        // entries) shows 0%.
        int progress = sumTotalWeight == 0 ? 0 : Math.round( (sumTotalWeight - sumWeight) * 100 / sumTotalWeight );

        int doneCount = countDone();

        progressBar.setProgress(progress);

        // Words left is every queued card minus those counted as done or learnt.
        wordsLeftLabel.setText(Integer.toString(countEntries() - doneCount));
        learntLabel.setText(Integer.toString(doneCount));
        // Above 50% the percent label is placed on the left side, otherwise on the right, and only
        // one of the two labels is visible.
        if(progress > 50) {
            progressLabelLeft.setText(Integer.toString(progress) + "%");
            progressLabelLeft.setVisibility(View.VISIBLE);
            progressLabelRight.setVisibility(View.INVISIBLE);
        }
        else {
            progressLabelRight.setText(Integer.toString(progress) + "%");
            progressLabelLeft.setVisibility(View.INVISIBLE);
            progressLabelRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the head entry's counter, or no boxes when there is no entry yet.
     */
    private void resetCheckboxes() {
        if (currentEntry != null) {
            updateCheckboxes(currentEntry.getStatus().getcValue(), true);
        } else {
            updateCheckboxes(0, true);
        }
    }

    /**
     * Each of the three switchers toggles only when the counter crosses its threshold (above 0, 1,
     * 2). Going from 1 to 3 leaves box 1 alone and toggles boxes 2 and 3 and the brackets. This
     * keeps each two-view switcher matched to the counter.
     */
    private void updateCheckboxes(int cVal, Boolean animation) {
        Logger.debug("cVal" + Integer.toString(cVal));

        if ((previousCValue > 0) != (cVal > 0)) {
            animateCheckBox(checkBox1, animation);
        }
        if ((previousCValue > 1) != (cVal > 1)) {
            animateCheckBox(checkBox2, animation);
        }
        if ((previousCValue > 2) != (cVal > 2)) {
            animateCheckBox(checkBox3, animation);
            animateCheckBox(checkBox3Brackets, animation);
        }

        // At the maximum counter the bracketed third box is shown on the question side and the
        // plain one on the answer side.
        if(cVal == 3) {
            if (state.equals(CardState.EShowingAnswer)) {
                checkBox3Brackets.setVisibility(View.GONE);
                checkBox3.setVisibility(View.VISIBLE);
            }
            else {
                checkBox3Brackets.setVisibility(View.VISIBLE);
                checkBox3.setVisibility(View.GONE);
            }
        }

        previousCValue = cVal;
    }
    private static void animateCheckBox(ViewSwitcher sw, Boolean animation) {
        // the switcher's own in/out animations are used
        sw.showNext();
    }

    /**
     * Stores the state and sets button and label visibility; in fib mode every button and label
     * stays hidden, because answers come from the input field.
     */
    private void applyState(CardState newState) {
        this.state = newState;
        if(isFibMode()) {
            if (rightLabel != null) {
                rightLabel.setVisibility(View.INVISIBLE);
            }
            if (wrongLabel != null) {
                wrongLabel.setVisibility(View.INVISIBLE);
            }

            wrongButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
            iKnowItButton.setVisibility(View.INVISIBLE);

        }
        else {
            if (newState == CardState.EShowingAnswer) {

                // The hint labels next to the buttons appear only on the first answer side; every
                // later question side hides them again.
                if(firstAnimation) {
                    firstAnimation = false;
                    if (rightLabel != null) {
                        rightLabel.setVisibility(View.VISIBLE);
                    }
                    if (wrongLabel != null) {
                        wrongLabel.setVisibility(View.VISIBLE);
                    }
                }

                wrongButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                iKnowItButton.setVisibility(View.VISIBLE);
            } else {
                if (rightLabel != null) {
                    rightLabel.setVisibility(View.INVISIBLE);
                }
                if (wrongLabel != null) {
                    wrongLabel.setVisibility(View.INVISIBLE);
                }

                wrongButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                iKnowItButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves the head card back by the given distance and makes the new head current. The card is
     * inserted before the old head is removed, so with position p it ends at index p-1; with 5
     * cards and p = 5 it becomes last.
     */
    private synchronized void requeueCurrent(Integer byPositions) {
        Integer position = byPositions;
        // For a card that is not known, the position is capped at the count of unlearnt cards,
        // which keeps it ahead of the known cards that are requeued at the end.
        if (currentEntry.getStatus().getStatus() != TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE) {
            position = Math.min(entries.size() - learntIds.size(), byPositions);
        }
        entries.add(position, currentEntry);
        entries.remove(0);
        currentEntry = entries.get(0);
    }

    /**
     * Compares the typed text without regard to case against each alternative in the base form,
     * split on commas and semicolons and trimmed. A base form "colour, color" accepts "Color",
     * while only the stored parts are trimmed, not the typed text.
     */
    private void checkAnswer(String answer) {
        AnswerResult result = AnswerResult.EWrong;

        Logger.debug("correct Answers:"+currentTranslation.getBaseform());
        String[] correctAnswers = currentTranslation.getBaseform().split("[,;]");
        for(String correct:correctAnswers) {
            Logger.debug(answer + "=?" + correct.trim());
            if(answer.equalsIgnoreCase(correct.trim())) {
                result = AnswerResult.ERight;
                break;
            }
        }

        // applyAnswer requeues the card but, in fib mode, does not move on; the flip reveals the
        // key, and the next tap calls showNextCard.
        applyAnswer(result);

        cardView.flip();
    }

    /**
     * Applies one answer to the head entry: updates its view count, counter and status, stores
     * them, refreshes the progress, and requeues the card. Outside fib mode it then finishes the
     * lesson or slides in the next card.
     */
    private void applyAnswer(AnswerResult result) {
        TranslationStatus.StatusInfo statusInfo = currentEntry.getStatus();

        currentEntry.setTimestamp(System.currentTimeMillis());
        statusInfo.setViewCount(statusInfo.getViewCount() + 1);

        // The default position is the end of the queue: with n entries, inserting at n and then
        // removing the head leaves the card last.
        Integer position = entries.size(); // default - requeue at the end of array
        if (doneIds.contains(currentEntry.getId())) {
            // words done in this session keep their counter and go to the end of the queue
        } else {


            if (result == AnswerResult.ERight) {
                rightAnswers ++;
                Integer oldVal = statusInfo.getcValue();
                // The counter is capped at maxCValue; reaching 3 marks the word as known. Old
                // counter 0 comes back within 10 places, old counter 1 within 20, and an older
                // counter goes to the end.
                statusInfo.setcValue(Math.min(statusInfo.getcValue() + 1, maxCValue));
                if (statusInfo.getcValue() > 2) {
                    statusInfo.setStatus(TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE);
                }
                switch(oldVal) {
                case 0:
                    position = Math.min(newCardRepeats, position);
                    break;
                case 1:
                    position = Math.min(mediumRepeats, position);
                    break;
                case 2:
                default:
                    break;
                }

            } else if (result == AnswerResult.EWrong) {
                wrongAnswers ++;

                statusInfo.setIsnegativefactor(true);
                Integer oldVal = statusInfo.getcValue();
                // A wrong answer always resets the counter to 0, and a known word goes back to
                // repetition.
                statusInfo.setcValue(0);
                if (statusInfo.getStatus() == TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE) {
                    statusInfo.setStatus(TranslationStatus.StatusInfo.STATUS_REPETITION);
                }

                // For a card loaded with counter 2, repeatsLeft starts at max(1, 3 - 2) = 1, so
                // the first wrong answer adds 2 to extraRepeats and a second one adds 0, since
                // repeatsLeft is then already 3.
                extraRepeats += maxCValue - repeatsLeft.get(currentEntry.getId());
                repeatsLeft.put(currentEntry.getId(), maxCValue);

                // Wrong cards come back sooner than right ones: within 3 places from counter 0, 7
                // from counter 1, and 10 from higher counters, each capped by the queue length.
                switch(oldVal) {
                case 0: // 3
                    position = Math.min(3, position);
                    break;
                case 1: // 7
                    position = Math.min(mediumWrongRepeats, position);
                    break;
                case 2:
                default:
                    position = Math.min(highWrongRepeats, position);
                    break;
                }

            } else if (result == AnswerResult.EIKnowIt) {
                knownWords ++;

                // The card keeps the default end-of-queue position.
                statusInfo.setcValue(maxCValue);
                statusInfo.setStatus(TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE);
            } else {
                Logger.debug("Unknown answer");
                return;
            }
        }

        // This must run while currentEntry is still the answered card, before requeueCurrent
        // advances the head.
        resetCheckboxes();
        if (statusInfo.getStatus() == TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE) {
            learntIds.add(currentEntry.getId());
        } else {
            learntIds.remove(currentEntry.getId());
        }

        // The new counter, view count and status are persisted on every answer, so they are kept
        // even if the lesson is left early.
        DatabaseGateway.updateStatistics(currentEntry.getId(),
                statusInfo.getcValue(), statusInfo.getViewCount(), statusInfo.getStatus());

        updateProgress();
        // Progress is computed before the requeue; the requeue does not change the sums, only the
        // order.
        requeueCurrent(position);

        answered = true;

        // In fib mode the next card is shown only after the user taps the card (see
        // isFlipEnabled), so the result stays visible until then.
        if (!isFibMode()) {
            finishIfDone();
            showNextCard();
        }

    }

    private void finishIfDone() {
        // The lesson is finished once every queued card is known in this session; when the queue
        // is empty this is 0 >= 0.
        if (learntIds.size() >= entries.size()) {
            Toast.makeText(this, getResources()
                    .getString(R.string.flashcard_lesson_well_done),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showNextCard() {
        if (translationFrame.isExpanded()) {
            translationFrame.hide();
        }

        // Collapse first, then slide out; only when the slide ends are the card reset and the UI
        // redrawn from the new head that requeueCurrent already set.
        cardView.slideOut(new CardFlipper.SlideOutListener() {

            @Override
            public void onSlideOutEnd() {
                cardView.reset();
                applyState(CardState.EShowingQuestion);
                refreshUi();
            }
        });
    }

    /**
     * Takes the union so that a card in both sets counts once.
     */
    private Integer countDone() {
        Set<Long> uniq = new HashSet<Long>(doneIds);
        uniq.addAll(learntIds);
        return uniq.size();
    }

    private Integer countEntries() {
        return entries.size();
    }



    /**
     * Sums the weights of the cards that are neither learnt nor done: max(1, 3 - counter), so
     * counter 0 weighs 3, 2 weighs 1, and 3 still weighs 1.
     */
    private Integer sumRemainingWeight() {
        int ret = 0;
        for(TranslationStatus entry:entries) {
            if(!(learntIds.contains(entry.getId()) || doneIds.contains(entry.getId()))) {
                // each card retains small initial weight, plus it's weight gets 'heavierer' with wrong answers
                ret += Math.max(1, maxCValue - entry.getStatus().getcValue());
            }
        }
        return ret;
    }

    /**
     * When the queue is empty currentEntry stays null, and the refresh methods check for that.
     */
    private void pickCurrent() {
        if (entries.size() > 0) {
            currentEntry = entries.get(0);
        }
    }
    
    /**
     * Plays the cached copy of the current word's audio; the button disabled by the click handler
     * is re-enabled on every path, including a missing file or an IOException.
     */
    private void playAudio() {
        final String audioFileUrl = AudioUtils.getAudioFileUrl(currentTranslation);
        if (audioFileUrl != null && audioFileUrl.trim().length() > 0) {
            final String pathToFile = FileCache.getFilePath(audioFileUrl,
                    VocabApplication.getInstance());
            // Reset is needed before a new data source can be set on a player that has already
            // played a clip.
            audioPlayer.reset();
            FileInputStream fis;
            try { 
                File file = new File(pathToFile);
                // If the cache has no file at this path nothing plays, but the finally block still
                // re-enables the button.
                if (file.exists()) {
                    fis = new FileInputStream(file);
                    audioPlayer.setDataSource(fis.getFD());
                    fis.close();
                    // prepare is synchronous, so playback starts right away on the UI thread.
                    audioPlayer.prepare();
                    audioPlayer.start();
                }
            } catch (IOException ioe) {
                Logger.logThrowable(ioe);
            } finally {
                cardButtons.audioButton.setEnabled(true);
            }
        } else {
            cardButtons.audioButton.setEnabled(true);
        }
    }

    /**
     * Notification receiver for a requested audio file; it handles one change and then unregisters
     * itself.
     */
    private class ContentChangeObserver extends BaseObserver {
        public ContentChangeObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // remove this instance
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
            // dismiss progress dialog and play audio on UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    showLoading(false);
                    playAudio();
                }
            });
        }
    }


    /**
     * Loads the lesson off the UI thread, then redraws on the UI thread; fields assigned in
     * doInBackground are read only after onPostExecute has started the UI refresh.
     */
    private final class LoadWordsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // A null result is replaced with an empty list, so the size and loop code in the rest
            // of the activity never sees null.
            entries = DatabaseGateway.getExercises(dayRange, mode, statusRange);
            if (entries == null) entries = new ArrayList<TranslationStatus>();
            pickCurrent();
            // learntIds and doneIds are still empty at this point, so the base weight covers every
            // loaded card.
            totalWeight = sumRemainingWeight();

            for(TranslationStatus status : entries) {

                // Each card's repetitions start at its load-time weight, the same value summed
                // into totalWeight.
                repeatsLeft.put(status.getId(), Math.max(1,maxCValue-status.getStatus().getcValue()));
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loading dialog is dismissed before refreshUi, which reads totalWeight and
            // entries as set in doInBackground.
            showLoading(false);

            refreshUi();
        }
    }
}
