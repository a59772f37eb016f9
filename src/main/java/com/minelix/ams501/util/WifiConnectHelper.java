/*
 * Polls the Wi-Fi connection state until the device is joined to the target network name. Each
 * observed state is reported to a callback, and the helper raises failure, timeout or
 * name-mismatch events. The constructor picks the mode: with a Handler, checkRunnable re-posts
 * itself on that handler; without one, connectLoop blocks the caller's thread with sleeps. Both
 * modes share disconnectCount, unmatchCount and reportIndex, which startWithDelay resets, and both
 * honor the suspended flag and the paused flag, driven by a bound Lifecycle. The target name and
 * callback are read on every pass, so they can be set or changed while checking runs.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.minelix.ams501.R;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class WifiConnectHelper {
    /**
     * isActive returning false ends checking. canRetry returning false ends it right after the
     * current state has been reported. The remaining methods receive reports and outcomes.
     */
    public interface WifiConnectCallback {
        boolean isActive();
        boolean canRetry();

        void onStateReport(int index, String text);

        void onFailed();

        void onTimeout();

        void onNameMismatch();

        void onConnected();
    }

    public int mode;//1-handler;2-thread/Sleep
    public ConnectivityManager connectivityManager;
    public WifiManager wifiManager;

    public WifiConnectCallback callback;
    public Context context;

    public Handler handler;

    /**
     * Handler mode: checks run as posted Runnables on the handler's thread, so start returns
     * immediately.
     */
    public WifiConnectHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        mode = 1;
        applySdkLimits();
    }

    /**
     * Loop mode: start blocks the calling thread until connectLoop breaks.
     */
    public WifiConnectHelper(Context context) {
        this.context = context;
        wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        mode = 2;
        applySdkLimits();
    }

    /**
     * Volatile because it is written from other threads and read by the polling pass.
     */
    public volatile boolean suspended = false;
    /**
     * Sequence number passed to onStateReport. It increases by one per report and is reset to 0 by
     * startWithDelay.
     */
    public int reportIndex = 0;

    /**
     * Each pass checks the exit and pause conditions, reads the state, reports it, and then acts
     * on it. The loop exits only when the callback is inactive, the target name is null, canRetry
     * is false, or the name matches. Timeout, failure and mismatch fire their callback and keep
     * polling.
     */
    public final void connectLoop() {
        // Only disconnectCount is reset here, so unmatchCount carries over from the last
        // startWithDelay.
        disconnectCount = 0;
        while (true) {
            if (callback != null && !callback.isActive()) {
                break;
            }
            if (suspended) {
                // Suspended or paused passes wait one second without reading the state or touching
                // any counter.
                sleep(1000);
                continue;
            }
            if (paused){
                AppLog.info(TAG, "fragment is paused");
                sleep(1000);
                continue;
            }
            if (StringUtils.isEqual(mTargetWifiName, null)) {
                AppLog.warn(TAG, "error: mTargetWifiName is null");
                break;
            }
            MyConnectState.State state = NetworkTools.getConnectState(connectivityManager, wifiManager);

            // A null state is reported with a fixed string from resources and retried after 500
            // ms, with no counter changed except reportIndex.
            if(state == null){
                AppLog.info(TAG, "state == null");
                String text = context.getString(R.string.not_get_connection_info);
                if(callback != null) {
                    callback.onStateReport(reportIndex, text);
                }
                reportIndex++;
                sleep(500);
                continue;
            }
            AppLog.debug(TAG, "state=" + state);
            String s = NetworkTools.getStateText(this.context, state);
            if(callback != null) {
                callback.onStateReport(reportIndex, s);
            }
            reportIndex++;

            // canRetry is checked after reporting, so the callback still sees the state of the
            // pass on which it stops.
            if(callback != null && !callback.canRetry()){
                break;
            }

            //处理wifi链接断开/扫描过程中
            if (state == MyConnectState.State.DISCONNECTED || state == MyConnectState.State.SCANNING) {
                // The counter is not reset by other states, only by a timeout, a match or a
                // mismatch report. The 21st counted pass fires onTimeout; with the usual 500 ms
                // waits that comes roughly ten seconds after the first one.
                disconnectCount++;
                if (disconnectCount > 20) {
                    disconnectCount = 0;
                    //超时
                    AppLog.debug(TAG, "timeout mDisconnectCount" + disconnectCount);
                    if(callback != null) {
                        callback.onTimeout();
                    }
                    sleep(1500);
                    continue;
                }
            } else if (state == MyConnectState.State.CONNECTED && wifiManager.getConnectionInfo() != null) {
                //处理wifi链接成功
                AppLog.debug(TAG, "mTargetWifiName=" + mTargetWifiName);
                AppLog.debug(TAG, "mWifiManager.getConnectionInfo().getSSID()=" + wifiManager.getConnectionInfo().getSSID());
                if (mTargetWifiName == null) {
                    if(callback != null) {
                        callback.onConnected();
                    }
                    continue;
                }
                // The three comparisons accept the SSID with or without surrounding quotes on
                // either side. For example, target Home with SSID "\"Home\"" matches the first
                // test, and target "\"Home\"" with SSID Home matches the third.
                String targetSSID = "\"" + mTargetWifiName + "\"";
                String targetSSID2 = "\"" + wifiManager.getConnectionInfo().getSSID()
                        + "\"";
                //wifi名称匹配

                if (targetSSID.equals(wifiManager.getConnectionInfo().getSSID())
                        || mTargetWifiName.equals(wifiManager.getConnectionInfo().getSSID())
                        || mTargetWifiName.equals(targetSSID2)) {
                    AppLog.debug(TAG, "wifi name match");
                    disconnectCount = 0;
                    if(callback != null) {
                        callback.onConnected();
                    }
                    break;
                } else {
                    // Below maxUnmatchCount a mismatch just waits one second. With the default of
                    // 3, the first two mismatched passes wait and the third fires onNameMismatch.
                    // unmatchCount is never reduced here, so every later mismatched pass fires it
                    // again.
                    unmatchCount++;
                    if (unmatchCount >= maxUnmatchCount) {
                        disconnectCount = 0;
                        sleep(700);
                        AppLog.debug(TAG, "WIFI名字不匹配");
                        AppLog.debug(TAG, "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                        if(callback != null) {
                            callback.onNameMismatch();
                        }
                        sleep(1500);
                        continue;
                    }
                    sleep(1000);
                    continue;
                }
            } else if (state == MyConnectState.State.FAILED || state == MyConnectState.State.INVALID
                    || state == MyConnectState.State.INACTIVE || state == MyConnectState.State.DORMANT) {
                //处理wifi连接失败
                AppLog.debug(TAG, "wifi DetailedState.FAILED");
                if(callback != null) {
                    callback.onFailed();
                }
                sleep(1500);
                continue;
            }
            // Any state not handled above is polled again after 500 ms.
            sleep(500);
        }
    }

    /**
     * Has an effect only in handler mode, where it drops both the queued check and any queued
     * mismatch report. In loop mode it does nothing.
     */
    public void stopCheck(){
        if(mode == 1){
            handler.removeCallbacks(checkRunnable);
            if(pendingRunnable != null){
                handler.removeCallbacks(pendingRunnable);
            }
        }
    }

    /**
     * Runs the same decisions as connectLoop, but each pass either re-posts itself with a delay or
     * returns without posting, which ends the chain until startWithDelay is called again. A null
     * state is not reported here. Timeout, failure and reaching the mismatch limit end the chain
     * instead of continuing.
     */
    public Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if(callback != null && !callback.isActive()){
                return;
            }
            if (suspended){
                handler.postDelayed(checkRunnable, 1000);
                return;
            }
            if(paused){
                AppLog.info(TAG, "fragment is paused");
                handler.postDelayed(checkRunnable, 1000);
                return;
            }

            if (StringUtils.isEqual(mTargetWifiName, null)) {
                AppLog.warn(TAG, "error: mTargetWifiName is null");
                return;
            }
            MyConnectState.State state = NetworkTools.getConnectState(connectivityManager, wifiManager);

            if(state == null){
                AppLog.debug(TAG, "state == null");
                handler.postDelayed(checkRunnable, 500);
                return;
            }
            AppLog.debug(TAG, "state=" + state);
            String s = NetworkTools.getStateText(context, state);
            if(callback != null) {
                callback.onStateReport(reportIndex, s);
            }
            reportIndex++;

            if(callback != null && !callback.canRetry()){
                return;
            }

            //处理wifi链接断开/扫描过程中
            if (state == MyConnectState.State.DISCONNECTED || state == MyConnectState.State.SCANNING) {
                disconnectCount++;
                // Unlike connectLoop, the counter is not reset on timeout here. Only a later
                // startWithDelay clears it.
                if (disconnectCount > 20) {
                    //超时
                    AppLog.debug(TAG, "timeout mDisconnectCount" + disconnectCount);
                    if(callback != null) {
                        callback.onTimeout();
                    }
                    return;
                }
            } else if (state == MyConnectState.State.CONNECTED && wifiManager.getConnectionInfo() != null
                    && wifiManager.getConnectionInfo().getIpAddress() != 0) {
                //处理wifi链接成功
                AppLog.debug(TAG, "mTargetWifiName=" + mTargetWifiName);
                AppLog.debug(TAG, "mWifiManager.getConnectionInfo().getSSID()=" + wifiManager.getConnectionInfo().getSSID());
                if (mTargetWifiName == null) {
                    if(callback == null) {
                        return;
                    }
                    callback.onConnected();
                    return;
                }
                String targetSSID = "\"" + mTargetWifiName + "\"";
                String targetSSID2 = "\"" + wifiManager.getConnectionInfo().getSSID()
                        + "\"";
                //wifi名称匹配
                if (targetSSID.equals(wifiManager.getConnectionInfo().getSSID())
                        || mTargetWifiName.equals(wifiManager.getConnectionInfo().getSSID())
                        || mTargetWifiName.equals(targetSSID2)) {
                    AppLog.debug(TAG, "wifi name match");
                    disconnectCount = 0;
                    if(callback == null) {
                        return;
                    }
                    callback.onConnected();
                    return;
                } else {
                    unmatchCount++;
                    if(unmatchCount >= maxUnmatchCount){
                        // The mismatch Runnable is created lazily and reused while still pending.
                        // It clears the field after firing. checkRunnable is not re-posted, so
                        // checking stops after this report.
                        if(pendingRunnable == null ){
                            pendingRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.debug(TAG, "WIFI名字不匹配");
                                    AppLog.debug(TAG, "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                                    if (callback != null) {
                                        callback.onNameMismatch();
                                    }
                                    pendingRunnable = null;
                                }
                            };
                        }

                        handler.postDelayed(pendingRunnable, 700);
                        return;
                    }else{
                        handler.postDelayed(checkRunnable, 1000);
                        return;
                    }
                }
            } else if (state == MyConnectState.State.FAILED || state == MyConnectState.State.INVALID
                    || state == MyConnectState.State.INACTIVE || state == MyConnectState.State.DORMANT) {
                //处理wifi连接失败
                AppLog.debug(TAG, "wifi DetailedState.FAILED");
                if(callback != null) {
                    callback.onFailed();
                }
                return;
            }
            handler.postDelayed(checkRunnable, 500);
        }
    };

    /**
     * Held so stopCheck can cancel a mismatch report that has not fired yet.
     */
    public Runnable pendingRunnable;
    public int disconnectCount = 0;
    public int unmatchCount = 0;

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public String mTargetWifiName;

    public void setTargetWifiName(String mTargetWifiName) {
        this.mTargetWifiName = mTargetWifiName;
    }

    /**
     * An interruption is swallowed, so the wait just ends early and the caller carries on.
     */
    public void sleep(int time){
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    public void start(){
        startWithDelay(500);
    }

    /**
     * Resets all three counters so each start counts from zero. The delay argument is used only in
     * handler mode; loop mode always waits 500 ms and then runs connectLoop on the caller's
     * thread.
     */
    public void startWithDelay(int delay){
        unmatchCount = 0;
        disconnectCount = 0;
        reportIndex = 0;
        if (mode == 1) {
            //执行handler
            handler.postDelayed(checkRunnable, delay);
        } else {
            sleep(500);
            //进入检测循环
            connectLoop();
        }
    }

    private static final String TAG = "WifiConnectHelper";

    public void setCallback(WifiConnectCallback callback) {
        this.callback = callback;
    }

    public Lifecycle lifecycle;
    public volatile boolean paused;
    /**
     * Passing the Lifecycle that is already bound does nothing, including ignoring the paused
     * argument. Otherwise the observer moves from the old Lifecycle to the new one, and the given
     * paused value holds until the next pause or resume event. Passing null only detaches.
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

    public int maxUnmatchCount = 3;
    public final void applySdkLimits(){
        // From Android Q onward a name mismatch must be seen 10 times instead of 3 before it is
        // reported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            maxUnmatchCount = 10;
        }
    }

    /**
     * Only pause and resume events change the flag; all other events are ignored.
     */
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
}
