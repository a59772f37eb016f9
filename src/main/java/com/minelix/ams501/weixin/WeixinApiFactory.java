package com.minelix.ams501.weixin;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Makes WeixinApi objects over the WeChat open SDK's WXAPIFactory (Maven Central
 * com.tencent.mm.opensdk:wechat-sdk-android).
 */
public class WeixinApiFactory {

	public static WeixinApi createApi(Context context, String appId) {
		return new WeixinApi(WXAPIFactory.createWXAPI(context, appId));
	}

	public static WeixinApi createApi(Context context, String appId, boolean checkSignature) {
		return new WeixinApi(WXAPIFactory.createWXAPI(context, appId, checkSignature));
	}
}
