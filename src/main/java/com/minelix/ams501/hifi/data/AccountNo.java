package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * The hi-fi shop's number for the account that the device name and password sign in to.
 */
public class AccountNo implements Serializable {
	private long accountNo;

	public long getAccountNo() {
		return accountNo;
	}
}
