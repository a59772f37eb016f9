/*
 * Turns one reply line into a Parser. "OK" or "list_OK" gives SUCCESS; a line starting with "ACK"
 * gives ERROR, with code, list index, command and message when the brackets parse; a line with a
 * colon gives a name/value PAIR; any other line gives MALFORMED, and a null or empty line returns
 * null.
 */
package com.minelix.library.mpd.util;

import java.io.Serializable;

public class Parser implements Serializable {
	public enum ParserResult{
		MPD_PARSER_MALFORMED,
		MPD_PARSER_SUCCESS,
		MPD_PARSER_ERROR,
		MPD_PARSER_PAIR;
	}
	
	public int mCode;
	public int mCommandListAt;
	public String mCommand;
	public String mMessage;
	public String mName;
	public String mValue;
	public ParserResult mResult;
	
	
	/**
	 * Removes at most one leading space.
	 */
	public static String TrimLeft(String input)
	{
		if(input.startsWith(" "))
			return input.substring(1,input.length());
		else 
			return input;
	}

	public static int string2Int(String v)
	{
		int ret = -1;
		try
		{
			ret = Integer.valueOf(v);
		}
		catch(Exception e)
		{
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Returns -1 when the stored name differs or the value is not an integer, so a stored -1 looks
	 * the same as a mismatch.
	 */
	public int getIntValue(String name)
	{
		int ret = -1;
		if((mName == null)||(name == null))
		{
			return -1;
		}
		if(mName.compareTo(name) != 0)
			return -1;
		try{
			ret = Integer.valueOf(mValue);
		}
		catch(Exception e)
		{
			ret = -1;
		}
		return ret;
	}

	public String getStringValue(String name)
	{
		if((mName == null)||(name == null))
		{
			return null;
		}
		if(mName.compareTo(name) != 0)
			return null;
		
		return mValue;
	}


	public Parser()
	{
		mCode = 0;
		mCommandListAt = 0;
		mCommand = null;
		mMessage = null;
		mName = null;
		mValue = null;
	}
	

	public static Parser parserFeed(String line)
	{
		Parser ret = new Parser();
		String temp;
		
		if((line == null)||(line.isEmpty()))
		{
			return null;
		}
		if((line.compareTo("OK") == 0) || (line.compareTo("list_OK") == 0))
		{
			ret.mResult = ParserResult.MPD_PARSER_SUCCESS;
		}
		else
		{
			if(line.startsWith("ACK"))
			{
				int start = line.indexOf('[');
				int end = line.indexOf('@');
				if((end <= start) || (start <= 0))
				{
					ret.mResult = ParserResult.MPD_PARSER_ERROR;
				}
				else
				{
					// For "ACK [50@0] {play} No such song" this gives mCode 50, mCommandListAt 0,
					// mCommand "play" and mMessage "No such song"; a non-numeric code or index
					// throws NumberFormatException out of this method.
					ret.mCode = Integer.valueOf(line.substring(start+1, end));
					start = line.indexOf(']', end);
					if(start < 0)
					{
						ret.mResult = ParserResult.MPD_PARSER_MALFORMED;
					}
					else
					{
						ret.mCommandListAt = Integer.valueOf(line.substring(end+1, start));
						start = line.indexOf('{');
						end = line.indexOf('}');
						if((end > start) && (start > 0))
						{
							ret.mCommand = line.substring(start+1, end);
						}
						// With no '}', end is -1, so mMessage becomes the whole trimmed line.
						if(end < line.length())
						{
							ret.mMessage = line.substring(end+1).trim();
						}
						ret.mResult = ParserResult.MPD_PARSER_ERROR;
					}
				}
			}
			else
			{
				// Splits at the first colon, so "time: 30:245" keeps "30:245" as the value.
				int splitpos = line.indexOf(':');
				if(splitpos < 0)
				{
					ret.mResult = ParserResult.MPD_PARSER_MALFORMED;
				}
				else
				{
					temp = line.substring(0,splitpos);
					ret.mName = temp.trim();
					ret.mValue = line.substring(splitpos+1);
					ret.mValue = TrimLeft(ret.mValue);
					ret.mResult = ParserResult.MPD_PARSER_PAIR;
				}
			}
		}
		return ret;
	}
}
