/*
 * Opens cache-folder files for writing or reading by url. Both open methods go through
 * getFilePath, so one url always reaches the same file.
 */
package org.belrenex.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Downloaded files kept in the application's cache folder, named from their url.
 */
public class FileCache
{
	public static String getFilePath(String url, Context context)
	{
		return new File(context.getCacheDir(), url.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	public static FileOutputStream openOutputStream(String name, Context context) throws FileNotFoundException
	{
		return new FileOutputStream(getFilePath(name, context));
	}

	public static FileInputStream openCachedFile(String url, Context context) throws FileNotFoundException
	{
		return new FileInputStream(getFilePath(url, context));
	}
}
