/*
 * Checks four components for updates at once: a phone-side checker, the device board, the CAN bus
 * unit and the display car-type unit. Each checker is given messageHandler and a message code (3,
 * 6, 7 or 8). When a checker reports, the handler sets the matching flag and calls
 * showUpgradeResult, which only acts once all four flags are true. A component skipped because of
 * off-car mode or a zero cartype value is marked done up front. When an upgrade dialog finishes,
 * the device info is queried again and passed back to the checkers.
 */
package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.BoardFirmwareUpgrade;
import com.minelix.ams501.util.CanbusUpgrade;
import com.minelix.ams501.util.DeviceUpgrade;
import com.minelix.ams501.util.DispUpgrade;
import com.minelix.ams501.util.FirmwareUpgrade;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceRequest;

import java.util.HashMap;

public class UpgradeFragment extends BaseSupportFragment {

	public TextView titleText;
	public TextView contentText;
	public CheckBox autoCheckBox;

	public AndroidUpgradeChecker firmwareChecker;
	public DeviceUpgrade appChecker;
	public CanbusUpgrade dspChecker;
	public DispUpgrade cartypeChecker;
	public boolean deviceInfoReady;
	public boolean appUpgradeDone;
	public boolean dspUpgradeDone;
	public boolean cartypeUpgradeDone;

