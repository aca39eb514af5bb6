/*
 * Converts JSON into AbstractResponse subclasses, and objects back into JSON, with one shared
 * Jackson ObjectMapper that ignores unknown properties. parse reads the stream and always closes
 * it. It accepts the result only if its operation code is 0 or 3001, and otherwise throws a
 * ServiceException carrying that code. The String overload encodes its input as UTF-8 and
 * delegates.
 */
package org.belrenex.android.service.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.belrenex.android.util.Logger;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ServiceException;

public final class BindingParser {
	
	private static final int SUCCESS_CODE = 0;
	private static final int DUPLICATE_TS_CODE = 3001;
	
	protected static final ObjectMapper mapper = new ObjectMapper();

	static {
		// Lets the response classes skip JSON keys they do not declare instead of failing.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static <T extends AbstractResponse> T parse(InputStream inputStream, Class<T> type) throws ServiceException {
		if(inputStream == null)
			throw new ServiceException(R.string.parsing_exception);
		
		T result = null;
		try {
			// I/O errors and JSON syntax or mapping errors all surface as IOException here and
			// become parsing_exception.
			result = mapper.readValue(inputStream, type);
		} catch (IOException e) {
			Logger.logThrowable(e);
			throw new ServiceException(R.string.parsing_exception);
		} finally {
			try {
				// The stream is closed on success and failure alike, and close errors are ignored.
				inputStream.close();
			} catch (final IOException e) {
			}
		}
		
		Integer code = result.getOperationCode();
		// Checked before the success test: code 5003 throws please_try_another. Code 0 returns,
		// and 3001 is returned as success too. Null or any other code, such as 42, is logged and
		// thrown with operation_error_code.
		if (code != null && code == 5003)
			throw new ServiceException(R.string.please_try_another, code);
		if (code != null && (code.equals(SUCCESS_CODE) || code.equals(DUPLICATE_TS_CODE))) {
			return result;
		} else {
			String errStr = "Failed to assemble " + result.getClass().getSimpleName() + ". Server returned OperationCode = [" + code + "]";
			Logger.info(errStr);
			if (result.getMessage() != null) {
				Logger.info(result.getMessage());
			}
			throw new ServiceException(R.string.operation_error_code, code);
		}
	}
	
	public static <T extends AbstractResponse> T parse(String response, Class<T> type) throws ServiceException {
		if(response == null)
			throw new ServiceException(R.string.parsing_exception);
		return parse(new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))), type);
	}

	public static String marshal(Object aObject) throws ServiceException {
		try {
			return mapper.writeValueAsString(aObject);
		} catch (IOException e) {
			Logger.logThrowable(e);
			throw new ServiceException(R.string.parsing_exception);
		}
	}
}
