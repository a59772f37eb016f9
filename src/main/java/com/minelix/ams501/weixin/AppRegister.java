/*
 * Each time a broadcast reaches this receiver, builds a Weixin API without an id and registers the
 * app's id with it.
 */
package com.minelix.ams501.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WeixinApi api = WeixinApiFactory.createApi(context, null);
		api.registerApp("YOUR_WEIXIN_APP_ID");
	}
}
