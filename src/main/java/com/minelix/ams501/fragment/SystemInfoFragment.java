/*
 * Builds the about screen: it installs a title bar child fragment, reads the app version, fills a
 * text block from the cached device info, then, unless off-car mode is on, asks the device for
 * fresh info and redraws. Failures whose message has the expected connect text are retried every 2
 * s while retryCount stays positive. Quick repeated taps on the title count toward opening a
 * hidden settings fragment.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;
import com.quaronia.library.util.Version;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceRequest;

import app.build.BuildInfo;

import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.AppInfo;

import java.util.Calendar;
import java.util.HashMap;

public class SystemInfoFragment extends BaseSupportFragment {

    /**
     * Starts near Integer.MAX_VALUE and drops by one on each matching connect failure, so retries
     * keep going for a very long time.
     */
    public int retryCount = Integer.MAX_VALUE - 2;
    public TextView infoText;

    /**
     * clickCount and clickWindowEnd count title taps that each come within 1000 ms of the one
     * before.
     */
    public int clickCount = 0;
    public long clickWindowEnd = 0;

    public boolean mFirstResume;
    public Handler handler = new Handler();

    public String appVersion;

    @Override
    public String getFragmentName() {
        return "SystemInfoFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system_info;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mFirstResume = true;

        SettingsTitleBarFragment settingsTitleBarFragment = new SettingsTitleBarFragment();
        settingsTitleBarFragment.setTitleText(appContext.getString(R.string.about));
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.title_bar, settingsTitleBarFragment);
        transaction.commitAllowingStateLoss();

        AppInfo ah = new AppInfo(getActivity());
        appVersion = ah.getVersionName(getActivity());

        ToastHelper toastHelper = new ToastHelper(getActivity(), handler);

        // The view is filled from the cached info first, so text shows at once; the query result
        // then replaces it.
        initViews(view);

        if (!appContext.mInOffCarMode) {
            queryDeviceInfo();
        }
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

        if (mFirstResume) {
            mFirstResume = false;
        }
    }

    public void initViews(View parent) {
        infoText = (TextView) parent.findViewById(R.id.txt_content);

        // The cached info may be null; showDeviceInfo still prints the app version line in that
        // case.
        showDeviceInfo(appContext.mDeviceInfo2);

        View titleText = parent.findViewById(R.id.txt_title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLog.log("SystemInfoFragment", "click");

                if (GlobalConfig.disableHiddenFunction) {
                    return;
                }

                long now = System.currentTimeMillis();

                // Counts rapid taps on the title; enough of them open the hidden settings
                if (clickWindowEnd > now) {

                    // With taps under 1 s apart, the first sets the count to 1, taps 4 to 7 show
                    // how many remain, and tap 8 opens the hidden fragment; the count is not
                    // reset, so each later quick tap pushes another one.
                    clickCount++;

                    if (clickCount >= 8) {
                        appContext.toast(appContext.getString(R.string.success));

                        HiddenAdvancedFragment fragment = new HiddenAdvancedFragment();
                        getMainController().pushFragment(fragment);
                    } else if (clickCount >= 4) {
                        String format = appContext.getString(R.string.click_more_show_hidden_function);
                        // At a count of 5 this reports 8 - 5 = 3 taps left.
                        String str = String.format(format, 8 - clickCount);
                        appContext.toast(str);
                    }

                } else {
                    clickCount = 1;
                }

                // The window is renewed on every tap, so only the gap between taps matters, not
                // the total time.
                clickWindowEnd = now + 1000;
            }
        });

        View downloadQrView = parent.findViewById(R.id.parent_qr_download);
        // Each QR block is shown only when its flag is set; otherwise it keeps the visibility set
        // by the layout.
        if (GlobalConfig.showQrDownload) {
            downloadQrView.setVisibility(View.VISIBLE);
        }
        View wechatQrView = parent.findViewById(R.id.parent_qr_wechat);
        if (GlobalConfig.showQrWechat) {
            wechatQrView.setVisibility(View.VISIBLE);
        }
    }

    public void queryDeviceInfo() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The request uses the device address from appContext and the shared static port and
        // timeout; params stays empty.
        DeviceRequest request = new DeviceRequest(appContext.mQueryIpAddr, AppContext.mQueryPort, AppContext.mQueryTimeout);
        DeviceClient.getDeviceInfo(request, params, new DeviceCallback<DeviceInfo2>() {
            @Override
            public void onSuccess(DeviceInfo2 object) {
                // Replies can arrive after the view is gone, and then they are dropped.
                if (isViewDestroyed()) {
                    return;
                }

                // Only a valid reply replaces the cached info, but the reply is shown even when it
                // is invalid or null.
                if (object != null && object.isValid()) {
                    appContext.mDeviceInfo2 = object;
                }

                showDeviceInfo(object);
            }

            @Override
            public void onFailure(int errno, String err) {
                if (isViewDestroyed()) {
                    return;
                }

                // Only failures whose message contains this text are retried; any other failure
                // leaves the current text as it is.
                if (err.contains("connot connect to")) {
                    if (retryCount > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewDestroyed()) {
                                    return;
                                }

                                queryDeviceInfo();
                            }
                        }, 2000);
                    }

                    // The count drops on each matching failure, whether or not a retry was posted.
                    retryCount--;
                }
            }
        });
    }

    /**
     * Builds the text line by line in a fixed order, and each line is skipped when its field is
     * null. The serial line has no newline of its own; the "\n" that follows ends it, or leaves a
     * blank line when there is no info.
     */
    public void showDeviceInfo(DeviceInfo2 info2) {
        String text = "";
        if (info2 != null) {
            if (info2.productname != null) {

                if (null != info2.softwareversion) {
                    // For a software version below 3.1.4 with hardware type 13, the product name
                    // is replaced on the passed object itself, and that object may be the cached
                    // appContext.mDeviceInfo2.
                    Version mpdVersion = new Version(3, 1, 4);
                    Version currentVersion = new Version(info2.softwareversion);
                    if (currentVersion.compareTo(mpdVersion) < 0) {
                        if (info2.hardwaretype == 13) {
                            info2.productname = "G3 SE";
                        }
                    }
                }

                text = appContext.getString(R.string.product_name_2) + ":" + info2.productname + "\n";
            }
            if (info2.serialnumber != null) {
                text += getResources().getString(R.string.device_sn) + ":" + info2.serialnumber;
            }
        }
        text += "\n";
        if (info2 != null && info2.devicename != null) {
            text += getResources().getString(R.string.device_name) + ":" + info2.devicename + "\n";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(BuildInfo.BUILD_DATE);
        if (appVersion != null) {
            // Adds the build date as -YYMMDD with two digits each: the year minus 2000, the month
            // plus 1 because Calendar months start at 0, and the day.
            text += getResources().getString(R.string.phone_app_version) + ":" + appVersion + String.format("-%02d%02d%02d",
                    (cal.get(Calendar.YEAR) - 2000),
                    (cal.get(Calendar.MONTH) + 1),
                    cal.get(Calendar.DATE));
            text += "\n";
        }
        if (info2 != null && info2.softwareversion != null) {
            text += getResources().getString(R.string.device_software_version) + ":";
            text += info2.softwareversion;
            if (info2.kernelversion != null) {
                text += "-" + info2.kernelversion;
            }
            text += "\n";
        }
        if (appContext.isDeviceDisplayBluetoothVersionInfo() && info2 != null && info2.hasBluetooth && info2.bluetoothSoftwareVersion != null) {
            text += appContext.getString(R.string.bluetooth_version) + ":";
            text += info2.bluetoothSoftwareVersion;
            text += "\n";
        }
        // The CAN line appears only when canCartype is nonzero.
        if (info2 != null && info2.canCartype != 0) {
            text += appContext.getString(R.string.canbus_version) + ":";
            text += info2.canCartype + "-" + info2.canSubCartype;
            text += "-" + info2.canSoftwareVersion;
            text += "-" + info2.canHardwareVersion;
            text += "-" + info2.canCompileDate;
            text += "\n";
        }
        if (info2 != null && info2.dispCompileDate != null) {
            text += appContext.getString(R.string.disp_version) + ":";
            // The display line depends on dispCompileDate; when dispCartype is 0 the car type part
            // is left out, and the line's value then starts with "-".
            if (info2.dispCartype != 0) {
                text += info2.dispCartype + "-" + info2.dispSubCartype;
            }
            text += "-" + info2.dispSoftwareVersion;
            text += "-" + info2.dispHardwareVersion;
            text += "-" + info2.dispCompileDate;
            text += "\n";
        }
        if (GlobalConfig.showIp && appContext.mAddrDevice != null) {
            text += "设备IP:" + appContext.mAddrDevice.getHostAddress();
            text += "\n";
        }
        if (appContext.mIsTestInternal) {
            text += "软件类型:" + "内测版本" + "\n";
        }

        // txt_content must be present in the layout, since infoText is used without a null check.
        infoText.setText(text);
    }
}
