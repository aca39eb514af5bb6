package org.belrenex.android.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.billing.PurchaseObserver;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.util.Logger;

/**
 * Holds the purchase observer of the running UI and forwards billing events to it.
 */
public class BillingObserverRegistry {

	/**
	 * The purchase observer.
	 */

	private static PurchaseObserver observer;

	/**
	 * Only one observer is held, and registering replaces any earlier one.
	 */
	public synchronized static void registerObserver(PurchaseObserver anObserver) {
		observer = anObserver;
	}

	public static synchronized void unregisterObserver(PurchaseObserver anObserver) {
		observer = null;
	}

	/**
	 * Passes the purchase intent to the observer if the UI is running,
	 * otherwise only logs that it is not.
	 */

	public static void postPendingIntent(final PendingIntent aPendingIntent, final Intent purchaseIntent) {
		if (observer == null ) {
		    Logger.info("UI is not running");
			
		} else {
			observer.onPendingIntent(aPendingIntent, purchaseIntent);
		}
	}

	
	/**
	 * Notifies the observer on a new thread. 
	 */

	public static void notifyObserverDone() {
		// onDone is invoked on a new background thread, never on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock is the class monitor, the same one the static synchronized register and
				// unregister methods use, so the observer cannot be replaced or cleared between
				// the null check and onDone.
				synchronized (BillingObserverRegistry.class) {
					if (observer != null)
						observer.onDone();
				}
			}
		}).start();
	}

	public static void forwardPurchaseResponse(Context context, BillingService.PurchaseRequest request, BillingConstants.ResponseCode extraData) {
	    if (observer != null) {
	        observer.onPurchaseResponse(request, extraData);
	    }
	}
	
	public static void forwardRestoreResponse(Context context, BillingService.RestoreRequest request, BillingConstants.ResponseCode extraData) {
	    if (observer != null) {
            observer.onRestoreResponse(request, extraData);
        }
	}

}
