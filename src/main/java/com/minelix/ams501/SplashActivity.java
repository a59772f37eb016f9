/*
 * Shows the splash layout, then after 800 ms replaces itself with either GuideActivity or
 * WaitForConnectToDeviceActivity, depending on a flag in the my_pref shared preferences. onCreate
 * picks the path and posts a delayed message, the Handler starts the chosen activity and finishes
 * this one, and onDestroy drops any message still pending.
 */
package com.minelix.ams501;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends BaseActivity
{
	private static final int SWITCH_MAINACTIVITY = 1000;
	private static final int SWITCH_GUIDACTIVITY = 1001;
	private static final String SHAREDPREFERENCES_NAME = "my_pref";
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
	private final String TAG = SplashActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		boolean mFirst = isFirstEnter(this, this.getClass().getName());
		if (mFirst)
		{
			// 首次启动，启动引导界面
			mHandler.sendEmptyMessageDelayed(SWITCH_GUIDACTIVITY, 800);
		}
		else
		{
			// 非第一次启动，启动WaitForConnectToDeviceActivity
			mHandler.sendEmptyMessageDelayed(SWITCH_MAINACTIVITY, 800);
		}
	}

	/**
	 * 检查是不是第一次使用本应用
	 */
	
	private boolean isFirstEnter(Context context, String activityName)
	{
		// Null or empty inputs count as not first, so they lead to the device screen; activityName
		// is only checked here and is never used as a key.
		if (context == null || activityName == null
				|| "".equalsIgnoreCase(activityName))
		{
			return false;
		}
		// A missing key yields the default empty string, which counts as first launch; only a
		// stored "false", in any letter case, skips the guide.
		String mResultStr = context.getSharedPreferences(SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_GUIDE_ACTIVITY, "");
		if (mResultStr.equalsIgnoreCase("false"))
			return false;
		else
			return true;
	}   

	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SWITCH_MAINACTIVITY:
			{
				Intent mIntent = new Intent();
				mIntent.setClass(SplashActivity.this, WaitForConnectToDeviceActivity.class);
				SplashActivity.this.startActivity(mIntent);
				SplashActivity.this.finish();
			}
				break;
			case SWITCH_GUIDACTIVITY:
			{
				Intent mIntent = new Intent();
				mIntent.setClass(SplashActivity.this, GuideActivity.class);
				SplashActivity.this.startActivity(mIntent);
				SplashActivity.this.finish();
			}
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy()
	{
		// Dropping the pending message means that leaving the splash within the 800 ms does not
		// start the next activity from a destroyed one.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}   
}
