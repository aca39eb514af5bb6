/*
 * Background task that fetches the first url parameter through the application's service helper
 * and parses the answer into a ProfileSetResponse.
 */
package org.belrenex.android.util.task;

import android.content.Context;
import android.os.AsyncTask;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.ProfileSetResponse;
import org.belrenex.android.util.Logger;

/**
 * Fetches the url and parses the profile that the server answers.
 */
public class ResponseAsyncTask extends AsyncTask<String, Void, ProfileSetResponse> {

	private final Context context;

	public ResponseAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected ProfileSetResponse doInBackground(String... params) {
		try {
			return BindingParser.parse(VocabApplication.getInstance().getServiceHelper().fetch(params[0], context),
					ProfileSetResponse.class);
		} catch (Exception e) {
			Logger.logThrowable(e);
			return null;
		}
	}
}
