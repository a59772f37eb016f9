/*
 * Serializable payment record holding a month value, price, trade number, try count and an integer
 * type, each stored and returned unchanged by plain accessors.
 */
package com.minelix.ams501.data;

import java.io.Serializable;

public class WeixinPayStatus implements Serializable {
	private int month;
	private double price;
	private String tradeNo;
	private int tryCount;
	/**
	 * Plain int with no allowed range enforced here; zero until setType is called.
	 */
	private int type;
	
	public int getMonth() {
		return month;
	}
	public double getPrice() {
		return price;
	}
	public String getTradeNo() {
		return tradeNo;
	}
	
	public int getTryCount() {
		return tryCount;
	}
	
	public int getType() {
		return type;
	}
	
	public void setMonth(int month) {
		this.month = month;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
	
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
