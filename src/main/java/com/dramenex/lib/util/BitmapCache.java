/*
 * Caches bitmaps by URL, holding each through a soft reference inside a weak-keyed map, so entries
 * can vanish under memory pressure. get returns null for a missing or cleared entry.
 */
package com.dramenex.lib.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public class BitmapCache
{
	protected WeakHashMap<String, SoftReference<Bitmap>> bitmaps = new WeakHashMap<String, SoftReference<Bitmap>>();

	/**
	 * Recycles each bitmap still held, skips those already cleared or recycled, then empties the
	 * map so get cannot hand out a recycled bitmap.
	 */
	public void recycleAll()
	{
		for (SoftReference<Bitmap> bitmap : bitmaps.values())
		{
			Bitmap rec = bitmap.get();
			if (rec != null)
			{
				if (!rec.isRecycled())
					rec.recycle();
			}
		}

		bitmaps.clear();
	}

	public void put(String url, Bitmap image)
	{
		try
		{
			bitmaps.put(url, new SoftReference<Bitmap>(image));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True can still go with a null from get, because the soft reference may have been cleared.
	 */
	public boolean contains(String url)
	{
		return bitmaps != null && bitmaps.containsKey(url);
	}

	public Bitmap get(String url)
	{
		try
		{
			SoftReference<Bitmap> bitmap = bitmaps.get(url);
			if (bitmap != null)
			{
				return bitmap.get();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
