/*
 * Stores the device's video mode as an integer read through ValueParser. It is marked valid once a
 * videomode pair arrives, and every key is also passed to DeviceResultInfo.parse.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

public class DeviceVideoMode extends DeviceResultInfo {
	private static final String TAG = "DeviceVideoMode";

	public boolean isValueSetted = false;
	public int videomode;

	public boolean isValid() {
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("videomode") == 0) {
			videomode = ValueParser.parseInt(value, 0);
			isValueSetted = true;
		}

		return super.parse(key, value);
	}
}
