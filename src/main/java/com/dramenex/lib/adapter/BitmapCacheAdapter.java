/*
 * Base for list adapters that share one bitmap cache; clearCache recycles every bitmap still held
 * and empties the cache.
 */
package com.dramenex.lib.adapter;

import android.widget.BaseAdapter;

import com.dramenex.lib.util.BitmapCache;

public abstract class BitmapCacheAdapter extends BaseAdapter
{
	protected final BitmapCache cache = new BitmapCache();

	public void clearCache()
	{
		if (cache != null)
		{
			cache.recycleAll();
		}
	}
}
