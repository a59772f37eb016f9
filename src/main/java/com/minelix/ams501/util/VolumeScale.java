/*
 * Converts raw volume in 0..GlobalConfig.volumeMax to a rounded percent and back, and steps by one
 * raw unit clamped to that range.
 */
package com.minelix.ams501.util;

public class VolumeScale {
	public static int toPercent(int volume) {
		float scale = (float)volume * 100 / GlobalConfig.volumeMax;
		// Adding 0.5 then truncating rounds halves up.
		return (int)(0.5 + scale);
	}
	public static int toRaw(int volper) {
		float scale = volper * GlobalConfig.volumeMax / 100.0f;
		return (int)(0.5 + scale);
	}
	public static int stepDown(int volper) {
		int raw = toRaw(volper);
		if (raw > 0) {
			raw--;
		}
		return toPercent(raw);
	}

	public static int stepUp(int volper) {
		int raw = toRaw(volper);
		if (raw < GlobalConfig.volumeMax) {
			raw++;
		}
		return toPercent(raw);
	}

}
