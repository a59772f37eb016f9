/*
 * Records whether line-in is on: only the value "1" counts, and the object becomes valid once a
 * linein pair is parsed. Keys it does not know still return true.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Serializable;

public class DeviceLineinInfo implements Serializable {
	private static final String TAG = "DeviceLineinInfo";

	public boolean isValueSetted = false;
	public boolean linein;

	public boolean isValid() {
		return isValueSetted;
	}
	
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("linein") == 0) {
			linein = StringUtils.isEqual(value, "1");
			isValueSetted = true;
		}

		return true;
	}
}
