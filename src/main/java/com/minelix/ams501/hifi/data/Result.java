package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * Yes/no reply of the shop, e.g. to a purchase permission check or a renewal. An absent key reads
 * as false.
 */
public class Result implements Serializable {
	private boolean result;

	public boolean isResult() {
		return result;
	}
}
