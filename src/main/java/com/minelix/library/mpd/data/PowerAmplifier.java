/*
 * Reads the power amplifier switch state from a reply. A "power_amplifier_switch" line sets isOn
 * and marks the object valid; other lines are accepted and ignored.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * PowerAmplifier 解析类。
 * 
 */
public class PowerAmplifier extends MpdResponse {

	@Override
	public boolean isValid() {
		return isValueSetted;
	}

	private boolean isValueSetted = false;

	public boolean isOn;

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null || parameter.isEmpty())
			return false;

		if (parameter.compareTo("power_amplifier_switch") == 0) {
			// Any nonzero number means on; a value that ValueParser returns as 0 means off.
			int nValue = ValueParser.parseInt(value, 0);
			isOn = (nValue != 0);
			isValueSetted = true;
		}

		return true;
	}

	@Override
	public String toString() {
		return "power_amplifier_switch:" + isOn;
	}

}
