/*
 * Background service that turns intents into calls to a remote content service and hands the
 * outcome to DataProcessor. onHandleIntent gets a session and branches on the intent action. It
 * either downloads raw bytes, posts pending local exercise or statistics data, or, for base-data
 * requests, lets fetchData pick a remote call by matching the intent's URI and fill in local
 * fields on the parsed reply. Failures caught in onHandleIntent go to
 * DataProcessor.failTransaction. Otherwise the finally block passes the result to dispatchResult,
 * which routes a non-null result by the actionType extra and fails the transaction on null.
 */
package org.belrenex.android.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.Article;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.provider.RssUriMatcher;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.ArticlesResponse;
import org.belrenex.android.service.parser.BannerResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.ChannelsResponse;
import org.belrenex.android.service.parser.ChapterTextResponse;
import org.belrenex.android.service.parser.CopyrightResponse;
import org.belrenex.android.service.parser.DictionaryResponse;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.ProductResponse;
import org.belrenex.android.service.parser.RSSCategoryResponse;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateRequest;
import org.belrenex.android.service.parser.TSCreateResponse;
import org.belrenex.android.service.parser.TSLessonResponse;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.ScreenInfo;
import org.belrenex.android.util.license.LimitationChecker;
import org.belrenex.android.util.license.LimitationException;

public class ContentService extends AbstractService {

	/**
	 * Non-null marker for actions whose reply carries nothing, so dispatchResult routes them by
	 * actionType instead of failing them.
	 */
	private static final Integer NO_RESULT = 0;

	/**
	 * The action picks the branch in onHandleIntent, the URI picks the request in fetchData, and
	 * the extras carry values such as actionType, resId and resType.
	 */
	public static Intent createIntent(Context context, String action,
			Uri uri, Bundle extras) {
		Intent intent = new Intent(context, ContentService.class);
		intent.setAction(action);
		intent.setData(uri);
		intent.putExtras(extras);
		return intent;
	}

	/**
	 * Without extras, resource downloads lack resId and resType and actionType reads as -1, so use
	 * the other overload when those are needed.
	 */
	public static Intent createIntent(Context context, String action, Uri uri) {
		Intent intent = new Intent(context, ContentService.class);
		intent.setAction(action);
		intent.setData(uri);
		return intent;
	}

	public ContentService(String name) {
		super(name);
	}

