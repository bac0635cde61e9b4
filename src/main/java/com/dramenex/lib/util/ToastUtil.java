package com.dramenex.lib.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil
{

	public static void showToast(final Context context ,final int resId)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(final Context context ,final String msg)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
