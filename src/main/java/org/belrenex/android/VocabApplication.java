/*
 * Builds the app-wide HttpRequester, SyncManager and BillingService once in onCreate and keeps
 * them on one Application object. That object is published through the static getInstance so code
 * without a Context can reach these helpers and the content resolver. The BillingService is
 * released in onTerminate, and the appStarted flag is only stored here for callers to set and
 * read.
 */
package org.belrenex.android;

import android.app.Application;

import org.belrenex.android.data.SyncManager;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.service.http.HttpRequester;
import org.belrenex.android.util.Logger;

/**
 * Servie Application stores shared resources
 */
public class VocabApplication extends Application
{
	private BillingService billingService;
	private HttpRequester serviceHelper;
	private SyncManager syncManager;
	/**
	 * Static handle to the running Application; it stays null until onCreate assigns it.
	 */
	private static VocabApplication instance;
	private boolean appStarted = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Logger.isInfoEnabled())
		{
			Logger.info("============================================");
			Logger.info("Application create event : Start up");
		}
		this.serviceHelper = new HttpRequester(this);
		this.syncManager = new SyncManager(this);
		// instance is published only after HttpRequester and SyncManager are built, so those
		// constructors receive the context as a parameter; a getInstance call made during their
		// construction would return null.
		instance = this;
		billingService = new BillingService();
		billingService.initialize(this); 
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (Logger.isInfoEnabled())
			Logger.info("Application low memory waring.");
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		if (Logger.isInfoEnabled())
		{
			Logger.info("Application on terminate : Shutting down");
			Logger.info("============================================");
		}
		
		billingService.release();
	}

	public static VocabApplication getInstance()
	{
		return instance;
	}

	public final HttpRequester getServiceHelper()
	{
		return this.serviceHelper;
	}
	
	public final SyncManager getSyncManager()
	{
		return this.syncManager;
	}

	public BillingService getBillingService()
	{
		return billingService;
	}

	public boolean isAppStarted()
	{
		return appStarted;
	}

	public void setAppStarted(boolean appStarted)
	{
		// appStarted starts false and only changes through this setter.
		this.appStarted = appStarted;
	}

}
