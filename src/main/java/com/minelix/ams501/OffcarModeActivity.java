/*
 * Off-car mode screen: it shows OffcarModeFragment in the content area and listens for the
 * enter-off-car-mode broadcast for as long as it lives.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.OffcarModeFragment;
import com.minelix.dms500.AppContext;

public class OffcarModeActivity extends BaseSimpleSupportFragmentActivity{
	public AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		appContext = AppContext.getInstance();
		OffcarModeFragment offcarModeFragment = new OffcarModeFragment();
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		fTransaction.replace(R.id.content, offcarModeFragment);
		// The commit is allowed even if state was already saved, so the fragment is added even
		// then.
		fTransaction.commitAllowingStateLoss();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501.EnterOffCarMode");
		// Registered through AppContext's local broadcast manager and removed in onDestroy; the
		// two calls must stay paired.
		appContext.mLocalBroadcastManager.registerReceiver(offCarReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		appContext.mLocalBroadcastManager.unregisterReceiver(offCarReceiver);
	}
	
	@Override
	public int getWindowId()
	{
		// Window id 5 marks this screen to the base activity.
		return 5;
	}
	
	public BroadcastReceiver offCarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.minelix.ams501.EnterOffCarMode".equals(action))
			{
			}
		}
	};
}
