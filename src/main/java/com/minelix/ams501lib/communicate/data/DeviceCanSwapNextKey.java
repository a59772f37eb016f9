/*
 * Reads the device's swap-next-key flag from one key/value pair and marks it as received. Every
 * non-empty key is then passed on to DeviceResultInfo's parser, whose result is returned.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

public class DeviceCanSwapNextKey extends DeviceResultInfo {
	private static final String TAG = "DeviceCanSwapNextKey";

	public int swap;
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
		if(idx.compareTo("CAN_SWAP_NEXTKEY") == 0) {
			swap = ValueParser.parseInt(value, 0);
			isValueSetted = true;
		}
		return super.parse(idx, value);
	}
}
