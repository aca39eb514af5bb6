package org.belrenex.android.session;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.User;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.LoginResponse;
import org.belrenex.android.util.Logger;

/**
 * Keeps the session of the stored account on the content server.
 */
public class SessionManager {

	/**
	 * Shared by the whole process. Only getSession sets it, and a failed login leaves the previous
	 * value in place.
	 */
	private static String sessionId;

	/**
	 * Returns the cached session id, or logs in with the stored account.
	 */
	public static synchronized String getSession(Context context, boolean forceNew) throws ServiceException {
		if (sessionId != null && !forceNew) {
			return sessionId;
		}
		User user = DatabaseGateway.getUser();
		if (user == null) {
			throw new ServiceException(R.string.service_na);
		}
		LoginResponse response = login(context, user.getName(), user.getPassword());
		if (response == null) {
			throw new ServiceException(R.string.service_na);
		}
		// A missing operation code counts as an error too, and the exception then carries null.
		if (response.getOperationCode() == null || response.getOperationCode() != 0) {
			throw new ServiceException(R.string.operation_error_code, response.getOperationCode());
		}
		sessionId = response.getSession();
		return sessionId;
	}

	/**
	 * Logs in; null when the server cannot be reached, an error code arrives
	 * as the operation code of the response.
	 */
	public static LoginResponse login(Context context, String user, String password) {
		try {
			return BindingParser.parse(VocabApplication.getInstance().getServiceHelper()
					.fetch(context.getString(R.string.login_service, Uri.encode(user), Uri.encode(password)), context), LoginResponse.class);
		} catch (ServiceException e) {
			// A ServiceException with no error code means the server could not be reached. One
			// with a code is turned into a response that carries that code.
			if (e.getErrorCode() == null) {
				return null;
			}
			LoginResponse response = new LoginResponse();
			response.setOperationCode(e.getErrorCode());
			return response;
		}
	}

	/**
	 * Obtains a session in the background when an account is stored.
	 */
	public static void register(final Context context) {
		// Does nothing without a stored user. Failures are only logged.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (DatabaseGateway.getUser() != null) {
						getSession(context, false);
					}
				} catch (ServiceException e) {
					Logger.warn(e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
