package com.minelix.library.ourams.data;

/**
 * The hi-fi account password of the device, as the server encodes it in code; empty when the
 * device has no account.
 */
public class AccountPassword extends Result {

	private String code;

	public String getCode() {
		return code;
	}
}
