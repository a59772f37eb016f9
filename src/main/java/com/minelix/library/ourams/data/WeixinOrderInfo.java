package com.minelix.library.ourams.data;

import com.google.gson.annotations.SerializedName;

/**
 * A WeChat Pay prepay order made by the server: result_code "SUCCESS" and the fields the app's pay
 * request carries, under WeChat's names (the JSON key "package" is packageValue here).
 */
public class WeixinOrderInfo extends WeixinResult {

	private String appid;

	private String partnerid;

	private String prepayid;

	private String noncestr;

	private String timestamp;

	@SerializedName("package")
	private String packageValue;

	private String sign;

	public String getAppid() {
		return appid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getSign() {
		return sign;
	}
}
