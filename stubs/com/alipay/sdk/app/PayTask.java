/*
 * Stand-in for com.alipay.sdk.app.PayTask of the Alipay app payment SDK (alipaysdk-android), which
 * Maven Central does not serve. Only payV2, which payment.AlipayManager calls, is here. No payment
 * is ever made: an order string without its sign answers 4000 (order payment failed) and any other
 * one 6001 (cancelled by the user, as when no Alipay wallet is there to pay), in the SDK's reply
 * shape: a map of resultStatus, result and memo.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocks in the real SDK until the user leaves the wallet; call it off the main thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        boolean signed = orderInfo != null && (orderInfo.startsWith("sign=") || orderInfo.contains("&sign="));
        if (!signed) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
