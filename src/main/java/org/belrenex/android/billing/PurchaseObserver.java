package org.belrenex.android.billing;

import android.app.PendingIntent;
import android.content.Intent;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.service.BillingService;

/**
 * Receives the billing events of the market while a screen is visible.
 */
public interface PurchaseObserver {

	void onPendingIntent(PendingIntent pendingIntent, Intent intent);

	void onDone();

	void onPurchaseResponse(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode);

	void onRestoreResponse(BillingService.RestoreRequest request, BillingConstants.ResponseCode responseCode);
}
