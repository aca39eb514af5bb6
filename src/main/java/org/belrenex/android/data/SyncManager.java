/*
 * Runs a three-step sync chain in the background and repeats it on a timer. Each step is a
 * ChainedObserver that starts one DataProcessor request with itself as observer. When that
 * request's change arrives, the step unregisters itself and starts the next one, in the order
 * conditional TS post, statistics post, TS refresh. After the last step, or after any failure,
 * listeners are told and the next run is scheduled.
 */
package org.belrenex.android.data;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.util.Logger;

public class SyncManager
{

	public interface SyncListener
	{
		public void onSyncDone();
	}

	/**
	 * Created in the constructor, so it binds to that thread's Looper; step observers get onChange
	 * and timed runs are posted on it.
	 */
	private final Handler handler = new Handler();
	private final RootObserver rootObserver = new RootObserver();
	/**
	 * Built back to front, so each step already knows its successor.
	 */
	private final FirstObserver firstObserver = new FirstObserver(rootObserver);
	private final ConditionalObserver conditionalObserver = new ConditionalObserver(firstObserver);
	private final SyncStarter syncStarter = new SyncStarter();
	private Set<SyncListener> listeners = new HashSet<SyncListener>();
	private boolean syncPending = false;
	private Context context;

	public SyncManager(Context context)
	{
		this.context = context;
	}

	public void requestSync(SyncListener listener)
	{
		requestSyncAfter(listener, 0l);
	}

	/**
	 * Removing before posting merges requests into one pending run, e.g. requests with delays 0
	 * and 5000 leave only the 5000 ms run. Listeners stay in the set until removeListener.
	 */
	public void requestSyncAfter(SyncListener listener, long delay)
	{
		Logger.debug("Data Sync started ");
		if (listener != null)
		{
			listeners.add(listener);
		}

		handler.removeCallbacks(syncStarter);
		handler.postDelayed(syncStarter, delay);
	}

	private void onSyncCompleted()
	{
		Logger.debug("Data Sync completed ");
		// Listeners are notified after every cycle, failed ones included; the next run is then set
		// 600000 ms (10 minutes) later.
		for (SyncListener l : listeners)
		{
			l.onSyncDone();
		}
		// Reset the schedule for sync every 10 minutes
		requestSyncAfter(null, 600000l);
	}

	public void removeListener(SyncListener listener)
	{
		listeners.remove(listener);
	}

	public void retrySyncIfPending()
	{
		if (syncPending)
			requestSync(null);
	}

	private final class SyncStarter implements Runnable
	{

		@Override
		public void run()
		{
			new SyncTask().execute();
		}
	}

	private final class SyncTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the handler thread, so the first step's hasUnadded database check does not
			// block it.
			conditionalObserver.onDataChanged();
			return null;
		}

	}

	private abstract class ChainedObserver extends ContentObserver implements
			DataChangeListener
	{

		protected ChainedObserver nextObserver;

		public ChainedObserver(ChainedObserver nextObserver)
		{
			super(handler);
			this.nextObserver = nextObserver;
		}

		abstract void onDataChanged();

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			if (shouldUnregister())
				context.getContentResolver().unregisterContentObserver(this);
			syncPending = false;
			if (nextObserver != null)
				nextObserver.onDataChanged();
		}

		/**
		 * onSyncCompleted has already queued a 10-minute run, so this adds a second run at 300000
		 * ms (5 minutes) until a later requestSyncAfter clears both.
		 */
		@Override
		public void onTransactionError(String errMsg)
		{
			context.getContentResolver().unregisterContentObserver(this);
			onSyncCompleted();
			// Retry sync in 5 min
			handler.postDelayed(syncStarter, 300000l);
			syncPending = true;
		}

		protected boolean shouldUnregister()
		{
			return true;
		}
	}

	private final class RootObserver extends ChainedObserver
	{

		public RootObserver()
		{
			super(null);
		}

		@Override
		public void onDataChanged()
		{
			DataProcessor.updateUri(RssContract.TsUris.contentUri, this);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// super.onChange has already unregistered this step and cleared syncPending; with no
			// next step, the cycle ends here.
			onSyncCompleted();
		}

	}

	private final class FirstObserver extends ChainedObserver
	{

		public FirstObserver(ChainedObserver nextObserver)
		{
			super(nextObserver);
		}

		@Override
		public void onDataChanged()
		{
			DataProcessor.postBundle(null, RssContract.StatRequestUris.contentUri, this);

		}
	}

	private final class ConditionalObserver extends ChainedObserver
	{

		public ConditionalObserver(ChainedObserver nextObserver)
		{
			super(nextObserver);
		}

		@Override
		public void onDataChanged()
		{
			// Post unsent TS data first, otherwise go on with the next step
			if (DatabaseGateway.hasUnadded())
			{
				DataProcessor.postBundle(null, RssContract.TsUris.contentUri,
						this);
			}
			else
				nextObserver.onDataChanged();
		}
	}
}
