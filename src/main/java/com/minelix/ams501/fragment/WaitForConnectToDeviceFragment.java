/*
 * Searches for nearby device Wi-Fi hotspots, lists them strongest first, and joins either the one
 * the user taps or the only one found once the search window has passed, then hands off to
 * QueryDeviceConnectionActivity. onViewCreated queues handler messages: 5 turns off the app's
 * hotspot and keeps enabling Wi-Fi, 1 repeats a scan every 3 seconds, and 6 reveals the list after
 * 3 seconds. Scan results flow through scanResultsCallback into updateDeviceList and
 * autoConnectIfSingle. Choosing a device calls connectToDevice, whose result reaches
 * wifiConnectCallback; that starts a WifiConnectHelper, and its failure paths call connectToDevice
 * again until onConnected leads to jumpToNextActivity. releaseSearch ends the search by clearing
 * queued messages and setting handler to null.
 */
package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.WifiItem;
import app.tracklist.WifiListAdapter;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.QueryDeviceConnectionActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.ams501.util.WifiConnectManager;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

import app.net.WifiScanner;

import com.minelix.library.util.ValueRunnable;
import com.minelix.ams501.util.LocationHelper;

import app.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WaitForConnectToDeviceFragment extends BaseSupportFragment {
    public TextView statusText;
    public boolean useAlternatePassword = false;
    public TextView foundDevicesText;
    public ListView devicesList;
    public WifiListAdapter deviceAdapter;
    public WifiManager wifiManager;
    /**
     * Set from each connect result; once true, scanResultsCallback stops refreshing the list and
     * stops trying auto-connect.
     */
    public boolean wifiEnableSucceeded = false;
    /**
     * Set in onViewCreated; the first scan that finds any device clears it and hides the busy
     * indicator, so the spinner is hidden only once.
     */
    public boolean pendingHideBusy;
    /**
     * Passed to WifiListAdapter when it is built and again through setItems after each refill, so
     * list positions index into this list.
     */
    public ArrayList<WifiItem> devices = new ArrayList<>();
    /**
     * Long.MAX_VALUE keeps auto-connect off until onViewCreated sets a real deadline.
     */
    public long searchDeadline = Long.MAX_VALUE;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView.
     */
    public WaitForConnectToDeviceFragment.WifiStateReceiver wifiReceiver;
    public boolean autoConnectEnabled = true;
    public WifiConnectHelper connectHelper;
    /**
     * Time in milliseconds before which taps on the list are refused; each selection, manual or
     * automatic, sets it 5000 ms ahead.
     */
    public long busyUntil = 0;
    public View searchView;
    public View deviceListContainer;
    /**
     * Null until a device is chosen; autoConnectIfSingle needs it null, and the connect callbacks
     * and jumpToNextActivity read its name.
     */
    public WifiItem selectedDevice;
    public ImageView busyImage;
    public boolean hotspotOn = false;
    public int connectRetryCount;
    /**
     * True while scanResultsCallback is registered with the scanner, so repeated message 1 adds
     * the listener only once; every place that removes the listener resets it.
     */
    public boolean scanRequested = false;
    /**
     * Turns showDeviceList into a one-time switch from the search view to the list view.
     */
    public boolean deviceListShown;
    public boolean userChoseDevice;
    public View locationServiceView;

    /**
     * Each message is dropped once the view is destroyed, so delayed steps queued earlier cannot
     * touch views that no longer exist.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (viewDestroyed) return;
            switch (msg.what) {
                // Message 1 reschedules itself every 3000 ms, so scanning repeats until something
                // removes message 1: auto-connect, a tap, jumpToNextActivity or releaseSearch.
                case 1:
                    AppLog.debug(getFragmentName(), "scan");
                    if (!scanRequested) {
                        scanRequested = true;
                        appContext.mWifiScanner.addListener(scanResultsCallback);
                    }
                    appContext.mWifiScanner.startScan();
                    handler.sendEmptyMessageDelayed(1, 3000);

                    // On Android 6.0 and later Wi-Fi scans return no results while location
                    // services are off, so a banner with a button to the location settings is
                    // shown. It is re-checked on every scan cycle.
                    if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid6_0_SdkVersionNumber()) {
                        if (LocationHelper.isLocationEnabled(getActivity())) {
                            locationServiceView.setVisibility(View.GONE);
                        } else {
                            locationServiceView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // If Wi-Fi is still off after the hotspot step, it asks to enable it and checks
                // again 2000 ms later, repeating until Wi-Fi reports enabled.
                case 5:
                    MainApplication application = (MainApplication) getActivity().getApplication();
                    // Turn off the hotspot if it is on
                    if (application.isHotspotEnabled()) {
                        application.setHotspotEnabled(false, application.buildApConfiguration());
                    }

                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                        handler.sendEmptyMessageDelayed(5, 2000);
                    }

                    break;
                // Sent 3000 ms after the view is created, so the list appears even when no device
                // has been found. The text then shows the current count, which may be zero.
                // updateDeviceList cancels this message when it shows the list itself.
                case 6:
                    if (!deviceListShown) {
                        showDeviceList();

                        String str = String.format(getResources().getString(R.string.found_some_devices), devices.size());
                        foundDevicesText.setText(str);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
    }


    /**
     * Receives the outcome of connectToHotspot. A failed result shows an error toast. A successful
     * one resets the retry count and starts a single WifiConnectHelper, created on first success
     * and only re-targeted after that.
     */
    public WifiConnectManager.ConnectionListener wifiConnectCallback = new WifiConnectManager.ConnectionListener() {
        @Override
        public void onConnectResult(boolean connectResult) {
            if (isViewDestroyed()) return;

            wifiEnableSucceeded = connectResult;
            if (!wifiEnableSucceeded) {
                postToast(appContext.getString(R.string.error) + "：" + appContext.getString(R.string.can_not_set_WIFI));
            }
            if (connectResult) {
                connectRetryCount = 0;
                if (connectHelper == null) {
                    // The helper posts through this fragment's handler and follows its lifecycle,
                    // starting from the base class's paused state.
                    connectHelper = new WifiConnectHelper(getActivity(), handler);
                    connectHelper.bindLifecycle(getLifecycle(), paused);
                    connectHelper.setTargetWifiName(selectedDevice.name);
                    connectHelper.setCallback(new WifiConnectHelper.WifiConnectCallback() {

                        @Override
                        public boolean canRetry() {
                            return !isViewDestroyed();
                        }

                        @Override
                        public void onStateReport(int ellipsis, String triedPrefix) {
                            String connectingDevice = appContext.getString(R.string.connecting_device);
                            // The dots cycle through zero, one and two, so the status animates:
                            // ellipsis 4 gives one dot, 5 gives two and 6 gives none.
                            int count = ellipsis % 3;
                            for (int i = 0; i < count; ++i) {
                                connectingDevice += ".";
                            }

                            setStatusText(connectingDevice);
                        }

                        @Override
                        public void onFailed() {
                            setStatusText(appContext.getString(R.string.fail_reconnect));
                            // Failure, timeout and name mismatch all retry the same device through
                            // connectToDevice. The result comes back to wifiConnectCallback, which
                            // stops the loop once the view is destroyed.
                            connectToDevice(selectedDevice.name);
                        }

                        @Override
                        public void onConnected() {
                            AppLog.debug(getFragmentName(), "wifi name match");
                            setStatusText(appContext.getString(R.string.connect_the_device_successfully));
                            onConnectedSuccessfully();
                        }

                        @Override
                        public void onTimeout() {
                            setStatusText(appContext.getString(R.string.timeout_reconnect));
                            connectToDevice(selectedDevice.name);
                        }

                        @Override
                        public void onNameMismatch() {
                            setStatusText(appContext.getString(R.string.WIFI_name_does_not_match));
                            AppLog.debug(getFragmentName(), "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                            connectToDevice(selectedDevice.name);
                        }

                        @Override
                        public boolean isActive() {
                            return true;
                        }
                    });
                } else {
                    connectHelper.setTargetWifiName(selectedDevice.name);
                }
                connectHelper.start();
            }
        }
    };

    public List<ScanResult> scanResults;

    public WifiScanner.ScanListener scanResultsCallback = new WifiScanner.ScanListener() {
        @Override
        public void onScanResults(List<ScanResult> _rawWifiList) {
            // Keeps the latest raw scan list. Nothing is done with it after a successful connect
            // result.
            scanResults = _rawWifiList;

            AppLog.debug(getFragmentName(), "wifiList=" + scanResults);

            if (null != scanResults && !wifiEnableSucceeded) {
                updateDeviceList(scanResults);
                autoConnectIfSingle();
            }
        }

        @Override
        public void onScanError(int failType, String reason) {

        }
    };

    /**
     * Connects on its own only when all four hold: auto-connect is still enabled, the search
     * deadline has passed, exactly one matching device is listed and nothing is chosen yet.
     * Example: with Wi-Fi already on, the deadline is creation + 100 + 10000 ms, so a lone device
     * seen at 4 s is joined on the first scan after about 10.1 s.
     */
    public void autoConnectIfSingle() {
        if (autoConnectEnabled && System.currentTimeMillis() > searchDeadline &&
                devices.size() == 1 && null == selectedDevice) {
            AppLog.debug(getFragmentName(), "auto connect");

            // Mirrors the tap path. It blocks taps for 5 s, records the device name in the app
            // context, then stops the repeating scan and detaches the scan listener.
            busyUntil = System.currentTimeMillis() + 5000;
            selectedDevice = devices.get(0);

            appContext.mStrDeviceName = devices.get(0).name;
            AppLog.debug(getFragmentName(), "choose new device auto mStrDeviceName=" + appContext.mStrDeviceName);
            connectToDevice(devices.get(0).name);

            handler.removeMessages(1);
            handler.removeMessages(7);
            scanRequested = false;
            appContext.mWifiScanner.removeListener(scanResultsCallback);
        }
    }

    /**
     * The null check makes a second call do nothing, for example onDestroyView after
     * stopAutoSearch. Message 5 is removed here too, so the Wi-Fi enabling loop ends with the
     * search.
     */
    public void releaseSearch() {
        if (null != handler) {
            handler.removeMessages(1);
            handler.removeMessages(7);
            scanRequested = false;
            appContext.mWifiScanner.removeListener(scanResultsCallback);
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler = null;
        }
    }

    /**
     * Configures the shared connect manager for a WPA hotspot with the given SSID and one of two
     * fixed passphrases chosen by useAlternatePassword. It registers wifiConnectCallback before
     * starting, so the asynchronous result reaches this fragment.
     */
    public boolean connectToDevice(String ssid) {
        // Password of the device hotspot
        String password;
        if (useAlternatePassword) {
            password = "11111111";
        } else {
            password = "12345678";
        }
        appContext.mMyWifiConnectManager.setSsid(ssid);
        appContext.mMyWifiConnectManager.setPassword(password);
        appContext.mMyWifiConnectManager.setSecurity("WPA");
        appContext.mMyWifiConnectManager.addListener(wifiConnectCallback);
        return appContext.mMyWifiConnectManager.connectToHotspot();
    }

    /**
     * Looks up the views and binds the adapter to devices. Every handler case and updateDeviceList
     * uses these fields, so this must run before any queued message fires.
     */
    public void initViews(View view) {
        statusText = view.findViewById(R.id.text_status);
        foundDevicesText = view.findViewById(R.id.text_found_devices);
        searchView = view.findViewById(R.id.parent_search);
        deviceListContainer = view.findViewById(R.id.parent_device_list);
        busyImage = view.findViewById(R.id.img_busy);
        locationServiceView = view.findViewById(R.id.parent_location_service);
        view.findViewById(R.id.btn_open_location_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationHelper.openLocationSettings(getActivity());
            }
        });

        devicesList = view.findViewById(R.id.list_devices);
        deviceAdapter = new WifiListAdapter(getActivity(), devices);
        devicesList.setAdapter(deviceAdapter);
        devicesList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug(getFragmentName(), String.format("onItemClick=%d,id=%d", position, id));
                AppLog.debug(getFragmentName(), String.format("onItemClick parent.getCount()=%d", parent.getCount()));

                // A tap within 5 s of the previous selection only shows a busy toast.
                if (busyUntil > System.currentTimeMillis()) {
                    postToast(appContext.getString(R.string.busy_right_now) + "...");
                } else {
                    //选中后，5s内其他设备无法选中
                    busyUntil = System.currentTimeMillis() + 5000;

                    // Before switching devices it closes existing connections, removes the
                    // remembered device Wi-Fi config and leaves off-car mode. It then announces
                    // the change with a local DeviceNetworkConfig broadcast.
                    appContext.MainLeaveCloseConnections();

                    //强行取消注册
                    appContext.removeRemeberedDeviceWifiConfig();

                    appContext.mInOffCarMode = false;
                    Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
                    appContext.mLocalBroadcastManager.sendBroadcast(intent);

                    // The position indexes devices, the same list the adapter was given.
                    selectedDevice = devices.get(position);

                    appContext.mStrDeviceName = selectedDevice.name;
                    AppLog.debug(getFragmentName(), "choose new device2 mStrDeviceName=" + appContext.mStrDeviceName);
                    connectToDevice(devices.get(position).name);

                    // Stopping the scan and detaching the listener means no later scan can refill
                    // devices, so the tapped entry stays in place while connecting.
                    handler.removeMessages(1);
                    handler.removeMessages(7);
                    scanRequested = false;
                    appContext.mWifiScanner.removeListener(scanResultsCallback);

                    userChoseDevice = true;
                }
            }
        });
    }

    /**
     * Tears down in order: it detaches the connect listener, stops scanning and stops the helper's
     * checks. Only then does it reset detection and publish the device name. selectedDevice must
     * already be set, which every connect path does before connecting. The activity then starts
     * QueryDeviceConnectionActivity and finishes itself.
     */
    public void jumpToNextActivity() {
        appContext.mMyWifiConnectManager.removeListener(wifiConnectCallback);
        handler.removeMessages(1);
        handler.removeMessages(7);
        scanRequested = false;
        appContext.mWifiScanner.removeListener(scanResultsCallback);
        if (null != connectHelper) {
            connectHelper.stopCheck();
        }
        appContext.detectInit();

        AppLog.debug(getFragmentName(), "jumpToNextActivity startActivity");

        AppLog.debug(getFragmentName(), "mAppContext.mDeviceWifiName=" + selectedDevice.name);
        appContext.mDeviceWifiName = selectedDevice.name;
        AppLog.debug(getFragmentName(), "choose new device mDeviceWifiName=" + appContext.mDeviceWifiName);

        appContext.mIsConnectionStable = false;
        Intent deviceTabIntent = new Intent();
        deviceTabIntent.setClass(getActivity(), QueryDeviceConnectionActivity.class);
        getActivity().startActivity(deviceTabIntent);
        getActivity().finish();
    }

    public void onConnectedSuccessfully() {
        jumpToNextActivity();
    }

    /**
     * Rebuilds the list from each scan. It keeps only SSIDs accepted by
     * AppContext.isNameMatchDevice, with their signal level, and the first match switches to the
     * list view.
     */
    public void updateDeviceList(List<ScanResult> wifiList) {
        devices.clear();
        // Counts every network in the raw scan, not only matching devices, so a single device
        // among other networks still turns auto-connect off for good.
        if (wifiList.size() > 1) {
            autoConnectEnabled = false;
        }
        for (ScanResult scanResult : wifiList) {
            if (AppContext.isNameMatchDevice(scanResult.SSID)) {
                devices.add(new WifiItem(scanResult.SSID, scanResult.level));
                showDeviceList();
                // The list is now shown directly, so the pending reveal in message 6 is no longer
                // needed. The count text is rewritten on each match and ends with the total.
                handler.removeMessages(6);
                String str = String.format(getResources().getString(R.string.found_some_devices), devices.size());
                foundDevicesText.setText(str);
            }
        }

        if (devices.size() > 0) {
            if (pendingHideBusy) {
                pendingHideBusy = false;
                hideBusyIndicator();
            }
            // Sorts by signal level in descending order. Example: levels -70, -45 and -60 end up
            // as -45, -60, -70, so the strongest device is at position 0.
            Collections.sort(devices, new Comparator<WifiItem>() {
                @Override
                public int compare(WifiItem first, WifiItem second) {
                    int s0 = first.signalStrength;
                    int s1 = second.signalStrength;

                    // 按信号强度降序
                    if (s0 < s1) {
                        return 1;
                    } else if (s0 == s1) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        }

        deviceAdapter.setItems(devices);
    }

    public void showBusyIndicator() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(animation);
    }

    public void hideBusyIndicator() {
        busyImage.clearAnimation();
        busyImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Routes the toast through handler so it runs on the handler's looper, whichever thread the
     * connect callbacks call from.
     */
    public void postToast(String info) {
        handler.post(new ValueRunnable(info) {
            @Override
            public void run() {
                String strInfo = (String) value;
                showToast(strInfo);
            }
        });
    }

    /**
     * Destruction is checked both before posting and when the runnable runs, because the view can
     * be destroyed in between.
     */
    public void setStatusText(final String text) {
        if (isViewDestroyed()) {
            return;
        }

        handler.post(new ValueRunnable(text) {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                final String text = (String) value;
                statusText.setText(text);
            }
        });
    }

    /**
     * Ends searching for good. Auto-connect is disabled and releaseSearch leaves handler null.
     */
    public void stopAutoSearch() {
        autoConnectEnabled = false;
        hideBusyIndicator();
        releaseSearch();
    }

    @Override
    public String getFragmentName() {
        return "WaitForConnectToDevice";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_wait_for_connect_to_device;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        setCurrentTab(R.drawable.bng_start);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wasWifiOn = wifiManager.isWifiEnabled();
        MainApplication application = (MainApplication) getActivity().getApplication();
        hotspotOn = application.isHotspotEnabled();

        //根据条件发送延迟时间
        long _delayed = 10;
        // If the access point was operated less than 5 s ago, the Wi-Fi step waits out the rest.
        // Example: operated 2000 ms ago gives a delay of 3000 ms; otherwise the delay is 10 ms.
        if (appContext.mTimeOperateAp + 5000 > System.currentTimeMillis()) {
            _delayed = appContext.mTimeOperateAp + 5000 - System.currentTimeMillis();
        }
        handler.sendEmptyMessageDelayed(5, _delayed);
        new ToastHelper(getActivity(), handler);

        pendingHideBusy = true;
        deviceListShown = false;

        int startScanDelay;
        // With Wi-Fi already on, the scan starts after 100 ms. Otherwise it starts 1 s after the
        // Wi-Fi step; for example, a 3000 ms delay gives 4000 ms.
        if (wasWifiOn) {
            startScanDelay = 100;
        } else {
            startScanDelay = (int) _delayed + 1000;
        }
        handler.sendEmptyMessageDelayed(1, startScanDelay);
        // The deadline is 10 s after the first scan is due. Until then autoConnectIfSingle waits,
        // leaving time for other devices to appear.
        searchDeadline = System.currentTimeMillis() + startScanDelay + 10000;

        //显示搜索结果
        handler.sendEmptyMessageDelayed(6, 3000);

        appContext.mQueryIpAddr = AppContext.DEFAULT_QueryIpAddr;

        wifiReceiver = new WifiStateReceiver();

        initViews(view);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From API 34 the export flag is passed explicitly; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(wifiReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(wifiReceiver, filter);
        }

        // The first hotspot and Wi-Fi check runs 300 ms after the view is created.
        handler.postDelayed(hotspotCheckTask, 300);
    }

    /**
     * On Android 8.0 and later, it does nothing once the hotspot is off and Wi-Fi is on. Otherwise
     * a modal dialog asks the user to turn off the hotspot, turn on Wi-Fi, or both. OK runs the
     * check again after 100 ms, so the dialog returns until both conditions hold. Below 8.0 no
     * dialog is shown.
     */
    public Runnable hotspotCheckTask = new Runnable() {
        @Override
        public void run() {
            if (isViewDestroyed()) return;

            boolean wasWifiOn = wifiManager.isWifiEnabled();
            MainApplication application = (MainApplication) getActivity().getApplication();
            hotspotOn = application.isHotspotEnabled();

            if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid8_0_SdkVersionNumber()) {
                if (!hotspotOn && wasWifiOn) {
                    return;
                }

                InfoDialogFragment f = new InfoDialogFragment();
                String msg;
                if (hotspotOn) {
                    if (wasWifiOn) {
                        msg = appContext.getString(R.string.turn_off_hotspot);
                    } else {
                        msg = appContext.getString(R.string.turn_on_wifi_and_turn_off_hotspot);
                    }

                } else {
                    msg = appContext.getString(R.string.open_wifi_manually);
                }
                f.setContent(msg);
                f.setShowOk(true);

                f.setShowCancel(false);
                f.setCancelOnTouchOutside(false);

                f.setButtonListener(new InfoDialogFragment.ButtonListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onOk() {
                        handler.postDelayed(hotspotCheckTask, 100);
                    }
                });
                f.showDialog(getFragmentManager());
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug(getFragmentName(), "requestCode=" + requestCode);
        AppLog.debug(getFragmentName(), "resultCode=" + resultCode);
        AppLog.debug(getFragmentName(), "data=" + data);
    }

    /**
     * Restores the shared app context from the saved state, paired with onSaveInstanceState below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // failure is logged instead of ending teardown before the listener and search are
        // released.
        try {
            getActivity().unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            AppLog.debug(getFragmentName(), "unregisterReceiver wifiReceiver error=" + e);
        }

        appContext.mMyWifiConnectManager.removeListener(wifiConnectCallback);
        releaseSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        appContext.onSaveInstanceState(outState);
    }

    /**
     * Switches from the search view to the device list only once. It changes the tab image and
     * starts the busy indicator, which the first non-empty scan hides.
     */
    public void showDeviceList() {
        if (!deviceListShown) {
            deviceListShown = true;
            searchView.setVisibility(View.GONE);
            deviceListContainer.setVisibility(View.VISIBLE);
            setCurrentTab(R.drawable.bng_device_list);
            showBusyIndicator();
        }
    }
}
