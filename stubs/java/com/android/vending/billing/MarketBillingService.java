package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Android Market's in-app billing service, which cannot be
 * had here. It answers every request as unpaid: nothing is bought unless a
 * test's own call to {@link #setPurchased(String)} says so.
 * Response codes: 0 ok, 1 user canceled, 4 item unavailable, 5 developer error.
 */
public final class MarketBillingService {

	private static final Set<String> purchased = new HashSet<String>();

	/** For tests only: the market answers that this item is bought. */
	public static synchronized void setPurchased(String productId) {
		purchased.add(productId);
	}

	public static synchronized Bundle sendBillingRequest(Context context, Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		boolean bought = purchased.contains(request.getString("ITEM_ID"));
		Bundle response = new Bundle();
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent checkout = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + request.getString("PACKAGE_NAME")));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
			response.putInt("RESPONSE_CODE", bought ? 0 : 1);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", bought ? 0 : 4);
		} else {
			response.putInt("RESPONSE_CODE", 5);
		}
		return response;
	}
}
