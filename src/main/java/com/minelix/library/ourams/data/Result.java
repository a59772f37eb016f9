package com.minelix.library.ourams.data;

import java.io.Serializable;

/**
 * Reply of the account server: result is "ok" on success, otherwise a word naming the failure
 * (e.g. "NonExist"). The other replies extend this one.
 */
public class Result implements Serializable {

	private String result;

	public String getResult() {
		return result;
	}
}
