package com.minelix.library.ourams.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable record of one renewal payment, filled and written by Gson. outTradeNo, totalFee and
 * gmtPayment use the JSON keys out_trade_no, total_fee and gmt_payment; the other fields carry no
 * key mapping.
 */
public class RenewRecord implements Serializable {

	@SerializedName("out_trade_no")
	private String outTradeNo;

	/**
	 * Held as a double, so fractional amounts are stored in binary floating point.
	 */
	@SerializedName("total_fee")
	private double totalFee;

	private long RenewDateTime;

	private int tryCount;

	/**
	 * Stored as a long, so a JSON value that is not a whole number cannot be read into it.
	 */
	@SerializedName("gmt_payment")
	private long gmtPayment;

	private String body;

	private String subject;

	private String HiFiStatus;

	public String getBody() {
		return body;
	}

	public long getGmtPayment() {
		return gmtPayment;
	}

	public String getHiFiStatus() {
		return HiFiStatus;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public long getRenewDateTime() {
		return RenewDateTime;
	}

	public String getSubject() {
		return subject;
	}

	public double getTotalFee() {
		return totalFee;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setGmtPayment(long gmtPayment) {
		this.gmtPayment = gmtPayment;
	}

	public void setHiFiStatus(String hiFiStatus) {
		HiFiStatus = hiFiStatus;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setRenewDateTime(long renewDateTime) {
		RenewDateTime = renewDateTime;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}
}
