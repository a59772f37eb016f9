package com.minelix.ams501.util;

import java.io.Serializable;

/**
 * One saved EQ band value, an entry of EqSaveValueList. AppSettings stores the list as Gson JSON,
 * so the field name "eq" is the stored key.
 */
public class EqSaveValue implements Serializable {

	private int eq;

	public int getEq() {
		return eq;
	}

	public void setEq(int eq) {
		this.eq = eq;
	}

	@Override
	public String toString() {
		return "EqSaveValue[eq=" + eq + "]";
	}
}
