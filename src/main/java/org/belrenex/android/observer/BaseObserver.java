/*
 * Content observer that also receives transaction errors. onTransactionError keeps the message,
 * and onError posts showError to the handler given at construction. showError therefore runs on
 * that handler's thread, while the caller returns at once.
 */
package org.belrenex.android.observer;

import android.database.ContentObserver;
import android.os.Handler;

import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.util.Logger;

/**
 * Content observer of the screens; a failed transaction reaches it as an error.
 */
public class BaseObserver extends ContentObserver implements DataChangeListener {

	protected final Handler callbackHandler;

	private String serverMessage;

	public BaseObserver(Handler handler) {
		super(handler);
		this.callbackHandler = handler;
	}

	public String getServerMessage() {
		return serverMessage;
	}

	@Override
	public void onTransactionError(String message) {
		serverMessage = message;
		onError(message);
	}

	public void onError(final String message) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				showError(message);
			}
		});
	}

	/**
	 * Only logs here; since it is protected, a subclass can override it to show the error.
	 */
	protected void showError(String message) {
		Logger.error("Loading failed: " + message);
	}
}
