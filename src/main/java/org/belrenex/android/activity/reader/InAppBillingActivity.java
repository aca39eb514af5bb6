/*
 * Screen base that buys the full version. While resumed, it registers an observer with the billing
 * registry and, until the purchase is stored, asks the market to restore earlier transactions.
 * Purchase and restore answers both go to onPurchased, which stores the purchase and calls refresh
 * only for RESULT_OK. The observer is unregistered in onPause, so this screen's observer is
 * registered only between onResume and onPause.
 */
package org.belrenex.android.activity.reader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.billing.PurchaseObserver;
import org.belrenex.android.data.BillingObserverRegistry;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.license.LimitationChecker;

/**
 * A screen that can buy the full version from the market.
 */
public class InAppBillingActivity extends BaseActivity {

	/**
	 * True between onResume and onPause.
	 */
	protected boolean activityVisible;

	private final PurchaseObserver purchaseObserver = new MarketObserver();

	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
		BillingObserverRegistry.registerObserver(purchaseObserver);
		// Once the stored flag is set, later resumes send no restore request.
		if (!LimitationChecker.isPurchased(this)) {
			VocabApplication.getInstance().getBillingService()
					.restoreTransactions(getString(R.string.full_version_product_id));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		BillingObserverRegistry.unregisterObserver(purchaseObserver);
	}

	/**
	 * Reloads what the full version makes available.
	 */
	public void refresh() {
	}

	/**
	 * Starts the purchase of the full version.
	 */
	public void redirectToMarket() {
		VocabApplication.getInstance().getBillingService()
				.requestPurchase(getString(R.string.full_version_product_id));
	}

	private void onPurchased(BillingConstants.ResponseCode responseCode) {
		// Any other code, such as RESULT_USER_CANCELED or RESULT_ERROR, leaves the stored flag
		// unchanged and skips refresh.
		if (responseCode == BillingConstants.ResponseCode.RESULT_OK) {
			LimitationChecker.setPurchased(this);
			refresh();
		}
	}

	private final class MarketObserver implements PurchaseObserver {

		@Override
		public void onPendingIntent(PendingIntent pendingIntent, Intent intent) {
			try {
				// Starts the market's checkout from the pending intent, with the intent passed as
				// fill-in; a failed send is only logged.
				startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Logger.logThrowable(e);
			}
		}

		@Override
		public void onDone() {
			Logger.debug("Billing request done");
		}

		@Override
		public void onPurchaseResponse(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode) {
			Logger.info("Purchase of " + request.getProductId() + ": " + responseCode);
			onPurchased(responseCode);
		}

		@Override
		public void onRestoreResponse(BillingService.RestoreRequest request, BillingConstants.ResponseCode responseCode) {
			onPurchased(responseCode);
		}
	}
}
