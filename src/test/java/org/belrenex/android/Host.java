package org.belrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.activity.RSSArticleSelection;
import org.belrenex.android.activity.RSSCategorySelection;
import org.belrenex.android.activity.RSSChannelActivity;
import org.belrenex.android.activity.SelectDictionaryActivity;
import org.belrenex.android.activity.StartActivity;
import org.belrenex.android.activity.TermsActivity;
import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.data.BillingObserverRegistry;
import org.belrenex.android.data.WebTransaction;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.session.SessionManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;

/**
 * The host's part of a device under Robolectric: the content server stand-in,
 * a fresh process state for each run, started services delivered, background
 * tasks and the main looper run until nothing is pending.
 */
public final class Host {

	/**
	 * Static so that the server outlives a single test. It starts again only when none is running
	 * or serve() changed the data.
	 */
	private static ContentServer server;
	/**
	 * Set by serve(), so that the next setUp goes back to the default data folder.
	 */
	private static boolean otherData;
	private static PausedExecutorService background;
	private static Activity current;
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** Starts the server stand-in once and gives the app a fresh process state. */
	public static void setUp() throws Exception {
		controllers.clear();
		current = null;
		if (server == null || otherData) {
			stopServer();
			otherData = false;
			try {
				server = ContentServer.start(port(), new File("stubs/server/data"));
			} catch (BindException alreadyRunning) {
				// started by an earlier sandbox of this run
			}
		}
		// Reset so each test starts from the static state a new process would have.
		ReflectionHelpers.setStaticField(VocabDatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(SessionManager.class, "sessionId", null);
		ReflectionHelpers.setStaticField(org.belrenex.android.util.GoogleAnalyticsTracker.class, "instance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(WebTransaction.class, "pendingTransactions").clear();
		ReflectionHelpers.<Set<?>>getStaticField(MarketBillingService.class, "purchased").clear();
		BillingObserverRegistry.unregisterObserver(null);
		background = new PausedExecutorService();
		// AsyncTasks wait on the paused executor until settle() runs them.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every media file reports a duration of 600000 ms, which is 10 minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	public static int port() {
		return Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.http_port));
	}

	private static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs started services, background tasks and the main looper until all is done. */
	public static void settle() throws Exception {
		// Stops when a round runs no background task and starts no service. After 100 rounds it
		// returns quietly, even if work is still pending.
		for (int round = 0; round < 100; round++) {
			runMainLooper();
			boolean busy = background.runAll() > 0;
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				deliver(intent);
				busy = true;
			}
			runMainLooper();
			if (!busy) {
				return;
			}
		}
	}

	private static void deliver(Intent intent) throws InterruptedException {
		// the steps of ServiceController create() and startCommand() without their unbounded looper run
		ContentService service = Robolectric.buildService(ContentService.class, intent).get();
		service.onCreate();
		service.onStartCommand(intent, 0, 1);
		ExecutorService executor = ReflectionHelpers.getField(service, "executor");
		executor.shutdown();
		executor.awaitTermination(60, TimeUnit.SECONDS);
	}

	/**
	 * Runs the main looper for up to two seconds of the device's time: posted
	 * work and animations end, while a button that blinks for ever does not
	 * hold it up.
	 */
	private static void runMainLooper() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + 2000;
		long next;
		// A zero next-task time means the queue is empty. runOneTask moves the clock forward to
		// each task's time.
		while ((next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
			looper.runOneTask();
		}
	}

	/** Opens an activity as the system would and lets it load. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// The previous activity is paused and stopped as the system would do, unless it is
		// finishing.
		if (current != null && !current.isFinishing()) {
			controllers.get(current).pause().stop();
		}
		// the steps of ActivityController.setup() without its unbounded run of the main looper,
		// which a button that blinks for ever would never let end
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start()
				.postCreate(null).resume().postResume();
		// An activity that finished during its start is never attached to a window.
		if (!controller.get().isFinishing()) {
			ReflectionHelpers.setField(Activity.class, controller.get(), "mDecor", controller.get().getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).runPaused(
					() -> ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "makeVisible"));
		}
		controllers.put(controller.get(), controller);
		current = controller.get();
		settle();
		return controller.get();
	}

	/** The user leaves the activity and comes back to it. */
	public static void restart(Activity activity) throws Exception {
		// Only the current activity still needs stopping; open() has already stopped the others.
		if (activity == current) {
			controllers.get(activity).pause().stop();
		}
		controllers.get(activity).restart().start().resume();
		current = activity;
		settle();
	}

	/** The user leaves the activity and the system destroys it. */
	public static void destroy(Activity activity) {
		// current is left unchanged.
		controllers.get(activity).pause().stop().destroy();
	}

	/** Serves another data folder, or none when null. */
	public static void serve(File data) throws Exception {
		// With null data no server runs, so every request fails.
		stopServer();
		otherData = true;
		if (data != null) {
			server = ContentServer.start(port(), data);
		}
	}

	/** Opens the activity that was started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Takes the most recently started activity off the queue; anything else fails the test.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return open(expected, intent);
	}

	/** The dialog shown last. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of the dialog shown last, then lets the app work. */
	public static void clickInDialog(int id) throws Exception {
		dialog().findViewById(id).performClick();
		settle();
	}

	/** Clicks a view of the activity, then lets the app work. */
	public static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * A new user as the app takes one on: launcher, dictionary selection,
	 * terms accepted; returns the category screen that opens.
	 */
	public static RSSCategorySelection signUp() throws Exception {
		launch();
		SelectDictionaryActivity select = next(SelectDictionaryActivity.class);
		shadowOf((ListView) select.findViewById(R.id.lvLanguageList)).performItemClick(0);
		clickInDialog(R.id.btnPlainOk);
		TermsActivity terms = next(TermsActivity.class);
		click(terms, R.id.btnAccept);
		return next(RSSCategorySelection.class);
	}

	/** Whether the app logged a message that contains the text. */
	public static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Log items with no message are skipped.
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Signs up and opens the newest article of the World channel in the reader. */
	public static Reader openFirstArticle() throws Exception {
		android.app.Activity screen = signUp();
		shadowOf((ListView) screen.findViewById(R.id.lvCategorySelectionList)).performItemClick(0);
		screen = next(RSSChannelActivity.class);
		// Position 1 is the World channel in the served data.
		shadowOf((ListView) screen.findViewById(R.id.lvChannelSelectionList)).performItemClick(1);
		screen = next(RSSArticleSelection.class);
		shadowOf((ListView) screen.findViewById(R.id.lvArticleSelectionList)).performItemClick(0);
		return next(Reader.class);
	}

	/** The app from its launcher. */
	public static StartActivity launch() throws Exception {
		return open(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
	}
}
