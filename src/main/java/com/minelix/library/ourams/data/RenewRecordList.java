package com.minelix.library.ourams.data;

import java.util.List;

/**
 * Result subtype carrying a list of RenewRecord entries along with two counts, total and number.
 * Each is set independently of the list.
 */
public class RenewRecordList extends Result{

	/**
	 * Shares its simple name with the RenewRecord type, so inside this class an unqualified
	 * RenewRecord in an expression refers to this list.
	 */
	private List<RenewRecord> RenewRecord;

	private int total;

	private int number;

	public int getNumber() {
		return number;
	}

	public List<RenewRecord> getRenewRecord() {
		return RenewRecord;
	}

	public int getTotal() {
		return total;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setRenewRecord(List<RenewRecord> renewRecord) {
		RenewRecord = renewRecord;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
}
