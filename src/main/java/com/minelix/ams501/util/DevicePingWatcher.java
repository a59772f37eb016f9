/*
 * Runs the device heartbeat through the shared DeviceClient and fans results out to PingListeners.
 * It counts failures so that ordinary errors are retried twice, one second apart, before onFailed
 * is reported. Error code 1009 skips the retries and reports onReset at once. After a reset or a
 * final failure, paused stays set until the next successful beat calls onRecovered on every reset
 * listener and clears it.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import java.util.ArrayList;
import java.util.List;

public class DevicePingWatcher {
    public interface PingListener {
        void onResult(DeviceResultInfo deviceResultInfo);

        void onFailed();

        void onReset();
    }

    public interface PingResetListener {
        void onRecovered();
    }

    public List<PingListener> pingListeners = new ArrayList<>();
    public List<PingResetListener> resetListeners = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    public api.DeviceClient manager = api.DeviceClient.getInstance();
    public boolean enabled = true;
    /**
     * Set on every heartbeat failure, including the ones that are retried. The next success uses
     * it to decide whether to report recovery.
     */
    public boolean paused;
    /**
     * Counts consecutive non-1009 failures. Only a successful heartbeat resets it to 0.
     */
    public int failCount;

    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (enabled) {
                AppLog.debug("BcsPingManager", "restart GetDevicePingThread");
                manager.startHeartbeat(null, pingListener);
            }
        }
    };

    public api.DeviceCallback<DeviceResultInfo> pingListener = new api.DeviceCallback<DeviceResultInfo>() {
        @Override
        public void onSuccess(DeviceResultInfo deviceResultInfo) {
            for (PingListener listener : pingListeners) {
                listener.onResult(deviceResultInfo);
            }
            // A success ends the failure run, so the next error starts counting from 1 again.
            failCount = 0;
            if (paused) {
                AppLog.debug("BcsPingManager", "getBcsPingThread after reset");
                for (PingResetListener listener : resetListeners) {
                    listener.onRecovered();
                }
                paused = false;
            }
        }

        @Override
        public void onFailure(int errorCode, String message) {
            AppLog.debug("BcsPingManager", "BcsPing errorCode=" + errorCode + ",message=" + message);
            paused = true;
            // Code 1009 goes straight to onReset, with no retry and no change to failCount.
            if (errorCode == 1009) {
                for (PingListener listener : pingListeners) listener.onReset();
            } else {
                // retry up to two times before reporting failure
                failCount++;
                // Worked count: the first failure makes failCount 1 and retries, the second makes
                // it 2 and retries, and the third makes it 3 and calls onFailed with no further
                // retry.
                if (failCount <= 2) {
                    handler.postDelayed(restartRunnable, 1000);
                    return;
                }
                for (PingListener listener : pingListeners) listener.onFailed();
            }
            // Reached only after onReset or onFailed, never after a scheduled retry, which returns
            // early.
            manager.stopIdleClient();
        }
    };

    public void addPingListener(PingListener listener) {
        pingListeners.add(listener);
    }

    public void removePingListener(PingListener listener) {
        pingListeners.remove(listener);
    }

    public void addResetListener(PingResetListener listener) {
        resetListeners.add(listener);
    }

    public void removeResetListener(PingResetListener listener) {
        resetListeners.remove(listener);
    }

    public void startDelayed(int delay) {
        enabled = true;
        handler.postDelayed(restartRunnable, delay);
    }

    public void start() {
        enabled = true;
        // Clears paused so that the first success after an explicit start does not fire
        // onRecovered. startDelayed leaves paused as it is.
        paused = false;
        manager.startHeartbeat(null, pingListener);
    }

    public void stopWatching() {
        enabled = false;
        manager.stopHeartbeat();
        handler.removeCallbacks(restartRunnable);
    }

    public void stop() {
        stopWatching();
    }
}
