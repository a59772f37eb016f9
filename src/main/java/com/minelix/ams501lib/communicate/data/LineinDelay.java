/*
 * Stores the line-in delay from the lineindelay key, read with ValueParser and 8 as its second
 * argument. Every pair also goes to the base class, which records the result.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

public class LineinDelay extends DeviceResultInfo {
	private static final String TAG = "LineinDelay";

	public boolean isValueSetted = false;
	public int time;

	public boolean isValid() {
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("lineindelay") == 0) {
			time = ValueParser.parseInt(value, 8);
			isValueSetted = true;
		}

		return super.parse(key, value);
	}
}
