/*
 * Reads typed values from a JSONObject, giving a default (empty string, null, 0 or false) when the
 * key is absent, and URL-decodes strings as UTF-8. A present value that cannot convert still
 * throws JSONException.
 */
package com.dramenex.lib.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{
	public static String urlDecode(String val)
			throws UnsupportedEncodingException
	{
		// Empty input returns empty without decoding; null input throws NullPointerException.
		if (!val.isEmpty())
		{
			return URLDecoder.decode(val, "UTF-8");
		}
		else
		{
			return "";
		}
	}

	public static String getString(JSONObject object, String key) throws JSONException
	{
		String val = "";
		if (object.has(key))
		{
			val = object.getString(key);
			// Empty values and the text "null" in any letter case both become an empty string.
			if (TextUtils.isEmpty(val))
				val = "";
			else if (val.toLowerCase(Locale.getDefault()).equals("null"))
				val = "";
		}
		return val;
	}

	public static Date getDate(JSONObject object, String key) throws JSONException
	{
		Date val = null;

		if (object.has(key))
		{
			long time = object.getLong(key);
			// The value is epoch milliseconds; zero or negative means no date, e.g. 0 returns
			// null.
			if (time > 0)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				val = cal.getTime();
			}
		}

		return val;
	}

	public static Double getDouble(JSONObject object, String key) throws JSONException
	{
		Double val = 0D;
		if (object.has(key))
		{
			val = object.getDouble(key);
		}
		return val;
	}

	public static int getInt(JSONObject object, String key) throws JSONException
	{
		int val = 0;
		if (object.has(key))
		{
			val = object.getInt(key);
		}
		return val;
	}

	public static double getDoubleOrZero(JSONObject object, String key) throws JSONException
	{
		double val = 0d;
		if (object.has(key))
		{
			val = object.getDouble(key);
		}
		return val;
	}

	public static boolean getBoolean(JSONObject object, String key) throws JSONException
	{
		boolean val = false;
		if (object.has(key))
		{
			// Read as a number: any value above 0 is true, e.g. 2 gives true and -1 gives false.
			int ival = object.getInt(key);
			val = (ival > 0);
		}
		return val;
	}

}
