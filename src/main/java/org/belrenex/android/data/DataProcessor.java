/*
 * Connects UI content observers, the background ContentService and the local SQLite database. On
 * the request side, observeUri, updateUri, postBundle and observeFile register the caller's
 * observer. Each then either notifies at once from stored data or sends a service intent wrapped
 * in a WebTransaction, which is not resent while an equal one is active. On the reply side,
 * handleReceived, handleUpdateReceived, saveFile and dispatchIntent take the returned intent,
 * write results in one database transaction, call notifyChange on the resource URI and end the web
 * transaction; failTransaction records errors instead. TransactionObserver watches the transaction
 * row and passes failure or success on to the caller's observer.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.model.Article;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TextContent.Section;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.RssUriMatcher;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;

/**
 * The bridge/Adapter for service and local database.
 */
public class DataProcessor
{

	/**
	 * Starts a create request for a TS or TS-statistics URI; any other URI throws
	 * IllegalArgumentException before a transaction starts. A caller-supplied bundle is reused and
	 * its actionType is overwritten with 1. The observer is passed with useTransactionObserver
	 * true, so it also gets onChange(false) through TransactionObserver when the transaction row
	 * is gone.
	 */
	public static void postBundle(Bundle bundle, Uri uri,
			ContentObserver observer)
	{
		Logger.info("Starting postBunble: " + uri);
		VocabApplication app = VocabApplication.getInstance();
		RssUriMatcher uriManager = RssUriMatcher.getInstance();

		Intent intent;
		Bundle params = bundle != null ? bundle : new Bundle();
		params.putInt("actionType", 1);

		switch (uriManager.match(uri))
		{
		case RssUriMatcher.TS_ID: // TS
			intent = ContentService.createIntent(app,
					"org.belrenex.android.ACTION_CREATE_TS", uri, params);
			break;
		case RssUriMatcher.STAT_REQUEST_ID: // TS statistics
			intent = ContentService.createIntent(app,
					"org.belrenex.android.ACTION_SAVE_TS_STATISTICS", uri, params);
			break;
		default:
			throw new IllegalArgumentException("Uri " + uri.getPath()
					+ " is not supported for creation!");
		}

		startTransaction(intent, observer, true);
	}

	/**
	 * Handles service replies for TS and statistics URIs, which store nothing locally, by just
	 * ending their transaction; other URIs throw.
	 */
	public static void dispatchIntent(Intent intent)
	{
		RssUriMatcher uriManager = RssUriMatcher.getInstance();

		Uri uri = intent.getData();
		switch (uriManager.match(uri))
		{
		case RssUriMatcher.TS_ID:
		case RssUriMatcher.STAT_REQUEST_ID:
			finishTransaction(intent);
			break;
		default:
			throw new IllegalArgumentException("Uri " + uri.getPath()
					+ " is not supported for creation!");
		}
	}

	/**
	 * Observes particular resource and loads it from cloud if needed. This call
	 * may result in a service start.
	 */
	public static void observeResource(Class<? extends Object> aResourceClass,
			Long aResId, ContentObserver aObserver)
	{
		RssUriMatcher uriManager = RssUriMatcher.getInstance();

		// The class maps to its collection URI; a non-null id is appended as a path segment, e.g.
		// id 42 gives .../42, while null observes the whole collection.
		Uri uri = uriManager.getUriForClass(aResourceClass);
		if (aResId != null)
			uri = ContentUris.withAppendedId(uri, aResId);

		observeUri(uri, aObserver);
	}

