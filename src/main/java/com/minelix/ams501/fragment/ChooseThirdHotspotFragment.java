/*
 * Lets the user pick a nearby Wi-Fi network for the device, sends its SSID and password to the
 * device, and then moves the phone onto that network. Handler message 1 turns off the app's
 * hotspot and turns Wi-Fi on, and message 2 scans every 5 s; scan results fill scanItems, which
 * the list shows. A click leads to the password dialog or to connectToDevice, then
 * sendConfigToDevice, pollConnectionState, queryDeviceInfo and handleDeviceResult. On success,
 * connectWifi and wifiEnableListener start a WifiConnectHelper whose onConnected opens
 * WaitForDeviceConnectInActivity. The selected* fields carry the chosen network through all steps,
 * and every delayed step checks isStopped first.
 */
package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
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

import app.tracklist.SimpleTrackAdapter;
import app.tracklist.TopItem;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.ams501.util.MyConnectState;
import com.minelix.ams501.util.NetworkTools;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.ams501.util.WifiConnectManager;
import com.minelix.ams501.util.WifiStableAgent;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceRequest;

import app.net.WifiScanner;
import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.ams501.util.LocationHelper;
import com.minelix.library.util.ValueRunnable;
import com.minelix.library.util.WeakReferenceHandler;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * appContext, settings, paused, viewDestroyed, setCurrentTab and showToast are not declared here
 * and come from BaseSupportFragment.
 */
