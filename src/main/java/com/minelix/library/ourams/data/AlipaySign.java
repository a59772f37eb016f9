package com.minelix.library.ourams.data;

/**
 * Server signature of an Alipay order string, in URL-safe Base64 ('-' and '_' for '+' and '/').
 */
public class AlipaySign extends Result {

	private String sign;

	public String getSign() {
		return sign;
	}
}