	/**
	 * Notifies the observer if the resource is already stored, otherwise
	 * requests it from the service.
	 */
	public static void observeUri(Uri uri, ContentObserver aObserver)
	{
		// The observer is registered with notifyForDescendants true before the existence check, so
		// both the NotifyTask notification and a later service result reach it.
		ContentResolver contentResolver = VocabApplication.getInstance().getContentResolver();

		if (null != contentResolver && null != aObserver)
		{
			contentResolver.registerContentObserver(uri, true, aObserver);
		}

		// A null resolver skips the database check and always goes to the service.
		if (null != contentResolver && DatabaseGateway.exists(uri))
		{
			Logger.info("Resource is found in DB: " + uri);
			new NotifyTask().execute(uri);
		}
		else
		{
			// Fetch requests carry actionType 0; updateUri sends the same action with 3.
			String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
			Logger.info("starting action: " + uri);
			Intent intentToSend = ContentService.createIntent(
					VocabApplication.getInstance(), action, uri);
			intentToSend.putExtra("actionType", 0);
			// With useTransactionObserver false, success reaches the observer only through
			// notifyChange on this URI; failures still arrive through TransactionObserver.
			startTransaction(intentToSend, aObserver, false);
		}
	}

	/**
	 * Unlike observeUri, this always asks the service, whatever the database already holds.
	 */
	public static void updateUri(Uri uri, ContentObserver aObserver)
	{

		ContentResolver contentResolver = VocabApplication.getInstance().getContentResolver();

		if (null != contentResolver && null != aObserver)
		{
			contentResolver.registerContentObserver(uri, true, aObserver);
		}
		Bundle apiParams = new Bundle();
		apiParams.putInt("actionType", 3);
		String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
		Logger.info("starting update for action: " + uri);
		Intent intentToSend = ContentService.createIntent(
				VocabApplication.getInstance(), action, uri);
		intentToSend.putExtras(apiParams);
		startTransaction(intentToSend, aObserver, false);

	}