	/**
	 * Fetches DeviceInfo2 using the address, port and timeout held in AppContext. On success the
	 * result is stored app-wide and given to the device, CAN bus and display checkers. With
	 * retryCount at 2, a query that keeps failing to connect runs three times in all: 2 to 1, 1 to
	 * 0, then no retry.
	 */
	public void queryDeviceInfo() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		DeviceClient.getDeviceInfo(new DeviceRequest(appContext.mQueryIpAddr, AppContext.mQueryPort, AppContext.mQueryTimeout), params, new DeviceCallback<DeviceInfo2>() {

			@Override
			public void onFailure(int errorId, String errorMessage) {
				if (isViewDestroyed()) {
					return;
				}
				// Only this connection-failure text leads to a retry. Any other error ends the
				// query without feedback.
				if (errorMessage.contains("connot connect to")) {
					// 延迟1500毫秒再尝试
					if (retryCount > 0) {
						messageHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (isViewDestroyed()) {
									return;
								}

								queryDeviceInfo();
							}
						}, 1500);
					}
					// Decremented even when no retry is posted, so the count can go below zero.
					// The finish listener resets it.
					retryCount--;
				}
			}

			@Override
			public void onSuccess(DeviceInfo2 object) {
				if (isViewDestroyed()) {
					return;
				}
				appContext.mDeviceInfo2 = object;
				updateDeviceInfo(object);
				updateDspInfo(object);
				updateCartypeInfo(object);
			}
		});
	}

	public int retryCount = 2;

    public boolean pendingRefresh;

    @Override
    public String getFragmentName() {
        return "UpgradeFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_upgrade;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // All four flags are cleared, so showUpgradeResult waits for this view's own checks to
        // report.
        pendingRefresh = true;
        deviceInfoReady = false;
        appUpgradeDone = false;
        dspUpgradeDone = false;
        cartypeUpgradeDone = false;

        // Test-internal builds use FirmwareUpgrade in place of the regular checker. It is stored
        // in the same AndroidUpgradeChecker field.
        if (appContext.mIsTestInternal) {
            firmwareChecker = new FirmwareUpgrade(getActivity(), messageHandler);
        } else {
            firmwareChecker = new AndroidUpgradeChecker(getActivity(), messageHandler);
        }
        // With skipUpgradeCheck set, no request is sent and deviceInfoReady stays false.
        // showUpgradeResult then shows nothing.
        if (!GlobalConfig.skipUpgradeCheck) {
            firmwareChecker.requestVersionInfo(3);
        }

        // BoardFirmwareUpgrade is chosen only when the app and the connected device are both
        // test-internal. Every other case, including no device info yet, falls back to
        // DeviceUpgrade.
        if (appContext.mDeviceInfo2 != null) {
            if (appContext.mIsTestInternal && appContext.mDeviceInfo2.isTestInternal()) {
                appChecker = new BoardFirmwareUpgrade(getActivity(), messageHandler);
            }
        }
        if (appChecker == null) {
            appChecker = new DeviceUpgrade(getActivity(), messageHandler);
        }
        // A null DeviceInfo2 is ignored. The checker gets no device details until queryDeviceInfo
        // succeeds.
        updateDeviceInfo(appContext.mDeviceInfo2);
        if (appContext.mInOffCarMode) {
            appUpgradeDone = true;
        } else {
            if (!GlobalConfig.skipUpgradeCheck) {
                appChecker.requestVersionInfo(6);
            }
        }

        if (appContext.mDeviceInfo2 != null) {
            // A canCartype of 0 marks the CAN bus check done without sending a request.
            if (appContext.mDeviceInfo2.canCartype == 0) {
                dspUpgradeDone = true;
            } else {
                if (appContext.mIsTestInternal) {
                }
            }
        }
        if (dspChecker == null) {
            dspChecker = new CanbusUpgrade(getActivity(), messageHandler);
        }
        updateDspInfo(appContext.mDeviceInfo2);
        if (appContext.mInOffCarMode) {
            dspUpgradeDone = true;
        } else {
            if (!GlobalConfig.skipUpgradeCheck) {
                if (!dspUpgradeDone) {
                    dspChecker.requestVersionInfo(7);
                }
            }
        }

        if (appContext.mDeviceInfo2 != null) {
            // A dispCartype of 0 marks the display check done without sending a request.
            if (appContext.mDeviceInfo2.dispCartype == 0) {
                cartypeUpgradeDone = true;
            } else {
                if (appContext.mIsTestInternal) {
                }
            }
        }
        if (cartypeChecker == null) {
            cartypeChecker = new DispUpgrade(getActivity(), messageHandler);
        }
        updateCartypeInfo(appContext.mDeviceInfo2);
        if (appContext.mInOffCarMode) {
            cartypeUpgradeDone = true;
        } else {
            if (!GlobalConfig.skipUpgradeCheck) {
                if (!cartypeUpgradeDone) {
                    cartypeChecker.requestVersionInfo(8);
                }
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.minelix.ams501.AutoCheckUpgrade");
        appContext.mLocalBroadcastManager.registerReceiver(autoCheckReceiver, intentFilter);

        initViews(view);
    }
	
	/**
	 * msg.what names the checker that reported, and unknown codes are ignored. Messages handled
	 * after the view is destroyed are dropped by the viewDestroyed check.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (viewDestroyed) {
				return;
			}
			switch (msg.what) {
			case 3: {
				deviceInfoReady = true;
				showUpgradeResult();
				break;
			}
			case 6: {
				appUpgradeDone = true;
				showUpgradeResult();
				break;
			}
			case 7: {
				dspUpgradeDone = true;
				showUpgradeResult();
				break;
			}
			case 8: {
				cartypeUpgradeDone = true;
				showUpgradeResult();
				break;
			}
			}
		}

	};
	
	/**
	 * Resyncs the checkbox with the stored setting when the auto-check broadcast arrives.
	 */
	public BroadcastReceiver autoCheckReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.minelix.ams501.AutoCheckUpgrade".equals(action)) {
				autoCheckBox.setChecked(settings.isAutoCheckUpgrade());
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		appContext.mLocalBroadcastManager.unregisterReceiver(autoCheckReceiver);
		// Queued messages are removed here; the handler itself is kept for a recreated view.
		messageHandler.removeMessages(3);
		messageHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingRefresh) {
			pendingRefresh = false;
		}
	}

	public void initViews(View parent) {

		titleText = (TextView) parent.findViewById(R.id.txt_title);
		contentText = (TextView) parent.findViewById(R.id.txt_content);
		autoCheckBox = (CheckBox) parent.findViewById(R.id.btn_auto_check_upgrade);
		
		parent.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Pops this screen when another fragment is below it on the stack. If it is the
                // only fragment, the activity is closed.
                if (getMainController().getFragmentList().size() > 1) {
                    getMainController().popFragment();
                } else {
                    getActivity().finish();
                }
			}
		});
		((Button)parent.findViewById(R.id.btn_check)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 立即检测升级
				deviceInfoReady = false;
				// Unlike onViewCreated, this path sends the CAN bus and display requests even when
				// canCartype or dispCartype is 0.
				appUpgradeDone = false;
				dspUpgradeDone = false;
				cartypeUpgradeDone = false;
				titleText.setText(getResources().getString(R.string.check_new_version));
				contentText.setText(null);
				
				if (!GlobalConfig.skipUpgradeCheck) {
					// messageHandler is attached to each checker again before its request. The
					// same checker objects are also handed to UpgradeDialogFragment.
					firmwareChecker.setHandler(messageHandler);
					firmwareChecker.requestVersionInfo(3);
				}

				if (appContext.mInOffCarMode) {
					appUpgradeDone = true;
				} else {
					if (!GlobalConfig.skipUpgradeCheck) {
						appChecker.setHandler(messageHandler);
						appChecker.requestVersionInfo(6);
					}
				}

				if (appContext.mInOffCarMode) {
					dspUpgradeDone = true;
				} else {
					if (!GlobalConfig.skipUpgradeCheck) {
						dspChecker.setHandler(messageHandler);
						dspChecker.requestVersionInfo(7);
					}
				}

				if (appContext.mInOffCarMode) {
					cartypeUpgradeDone = true;
				} else {
					if (!GlobalConfig.skipUpgradeCheck) {
						cartypeChecker.setHandler(messageHandler);
						cartypeChecker.requestVersionInfo(8);
					}
				}
			}
		});
		autoCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the new state as soon as the user taps, and reads it back from the
				// checkbox itself.
				settings.setAutoCheckUpgrade(autoCheckBox.isChecked());
			}
		});
		// Only ever checks the box. When the setting is off, the layout's default state stays.
		if (settings.isAutoCheckUpgrade()) {
			autoCheckBox.setChecked(true);
		}
	}
	
	/**
	 * Errors are checked in a fixed order: phone, device, CAN bus, then display. Only the first
	 * one found is shown, with its error value. Otherwise a positive result from any compare call
	 * sets mHasNewVersion and opens the dialog with all four checkers. If none is positive, the
	 * screen reports the newest version.
	 */
	public void showUpgradeResult() {
		if ((deviceInfoReady) && (appUpgradeDone) && (dspUpgradeDone) && (cartypeUpgradeDone)) {
			if (firmwareChecker.lastError != UpgradeBase.ERROR.none) {
				titleText.setText(getResources().getString(R.string.error));
				contentText.setText(appContext.getString(R.string.detect_new_version_errors) + "=" + firmwareChecker.lastError);
				return;
			}
			if (appChecker.lastError != UpgradeBase.ERROR.none) {
				titleText.setText(getResources().getString(R.string.error));
				contentText.setText(appContext.getString(R.string.detect_new_version_errors) + "=" + appChecker.lastError);
				return;
			}
			if (dspChecker.lastError != UpgradeBase.ERROR.none) {
				titleText.setText(getResources().getString(R.string.error));
				contentText.setText(appContext.getString(R.string.detect_new_version_errors) + "=" + dspChecker.lastError);
				return;
			}
			if (cartypeChecker.lastError != UpgradeBase.ERROR.none) {
				titleText.setText(getResources().getString(R.string.error));
				contentText.setText(appContext.getString(R.string.detect_new_version_errors) + "=" + cartypeChecker.lastError);
				return;
			}
			titleText.setText("");
			
			int deviceResult = UpgradeDialogFragment.compareDeviceVersion(appChecker);
			int phoneResult = UpgradeDialogFragment.comparePhoneVersion(firmwareChecker);
            int canbusResult = UpgradeDialogFragment.compareCanbusVersion(dspChecker);
            int dispResult = UpgradeDialogFragment.compareDispVersion(cartypeChecker);
			if ((phoneResult > 0) || (deviceResult > 0) || (canbusResult > 0) || (dispResult > 0)) {
				appContext.mHasNewVersion = true;

				UpgradeDialogFragment fragment = new UpgradeDialogFragment();
				fragment.setPhoneUpgradeInfo(firmwareChecker);
				fragment.setDeviceUpgradeInfo(appChecker);
				fragment.setCanbusUpgradeInfo(dspChecker);
                fragment.setDispUpgradeInfo(cartypeChecker);
				fragment.setFinishListener(new UpgradeDialogFragment.FinishListener() {

					@Override
					public void onFinish() {
						// Resets the retry budget so that the fresh query after an upgrade gets
						// its own retries.
						retryCount = 2;
						queryDeviceInfo();
					}

				});
				fragment.showDialog(getFragmentManager());
			} else {
				titleText.setText(getResources().getString(R.string.already_the_newest));
			}
		}
	}
	
	/**
	 * A null DeviceInfo2 is ignored, and the checker keeps any info it had before.
	 */
	public void updateDspInfo(DeviceInfo2 deviceInfo2) {
		if (deviceInfo2 != null) {
			dspChecker.setDeviceInfo(deviceInfo2);
		}
	}

	public void updateCartypeInfo(DeviceInfo2 deviceInfo2) {
		if (deviceInfo2 != null) {
			cartypeChecker.setDeviceInfo(deviceInfo2);
		}
	}

	/**
	 * Copies the identity and version fields into appChecker. hardwaretype is turned into a string
	 * by concatenation. A null argument changes nothing.
	 */
	public void updateDeviceInfo(DeviceInfo2 deviceInfo2) {
		if (deviceInfo2 != null) {
			appChecker.setDeviceNo(deviceInfo2.devicename);
			appChecker.setBoardVersion(deviceInfo2.softwareversion);
			appChecker.setHardwareType("" + deviceInfo2.hardwaretype);
			appChecker.setHardwareVersion(deviceInfo2.hardwareversion);
			appChecker.setSerialNo(deviceInfo2.serialnumber);
			appChecker.setKernelVersion(deviceInfo2.kernelversion);
		}
	}
}
