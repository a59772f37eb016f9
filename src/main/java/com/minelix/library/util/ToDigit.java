/*
 * Parses strings into boolean, int, long and float, returning a default instead of throwing.
 * Unlike the boolean parse in ConvertUtil, toBoolean lets the caller choose the result for null or
 * empty input.
 */
package com.minelix.library.util;

public class ToDigit
{
	public static boolean toBoolean(String s, boolean sDefault)
	{
		if (s == null || s.isEmpty())
		{
			return sDefault;
		}
		else if (s.compareTo("1") == 0)
		{
			return true;
		}
		
		// The default covers only null or empty input: a non-empty string other than "1" or a
		// case-insensitive "true", such as "yes", gives false even when the default is true.
		return Boolean.parseBoolean(s);
	}

	public static boolean toBoolean(String s)
	{
		return toBoolean(s, false);
	}
	
	public static int toInt(String s, int defaultVal)
    {
        int ret = defaultVal;
        try
        {
            // valueOf throws for null, non-numeric or out-of-range input, and the catch keeps the
            // default; the single-argument form uses -1.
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
	
	public static float toFloat(String s, float defaultVal)
	{
		float ret = defaultVal;
		try
		{
			// Float.valueOf also accepts forms such as "1e3" or "NaN"; the single-argument form
			// defaults to 0.0f rather than -1.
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
