package com.minelix.ams501.data;

import java.io.Serializable;

/**
 * A paid WeChat Pay order waiting to have its details uploaded: its name (subject), description
 * (body), trade number and price in yuan.
 */
public class WeixinOrderDetail implements Serializable {
	private String description;
	private String name;
	private double price;
	private String tradeNo;

	public String getDescription() {
		return description;
	}
	public String getName() {
		return name;
	}
	public double getPrice() {
		return price;
	}
	public String getTradeNo() {
		return tradeNo;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
}
