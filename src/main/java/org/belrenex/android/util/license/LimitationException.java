package org.belrenex.android.util.license;

/**
 * Thrown when the free version may not load more articles.
 */
public class LimitationException extends Exception {

	public LimitationException(String message) {
		super(message);
	}
}
