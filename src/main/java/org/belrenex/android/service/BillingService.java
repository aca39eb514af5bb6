/*
 * Sends purchase and restore requests for one product to the market and hands the answers to the
 * observer registry. Each request runs on the caller's thread, inside the call. initialize must
 * come first, because send reads the package name from the stored context.
 */
package org.belrenex.android.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.data.BillingObserverRegistry;

/**
 * Sends the purchase and restore requests to the market and reports its
 * answers through the BillingObserverRegistry.
 */
public class BillingService {

	private Context context;

	public void initialize(Context context) {
		this.context = context;
	}

	public void release() {
		context = null;
	}

	public void requestPurchase(String productId) {
		new PurchaseRequest(productId).run();
	}

	public void restoreTransactions(String productId) {
		new RestoreRequest(productId).run();
	}

	private Bundle send(String method, String productId) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putString("ITEM_ID", productId);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return MarketBillingService.sendBillingRequest(context, request);
	}

	public class PurchaseRequest {

		private final String productId;

		public PurchaseRequest(String productId) {
			this.productId = productId;
		}

		public String getProductId() {
			return productId;
		}

		void run() {
			// Order matters for observers: the checkout intent goes out first when present, then
			// the response code, then the done notice.
			Bundle response = send("REQUEST_PURCHASE", productId);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			if (pendingIntent != null) {
				BillingObserverRegistry.postPendingIntent(pendingIntent, new Intent());
			}
			// The market's integer code maps to ResponseCode by position: 1 gives
			// RESULT_USER_CANCELED, and anything outside 0 to 6 gives RESULT_ERROR.
			BillingObserverRegistry.forwardPurchaseResponse(context, this,
					BillingConstants.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
			BillingObserverRegistry.notifyObserverDone();
		}
	}

	public class RestoreRequest {

		private final String productId;

		public RestoreRequest(String productId) {
			this.productId = productId;
		}

		/**
		 * A restore answer carries no checkout intent, so only the code and the done notice go
		 * out.
		 */
		void run() {
			Bundle response = send("RESTORE_TRANSACTIONS", productId);
			BillingObserverRegistry.forwardRestoreResponse(context, this,
					BillingConstants.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
			BillingObserverRegistry.notifyObserverDone();
		}
	}
}
