/*
 * Holds the PLAYALL switch reported by the device. The key must match in upper case, enabled is
 * true only for the value "1", and mIsValid becomes true once the key has been seen.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Serializable;

public class DevicePlayAll implements Serializable {
	private static final String TAG = "DevicePlayAll";

	public boolean mIsValid;

	public DevicePlayAll() {
		mIsValid = false;
	}

	public boolean isValid() {
		return mIsValid;
	}

	public boolean enabled=false;
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("PLAYALL") == 0) {
			// A later PLAYALL pair overwrites the earlier value; unrelated keys leave both fields
			// unchanged.
			enabled = StringUtils.isEqual(value, "1");
			mIsValid = true;
		}

		return true;
	}
	@Override
	public String toString() {
		return "DevicePlayAll[" +
				"enabled=" + enabled +
				",]";
	}
}
