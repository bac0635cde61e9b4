/*
 * Formats and parses dates with a SimpleDateFormat pattern, turning format or parse failures into
 * an empty string or null.
 */
package com.dramenex.lib.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateUtil
{

	public static String formatDate(String format, Calendar cal)
	{
		String date = "";
		// Built before the try, so an invalid pattern throws IllegalArgumentException out of the
		// method rather than giving an empty string.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try
		{
			date = sdf.format(cal.getTime());
		}
		catch (Exception e)
		{
			date = "";
		}
		return date;
	}

	public static Date parseDate(String format, String date)
	{
		Date d = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		try
		{
			d = sdf.parse(date);
		}
		catch (Exception e)
		{
			d = null;
		}
		return d;
	}

}
