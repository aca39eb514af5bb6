/*
 * Checked exception that carries a string resource id, plus an optional numeric error code or
 * format arguments; getMessage resolves that resource through the application instance.
 */
package org.belrenex.android.service;

import org.belrenex.android.VocabApplication;

public class ServiceException extends Exception {

	private int resourceId;
	private Object[] args;
	/**
	 * Stays null when the varargs constructor is used, which includes the single-argument form.
	 */
	private Integer errorCode;

	public ServiceException(int resourceId, Integer errorCode) {
		super();
		this.resourceId = resourceId;
		this.errorCode = errorCode;
	}

	public ServiceException(int resourceId, Object...args) {
		super();
		this.resourceId = resourceId;
		this.args = args;
	}

	public int getResourceId() {
		return resourceId;
	}

	public Integer getErrorCode(){
		return errorCode;
	}

	@Override
	public String getMessage() {
		return VocabApplication.getInstance().getResources()
				.getString(resourceId);
	}
}
