/*
 * Keeps an MPD idle request open and passes each idle result to every registered listener. start
 * opens the idle thread on the shared MpdCommonRequest with one callback; stop and pause close it
 * and drop any pending restart. mRunning gates the restart Runnable, so a restart that fires after
 * stop does nothing. Error codes 1003 and 1004 schedule a reopen a second later on the main
 * looper; other errors end the loop until start or resetDelayed.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.library.mpd.IMpdDataCallback;
import com.minelix.library.mpd.MpdCommonRequest;
import com.minelix.library.mpd.data.Idle;

import java.util.ArrayList;
import java.util.List;

public class MpdIdleManager {
    private static final String TAG = "MpdIdleManager";
    MpdCommonRequest mMpdCommonRequest;
    boolean mRunning = true;
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because stop may have happened after the post.
            if(mRunning) {
                AppLog.d(TAG, "restart getMpdIdleThread");
                mMpdCommonRequest.openIdleThread(null, mCallback);
            }
        }
    };

    IMpdDataCallback<Idle> mCallback = new IMpdDataCallback<Idle>(){
        @Override
        public void onSuccess(Idle data) {
            AppLog.d(TAG, "idle get =" + data);
            for(OnMpdIdleListener listener : mListOnMpdIdleListener){
                listener.onGetIdle(data);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            AppLog.d(TAG, "idle errorCode=" + errorCode + ",message=" + message);

            // restart the idle thread after a short delay on these errors
            if(errorCode == 1003 || errorCode == 1004){
                // Any other error code leaves the idle thread closed.
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Duplicates are allowed; remove drops one occurrence.
     */
    List<OnMpdIdleListener> mListOnMpdIdleListener = new ArrayList<OnMpdIdleListener>();
    public void addOnMpdIdleListener(OnMpdIdleListener onMpdIdleListener){
        mListOnMpdIdleListener.add(onMpdIdleListener);
    }

    public void removeOnMpdIdleListener(OnMpdIdleListener onMpdIdleListener){
        mListOnMpdIdleListener.remove(onMpdIdleListener);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()){};
    public MpdIdleManager(){
        mMpdCommonRequest = MpdCommonRequest.getInstance();
    }

    public void pause() {
        stop();
    }

    /**
     * intervalTime is in milliseconds; unlike start, the reopen goes through mRunnable, so a stop
     * before it fires cancels it.
     */
    public void resetDelayed(int intervalTime) {
        mRunning = true;
        mHandler.postDelayed(mRunnable, intervalTime);
    }

    public void start() {
        mRunning = true;
        mMpdCommonRequest.openIdleThread(null, mCallback);
    }

    public void stop() {
        mRunning = false;
        mMpdCommonRequest.closeIdleThread();
        // Also discards a restart queued by onError or resetDelayed.
        mHandler.removeCallbacks(mRunnable);
    }

    public interface OnMpdIdleListener {
        void onGetIdle(Idle idle);
    }
}