	public ContentService() {
		super(ContentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Object result = null;
		// set once a catch or the retry has told the transaction how it ended
		boolean dispatched = false;

		try {
			// Fetched once per intent with the flag false; the invalid-session path below asks
			// again with true before rerunning.
			String session = SessionManager.getSession(getApplicationContext(), false);

			Logger.debug("Session fetched:" + session);

			if ("org.belrenex.android.ACTION_GET_BASE_DATA".equals(intent
					.getAction())) {
				result = fetchData(intent.getData(), session);

			} else if ("org.belrenex.android.ACTION_GET_RESOURCE"
					.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();

				// The resource URL is formatted from a string resource with the session, the resId
				// long and the resType int taken from the extras.
				InputStream in = openStream(
						getString(R.string.resource_service, session, bundle
								.getLong("resId"), bundle
								.getInt("resType")), this);

				try {
					// The whole body is buffered in memory and wrapped as an entity, which
					// dispatchResult casts back to ByteArrayEntity for action types 4 and 5.
					byte[] buffer = IOUtils.toByteArray(in);

					result = new ByteArrayEntity(buffer);

				} catch (IOException e) {
					// This exception has no error code, so the catch below reports it through
					// failTransaction rather than retrying.
					throw new ServiceException(R.string.service_na);
				} finally {

					// Closing runs even after a read failure; a close failure is ignored so it
					// cannot replace the result or the error.
					try {
						in.close();
					} catch (IOException e) {
					}
				}

			} else if ("org.belrenex.android.ACTION_GET_FILE".equals(intent
					.getAction())) {

				// The intent's data URI is used directly as the download address.
				InputStream in = openStream(intent.getData().toString(), this);

				try {
					byte[] buffer = IOUtils.toByteArray(in);

					result = new ByteArrayEntity(buffer);

				} catch (IOException e) {
					throw new ServiceException(R.string.service_na);
				} finally {

					try {
						in.close();
					} catch (IOException e) {
					}
				}

			} else if ("org.belrenex.android.ACTION_CREATE_TS".equals(intent
					.getAction())) {
				// A request is made only when exercises are pending; with none, nothing is sent
				// but the action still reports NO_RESULT.
				List<ExerciseReqInfo> resources = DatabaseGateway
						.getPendingExercises();

				if (resources != null && resources.size() > 0) {
					TSCreateRequest payload = new TSCreateRequest();
					payload.setExerciseReqInfo(resources);

					String json = BindingParser.marshal(payload);

					String response = fetch(getString(R.string.ts_set_service,
							session), json, this);

					TSCreateResponse r = BindingParser.parse(response,
							TSCreateResponse.class);

					// The reply is written back locally only after the post and the parse returned
					// without an exception.
					DatabaseGateway.applyCreated(r);
				}

				// без ответа
				result = NO_RESULT;
			} else if ("org.belrenex.android.ACTION_SAVE_TS_STATISTICS"
					.equals(intent.getAction())) {
				StatisticsRequest payload = DatabaseGateway
						.buildStatisticsRequest();

				if (payload != null) {
					String json = BindingParser.marshal(payload);

					String response = fetch(getString(R.string.statistics_set,
							session), json, this);

					// The reply is parsed only as the base response type and then dropped; the
					// sent records are marked synced after it.
					BindingParser
							.parse(response, AbstractResponse.class);

					DatabaseGateway.markSynced(payload);
				}

				// без ответа
				result = NO_RESULT;
			} else
				throw new IllegalArgumentException("Unknown intent");

		} catch (LimitationException e) {

			dispatched = true;
			DataProcessor.failTransaction(intent,
					"LimitationError");

		} catch (ServiceException e) {
			// Error code 1000 marks an invalid session: the session is requested again with the
			// flag true and the same intent is handled from the start, so the nested call reports
			// its own outcome.
			if (e.getErrorCode() != null && e.getErrorCode() == 1000) // invalid
																		// sid
			{
				try {
					SessionManager.getSession(getApplicationContext(), true);

					onHandleIntent(intent);
					dispatched = true;
				} catch (ServiceException e1) {
					// do nothing
				}
			} else {
				dispatched = true;
				DataProcessor.failTransaction(intent,
						getString(e.getResourceId()));
			}
		} catch (UnsupportedEncodingException e) {
			dispatched = true;
			DataProcessor.failTransaction(intent,
					getString(R.string.service_na));
		} finally {
			// This also runs for uncaught runtime errors such as the unknown-action
			// IllegalArgumentException; there the null result becomes a failTransaction before the
			// exception propagates.
			if (!dispatched)
				dispatchResult(intent, result);
		}
	}

	private void dispatchResult(final Intent intent, Object result) {
		if (result != null) {

			// A missing extra gives -1, and any value without a case, such as -1 or 2, leaves the
			// switch with no DataProcessor call.
			Integer actionType = intent.getIntExtra("actionType", -1);
			
			switch (actionType) {

			case 1:
				// Type 1 re-dispatches the original intent and ignores the result.
				DataProcessor.dispatchIntent(intent);
				return;
			
			case 0:
				DataProcessor.handleReceived(intent, result);
				return;
				
			case 3:
				DataProcessor.handleUpdateReceived(intent, result);
				return;
	
			case 5:
				// Types 5 and 4 both save the downloaded bytes and differ only in the flag passed
				// to saveFile; the cast needs a result from a download action.
				DataProcessor.saveFile(intent, (ByteArrayEntity)result, true);
				return;
				
			case 4:
				DataProcessor.saveFile(intent, (ByteArrayEntity)result, false);
				return;
			}
			
		} else {
			DataProcessor.failTransaction(intent,
					getString(R.string.service_na));
		}
	}

	/**
	 * Replaces every "icon.png" in the name with a variant chosen by screen size. For example,
	 * 480x854 turns "a/icon.png" into "a/icon_l.png" and 240x320 gives icon_s. Any unlisted
	 * screen, like 720x1280, falls back to icon_m, the same as 320x480.
	 */
	public static String selectIconSize(String name) {
		if (ScreenInfo.getWidth() == 480 && ScreenInfo.getHeight() >= 800) {
			return name.replace("icon.png", "icon_l.png");
		} else if (ScreenInfo.getWidth() == 320 && ScreenInfo.getHeight() == 480) {
			return name.replace("icon.png", "icon_m.png");
		} else if (ScreenInfo.getWidth() == 240 && ScreenInfo.getHeight() == 320) {
			return name.replace("icon.png", "icon_s.png");
		} else
			return name.replace("icon.png", "icon_m.png");
	}

	/**
	 * Matches the URI to one remote call, parses the reply with BindingParser and fills in fields
	 * the reply lacks. A null return makes dispatchResult fail the transaction, and an unmatched
	 * URI throws IllegalArgumentException.
	 */
	private Object fetchData(Uri uri, String session)
			throws ServiceException, UnsupportedEncodingException,
			LimitationException {
		int code = RssUriMatcher.getInstance().match(uri);
		switch (code) {

		case RssUriMatcher.CHAPTER_TEXT_WITH_ID: {

			// Only chapter text is gated by this check; onHandleIntent reports the exception as
			// "LimitationError".
			if (!LimitationChecker.isAllowed(this))
				throw new LimitationException("Limitation of free version");

			// The URI's trailing id is the local article id; the remote URL is built from the
			// channel's parent, the channel and the article's index.
			Long id = ContentUris.parseId(uri);
			
			Article ch = DatabaseGateway.getResource(
					Article.class, id);

			Long channelParent = DatabaseGateway
					.getChannelParent(ch.getChannelId());

			String response = fetch(
					getString(R.string.reader_text_service, session,
							channelParent, ch.getChannelId(), ch.getIndex()),
					this);

			return BindingParser.parse(response,
					ChapterTextResponse.class).getSection();
		}

		case RssUriMatcher.READER_DICTIONARY_WITH_ID: {

			Long id = ContentUris.parseId(uri);
			
			Article ch = DatabaseGateway.getResource(
					Article.class, id);

			Long channelParent = DatabaseGateway
					.getChannelParent(ch.getChannelId());

			String response = fetch(
					getString(R.string.reader_dictionary_service, session,
							channelParent, ch.getChannelId(), ch.getIndex()),
					this);

			DictionaryResponse resp = BindingParser.parse(response,
					DictionaryResponse.class);

			ReaderDictionary data = resp.getReaderDictionary();
			// The reply has no local key, so the dictionary takes the article id from the URI.
			data.setId(id);

			return data;
		}

		case RssUriMatcher.TS_ID: {
			String response = fetch(
					getString(R.string.ts_get_service, session), this);

			TSLessonResponse resp = BindingParser.parse(response,
					TSLessonResponse.class);

			List<?> questions = resp.getTs();

			// ts без вопросов
			if (questions == null)
				questions = Collections.emptyList();

			// An empty list instead of null lets dispatchResult treat a reply without questions as
			// success.
			return questions;
		}
		case RssUriMatcher.PRODUCT_ID:
		case RssUriMatcher.PRODUCT_WITH_ID: {
			// Products and banners are requested by app id and device language rather than
			// session, and each item is stamped with that app id; a missing list breaks out to the
			// final null return.
			String app_id = getString(R.string.app_id);
			String response = fetch(
					getString(R.string.product_list_service, app_id, Locale
							.getDefault().getLanguage()), this);

			ProductResponse resp = BindingParser.parse(response,
					ProductResponse.class);

			List<Product> list = resp.getProduct();
			if (list != null) {
				for (Product product : list)
					product.setApplicationid(app_id);
				return list;
			}
			break;
		}
		case RssUriMatcher.BANNER_ID: {
			String app_id = getString(R.string.app_id);
			String response = fetch(getString(R.string.banner_list_service,
					app_id, Locale.getDefault().getLanguage()), this);

			BannerResponse resp = BindingParser.parse(response,
					BannerResponse.class);

			List<Banner> list = resp.getBanner();
			if (list != null) {
				for (Banner banner : list)
					banner.setApplicationid(app_id);
				return list;
			}
			break;
		}

		case RssUriMatcher.RSS_CATEGORY_ID: {
			String data = fetch(
					getString(R.string.rss_categories_service, session), this);

			RSSCategoryResponse r = BindingParser.parse(data,
					RSSCategoryResponse.class);

			List<Category> categories = r.getCategory();
			if (categories != null) {

				for (Category category : categories) {
					// Only categories with an icon get a screen-sized icon URL; a null list is
					// returned unchanged and fails the transaction.
					if (category.getIcon() != null)
						category.setIconUrl(selectIconSize(category
								.getIcon().getName()));
				}
			}

			return categories;
		}
		case RssUriMatcher.ARTICLES_BY_CHANNEL: {
			// Here the URI id is a channel id; each article is tagged with it so the items belong
			// to that channel.
			Long channelId = ContentUris.parseId(uri);

			Long channelParent = DatabaseGateway
					.getChannelParent(channelId);

			String url = getString(R.string.rss_articles_service, session,
					channelParent, channelId);

			String data = fetch(url, this);

			ArticlesResponse r = BindingParser.parse(data,
					ArticlesResponse.class);
			if (r != null && r.getItem() != null) {
				List<Article> items = r.getItem();

				for (Article item : items) {
					item.setChannelId(channelId);
					item.setIndex(item.getId()); // local guid = index

				}

				return items;
			}

			return null;
		}
		case RssUriMatcher.CHANNEL_BY_CATEGORY: {
			Long categoryId = ContentUris.parseId(uri);

			String data = fetch(getString(R.string.rss_channels_service,
					session, categoryId), this);

			ChannelsResponse r = BindingParser.parse(data,
					ChannelsResponse.class);

			// Each channel is tagged with the category id from the URI and, when it has an icon, a
			// screen-sized icon URL.
			for (Channel channel : r.getChannel()) {
				channel.setCategoryId(categoryId);
				if (channel.getIcon() != null)
					channel.setIconUrl(selectIconSize(channel
							.getIcon().getName()));
			}
			return r.getChannel();
		}
		case RssUriMatcher.COPYRIGHT_WITH_ID: {

			Long id = ContentUris.parseId(uri);

			String data = fetch(
					getString(R.string.copyright_service, session, id), this);

			CopyrightResponse resp = BindingParser.parse(data,
					CopyrightResponse.class);

			Copyright copyright = new Copyright();
			copyright.setCopyright(resp.getCopyright());
			copyright.setId(id);
			return copyright;
		}
		// если нет хэндлера
		default:
			throw new IllegalArgumentException("Uri " + uri.getPath()
					+ " is not supported!");
		}
		// Reached only from the product and banner cases when their list is null.
		return null;
	}
}
