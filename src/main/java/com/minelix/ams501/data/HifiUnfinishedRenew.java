/*
 * Serializable record that pairs account info with a month value, price, trade number, try count
 * and a finished flag, each set freely through setters with no validation.
 */
package com.minelix.ams501.data;

import com.minelix.ams501.hifi.data.AccountInfo;

import java.io.Serializable;

public class HifiUnfinishedRenew  implements Serializable {
	private AccountInfo accountInfo;
	/**
	 * False by default, so a newly built record reads as not finished until setFinished(true) is
	 * called.
	 */
	private boolean finished;
	private int month;
	/**
	 * Held as a double, so decimal amounts are kept with binary floating-point rounding.
	 */
	private double price;
	private String tradeNo;
	private int tryCount;
	
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}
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
	public boolean isFinished() {
		return finished;
	}
	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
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
}
