/*
 * Finds an Android resource id by name through reflection on the package's generated R class,
 * returning 0 when the class, type or field is not found.
 */
package com.dramenex.lib.util;

public class ResourceUtil
{
	public static int getResourceId(String packageName, String type, String resource)
	{
		int resId = 0;

		try
		{
			Class< ? >[] classes;
			Class< ? > resClass = null;

			classes = Class.forName(packageName + ".R").getClasses();

			for (int i = 0; i < classes.length; i++)
			{
				// Nested class names look like pkg.R$drawable, so the part after the $ is compared
				// with type, e.g. "drawable".
				if (classes[i].getName().split("\\$")[1].equals(type))
				{
					resClass = classes[i];
					break;
				}
			}

			if (resClass != null)
			{
				resId = resClass.getField(resource).getInt(resClass);
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}

		return resId;
	}
}
