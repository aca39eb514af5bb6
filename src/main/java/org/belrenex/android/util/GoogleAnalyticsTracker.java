package org.belrenex.android.util;

import android.app.Application;
import android.content.Context;

import org.belrenex.android.rss.R;

/**
 * Class responsible for Google analytics session management.
 */
public class GoogleAnalyticsTracker
{

	/**
	 * Number of callers that started a session and have not stopped it yet.
	 */
	protected int activityCount = 0;

	/**
	 * The GA app id from the resource files.
	 */
	private String trackingId;

	/**
	 * The application context.
	 */
	protected Context context;

	/**
	 * The GA dispatch frequency.
	 */
	protected Integer dispatchPeriod;

	/**
	 * Created lazily by getInstance; peekInstance returns null until then.
	 */
	protected static GoogleAnalyticsTracker instance;

	/**
	 * The protected constructor.
	 */
	protected GoogleAnalyticsTracker(Application context)
	{
		this.context = context;
		this.trackingId = context.getResources().getString(R.string.ga_app_id);
	}

	/**
	 * Sessions are reference-counted: only the first caller starts the library tracker, and later
	 * callers only increment the count.
	 */
	public void startSession()
	{
		// Start new session if required.
		if (activityCount == 0)
		{
			// A null dispatchPeriod uses the library's start overload without a period.
			if (dispatchPeriod == null)
			{
				com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().start(trackingId, context);
			}
			else
			{
				com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().start(trackingId, dispatchPeriod.intValue(),
				        context);
			}
		}
		activityCount++;
	}

	public void stopSession()
	{
		// The session is closed only when every caller has stopped it.
		activityCount = Math.max(activityCount - 1, 0);
		// Extra stop calls keep the count at 0 and call the library's stop again.
		if (activityCount == 0)
		{
			com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().stop();
		}
	}

	/**
	 * Creates or returns the single instance.
	 */
	public static GoogleAnalyticsTracker getInstance(final Application application)
	{
		if (instance == null)
		{
			// Only the first application passed is kept; later arguments are ignored.
			instance = new GoogleAnalyticsTracker(application);
		}
		return instance;
	}
	
	/**
	 * Returns the instance only if it has been created already.
	 */
	public static GoogleAnalyticsTracker peekInstance()
	{
		return instance;
	}

}
