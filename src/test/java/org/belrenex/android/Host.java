package org.belrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.activity.StartActivity;
import org.belrenex.android.data.BillingObserverRegistry;
import org.belrenex.android.data.WebTransaction;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.session.SessionManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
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

	private static ContentServer server;
	private static boolean otherData;
	private static PausedExecutorService background;
	private static Activity current;
	private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<Activity, ActivityController<?>>();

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
		ReflectionHelpers.setStaticField(VocabDatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(SessionManager.class, "sessionId", null);
		ReflectionHelpers.setStaticField(org.belrenex.android.util.GoogleAnalyticsTracker.class, "instance", null);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(WebTransaction.class, "pendingTransactions").clear();
		ReflectionHelpers.<java.util.Set<?>>getStaticField(MarketBillingService.class, "purchased").clear();
		BillingObserverRegistry.unregisterObserver(null);
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
	}

	public static int port() {
		return Integer.parseInt(RuntimeEnvironment.getApplication().getString(org.belrenex.android.rss.R.string.http_port));
	}

	private static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs started services, background tasks and the main looper until all is done. */
	public static void settle() throws Exception {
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
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = android.os.SystemClock.uptimeMillis() + 2000;
		long next;
		while ((next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
			looper.runOneTask();
		}
	}

	/** Opens an activity as the system would and lets it load. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		if (current != null && !current.isFinishing()) {
			controllers.get(current).pause().stop();
		}
		// the steps of ActivityController.setup() without its unbounded run of the main looper,
		// which a button that blinks for ever would never let end
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start()
				.postCreate(null).resume().postResume();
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
		if (activity == current) {
			controllers.get(activity).pause().stop();
		}
		controllers.get(activity).restart().start().resume();
		current = activity;
		settle();
	}

	/** Serves another data folder, or none when null. */
	public static void serve(File data) throws Exception {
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
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return open(expected, intent);
	}

	/** The dialog shown last. */
	public static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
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
	public static org.belrenex.android.activity.RSSCategorySelection signUp() throws Exception {
		launch();
		org.belrenex.android.activity.SelectDictionaryActivity select = next(org.belrenex.android.activity.SelectDictionaryActivity.class);
		shadowOf((android.widget.ListView) select.findViewById(org.belrenex.android.rss.R.id.lvLanguageList)).performItemClick(0);
		clickInDialog(org.belrenex.android.rss.R.id.btnPlainOk);
		org.belrenex.android.activity.TermsActivity terms = next(org.belrenex.android.activity.TermsActivity.class);
		click(terms, org.belrenex.android.rss.R.id.btnAccept);
		return next(org.belrenex.android.activity.RSSCategorySelection.class);
	}

	/** Whether the app logged a message that contains the text. */
	public static boolean logged(String text) {
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Signs up and opens the newest article of the World channel in the reader. */
	public static org.belrenex.android.activity.reader.Reader openFirstArticle() throws Exception {
		android.app.Activity screen = signUp();
		shadowOf((android.widget.ListView) screen.findViewById(org.belrenex.android.rss.R.id.lvCategorySelectionList)).performItemClick(0);
		screen = next(org.belrenex.android.activity.RSSChannelActivity.class);
		shadowOf((android.widget.ListView) screen.findViewById(org.belrenex.android.rss.R.id.lvChannelSelectionList)).performItemClick(1);
		screen = next(org.belrenex.android.activity.RSSArticleSelection.class);
		shadowOf((android.widget.ListView) screen.findViewById(org.belrenex.android.rss.R.id.lvArticleSelectionList)).performItemClick(0);
		return next(org.belrenex.android.activity.reader.Reader.class);
	}

	/** The app from its launcher. */
	public static StartActivity launch() throws Exception {
		return open(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
	}
}
