/*
 * Polls the device's Wi-Fi connection state until it is connected to a target network name, and
 * reports each reading and the final outcome through a callback. The two-argument constructor sets
 * mode 1, where a runnable on the given Handler checks once and then reposts itself. The
 * one-argument constructor sets mode 2, where startChecking runs a blocking loop on the calling
 * thread. Both paths share counters for status readings, disconnected readings and name
 * mismatches, and startChecking resets them before each run. While the waiting flag or the
 * lifecycle-driven paused flag is set, polling idles at one-second steps without reading the
 * state, so the callback and target name should be set before starting.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.minelix.ams501.R;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class WifiConnectStatusHelper {
    private static final String TAG = "WifiConnectHelper";
    /**
     * Callbacks run on the handler's thread in mode 1 and on the thread that called startChecking
     * in mode 2. In mode 1, a match, a failure, a name mismatch at the limit or a disconnect
     * timeout each end the run. In mode 2, only a match with a non-null target ends the loop.
     */
    public interface WifiConnectCallback {
        // return false to stop checking
        boolean shouldContinue();
        /**
         * index counts the readings since the last startChecking, starting at 0, so a listener can
         * number or order the status lines.
         */
        void onStatusChanged(int index, String status);

        // return true if yes
        // return false if no(exit)
        boolean shouldHandleState();

        // wifi 名字匹配
        void onWifiMatched();
        /**
         * Sent for FAILED, INVALID, INACTIVE or DORMANT readings. Mode 2 keeps polling and repeats
         * it about every 1.5 s plus reading time while the state persists.
         */
        void onWifiFailed(); // wifi关闭
        /**
         * Sent once unmatchCount reaches unmatchLimit on connected readings. Mode 1 delivers it
         * 700 ms after the limit is hit.
         */
        void onWifiNameUnmatch(); // 名字不匹配

        /**
         * Fires on the 21st DISCONNECTED or SCANNING reading since the counter was last cleared,
         * which happens at start or on a match. Mode 1 then stops, while mode 2 clears the counter
         * and keeps polling.
         */
        void onDisconnectTimeout(); // WiFi已断开，请重新选择WiFi
    }
    public Context context;
    /**
     * Fixed by the constructor that was used; startChecking and cancelChecks branch on it.
     */
    public int mode; // 1 use handler, 2 use thread
    /**
     * Stays null in mode 2 because the one-argument constructor never assigns it.
     */
    public Handler handler;
    /**
     * One polling step. Each pass either reposts itself with a delay or ends the run by returning
     * or by invoking a final callback.
     */
    public Runnable retryRunnable;
    /**
     * Created lazily and cleared by its own run, so a later limit hit builds a fresh one;
     * cancelChecks removes it while it is still pending.
     */
    public Runnable unmatchRunnable;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public String targetWifiName;
    public WifiConnectCallback callback;
    /**
     * Incremented after every reported status and reset to 0 by startChecking.
     */
    public int statusIndex = 0;
    /**
     * Counts DISCONNECTED/SCANNING readings since start or the last match, not only consecutive
     * ones, because other states leave it untouched.
     */
    public int disconnectCount = 0;
    public final int maxDisconnectCount = 20;
    /**
     * Set through setWaiting. While it is true, no state is read and no counter changes.
     */
    public boolean waiting = false;
    /**
     * Counts mismatched connected readings. It is never cleared on a match, only by startChecking.
     */
    public int unmatchCount = 0;
    public final int retryLimit = 3;
    public final int maxAttempts = 10;
    /**
     * Stays at 3 below Android 10; adjustRetryLimit raises it to maxAttempts (10) from Android 10
     * on.
     */
    public int unmatchLimit = 3;
    public Lifecycle lifecycle;
    public boolean paused = false;
    /**
     * Only ON_PAUSE and ON_RESUME change paused; every other event leaves it as it was.
     */
    public LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                paused = true;
                AppLog.debug(TAG, "fragment is ON_PAUSE");
            } else if (event == Lifecycle.Event.ON_RESUME) {
                paused = false;
                AppLog.debug(TAG, "fragment is ON_RESUME");
            }
        }
    };
    /**
     * Every check runs on this handler, so callbacks arrive on its looper thread.
     */
    public WifiConnectStatusHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mode = 1;

        // Runs before any check can be posted, so the mismatch limit is settled first.
        adjustRetryLimit();

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // This test comes before the waiting and paused tests, so returning false ends the
                // run even while idling; nothing is reposted.
                if(callback != null && !callback.shouldContinue()) {
                    // exit
                } else if (waiting) {
                    // waiting user
                    handler.postDelayed(retryRunnable, 1000);
                } else if (paused) {
                    AppLog.debug(TAG, "fragment is paused");
                    handler.postDelayed(retryRunnable, 1000);
                } else {
                    // With no usable target the run ends here, with a log line and no callback.
                    if (StringUtils.isEqual(targetWifiName, null)) {
                        AppLog.error(TAG, "error: mTargetWifiName is null");
                        return;
                    }
                    MyConnectState.State state = NetworkTools.getConnectState(connectivityManager, wifiManager);
                    // A null reading is retried after 500 ms without reporting a status or
                    // advancing statusIndex.
                    if (state == null) {
                        AppLog.info(TAG, "state == null");
                        handler.postDelayed(retryRunnable, 500);
                    } else {
                        AppLog.info(TAG, "state=" + state);
                        String statusStr;
                        statusStr = NetworkTools.getStateText(context, state);

                        if(callback != null) {
                            callback.onStatusChanged(statusIndex, statusStr);
                        }

                        statusIndex++;

                        // A false answer stops the run right after this reading is reported,
                        // before any counting or matching.
                        if(callback != null && !callback.shouldHandleState()) {
                            // 直接退出
                            return;
                        }

                        // Below the limit the reading falls through to the final else and is
                        // retried after 500 ms. For example, 21 such readings 500 ms apart take
                        // about 10.5 s before the timeout.
                        if (state == MyConnectState.State.DISCONNECTED || state == MyConnectState.State.SCANNING) {
                            disconnectCount++;
                            if (disconnectCount > maxDisconnectCount) {
                                AppLog.info(TAG, "timeout mDisconnectCount" + disconnectCount);
                                if(callback != null) {
                                    callback.onDisconnectTimeout();
                                }
                                return;
                            }
                        }

                        // A connection also needs a non-zero IP address; CONNECTED with IP 0 falls
                        // to the final else and is retried.
                        if (state == MyConnectState.State.CONNECTED
                                && wifiManager.getConnectionInfo() != null
                                && wifiManager.getConnectionInfo().getIpAddress() != 0) {
                            AppLog.info(TAG, "mTargetWifiName=" + targetWifiName);
                            AppLog.info(TAG, "mWifiManager.getConnectionInfo().getSSID()="+ wifiManager.getConnectionInfo().getSSID());
                            if (targetWifiName != null) {
                                // Android's getSSID usually returns the name wrapped in double
                                // quotes. The three tests accept a bare target against a quoted
                                // SSID, an exact match, or a quoted target against a bare SSID.
                                // Example: target MyNet and SSID "MyNet" with quotes match through
                                // name1.
                                String name1 = '"' + targetWifiName + '"';
                                String name2 = '"' + wifiManager.getConnectionInfo().getSSID() + '"';
                                if (name1.equals(wifiManager.getConnectionInfo().getSSID())
                                        || targetWifiName.equals(wifiManager.getConnectionInfo().getSSID())
                                        || targetWifiName.equals(name2)) {
                                    AppLog.info(TAG, "wifi name match");
                                    // A match ends the run because nothing is reposted; clearing
                                    // the counter keeps an old disconnect tally from carrying into
                                    // a later run on this object.
                                    disconnectCount = 0;
                                    if(callback != null) {
                                        callback.onWifiMatched();
                                    }
                                } else { //wifi名字不匹配
                                    // Below the limit the check is retried after 1 s. At the limit
                                    // the unmatch runnable is posted instead of a retry, so the
                                    // run ends after reporting. With the default limit of 3 that
                                    // happens on the third mismatched reading, and on Android 10+
                                    // on the tenth.
                                    unmatchCount++;
                                    if(unmatchCount >= unmatchLimit) {
                                        // Reuses a still-pending instance, so a second limit hit
                                        // before it runs reposts the same object.
                                        if(unmatchRunnable == null) {
                                            unmatchRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppLog.info(TAG, "WIFI名字不匹配");
                                                    AppLog.info(TAG, "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                                                    if (callback != null) {
                                                        callback.onWifiNameUnmatch();
                                                    }
                                                    // Cleared so that cancelChecks skips it and a later
                                                    // limit hit creates a new one.
                                                    unmatchRunnable = null;
                                                }
                                            };
                                        }
                                        handler.postDelayed(unmatchRunnable, 700);
                                    } else {
                                        handler.postDelayed(retryRunnable, 1000);
                                    }
                                }
                            } else {
                                // With no target name, any connected network counts as a match.
                                if(callback != null) {
                                    callback.onWifiMatched();
                                }
                            }
                        } else if (state == MyConnectState.State.FAILED
                                || state == MyConnectState.State.INVALID
                                || state == MyConnectState.State.INACTIVE
                                || state == MyConnectState.State.DORMANT
                        ) {
                            // These failure states end the run; nothing is reposted.
                            AppLog.info(TAG, "wifi DetailedState.FAILED");
                            if(callback != null) {
                                callback.onWifiFailed();
                            }
                        } else {
                            // Covers every other state, including CONNECTED without an IP and
                            // DISCONNECTED/SCANNING below the limit.
                            handler.postDelayed(retryRunnable, 500);
                        }
                    }
                }
            }
        };

    }

    /**
     * Leaves the handler unset and selects mode 2, so startChecking runs checkConnectState on the
     * caller's thread instead of posting retryRunnable.
     */
    public WifiConnectStatusHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mode = 2;

        adjustRetryLimit();

        // Mirrors the mode-1 runnable step for step.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if(callback != null && !callback.shouldContinue()) {
                    // exit
                } else if (waiting) {
                    // waiting user
                    handler.postDelayed(retryRunnable, 1000);
                } else if (paused) {
                    AppLog.debug(TAG, "fragment is paused");
                    handler.postDelayed(retryRunnable, 1000);
                } else {
                    if (StringUtils.isEqual(targetWifiName, null)) {
                        AppLog.error(TAG, "error: mTargetWifiName is null");
                        return;
                    }
                    MyConnectState.State state = NetworkTools.getConnectState(connectivityManager, wifiManager);
                    if (state == null) {
                        AppLog.info(TAG, "state == null");
                        handler.postDelayed(retryRunnable, 500);
                    } else {
                        AppLog.info(TAG, "state=" + state);
                        String statusStr;
                        statusStr = NetworkTools.getStateText(context, state);

                        if(callback != null) {
                            callback.onStatusChanged(statusIndex, statusStr);
                        }

                        statusIndex++;

                        if(callback != null && !callback.shouldHandleState()) {
                            // 直接退出
                            return;
                        }

                        if (state == MyConnectState.State.DISCONNECTED || state == MyConnectState.State.SCANNING) {
                            disconnectCount++;
                            if (disconnectCount > maxDisconnectCount) {
                                AppLog.info(TAG, "timeout mDisconnectCount" + disconnectCount);
                                if(callback != null) {
                                    callback.onDisconnectTimeout();
                                }
                                return;
                            }
                        }

                        if (state == MyConnectState.State.CONNECTED
                                && wifiManager.getConnectionInfo() != null
                                && wifiManager.getConnectionInfo().getIpAddress() != 0) {
                            AppLog.info(TAG, "mTargetWifiName=" + targetWifiName);
                            AppLog.info(TAG, "mWifiManager.getConnectionInfo().getSSID()="+ wifiManager.getConnectionInfo().getSSID());
                            if (targetWifiName != null) {
                                String name1 = '"' + targetWifiName + '"';
                                String name2 = '"' + wifiManager.getConnectionInfo().getSSID() + '"';
                                if (name1.equals(wifiManager.getConnectionInfo().getSSID())
                                        || targetWifiName.equals(wifiManager.getConnectionInfo().getSSID())
                                        || targetWifiName.equals(name2)) {
                                    AppLog.info(TAG, "wifi name match");
                                    disconnectCount = 0;
                                    if(callback != null) {
                                        callback.onWifiMatched();
                                    }
                                } else { //wifi名字不匹配
                                    unmatchCount++;
                                    if(unmatchCount >= unmatchLimit) {
                                        if(unmatchRunnable == null) {
                                            unmatchRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppLog.info(TAG, "WIFI名字不匹配");
                                                    AppLog.info(TAG, "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                                                    if (callback != null) {
                                                        callback.onWifiNameUnmatch();
                                                    }
                                                    unmatchRunnable = null;
                                                }
                                            };
                                        }
                                        handler.postDelayed(unmatchRunnable, 700);
                                    } else {
                                        handler.postDelayed(retryRunnable, 1000);
                                    }
                                }
                            } else {
                                if(callback != null) {
                                    callback.onWifiMatched();
                                }
                            }
                        } else if (state == MyConnectState.State.FAILED
                                || state == MyConnectState.State.INVALID
                                || state == MyConnectState.State.INACTIVE
                                || state == MyConnectState.State.DORMANT
                        ) {
                            AppLog.info(TAG, "wifi DetailedState.FAILED");
                            if(callback != null) {
                                callback.onWifiFailed();
                            }
                        } else {
                            handler.postDelayed(retryRunnable, 500);
                        }
                    }
                }
            }
        };

    }

    /**
     * Blocking loop used by mode 2. It returns when shouldContinue or shouldHandleState answers
     * false, or at the target-name check; it stops looping only after a matched target. Sleep
     * calls pace it in place of delayed posts.
     */
    public final void checkConnectState() {
        boolean isMatched = false;
        // Only disconnectCount is cleared here; statusIndex and unmatchCount carry the values that
        // startChecking left.
        disconnectCount = 0;
        do {
            if(callback != null && !callback.shouldContinue()) {
                return;
            }
            if (waiting) {
                // waiting user
                sleep(1000);
            } else if (paused) {
                AppLog.debug(TAG, "fragment is paused");
                sleep(1000);
            } else {
                if (StringUtils.isEqual(targetWifiName, null)) {
                    AppLog.error(TAG, "error: mTargetWifiName is null");
                    return;
                }
                MyConnectState.State state = NetworkTools.getConnectState(connectivityManager, wifiManager);
                // Unlike the runnable, a null reading is reported with a fixed string resource and
                // uses up a status index.
                if (state == null) {
                    AppLog.debug(TAG, "state == null");
                    if(callback != null) {
                        callback.onStatusChanged(statusIndex, context.getString(R.string.not_get_connection_info));
                    }
                    statusIndex++;
                    sleep(500);
                } else {
                    AppLog.info(TAG, "state=" + state);
                    String statusStr;
                    statusStr = NetworkTools.getStateText(context, state);

                    if(callback != null) {
                        callback.onStatusChanged(statusIndex, statusStr);
                    }

                    statusIndex++;

                    if(callback != null && !callback.shouldHandleState()) {
                        // 直接退出
                        return;
                    }

                    if (state == MyConnectState.State.DISCONNECTED || state == MyConnectState.State.SCANNING) {
                        disconnectCount++;
                        // The counter is cleared before the callback so the next timeout needs
                        // another 21 readings. With 500 ms reads, onDisconnectTimeout repeats
                        // roughly every 10.5 s plus 1.5 s while the network stays down. The
                        // continue goes to the while test, which still holds.
                        if (disconnectCount > maxDisconnectCount) {
                            disconnectCount = 0;
                            AppLog.info(TAG, "timeout mDisconnectCount" + disconnectCount);
                            if(callback != null) {
                                callback.onDisconnectTimeout();
                            }
                            sleep(1500);
                            continue;// 这里不能直接返回了。必须循环判断 wifi的连接状态。
                        }
                    }
                    // No IP check here, so CONNECTED with IP 0 already reaches the name
                    // comparison.
                    if (state == MyConnectState.State.CONNECTED
                            && wifiManager.getConnectionInfo() != null
                    ) {
                        AppLog.info(TAG, "mTargetWifiName=" + targetWifiName);
                        AppLog.info(TAG, "mWifiManager.getConnectionInfo().getSSID()="+ wifiManager.getConnectionInfo().getSSID());
                        if (targetWifiName != null) {
                            // Same three quoted and bare comparisons as in the runnable, written
                            // inline.
                            if ((('"' + targetWifiName + '"')).equals(wifiManager.getConnectionInfo().getSSID())
                                || targetWifiName.equals(wifiManager.getConnectionInfo().getSSID())
                                || targetWifiName.equals('"' + wifiManager.getConnectionInfo().getSSID() + '"')) {
                                // Setting this flag is the only way the loop condition turns
                                // false.
                                isMatched = true;
                                AppLog.info(TAG, "wifi name match");
                                disconnectCount = 0;
                                if(callback != null) {
                                    callback.onWifiMatched();
                                }
                            } else {
                                // Since unmatchCount is not cleared in the loop, once the limit is
                                // reached every further mismatch reports again, about every 2.2 s
                                // (700 ms + 1500 ms) plus reading time.
                                unmatchCount++;
                                if(unmatchCount >= unmatchLimit) {
                                    disconnectCount = 0;
                                    sleep(700);
                                    AppLog.info(TAG, "WIFI名字不匹配");
                                    AppLog.info(TAG, "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                                    if (callback != null) {
                                        callback.onWifiNameUnmatch();
                                    }
                                    sleep(1500);
                                } else {
                                    sleep(1000);
                                }
                            }
                        } else {
                            if(callback != null) {
                                callback.onWifiMatched();
                            }
                        }
                    } else if (state == MyConnectState.State.FAILED
                            || state == MyConnectState.State.INVALID
                            || state == MyConnectState.State.INACTIVE
                            || state == MyConnectState.State.DORMANT
                    ) {
                        AppLog.info(TAG, "wifi DetailedState.FAILED");
                        if(callback != null) {
                            callback.onWifiFailed();
                        }

                        // The loop continues after a failure, so onWifiFailed repeats while the
                        // state lasts.
                        sleep(1500);
                    } else {
                        sleep(500);
                    }
                }
            }
        } while (!isMatched);
    }

    /**
     * Acts only in mode 1 by removing pending posts. A mode-2 loop is stopped through the
     * callback's shouldContinue.
     */
    public void cancelChecks() {
        if(mode == 1) {
            handler.removeCallbacks(retryRunnable);
            if(unmatchRunnable != null) {
                handler.removeCallbacks(unmatchRunnable);
            }
        }
    }

    // Android 10 and above tolerate more name mismatches before reporting
    public final void adjustRetryLimit() {
        // Both constructors call this, so the limit depends only on the running platform.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unmatchLimit = maxAttempts;
        }
    }

    /**
     * Passing the same lifecycle again changes nothing, including paused. Otherwise paused is
     * seeded from the argument, the observer moves off the old lifecycle, and a null lifecycle
     * just detaches it.
     */
    public void setLifecycle(Lifecycle lifecycle, boolean paused) {
        if(this.lifecycle != lifecycle) {
            this.paused = paused;
            if(this.lifecycle != null) {
                this.lifecycle.removeObserver(lifecycleObserver);
            }
            this.lifecycle = lifecycle;
            if(this.lifecycle != null) {
                lifecycle.addObserver(lifecycleObserver);
            }
        }
    }

    public void setCallback(WifiConnectCallback callback) {
        this.callback = callback;
    }

    public void setWaiting(boolean value) {
        this.waiting = value;
    }
    public void setTargetWifiName(String target) {
        this.targetWifiName = target;
    }

    /**
     * Any exception, including an interrupt, only ends the pause early; the mode-2 loop keeps
     * running afterwards.
     */
    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {

        }
    }

    /**
     * The first check comes 500 ms after the call.
     */
    public void start() {
        startChecking(500);
    }

    /**
     * Posting does not remove an earlier pending retryRunnable, so call cancelChecks first if a
     * previous mode-1 run may still be pending.
     */
    public void startChecking(int millis) {
        unmatchCount = 0;
        disconnectCount = 0;
        statusIndex = 0;
        if(mode == 1) {
            handler.postDelayed(retryRunnable, millis);
        } else {
            // mode 2 checks synchronously on the calling thread
            sleep(500);
            // Blocks the caller until the loop returns. In mode 2 the delay is a fixed 500 ms,
            // whatever millis is.
            checkConnectState();
        }
    }
}
