/*
 * Turns device idle events into USB insert and eject state kept in AppContext, then passes each
 * batch to the registered listeners. start or startDelayed begins the idle client through the
 * shared DeviceClient. Every failure schedules restartRunnable one second later. The enabled flag,
 * which stopWatching clears, lets a queued restart do nothing once watching has stopped. Listener
 * callbacks and restarts run on the main looper's Handler.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.dms500.AppContext;

import java.util.ArrayList;
import java.util.List;

public class DeviceIdleWatcher {
    public interface IdleListener {
        void onIdleInfo(DeviceIdleInfoList deviceIdleInfoList);
    }

    public List<IdleListener> listeners = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    public api.DeviceClient manager = api.DeviceClient.getInstance();
    /**
     * Checked by restartRunnable. start and startDelayed set it, and stopWatching clears it, so a
     * restart already posted does nothing after a stop.
     */
    public boolean enabled = true;
    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (enabled) {
                AppLog.debug("BcsIdleManager", "restart GetDeviceIdleThread");
                manager.startIdleClient(null, idleListener);
            }
        }
    };
    /**
     * Callback passed to every startIdleClient call. Its success path updates the shared USB
     * state, and its failure path schedules the restart.
     */
    public api.DeviceCallback<DeviceIdleInfoList> idleListener = new api.DeviceCallback<DeviceIdleInfoList>() {
        @Override
        public void onSuccess(DeviceIdleInfoList deviceIdleInfoList) {
            AppLog.debug("BcsIdleManager", "DeviceIdleInfo get =" + deviceIdleInfoList);
            // usbStateMap maps each USB key to 1 for inserted and 0 for ejected. mUsbStateChange
            // is set when a key is seen for the first time or its stored value flips. A repeat of
            // the same state leaves the flag as it was.
            for (DeviceIdleInfo deviceIdleInfo : deviceIdleInfoList.mIdleList) {
                if (deviceIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbInsert) {
                    AppLog.debug("BcsIdleManager", "find usb insert now");
                    AppContext.getInstance().mHasUsbInsert = true;
                    if (!AppContext.getInstance().usbStateMap.containsKey(deviceIdleInfo.usbinsert)) {
                        AppContext.getInstance().mUsbStateChange = true;
                    } else if (AppContext.getInstance().usbStateMap.get(deviceIdleInfo.usbinsert) == 0) {
                        AppContext.getInstance().mUsbStateChange = true;
                    }
                    // Written after the comparison so that the check sees the previous state. For
                    // example, a stored 0 followed by an insert sets the change flag, and then 1
                    // is stored.
                    AppContext.getInstance().usbStateMap.put(deviceIdleInfo.usbinsert, 1);
                } else if (deviceIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbPop) {
                    AppLog.debug("BcsIdleManager", "find usb pop now");
                    AppContext.getInstance().mHasUsbInsert = false;
                    if (!AppContext.getInstance().usbStateMap.containsKey(deviceIdleInfo.usbpop)) {
                        AppContext.getInstance().mUsbStateChange = true;
                    } else if (AppContext.getInstance().usbStateMap.get(deviceIdleInfo.usbpop) == 1) {
                        AppContext.getInstance().mUsbStateChange = true;
                    }
                    // For example, an eject for a key stored as 1 sets the change flag and then
                    // stores 0. A second eject for the same key leaves the flag untouched.
                    AppContext.getInstance().usbStateMap.put(deviceIdleInfo.usbpop, 0);
                }
            }

            AppLog.debug("BcsIdleManager", "usb state changed,notice listener");
            // Listeners are called for every batch, including one with no USB entries. They are
            // called after the AppContext fields have been updated.
            for (IdleListener listener : listeners) listener.onIdleInfo(deviceIdleInfoList);
        }

        @Override
        public void onFailure(int errorCode, String message) {
            // The retry goes through restartRunnable, so it is dropped if stopWatching runs first,
            // because stopWatching clears enabled and removes the posted runnable.
            handler.postDelayed(restartRunnable, 1000);
        }
    };

    public void addListener(IdleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IdleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets enabled before posting, so that the delayed run actually starts the client.
     */
    public void startDelayed(int delay) {
        enabled = true;
        handler.postDelayed(restartRunnable, delay);
    }

    public void start() {
        enabled = true;
        manager.startIdleClient(null, idleListener);
    }

    /**
     * Clears enabled first, so that a restart firing before removeCallbacks returns still does
     * nothing.
     */
    public void stopWatching() {
        enabled = false;
        manager.stopIdleClient();
        handler.removeCallbacks(restartRunnable);
    }

    public void stop() {
        stopWatching();
    }
}
