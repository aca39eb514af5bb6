/*
 * Records the work an intent asks for as a web_transaction row, with each of its extras saved as a
 * bundle row pointing at that row's id. Every method derives the same id from the intent's action,
 * its extra values and its data URI, so a repeated intent maps to the row its first start created.
 * A static map, guarded by lock, caches started transactions so findActiveTransaction can often
 * answer without a query. A transaction counts as active for 120000 ms while its state is 0.
 * endTransaction deletes its rows, failTransaction marks the row with state 1, and a later lookup
 * deletes failed or expired rows.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.util.Logger;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.provider.VocabDatabaseHelper;

public class WebTransaction {

	/**
	 * Serves only as a monitor object for the pending map and the insert block.
	 */
	private static final int[] lock = new int[] {};

	/**
	 * Maps the MD5 id to its start time and URI. A later start with the same id replaces the
	 * earlier entry.
	 */
	private final static Map<String, PendingTransaction> pendingTransactions = new HashMap<String, PendingTransaction>();

	public static Uri startTransaction(final Intent intent) {
		final VocabApplication app = VocabApplication.getInstance();
		final ContentResolver cr = app.getContentResolver();
		final String id = calculateId(intent);
		Logger.debug("TransactionId = [" + id + "]");
		final Date now = new Date();

		return VocabDatabaseHelper.getInstance(app).runInTransaction(
				new DatabaseCallback<Uri>() {

					@Override
					public Uri execute(SQLiteDatabase db) {
						synchronized (lock) {
							ContentValues trValue = new ContentValues();
							trValue.put("uuid", id);
							trValue.put("state", 0);
							trValue.put("timestamp", now.getTime());
							trValue.put("action", intent.getAction());
							long trId = db.insert("web_transaction", null,
									trValue);
							// Values are stored as strings, so the saved extras lose their
							// original types.
							Bundle bundle = intent.getExtras();
							if (bundle != null) {
								for (String key : bundle.keySet()) {
									ContentValues bundleValue = new ContentValues();
									bundleValue.put("key", key);
									bundleValue.put("value",
											bundle.get(key).toString());
									bundleValue.put("tr_id", trId);
									db.insert("bundle", null, bundleValue);
								}
							}
							// The returned URI is the provider's web_transaction content URI with
							// the new row id appended. Callers pass it back as the transactionUri
							// extra.
							Uri result = ContentUris.withAppendedId(
									RssContract.WebTransactionUris.contentUri, trId);
							pendingTransactions.put(id,
									new PendingTransaction(now.getTime(),
											result));
							return result;
						}
					}
				});
	}

	private static String calculateId(final Intent intent) {
		StringBuilder result = new StringBuilder(intent.getAction());
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Sorting the keys makes the id independent of the order the extras were added in.
			// Only the values are appended, not the key names.
			SortedSet<String> keys = new TreeSet<String>(bundle.keySet());
			for (String arg : keys) {
				if (arg.equals("actionType")) {
					continue;
				}

				// Skipping transactionUri, and actionType above, keeps the id equal before and
				// after those extras are attached to the intent.
				if (arg.equals("transactionUri")) {
					continue;
				}

				result.append(bundle.get(arg).toString());
			}
		}
		Uri uri = intent.getData();
		if (uri != null) {
			result.append(uri.toString());
		}

		return md5(result.toString());
	}

	private static String md5(final String string) {
		try {
			MessageDigest digest = MessageDigest
					.getInstance("MD5");

			// getBytes() uses the platform default charset.
			digest.update(string.getBytes());

			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as
				// "ff". The result is always 32 lowercase hex characters.
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			}

			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Logger.logThrowable(e);
		}

		throw new RuntimeException();
	}

	public static void failTransaction(final Intent intent, String errMsg) {
		final VocabApplication app = VocabApplication.getInstance();
		final ContentResolver cr = app.getContentResolver();

		final String id = calculateId(intent);
		Logger.debug("WebTransactio.afterMethodEnd Calculated id = " + id);

		synchronized (lock) {
			pendingTransactions.remove(id);
		}

		// The row is left in place with state 1. findActiveTransaction then treats it as inactive
		// and deletes it.
		Uri uri = intent.getParcelableExtra("transactionUri");
		if (uri == null) {
			Logger.debug("Transaction ["
					+ intent.getAction()
					+ "] don't have transaction id in extras, can't use error reporting");
		} else {
			ContentValues value = new ContentValues();
			value.put("state", 1);
			value.put("msg", errMsg);
			app.getContentResolver().update(uri, value, null, null);
		}
	}

	public static void endTransaction(final Intent intent) {
		final VocabApplication app = VocabApplication.getInstance();
		final ContentResolver cr = app.getContentResolver();

		final String id = calculateId(intent);
		Logger.debug("WebTransactio.afterMethodEnd Calculated id = " + id);

		synchronized (lock) {
			pendingTransactions.remove(id);
		}

		VocabDatabaseHelper.getInstance(app).runInTransaction(
				new DatabaseCallback<Object>() {

					@Override
					public Object execute(SQLiteDatabase db) {
						Cursor cursor = db.query("web_transaction",
								new String[] { "_id" }, "uuid='" + id + "'",
								null, null, null, null);
						try {
							// Only the first row matching the id is removed. Its bundle rows are
							// deleted before the transaction row.
							if (cursor.moveToFirst()) {
								Long trId = cursor.getLong(0);
								int bundlesdeleted = db.delete("bundle",
										"tr_id= ?",
										new String[] { String.valueOf(trId) });
								Logger.debug("[" + bundlesdeleted
										+ "] bundles deleted");
								db.delete("web_transaction", "_id=" + trId,
										null);
								// Tells observers of that row's URI that it is gone.
								cr.notifyChange(ContentUris.withAppendedId(
										RssContract.WebTransactionUris.contentUri, trId),
										null);
							}
						} finally {
							cursor.close();
						}

						return null;
					}
				});
	}

	public static Uri findActiveTransaction(final Intent intent) {
		final VocabApplication app = VocabApplication.getInstance();

		final String id = calculateId(intent);
		final Date now = new Date();

		// A transaction stays active for two minutes after it was started
		synchronized (lock) {
			PendingTransaction pendingTransaction = pendingTransactions.get(id);
			// With a start at 1000 ms, the entry is reused through 120999 ms and not at 121000. An
			// expired entry is not removed and falls through to the database check.
			if (pendingTransaction != null
					&& pendingTransaction.getTimestamp() + 120000L > now
							.getTime()) {
				return pendingTransaction.getUri();
			}
		}

		return VocabDatabaseHelper.getInstance(app).runInTransaction(
				new DatabaseCallback<Uri>() {

					@Override
					public Uri execute(SQLiteDatabase db) {
						Uri result = null;
						Cursor cursor = db.query("web_transaction",
								new String[] { "_id", "timestamp", "state" },
								"uuid='" + id + "'", null, null, null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									Long trId = cursor.getLong(0);
									Long date = cursor.getLong(1);
									Integer state = cursor.getInt(2);
									// A row with state 0 started within the last 120000 ms is
									// still active. Any other matching row is deleted together
									// with its bundles, and null is returned.
									if (state == 0
											&& date + 120000L > now.getTime()) {
										result = ContentUris.withAppendedId(
												RssContract.WebTransactionUris.contentUri,
												trId);
									} else {
										int bundlesdeleted = db.delete(
												"bundle",
												"tr_id= ?",
												new String[] { String
														.valueOf(trId) });
										Logger.debug("[" + bundlesdeleted
												+ "] bundles deleted");
										db.delete("web_transaction", "_id="
												+ trId, null);
									}
								}
							} finally {
								cursor.close();
							}
						}
						// Null when no row matches or when the row was stale and deleted.
						return result;
					}
				});
	}
}
