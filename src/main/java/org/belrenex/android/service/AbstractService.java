/*
 * Service base whose fetch methods read the answer of the service helper's fetch or post call into
 * a UTF-8 string.
 */
package org.belrenex.android.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.rss.R;

/**
 * Service base that reaches the content server through the application's
 * HTTP requester.
 */
public abstract class AbstractService extends ThreadPoolService {

	public AbstractService(String name) {
		super(name);
	}

	protected InputStream openStream(String url, Context context) throws ServiceException {
		return VocabApplication.getInstance().getServiceHelper().fetch(url, context);
	}

	protected String fetch(String url, Context context) throws ServiceException {
		return read(openStream(url, context));
	}

	protected String fetch(String url, String json, Context context) throws ServiceException {
		return read(VocabApplication.getInstance().getServiceHelper().post(url, json, context));
	}

	/**
	 * Any read failure becomes a ServiceException with the service_na text. The stream is closed
	 * in the finally block whether the read succeeds or fails.
	 */
	private static String read(InputStream in) throws ServiceException {
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new ServiceException(R.string.service_na);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
