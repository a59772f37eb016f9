package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * The device's SRC setting, reported under "src" (or "SRC") in the status reply and by dmssrc.
 * Only NONE is named in the sources, so any other reported name reads back as NONE.
 */
public class Src implements Serializable {
	public enum SRC {
		NONE;

		/**
		 * Needs the exact constant name; null or other text gives NONE.
		 */
		public static SRC tocmd(String name) {
			try {
				return SRC.valueOf(name);
			} catch (Exception e) {
				return NONE;
			}
		}
	}
}
