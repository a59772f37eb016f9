/*
 * Parses strings into boolean, int, long and float, returning a default instead of throwing on bad
 * input.
 */
package com.minelix.library.util;

public class ConvertUtil
{
	public static boolean toBoolean(String s)
	{
		if (s == null || s.isEmpty())
		{
			return false;
		}
		else if (s.compareTo("1") == 0)
		{
			return true;
		}
		
		// Beyond "1", only "true" in any letter case yields true, so "yes" or "0" give false.
		return Boolean.parseBoolean(s);
	}
	
	public static int toInt(String s,
			int defaultVal)
	{
		int ret = defaultVal;
		try
		{
			// valueOf throws for null, non-numeric or out-of-range input, e.g. "2147483648", and
			// the catch keeps the default.
			ret = Integer.valueOf(s);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static int toInt(String s)
	{
		return toInt(s, -1);
	}
	
	public static long toLong(String s,
			long defaultVal)
	{
		long ret = defaultVal;
		try
		{
			ret = Long.valueOf(s);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static long toLong(String s)
	{
		return toLong(s, -1);
	}
	
	public static float toFloat(String s,
			float defaultVal)
	{
		float ret = defaultVal;
		try
		{
			ret = Float.valueOf(s);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static float toFloat(String s)
	{
		return toFloat(s, 0.0f);
	}
}
