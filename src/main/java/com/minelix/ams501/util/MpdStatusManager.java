/*
 * Keeps a status stream from mpdClient running and fans its results out to status and reset
 * listeners on the main looper. start clears the error state and calls startStatus with
 * statusCallback. Each success goes to the status listeners and, if an error happened since the
 * last success, is followed by one onReset round. Errors other than code 1009 are retried through
 * restartRunnable after 1 s until a third consecutive one, which is reported as onPollError; code
 * 1009 is reported as onPollStart. The running flag, cleared by stopPolling, turns late callbacks
 * and pending restarts into no-ops.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.library.mpd.data.Status;

import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class MpdStatusManager {
    public interface StatusListener {
        void onStatusChanged(Status status);
        void onPollStart();
        void onPollError();
    }
    public interface ResetListener {
        void onReset();
    }

    public MpdCommonRequest mpdClient;

    public List<StatusListener> statusListeners;

    public List<ResetListener> resetListeners;

    public boolean running = true;
    /**
     * Set by any error and cleared after the next success has notified the reset listeners, so a
     * run of errors yields a single onReset.
     */
    public boolean needsReset;
    public Handler handler;

    public MpdStatusManager()
    {
        statusListeners = new ArrayList<>();
        resetListeners = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        mpdClient = MpdCommonRequest.getInstance();
    }

    /**
     * Counts consecutive errors other than 1009; zeroed on success and by start, but not by
     * startPolling.
     */
    public int errorCount;
    
    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("MpdStatusManager", "restart getMpdStatusThread");
            if (running) {
                mpdClient.startStatus(null, statusCallback);
            }
        }
    };
    
    public ResponseCallback<Status> statusCallback = new ResponseCallback<Status>() {

        @Override
        public void onError(int errorCode, String message) {
            AppLog.debug("MpdStatusManager", "status errorCode=" + errorCode + ",message=" + message);
            if (!running) {
                return;
            }
            needsReset = true;
            // This code does not count toward errorCount and is not retried here; listeners get
            // onPollStart and the stream is stopped below.
            if (errorCode == 1009) {
                for (StatusListener listener : statusListeners) {
                    listener.onPollStart();
                }
            } else {
                // retry twice before reporting the error
                errorCount++;
                if (errorCount > 2) {
                    for (StatusListener listener : statusListeners) {
                        listener.onPollError();
                    }
                } else {
                    // Returning skips stopStatus, so the stream is restarted by restartRunnable
                    // rather than stopped. With errorCount at 1 or 2 it retries; at 3 it reports.
                    handler.postDelayed(restartRunnable, 1000);
                    return;
                }
            }
            mpdClient.stopStatus();
        }

        @Override
        public void onSuccess(Status data) {
            if (!running) {
                return;
            }
            for (StatusListener listener : statusListeners) {
                listener.onStatusChanged(data);
            }
            errorCount = 0;
            if (needsReset) {
                AppLog.debug("MpdStatusManager", "getMpdStatusThread after reset");
                for (ResetListener listener : resetListeners) {
                    listener.onReset();
                }
                needsReset = false;
            }
        }
    };

    public void start() {
        errorCount = 0;
        running = true;
        needsReset = false;
        mpdClient.startStatus(null, statusCallback);
    }

    public void startPolling(int delay) {
        running = true;
        handler.postDelayed(restartRunnable, delay);
    }

    public void resetClient() {
        mpdClient.interruptStatus();
    }

    public void stopPolling() {
        running = false;
        handler.removeCallbacks(restartRunnable);
        mpdClient.stopStatus();
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }
    
    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addResetListener(ResetListener listener) {
        resetListeners.add(listener);
    }

    public void removeResetListener(ResetListener listener) {
        resetListeners.remove(listener);
    }

    public void stop() {
        stopPolling();
    }
}
