/*
 * Keeps the device on a chosen Wi-Fi network. start creates a handler-mode WifiConnectHelper on
 * the main looper. Whenever that helper reports failure, timeout or a name mismatch, the agent
 * asks AppContext's connection manager to connect again with the stored name and password. When
 * that attempt returns a result of either kind, checking is restarted. After a successful match it
 * restarts one second later, so monitoring continues for as long as the subclass's
 * isConnectAllowed returns true.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

public abstract class WifiStableAgent {
    private static final String TAG = "WifiStableAgent";

    public Context context;
    public WifiManager wifiManager;
    public String targetWifiName;
    public String password;
    public WifiConnectHelper connectHelper;
    /**
     * Bound to the main looper, so the helper's checks and all of its callbacks run on the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public WifiStableAgent(Context context){
        this.context = context;
        wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    public abstract boolean isConnectAllowed();

    public boolean connectToWifi(String ssid, String password){
        // The security type is looked up from the latest scan results for this SSID. The listener
        // is registered before connectToHotspot so the result is delivered to connectListener. The
        // return value is the manager's immediate answer, not the final connection outcome.
        String security = NetworkTools.detectWifiType(ssid, wifiManager.getScanResults());
        AppContext instance = AppContext.getInstance();

        instance.mMyWifiConnectManager.setSsid(ssid);
        instance.mMyWifiConnectManager.setPassword(password);
        instance.mMyWifiConnectManager.setSecurity(security);
        instance.mMyWifiConnectManager.addListener(connectListener);
        return instance.mMyWifiConnectManager.connectToHotspot();
    }

    /**
     * Suspending makes the helper idle in one-second steps without reading the state. Before start
     * has created the helper this does nothing.
     */
    public void pauseChecking(){
        if(connectHelper != null) {
            connectHelper.setSuspended(true);
        }
    }

    public void resumeChecking(){
        if(connectHelper != null) {
            connectHelper.setSuspended(false);
        }
    }

    public Lifecycle lifecycle;
    public boolean paused;
    /**
     * The paused value stored here is passed on only when start first creates the helper.
     */
    public void bindLifecycle(Lifecycle lifecycle, boolean paused){
        if(this.lifecycle == lifecycle){
            return;
        }
        this.paused = paused;
        if(this.lifecycle != null){
            this.lifecycle.removeObserver(lifecycleObserver);
        }

        this.lifecycle = lifecycle;
        if(this.lifecycle != null) {
            this.lifecycle.addObserver(lifecycleObserver);
        }
    }

    public LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                paused = true;
                AppLog.info(TAG,"fragment is ON_PAUSE");
            } else if (event == Lifecycle.Event.ON_RESUME) {
                paused = false;
                AppLog.info(TAG,"fragment is ON_RESUME");
            }
        }
    };

    public void setTargetWifiName(String s) {
        this.targetWifiName = s;
        // Forwarded so that a running check compares against the new name on its next pass.
        if(connectHelper != null) {
            connectHelper.setTargetWifiName(s);
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The helper is created only once, and the lifecycle, paused state and target name are copied
     * into it then. Later bindLifecycle calls on this agent don't reach it; setTargetWifiName does.
     */
    public void start(){
        if(connectHelper == null){
            connectHelper = new WifiConnectHelper(context, handler);
            connectHelper.bindLifecycle(this.lifecycle, paused);
            connectHelper.setTargetWifiName(targetWifiName);
            // canRetry always allows another pass, and state reports are ignored.
            connectHelper.setCallback(new WifiConnectHelper.WifiConnectCallback() {
                @Override
                public boolean canRetry() {
                    return true;
                }

                @Override
                public void onStateReport(int index, String text) {
                }

                @Override
                public void onFailed() {
                    // Failure, timeout and mismatch each end the helper's check chain, so a new
                    // connect attempt is made. Checking resumes through connectListener once that
                    // attempt returns a result.
                    connectToWifi(targetWifiName, password);
                }

                @Override
                public void onConnected() {
                    // Re-arms the check after a successful match, so the connection keeps being
                    // watched.
                    connectHelper.startWithDelay(1000);
                }

                @Override
                public void onTimeout() {
                    connectToWifi(targetWifiName, password);
                }

                @Override
                public void onNameMismatch() {
                    connectToWifi(targetWifiName, password);
                }

                @Override
                public boolean isActive() {
                    // Once the subclass returns false, the next check pass stops without
                    // re-posting.
                    return isConnectAllowed();
                }
            });
        }
        connectHelper.start();
    }

    public void stop(){
        if(connectHelper != null) {
            // Cancels only the queued checks. A connect attempt already in progress still restarts
            // checking through connectListener when its result arrives.
            connectHelper.stopCheck();
        }
    }

    public WifiConnectManager.ConnectionListener connectListener = new WifiConnectManager.ConnectionListener() {
        @Override
        public void onConnectResult(boolean success) {
            // Checking restarts whether or not the attempt succeeded. The listener then
            // unregisters itself, so each connectToWifi call leads to at most one restart through
            // it.
            connectHelper.start();
            AppContext.getInstance().mMyWifiConnectManager.removeListener(connectListener);
        }
    };
}
