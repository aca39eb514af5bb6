/*
 * Reads the default display's width and height once through the application context and keeps both
 * in static fields.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.belrenex.android.VocabApplication;

/**
 * Caches the screen width and height, read through the application context.
 */
public class ScreenInfo
{
	/**
	 * The value -1 means the size has not been read yet. One initDisplaySize() call fills both
	 * fields, so later calls to either getter reuse them.
	 */
	private static int width = -1;
	private static int height = -1;

	public static int getHeight()
	{
		if (height == -1)
		{
			initDisplaySize();
		}
		return height;
	}

	public static int getWidth()
	{
		if (width == -1)
		{
			initDisplaySize();
		}
		return width;
	}

	@SuppressWarnings("deprecation")
	private static void initDisplaySize()
	{
		WindowManager wm = (WindowManager) VocabApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
	}
}
