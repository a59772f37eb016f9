/*
 * Shows a bar, visible only when GlobalConfig.offCarModeEnabled is set, whose button switches the
 * app into off-car mode. A click sets mInOffCarMode, turns off direct connection to the device,
 * calls each registered OnBarClickListener in the order added, then starts OffcarModeActivity and
 * sends the local "EnterOffCarMode" broadcast.
 */
package com.minelix.ams501.fragment;

import android.content.Intent;
import android.view.View;

import com.minelix.ams501.OffcarModeActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;

//fragment_off_car_mode_bar
public class OffCarModeBarFragment extends BaseSupportFragment {
	public interface OnBarClickListener {
		public void onBarClick();
	}
	public boolean needsResumeRefresh;
	public View barView;
	public ArrayList<OnBarClickListener> clickListeners = new ArrayList<OnBarClickListener>();
	@Override
	public String getFragmentName() {
		return "OffCarModeBarFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_off_car_mode_bar;
	}

	@Override
	public void onViewCreated(View rv) {
		super.onViewCreated(rv);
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
		needsResumeRefresh = true;
		barView = rootView.findViewById(R.id.parent_off_car_mode_bar);
		if (GlobalConfig.offCarModeEnabled) {
			barView.setVisibility(View.VISIBLE);
		} else {
			barView.setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.btn_off_car_mode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mode flag is set before the listeners and the new activity run, so they
				// already see off-car mode.
				appContext.mInOffCarMode = true;
				appContext.setDirectConnectToDevice(false);
				for (OnBarClickListener listener : clickListeners) {
					listener.onBarClick();
				}
				Intent intent=new Intent();
				intent.setClass(getActivity(), OffcarModeActivity.class);
				getActivity().startActivity(intent);
				Intent localIntent = new Intent("com.minelix.ams501.EnterOffCarMode");
				appContext.mLocalBroadcastManager.sendBroadcast(localIntent);
			}
		});
	}
	/**
	 * Listeners are kept in the order added; adding the same one twice makes it run twice per
	 * click.
	 */
	public void addClickListener(OnBarClickListener listener) {
		clickListeners.add(listener);
		AppLog.debug("OffCarModeBarFragment", String.format("addOnClickListener size=%d", clickListeners.size()));
	}
}
