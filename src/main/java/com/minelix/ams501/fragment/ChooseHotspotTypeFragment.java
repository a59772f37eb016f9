/*
 * Lets the user pick how the device joins a network: another hotspot, this phone as hotspot, or a
 * direct phone-to-device link. The host activity's intent can carry a NoQueryConnectionInfo flag,
 * which is read into a field when the view is created. Each button handler starts its next
 * activity, passes the flag on only when it is true, and finishes the host activity. The
 * direct-connect handler also writes Wi-Fi credentials, flags and a device type into the shared
 * AppContext before leaving.
 */
package com.minelix.ams501.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minelix.ams501.CellphoneAsHotspotActivity;
import com.minelix.ams501.ChooseThirdHotspotActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

public class ChooseHotspotTypeFragment extends BaseSupportFragment {
    private static final String TAG = "ChooseHotspotType";

    /**
     * Set from the host activity's extras in onViewCreated, defaulting to false when the key is
     * absent; stays false if there are no extras at all.
     */
    public boolean noQueryConnectionInfo;

    public void onRefresh() {

    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_choose_hotspot_type;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        setCurrentTab(R.drawable.bng_device_list);

        // 检查是否需要重发查询connection的命令
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            noQueryConnectionInfo = bundle.getBoolean("NoQueryConnectionInfo", false);
            AppLog.debug(TAG, "isNoQueryConnectionInfo=" + noQueryConnectionInfo);
        }

        // Handlers read the field at click time, so any later change to it is still honoured.
        initButtons(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the shared app-level state alongside the fragment; paired with
        // onSaveInstanceState so that state survives recreation.
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        appContext.onSaveInstanceState(outState);
    }

    public void initButtons(View view) {
        view.findViewById(R.id.btn_other_hotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置热点
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChooseThirdHotspotActivity.class);
                // Only a true flag is forwarded; when false, the intent carries no extras.
                if (noQueryConnectionInfo) {
                    Bundle b = new Bundle();
                    b.putBoolean("NoQueryConnectionInfo", noQueryConnectionInfo);
                    intent.putExtras(b);
                }
                getActivity().startActivity(intent);
                // Finishing the host removes the chooser from the back stack, so Back does not
                // return to it.
                getActivity().finish();
            }
        });

        view.findViewById(R.id.btn_this_hotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置热点
                Intent intent = new Intent();
                intent.setClass(getActivity(), CellphoneAsHotspotActivity.class);
                if (noQueryConnectionInfo) {
                    Bundle b = new Bundle();
                    b.putBoolean("NoQueryConnectionInfo", noQueryConnectionInfo);
                    intent.putExtras(b);
                }
                getActivity().startActivity(intent);
                getActivity().finish();

            }
        });

        view.findViewById(R.id.btn_direct_connect_to_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 直连
                appContext.setDirectConnectToDevice(true);
                AppLog.info(TAG, "direct connect mIsDirectConnectToDevice=" + appContext.mIsDirectConnectToDevice);
                // 设置标志等待设备连接上
                appContext.mWaitForDeviceConnectInOperationFlag = 0x10;

                AppLog.info(TAG, "before mStrWifiName=" + appContext.mStrWifiName);
                AppLog.info(TAG, "before mDeviceWifiName=" + appContext.mDeviceWifiName);

                // 设置SSID和密码
                if (appContext.mDeviceWifiName == null) {
                    if (appContext.mDeviceInfo2 != null) {
                        appContext.mDeviceWifiName = appContext.mDeviceInfo2.devicename;
                    }
                    AppLog.info(TAG, "new mDeviceWifiName=" + appContext.mDeviceWifiName);
                }
                appContext.mStrWifiName = appContext.mDeviceWifiName;
                // Credentials and security type are fixed here, not entered by the user.
                appContext.mStrWifiPassword = "12345678";
                appContext.mStrWifiType = "WPA";

                AppLog.info(TAG, "directConnect mStrWifiName=" + appContext.mStrWifiName);

                // 显示提示
                if (AppContext.getSdkVersionNumber() < AppContext.getAndroid6_0_SdkVersionNumber()) {
                    appContext.toast(appContext.getString(R.string.tips_direct_connect_phone), R.drawable.icon_warn);
                }

                // Other components are notified through the local broadcast manager before
                // MainLeaveCloseConnections tears down the current connections.
                Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
                appContext.mLocalBroadcastManager.sendBroadcast(intent);
                appContext.MainLeaveCloseConnections();
                // 设置手机默认连接设备类型
                appContext.mConnectDeviceType = 1;

                // The same variable is reused for navigation once the broadcast has been sent.
                intent = new Intent();
                intent.setClass(getActivity(), WaitForDeviceConnectInActivity.class);
                if (noQueryConnectionInfo) {
                    Bundle b = new Bundle();
                    b.putBoolean("NoQueryConnectionInfo", noQueryConnectionInfo);
                    intent.putExtras(b);
                }
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
    }
}
