/*
 * Serializable wrapper for a list of order details; getList hands back the stored reference, null
 * until setList runs.
 */
package com.minelix.ams501.data;

import java.io.Serializable;
import java.util.List;

public class WeixinOrderDetailList implements Serializable {
	private List<WeixinOrderDetail> list;

	public List<WeixinOrderDetail> getList() {
		return list;
	}

	public void setList(List<WeixinOrderDetail> list) {
		this.list = list;
	}
}
