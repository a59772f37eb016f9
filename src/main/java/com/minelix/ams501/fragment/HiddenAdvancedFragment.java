/*
 * Builds a settings screen of device-level switches and reset actions, each wired to a
 * DeviceClient call. setupViews runs once from onViewCreated. It binds three on/off labels. For
 * each toggle it keeps a boolean field that a click flips, shows through the matching
 * update...Text method and sends as the "enable" parameter. Where the device supports a switch,
 * its row is shown and its current status is fetched, and a valid reply overwrites the field and
 * label. The two reset actions, on success, wait 1500 ms on the shared Handler and then call
 * restartAfterReset, which finishes the activity and opens ServerMessageActivity.
 */
package com.minelix.ams501.fragment;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.ServerMessageActivity;
import com.minelix.ams501lib.communicate.data.DeviceEqEnableStatus;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.data.DeviceSaveMpdPlayStatus;
import com.minelix.ams501lib.communicate.data.DeviceUsbAutoplayStatus;

import api.DeviceCallback;
import api.DeviceClient;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.TouchFeedbackListener;

import java.util.HashMap;

public class HiddenAdvancedFragment extends BaseSupportFragment {
	private final static String TAG = "HiddenAdvancedFragment";

	public boolean firstResume;

	public TextView eqFunctionText;
	/**
	 * eqEnabled starts true while the other two flags start false; each flag is the value the next
	 * click inverts, until a valid status reply replaces it.
	 */
	public boolean eqEnabled = true;
	public TextView usbAutoplayText;
	public boolean usbAutoplayEnabled = false;
	public TextView saveMpdStatusText;
	public boolean saveMpdPlayEnabled = false;
	/**
	 * Runnables posted here run after a delay, so each one checks isViewDestroyed itself before
	 * touching the activity.
	 */
	public Handler handler = new Handler();

	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_hidden_advanced;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		firstResume = true;
		setupViews(view);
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

