/*
 * Holds the USB_AUTOPLAY switch reported by the device. Matching is case-sensitive, only the value
 * "1" enables it, and mIsValid becomes true once the key has been parsed.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Serializable;

public class DeviceUsbAutoplayStatus implements Serializable {
	private static final String TAG = "DeviceUsbAutoplayStatus";

	public boolean mIsValid;

	public DeviceUsbAutoplayStatus() {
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

		if (key.compareTo("USB_AUTOPLAY") == 0) {
			// Repeated pairs overwrite the earlier value, and other keys still return true without
			// changing any field.
			enabled = StringUtils.isEqual(value, "1");
			mIsValid = true;
		}

		return true;
	}
	@Override
	public String toString() {
		return "DeviceUsbAutoplayStatus[" +
				"enabled=" + enabled +
				",]";
	}
}
