/*
 * Checks where the device's own uplink goes and moves the phone onto that network. When the view
 * is created, a WifiStableAgent holds the phone on the device's Wi-Fi. After 100 ms the fragment
 * asks the device for its info and then for its connection status, retrying failures every 2 s. A
 * "connected" reply with an SSID stops the agent and joins that network through the shared
 * mMyWifiConnectManager, and wifiCallback then starts a WifiConnectHelper to confirm the link
 * before opening WaitForDeviceConnectInActivity. Other outcomes open ChooseHotspotTypeActivity.
 * Every async callback first checks isQueryCancelled, and releaseResources nulls handler to mark
 * teardown.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.ChooseHotspotTypeActivity;
import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.ams501.util.NetworkTools;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.ams501.util.WifiConnectManager;
import com.minelix.ams501.util.WifiStableAgent;
import com.minelix.ams501lib.communicate.data.DeviceConnectionInfo;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceRequest;

import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueRunnable;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询设备的上连信息，并让手机切换到设备所连的无线网络
 */
public class QueryDeviceConnectionFragment extends BaseSupportFragment {
    /**
     * When true, handleConnectionInfo replaces the reported status with disconnected plus fixed
     * credentials, so the flow always ends at the hotspot choice screen.
     */
    public boolean useTestDevice =false;
    public  WifiStableAgent stableAgent;
    /**
     * Counts consecutive "connecting" replies from the device. It is reset after a successful
     * device-info query, and at 15 the fragment stops polling.
     */
    public  int connectingTimeout=0;
    /**
     * Set back to zero on each successful connect result.
     */
    public int retryCount;
    /**
     * Failure budget shared by both device queries. Each failure decrements it, and a retry is
     * scheduled only while it is above zero. It also drives the dot count 3 - n%3: here n%3 is 2,
     * which gives 1 dot, one failure later it gives 2 dots, and the reset value MAX_VALUE-1 gives
     * 3 dots.
     */
    public int queryRetriesLeft=Integer.MAX_VALUE-2;
    public ImageView busyImage ;

    @Override
    public String getFragmentName() {
        return "QueryDeviceConnectionFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_query_device_connection_info;
    }

    /**
     * Runs the whole start sequence each time the view is created. cancelled and handler are
     * restored here because cancelQuery or releaseResources may have set or nulled them for an
     * earlier view.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        cancelled = false;
        if(handler==null){
            handler=new Handler();
        }
        setCurrentTab(R.drawable.bng_device_list);

        Context context = this.getActivity().getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         ConnectivityManager conManager = (ConnectivityManager)this.getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

         MainApplication application= (MainApplication) this.getActivity().getApplication();
        debugLogger=new ToastHelper(this.getActivity(),handler);
        initViews(view);

        // The agent keeps the phone on the device's hotspot while the queries run, and it may
        // reconnect only while the view is alive.
        stableAgent=new WifiStableAgent(this.getActivity()){
            @Override
            public boolean isConnectAllowed() {
                return !isViewDestroyed();
            }
        };
        stableAgent.bindLifecycle(getLifecycle(),paused);
        stableAgent.setTargetWifiName(appContext.mDeviceWifiName);
        stableAgent.setPassword("12345678");
        stableAgent.start();

        // The 100 ms delay lets the view and agent settle first. The cancel check covers a view
        // that is torn down before the query starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isQueryCancelled()){
                    return;
                }
                queryDeviceInfo();
            }
        },100);

         // Records when the scan was requested, so that isActive can rate-limit its scan-result
         // checks to one every 3 s.
         wifiManager.startScan();
         lastScanTime=System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the shared appContext state that onSaveInstanceState stored, so the query
        // parameters survive process recreation.
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    public TextView statusText;
    public ToastHelper debugLogger;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The agent stops checking while the fragment is in the background and restarts in
        // onResume.
        stableAgent.pauseChecking();
    }

    @Override
    public void onResume() {
        super.onResume();
        stableAgent.resumeChecking();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        appContext.onSaveInstanceState(outState);
    }

    /**
     * handler doubles as the "not yet released" marker, so a second call (for example cancelQuery
     * followed by onDestroyView) returns at once. The listener is removed because the connect
     * manager lives in appContext and outlives this fragment.
     */
    public void releaseResources(){
        if(handler==null){
            return;
        }
        appContext.mMyWifiConnectManager.removeListener(wifiCallback);
        if(connectHelper!=null){
            connectHelper.stopCheck();
        }
        stableAgent.stop();
        handler=null;
    }

