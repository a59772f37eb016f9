/*
 * Serializable wrapper holding a list of payment status records, stored and returned by reference.
 */
package com.minelix.ams501.data;

import java.io.Serializable;
import java.util.List;

public class WeixinPayStatusList implements Serializable {
	private List<WeixinPayStatus> list;

	public List<WeixinPayStatus> getList() {
		return list;
	}

	public void setList(List<WeixinPayStatus> list) {
		this.list = list;
	}
}
