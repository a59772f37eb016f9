/*
 * Tracks whether a database update is in progress and reports it to registered listeners. A
 * database idle event or a USB insert or pop reports state 1. Polling reports 2 while AppContext's
 * statusFromManager.updatingDbId is not -1, and 0 once it is -1. Either trigger sets a 3000 ms
 * delay and schedules pollRunnable, which lengthens the delay by 1000 ms on each run and reposts
 * itself while the update continues. start registers both idle listeners. stop unregisters them,
 * cancels the pending poll and clears the listener list, so listeners must be added again after a
 * restart.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Idle;

import java.util.ArrayList;
import java.util.List;

public class DbUpdateStatusManager {
	public interface DbUpdateListener {
		void onDbUpdateState(int updateSt);
	}
	public List<DbUpdateListener> listeners;
	public Handler handler;
	public boolean running = true;
	public int delayMillis = 0;

	public Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// The delay grows before each check, so after a trigger the polls come 3 s, then 4 s,
			// then 5 s apart, and so on, until updatingDbId returns to -1.
			delayMillis += 1000;
            int ret = 0;
            if(AppContext.getInstance().statusFromManager.updatingDbId != -1)
            {
                ret = 2;
                handler.postDelayed(pollRunnable, delayMillis);
            }
            else
            {
                ret = 0;
            }
            if (ret != 2)
            {
            	notifyListeners(0);
            }
            else
            {
            	notifyListeners(2);
            }
        }

	};

    public DbUpdateStatusManager()
    {
        listeners = new ArrayList<DbUpdateListener>();
        handler = new Handler(Looper.getMainLooper());
    }
	public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener() {
		@Override
		public void onIdle(Idle idle) {
			boolean hasDb = false;
			// Only idle events that list the database subsystem restart the cycle; events for
			// other subsystems are ignored.
			for (Idle.SUBSYSTEM subSystem : idle.mSubSystemList) {
				if (subSystem == Idle.SUBSYSTEM.database) {
					hasDb = true;
					break;
				}
			}
			if (hasDb) {
				delayMillis = 3000;
				notifyListeners(1);
				schedulePoll();
			}
		}
	};

	public DeviceIdleWatcher.IdleListener busIdleListener = new DeviceIdleWatcher.IdleListener() {
		@Override
		public void onIdleInfo(DeviceIdleInfoList deviceIdleInfoList) {
			for (DeviceIdleInfo devIdleInfo : deviceIdleInfoList.mIdleList) {
				if (devIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbInsert
						|| devIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbPop) {
					// Each matching entry resets the delay and reschedules. schedulePoll removes
					// any pending poll first, so several USB entries in one list leave one poll
					// queued, while listeners see state 1 once per entry.
					delayMillis = 3000;
					notifyListeners(1);
					schedulePoll();
				}
			}
		}
	};

	public void start() {
		running = true;
		AppContext appContext = AppContext.getInstance();
		appContext.mMpdIdleManager.addListener(idleListener);
		appContext.mBcsIdleManager.addListener(busIdleListener);
	}
	
	public void stop() {
		running = false;
		AppContext appContext = AppContext.getInstance();
		appContext.mMpdIdleManager.removeListener(idleListener);
		appContext.mBcsIdleManager.removeListener(busIdleListener);
		handler.removeCallbacks(pollRunnable);
		listeners.clear();
	}

	public int schedulePoll() {
		handler.removeCallbacks(pollRunnable);
		handler.postDelayed(pollRunnable, delayMillis);
		return 0;
	}

	public void addListener(DbUpdateListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners(int updateSt) {
		for (DbUpdateListener listener : listeners) {
			listener.onDbUpdateState(updateSt);
		}
	}

	public void removeListener(DbUpdateListener listener) {
		listeners.remove(listener);
	}
}
