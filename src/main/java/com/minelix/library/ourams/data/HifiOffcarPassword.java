package com.minelix.library.ourams.data;

/**
 * The off-car password of the device, as the server encodes it in code; null or empty when none
 * is set.
 */
public class HifiOffcarPassword extends Result {

	private String code;

	public String getCode() {
		return code;
	}
}
