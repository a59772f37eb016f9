/*
 * Plain holder for four values: a start date and an end date as strings, an inService value also
 * kept as a String, and an int leftCount. The getters and setters read and write these fields with
 * no conversion or checks.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;

public class AccountInfo implements Serializable {
	private String endDate;
	private String inService;
	private int leftCount;
	private String startDate;

	public String getEndDate() {
		return endDate;
	}

	public String getInService() {
		return inService;
	}

	public int getLeftCount() {
		return leftCount;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setInService(String inService) {
		this.inService = inService;
	}

	public void setLeftCount(int leftCount) {
		this.leftCount = leftCount;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
