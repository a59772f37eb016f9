package com.minelix.ams501lib.communicate.data;

import java.io.Serializable;

/**
 * Base parser for replies that carry a result key, which it maps onto the RESULT enum. Subclasses
 * read their own key and then call this parse.
 */
public class DeviceResultInfo implements Serializable {
	private static final String TAG = "DeviceResultInfo";

	public enum RESULT {
		unknown, ok, failed, busy;

		/**
		 * valueOf needs the exact, case-sensitive constant name, so "OK", an empty string or null
		 * all fall back to unknown.
		 */
		static public RESULT tocmd(String str) {
			try {
				return valueOf(str);
			} catch (Exception e) {
			}
			return unknown;
		}
	}

	public RESULT result=RESULT.unknown;
	
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}
		
		if (key.compareTo("result") == 0) {
			result = RESULT.tocmd(value);
		} 
		
		return true;
	}
}
