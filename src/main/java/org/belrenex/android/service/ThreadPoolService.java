/*
 * Runs each start intent on a pool of three maximum-priority threads, so up to three intents are
 * handled at once instead of one by one. onStart counts the intent and records its start id, then
 * queues a task. The task calls onHandleIntent and then decrements the count. onCreate must build
 * the pool before any start arrives, and onDestroy shuts it down.
 */
package org.belrenex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class ThreadPoolService extends Service {

	private String name;
	
	private volatile ExecutorService executor;

	/**
	 * running counts intents started but not finished, and lastStartId holds the newest start id;
	 * both are guarded by the instance monitor because pool threads update them.
	 */
	private int running, lastStartId;

	public ThreadPoolService(String name) {
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newFixedThreadPool(3, new PriorityThreadFactory());
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		synchronized (this) {
			running++;
			lastStartId = startId;
		}
		executor.execute(new Runnable() {
			public void run() {
					onHandleIntent(intent);
					// the service stops with the last running intent, at the latest start
					synchronized (ThreadPoolService.this) {
						if (--running == 0)
							stopSelf(lastStartId);
					}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public void onDestroy() {
		executor.shutdown();
	}

	class PriorityThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			final Thread result = Executors.defaultThreadFactory()
					.newThread(r);
			// Every pool thread gets maximum priority; the rest comes from the default factory.
			result.setPriority(Thread.MAX_PRIORITY);
			return result;
		}
	}
}
