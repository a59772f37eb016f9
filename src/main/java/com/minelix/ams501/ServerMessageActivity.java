/*
 * Server-message screen: it shows ServerMessageFragment with a minimum display time read from the
 * launch intent, and optionally an off-car bar whose tap releases the fragment's dialogs. Through
 * sendCommand it can change the root view's background, and the enter-off-car-mode broadcast
 * finishes it.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.ams501.fragment.ServerMessageFragment;
import com.minelix.dms500.AppContext;

import java.util.HashMap;

public class ServerMessageActivity extends BaseSimpleSupportFragmentActivity {

	public ServerMessageFragment serverMessageFragment;
	public OffCarModeBarFragment offCarModeBar;
	public AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		appContext = AppContext.getInstance();
		
		int delay = 0;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing "delay" extra or a missing intent both leave the delay at 0.
			delay = intent.getIntExtra("delay", 0);
		}

		serverMessageFragment = new ServerMessageFragment();
		// The delay is passed to the fragment before it is committed.
		serverMessageFragment.setMinDisplayTime(delay);
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		fTransaction.replace(R.id.content, serverMessageFragment);
		fTransaction.commitAllowingStateLoss();
		
		if (appContext.mShowBtnOffcarMode) {
			offCarModeBar = new OffCarModeBarFragment();
			offCarModeBar
					.addClickListener(new OffCarModeBarFragment.OnBarClickListener() {

						@Override
						public void onBarClick() {
							// Tapping the off-car bar releases the message fragment's dialogs.
							serverMessageFragment.releaseDialogs();
						}
					});
			FragmentTransaction fTransaction2 = fragmentManager.beginTransaction();
			fTransaction2.replace(R.id.bottom_bar, offCarModeBar);
			fTransaction2.commitAllowingStateLoss();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501.EnterOffCarMode");
		appContext.mLocalBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public Object sendCommand(int name, HashMap<String, Object> params) {
		Object result = null;
		switch (name)
		{
		case 3:
			// Command 3 expects an Integer under "id"; if the key is missing, unboxing null throws
			// a NullPointerException.
			int id = (Integer) params.get("id");
			setRootBackground(id);
			break;
		default:
			// Any command not handled here goes to the base activity, and its result is returned.
			result = super.sendCommand(name, params);
			break;
		}
		return result;
	}

	public void setRootBackground(int id) {
		View root = this.findViewById(R.id.root);
		// Nothing changes when the layout has no view with the root id.
		if (root != null)
			root.setBackgroundResource(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		appContext.mLocalBroadcastManager.unregisterReceiver(receiver);
	}
	
	@Override
	public int getWindowId()
	{
		// Window id 7 marks this screen to the base activity.
		return 7;
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.minelix.ams501.EnterOffCarMode".equals(action))
			{
				// Entering off-car mode finishes this screen.
				ServerMessageActivity.this.finish();
			}
		}
	};
}
