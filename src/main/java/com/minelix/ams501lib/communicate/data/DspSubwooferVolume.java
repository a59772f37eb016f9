package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

/**
 * Stores the subwoofer volume from the DSP_SB_VOLUME key, read with ValueParser and 100 as its
 * second argument. Every key is also passed to the base class so the result is recorded.
 */
public class DspSubwooferVolume extends DeviceResultInfo {
	private static final String TAG = "DspSubwooferVolume";

	public boolean isValueSetted = false;
	public int volume;

	public boolean isValid() {
		return isValueSetted;
	}
	
	@Override
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("DSP_SB_VOLUME") == 0) {
			volume = ValueParser.parseInt(value, 100);
			isValueSetted = true;
		}

		return super.parse(key, value);
	}
}
