/*
 * Drives the flash-card lessons for a reader that has two saved words, from the lesson settings
 * screen through passive and spelling lessons to card audio, and checks both the screens and the
 * rows a lesson writes to the ts table. setUp saves the words through the reader's JavaScript
 * bridge and then opens the shared database. settings() and lesson() repeat the same navigation
 * from the reader's exercises button, so a test that changes the database and calls them again
 * gets screens built from the new data. stored() reads one exercise row back as a single
 * slash-joined string, so a whole state fits in one assert.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.Host;
import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.activity.reader.WebViewChangerControl;
import org.belrenex.android.activity.widget.FontFitTextView;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J12 lesson settings, J13 flash-card lessons, the lesson part of J11. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

	/**
	 * Filled by the create listener registered in setUp; the last element is the player created
	 * most recently.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Reader reader;
	private SQLiteDatabase db;

	/** Saves "city" and "rain" in the reader. */
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Registered before the reader opens, so players that the reader or a later lesson creates
		// are captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		reader = Host.openFirstArticle();
		// The centre web view exposes a JavaScript interface named "nativeNotifier"; calling its
		// tapItem method reflectively reports a tap on a page item, as the page's script would.
		Object notifier = shadowOf(((WebViewChangerControl) reader.findViewById(R.id.reader_text)).getCenterView())
				.getJavascriptInterface("nativeNotifier");
		// Each item is tapped and the looper settled before the add-word button is pressed, so the
		// translation panel shows that word when it is saved.
		for (String item : new String[] { "item_0_4", "item_0_0" }) {
			ReflectionHelpers.callInstanceMethod(notifier, "tapItem", ReflectionHelpers.ClassParameter.from(String.class, item));
			Host.settle();
			Host.click(reader, R.id.reader_translation_add_word_btn);
		}
		// Opened after the words are saved, through the same helper instance the app uses, so the
		// queries below see what the lesson writes.
		db = VocabDatabaseHelper.getInstance(reader).getWritableDatabase();
	}

	/**
	 * Each call presses the exercises button again and returns the settings activity just started,
	 * not a cached one.
	 */
	private RSSLessonSettingsActivity settings() throws Exception {
		Host.click(reader, R.id.reader_navigation_bar_exersices_btn);
		return Host.next(RSSLessonSettingsActivity.class);
	}

	/**
	 * After the mode button is pressed, the lesson opens with a hint dialog that is dismissed
	 * here, so each caller starts on the first card.
	 */
	private LessonActivity lesson(int modeButton) throws Exception {
		Host.click(settings(), modeButton);
		LessonActivity lesson = Host.next(LessonActivity.class);
		Host.dialog().dismiss(); // the hint of the first lesson
		return lesson;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Tapping the top card reveals the answer buttons; the visibility assert fails before the
	 * click if the requested button has not appeared.
	 */
	private void answer(LessonActivity lesson, int button) throws Exception {
		Host.click(lesson, R.id.CardTopView);
		assertEquals(View.VISIBLE, lesson.findViewById(button).getVisibility());
		Host.click(lesson, button);
	}

	/** Values of the exercise of the word, as the lesson stored them. */
	private String stored(String word, int type) {
		// The row is matched by exercise type and by the word's base form through worddetails, and
		// only the first row is read; the result is st_new, st_c_value, st_view_count and
		// TO_BE_SYNCED joined by slashes, e.g. "0/1/2/1".
		Cursor c = db.rawQuery("select st_new, st_c_value, st_view_count, TO_BE_SYNCED from ts where type=? and lex_id in "
				+ "(select _id from worddetails where b_form=?)", new String[] { String.valueOf(type), word });
		c.moveToFirst();
		String result = c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3);
		c.close();
		return result;
	}

	@Test
	public void theSettingsOfferTodaysWordsInEveryMode() throws Exception {
		RSSLessonSettingsActivity settings = settings();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbLessSettingsToday)).isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLessRgWord).getVisibility());
		for (int id : new int[] { R.id.btnLessSettingsPassive, R.id.btnLessSettingsActive, R.id.btnLessSettingsSpelling }) {
			assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
		}
		Host.click(settings, R.id.btnLessSettingsActive);
		// The active-mode button starts the lesson with TS_MODE 1 in the vocab_bundle.
		assertEquals(1, shadowOf(settings).getNextStartedActivity().getBundleExtra("vocab_bundle").getInt("TS_MODE"));

		// With st_new set on every row, the word-period group is hidden while the passive button
		// is still offered.
		db.execSQL("update ts set st_new=1"); // all learnt: every mode repeats the learnt words
		settings = settings();
		assertEquals(View.GONE, settings.findViewById(R.id.rlLessRgWord).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btnLessSettingsPassive).getVisibility());
	}

	@Test
	public void thePeriodsStartAtTheNewestSavedWord() throws Exception {
		ContentValues v = new ContentValues();
		// Twenty days in milliseconds: 20 * 24 * 3600 * 1000 = 1,728,000,000, subtracted from now.
		v.put("timestamp", System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
		db.update("ts", v, "lex_id in (select _id from worddetails where b_form=?)", new String[] { "rain" });
		LessonActivity today = lesson(R.id.btnLessSettingsPassive);
		// With "rain" moved back twenty days, only "city" falls in today's period, so one word is
		// left.
		assertEquals("1", text(today, R.id.lesson_wordsLeftLabel));
		db.execSQL("update ts set st_new=1 where lex_id in (select _id from worddetails where b_form='city')");
		assertEquals("0", text(lesson(R.id.btnLessSettingsPassive), R.id.lesson_wordsLeftLabel)); // nothing unlearnt today

		// Both words are ten days old, so the today and week choices are hidden and month is the
		// one checked.
		v.put("timestamp", System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		db.update("ts", v, null, null);
		RSSLessonSettingsActivity settings = settings();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbLessSettingsMonth)).isChecked());
		assertEquals(View.GONE, settings.findViewById(R.id.rbLessSettingsToday).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.rbLessSettingsWeek).getVisibility());

		// At sixty days old, the whole period group is hidden.
		v.put("timestamp", System.currentTimeMillis() - 60L * 24 * 3600 * 1000);
		db.update("ts", v, null, null);
		assertEquals(View.GONE, settings().findViewById(R.id.rgLessSettingsPeriod).getVisibility());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aPassiveLessonEndsWhenAllWordsAreLearnt() throws Exception {
		LessonActivity lesson = lesson(R.id.btnLessSettingsPassive);
		assertEquals("city", text(lesson, R.id.CardTopMainText));
		FontFitTextView card = (FontFitTextView) lesson.findViewById(R.id.CardTopMainText);
		// A 600 px exact width with up to 2000 px of height leaves the font-fitting view room for
		// its largest size.
		card.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
		assertEquals(card.getMaxTextSize(), card.getTextSize(), 0.5f); // room enough: the largest size, in pixels
		assertEquals("2", text(lesson, R.id.lesson_wordsLeftLabel));

		answer(lesson, R.id.lesson_iKnowItButton);
		assertEquals("1", text(lesson, R.id.lesson_learntLabel));
		assertEquals("rain", text(lesson, R.id.CardTopMainText));

		answer(lesson, R.id.lesson_wrongButton);
		assertEquals("rain", text(lesson, R.id.CardTopMainText));
		answer(lesson, R.id.lesson_rightButton);
		assertEquals("0/1/2/1", stored("rain", 0));
		// Once both words are learnt, the lesson ends with the well-done toast; "city" was viewed
		// once and "rain" three times, and both rows are marked for sync.
		answer(lesson, R.id.lesson_iKnowItButton);

		assertEquals(lesson.getString(R.string.flashcard_lesson_well_done), ShadowToast.getTextOfLatestToast());
		assertTrue(lesson.isFinishing());
		assertEquals("1/3/1/1", stored("city", 0));
		assertEquals("1/3/3/1", stored("rain", 0));
	}

	@Test
	public void aSpellingIsCheckedAgainstTheBaseForm() throws Exception {
		// The spelling lesson shows the translation and expects the base form typed back; rows of
		// type 2 hold the spelling results.
		LessonActivity lesson = lesson(R.id.btnLessSettingsSpelling);
		assertEquals("gorod", text(lesson, R.id.CardTopMainText));
		Host.click(lesson, R.id.CardTopView);
		EditText input = (EditText) lesson.findViewById(R.id.lesson_fibEditText);
		assertEquals(View.VISIBLE, input.getVisibility());
		// "City" differs from the base form only in case and is still counted right: st_c_value 1,
		// as opposed to 0 for "rein" below.
		input.setText("City");
		// Enter submits the typed answer; settling lets the result be written before the row is
		// read.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertEquals("0/1/1/1", stored("city", 2));

		// Tapping the back of the card moves on to the next word.
		Host.click(lesson, R.id.CardBackView);
		assertEquals("dozhd", text(lesson, R.id.CardTopMainText));
		Host.click(lesson, R.id.CardTopView);
		input.setText("rein");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertEquals("0/0/1/1", stored("rain", 2));
	}

	@Test
	public void theAudioOfTheCardIsPlayed() throws Exception {
		LessonActivity lesson = lesson(R.id.btnLessSettingsPassive);
		// The first child of the card's line slot 4 is clicked to start the audio; the newest
		// player is the one it created.
		ViewGroup slot = (ViewGroup) lesson.findViewById(R.id.lesson_cardLineSlot_4);
		slot.getChildAt(0).performClick();
		Host.settle();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		Host.destroy(lesson);
		// Destroying the lesson takes the player to the END state, so it is released rather than
		// left playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
