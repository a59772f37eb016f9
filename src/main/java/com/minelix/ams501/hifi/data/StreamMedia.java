/*
 * Serializable carrier for a signed media request: the URL, a security token, the date the
 * signature was made for and the Authorization value, plus a multi-line toString.
 */
package com.minelix.ams501.hifi.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * url String R 音乐的url地址
 * x-oss-security-token String R STS临时账户
 * date String R 时间 形如Thu, 18 Apr 2013 08:37:22 GMT，跟url签名相关的时间
 * Authorization String R 签名信息
 *
 */
@SuppressWarnings("serial")
public class StreamMedia implements Serializable{
	private String url;
	/**
	 * Gson reads and writes this field under the hyphenated key, which can't be a Java identifier;
	 * the other three fields use their own names as keys, including the capitalised Authorization.
	 */
	@SerializedName("x-oss-security-token")
	private String xOssSecurityToken;
	private String date;
	private String Authorization;
	
	public String getAuthorization() {
		return Authorization;
	}
	public String getDate() {
		return date;
	}
	public String getUrl() {
		return url;
	}
	public String getxOssSecurityToken() {
		return xOssSecurityToken;
	}
	public void setAuthorization(String authorization) {
		Authorization = authorization;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setxOssSecurityToken(String xOssSecurityToken) {
		this.xOssSecurityToken = xOssSecurityToken;
	}
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Each field goes on its own line after its name and a colon; a null field is appended as
		// the text null, giving for example "date:null".
		stringBuilder.append("StreamMedia[").append("url:").append(url).append('\n').append("xOssSecurityToken:")
				.append(xOssSecurityToken).append('\n').append("date:").append(date).append('\n').append("Authorization:")
				.append(Authorization).append('\n').append(']');
		return stringBuilder.toString();
	}
}
