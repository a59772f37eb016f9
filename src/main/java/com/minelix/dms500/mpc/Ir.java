package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * Reply of dmsir, the device's IR (remote control) setting, read from the "ir" pair. No setting
 * name is given anywhere in the sources, so the set is empty and a reported name reads back as
 * null; setIr sends a constant by its name.
 */
public class Ir implements Serializable {
	public enum IR {
		;

		public static IR tocmd(String name) {
			for (IR ir : values()) {
				if (ir.toString().equals(name)) {
					return ir;
				}
			}
			return null;
		}
	}

	public IR ir;

	/**
	 * Returns true for any non-empty key, including keys it ignores.
	 */
	public boolean parse(String n, String v) {
		if (n == null || n.isEmpty()) {
			return false;
		}
		if (n.compareTo("ir") == 0) {
			ir = IR.tocmd(v);
		}
		return true;
	}
}
