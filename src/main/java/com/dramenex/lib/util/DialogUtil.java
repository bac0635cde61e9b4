/*
 * Shows an alert dialog whose message sits in a padded, centered, scrollable TextView set as the
 * dialog view, with an optional theme, title and negative button.
 */
package com.dramenex.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.TextView;

public class DialogUtil
{
	public static void showAlertDialog(Context context, int style, int title, int message, int positiveStringId, int negativeStringId, DialogInterface.OnClickListener positiveClick,
			DialogInterface.OnClickListener negativeClick)
	{
		AlertDialog.Builder builder;

		// A style of 0 or less uses the context's own theme.
		if (style > 0)
		{
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, style));
		}
		else
		{
			builder = new AlertDialog.Builder(context);
		}

		// Pass -1 to leave the title out.
		if (title != -1)
		{
			builder.setTitle(title);
		}

		TextView text = new TextView(context);
		// 10dp horizontal and 15dp vertical padding, converted to pixels for the screen density.
		int hPadding = DisplayUtils.dpToPx(context, 10f);
		int vPadding = DisplayUtils.dpToPx(context, 15f);
		text.setPadding(hPadding, vPadding, hPadding, vPadding);
		text.setGravity(Gravity.CENTER);
		text.setText(message);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		builder.setView(text);

		builder.setPositiveButton(positiveStringId, positiveClick);
		// The positive button is always added; the negative one only for an id above 0.
		if (negativeStringId > 0)
		{
			builder.setNegativeButton(negativeStringId, negativeClick);
		}

		builder.create().show();
	}
}
