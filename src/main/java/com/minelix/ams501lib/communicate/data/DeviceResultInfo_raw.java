/*
 * Holds a device reply's status and its raw JSON text, which parse fills in when the key is
 * "result".
 */
package com.minelix.ams501lib.communicate.data;

import java.io.Serializable;

public class DeviceResultInfo_raw implements Serializable
{
	private static final String TAG = "DeviceResultInfo_raw";
	public static enum RESULT
	{
		unknown,
		ok,
		failed,
		busy;

		/**
		 * Any name that matches no constant, including null, gives unknown.
		 */
		public static RESULT tocmd(String s)
		{
			try
			{
				return RESULT.valueOf(s);
			}
			catch (Exception e)
			{
				return RESULT.unknown;
			}
		}
	}

	public RESULT result = RESULT.unknown;
	public String data = "";

	/**
	 * Returns false only for a null or empty key; any other key returns true, even though only
	 * "result" changes the fields.
	 */
	public boolean parse(String s, String json)
	{
		if (s == null || s.isEmpty())
		{
			return false;
		}
		boolean bReturn = true;

		if (0 == s.compareTo("result"))
		{
			result = RESULT.ok;
			data = json;
		}

		return bReturn;
	}
}
