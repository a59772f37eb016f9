/*
 * Serializable wrapper holding a list of unfinished-renewal records; the getter returns the stored
 * list itself, null until set.
 */
package com.minelix.ams501.data;

import java.io.Serializable;
import java.util.List;

public class HifiUnfinishedRenewList implements Serializable {
	private List<HifiUnfinishedRenew> list;

	public List<HifiUnfinishedRenew> getList() {
		return list;
	}

	public void setList(List<HifiUnfinishedRenew> list) {
		this.list = list;
	}
}
