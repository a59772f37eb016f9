/*
 * Polls the device for idle events through the shared BcsCommonRequest, passes each result to
 * every registered listener and records USB insertion or removal on the application context.
 * start() opens the request with mCallback. When the request reports an error, a retry is posted
 * one second later on a main-looper Handler, and the posted runnable reopens the request only
 * while mRunning is true. stop() clears that flag, closes the request and drops any queued retry,
 * so a stopped manager does not restart itself.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.BcsCommonRequest;
import com.minelix.ams501lib.communicate.IBcsDataCallback;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.dms500.AppContext;

import java.util.ArrayList;
import java.util.List;

public class BcsIdleManager {
    private static final String TAG = "BcsIdleManager";

    boolean mRunning = true;
    private Handler mHandler;
    BcsCommonRequest mBcsCommonRequest;

    /**
     * Runs through mHandler, so it executes on the main thread; the mRunning check stops a retry
     * that was already queued from reopening the request after stop().
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                AppLog.d(TAG, "restart GetDeviceIdleThread");
                mBcsCommonRequest.openGetDeviceIdleThread(null, mCallback);
            }
        }
    };

    IBcsDataCallback<DeviceIdleInfoList> mCallback = new IBcsDataCallback<DeviceIdleInfoList>() {
        @Override
        public void onSuccess(DeviceIdleInfoList deviceIdleInfo) {
            AppLog.d(TAG, "DeviceIdleInfo get =" + deviceIdleInfo);

            for (OnBcsIdleListener onBcsIdleListener : mListOnBcsIdleListener) {
                onBcsIdleListener.onGetIdle(deviceIdleInfo);
            }

            // Entries are applied in list order, so the last USB entry decides the flag: an insert
            // followed by a pop in the same list leaves mHasUsbInsert false.
            for (DeviceIdleInfo idleInfo : deviceIdleInfo.mIdleList) {
                if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbInsert) {
                    AppLog.d(TAG, "find usb insert now");
                    AppContext.getInstance().mHasUsbInsert = true;
                } else if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbPop) {
                    AppLog.d(TAG, "find usb pop now");
                    AppContext.getInstance().mHasUsbInsert = false;
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // There is no retry limit here: each error schedules another attempt 1000 ms later,
            // until stop() removes the pending runnable or clears mRunning.
            mHandler.postDelayed(mRunnable, 1000);
        }
    };

    List<OnBcsIdleListener> mListOnBcsIdleListener = new ArrayList<>();

    public BcsIdleManager() {
        mHandler = new Handler(Looper.getMainLooper()) {
        };
        mBcsCommonRequest = BcsCommonRequest.getInstance();
    }

    public void pause() {
        stop();
    }

    public void resetDelayed(int delayMs) {
        mRunning = true;
        mHandler.postDelayed(mRunnable, delayMs);
    }

    public void start() {
        mRunning = true;
        mBcsCommonRequest.openGetDeviceIdleThread(null, mCallback);
    }

    public void stop() {
        mRunning = false;
        mBcsCommonRequest.closeGetDeviceIdleThread();
        mHandler.removeCallbacks(mRunnable);
    }

    public interface OnBcsIdleListener {
        void onGetIdle(DeviceIdleInfoList deviceIdleInfo);
    }

    public void addOnBcsIdleListener(OnBcsIdleListener bcsIdleListener) {
        mListOnBcsIdleListener.add(bcsIdleListener);
    }

    public void removeOnBcsIdleListener(OnBcsIdleListener bcsIdleListener) {
        mListOnBcsIdleListener.remove(bcsIdleListener);
    }
}
