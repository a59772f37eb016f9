/*
 * Waits for a device to connect in: it shows WaitForDeviceConnectInFragment and, when AppContext
 * enables the off-car button, a bottom bar whose tap stops the fragment's search. The
 * enter-off-car-mode broadcast finishes the activity, and its receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.ams501.fragment.WaitForDeviceConnectInFragment;
import com.minelix.dms500.AppContext;

public class WaitForDeviceConnectInActivity extends
		BaseSimpleSupportFragmentActivity {

	public WaitForDeviceConnectInFragment connectInFragment;
	public OffCarModeBarFragment offCarModeBar;
	public AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		appContext = AppContext.getInstance();
		connectInFragment = new WaitForDeviceConnectInFragment();
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		fTransaction.replace(R.id.content, connectInFragment);
		// Committed even after state is saved, like the bottom-bar transaction below.
		fTransaction.commitAllowingStateLoss();
		
		// The bar exists only when mShowBtnOffcarMode is set; otherwise offCarModeBar stays null.
		if (appContext.mShowBtnOffcarMode) {
			offCarModeBar = new OffCarModeBarFragment();
			offCarModeBar
					.addClickListener(new OffCarModeBarFragment.OnBarClickListener() {

						@Override
						public void onBarClick() {
							// Tapping the bar stops the search run by the content fragment.
							connectInFragment.stopSearch();
						}
					});
			FragmentTransaction fTransaction2 = fragmentManager.beginTransaction();
			fTransaction2.replace(R.id.bottom_bar, offCarModeBar);
			fTransaction2.commitAllowingStateLoss();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501.EnterOffCarMode");
		// Paired with the unregister call in onDestroy.
		appContext.mLocalBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		appContext.mLocalBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public int getWindowId()
	{
		return 0;
	}

	@Override
	public boolean isVolumeKeyHandled()
	{
		// Returning false leaves volume keys to the base activity.
		return false;
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.minelix.ams501.EnterOffCarMode".equals(action))
			{
				// Entering off-car mode finishes this screen.
				WaitForDeviceConnectInActivity.this.finish();
			}
		}
	};
}
