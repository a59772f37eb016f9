package com.minelix.ams501.weixin;

/**
 * Receives what WeChat sends back through WeixinApi.handleIntent.
 */
public interface WeixinEventListener {

	void onPayFinish(WeixinPayResp resp);

	void onBaseReqFinish(WeixinBaseReq req);
}