	/**
	 * Stores a parsed service result under the branch chosen by URI match. The casts are
	 * unchecked, so the resource type must match its URI case or a ClassCastException is thrown. A
	 * null URI or resource does nothing: no write, no notification and no finishTransaction.
	 */
	public static void handleReceived(Intent intent,
			final Object aParsedResource)
	{
		Uri aUri = intent.getData();
		Logger.debug("Resource received from cloud: " + aUri + ", "
				+ aParsedResource);

		if (null != aUri && null != aParsedResource)
		{
			final RssUriMatcher uriManager = RssUriMatcher.getInstance();
			final Uri uri = aUri;

			VocabDatabaseHelper.getInstance(VocabApplication.getInstance())
					.runInTransaction(new DatabaseCallback<Object>()
					{

						@Override
						public Object execute(SQLiteDatabase db)
						{
							switch (uriManager.match(uri))
							{
							case RssUriMatcher.PRODUCT_ID: // product list

								List<Product> productList = (List<Product>) aParsedResource;
								for (Product product : productList)
								{
									DataProcessor.insertProduct(db, product);
								}
								break;
							case RssUriMatcher.PRODUCT_WITH_ID: // single product
								Product product = (Product) aParsedResource;
								DataProcessor.insertProduct(db, product);
								break;
							case RssUriMatcher.BANNER_ID: // banners
								List<Banner> bannerList = (List<Banner>) aParsedResource;
								DataProcessor.insertBanners(bannerList, db);
								break;
							case RssUriMatcher.CHAPTER_TEXT_WITH_ID: // chapter text
								// The text id comes from the URI's last segment, e.g. .../7 gives
								// 7. The rows then cascade: text row, sections keyed by text id,
								// chunks keyed by the row id each section insert returns, items
								// keyed by the chunk row id.
								TextContent chaptertext = new TextContent();
								chaptertext.setId(ContentUris.parseId(uri));
								chaptertext
										.setSectionList((List<Section>) aParsedResource);

								// save text
								db.insert("chapterText",
										null, CursorBinder
												.toContentValues(chaptertext,
														0L));

								List<Section> sectionList = chaptertext
										.getSectionList();
								for (Section curSection : sectionList)
								{
									// save section
									long sectionId = db
											.insert("section",
													null,
													CursorBinder
															.toContentValues(
																	curSection,
																	chaptertext
																			.getId()));
									// save text chunks
									List<Section.TextChunk> textChunkList = curSection
											.getTextChunk();
									// A section without chunks is still saved, just with no child
									// rows.
									if (null != textChunkList)
									{
										for (Section.TextChunk textChunk : textChunkList)
										{
											// save single text chunk
											long textChunkId = db
													.insert("textChunk",
															null,
															CursorBinder
																	.toContentValues(
																			textChunk,
																			sectionId));

											List<TextContent.Section.TextChunk.TextItem> listItem = textChunk
													.getItem();
											if (null != listItem)
											{
												for (TextContent.Section.TextChunk.TextItem item : listItem)
												{
													// save item
													db.insert(
															"item",
															null,
															CursorBinder
																	.toContentValues(
																			item,
																			textChunkId));
												}
											}
										}
									}

								}
								break;
							case RssUriMatcher.COPYRIGHT_WITH_ID: // copyright
								Copyright copyright = (Copyright) aParsedResource;
								db.insert(
										"copyright",
										null,
										CursorBinder.toContentValues(copyright,
												null));
								break;
							case RssUriMatcher.READER_DICTIONARY_WITH_ID: // reader dictionary
								ReaderDictionary reader = (ReaderDictionary) aParsedResource;
								DatabaseGateway.saveReaderDictionary(reader, db);
								break;
							case RssUriMatcher.CHANNEL_BY_CATEGORY: // channels
								List<Channel> channels = (List<Channel>) aParsedResource;
								for (Channel channel : channels)
								{
									DatabaseGateway.saveChannel(channel, db);
								}
								break;
							case RssUriMatcher.RSS_CATEGORY_ID: // categories
								List<Category> categories = (List<Category>) aParsedResource;
								for (Category category : categories)
								{
									DatabaseGateway.saveCategory(category, db);
								}
								break;
							
							case RssUriMatcher.ARTICLES_BY_CHANNEL: // articles
								List<Article> articles = (List<Article>) aParsedResource;
								for (Article a : articles)
								{
									DatabaseGateway.saveArticle(a, db);
								}
								break;
							default:
								throw new IllegalArgumentException(
										"Received URI is not supported by DataProcessor: "
												+ uri);
							}
							// The callback's return value is not used by this caller.
							return null;
						}

					});

			// The transaction is ended before the UI notification, the reverse of
			// handleUpdateReceived.
			finishTransaction(intent);

			// Send notifications to the UI
			VocabApplication.getInstance().getContentResolver().notifyChange(aUri, null);
		}
	}

	/**
	 * Calls notifyChange off the caller's thread; only the first URI passed is used.
	 */
	private static final class NotifyTask extends AsyncTask<Uri, Void, Void>
	{

		@Override
		protected Void doInBackground(Uri... params)
		{
			VocabApplication.getInstance().getContentResolver().notifyChange(params[0], null);
			return null;
		}

	}

	private static void deleteProducts(SQLiteDatabase db)
	{
		// A null where-clause deletes every row.
		db.delete("product", null, null);
	}

	private static void deleteBanners(SQLiteDatabase db)
	{
		db.delete("banner", null, null);
	}

	private static void insertProduct(SQLiteDatabase db, Product product)
	{
		// The icon is inserted first so its new row id can be stored on the product before the
		// product row is written.
		if (null != product.getIcon())
		{
			long imageId = db.insert(
					"product_image",
					null,
					CursorBinder.toContentValues(product.getIcon(),
							null));
			product.setIconRef(imageId);
		}
		long productId = db.insert("product", null,
				CursorBinder.toContentValues(product, null));
		// Gallery images come after the product because they are keyed by the product's new row
		// id, e.g. product row 12 gives image rows pointing at 12.
		if (null != product.getImages())
		{
			for (ProductImage image : product.getImages())
			{
				// Save product images
				db.insert(
						"product_image",
						null,
						CursorBinder.toContentValues(image,
								productId));
			}
		}
	}

