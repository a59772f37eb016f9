/*
 * Parses the VALIDATE flag and, through the base class, the result field. Validity is set once the
 * VALIDATE key arrives.
 */
package com.minelix.ams501lib.communicate.data;

public class DeviceValidate extends DeviceResultInfo {
	private static final String TAG = "DeviceValidate";

	public boolean isValueSetted = false;
	public boolean validate;

	public boolean isValid() {
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("VALIDATE") == 0) {
			// Any value other than exactly "0" counts as validated, so "1", "yes" or "00" all give
			// true.
			validate = (("0".compareTo(value)!=0)?true:false);
			isValueSetted = true;
		}

		return super.parse(key, value);
	}
}
