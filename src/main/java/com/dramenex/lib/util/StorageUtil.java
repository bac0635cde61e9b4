package com.dramenex.lib.util;

import android.content.Context;

import java.io.File;

/**
 * App-specific storage, so no storage permission is needed. Folder paths end with "/".
 */
public class StorageUtil
{
	public static String getStoragePath(Context context)
	{
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getCacheDir(Context context)
	{
		File dir = context.getExternalCacheDir();
		if (dir == null)
		{
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * Also creates the missing parent folders, so the file can be written at once.
	 */
	public static File getFile(String path)
	{
		File file = new File(path);
		file.getParentFile().mkdirs();
		return file;
	}

	public static boolean delete(String path)
	{
		return new File(path).delete();
	}

	public static boolean rename(String from, String to)
	{
		return new File(from).renameTo(new File(to));
	}
}
