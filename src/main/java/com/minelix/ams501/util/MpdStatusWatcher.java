/*
 * Listens to the shared MpdStatusManager and, while the status reports a database update, fetches
 * MPD stats and passes them to its own listeners. Fetches are throttled to one every two seconds.
 * register must be called before any updates arrive, and unregister detaches the watcher and drops
 * every listener.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Stat;
import com.minelix.library.mpd.data.Status;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class MpdStatusWatcher {
    public List<StatusListener> listeners = new ArrayList<>();
    /**
     * Wall-clock milliseconds before which further status changes do not trigger a stats fetch.
     */
    public long nextRefreshTime = 0;

    public interface StatusListener {
        void onStatsUpdated(Stat stat);
    }

    public MpdStatusWatcher() {
        new Handler(Looper.getMainLooper());
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(Stat stat) {
        for (StatusListener listener : listeners) {
            listener.onStatsUpdated(stat);
        }
    }

    public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener() {

        @Override
        public void onStatusChanged(final Status status) {
            if (status == null) {
                return;
            }
            // An updating DB id of -1 means there is no update to track, so no stats are fetched.
            if (status.getUpdatingDbId() == -1) {
                return;
            }
            long time = System.currentTimeMillis();
            // refresh the database stats at most once every 2 seconds while updating
            if (time >= nextRefreshTime) {
                // Example: a change at t=0 fetches and sets the next time to 2000. Changes at 500
                // and 1900 are skipped, and one at 2100 fetches again.
                nextRefreshTime = System.currentTimeMillis() + 2000;
                refreshStatus();
            }
        }

        @Override
        public void onPollStart() {

        }

        @Override
        public void onPollError() {

        }
    };

    /**
     * Listeners hear only successful fetches. Errors are dropped without any notice.
     */
    public void refreshStatus() {
        MpdCommonRequest.getStats(null, new ResponseCallback<Stat>() {
            @Override
            public void onSuccess(Stat data) {
                notifyListeners(data);
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    public void register() {
        AppContext.getInstance().mMpdStatusManager.addStatusListener(statusListener);
    }

    /**
     * Clears the listeners as well, so they must be added again after a later register.
     */
    public void unregister() {
        AppContext.getInstance().mMpdStatusManager.removeStatusListener(statusListener);
        listeners.clear();
    }
}
