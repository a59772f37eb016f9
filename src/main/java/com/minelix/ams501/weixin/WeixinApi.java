package com.minelix.ams501.weixin;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The app's side of the WeChat open SDK's IWXAPI: registering the app id, sending a pay request to
 * the WeChat app and reading the result WeChat sends back to WXPayEntryActivity. Without the WeChat
 * app installed, sendPayRequest returns false and no result ever comes.
 */
public class WeixinApi {

	public IWXAPI api;

	public WeixinApi(IWXAPI api) {
		this.api = api;
	}

	public boolean registerApp(String appId) {
		return api.registerApp(appId);
	}

	/**
	 * Hands WeChat's request or response carried by intent to listener; false when intent carries
	 * none.
	 */
	public boolean handleIntent(Intent intent, final WeixinEventListener listener) {
		return api.handleIntent(intent, new IWXAPIEventHandler() {
			@Override
			public void onReq(BaseReq req) {
				listener.onBaseReqFinish(new WeixinBaseReq(req));
			}

			@Override
			public void onResp(BaseResp resp) {
				listener.onPayFinish(new WeixinPayResp(resp));
			}
		});
	}

	/**
	 * Opens WeChat's payment for request; false when it could not be sent (e.g. WeChat is not
	 * installed, or a field is missing).
	 */
	public boolean sendPayRequest(WxPayRequest request) {
		return api.sendReq(request);
	}

	public void release() {
		api.detach();
	}
}
