package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * What the device starts with, as AppConfig stores it by name. No value is named anywhere in the
 * sources, so the set is empty and a stored name reads back as null.
 */
public class Startup implements Serializable {
	public enum STARTUP {
		;

		public static STARTUP tocmd(String name) {
			for (STARTUP s : values()) {
				if (s.toString().equals(name)) {
					return s;
				}
			}
			return null;
		}
	}
}
