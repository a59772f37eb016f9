package com.minelix.library.ourams.data;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable reply holding a result code plus an error code and its description, mapped by Gson
 * from result_code, err_code and err_code_des. RESULT_SUCCESS and RESULT_FAIL are the result
 * values the class names.
 */
public class WeixinResult implements Serializable {

	public static final String RESULT_SUCCESS = "SUCCESS";

	public static final String RESULT_FAIL = "FAIL";

	@SerializedName("err_code")
	private String errorCode;

	@SerializedName("err_code_des")
	private String errorCodeDescription;

	@SerializedName("result_code")
	private String resultCode;

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorCodeDescription() {
		return errorCodeDescription;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorCodeDescription(String errorCodeDescription) {
		this.errorCodeDescription = errorCodeDescription;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Builds a new Gson on every call and turns off HTML escaping, so characters such as < and &
	 * appear literally in the JSON. Null fields are left out, since nulls are not serialized by
	 * default.
	 */
	@Override
	public String toString() {
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		return builder.create().toJson(this);
	}
}
