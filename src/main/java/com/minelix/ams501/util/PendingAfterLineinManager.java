/*
 * Defers requests so that each one runs only after line-in playback stops. addRequest queues a
 * request, and checkAndAction starts a CheckLineinThread for the head of the queue. That thread
 * polls mAppContext.mLineinPlay every 500 ms, then posts to the main looper to run work, or
 * dropWork if dropOld has marked the request. The posted runnable clears isLocked and calls
 * checkAndAction again, so the queue drains one request at a time. stop empties the queue and
 * makes any checking thread give up without running its request.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;
import com.minelix.library.util.EasyRunnable;

import java.util.LinkedList;

public class PendingAfterLineinManager {
	Context mContext;
	AppContext mAppContext;
	Handler mHandler = new Handler(Looper.getMainLooper());
	volatile boolean mRunning = true;
	/**
	 * Stays true while a request is being waited on, so that a second checking thread cannot
	 * start.
	 */
	boolean isLocked = false;
	PendingAfterLineinInfo mCurrentInfo = null;
	LinkedList<PendingAfterLineinInfo> mList = new LinkedList<PendingAfterLineinInfo>();

	public PendingAfterLineinManager(Context context, AppContext appContext) {
		mContext = context;
		mAppContext = appContext;
	}

	protected void checkAndAction() {
		if (!isLocked) {
			isLocked = true;
			// An empty queue yields null here, and the lock is released again below.
			PendingAfterLineinInfo info = mList.poll();
			mCurrentInfo = info;
			if (info != null) {
				(new CheckLineinThread(info)).start();
			} else {
				isLocked = false;
			}
		}
	}

	public void addRequest(PendingAfterLineinInfo info) {
		mList.offer(info);
		checkAndAction();
	}

	public void stop() {
		mList.clear();
		mRunning = false;
	}
	
	/**
	 * Marks the request in flight and every queued one, so each of them later gets dropWork
	 * instead of work, still in queue order.
	 */
	public synchronized void dropOld(){
		PendingAfterLineinInfo info;
		if(mCurrentInfo != null){
			mCurrentInfo.drop = true;
		}
		for(int i = 0; i<mList.size(); ++i){
			info = mList.get(i);
			info.drop = true;
		}
	}

	private synchronized boolean isDropped(PendingAfterLineinInfo info) {
		return info.drop;
	}

	class CheckLineinThread extends Thread {
		PendingAfterLineinInfo mInfo = null;

		public CheckLineinThread(PendingAfterLineinInfo info) {
			mInfo = info;
		}

		public void run() {
			// wait until line-in playback ends, the manager stops or the request is dropped
			while (mAppContext.mLineinPlay) {
				try {
					if (mRunning) {
						if(!isDropped(mInfo)){
							Thread.sleep(500);
						}else{
							break;
						}
					} else {
						break;
					}
				} catch (Exception e) {
				}
			}
			// After stop, only the lock and current request are cleared; neither work nor dropWork
			// runs.
			if (mRunning) {
				if(isDropped(mInfo)){
					mHandler.post(new EasyRunnable(mInfo) {
						public void run() {
							isLocked = false;
							mCurrentInfo = null;
							if (mRunning) {
								PendingAfterLineinInfo info = (PendingAfterLineinInfo) mObject1;
								if (info != null) {
									info.dropWork(info.params);
								}
								checkAndAction();
							}
						}
					});
				}else{
					mHandler.post(new EasyRunnable(mInfo) {
						public void run() {
							isLocked = false;
							mCurrentInfo = null;
							if (mRunning) {
								PendingAfterLineinInfo info = (PendingAfterLineinInfo) mObject1;
								if (info != null) {
									info.work(info.params);
								}
								checkAndAction();
							}
						}
					});
				}
			} else {
				mHandler.post(new EasyRunnable(mInfo) {
					public void run() {
						isLocked = false;
						mCurrentInfo = null;
					}
				});
			}
		}
	}
}