public class ChooseThirdHotspotFragment extends BaseSupportFragment {
    /**
     * WIFI 扫描结果
     */
    public List<ScanResult> scanResults;
    /**
     * Set true in onViewCreated. processScanResults clears it the first time scanItems is
     * non-empty, so the spinner that initViews starts is hidden only once by scanning.
     */
    public boolean autoConnectPending;
    public TextView statusText;
    public ImageView busyImage;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public ListView deviceListView;
    public SimpleTrackAdapter adapter;
    public ArrayList<String> seenSsids = new ArrayList();
    /**
     * Serves both as the adapter's data and as the lookup in the item click handler, which reads
     * scanItems.get(position) directly.
     */
    public ArrayList<TopItem> scanItems = new ArrayList();
    /**
     * SSID chosen in the list. sendConfigToDevice, every connectWifi call and the password dialog
     * all read it.
     */
    public String selectedSsid = "";
    /**
     * Comes from the dialog or the saved passwords. It is set to null for networks that ask for no
     * key.
     */
    public String selectedPassword = "";
    /**
     * Holds the subtitle of the clicked row, which is the security type string that
     * processScanResults stored.
     */
    public String selectedSecurityType = "";
    /**
     * Only its value mod 3 is used, to choose 1 to 3 dots. Each send or poll lowers it by one.
     * Starting at 2147483645 (mod 3 = 2), the calls show 1, 2, 3, 1… dots.
     */
    public int retryCountdown = 0x7FFFFFFD;
    /**
     * Runs messages 1 and 2 through handleStepMessage, and also runs every posted retry Runnable
     * in this class.
     */
    public Handler handler = new ChooseThirdHotspotFragment.MessageHandler(this);
    /**
     * Created only in onViewCreated, and only under a condition. It is paused and resumed with the
     * fragment and stopped once the device gives a final result or when the handler is released.
     */
    public WifiStableAgent stableAgent;
    /**
     * Read from the host activity's intent extras. When true, a successful send skips status
     * polling and goes straight to broadcastNetworkConfig.
     */
    public boolean noQueryConnectionInfo;
    /**
     * Maps each SSID to its saved password. It is loaded in onViewCreated and written back to settings
     * each time a password is entered.
     */
    public JSONObject configJson;
    /**
     * Built lazily on the first successful connect result and reused for later retries, so its
     * callbacks are set only once.
     */
    public WifiConnectHelper connectHelper;
    public ChooseThirdHotspotFragment.WifiStateReceiver wifiReceiver;
    public int connectAttempts;
    /**
     * Panel prompting the user to turn on location. It is refreshed on each scan tick.
     */
    public View locationServiceParent;
    /**
     * Non-null only while a dialog exists. Its dismiss listener resets it, so the next click
     * builds a new dialog.
     */
    public SecurityKeyDialog securityKeyDialog;
    /**
     * The ip and address arguments are ignored here. The password is stored under selectedSsid,
     * written back to settings, and then used for this connection.
     */
    public SecurityKeyDialog.KeyCallback passwordInputListener = new SecurityKeyDialog.KeyCallback() {
        @Override
        public void onConfirm(String password, int ip, InetAddress address) {
            try {
                // If put throws, the exception is only printed. The password is still assigned and
                // used below, even though it was not saved.
                ChooseThirdHotspotFragment.this.configJson.put(ChooseThirdHotspotFragment.this.selectedSsid, password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChooseThirdHotspotFragment.this.settings.setWifiPasswords(ChooseThirdHotspotFragment.this.configJson);
            ChooseThirdHotspotFragment.this.selectedPassword = password;
            // Starts the send to the device with the newly entered password.
            ChooseThirdHotspotFragment.this.connectToDevice();
        }
    };
    /**
     * Receives the outcome of connectToHotspot on the shared connect manager. Success copies the
     * manager's credentials into appContext and starts connectHelper, which checks that the phone
     * really joined selectedSsid.
     */
    public WifiConnectManager.ConnectionListener wifiEnableListener = new WifiConnectManager.ConnectionListener() {
        @Override
        public void onConnectResult(boolean success) {
            if (success) {
                showLoading();
            } else {
                hideLoading();
                showStatus(appContext.getString(R.string.unable_to_operate_WIFI));
            }

            if (success) {
                // Resets the attempt counter whenever the manager reports success.
                connectAttempts = 0;
                appContext.mStrWifiName = appContext.mMyWifiConnectManager.getSsid();
                appContext.mStrWifiPassword = appContext.mMyWifiConnectManager.getPassword();
                appContext.mStrWifiType = appContext.mMyWifiConnectManager.getSecurity();
                AppLog.info("ChooseThirdHotspot", "third mStrWifiName=" + appContext.mStrWifiName);
                // The callbacks below call connectWifi again on name mismatch, timeout or failure.
                // Retries therefore go on until onConnected or until the helper's canRetry check
                // fails.
                if (connectHelper == null) {
                    connectHelper = new WifiConnectHelper(getActivity(), handler);
                    connectHelper.bindLifecycle(getLifecycle(), paused);
                    connectHelper.setTargetWifiName(selectedSsid);
                    connectHelper.setCallback(new WifiConnectHelper.WifiConnectCallback() {
                        @Override
                        public boolean isActive() {
                            return true;
                        }
                        @Override
                        public boolean canRetry() {
                            // Stops retrying once the view is destroyed.
                            return !isViewDestroyed();
                        }
                        @Override
                        public void onStateReport(int state, String msg) {
                            String statusText = appContext.getString(R.string.connecting_hotspot);
                            // Adds 0 to 2 dots according to the state value. For example, state 5
                            // gives 5 % 3 = 2 dots.
                            int dots = state % 3;
                            for (int i = 0; i < dots; i++) statusText += ".";
                            showStatus(statusText);
                        }
                        @Override
                        public void onConnected() {
                            AppLog.info("ChooseThirdHotspot", "wifi name match");
                            hideLoading();
                            showStatus(appContext.getString(R.string.connect_the_device_successfully));
                            // Leaves this screen. gotoWaitForDevice finishes the host activity.
                            gotoWaitForDevice();
                        }
                        @Override
                        public void onNameMismatch() {
                            showStatus(appContext.getString(R.string.WIFI_name_does_not_match));
                            // Logs the SSID the phone is actually on, for comparison with
                            // selectedSsid.
                            AppLog.info("ChooseThirdHotspot", "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                            connectWifi(selectedSsid, selectedPassword, selectedSecurityType);
                        }
                        @Override
                        public void onTimeout() {
                            showStatus(appContext.getString(R.string.timeout_reconnect));
                            connectWifi(selectedSsid, selectedPassword, selectedSecurityType);
                        }
                        @Override
                        public void onFailed() {
                            showStatus(appContext.getString(R.string.fail_reconnect));
                            connectWifi(selectedSsid, selectedPassword, selectedSecurityType);
                        }
                    });
                }
                connectHelper.start();
            }

        }
    };
    public boolean stopped = false;
    public boolean scanRegistered = false;
    /**
     * Registered on the shared appContext.mWifiScanner at the first scan tick, and removed when a
     * network is clicked or the handler is released.
     */
    public WifiScanner.ScanListener scanListener = new WifiScanner.ScanListener() {
        @Override
        public void onScanResults(List<ScanResult> results) {
            scanResults = results;
            AppLog.info("ChooseThirdHotspot", "wifiList=" + scanResults);
            // Null or empty results are skipped, so the list on screen stays as it was.
            if (scanResults != null && scanResults.size() != 0) {
                processScanResults(scanResults);
            }
        }

        @Override
        public void onScanError(int error, String message) {
        }
    };
    @Override
    public String getFragmentName() { return "ChooseThirdHotspotFragment"; }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_choose_third_hotspot;
    }
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        this.stopped = false;
        setCurrentTab(R.drawable.bng_hotspot);
        configJson = settings.getWifiPasswords();
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(2, 100);
        wifiReceiver = new WifiStateReceiver();
        new ToastHelper(getActivity(), handler);
        // Re-armed on every view creation, so the first non-empty scan again hides the spinner.
        this.autoConnectPending = true;
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            this.noQueryConnectionInfo = bundle.getBoolean("NoQueryConnectionInfo", false);
            AppLog.debug("ChooseThirdHotspot", "isNoQueryConnectionInfo=" + this.noQueryConnectionInfo);
        }
        this.initViews(view);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        // From API 34, registerReceiver is called with an explicit export flag.
        if (Build.VERSION.SDK_INT >= 34) {
            getActivity().registerReceiver(wifiReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(wifiReceiver, intentFilter);
        }
        // Skipped only when the connection is already stable and mConnectDeviceType is 3.
        // Otherwise the agent watches the device's own Wi-Fi, using a fixed literal password, or
        // the saved network when the connection is already stable.
        if (!appContext.mIsConnectionStable || appContext.mConnectDeviceType != 3) {
            stableAgent = new WifiStableAgent(getActivity()) {
                @Override
                public boolean isConnectAllowed() {
                    // The agent may connect only while the view exists.
                    return !isViewDestroyed();
                }
            };
            stableAgent.bindLifecycle(getLifecycle(), paused);
            if (!appContext.mIsConnectionStable) {
                stableAgent.setTargetWifiName(appContext.mDeviceWifiName);
                stableAgent.setPassword("12345678");
            } else {
                stableAgent.setTargetWifiName(appContext.mStrWifiName);
                stableAgent.setPassword(appContext.mStrWifiPassword);
            }
            stableAgent.start();
        }
    }
    /**
     * Every delayed Runnable and device callback checks this first, so nothing continues after
     * stopConnecting or after the view is destroyed.
     */
    public boolean isStopped() {
        return this.isViewDestroyed() || this.stopped;
    }
    /**
     * Message 1 turns off the app hotspot and turns Wi-Fi on. Message 2 runs one scan and
     * schedules the next. Messages are ignored once the view is destroyed.
     */
    public void handleStepMessage(Message msg) {
        if (this.viewDestroyed) {
            return;
        }
        int val = msg.what;
        if (val == 1) {
            MainApplication myApp = (MainApplication)getActivity().getApplication();
            // The hotspot is turned off before Wi-Fi is enabled below.
            if (myApp.isHotspotEnabled()) {
                myApp.setHotspotEnabled(false, myApp.buildApConfiguration());
            }

            if (!this.wifiManager.isWifiEnabled()) {
                this.wifiManager.setWifiEnabled(true);
                // Checks again every 2 s until isWifiEnabled returns true.
                this.handler.sendEmptyMessageDelayed(1, 2000);
            }
        } else if (val == 2) {
            AppLog.debug("ChooseThirdHotspot", "scan");
            // Stops the listener from being added again on each 5 s tick. Every place that removes
            // the listener also clears this flag, so a later tick can add it back.
            if (!scanRegistered) {
                scanRegistered = true;
                appContext.mWifiScanner.addListener(scanListener);
            }
            appContext.mWifiScanner.startScan();
            // Schedules the next scan. The cycle runs until message 2 is removed on item click, in
            // gotoWaitForDevice or in releaseHandler.
            this.handler.sendEmptyMessageDelayed(2, 5000);
            this.handler.sendEmptyMessageDelayed(10, 1500);
            // Only on Android 7.0 and later is the location panel shown or hidden, according to
            // whether location is enabled.
            if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_0_SdkVersionNumber()) {
                if (LocationHelper.isLocationEnabled(this.getActivity())) {
                    this.locationServiceParent.setVisibility(View.GONE);
                } else {
                    this.locationServiceParent.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Finds the views and wires the location button and the list clicks. It ends by starting the
     * spinner, which the first non-empty scan result hides.
     */
    public void initViews(View view) {
        statusText = view.findViewById(R.id.text_status);
        busyImage = view.findViewById(R.id.img_busy);
        locationServiceParent = view.findViewById(R.id.parent_location_service);
        view.findViewById(R.id.btn_open_location_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationHelper.openLocationSettings(getActivity());
            }
        });
        deviceListView = (ListView) view.findViewById(R.id.list_devices);
        adapter = new SimpleTrackAdapter(getActivity(), scanItems);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("ChooseThirdHotspot", String.format("onItemClick=%d,id=%d", position, id));
                AppLog.debug("ChooseThirdHotspot", String.format("onItemClick parent.getCount()=%d", parent.getCount()));
                String name = scanItems.get(position).name;
                WifiInfo curWifiInfo = wifiManager.getConnectionInfo();
                AppLog.debug("ChooseThirdHotspot", "ssid=" + name);
                if (curWifiInfo != null) {
                    AppLog.debug("ChooseThirdHotspot", "wifiInfo.getSSID()=" + curWifiInfo.getSSID());
                }

                // getSSID may return the name wrapped in quotes, so both forms are compared. For
                // example, the row "Home" matches "Home" and "\"Home\"".
                boolean isAlreadyConnected = curWifiInfo != null && (StringUtils.isEqual(curWifiInfo.getSSID(), name) || StringUtils.isEqual(curWifiInfo.getSSID(), "\"" + name + "\""));
                if (isAlreadyConnected) {
                    MyConnectState.State st = NetworkTools.getConnectState(connectivityManager, wifiManager);
                    // The toast tells the user the phone is already connected or is still
                    // connecting, depending on the state.
                    boolean isConnected = st != null && st == MyConnectState.State.CONNECTED;
                    showToast(appContext.getString(isConnected ? R.string.already_connect_to_this_hotspot : R.string.connecting_to_the_hotspot));
                } else {
                    // Stops scanning and removes the listener so the list stays fixed while the
                    // chosen network is being set up.
                    hideLoading();
                    handler.removeMessages(2);
                    handler.removeMessages(10);
                    scanRegistered = false;
                    appContext.mWifiScanner.removeListener(scanListener);
                    selectedSsid = name;
                    TopItem info = scanItems.get(position);
                    selectedSecurityType = info.subtitle;
                    // selectable is true only for WPA or WEP rows, which need a key. Other rows go
                    // straight to the device with a null password.
                    if (info.selectable) {
                        securityKeyDialogShow();
                    } else {
                        selectedPassword = null;
                        connectToDevice();
                    }
                }
            }
        });
        showLoading();
    }
    /**
     * Merges a scan into scanItems. SSIDs that match the device's name are skipped. Known SSIDs
     * only get their signal level updated, and new SSIDs are added unless they are 5 GHz. Entries
     * are never removed.
     */
    public void processScanResults(List<ScanResult> wifiList) {
        Iterator<ScanResult> iterator = wifiList.iterator();
        while (true) {
            boolean hz5Exist;
            ScanResult sr;
            // The do/while moves past every result whose SSID isNameMatchDevice accepts. It leaves
            // the method once the iterator is exhausted.
            do {
                if (!iterator.hasNext()) {
                    // Hides the spinner once, the first time any network is listed.
                    if (this.scanItems.size() > 0 && this.autoConnectPending) {
                        this.autoConnectPending = false;
                        this.hideLoading();
                    }
                    return;
                }
                sr = iterator.next();
                System.out.println(sr.SSID);
            } while(AppContext.isNameMatchDevice(sr.SSID));
            hz5Exist = false;
            AppLog.debug("ChooseThirdHotspot", "find " + sr.SSID);
            Iterator scanItem = this.scanItems.iterator();
            while(scanItem.hasNext()) {
                TopItem topItem = (TopItem)scanItem.next();
                // Matches by SSID alone, so several access points with the same name share one row
                // and its signal level.
                if (topItem.name.equals(sr.SSID)) {
                    // calculateSignalLevel with 3 levels returns 0 to 2, so sortIndex is 1 to 3.
                    // For example, the strongest signal gives 2 + 1 = 3.
                    int newIndex = WifiManager.calculateSignalLevel(sr.level, 3) + 1;
                    if (topItem.sortIndex != newIndex) {
                        topItem.sortIndex = newIndex;
                        // The adapter is refreshed only when the level changed.
                        adapter.setItems(this.scanItems);
                    }
                    hz5Exist = true;
                    break;
                }
            }

            if (!hz5Exist) {
                AppLog.debug("ChooseThirdHotspot", "find new " + sr.SSID);
                AppLog.debug("ChooseThirdHotspot", "detail=" + sr);
                this.seenSsids.add(sr.SSID);
                String capabilities = NetworkTools.getSecurityTypeFromCapabilities(sr.capabilities);
                // Only WPA and WEP rows are marked selectable. The click handler then asks for a
                // key for them.
                boolean isSelectable = StringUtils.isEqual(capabilities, "WPA") || StringUtils.isEqual(capabilities, "WEP");
                boolean isBandSupported = false;
                int sortIndex = WifiManager.calculateSignalLevel(sr.level, 3) + 1;

                try {
                    // is5GHz is looked up by reflection. If the lookup or the call fails, the
                    // exception is printed and the network counts as not 5 GHz, so it is listed.
                    Method is5GHz = sr.getClass().getMethod("is5GHz");
                    isBandSupported = (Boolean)is5GHz.invoke(sr);
                    if (isBandSupported) {
                        AppLog.debug("ChooseThirdHotspot", sr.SSID + "is 5GHz");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 5 GHz networks are never added, so they show up as new again on each scan.
                if (!isBandSupported) {
                    try {
                        this.scanItems.add(new TopItem(sr.SSID, isSelectable, sortIndex, capabilities));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.adapter.setItems(this.scanItems);
            }
        }
    }

    /**
     * On ok, the phone is moved to the chosen network. On failed, the flow stops with an error.
     * Busy, unknown, any other result and a null info all poll again after 1 s.
     */
    public void handleDeviceResult(DeviceResultInfo deviceResultInfo) {
        // A null info becomes a null result. That matches none of the named cases and ends in the
        // last retry branch.
        DeviceResultInfo.RESULT result = deviceResultInfo != null ? deviceResultInfo.result : null;
        DeviceResultInfo.RESULT rst = DeviceResultInfo.RESULT.ok;
        if (result == rst) {
            if (this.stableAgent != null) {
                this.stableAgent.stop();
            }

            this.showStatus(this.appContext.getString(R.string.device_network_setup_successful));
            this.hideLoading();
            // Unlike broadcastNetworkConfig, this path also removes the remembered device Wi-Fi
            // config before broadcasting and reconnecting.
            this.appContext.removeRemeberedDeviceWifiConfig();
            Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
            this.appContext.mLocalBroadcastManager.sendBroadcast(intent);
            // Moves the phone to the network the device was just given. The outcome arrives in
            // wifiEnableListener.
            this.connectWifi(this.selectedSsid, this.selectedPassword, this.selectedSecurityType);
        } else {
            if (result == DeviceResultInfo.RESULT.busy) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ChooseThirdHotspotFragment.this.isStopped()) {
                            return;
                        }
                        ChooseThirdHotspotFragment.this.pollConnectionState();
                    }
                }, 1000L);
            } else {
                if (result == DeviceResultInfo.RESULT.failed) {
                    if (this.stableAgent != null) {
                        this.stableAgent.stop();
                    }
                    this.hideLoading();
                    // Final failure: there is no retry, and the spinner and stable agent are
                    // stopped.
                    this.showStatus(this.appContext.getString(R.string.device_status) + "：" + this.appContext.getString(R.string.connection_failed));
                    return;
                }

                if (result == DeviceResultInfo.RESULT.unknown) {
                    String message = this.appContext.getString(R.string.device_status) + "：" + this.appContext.getString(R.string.unknown_2);
                    this.showStatus(message);
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ChooseThirdHotspotFragment.this.isStopped()) {
                                return;
                            }
                            ChooseThirdHotspotFragment.this.pollConnectionState();
                        }
                    }, 1000L);
                } else {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ChooseThirdHotspotFragment.this.isStopped()) {
                                return;
                            }
                            ChooseThirdHotspotFragment.this.pollConnectionState();
                        }
                    }, 1000L);
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the shared appContext fields from the saved bundle.
        this.appContext.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.appContext.onSaveInstanceState(outState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Wrapped in try because unregisterReceiver throws IllegalArgumentException if the
            // receiver is not registered. The error is only logged.
            getActivity().unregisterReceiver(this.wifiReceiver);
        } catch (Exception e) {
            AppLog.debug("ChooseThirdHotspot", "unregisterReceiver wifiReceiver error=" + e);
        }

        // Stops scanning, listeners and agents before the adapter is detached.
        this.releaseHandler();
        deviceListView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.stableAgent != null) {
            // Pauses the agent's checks while the fragment is paused. onResume resumes them.
            this.stableAgent.pauseChecking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.stableAgent != null) {
            this.stableAgent.resumeChecking();
        }
    }

    /**
     * Asks the device for its Wi-Fi settings. A failure goes back through pollConnectionState
     * after 1 s, so the phone's link to the device Wi-Fi is checked again before the next query.
     */
    public void queryDeviceInfo() {
        HashMap<String, Object> args = new HashMap();
        DeviceClient.getWifiSettings(new DeviceRequest(appContext.mQueryIpAddr, AppContext.mQueryPort, AppContext.mQueryTimeout), args, new DeviceCallback<DeviceResultInfo>() {
            @Override
            public void onFailure(int reason, String msg) {
                if (ChooseThirdHotspotFragment.this.isStopped()) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ChooseThirdHotspotFragment.this.isStopped()) {
                            return;
                        }
                        pollConnectionState();
                    }
                }, 1000L);
            }
            @Override
            public void onSuccess(DeviceResultInfo deviceResultInfo) {
                if (ChooseThirdHotspotFragment.this.isStopped()) {
                    return;
                }
                boolean success = deviceResultInfo != null && deviceResultInfo.result == DeviceResultInfo.RESULT.ok;
                // The whole result, including a null one, is passed on for handleDeviceResult to
                // decide.
                handleDeviceResult(deviceResultInfo);
            }
        });
    }

    public void showLoading() {
        // Returns when the fragment has no context, since the animation needs one.
        if (getContext() == null) {
            return;
        }
        Animation loadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(loadAnimation);
    }
    /**
     * Posts the text through the handler, so device callbacks can call this and the TextView
     * update runs on the handler's thread.
     */
    public void showStatus(String status) {
        final String transformedStatus = status;
        this.handler.post(new ValueRunnable(transformedStatus) {
            @Override
            public void run() {
                String vStatus = (String)value;
                AppLog.debug("ChooseThirdHotspot", vStatus);
                statusText.setText(vStatus);
            }
        });
    }
    /**
     * Unlike showLoading, there is no context check here, and busyImage is used directly.
     */
    public void hideLoading() {
        this.busyImage.clearAnimation();
        this.busyImage.setVisibility(View.INVISIBLE);
    }

    /**
     * If a dialog is already open, only its key is refreshed. Otherwise a dialog is built with the
     * address field hidden and shown with the saved key.
     */
    public void securityKeyDialogShow() {
        if (this.securityKeyDialog == null) {
            this.securityKeyDialog = new SecurityKeyDialog();
            this.securityKeyDialog.setAddressHidden(true);
            this.securityKeyDialog.setListener(this.passwordInputListener);
            this.securityKeyDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    ChooseThirdHotspotFragment.this.securityKeyDialog = null;
                }
            });

            try {
                // getString throws JSONException when no password is saved for the SSID. The
                // exception is printed and no key is set.
                this.securityKeyDialog.setKey(this.configJson.getString(this.selectedSsid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.securityKeyDialog.showDialog(this.getFragmentManager());
        } else {
            try {
                this.securityKeyDialog.setKey(this.configJson.getString(this.selectedSsid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Announces the config change locally, then moves the phone to the chosen network.
     * sendConfigToDevice calls it when status polling is skipped.
     */
    public void broadcastNetworkConfig() {
        Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
        this.appContext.mLocalBroadcastManager.sendBroadcast(intent);
        this.connectWifi(this.selectedSsid, this.selectedPassword, this.selectedSecurityType);
    }

    /**
     * Setting stopped makes every pending Runnable and callback exit through isStopped.
     */
    public void stopConnecting() {
        this.stopped = true;
        this.hideLoading();
        this.dismissDialog();
        this.releaseHandler();
    }

    /**
     * Does its work only while handler is non-null, and nulls it at the end, so later calls do
     * nothing. It stops the agent, scan messages, both listeners and the connect helper.
     */
    public void releaseHandler() {
        if (this.handler != null) {
            if (this.stableAgent != null) {
                this.stableAgent.stop();
            }
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.removeMessages(10);
            scanRegistered = false;
            appContext.mWifiScanner.removeListener(scanListener);
            appContext.mMyWifiConnectManager.removeListener(wifiEnableListener);
            if (this.connectHelper != null) {
                this.connectHelper.stopCheck();
            }
            this.handler = null;
        }
    }
    public void dismissDialog() {
        if (this.securityKeyDialog != null) {
            // dismissAllowingStateLoss works even after the activity has saved its state.
            this.securityKeyDialog.dismissAllowingStateLoss();
            this.securityKeyDialog = null;
        }
    }

    /**
     * Closes the app's current connections, marks connect type 2, and sends the config after a 10
     * ms delay, once isStopped has been checked.
     */
    public void connectToDevice() {
        appContext.MainLeaveCloseConnections();
        appContext.mConnectDeviceType = 2;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ChooseThirdHotspotFragment.this.isStopped()) {
                    return;
                }
                ChooseThirdHotspotFragment.this.sendConfigToDevice();
            }
        }, 10L);
    }

    /**
     * Every 1 s, checks that the phone is connected and on the device's Wi-Fi, then queries the
     * device. A null state, a state other than CONNECTED, missing info or a different SSID each
     * lead to another check 1 s later.
     */
    public void pollConnectionState() {
        String message = appContext.getString(R.string.querying_connection_status);
        // Adds 3 minus (retryCountdown mod 3) dots. For example, a countdown of 2147483644 (mod 3
        // = 1) gives 2 dots.
        for (int i = 0, three_minus_rem = 3 - this.retryCountdown % 3; i < three_minus_rem; i++) {
            message += ".";
        }

        showStatus(message);
        --this.retryCountdown;

        MyConnectState.State wifiState = NetworkTools.getConnectState(connectivityManager, wifiManager);
        if (wifiState == null) {
            AppLog.debug("ChooseThirdHotspot", "MSG_tryGetDeviceSettingWifiInfo:state == null");
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ChooseThirdHotspotFragment.this.isStopped()) {
                        return;
                    }
                    ChooseThirdHotspotFragment.this.pollConnectionState();
                }
            }, 1000L);
            return;
        }

        if (wifiState != MyConnectState.State.CONNECTED || wifiManager.getConnectionInfo() == null) {
            AppLog.debug("ChooseThirdHotspot", "MSG_tryGetDeviceSettingWifiInfo:state=" + wifiState);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ChooseThirdHotspotFragment.this.isStopped()) {
                        return;
                    }
                    ChooseThirdHotspotFragment.this.pollConnectionState();
                }
            }, 1000L);
            return;
        }

        // getSSID may include quotes, so the quoted and bare device names are both accepted.
        String currentSsid = "\"" + this.appContext.mDeviceWifiName + "\"";
        if (!StringUtils.isEqual(currentSsid, wifiManager.getConnectionInfo().getSSID()) && !StringUtils.isEqual(this.appContext.mDeviceWifiName, wifiManager.getConnectionInfo().getSSID())) {
            AppLog.debug("ChooseThirdHotspot", "MSG_tryGetDeviceSettingWifiInfo:wifi name unmatch");
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ChooseThirdHotspotFragment.this.isStopped()) {
                        return;
                    }
                    ChooseThirdHotspotFragment.this.pollConnectionState();
                }
            }, 1000L);
        } else {
            this.queryDeviceInfo();
        }

    }

    /**
     * Sends selectedSsid and selectedPassword to the device. A failed request or a result other
     * than ok resends after 1 s, until ok arrives or isStopped turns true.
     */
    public void sendConfigToDevice() {
        String message = appContext.getString(R.string.sending_message);
        for (int i = 0, three_minus_rem = 3 - this.retryCountdown % 3; i < three_minus_rem; i++) {
            message += ".";
        }

        showStatus(message);
        --this.retryCountdown;

        HashMap<String, Object> args = new HashMap();
        args.put("ssid", this.selectedSsid);
        // For open networks the password value is null.
        args.put("password", this.selectedPassword);
        DeviceClient.connectWifi(new DeviceRequest(appContext.mQueryIpAddr, AppContext.mQueryPort, AppContext.mQueryTimeout), args, new DeviceCallback<DeviceResultInfo>() {
            @Override
            public void onFailure(int reason, String msg) {
                if (ChooseThirdHotspotFragment.this.isStopped()) {
                    return;
                }
                // On failure, the status shows six fixed dots instead of the counted ones.
                String message = appContext.getString(R.string.sending_message) + "......";
                showStatus(message);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ChooseThirdHotspotFragment.this.isStopped()) {
                            return;
                        }
                        sendConfigToDevice();
                    }
                }, 1000L);
            }

            @Override
            public void onSuccess(DeviceResultInfo deviceResultInfo) {
                if (ChooseThirdHotspotFragment.this.isStopped()) {
                    return;
                }
                if (deviceResultInfo != null && deviceResultInfo.result == DeviceResultInfo.RESULT.ok) {
                    showStatus(appContext.getString(R.string.send_configuration_infomation) + appContext.getString(R.string.success));
                    // When the info query is skipped, the agent stops right away and the phone
                    // moves to the chosen network. Otherwise polling starts after 10 ms.
                    if (noQueryConnectionInfo) {
                        if (stableAgent != null) {
                            stableAgent.stop();
                        }
                        broadcastNetworkConfig();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(ChooseThirdHotspotFragment.this.isStopped()) {
                                    return;
                                }
                                ChooseThirdHotspotFragment.this.pollConnectionState();
                            }
                        }, 10L);
                    }
                } else {
                    // The result, or null, is shown in the status text before the retry.
                    showStatus(appContext.getString(R.string.send_configuration_infomation) + appContext.getString(R.string.failed) + "：" + (deviceResultInfo != null ? deviceResultInfo.result : null) + "," + appContext.getString(R.string.retry));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ChooseThirdHotspotFragment.this.isStopped()) {
                                return;
                            }
                            ChooseThirdHotspotFragment.this.sendConfigToDevice();
                        }
                    }, 1000L);
                }
            }
        });
    }
    /**
     * Stops scanning and connect listening, marks the next screen's mode and that the connection
     * is not direct, then opens WaitForDeviceConnectInActivity. Finishing the host activity tears
     * down this fragment, and onDestroyView does the cleanup.
     */
    public void gotoWaitForDevice() {
        appContext.mMyWifiConnectManager.removeListener(wifiEnableListener);
        handler.removeMessages(2);
        handler.removeMessages(10);
        scanRegistered = false;
        appContext.mWifiScanner.removeListener(scanListener);

        AppLog.info("ChooseThirdHotspot", "onConnectedToDevice startActivity");
        appContext.mWaitForDeviceConnectInOperationFlag = 4;
        appContext.setDirectConnectToDevice(false);
        AppLog.info("ChooseThirdHotspot", "third hotspot mIsDirectConnectToDevice=" + appContext.mIsDirectConnectToDevice);

        Intent intent1 = new Intent();
        intent1.setClass(getActivity(), WaitForDeviceConnectInActivity.class);
        getActivity().startActivity(intent1);
        getActivity().finish();
    }
    /**
     * Loads the credentials into the shared connect manager and registers wifiEnableListener,
     * which receives the result. Callers in this class ignore the returned value.
     */
    public boolean connectWifi(String wifiName, String wifiPassword, String wifiType) {
        this.appContext.mMyWifiConnectManager.setSsid(wifiName);
        this.appContext.mMyWifiConnectManager.setPassword(wifiPassword);
        this.appContext.mMyWifiConnectManager.setSecurity(wifiType);
        this.appContext.mMyWifiConnectManager.addListener(this.wifiEnableListener);
        return this.appContext.mMyWifiConnectManager.connectToHotspot();
    }


    public final class WifiStateReceiver extends BroadcastReceiver {
        public WifiStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            }

        }
    }
    /**
     * Holds the fragment through WeakReferenceHandler. When getRef yields null, the message is
     * dropped.
     */
    public static class MessageHandler extends WeakReferenceHandler<ChooseThirdHotspotFragment> {
        /**
         * The fragment is held through WeakReferenceHandler.
         */
        public MessageHandler(ChooseThirdHotspotFragment fragment) {
            super(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            // Messages go to handleStepMessage only while the fragment can still be reached.
            ChooseThirdHotspotFragment fragment = getRef();
            if (fragment == null) {
                return;
            }
            fragment.handleStepMessage(msg);
        }
    }
}
