/*
 * Sends messages to the Android log under one tag, the application class's name, at warning,
 * debug, info and error levels, and adds a banner helper. The isXEnabled checks all return true.
 * The timings map is declared but not read by any method here.
 */
package org.belrenex.android.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.belrenex.android.VocabApplication;

public class Logger
{
	private static final String tag = VocabApplication.class.getName();

	private static final Map<String, Long> timings = new HashMap<String, Long>();

	public static final void warn(String message)
	{
		Log.w(tag, message);
	}

	public static final void debug(String message)
	{
		Log.d(tag, message);
	}

	public static final void info(String message)
	{
		Log.i(tag, message);
	}

	public static final void infoWithError(String message, Throwable t)
	{
		Log.i(tag, message);
		if (t != null)
		{
			// A null throwable is skipped; a null message from it is logged as the text "null".
			Log.i(tag, String.valueOf(t.getMessage())); // Android's log takes no null message
		}
	}

	public static final void error(String message)
	{
		Log.e(tag, message);
	}

	/**
	 * t must not be null, because printStackTrace() is called on it directly.
	 */
	public static final void errorWithStack(String message, Throwable t)
	{
		Log.e(tag, message, t);
		t.printStackTrace();
	}

	public static final void logBanner(String message)
	{
		debug("===========================================");
		debug("===========================================");
		debug(message);
		debug("===========================================");
		debug("===========================================");
	}

	public static final void logThrowable(Throwable t)
	{
		Log.e(tag, "", t);
	}

	public static final boolean isDebugEnabled()
	{
		return true;
	}

	public static final boolean isInfoEnabled()
	{
		return true;
	}

	public static final boolean isWarnEnabled()
	{
		return true;
	}
}
