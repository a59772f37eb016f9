/*
 * Serializable wrapper around a list of renewal status records.
 */
package com.minelix.ams501.data;

import java.io.Serializable;
import java.util.List;

public class HifiRenewStatusList implements Serializable {
	
	private List<HifiRenewStatus> list;

	/**
	 * Returns the stored reference itself, which stays null until setList is called.
	 */
	public List<HifiRenewStatus> getList() {
		return list;
	}

	public void setList(List<HifiRenewStatus> list) {
		this.list = list;
	}
	
}
