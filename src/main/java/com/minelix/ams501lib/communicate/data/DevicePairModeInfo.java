/*
 * Reads the pairmode flag, which is true only when ValueParser yields 1. It has no validity flag,
 * so a missing key and an explicit off both leave pairMode false.
 */
package com.minelix.ams501lib.communicate.data;

import java.io.Serializable;

import com.minelix.library.util.ValueParser;

public class DevicePairModeInfo implements Serializable {
	private static final String TAG = "DevicePairModeInfo";
	public boolean pairMode = false;
	public String strErrorMessage;

	public String getErrorMessage() {
		return strErrorMessage;
	}
	
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("pairmode") == 0) {
			pairMode = (ValueParser.parseInt(value) == 1) ? true : false;
		}

		return true;
	}
}
