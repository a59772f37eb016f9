package com.minelix.ams501.weixin;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * A WeChat Pay request: the SDK's PayReq, whose appId, partnerId, prepayId, nonceStr, timeStamp,
 * packageValue and sign come from the prepay order the server made.
 */
public class WxPayRequest extends PayReq {
}
