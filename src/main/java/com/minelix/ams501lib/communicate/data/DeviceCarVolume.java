/*
 * The "carvol" key fills volume and sets isValueSetted. Every non-empty key, matched or not, then
 * goes to DeviceResultInfo.parse, whose answer is returned.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

public class DeviceCarVolume extends DeviceResultInfo {
	private static final String TAG = "DeviceCarVolume";

	public int volume;
	public boolean isValueSetted = false;
	
	public boolean isValid()
	{
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String idx, String value) {
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("carvol") == 0) {
			volume = ValueParser.parseInt(value, 100);
			isValueSetted = true;
		}
		return super.parse(idx, value);
	}
}
