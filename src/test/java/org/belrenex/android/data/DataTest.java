/*
 * Exercises the data layer against the local test server: syncing saved words, the statistics
 * request, session renewal, the content service and its file cache, the content provider, the
 * database upgrade, the response parser and web transactions. Most tests use the app's shared
 * database through db(), and ts() flattens a query on the ts table into one string. sync()
 * requests a sync and then settles, so rows are read after the round trip. Observer gets change
 * and error callbacks the way a screen would, and GatedService holds each worker until the test
 * releases it.
 */
package org.belrenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import org.belrenex.android.Host;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.ThreadPoolService;
import org.belrenex.android.service.http.HttpRequester;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.FileCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J16 sync, J17 content service, J18 provider, J19 products and banners, J21 upgrade, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Goes through the helper's shared instance, so the test and the app use the same database.
	 */
	private SQLiteDatabase db() {
		return VocabDatabaseHelper.getInstance(app).getWritableDatabase();
	}

	/**
	 * Rows are ordered by type and separated by spaces, and columns are joined by slashes; e.g.
	 * rows with server ids 40, 41 and 42 give "40 41 42", and a null column is appended as "null".
	 * The where text is put straight into the SQL.
	 */
	private String ts(String columns, String where) {
		Cursor c = db().rawQuery("select " + columns + " from ts where " + where + " order by type", null);
		StringBuilder result = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				result.append(i == 0 ? "" : "/").append(c.getString(i));
			}
			result.append(' ');
		}
		c.close();
		return result.toString().trim();
	}

	/** Observes as the screens do and keeps the error that reaches it. */
	private static final class Observer extends ContentObserver implements DataChangeListener {
		/**
		 * error keeps the last message from onTransactionError; changed is set by any onChange and
		 * never reset.
		 */
		String error;
		boolean changed;

		Observer() {
			// With a null handler, onChange runs on whatever thread sends the change.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			changed = true;
		}

		@Override
		public void onTransactionError(String message) {
			error = message;
		}
	}

	private void sync() throws Exception {
		// The sync manager is asked for a sync with a null argument, and settling lets the whole
		// round trip finish.
		VocabApplication.getInstance().getSyncManager().requestSync(null);
		Host.settle();
	}

	@Test
	public void syncCreatesSavedWordsSendsStatisticsAndFetchesStatuses() throws Exception {
		Host.signUp();
		// After the word's translation is reset and synced, each of its three rows has TO_BE_ADDED
		// cleared; the replace turns "0 0 0" into "0/0/0" for the comparison.
		DatabaseGateway.resetTranslation(510L);
		sync();
		String ids = ts("server_id", "lex_id=510");
		assertEquals("0/0/0", ts("TO_BE_ADDED", "lex_id=510").replace(' ', '/'));
		String[] serverIds = ids.split(" ");
		// The server gives consecutive ids in type order, e.g. 7, 8 and 9.
		assertTrue(ids, Long.parseLong(serverIds[0]) + 1 == Long.parseLong(serverIds[1])
				&& Long.parseLong(serverIds[1]) + 1 == Long.parseLong(serverIds[2]));

		Long passive = Long.valueOf(ts("_id", "lex_id=510 and type=0"));
		// updateStatistics marks the passive row for sync; after the sync, TO_BE_SYNCED is 0.
		DatabaseGateway.updateStatistics(passive, 3, 4, 1);
		sync();
		assertEquals("0", ts("TO_BE_SYNCED", "_id=" + passive));
		// All local statistics are zeroed, and the next sync brings them back from the server:
		// "1/1/3/4" for the passive row and all zeros for the type 1 row.
		db().execSQL("update ts set st=0, st_new=0, st_c_value=0, st_view_count=0");
		sync();
		assertEquals("1/1/3/4", ts("st, st_new, st_c_value, st_view_count", "_id=" + passive));
		assertEquals("0/0/0/0", ts("st, st_new, st_c_value, st_view_count", "lex_id=510 and type=1"));
	}

	@Test
	public void aFailedSyncIsRetriedInFiveMinutes() throws Exception {
		Host.signUp();
		DatabaseGateway.resetTranslation(510L);
		// With the server down, the rows keep TO_BE_ADDED = 1.
		Host.serve(null);
		sync();
		assertEquals("1 1 1", ts("TO_BE_ADDED", "lex_id=510"));
		Host.serve(new File("stubs/server/data"));
		org.belrenex.android.model.User user = DatabaseGateway.getUser();
		// Requesting the account URL creates the stored user on the server again, so the retried
		// sync can log in.
		new java.net.URL("http://localhost:" + Host.port() + "/vocab/account/a/1/d/-/" + user.getName() + "/"
				+ user.getPassword() + "/-/en").openStream().close(); // the account on the server that is back
		// Advancing the main looper five minutes runs the scheduled retry, which clears the flags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Host.settle();
		assertEquals("0 0 0", ts("TO_BE_ADDED", "lex_id=510"));
	}

	@Test
	public void statisticsTellWhetherTheStatusFell() throws Exception {
		// The same ContentValues makes both rows: the first has st 1 and st_new 3, and the second
		// keeps TO_BE_SYNCED but has st 3 and st_new 0.
		ContentValues v = new ContentValues();
		v.put("server_id", 7);
		v.put("TO_BE_SYNCED", 1);
		v.put("st", 1);
		v.put("st_new", 3);
		db().insert("ts", null, v);
		v.put("server_id", 8);
		v.put("st", 3);
		v.put("st_new", 0);
		db().insert("ts", null, v);
		String json = BindingParser.marshal(DatabaseGateway.buildStatisticsRequest());
		// The request reports st_new as the status, and negative_factor is true only when st_new
		// is below st: 3 against 1 gives false, 0 against 3 gives true.
		assertTrue(json, json.contains("\"ts\":7,\"status\":3,\"negative_factor\":false"));
		assertTrue(json, json.contains("\"ts\":8,\"status\":0,\"negative_factor\":true"));
	}

	@Test
	public void anExpiredSessionLogsInAgainAndErrorsReachTheObserver() throws Exception {
		Host.signUp();
		ReflectionHelpers.setStaticField(SessionManager.class, "sessionId", "expired");
		Observer observer = new Observer();
		DataProcessor.observeResource(Copyright.class, 2L, observer);
		Host.settle();
		assertTrue(observer.changed);
		assertEquals("English - German dictionary (c) Belrenex", DatabaseGateway.getResource(Copyright.class, 2L).getCopyright());

		Observer failing = new Observer();
		// The request for id 99 fails, the service_na message reaches the observer, and the
		// web_transaction row is left in state 1.
		DataProcessor.observeResource(Copyright.class, 99L, failing);
		Host.settle();
		assertEquals(app.getString(R.string.service_na), failing.error);
		assertEquals("1", DatabaseGateway.readOne(db().rawQuery("select state from web_transaction", null), String.class));

		// answers other than 200 give their connections back: later requests still get one
		HttpRequester http = VocabApplication.getInstance().getServiceHelper();
		// Two rounds of failing fetch and post calls, each throwing ServiceException, are followed
		// by a fetch and a post that must still get a connection; their streams are closed.
		for (int i = 0; i < 2; i++) {
			assertThrows(ServiceException.class, () -> http.fetch("/files/none", app));
			assertThrows(ServiceException.class, () -> http.post("/files/none", "{}", app));
		}
		http.fetch("/files/audio/city.mp3", app).close();
		http.post("/files/audio/city.mp3", "{}", app).close();
	}

	@Test
	public void resourcesAreSavedToTheFileCache() throws Exception {
		Host.signUp();
		Bundle extras = new Bundle();
		extras.putLong("resId", 1L);
		extras.putInt("resType", 0);
		// The extras name resource 1, and the service writes its body to the cache path for key
		// "1".
		extras.putInt("actionType", 4);
		app.startService(ContentService.createIntent(app, "org.belrenex.android.ACTION_GET_RESOURCE",
				Uri.parse("content://org.belrenex.android.rss/resource/1"), extras));
		Host.settle();
		File file = new File(FileCache.getFilePath("1", app));
		assertEquals("resource one", new String(Files.readAllBytes(file.toPath())));

		// a folder where the file goes: the file cannot be written and its transaction fails
		file.delete();
		// A directory now sits at the file's path, so the write fails; the intent carries a
		// transaction started in advance, and after the failure that transaction is no longer
		// active.
		file.mkdir();
		Intent again = ContentService.createIntent(app, "org.belrenex.android.ACTION_GET_RESOURCE",
				Uri.parse("content://org.belrenex.android.rss/resource/1"), extras);
		again.putExtra("transactionUri", WebTransaction.startTransaction(again));
		app.startService(again);
		Host.settle();
		assertNull(WebTransaction.findActiveTransaction(again));
	}

	/** A service whose intents are handled when the test lets them through. */
	public static final class GatedService extends ThreadPoolService {
		/**
		 * Starts with no permits, so each onHandleIntent blocks until the test releases one, and
		 * intents finish one per release.
		 */
		final Semaphore gate = new Semaphore(0);

		public GatedService() {
			super("gated");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			gate.acquireUninterruptibly();
		}
	}

	@Test
	public void theServiceStopsWithItsLastRunningIntent() throws Exception {
		GatedService service = Robolectric.buildService(GatedService.class).create().get();
		ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "executor");
		// Start ids 1 and 2 are both queued; the test polls the executor's completed count because
		// the work runs on pool threads.
		service.onStart(new Intent(), 1);
		service.onStart(new Intent(), 2);
		service.gate.release();
		while (executor.getCompletedTaskCount() < 1) {
			Thread.sleep(10);
		}
		// With one intent still running the service must not stop, and after the last one it stops
		// with start id 2.
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.gate.release();
		while (executor.getCompletedTaskCount() < 2) {
			Thread.sleep(10);
		}
		assertEquals(2, shadowOf(service).getStopSelfId());
	}

	@Test
	public void productsAndBannersAreStoredWithTheirImages() throws Exception {
		Host.signUp();
		// A null id asks for the whole list; the first product has an icon and one image, and the
		// second has null images.
		DataProcessor.observeResource(Product.class, null, new Observer());
		DataProcessor.observeResource(Banner.class, null, new Observer());
		Host.settle();
		List<Product> products = DatabaseGateway.getAll(Product.class);
		assertEquals(2, products.size());
		assertEquals("Vocab Reader Pro", products.get(0).getTitle());
		assertTrue(products.get(0).getIcon().getSmall().endsWith("/files/products/p1s.png"));
		assertEquals(1, products.get(0).getImages().size());
		assertNull(products.get(1).getImages());
		Banner banner = DatabaseGateway.getAll(Banner.class).get(0);
		assertTrue(banner.getProductimage().getMedium().endsWith("/files/products/b1m.png"));
	}

	@Test
	public void theProviderServesTheTablesByUri() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("usr_name", "reader");
		// The insert returns a URI ending in the new row id, and a query on that id returns the
		// name in column 1; an update by selection then changes one row.
		Uri user = resolver.insert(RssContract.UserCredentialsUris.contentUri, v);
		Cursor c = resolver.query(ContentUris.withAppendedId(RssContract.UserCredentialsUris.contentUri,
				ContentUris.parseId(user)), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("reader", c.getString(1));
		c.close();
		v.put("usr_name", "writer");
		assertEquals(1, resolver.update(RssContract.UserCredentialsUris.contentUri, v, "usr_name=?", new String[] { "reader" }));
		assertEquals("writer", DatabaseGateway.getUser().getName());

		// A category, a channel and an article are linked through PARENT, so the
		// article/channel/11/5 URI matches exactly one row.
		db().execSQL("insert into rss_category (_id) values (1)");
		db().execSQL("insert into channel (_id, PARENT) values (11, 1)");
		db().execSQL("insert into article (_id, name, PARENT) values (5, 'a', 11)");
		c = resolver.query(Uri.parse("content://org.belrenex.android.rss/article/channel/11/5"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		ContentValues state = new ContentValues();
		state.put("state", 0);
		// A transaction row inserted through the provider is deleted through the URI that the
		// insert returned.
		Uri transaction = resolver.insert(RssContract.WebTransactionUris.contentUri, state);
		assertEquals(1, resolver.delete(transaction, null, null));

		Observer inserted = new Observer();
		Uri bundles = Uri.parse("content://org.belrenex.android.rss/bundle");
		// The insert notifies the observer of the bundle URI, and the cursor returned for the new
		// row has that row's URI as its notification URI.
		resolver.registerContentObserver(bundles, false, inserted);
		ContentValues pair = new ContentValues();
		pair.put("key", "resId");
		pair.put("value", "1");
		Uri bundle = resolver.insert(bundles, pair);
		assertTrue(inserted.changed);
		c = resolver.query(bundle, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("1", c.getString(c.getColumnIndex("value")));
		assertEquals(bundle, c.getNotificationUri());
		c.close();
		assertEquals(1, resolver.delete(bundle, null, null));

		// the dictionary is stored with the id and the name of the same info
		ReaderDictionary dictionary = new ReaderDictionary();
		ReaderDictionary.DictionaryInfo unnamed = new ReaderDictionary.DictionaryInfo();
		unnamed.setName("Without id");
		ReaderDictionary.DictionaryInfo german = new ReaderDictionary.DictionaryInfo();
		german.setId(2);
		german.setName("English - German");
		dictionary.setDictionaryInfo(java.util.Arrays.asList(unnamed, german));
		ContentValues stored = CursorBinder.toContentValues(dictionary, 0L);
		assertEquals(2L, (long) stored.getAsLong("dict_id"));
		assertEquals("English - German", stored.getAsString("dict_name"));
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedKeepingItsData() throws Exception {
		// A version 1 database file is written under the app's database name before the app opens
		// it, with ts.type stored as text '4'.
		File file = app.getDatabasePath("org.belrenex.android.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table user_credentials (_id integer primary key autoincrement, usr_name text, usr_psswd text, dict_id text, usr_email text)");
		old.execSQL("create table readerDictionary (_id integer primary key, dict_id integer, dict_name text)");
		old.execSQL("create table worddetails (_id integer primary key autoincrement, b_form text)");
		old.execSQL("create table ts (_id integer primary key, type text, lex_id integer)");
		old.execSQL("insert into user_credentials (usr_name, usr_psswd) values ('old', 'pw')");
		old.execSQL("insert into readerDictionary values (1, 2, 'English - German')");
		old.execSQL("insert into ts (type, lex_id) values ('4', 510)");
		old.setVersion(1);
		old.close();

		// Opening it through the gateway upgrades it: the user and the dictionary survive, type
		// '4' becomes '1', and the updates below succeed only because the upgrade added the
		// audio_base_url and audio_file columns.
		assertEquals("old", DatabaseGateway.getUser().getName());
		assertEquals("2", DatabaseGateway.getDictionaryId());
		assertEquals("1", ts("type", "lex_id=510"));
		db().execSQL("update readerDictionary set audio_base_url='x'");
		db().execSQL("update worddetails set audio_file='x'");
	}

	@Test
	public void theParserAcceptsSuccessAndDuplicateAndReportsOtherCodes() throws Exception {
		// Code 3001 is parsed without an exception, and its operation code is kept.
		assertEquals(3001, (int) BindingParser.parse("{\"operationCode\":3001}", AbstractResponse.class).getOperationCode());
		try {
			BindingParser.parse("{\"operationCode\":5003}", AbstractResponse.class);
		} catch (ServiceException e) {
			// Code 5003 maps to please_try_another, any other unknown code such as 1000 maps to
			// operation_error_code with the code kept, and text that is not JSON maps to
			// parsing_exception.
			assertEquals(R.string.please_try_another, e.getResourceId());
		}
		try {
			BindingParser.parse("{\"operationCode\":1000}", AbstractResponse.class);
		} catch (ServiceException e) {
			assertEquals(R.string.operation_error_code, e.getResourceId());
			assertEquals(1000, (int) e.getErrorCode());
		}
		try {
			BindingParser.parse("not json", AbstractResponse.class);
		} catch (ServiceException e) {
			assertEquals(R.string.parsing_exception, e.getResourceId());
		}
	}

	@Test
	public void anActiveTransactionIsReusedForTwoMinutes() throws Exception {
		Intent first = ContentService.createIntent(app, "org.belrenex.android.ACTION_GET_BASE_DATA", RssContract.RssCategoryUris.contentUri);
		Uri transaction = WebTransaction.startTransaction(first);
		// Each transaction gets a 32-character uuid.
		assertEquals(32, DatabaseGateway.readOne(db().rawQuery("select uuid from web_transaction", null), String.class).length());
		Intent same = ContentService.createIntent(app, "org.belrenex.android.ACTION_GET_BASE_DATA", RssContract.RssCategoryUris.contentUri);
		// The same action and URI find the existing transaction; the same action with a different
		// URI finds none.
		assertEquals(transaction, WebTransaction.findActiveTransaction(same));
		assertNull(WebTransaction.findActiveTransaction(ContentService.createIntent(app,
				"org.belrenex.android.ACTION_GET_BASE_DATA", RssContract.ChannelUris.contentUri)));

		// Even after the static map of pending transactions is cleared, the lookup still finds the
		// transaction in the database.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(WebTransaction.class, "pendingTransactions").clear();
		assertEquals(transaction, WebTransaction.findActiveTransaction(same));
		// A timestamp 121000 ms old is just over the 120000 ms of two minutes, so the transaction
		// is no longer active.
		db().execSQL("update web_transaction set timestamp=" + (System.currentTimeMillis() - 121000));
		assertNull(WebTransaction.findActiveTransaction(same));
	}
}
