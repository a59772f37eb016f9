package com.minelix.ams501.weixin;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * A response from WeChat: type 5 (ConstantsAPI.COMMAND_PAY_BY_WX) for a payment, whose errCode is
 * 0 for paid, -1 for an error and -2 for cancelled by the user.
 */
public class WeixinPayResp {

	public int errCode;
	public String errStr;
	public String transaction;
	public int type;

	public WeixinPayResp(BaseResp resp) {
		errCode = resp.errCode;
		errStr = resp.errStr;
		transaction = resp.transaction;
		type = resp.getType();
	}

	public int getType() {
		return type;
	}
}
