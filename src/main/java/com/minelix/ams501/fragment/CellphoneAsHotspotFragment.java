package com.minelix.ams501.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceRequest;

import com.minelix.ams501.util.AppLog;

import java.util.HashMap;

/**
 * Makes this phone's hotspot the network the device joins: sends the hotspot name and password
 * kept in the settings to the device, then opens WaitForDeviceConnectInActivity, which turns the
 * hotspot on and waits for the device to come in. Sending is retried every second until it
 * succeeds or isStopped() returns true.
 */
public class CellphoneAsHotspotFragment extends BaseSupportFragment {
    public TextView statusText;
    public ImageView busyImage;
    public boolean noQueryConnectionInfo;
    public boolean stopped = false;
    /**
     * Only chooses how many dots the status text shows, as in ChooseThirdHotspotFragment.
     */
    public int retryCountdown = 0x7FFFFFFD;
    public Handler handler = new Handler();

    @Override
    public String getFragmentName() {
        return "CellphoneAsHotspotFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_cellphone_as_hotspot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        appContext.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        stopped = false;
        setCurrentTab(R.drawable.bng_hotspot);

        // The flag is forwarded to the next screen, as ChooseHotspotTypeFragment forwards it here.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            noQueryConnectionInfo = bundle.getBoolean("NoQueryConnectionInfo", false);
            AppLog.debug(getFragmentName(), "isNoQueryConnectionInfo=" + noQueryConnectionInfo);
        }

        statusText = view.findViewById(R.id.text_status);
        busyImage = view.findViewById(R.id.img_busy);
        showLoading();
        connectToDevice();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopConnecting();
    }

    public boolean isStopped() {
        return isViewDestroyed() || stopped;
    }

    /**
     * The off-car mode bar leaves this flow, so nothing more is sent.
     */
    public void onOffCarModeBarClick() {
        stopConnecting();
    }

    public void stopConnecting() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (busyImage != null) {
            hideLoading();
        }
    }

    /**
     * Closes the app's current connections and marks the connection type as 3 (phone as hotspot)
     * before the config is sent 10 ms later.
     */
    public void connectToDevice() {
        appContext.MainLeaveCloseConnections();
        appContext.mConnectDeviceType = 3;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) {
                    return;
                }
                sendConfigToDevice();
            }
        }, 10L);
    }

    public void sendConfigToDevice() {
        String message = appContext.getString(R.string.sending_message);
        for (int i = 0, dots = 3 - retryCountdown % 3; i < dots; i++) {
            message += ".";
        }
        showStatus(message);
        --retryCountdown;

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("ssid", settings.getLocalHotspotName());
        args.put("password", settings.getLocalHotspotPassword());
        DeviceClient.connectWifi(new DeviceRequest(appContext.mQueryIpAddr, AppContext.mQueryPort, AppContext.mQueryTimeout), args, new DeviceCallback<DeviceResultInfo>() {
            @Override
            public void onFailure(int code, String msg) {
                if (isStopped()) {
                    return;
                }
                showStatus(appContext.getString(R.string.sending_message) + "......");
                retryLater();
            }

            @Override
            public void onSuccess(DeviceResultInfo deviceResultInfo) {
                if (isStopped()) {
                    return;
                }
                if (deviceResultInfo != null && deviceResultInfo.result == DeviceResultInfo.RESULT.ok) {
                    showStatus(appContext.getString(R.string.send_configuration_infomation) + appContext.getString(R.string.success));
                    hideLoading();
                    gotoWaitForDevice();
                } else {
                    showStatus(appContext.getString(R.string.send_configuration_infomation) + appContext.getString(R.string.failed) + "：" + (deviceResultInfo != null ? deviceResultInfo.result : null) + "," + appContext.getString(R.string.retry));
                    retryLater();
                }
            }
        });
    }

    public void retryLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) {
                    return;
                }
                sendConfigToDevice();
            }
        }, 1000L);
    }

    /**
     * The device now leaves its own network for the phone hotspot, so the remembered device
     * network is dropped and the waiting screen searches in hotspot mode (flag 2).
     */
    public void gotoWaitForDevice() {
        appContext.removeRemeberedDeviceWifiConfig();
        Intent configIntent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
        appContext.mLocalBroadcastManager.sendBroadcast(configIntent);

        appContext.mWaitForDeviceConnectInOperationFlag = 2;
        appContext.setDirectConnectToDevice(false);
        AppLog.info(getFragmentName(), "phone hotspot mIsDirectConnectToDevice=" + appContext.mIsDirectConnectToDevice);

        Intent intent = new Intent();
        intent.setClass(getActivity(), WaitForDeviceConnectInActivity.class);
        if (noQueryConnectionInfo) {
            Bundle b = new Bundle();
            b.putBoolean("NoQueryConnectionInfo", noQueryConnectionInfo);
            intent.putExtras(b);
        }
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    public void showLoading() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(animation);
    }

    public void hideLoading() {
        busyImage.clearAnimation();
        busyImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Device replies may come on another thread, so the text is set through handler.
     */
    public void showStatus(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }
                statusText.setText(text);
            }
        });
    }
}
