/*
 * Starts and stops a volume watch on the shared MpdCommonRequest instance and forwards volume
 * requests to it. The watch is started either at once by refresh, or after a delay through
 * pollRunnable via startPolling. stopPolling clears running, cancels a pending start and stops the
 * watch. volumeCallback logs errors and takes no other action on either outcome.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.library.mpd.util.MpdResponse;

public class MpdVolumeManager {
    public MpdCommonRequest mpdClient;

    public boolean running = true;
    public Handler handler;

    public MpdVolumeManager()
    {
        handler = new Handler(Looper.getMainLooper());
        mpdClient = MpdCommonRequest.getInstance();
    }

    
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("MpdVolumeManager", "restart getMpdVolumeThread");
            if (running) {
                mpdClient.startVolumeWatch(null, volumeCallback);
            }
        }
    };
    
    public ResponseCallback<MpdResponse> volumeCallback = new ResponseCallback<MpdResponse>() {

        @Override
        public void onError(int errorCode, String message) {
            AppLog.debug("MpdVolumeManager", "volume errorCode=" + errorCode + ",message=" + message);
            if (!running) {
                return;
            }
        }

        @Override
        public void onSuccess(MpdResponse response) {
            if (!running) {
                return;
            }
        }
    };

    public void startPolling(int delay) {
        running = true;
        // Removing first keeps at most one delayed start queued when startPolling is called
        // repeatedly.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, delay);
    }

    public void refresh() {
        running = true;
        mpdClient.startVolumeWatch(null, volumeCallback);
    }

    public void stopPolling() {
        running = false;
        handler.removeCallbacks(pollRunnable);
        mpdClient.stopVolumeWatch();
    }

    public void stop() {
        stopPolling();
    }

    /**
     * Goes straight to interruptAndSetVolume with the caller's callback, regardless of running and
     * of the watch.
     */
    public void requestVolume(int value, ResponseCallback<MpdResponse> responseCallback) {
        mpdClient.interruptAndSetVolume(value, responseCallback);
    }
}