	private static void insertBanners(List<Banner> banners, SQLiteDatabase db)
	{
		for (Banner b : banners)
		{
			// Same order as insertProduct: the image row id must exist before the banner row
			// refers to it.
			if (null != b.getProductimage())
			{
				long imageId = db.insert(
						"product_image",
						null,
						CursorBinder.toContentValues(b.getProductimage(),
								null));
				b.setImageRef(imageId);
			}
			db.insert("banner", null,
					CursorBinder.toContentValues(b, null));
		}
	}

	public static void handleUpdateReceived(Intent intent,
			final Object aParsedResource)
	{
		Uri aUri = intent.getData();
		Logger.debug("Resource received from cloud for update: " + aUri + ", "
				+ aParsedResource);

		if (null != aUri && null != aParsedResource)
		{
			final RssUriMatcher uriManager = RssUriMatcher.getInstance();
			final Uri uri = aUri;

			VocabDatabaseHelper.getInstance(VocabApplication.getInstance())
					.runInTransaction(new DatabaseCallback<Object>()
					{

						@Override
						public Object execute(SQLiteDatabase db)
						{
							switch (uriManager.match(uri))
							{
							case RssUriMatcher.PRODUCT_ID: // product list
								List<Product> productList = (List<Product>) aParsedResource;
								deleteProducts(db);
								for (Product product : productList)
								{
									insertProduct(db, product);
								}
								break;
							case RssUriMatcher.BANNER_ID: // banners
								List<Banner> bannerList = (List<Banner>) aParsedResource;
								deleteBanners(db);
								insertBanners(bannerList, db);
								break;
							case RssUriMatcher.CHANNEL_BY_CATEGORY: // channels
								List<Channel> channels = (List<Channel>) aParsedResource;

								// An empty channel list writes nothing and deletes nothing.
								if (channels.size() != 0)
								{
									for (Channel channel : channels)
									{
										DatabaseGateway.saveChannel(channel, db);
									}
								}
								break;
							case RssUriMatcher.RSS_CATEGORY_ID: // categories
								List<Category> categories = (List<Category>) aParsedResource;

								for (Category category : categories)
								{
									DatabaseGateway.saveCategory(category, db);
								}
								break;
							case RssUriMatcher.ARTICLES_BY_CHANNEL: // articles
								List<Article> articles = (List<Article>) aParsedResource;
								if (articles.size() != 0)
								{
									for (Article a : articles)
									{
										DatabaseGateway.saveArticle(a, db);
									}
								}
								// This runs even for an empty list, so deleteStaleArticles decides
								// what an empty response removes.
								DatabaseGateway.deleteStaleArticles(articles, db);
								break;
							case RssUriMatcher.TS_ID: // TS
								DatabaseGateway.syncStatuses(
										(List) aParsedResource,
										db);
								break;

							default:
								throw new IllegalArgumentException(
										"Received URI is not supported by DataProcessor (update): "
												+ uri);
							}
							return null;
						}

					});

			// Send notifications to the UI
			VocabApplication.getInstance().getContentResolver().notifyChange(aUri, null);
			finishTransaction(intent);
		}
	}

	/**
	 * The observer is registered for the exact URI only. A cached file triggers notifyChange at
	 * once on the calling thread, otherwise the file is requested with actionType 5.
	 */
	public static void observeFile(String url, ContentObserver observer)
	{
		VocabApplication app = VocabApplication.getInstance();
		ContentResolver resolver = app.getContentResolver();
		Uri uri = Uri.parse(url);
		resolver.registerContentObserver(uri, false, observer);
		File file = new File(FileCache.getFilePath(url, app));
		if (file.exists())
			resolver.notifyChange(uri, null);
		else
		{
			Intent intent = ContentService
					.createIntent(app, "org.belrenex.android.ACTION_GET_FILE", uri);
			intent.putExtra("actionType", 5);
			startTransaction(intent, observer, false);
		}
	}

