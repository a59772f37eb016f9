package com.minelix.dms500.mpc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of listlocals: the value of every pair, in the order the device sent them.
 */
public class Listlocals implements Serializable {
	public ArrayList<String> mList = new ArrayList<String>();

	/**
	 * Returns false only for an empty name.
	 */
	public boolean parse(String n, String v) {
		if (n == null || n.isEmpty()) {
			return false;
		}
		mList.add(v);
		return true;
	}
}