		if(firstResume) {
			firstResume = false;
		}
	}

	public void setupViews(View view) {
		eqFunctionText = view.findViewById(R.id.txt_eq_function);
		usbAutoplayText = view.findViewById(R.id.text_usb_autoplay);
		saveMpdStatusText = view.findViewById(R.id.text_save_mpd_status);

		view.findViewById(R.id.btn_back).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Pops this screen when the main controller holds more than one fragment; with one
				// or fewer, the hosting activity is finished instead.
				if (getMainController().getFragmentList().size()>1) {
					getMainController().popFragment();
				} else {
					getActivity().finish();
				}
			}
		});

		view.findViewById(R.id.btn_clear_bluetooth_pairing).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// No parameters are passed; the reply can arrive after the screen is closed, so
				// both callbacks touch the UI only while the view still exists.
				DeviceClient.clearBluetooth(null,
						new DeviceCallback<DeviceResultInfo>() {

							@Override
							public void onFailure(int code, String info) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.printErrorMessage(TAG, "清除蓝牙配对出错", code, info);
							}

							@Override
							public void onSuccess(DeviceResultInfo data) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.toast(appContext.getString(R.string.success));
							}
						});
			}
		});
		View bluetoothParentView = view.findViewById(R.id.parent_clear_bluetooth_pairing);
		// The Bluetooth row is only made visible here, when the app context reports Bluetooth on
		// the device; otherwise it keeps the visibility from the layout.
		if(appContext.isDeviceHasBluetooth()) {
			bluetoothParentView.setVisibility(View.VISIBLE);
		}

		// Labeled block: the click and touch listeners are attached first, so in off-car mode
		// break views skips only the visibility change and the status fetch.
		views:{
			View eqFunctionView = view.findViewById(R.id.btn_eq_function);
			{
				eqFunctionView.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						// The new value is shown at once, before the device answers, and neither
						// callback of setEqEnabled changes the field or label; e.g. a click while
						// eqEnabled is true shows off and sends enable=false.
						eqEnabled = !eqEnabled;
						updateEqText(eqEnabled);

						HashMap<String,Object> params=new HashMap<String,Object>(1);
						params.put("enable", Boolean.valueOf(eqEnabled));

						DeviceClient.setEqEnabled(params,
								new DeviceCallback<DeviceResultInfo>()
								{

									@Override
									public void onFailure(int code, String info) {
									}

									@Override
									public void onSuccess(DeviceResultInfo data) {
									}
								});
					}
				});
				eqFunctionView.setOnTouchListener(new TouchFeedbackListener());
			}
			if(appContext.mInOffCarMode) {
				break views;
			}
			// Reached only outside off-car mode; the EQ row becomes visible only when the device
			// reports the switch, but the status fetch runs either way.
			if(appContext.isDeviceShowEqSwitchButton()) {
				eqFunctionView.setVisibility(View.VISIBLE);
			}
			DeviceClient.getEqEnableStatus(null,
					new DeviceCallback<DeviceEqEnableStatus>() {
						@Override
						public void onFailure(int code, String info) {
						}

						@Override
						public void onSuccess(DeviceEqEnableStatus data) {
							if(isViewDestroyed()) {
								return;
							}
							AppLog.debug(TAG, "getEqEnable=" + data);
							AppLog.debug(TAG, "EqEnable.isValid()=" + data.isValid());

							// An invalid reply leaves the flag and label as they were, e.g.
							// eqEnabled stays at its default true if nothing was clicked.
							if(data.isValid()) {
								eqEnabled = data.enabled;
								updateEqText(eqEnabled);
							}
						}
					});
		}

		view.findViewById(R.id.btn_clear_network_settings).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// The btn_clear_network_settings button calls sendCommandC and the restore button
				// below calls sendCommandOne; both success paths are the same: a toast, then
				// restartAfterReset after 1500 ms.
				DeviceClient.sendCommandC(null,
						new DeviceCallback<DeviceResultInfo>() {

							@Override
							public void onFailure(int code, String info) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.printErrorMessage(TAG, "清除设备网络配置出错", code, info);
							}

							@Override
							public void onSuccess(DeviceResultInfo data) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.toast(appContext.getString(R.string.success));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The view can be destroyed during the 1500 ms wait, in
										// which case the restart is skipped.
										if(isViewDestroyed()) {
											return;
										}
										restartAfterReset();
									}
								}, 1500);
							}
						});
			}
		});

		view.findViewById(R.id.btn_restore_factory_settings).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				DeviceClient.sendCommandOne(null,
						new DeviceCallback<DeviceResultInfo>() {

							@Override
							public void onFailure(int code, String info) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.printErrorMessage(TAG, "恢复出厂设置出错", code, info);
							}

							@Override
							public void onSuccess(DeviceResultInfo data) {
								if (isViewDestroyed()) {
									return;
								}
								appContext.toast(appContext.getString(R.string.success));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (isViewDestroyed()) {
											return;
										}
										restartAfterReset();
									}
								}, 1500);
							}
						});
			}
		});

		// Same pattern as the EQ block, but the break happens when the device lacks USB autoplay,
		// so the button and its divider keep their layout visibility and no status is fetched.
		usbAutoplay:
		{
			View btnUsbAutoplay = view.findViewById(R.id.btn_usb_autoplay);
			btnUsbAutoplay.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					usbAutoplayEnabled = !usbAutoplayEnabled;
					updateUsbAutoplayText(usbAutoplayEnabled);

					HashMap<String,Object> params=new HashMap<String,Object>(1);
					params.put("enable", Boolean.valueOf(usbAutoplayEnabled));

					DeviceClient.setUsbAutoplay(params,
							new DeviceCallback<DeviceResultInfo>()
							{

								@Override
								public void onFailure(int code, String info) {
								}

								@Override
								public void onSuccess(DeviceResultInfo data) {
								}
							});
				}
			});
			btnUsbAutoplay.setOnTouchListener(new TouchFeedbackListener());
			if(!appContext.isDeviceHasUsbAutoplay()) {
				break usbAutoplay;
			}
			btnUsbAutoplay.setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider_usb_autoplay).setVisibility(View.VISIBLE);
			DeviceClient.getUsbAutoplayStatus(null,
					new DeviceCallback<DeviceUsbAutoplayStatus>() {
						@Override
						public void onFailure(int code, String info) {
						}

						@Override
						public void onSuccess(DeviceUsbAutoplayStatus data) {
							if(isViewDestroyed()) {
								return;
							}
							AppLog.debug(TAG, "getUsbAutoplay=" + data);
							AppLog.debug(TAG, "usbAutoplay.isValid()=" + data.isValid());

							if(data.isValid()) {
								usbAutoplayEnabled = data.enabled;
								updateUsbAutoplayText(usbAutoplayEnabled);
							}
						}
					});
		}
		// Same pattern again for the saved MPD play status: without device support the row stays
		// as the layout set it and only the listeners are attached.
		saveMpdStatus:
		{
			View btnSaveMpdStatus = view.findViewById(R.id.btn_save_mpd_status);
			btnSaveMpdStatus.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					saveMpdPlayEnabled = !saveMpdPlayEnabled;
					updateSaveMpdText(saveMpdPlayEnabled);

					HashMap<String,Object> params=new HashMap<String,Object>(1);
					params.put("enable", Boolean.valueOf(saveMpdPlayEnabled));

					DeviceClient.setSaveMpdPlayStatus(params,
							new DeviceCallback<DeviceResultInfo>()
							{
								@Override
								public void onFailure(int code, String info) {
								}

								@Override
								public void onSuccess(DeviceResultInfo data) {
								}
							});
				}
			});
			btnSaveMpdStatus.setOnTouchListener(new TouchFeedbackListener());
			if(!appContext.isDeviceHasSaveMpdPlayStatus()) {
				break saveMpdStatus;
			}
			btnSaveMpdStatus.setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider_save_mpd_status).setVisibility(View.VISIBLE);
			DeviceClient.getSaveMpdPlayStatus(null,
					new DeviceCallback<DeviceSaveMpdPlayStatus>() {
						@Override
						public void onFailure(int code, String info) {
						}

						@Override
						public void onSuccess(DeviceSaveMpdPlayStatus data) {
							if(isViewDestroyed()) {
								return;
							}
							AppLog.debug(TAG, "getSaveMpdPlayStatus=" + data);
							AppLog.debug(TAG, "SaveMpdPlayStatus.isValid()=" + data.isValid());

							if(data.isValid()) {
								saveMpdPlayEnabled = data.enabled;
								updateSaveMpdText(saveMpdPlayEnabled);
							}
						}
					});
		}
	}

	/**
	 * Finishes the current activity first, then sends a local broadcast with action
	 * com.minelix.ams501.DeviceNetworkConfig to receivers in this app, reloads the language
	 * setting and starts ServerMessageActivity with an int extra named delay set to 700.
	 */
	public void restartAfterReset() {
		this.getActivity().finish();
		Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
		appContext.mLocalBroadcastManager.sendBroadcast(intent);
		appContext.initLanguage();
		Intent intent2 = new Intent();
		intent2.putExtra("delay", 700);
		intent2.setClass(getContext(), ServerMessageActivity.class);
		startActivity(intent2);
	}

	/**
	 * Shared by the click handler and the status reply, so both show the same on or off string for
	 * a given flag.
	 */
	public void updateEqText(boolean enabled) {
		eqFunctionText.setText(enabled ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
	}

	public void updateSaveMpdText(boolean enabled) {
		saveMpdStatusText.setText(enabled ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
	}

	public void updateUsbAutoplayText(boolean enabled) {
		usbAutoplayText.setText(enabled ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
	}
}