	/**
	 * The cache key is the full URI string when isPlainUrl is set, otherwise only the last
	 * segment, e.g. .../img/cover.png gives cover.png. On any write error the transaction is
	 * failed and the method returns before notifying, while finally still closes the stream and
	 * ignores close errors.
	 */
	public static void saveFile(Intent intent, ByteArrayEntity result, boolean isPlainUrl)
	{
		VocabApplication app = VocabApplication.getInstance();
		Uri uri = intent.getData();
		FileOutputStream fos = null;
		try
		{
			fos = FileCache.openOutputStream(
					isPlainUrl ? uri.toString() : uri.getLastPathSegment(),
					app);
			result.writeTo(fos);
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			failTransaction(intent, e.getMessage());
			return;
		}
		finally
		{
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
		}

		app.getContentResolver().notifyChange(uri, null);
		finishTransaction(intent);
	}

	/**
	 * If an equal transaction is already active, neither the service nor a new TransactionObserver
	 * is started, so this caller's observer is not tied to that transaction's error reporting.
	 * Only a new transaction gets the transactionUri extra.
	 */
	private static void startTransaction(Intent intentToSend, ContentObserver observer, boolean useTransactionObserver)
	{
		VocabApplication app = VocabApplication.getInstance();
		boolean pending = false;
		// Verify that there is no request running
		Uri trUri = WebTransaction.findActiveTransaction(intentToSend);
		if (trUri != null)
		{
			pending = true;
			Logger.debug("Transaction ["
					+ intentToSend.getAction()
					+ "] is running already. Add observer to this transaction");
		}
		else
		{
			// Create web transaction and register observer
			trUri = WebTransaction.startTransaction(intentToSend);
			ContentResolver resolver = app.getContentResolver();
			TransactionObserver wtObserver = new TransactionObserver(
					trUri, observer, useTransactionObserver);
			resolver.registerContentObserver(trUri, false, wtObserver);
			intentToSend.putExtra("transactionUri", trUri);
		}

		if (!pending)
			app.startService(intentToSend);
	}

	private static void finishTransaction(Intent intent)
	{
		WebTransaction.endTransaction(intent);
	}

	public static void failTransaction(Intent intent, String errMsg)
	{
		WebTransaction.failTransaction(intent, errMsg);
	}

	/**
	 * One-shot watcher of a single transaction row. With no Handler, onChange runs on whichever
	 * thread delivers the notification.
	 */
	private static class TransactionObserver extends ContentObserver
	{

		private Uri uri;
		private ContentObserver observer;
		private Boolean notifyOnSuccess;

		public TransactionObserver(Uri uri, ContentObserver observer, Boolean notifyOnSuccess)
		{
			super(null);
			this.uri = uri;
			this.observer = observer;
			this.notifyOnSuccess = notifyOnSuccess;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			VocabApplication app = VocabApplication.getInstance();
			ContentResolver resolver = app.getContentResolver();
			Cursor cursor = resolver
					.query(uri, null, null, null, null);
			try
			{
				// Columns are read by position from a query with a null projection, so the
				// provider's column order must keep status at 1 and the message at 5.
				if (cursor.moveToFirst())
				{
					// column 1 holds the transaction status, 1 means failed
					int status = cursor.getInt(1);
					if (status == 1)
					{
						// column 5 holds the error message
						String message = cursor.getString(5);

						if (observer instanceof DataChangeListener)
							((DataChangeListener) observer).onTransactionError(message);
						if (observer != null)
							resolver.unregisterContentObserver(observer);
					}
				}
				// Now notify on success if needed
				else if (notifyOnSuccess && observer != null)
				{
					observer.onChange(false);
				}

				// Every branch ends by unregistering this watcher, so it reacts to at most one
				// change.
				resolver.unregisterContentObserver(this);
			}
			finally
			{
				cursor.close();
			}

		}

	}

}
