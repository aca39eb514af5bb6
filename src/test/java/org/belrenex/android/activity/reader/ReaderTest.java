package org.belrenex.android.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.Host;
import org.belrenex.android.activity.effects.HorizontalFlipper;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.FontSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J8 reading, J9 modes and dictionary, J10 saving a word, J11 word audio. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Reader reader;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		reader = Host.openFirstArticle();
	}

	private WebViewChangerControl pages() {
		return (WebViewChangerControl) reader.findViewById(R.id.reader_text);
	}

	/**
	 * The reader renders each page with loadDataWithBaseURL, so the data of the last such call is
	 * the page's HTML.
	 */
	private static String html(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The reader's JavaScript reports a tap on an item of the shown page. */
	private void tap(String htmlId) throws Exception {
		Object notifier = shadowOf(pages().getCenterView()).getJavascriptInterface("nativeNotifier");
		ReflectionHelpers.callInstanceMethod(notifier, "tapItem", ReflectionHelpers.ClassParameter.from(String.class, htmlId));
		Host.settle();
	}

	private HorizontalFlipper translations() {
		return (HorizontalFlipper) reader.findViewById(R.id.reader_translation_flipper);
	}

	private String translation(int page) {
		// Each flipper page is a ViewGroup whose first child is the TextView holding that
		// translation.
		return ((TextView) ((ViewGroup) translations().getChildAt(page)).getChildAt(0)).getText().toString();
	}

	private String selected() {
		// Selection is made by loading a javascript:selectItemByTap URL, so the last loaded URL
		// names the selected item.
		return shadowOf(pages().getCenterView()).getLastLoadedUrl();
	}

	private void chooseMode(int item) throws Exception {
		// Clicks options-menu item 4, then the given position in the alert dialog it opens;
		// positions 0, 1 and 2 are the modes used in the test below.
		shadowOf(reader).clickMenuItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.settle();
	}

	@Test
	public void theArticleIsShownPageByPageAndWordsAreSelected() throws Exception {
		assertEquals("Rain in the city", ((TextView) reader.findViewById(R.id.reader_navigation_bar_name)).getText().toString());
		assertNotNull(Host.dialog().findViewById(R.id.ivHintImage));
		String first = html(pages().getCenterView());
		assertTrue(first, first.contains(">Rain</span>") && first.contains("id=\"item_0_0\""));
		assertTrue(html(pages().getRightView()).contains(">People</span>"));
		// Pages are rendered with a 12pt font size.
		assertTrue(first.contains("font-size:12pt"));

		tap("item_0_0"); // "Rain"
		assertEquals("javascript:selectItemByTap(\"item_0_0\")", selected());
		assertTrue(translation(0), translation(0).contains("dozhd"));
		// The right and left D-pad keys move the selection to the neighbouring item id and back.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("javascript:selectItemByTap(\"item_0_1\")", selected());
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("javascript:selectItemByTap(\"item_0_0\")", selected());

		// a swipe to the next page, then a tap while the page still snaps into place
		WebView center = pages().getCenterView();
		int width = pages().getWidth();
		// Down near the right edge, a move to the middle and up near the left edge make a leftward
		// swipe; a second down and up in the middle taps while the page is still snapping.
		touch(center, MotionEvent.ACTION_DOWN, width - 10);
		touch(center, MotionEvent.ACTION_MOVE, width / 2);
		touch(center, MotionEvent.ACTION_UP, 10);
		touch(center, MotionEvent.ACTION_DOWN, width / 2);
		touch(center, MotionEvent.ACTION_UP, width / 2);
		// The clock is advanced five seconds before computeScroll runs, so the scroll completes
		// and the next page becomes the centre view.
		SystemClock.sleep(5000);
		pages().computeScroll();
		pages().computeScroll();
		assertTrue(html(pages().getCenterView()).contains(">People</span>"));

		Host.click(reader, R.id.browser_btn);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The browser button opens the article's own HTML file on the local server.
		assertEquals("http://localhost:" + Host.port() + "/files/articles/102.html", browser.getDataString());
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// A single event at y = 100 with equal down and event times; the caller sets only the
		// action and x.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	@Test
	public void aWordOfSeveralTranslationsIsBrowsedAndExpanded() throws Exception {
		assertTrue(html(pages().getCenterView()).contains("class=\"inDictionary\">city"));
		tap("item_1_2"); // "bank" of "The river bank is high."
		// A word with two translations gives two flipper pages; the details button then adds the
		// definition to page 0.
		assertEquals(2, translations().getChildCount());
		assertTrue(translation(0), translation(0).contains("bank") && !translation(0).contains("definition"));
		assertTrue(translation(1), translation(1).contains("bereg"));
		Host.click(reader, R.id.reader_translation_details_btn);
		assertTrue(translation(0), translation(0).contains("definition of bank"));

		// Moving to the last page shows the left arrow and makes the right arrow invisible.
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_translation_arrow_right).getVisibility());
		Host.click(reader, R.id.reader_translation_arrow_right);
		assertEquals(1, translations().getCurrentPage());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_translation_arrow_left).getVisibility());
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.reader_translation_arrow_right).getVisibility());

		// word details that could not be read
		assertEquals("noun\n1. Could not parse response", FontSettings.formatHeadline(null, 1).toString());
		assertEquals("noun\n2. Could not parse response", FontSettings.formatDetailsWithDefinitions(null, 2).toString());
		assertEquals("bank noun\nCould not parse response", FontSettings.formatFullDetails("bank", null).toString());
	}

	@Test
	public void theModesColourTheWordsAndASavedWordIsNotLearned() throws Exception {
		tap("item_0_4"); // "city"
		Host.click(reader, R.id.reader_translation_add_word_btn);
		// Saving a word shows a long toast and starts an animation on the exercises button.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertNotNull(reader.findViewById(R.id.reader_navigation_bar_exersices_btn).getAnimation());
		// saved again: the word keeps what was learnt of it
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(reader).getWritableDatabase();
		// With st_c_value set to 2 on the word's rows, saving it again leaves three rows still at
		// 2, so a repeated save does not reset them.
		db.execSQL("update ts set st_c_value=2 where lex_id=510");
		Host.click(reader, R.id.reader_translation_add_word_btn);
		assertEquals(3, DatabaseUtils.longForQuery(db, "select count(*) from ts where lex_id=510 and st_c_value=2", null));

		// Mode 1 marks the saved word notLearned on both the centre and right pages and drops the
		// inDictionary class; mode 0 removes the marking, and mode 2 brings inDictionary back.
		chooseMode(1);
		String knowledge = html(pages().getCenterView());
		assertTrue(knowledge, knowledge.contains("class=\"notLearned\">city"));
		assertFalse(knowledge.contains("inDictionary"));
		String secondPage = html(pages().getRightView());
		assertTrue(secondPage, secondPage.contains("class=\"notLearned\">house"));

		chooseMode(0);
		assertFalse(html(pages().getCenterView()).contains("class=\"notLearned\""));

		chooseMode(2);
		assertTrue(html(pages().getCenterView()).contains("class=\"inDictionary\">city"));
	}

	@Test
	public void aReaderLeftBeforeItsTextArrivesShowsNothingAndAnExpiredArticleCloses() throws Exception {
		// A second reader is built through a controller so that it can be stopped before its text
		// arrives.
		Intent intent = new Intent(reader, Reader.class);
		Bundle extras = new Bundle();
		extras.putLong("bookChapterId", 1L); // the older article of the channel, its text not yet fetched
		intent.putExtra("vocab_bundle", extras);
		ActivityController<Reader> controller = Robolectric.buildActivity(Reader.class, intent).create().start();
		// Host's static paused executor runs background work only when runAll is called; each
		// runAll is followed by idling the main looper so the results are delivered in order.
		PausedExecutorService background = ReflectionHelpers.getStaticField(Host.class, "background");
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle(); // the text is asked for
		shadowOf(controller.get()).clickMenuItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // knowledge mode before the text
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The reader is stopped before the text's answer is settled, and the page must stay empty.
		controller.stop();
		Host.settle(); // the text arrives after the user left
		WebView page = ((WebViewChangerControl) controller.get().findViewById(R.id.reader_text)).getCenterView();
		assertNull(shadowOf(page).getLastLoadDataWithBaseURL());

		// With bookChapterId 999 the reader finishes straight away and shows the long out-of-date
		// toast.
		extras.putLong("bookChapterId", 999L);
		assertTrue(Host.open(Reader.class, intent).isFinishing());
		assertEquals(reader.getString(R.string.article_out_of_date_text), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void theCopyrightOfTheDictionaryIsShown() throws Exception {
		Host.click(reader, R.id.reader_help_btn);
		assertEquals("English - Russian dictionary (c) Belrenex",
				((TextView) Host.dialog().findViewById(R.id.tvHintContentCopyright)).getText().toString());
	}

	@Test
	public void theAudioOfAWordIsDownloadedOnceThenPlayed() throws Exception {
		tap("item_0_4"); // "city"
		ShadowLog.clear();
		Host.click(reader, R.id.reader_translation_play_btn);
		// The audio URL is built from the server port and the word, and the cached file path is
		// derived from that URL.
		String url = "http://localhost:" + Host.port() + "/files/audio/city.mp3";
		assertTrue(Host.logged("GET " + url));
		assertTrue(new File(FileCache.getFilePath(url, reader)).exists());
		assertTrue(players.get(players.size() - 1).isPlaying());

		// The second play finds the cached file, so no GET is logged.
		ShadowLog.clear();
		Host.click(reader, R.id.reader_translation_play_btn);
		assertFalse(Host.logged("GET " + url));
		assertTrue(players.get(players.size() - 1).isPlaying());

		// the cached file is gone by the time the play comes: the button lets the user try again
		reader.findViewById(R.id.reader_translation_play_btn).performClick();
		new File(FileCache.getFilePath(url, reader)).delete();
		Host.settle();
		assertTrue(reader.findViewById(R.id.reader_translation_play_btn).isEnabled());

		// the player fails before it plays: the button lets the user try again
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, -1));
		Host.click(reader, R.id.reader_translation_play_btn);
		assertFalse(reader.findViewById(R.id.reader_translation_play_btn).isEnabled());
		shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.settle();
		assertTrue(reader.findViewById(R.id.reader_translation_play_btn).isEnabled());
	}
}