    public WifiManager wifiManager;

    public WifiConnectHelper connectHelper;
    /**
     * Created with the fragment. releaseResources sets it to null, and onViewCreated recreates it.
     */
    public Handler handler=new Handler();




    /**
     * Looks up the security type of ssid in the latest scan results and loads ssid, password and
     * type into the shared manager. It then registers wifiCallback and returns connectToHotspot's
     * result; wifiCallback reports the outcome.
     */
    public boolean connectWifi(String ssid,String password){
        String secuWifi = NetworkTools.detectWifiType(ssid, wifiManager.getScanResults());
        appContext.mMyWifiConnectManager.setSsid(ssid);
        appContext.mMyWifiConnectManager.setPassword(password);
        appContext.mMyWifiConnectManager.setSecurity(secuWifi);
        appContext.mMyWifiConnectManager.addListener(wifiCallback);
        return appContext.mMyWifiConnectManager.connectToHotspot();

    }

    /**
     * On failure it retries the same SSID and password from the manager after 1 s. On success it
     * copies the credentials and security type into appContext, marks the connection type as 2,
     * and starts the helper that confirms the phone really sits on the target network.
     */
    public WifiConnectManager.ConnectionListener wifiCallback=new WifiConnectManager.ConnectionListener() {

        @Override
        public void onConnectResult(boolean result) {
            if(isQueryCancelled()){
                return;
            }
            wifiConnected=result;
            showBusyAnimation();
            if(!result){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isQueryCancelled()){
                            return;
                        }
                        connectWifi(appContext.mMyWifiConnectManager.getSsid(),appContext.mMyWifiConnectManager.getPassword());
                    }
                },1000);

            }
            if(result){
                retryCount=0;
                appContext.mStrWifiName=appContext.mMyWifiConnectManager.getSsid();
                appContext.mStrWifiPassword=appContext.mMyWifiConnectManager.getPassword();
                appContext.mStrWifiType=appContext.mMyWifiConnectManager.getSecurity();

                AppLog.info("QueryDeviceConnect", "queryDevice mStrWifiName=" + appContext.mStrWifiName);
                appContext.mConnectDeviceType = 2;
                showBusyAnimation();
                // The helper is built and configured only on the first successful connect. Later
                // successes, such as those that follow a name mismatch, reuse it and only call
                // start again.
                if(connectHelper==null){
                    connectHelper = new WifiConnectHelper(getActivity(), handler);
                    connectHelper.bindLifecycle(getLifecycle(),paused);
                    connectHelper.setTargetWifiName(appContext.mMyWifiConnectManager.getSsid());
                    connectHelper.setCallback(new WifiConnectHelper.WifiConnectCallback() {
                        @Override
                        public boolean isActive() {
                            // Returns false only after the target has vanished, which also leaves
                            // the screen. It checks at most once every 3 s: with lastScanTime
                            // 10000, a call at 12500 returns true without checking, and one at
                            // 13001 checks. Scan SSIDs may be quoted, so both forms are compared.
                            // An empty or null scan list counts as active and triggers no new
                            // scan.
                            long current=System.currentTimeMillis();
                            if(current>lastScanTime+3000) {
                                List<ScanResult> scanResultList = wifiManager.getScanResults();
                                AppLog.debug("QueryDeviceConnect", "scanResultList=" + scanResultList);
                                if (scanResultList != null && scanResultList.size() > 0) {
                                    boolean find = false;
                                    for (int i = 0; i < scanResultList.size(); i++) {
                                        if (("\"" + appContext.mMyWifiConnectManager.getSsid() + "\"").equals(scanResultList.get(i).SSID) ||
                                                appContext.mMyWifiConnectManager.getSsid().equals(scanResultList.get(i).SSID)
                                                ) {
                                            find = true;
                                            break;
                                        }
                                    }
                                    if (!find) {
                                        AppLog.info("QueryDeviceConnect", "target wifi not exist," + "SSID=" + appContext.mMyWifiConnectManager.getSsid());
                                        navigateToHotspotChoice();
                                        return false;
                                    }
                                    wifiManager.startScan();
                                    lastScanTime=System.currentTimeMillis();
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean canRetry() {
                            return !isViewDestroyed();
                        }

                        // The 2 s wait comes before leaving the screen, and the view check inside
                        // skips navigation if the fragment has been destroyed in the meantime.
                        @Override
                        public void onConnected() {
                            AppLog.info("QueryDeviceConnect", "wifi name match");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(isViewDestroyed()){
                                        return;
                                    }
                                    hideBusyAnimation();
                                    navigateToWaitForDevice();
                                }
                            }, 2000);
                        }

                        // The phone joined some other network, so the stored target is requested
                        // again.
                        @Override
                        public void onNameMismatch() {
                            setStatusText(appContext.getString(R.string.wifi_name_not_match_reconnect));
                            AppLog.info("QueryDeviceConnect", "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                            connectWifi(appContext.mMyWifiConnectManager.getSsid(),appContext.mMyWifiConnectManager.getPassword());
                        }

                        // Each failure or timeout issues a fresh connect request with the same
                        // stored credentials.
                        @Override
                        public void onTimeout() {
                            setStatusText(appContext.getString(R.string.timeout_reconnect));
                            connectWifi(appContext.mMyWifiConnectManager.getSsid(),appContext.mMyWifiConnectManager.getPassword());
                        }

                        @Override
                        public void onFailed() {
                            setStatusText(appContext.getString(R.string.fail_reconnect));
                            connectWifi(appContext.mMyWifiConnectManager.getSsid(),appContext.mMyWifiConnectManager.getPassword());
                        }

                        // Shows 0 to 2 trailing dots as the helper's counter advances; for
                        // example, a counter of 5 gives 5%3 = 2 dots.
                        @Override
                        public void onStateReport(int counter, String reason) {
                            String text = appContext.getString(R.string.connecting_hotspot);
                            int remain = counter % 3;
                            for (int i = 0; i < remain; i++) {
                                text += ".";
                            }
                            setStatusText(text);
                        }
                    });
                }
                    connectHelper.start();
            }
        }

    };

    public boolean wifiConnected;
    public boolean cancelled=false;

    /**
     * Every delayed or async step checks this, so nothing runs after cancelQuery or view
     * destruction.
     */
    public boolean isQueryCancelled(){
        return isViewDestroyed()||cancelled;
    }



    /**
     * Requests device info from the configured address, port and timeout with an empty options
     * map. On success it stores the result both here and in the AppContext singleton and moves on
     * to the connection query.
     */
    public void queryDeviceInfo(){
        String text1= appContext.getString(R.string.getting_device_infomation);
        int remain=3-queryRetriesLeft%3;
        for(int i=0;i<remain;i++){
            text1+=".";
        }
        setStatusText(text1);
        HashMap<String,Object> config=new HashMap<>();
        DeviceClient.getDeviceInfo(new DeviceRequest(appContext.mQueryIpAddr,appContext.mQueryPort,appContext.mQueryTimeout),
                config,new DeviceCallback<DeviceInfo2>(){
            @Override
            public void onSuccess(DeviceInfo2 res) {
                if(isQueryCancelled()){
                    return;
                }
                deviceInfo=res;
                AppContext.getInstance().mDeviceInfo2 = deviceInfo;
                AppLog.info("QueryDeviceConnect", "query device mac=" + deviceInfo.macaddr);

                // The connection query starts before the budget is reset, so its first status text
                // still uses the old dot count.
                queryConnectionInfo();
                queryRetriesLeft=Integer.MAX_VALUE-1;
                connectingTimeout = 0;
            }

            @Override
            public void onFailure(int errno, String errstr) {
                if(isQueryCancelled()){
                    return;
                }
                String text1= appContext.getString(R.string.getting_device_infomation);
                text1+="......";
                setStatusText(text1);
                AppLog.info("QueryDeviceConnect", "query error=" + errstr);
                // The budget is decremented even when no retry is scheduled, so it can go negative
                // once it is used up.
                if(queryRetriesLeft>0){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isQueryCancelled()){
                                return;
                            }
                            queryDeviceInfo();
                        }
                    },2000);
                }
                queryRetriesLeft--;
            }
        });
    }
    public long lastScanTime=0;

    /**
     * Posts the update through handler, so the TextView is changed on the thread that created
     * handler, even when the call comes from a network callback. ValueRunnable carries the text
     * into run.
     */
    public void setStatusText(String text){
        handler.post(new ValueRunnable(text){
            @Override
            public void run() {
                String text=(String) value;
                statusText.setText(text);
            }
        });
    }
    /**
     * Loads a fresh animation instance on each call and restarts it on the busy image.
     */
    public void showBusyAnimation(){
        Animation mAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.loading_animation);
        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(mAnimation);
    }
    public void hideBusyAnimation(){
        busyImage.clearAnimation();
        busyImage.setVisibility(View.INVISIBLE);
    }
    /**
     * The flag makes any pending callbacks return early, and releaseResources then tears down the
     * agent, helper and listener.
     */
    public void cancelQuery(){
        this.cancelled =true;
        hideBusyAnimation();
        releaseResources();
    }

    /**
     * Holds an empty instance until queryDeviceInfo succeeds.
     */
    public DeviceInfo2 deviceInfo=new DeviceInfo2();
    /**
     * Second query stage, using the same address, port, timeout and shared retry budget as
     * queryDeviceInfo. A success hands the reply to handleConnectionInfo, and a failure re-runs
     * this stage alone after 2 s.
     */
    public void queryConnectionInfo(){

        String text1= appContext.getString(R.string.getting_device_connection_infomation);
        int remain=3-queryRetriesLeft%3;
        for(int i=0;i<remain;i++){
            text1+=".";
        }
        setStatusText(text1);
        HashMap<String,Object> config=new HashMap<>();
        DeviceClient.getConnection(new DeviceRequest(appContext.mQueryIpAddr,appContext.mQueryPort,appContext.mQueryTimeout)
                , config, new DeviceCallback<DeviceConnectionInfo>(){
            @Override
            public void onSuccess(DeviceConnectionInfo res) {
                if(isQueryCancelled()){
                    return;
                }
                // In test mode the toast also shows the password, which the log line below leaves
                // out.
                if(appContext.mIsTest){
                    debugLogger.showToast("get connection info ok\nstatus="+res.connectStatus+",ssid="+res.ssid+",password="+res.password);
                }

                AppLog.info("QueryDeviceConnect", "get connection info ok\nstatus="+res.connectStatus+",ssid="+res.ssid);
                handleConnectionInfo(res);
            }

            @Override
            public void onFailure(int errno, String errstr) {
                if(isQueryCancelled()){
                    return;
                }
                String text1= appContext.getString(R.string.getting_device_connection_infomation);
                text1+="......";
                setStatusText(text1);
                if(queryRetriesLeft>0){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isQueryCancelled()){
                                return;
                            }
                            queryConnectionInfo();
                        }
                    },2000);
                }
                queryRetriesLeft--;
            }
        });
    }



    /**
     * Decides the next step from the device's uplink status. Connected with an SSID: the agent
     * stops, so it no longer pulls the phone back to the device Wi-Fi, and the phone joins that
     * SSID. Connecting: polls again after 2 s. Any other status, including connected without an
     * SSID, falls through to the hotspot choice screen.
     */
    public void handleConnectionInfo(DeviceConnectionInfo info){
        boolean directConnect=false;
        boolean keepTrying=false;
        if(useTestDevice){
            info.connectStatus=DeviceConnectionInfo.CONNECT_STATUS.disconnected;
            info.ssid="RD92";
            info.password="11111111";
        }
        if(info.connectStatus== DeviceConnectionInfo.CONNECT_STATUS.connected){
            AppLog.info("QueryDeviceConnect", "设备状态：已连接上");
            if(!StringUtils.isEmpty(info.ssid)){
                // The agent must stop before switching; otherwise it would keep reconnecting to
                // the device's own network.
                stableAgent.stop();
                connectWifi(info.ssid,info.password);
                directConnect=true;
            }else{
                if(StringUtils.isEmpty(info.ssid)){
                    setStatusText(appContext.getString(R.string.error)+"："+appContext.getString(R.string.wifi_name_is_empty));
                }else if(StringUtils.isEmpty(info.password)){
                    setStatusText(appContext.getString(R.string.error)+"："+appContext.getString(R.string.wifi_password_is_empty));
                }
            }

        }else if(info.connectStatus== DeviceConnectionInfo.CONNECT_STATUS.disconnected){
            AppLog.info("QueryDeviceConnect", "设备状态：无连接");

        }else if(info.connectStatus== DeviceConnectionInfo.CONNECT_STATUS.connecting){
            AppLog.info("QueryDeviceConnect", "设备状态：正在连接中...");
            keepTrying=true;
            connectingTimeout++;
            AppLog.info("QueryDeviceConnect", "mQueryConnectingTimeout=" + connectingTimeout);
        }else{
            AppLog.info("QueryDeviceConnect", "设备状态：未知");
        }
        if(!directConnect){
            // The 15th consecutive "connecting" reply raises the count to 15, which ends polling.
            // The timeout text is then shown and navigation follows, after about 15 rounds of 2 s
            // plus request time.
            if(keepTrying&&connectingTimeout<15){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isQueryCancelled()){
                            return;
                        }
                        queryConnectionInfo();
                    }
                },2000);
            }else{
                if(connectingTimeout>=15){
                    setStatusText(appContext.getString(R.string.query_timeout));
                }
                navigateToHotspotChoice();
            }
        }
    }

    /**
     * Stops the connect helper, starts the hotspot-type chooser and finishes the host activity. A
     * JSONException from the first-config lookup is only printed, so navigation always goes ahead.
     */
    public void navigateToHotspotChoice(){
        if(connectHelper!=null){
            connectHelper.stopCheck();
        }
        if(!StringUtils.isEmpty(appContext.mStrDeviceName)){
            JSONObject info= settings.getFirstConfigNetwork();
            try {
                info.getBoolean(appContext.mStrDeviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.info("QueryDeviceConnect", "onQueryTimeout startActivity");
        Intent intent=new Intent();
        intent.setClass(this.getActivity(), ChooseHotspotTypeActivity.class);
        this.getActivity().startActivity(intent);
        this.getActivity().finish();
    }
    /**
     * Unhooks the listener and helper before leaving, so a late connect result cannot touch this
     * fragment. It then sets the wait screen's operation flag to 4 and clears direct-connect mode,
     * because the phone is now on the device's upstream network.
     */
    public void navigateToWaitForDevice(){
        appContext.mMyWifiConnectManager.removeListener(wifiCallback);
        if(connectHelper!=null){
            connectHelper.stopCheck();
        }
        AppLog.info("QueryDeviceConnect", "onConnectedToThirdHotspot startActivity");
        appContext.mWaitForDeviceConnectInOperationFlag=4;
        appContext.setDirectConnectToDevice(false);
        AppLog.info("QueryDeviceConnect", "query device connection mIsDirectConnectToDevice=" + appContext.mIsDirectConnectToDevice);
        Intent intent=new Intent();
        intent.setClass(getActivity(), WaitForDeviceConnectInActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Binds the status text and busy image that setStatusText and the animation methods use. These
     * methods assume this has already run.
     */
    public void initViews(View view){
        AppLog.info("QueryDeviceConnect", "initViews");
        statusText=view.findViewById(R.id.text_status);
        busyImage=view.findViewById(R.id.img_busy);
    }
}
