package com.dramenex.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DownloadThread;
import com.dramenex.lib.util.StorageUtil;

import org.slf4j.Logger;

/**
 * An image that loads itself: from the given BitmapCache, else from the file dir + fileName, else
 * downloaded from baseUrl + fileName into that file. Loading runs off the UI thread; the result is
 * shown on the UI thread. View status: "0" new, "1" image freed, "2" loading, "3" shown, "4" load
 * failed (the default image is shown).
 */
public class NewDrameNexImageView extends FrameLayout
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(NewDrameNexImageView.class);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ImageView imageView;
	private int defaultImage;
	private String fileName;
	private String viewStatus = "0";

	public NewDrameNexImageView(Context context)
	{
		this(context, null);
	}

	public NewDrameNexImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void loadImage(String dir, String baseUrl, final String fileName, View.OnClickListener listener, final BitmapCache cache)
	{
		this.fileName = fileName;
		if (listener != null)
		{
			setOnClickListener(listener);
		}
		Bitmap cached = cache.get(fileName);
		if (cached != null && !cached.isRecycled())
		{
			imageView.setImageBitmap(cached);
			viewStatus = "3";
			return;
		}
		viewStatus = "2";
		final String path = dir + fileName;
		if (StorageUtil.exists(path))
		{
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
			{
				public void run()
				{
					decode(path, fileName, cache);
				}
			});
		}
		else
		{
			new DownloadThread(path, baseUrl + fileName)
			{
				@Override
				protected void onFinished(boolean success)
				{
					logger.debug("download " + url + " success:" + success);
					decode(success ? path : null, fileName, cache);
				}
			}.start();
		}
	}

	/**
	 * Runs off the UI thread; a null path means the download failed. The bitmap is cached and shown
	 * on the UI thread, unless the view was freed or given another file meanwhile.
	 */
	private void decode(String path, final String name, final BitmapCache cache)
	{
		final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		handler.post(new Runnable()
		{
			public void run()
			{
				if (bitmap != null)
				{
					cache.put(name, bitmap);
				}
				if (!name.equals(fileName) || !"2".equals(viewStatus))
				{
					return;
				}
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					viewStatus = "3";
				}
				else
				{
					showDefaultImage();
					viewStatus = "4";
				}
			}
		});
	}

	public void setImageSize(int width, int height)
	{
		imageView.setLayoutParams(new LayoutParams(width, height));
	}

	public void setDefaultImage(int resId)
	{
		defaultImage = resId;
	}

	public int getDefaultImage()
	{
		return defaultImage;
	}

	public void showDefaultImage()
	{
		if (defaultImage != 0)
		{
			showImage(defaultImage);
		}
	}

	public void showImage(int resId)
	{
		imageView.setImageResource(resId);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType)
	{
		imageView.setScaleType(scaleType);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getViewStatus()
	{
		return viewStatus;
	}

	/**
	 * Drops the shown bitmap (it stays in the cache) and marks the view freed.
	 */
	public void release()
	{
		imageView.setImageDrawable(null);
		viewStatus = "1";
	}
}
