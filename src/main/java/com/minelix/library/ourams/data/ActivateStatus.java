package com.minelix.library.ourams.data;

/**
 * Activation of the device's hi-fi account: status above zero means activated.
 */
public class ActivateStatus extends Result {

	private int status;

	public int getStatus() {
		return status;
	}
}
