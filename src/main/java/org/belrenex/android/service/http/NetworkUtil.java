/*
 * Reports whether the device has a connected active network through Android's ConnectivityManager;
 * HttpRequester calls it before each request.
 */
package org.belrenex.android.service.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrenex.android.util.Logger;

public class NetworkUtil {

	public static final boolean isNetworkAvailable(final Context context) {
		final NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		// No active network info means there is no default network, so it counts as unavailable.
		if (ni == null) {
			Logger.warn("Active network info is not available!");
			return false;
		}
		else {
			return ni.isConnected();
		}
	}

	private static final ConnectivityManager getConnectivityManager(final Context context) {
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
