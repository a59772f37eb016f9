/*
 * Receives Weixin payment results. The activity hands its starting intent, and any later one, to
 * the Weixin API. It passes itself as the WeixinEventListener, whose callbacks are onPayFinish and
 * onBaseReqFinish. On a response of type 5 it forwards the error code to the app-wide
 * WeixinPayManager and closes itself. The api field is created in onCreate and reused by
 * onNewIntent, so onCreate must have run first.
 */
package com.minelix.ams501.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import app.weixinpay.WeixinPayManager;
import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.weixin.WeixinBaseReq;
import com.minelix.ams501.weixin.WeixinPayResp;
import com.minelix.ams501.weixin.WeixinApi;
import com.minelix.ams501.weixin.WeixinApiFactory;
import com.minelix.ams501.weixin.WeixinEventListener;

public class WXPayEntryActivity extends Activity implements WeixinEventListener{
	
    public WeixinApi api;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted here run on
	 * that thread.
	 */
	public Handler handler=new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_pay_result);
        api = WeixinApiFactory.createApi(this, "YOUR_WEIXIN_APP_ID");
        api.handleIntent(getIntent(), this);
        AppLog.debug("WXPayEntryActivity", "onPayFinish, getIntent() = " + getIntent());
        if(getIntent()!=null)
        {
            AppLog.debug("WXPayEntryActivity", "onPayFinish, getAction() = " + getIntent().getAction());
            AppLog.debug("WXPayEntryActivity", "onPayFinish, getExtras() = " + getIntent().getExtras());
            AppLog.debug("WXPayEntryActivity", "onPayFinish, getDataString() = " + getIntent().getDataString());
        }
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so later getIntent calls return this intent instead of the
		// one that started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onPayFinish(WeixinPayResp resp) {
		AppLog.debug("WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		AppLog.debug("WXPayEntryActivity", "onPayFinish, errStr = " + resp.errStr);
		AppLog.debug("WXPayEntryActivity", "onPayFinish, transaction = " + resp.transaction);
		// 5: pay response type
		if(resp.getType() == 5){
			WeixinPayManager mWeixinPayManager = AppContext.getInstance().mWeixinPayManager;
			if(mWeixinPayManager != null)
			{
				// A null manager only skips this forward; the activity still finishes below.
				mWeixinPayManager.onPayResult(resp.errCode);
			}
			// finish is posted rather than called directly, so it runs after this callback and the
			// handleIntent call that led here have returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					WXPayEntryActivity.this.finish();
				}
			});
		}
	}

	@Override
	public void onBaseReqFinish(WeixinBaseReq req) {
		AppLog.debug("WXPayEntryActivity", "BaseReqFinish, req = " + req);
	}
}
