/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters, with an uppercase variant
 * built on that result.
 */
package com.dramenex.lib.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Util
{

	public static String md5Upper(String data)
	{
		// Null only when MD5 is unavailable, and that null is returned unchanged.
		String ret = Md5Util.md5Hex(data);
		if (ret != null)
		{
			ret = ret.toUpperCase(Locale.getDefault());
		}
		return ret;
	}

	public static String md5Hex(String data)
	{
		String ret = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			byte[] digest = md.digest(data.getBytes());
			StringBuffer hexString = new StringBuffer();

			for (byte element : digest)
			{
				int text = element & 0xff;
				// Pads values below 16 so each byte gives two characters, e.g. 0x0a gives "0a",
				// not "a".
				if (text < 16)
				{
					hexString.append(0);
					hexString.append(Integer.toHexString(text));
				}
				else
					hexString.append(Integer.toHexString(text));
			}

			ret = hexString.toString();
		}
		catch (NoSuchAlgorithmException nsaEx)
		{
			nsaEx.printStackTrace();
		}

		return ret;
	}

}
