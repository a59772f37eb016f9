/*
 * Reads the forced SPDIF output frequency from a "forced_frequency" line, storing the raw number
 * in freq and marking the object valid.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * SPDIF 频率类。
 * 
 */
public class SpdifFreq extends MpdResponse {
	@Override
	public boolean isValid() {
		return isValueSetted;
	}
	/**
	 * Codes for freq: 0 is 192 kHz, 1 is 96 kHz and 2 is 48 kHz; parse does not check freq against
	 * this range.
	 */
	public static final int FREQ_192KHz = 0;
	public static final int FREQ_96KHz = 1;	
	public static final int FREQ_48KHz = 2;


	private boolean isValueSetted;

	public int freq;


	public boolean parse(String parameter, String value) {
		if (parameter == null || parameter.isEmpty())
			return false;

		if (parameter.compareTo("forced_frequency") == 0) {
			freq = ValueParser.parseInt(value, 0);
			isValueSetted = true;
		}
		return true;
	}


	@Override
	public String toString() {
		return "spdifFreq:" + freq;
	}

}
