package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * Reply of dmsvolumepolicy: the policy arrives under "volume_policy", the key the status reply
 * uses too. No policy name is given anywhere in the sources, so the set is empty and a reported
 * name reads back as null; setVolumePolicy sends a constant by its name.
 */
public class VolumePolicy implements Serializable {
	public enum VOLUME_POLICY {
		;

		public static VOLUME_POLICY tocmd(String name) {
			for (VOLUME_POLICY p : values()) {
				if (p.toString().equals(name)) {
					return p;
				}
			}
			return null;
		}
	}

	public VOLUME_POLICY volumePolicy;

	/**
	 * Returns true for any non-empty key, including keys it ignores.
	 */
	public boolean parse(String n, String v) {
		if (n == null || n.isEmpty()) {
			return false;
		}
		if (n.compareTo("volume_policy") == 0) {
			volumePolicy = VOLUME_POLICY.tocmd(v);
		}
		return true;
	}
}
