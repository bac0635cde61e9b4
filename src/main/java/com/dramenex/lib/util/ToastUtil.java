/*
 * Shows short toasts from a string resource or text from any thread by running the toast on the
 * main thread.
 */
package com.dramenex.lib.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil
{

	public static void showToast(final Context context ,final int resId)
	{
		runOnUiThread(context, new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(final Context context ,final String msg)
	{
		runOnUiThread(context, new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void runOnUiThread(final Context context, final Runnable action)
	{
		// An Activity runs the action at once when already on the UI thread; other contexts always
		// post it to the main looper, so it runs later.
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(action);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(action);
		}
	}
}
