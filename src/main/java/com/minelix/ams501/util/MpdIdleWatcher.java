/*
 * Keeps an MPD idle request running through MpdCommonRequest and hands each Idle result to the
 * registered listeners. Error codes 1001 to 1008 reschedule the request one second later. Any
 * other error leaves it stopped until start or startDelayed is called. As in the other watchers,
 * the enabled flag lets stopWatching cancel a restart that is already queued.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.library.mpd.data.Idle;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class MpdIdleWatcher {
    public interface MpdIdleListener {
        void onIdle(Idle idle);
    }

    public List<MpdIdleListener> listeners = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    public MpdCommonRequest client = MpdCommonRequest.getInstance();
    public boolean enabled = true;
    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked when the runnable fires, so a stop made during the one-second delay wins.
            if (enabled) {
                AppLog.debug("MpdIdleManager", "restart getMpdIdleThread");
                client.startIdle(null, idleCallback);
            }
        }
    };

    public ResponseCallback<Idle> idleCallback = new ResponseCallback<Idle>() {
        @Override
        public void onSuccess(final Idle idle) {
            AppLog.debug("MpdIdleManager", "idle get =" + idle);
            // Success only notifies the listeners. No new idle request is made here.
            for (MpdIdleListener listener : listeners) listener.onIdle(idle);
        }

        @Override
        public void onError(int errorCode, String message) {
            AppLog.debug("MpdIdleManager", "idle errorCode=" + errorCode + ",message=" + message);
            // Only codes in 1001 to 1008 retry. Any other code ends watching without telling the
            // listeners.
            if (errorCode >= 1001 && errorCode <= 1008) {

                handler.postDelayed(restartRunnable, 1000);
            }
        }
    };

    public void addListener(MpdIdleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MpdIdleListener listener) {
        listeners.remove(listener);
    }

    public void startDelayed(int delay) {
        enabled = true;
        handler.postDelayed(restartRunnable, delay);
    }

    public void start() {
        enabled = true;
        client.startIdle(null, idleCallback);
    }

    public void stopWatching() {
        enabled = false;
        client.stopIdle();
        handler.removeCallbacks(restartRunnable);
    }

    public void stop() {
        stopWatching();
    }
}
