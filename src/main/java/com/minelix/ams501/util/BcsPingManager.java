/*
 * Watches the device connection by running a ping request through the shared BcsCommonRequest and
 * telling registered listeners about each reply, a lost connection or a timeout. A reply resets
 * mRetryCount. Errors fall into two groups of codes: the first is reported to listeners at once as
 * a lost connection, and the second is counted against MAX_RETRY_COUNT before it is reported as a
 * timeout. Retries go through a main-looper Handler and a runnable that reopens the ping only
 * while mRunning is true. stop() clears that flag and removes any queued retry.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.BcsCommonRequest;
import com.minelix.ams501lib.communicate.IBcsDataCallback;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import java.util.ArrayList;
import java.util.List;

public class BcsPingManager {
    private static final String TAG = "BcsPingManager";

    boolean mRunning = true;
    private Handler mHandler;
    BcsCommonRequest mBcsCommonRequest;
    int mRetryCount;

    /**
     * With a limit of 0, the first timeout already exceeds it: mRetryCount goes from 0 to 1, 1 > 0
     * holds, so onConnectTimeout fires and no retry is posted.
     */
    final int MAX_RETRY_COUNT = 0;//为0时不重试，超时后直接通知连接超时

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                AppLog.d(TAG, "restart GetDevicePingThread");
                mBcsCommonRequest.openGetDevicePingThread(null, mCallback);
            }
        }
    };

    IBcsDataCallback<DeviceResultInfo> mCallback = new IBcsDataCallback<DeviceResultInfo>() {
        @Override
        public void onSuccess(DeviceResultInfo deviceResultInfo) {
            for (OnBcsPingListener onBcsPingListener : mListOnBcsPingListener) {
                onBcsPingListener.onGetPing(deviceResultInfo);
            }
            // The count is reset only here, so timeouts add up across consecutive failures and
            // clear on the next successful reply.
            mRetryCount = 0;
        }

        @Override
        public void onError(int errorCode, String message) {
            // Codes outside the two groups below match neither branch, so no listener is told and
            // no retry is queued.
            AppLog.d(TAG, "BcsPing errorCode=" + errorCode + ",message=" + message);
            //应该立即踢出
            if (errorCode == 1001
                    || errorCode == 1002
                    || errorCode == 1003
                    || errorCode == 1008) {
                for (OnBcsPingListener onBcsPingListener : mListOnBcsPingListener) {
                    onBcsPingListener.onLossConnect();
                }
                mBcsCommonRequest.closeGetDeviceIdleThread();
            } else if (errorCode == 1004
                    || errorCode == 1005
                    || errorCode == 1006
                    || errorCode == 1007) {
                //收发超时，未超过重试次数则重试，否则通知连接超时
                mRetryCount++;
                if (mRetryCount > MAX_RETRY_COUNT) {
                    for (OnBcsPingListener onBcsPingListener : mListOnBcsPingListener) {
                        onBcsPingListener.onConnectTimeout();
                    }
                    mBcsCommonRequest.closeGetDeviceIdleThread();
                } else {
                    mHandler.postDelayed(mRunnable, 1000);
                }
            }
        }
    };

    List<OnBcsPingListener> mListOnBcsPingListener = new ArrayList<>();

    public BcsPingManager() {
        mHandler = new Handler(Looper.getMainLooper()) {
        };
        mBcsCommonRequest = BcsCommonRequest.getInstance();
    }

    public void pause() {
        stop();
    }

    /**
     * Unlike start(), this opens the ping only after delayMs, through the same runnable, so a
     * stop() called before then cancels it.
     */
    public void resetDelayed(int delayMs) {
        mRunning = true;
        mHandler.postDelayed(mRunnable, delayMs);
    }

    public void start() {
        mRunning = true;
        mBcsCommonRequest.openGetDevicePingThread(null, mCallback);
    }

    public void stop() {
        mRunning = false;
        mBcsCommonRequest.closeGetDevicePingThread();
        mHandler.removeCallbacks(mRunnable);
    }

    public interface OnBcsPingListener {
        void onGetPing(DeviceResultInfo deviceIdleInfo);

        void onLossConnect();

        void onConnectTimeout();
    }

    public void addOnBcsPingListener(OnBcsPingListener BcsPingListener) {
        mListOnBcsPingListener.add(BcsPingListener);
    }

    public void removeOnBcsPingListener(OnBcsPingListener BcsPingListener) {
        mListOnBcsPingListener.remove(BcsPingListener);
    }
}
