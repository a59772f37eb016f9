/*
 * Lets the user view and change the device's line-in delay time (the no-signal switch time named
 * in the title) with a Spin control. setupViews shows the cached GlobalConfig value at once and
 * asks the device for its current value, and a valid reply overwrites the spinner. User changes
 * and the reset button send the new time through saveDelayTime to DeviceClient.setLineinDelay.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.data.LineinDelay;
import com.bramenex.view.Spin;

import api.DeviceCallback;
import api.DeviceClient;

import java.util.HashMap;

public class LineinDelayFragment extends BaseSupportFragment {
	public boolean needsResumeRefresh;

	public Spin spinTime;

	public LineinDelayFragment() {
		new Handler();
	}
	
	@Override
	public String getFragmentName() {
		return "LineinDelayFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_linein_delay;
	}

	@Override
	public void onViewCreated(View rv) {
		super.onViewCreated(rv);
		// The title bar is a child fragment placed into the title_bar container;
		// commitAllowingStateLoss lets the swap go through even if the host state was already
		// saved.
		SettingsTitleBarFragment titleBar = new SettingsTitleBarFragment();
		titleBar.setTitleText(appContext.getString(R.string.car_no_signal_switch_time));
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.title_bar, titleBar);
		ft.commitAllowingStateLoss();
		needsResumeRefresh = true;
		setupViews(rv);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsResumeRefresh) {
			needsResumeRefresh = false;
		}
	}


	public void setupViews(View rootView) {
		spinTime = (Spin)rootView.findViewById(R.id.spin_time);
		spinTime.setOnSpinFormat(new Spin.Formatter() {

			@Override
			public String formatValue(int value) {
				// "% 2d" puts a space before non-negative numbers and pads to width two, so 4
				// becomes " 4" and 12 becomes " 12".
				return String.format("% 2d", value);
			}

			@Override
			public String formatValueAt(int index, int value) {
				// Per-index labels show one less than the value, so value 5 is drawn as " 4".
				return formatValue(value - 1);
			}

		});
		spinTime.setOnSpinChangeListener(new Spin.OnSpinChangeListener() {

			@Override
			public void onValueChanged(Spin spin, int value, boolean callbackFromUser) {
				// Only user-made changes are saved, so values set from code that report
				// callbackFromUser false are not written back to the device.
				if (!callbackFromUser) {
					return;
				}
				saveDelayTime(value);
			}
		});
		DeviceClient.getLineinDelay(null, new DeviceCallback<LineinDelay>() {
			
			@Override
			public void onFailure(int code, String info) {
				if (isViewDestroyed()) {
					return;
				}
			}
			@Override
			public void onSuccess(LineinDelay result) {
				// Replies can arrive after the view is gone; this check keeps spinTime from being
				// touched then.
				if (LineinDelayFragment.this.isViewDestroyed()) {
					return;
				}
				if (result.isValid()) {
					spinTime.setValue(result.time);
				}
			}
		});
		rootView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reset writes 8 through saveDelayTime itself instead of relying on the
				// spinner's change callback to save it.
				spinTime.setValue(8);
				saveDelayTime(8);
			}
		});
		// This runs before the device reply comes back, so the cached value shows first and a
		// later valid reply replaces it.
		spinTime.setValue(GlobalConfig.lineinDelayTime);
		if (appContext.isDeviceSupportLineinDelay2()) {
			spinTime.setMin(2);
		}
	}

	public void saveDelayTime(int time) {
		HashMap<String,Object> args = new HashMap<>();
		// The device call reads the new delay from the "time" key, boxed as an Integer.
		args.put("time", Integer.valueOf(time));
		DeviceClient.setLineinDelay(args, new DeviceCallback<LineinDelay>() {

			@Override
			public void onFailure(int code, String info) {
				if (isViewDestroyed()) {
					return;
				}
			}

			@Override
			public void onSuccess(LineinDelay result) {
				if (LineinDelayFragment.this.isViewDestroyed()) {
					return;
				}
				DeviceResultInfo.RESULT status = result.result;
				DeviceResultInfo.RESULT ok = DeviceResultInfo.RESULT.ok;
			}
		});
	}
}
