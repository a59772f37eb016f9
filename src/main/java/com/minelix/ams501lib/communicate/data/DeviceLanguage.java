/*
 * Holds the language reported by the device and becomes valid once a language pair is parsed.
 * Every pair is also passed to the base class, which records the result.
 */
package com.minelix.ams501lib.communicate.data;

public class DeviceLanguage extends DeviceResultInfo {
	private static final String TAG = "DeviceLanguage";

	public boolean isValueSetted = false;
	public String language;

	public boolean isValid() {
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("language") == 0) {
			language = value;
			isValueSetted = true;
		}

		return super.parse(key, value);
	}
}
