/*
 * Serializable holder for one renewal record, with plain getters and setters that store and return
 * each value unchanged, without any checks.
 */
package com.minelix.ams501.data;

import java.io.Serializable;

public class HifiRenewStatus implements Serializable {

	private String status;
	private long time;
	private String tradeNo;
	/**
	 * Starts at zero like the other numeric fields; nothing in this class increments it.
	 */
	private int tryCount;
	
	public String getStatus() {
		return status;
	}
	public long getTime() {
		return time;
	}
	public String getTradeNo() {
		return tradeNo;
	}
	public int getTryCount() {
		return tryCount;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}
	
}
