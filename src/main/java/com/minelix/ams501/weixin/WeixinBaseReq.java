package com.minelix.ams501.weixin;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * A request that WeChat sends to the app.
 */
public class WeixinBaseReq {

	public int type;
	public String transaction;

	public WeixinBaseReq(BaseReq req) {
		type = req.getType();
		transaction = req.transaction;
	}

	@Override
	public String toString() {
		return "WeixinBaseReq{type=" + type + ", transaction=" + transaction + "}";
	}
}
