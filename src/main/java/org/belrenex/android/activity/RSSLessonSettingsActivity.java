/*
 * Lets the user choose a lesson period (today, last week, last month or all) and whether to use
 * only not-learned words, then starts LessonActivity in one of three modes with those choices.
 * onCreate wires the three mode buttons and seeds dateRange from whichever period radio the layout
 * has checked. Each onResume asks DatabaseGateway which periods and modes have data.
 * setupPeriodOptions then hides empty options and rewires the remaining radios to the focus plates
 * at their new positions, and updateModeVisibility hides modes that have nothing to show.
 * dateRange, showNotLearnt and the three enabled flags are shared state: the radio handlers write
 * them, and startLesson and updateModeVisibility read them.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;
import java.util.Date;

import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.util.Logger;
import org.belrenex.android.model.ActivityType;
import org.belrenex.android.rss.R;

public class RSSLessonSettingsActivity extends BaseActivity {

    /**
     * Period of time.
     */
    private enum PeriodLimit {
        /**
         * Constants run from the narrowest period to the widest; onResume picks the first one
         * whose start has data after it.
         */
        TODAY,
        WEEK,
        MONTH,
        ALL
    }

    /**
     * Kept as fields because updateModeVisibility shows or hides them after each resume and after
     * each click on the word-choice radios.
     */
    private Button passiveButton;
    private Button activeButton;
    private Button spellingButton;
    private RadioGroup periodGroup;
    private RadioGroup wordGroup;

    /**
     * Period limit.
     */
    private Date dateRange;

    /**
     * If true than only unlearned words are included in lesson
     */
    private boolean showNotLearnt = true;

    /**
     * if false than Passive test is hidden
     */
    private boolean passiveEnabled = true;

    /**
     * if false than Active match test is hidden
     */
    private boolean activeEnabled = true;

    /**
     * if false than Spelling test is hidden
     */
    private boolean spellingEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_settings);

        periodGroup = (RadioGroup) findViewById(R.id.rgLessSettingsPeriod);
        wordGroup = (RadioGroup) findViewById(R.id.rgLessSettingsChooseWord);
        activeButton = (Button) findViewById(R.id.btnLessSettingsActive);
        activeButton.setFocusable(false);

        // Seeds dateRange from the radio the layout starts with, so it is non-null before any
        // click; startLesson calls getTime on it.
        int checkedRbtn = periodGroup.getCheckedRadioButtonId();
        if (checkedRbtn == R.id.rbLessSettingsToday) {
            dateRange = RSSLessonSettingsActivity.todayStart();
        } else if (checkedRbtn == R.id.rbLessSettingsWeek) {
            dateRange = RSSLessonSettingsActivity.oneWeekAgo();
        } else if (checkedRbtn == R.id.rbLessSettingsMonth) {
            dateRange = RSSLessonSettingsActivity.oneMonthAgo();
        } else { //All
            // Epoch zero is earlier than any stored timestamp, so no period limit applies.
            dateRange = new Date(0);
        }

        activeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The active, passive and spelling buttons differ only in the mode handed to
                // startLesson.
                ActivityType mode = ActivityType.active;
                startLesson(mode);
            }
        });

        passiveButton = (Button) findViewById(R.id.btnLessSettingsPassive);
        passiveButton.setFocusable(false);
        passiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityType mode = ActivityType.passive;
                startLesson(mode);
            }
        });

        spellingButton = (Button) findViewById(R.id.btnLessSettingsSpelling);
        spellingButton.setFocusable(false);
        spellingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spelling button starts lessons in the fib mode.
                ActivityType mode = ActivityType.fib;
                startLesson(mode);
            }
        });
    }

    private void startLesson(ActivityType mode){
        // Packs the current selection into a bundle under "vocab_bundle". dateRange travels as
        // epoch milliseconds, so the All choice sends 0, and the mode travels as its integer code.
        Intent target = new Intent(getApplication(), LessonActivity.class);
        Bundle b = new Bundle();
        b.putLong("TS_DAY_RANGE", dateRange.getTime());
        b.putBoolean("TS_STATUS_RANGE", showNotLearnt);
        b.putInt("TS_MODE", mode.getCode());
        target.putExtra("vocab_bundle", b);
        startActivity(target);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fires every time the screen becomes visible again, not just on first creation.
        FlurryAgent.onEvent("Lesson Settings Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Lesson Settings Screen");
    }

    @Override
    protected void onResume() {
        // Runs again after returning from a lesson, so the options reflect words learned since the
        // screen was created.
        super.onResume();

        RSSLessonSettingsActivity.PeriodLimit periodTopLimit;
        boolean hasChoise;

        //find top limit
        if (DatabaseGateway.hasTsAfter(RSSLessonSettingsActivity.todayStart())) {
            periodTopLimit = RSSLessonSettingsActivity.PeriodLimit.TODAY;
        } else if (DatabaseGateway.hasTsAfter(RSSLessonSettingsActivity.oneWeekAgo())) {
            periodTopLimit = RSSLessonSettingsActivity.PeriodLimit.WEEK;
        } else if (DatabaseGateway.hasTsAfter(RSSLessonSettingsActivity.oneMonthAgo())) {
            periodTopLimit = RSSLessonSettingsActivity.PeriodLimit.MONTH;
        } else {
            periodTopLimit = RSSLessonSettingsActivity.PeriodLimit.ALL;
        }
        Logger.debug("Period top limit = [" + periodTopLimit + "]");

        //find learned/not learned choice
        hasChoise = DatabaseGateway.hasUnlearned(null);
        Logger.debug("Has not learned words = [" + hasChoise + "]");

        // Must run before updateModeVisibility, because it can force showNotLearnt to false, and
        // the mode visibility depends on that flag.
        setupPeriodOptions(periodTopLimit, hasChoise);


        //update mode availability
        passiveEnabled = DatabaseGateway.hasUnlearned(ActivityType.passive);
        activeEnabled = DatabaseGateway.hasUnlearned(ActivityType.active);
        spellingEnabled = DatabaseGateway.hasUnlearned(ActivityType.fib);
        updateModeVisibility();
    }

    /**
     * Clears hour, minute and second in the default time zone but not milliseconds, so the result
     * keeps the current sub-second part, for example 00:00:00.437.
     */
    private static Date todayStart() {
        Date current = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    /**
     * Subtracts one week and keeps the time of day, so Wednesday 15:20 gives the previous
     * Wednesday 15:20.
     */
    private static Date oneWeekAgo() {
        Date current = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);

        return calendar.getTime();
    }

    /**
     * Calendar clamps the day when the earlier month is shorter, so the 31st steps back to the
     * 30th of a 30-day month.
     */
    private static Date oneMonthAgo() {
        Date current = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        calendar.add(Calendar.MONTH, -1);

        return calendar.getTime();
    }

    /**
     * Shows only the period and word options that have data.
     *
     * @param periodTopLimit Top limit of options
     * @param hasChoise      True if there are not learned words
     */
    private void setupPeriodOptions(RSSLessonSettingsActivity.PeriodLimit periodTopLimit, boolean hasChoise) {
        // These default handlers map the four radios, top to bottom, onto the four focus plates;
        // the switch below replaces some of them when rows are hidden.
        RadioButton rbToday = (RadioButton) findViewById(R.id.rbLessSettingsToday);
        rbToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightPeriodFocus(R.id.ivLessSettingsRgPeriodTopFocus);
                selectToday();
            }
        });

        final RadioButton rbLastWeek = (RadioButton) findViewById(R.id.rbLessSettingsWeek);
        rbLastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightPeriodFocus(R.id.ivLessSettingsRgPeriod2Focus);
                selectWeek();
            }
        });

        final RadioButton rbMonth = (RadioButton) findViewById(R.id.rbLessSettingsMonth);
        rbMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightPeriodFocus(R.id.ivLessSettingsRgPeriod3Focus);
                selectMonth();
            }
        });

        final RadioButton rbAll = (RadioButton) findViewById(R.id.rbLessSettingsAll);
        rbAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightPeriodFocus(R.id.ivLessSettingsRgPeriodBottomFocus);
                selectAll();
            }
        });

        RadioButton rbLearnt = (RadioButton) findViewById(R.id.rbLessSettingsLearnt);
        rbLearnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.VISIBLE);
                findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.GONE);
                showNotLearnt = false;
                updateModeVisibility();
            }
        });

        RadioButton rbNotLearnt = (RadioButton) findViewById(R.id.rbLessSettingsNotLearnt);
        rbNotLearnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.VISIBLE);
                showNotLearnt = true;
                updateModeVisibility();
            }
        });

        // When narrower periods have no data, their rows are hidden and the remaining options move
        // up. The later handlers are replaced so that each one highlights the plate at its new
        // row.
        switch (periodTopLimit) {
            case TODAY:
                // setChecked does not fire the click listener, so the matching select method is
                // called directly to keep dateRange in step with the checked radio.
                rbToday.setChecked(true);
                selectToday();
                break;
            case WEEK:
                rbLastWeek.setChecked(true);
                selectWeek();
                rbToday.setVisibility(View.GONE);
                // Week is now the top row, so its handler highlights the top focus plate; month
                // moves to the second row and all to the third.
                rbLastWeek.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightPeriodFocus(R.id.ivLessSettingsRgPeriodTopFocus);
                        selectWeek();
                    }
                });
                //change from bottom plate to two bottom plate
                findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod3BottomPlate).setVisibility(View.VISIBLE);
                rbMonth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightPeriodFocus(R.id.ivLessSettingsRgPeriod2Focus);
                        selectMonth();
                    }
                });
                rbAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightPeriodFocus(R.id.ivLessSettingsRgPeriod3BottomFocus);
                        selectAll();
                    }
                });
                break;
            case MONTH:
                // Only month and all remain: month highlights the top plate and all uses the
                // second-row bottom plate.
                rbMonth.setChecked(true);
                selectMonth();
                rbToday.setVisibility(View.GONE);
                rbLastWeek.setVisibility(View.GONE);
                //change from bottom plate to two bottom plate
                findViewById(R.id.ivLessSettingsRgPeriod2Focus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod2Plate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod2BottomPlate).setVisibility(View.VISIBLE);

                rbMonth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightPeriodFocus(R.id.ivLessSettingsRgPeriodTopFocus);
                        selectMonth();
                    }
                });
                rbAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightPeriodFocus(R.id.ivLessSettingsRgPeriod2BottomFocus);
                        selectAll();
                    }
                });
                break;
            case ALL:
                // Resets dateRange, because onCreate may have derived it from a radio that is now
                // hidden along with the whole period group.
                dateRange = new Date(0);
                findViewById(R.id.rgLessSettingsPeriod).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodTopPlate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod2Plate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
                findViewById(R.id.ivLessSettingsRgPeriodTopFocus).setVisibility(View.GONE);
                break;
        }

        // With no unlearned words, the not-learned filter is switched off, so the lesson request
        // carries false and updateModeVisibility shows every mode.
        if (!hasChoise) {
            showNotLearnt = false;
            findViewById(R.id.rlLessRgWord).setVisibility(View.GONE);
            findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.GONE);
            findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.GONE);
        }
        // If neither the period group nor the word group is shown, the caption above them is
        // hidden too.
        if (periodTopLimit.equals(RSSLessonSettingsActivity.PeriodLimit.ALL) && !hasChoise) {
            showNotLearnt = false;
            findViewById(R.id.tvLessSettingsLearnedDuring).setVisibility(View.GONE);
        }
    }

    private void selectToday() {
        dateRange = RSSLessonSettingsActivity.todayStart();
    }

    private void selectWeek() {
        dateRange = RSSLessonSettingsActivity.oneWeekAgo();
    }

    private void selectMonth() {
        dateRange = RSSLessonSettingsActivity.oneMonthAgo();
    }

    private void selectAll() {
        // Epoch zero, the same no-limit value onCreate uses for All.
        dateRange = new Date(0);
    }

    private void highlightPeriodFocus(int id) {
        // Hides all six focus images first, so afterwards only the image with the given id is
        // visible, whichever layout variant is active.
        findViewById(R.id.ivLessSettingsRgPeriodTopFocus).setVisibility(View.GONE);
        findViewById(R.id.ivLessSettingsRgPeriod2Focus).setVisibility(View.GONE);
        findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
        findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
        findViewById(R.id.ivLessSettingsRgPeriod2BottomFocus).setVisibility(View.GONE);
        findViewById(R.id.ivLessSettingsRgPeriod3BottomFocus).setVisibility(View.GONE);
        findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Updates visibility of modes.
     */
    private void updateModeVisibility() {
        // A mode is hidden only while the lesson is limited to not-learned words and that mode has
        // none. For example, with passiveEnabled false, passive is hidden under not-learned and
        // shown again after tapping learned.
        if (showNotLearnt && !passiveEnabled) {
            passiveButton.setVisibility(View.GONE);
            findViewById(R.id.tvLessSettingsDescriptionPassiveTest).setVisibility(View.GONE);
        } else {
            passiveButton.setVisibility(View.VISIBLE);
            findViewById(R.id.tvLessSettingsDescriptionPassiveTest).setVisibility(View.VISIBLE);
        }

        if (showNotLearnt && !activeEnabled) {
            activeButton.setVisibility(View.GONE);
            findViewById(R.id.tvLessSettingsDescriptionActiveTest).setVisibility(View.GONE);
        } else {
            activeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.tvLessSettingsDescriptionActiveTest).setVisibility(View.VISIBLE);
        }

        if (showNotLearnt && !spellingEnabled) {
            spellingButton.setVisibility(View.GONE);
            findViewById(R.id.tvLessSettingsDescriptionSpellingTest).setVisibility(View.GONE);
        } else {
            spellingButton.setVisibility(View.VISIBLE);
            findViewById(R.id.tvLessSettingsDescriptionSpellingTest).setVisibility(View.VISIBLE);
        }

    }
}
