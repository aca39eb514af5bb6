package org.belrenex.android.listener;

/**
 * Receives the error of a failed web transaction.
 */
public interface DataChangeListener {

	void onTransactionError(String message);
}
