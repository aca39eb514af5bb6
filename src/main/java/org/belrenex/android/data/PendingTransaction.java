/*
 * Holds a transaction's start time in epoch milliseconds and its content URI, used as the cached
 * entry for a transaction id.
 */
package org.belrenex.android.data;

import android.net.Uri;

final class PendingTransaction {

	private Long timestamp;

	private Uri uri;

	PendingTransaction(Long executionTimestamp, Uri uri) {
		this.timestamp = executionTimestamp;
		this.uri = uri;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Uri getUri() {
		return uri;
	}
}
