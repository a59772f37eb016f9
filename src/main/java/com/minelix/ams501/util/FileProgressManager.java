/*
 * Shows one file-transfer progress notification built from a custom layout, and cancels the
 * current file operation when the user dismisses it. init must run before any update or delete: it
 * keeps the context, registers a receiver for the delete broadcast, gets the notification service
 * and builds the base notification once. Each updateRemoteViews call fills a fresh layout from a
 * RemoteViewInfo and reposts under the same id, replacing what was shown. release unregisters the
 * receiver and drops the singleton, so the next getInstance needs a new init.
 */
package com.minelix.ams501.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

public class FileProgressManager {
	private static final String TAG = "FileProgressManager";
	private static FileProgressManager mSingleton;

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * One id serves notify, cancel and the delete PendingIntent's request code.
	 */
	public int mNotificationId = Constants.NOTIFICATION_ID_FILEPROGRESS;
	private AppContext mAppContext;
	public static final String ACTION_CONTENT_TO_DOWNLOAD = "com.minelix.ams501phone.ACTION_FILE_PROGRESS";
	public static final String NOTIFICATION_DELETED_ACTION = "com.minelix.ams501phone.ACTION_DELETE_CONTENT";

	/**
	 * Created on first call; the same instance is returned until release clears it.
	 */
	public static FileProgressManager getInstance(){
		if(mSingleton == null){
			mSingleton = new FileProgressManager();
		}
		return mSingleton;
	}

	public FileProgressManager(){
		mAppContext = AppContext.getInstance();
	}

	/**
	 * Pairs with the registration made in init on this instance.
	 */
	public void releaseResource(){
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	public static void release(){
		if(mSingleton != null){
			mSingleton.releaseResource();
		}
		// Cleared even when nothing existed, so the next getInstance starts from an uninitialised
		// instance.
		mSingleton = null;
	}

	public void init(Context context){
		mContext = context;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NOTIFICATION_DELETED_ACTION);
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationInit();
	}

	/**
	 * Fires when the user clears the notification, because its delete intent broadcasts
	 * NOTIFICATION_DELETED_ACTION; the app-wide file operation then cancels its current task.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && context != null){
				if(intent.getAction().equals(NOTIFICATION_DELETED_ACTION)){
					AppLog.d(TAG, "receive notification delete !!");
					mAppContext.mFileOperation.cancelCurrentTask();
				}
			}
		}
	};

	private void notificationInit(){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		// Tapping the notification sends this action as a broadcast rather than starting an
		// activity.
		Intent mainIntent = new Intent(ACTION_CONTENT_TO_DOWNLOAD);
		PendingIntent mainPendingIntent = PendingIntent.getBroadcast(
				mContext, 
				0, 
				mainIntent, 
				0);
		RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notify_file_progress);
		mBuilder.setContent(mRemoteViews)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("AMS501")
		.setContentText("ams501 apk")
		.setContentIntent(mainPendingIntent);

		// Dismissal broadcasts the action the receiver registered in init listens for.
		mBuilder.setDeleteIntent(PendingIntent.getBroadcast(mContext, mNotificationId, new Intent(NOTIFICATION_DELETED_ACTION), 0));

		// Built once; later updates only swap contentView and repost.
		mNotification = mBuilder.build();
	}
	/**
	 * Plain holder the caller fills; percent is drawn against a progress-bar maximum of 100.
	 */
	public class RemoteViewInfo{
		public String title;
		public void setTitle(String title) {
			this.title = title;
		}
		public long curSize;
		public long totalSize;
		public boolean finish;
		public String name;
		public int percent;

		public long getCurSize() {
			return curSize;
		}
		public void setCurSize(long curSize) {
			this.curSize = curSize;
		}
		public long getTotalSize() {
			return totalSize;
		}
		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}
		public boolean isFinish() {
			return finish;
		}
		public void setFinish(boolean finish) {
			this.finish = finish;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getPercent() {
			return percent;
		}
		public void setPercent(int percent) {
			this.percent = percent;
		}
	}

	public void updateRemoteViews(RemoteViewInfo remoteViewInfo){
		// A new RemoteViews per call, so only the actions set below apply instead of piling onto
		// the previous ones.
		RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notify_file_progress);

		//set download mission name
		if (remoteViewInfo.name != null) {
			// For example title Copying and name a.mp3 show as Copying " a.mp3 ".
			mRemoteViews.setTextViewText(R.id.txt_name, remoteViewInfo.title + " \" "+remoteViewInfo.name+" \"");
		}else{
			mRemoteViews.setTextViewText(R.id.txt_name, null);
		}

		//set download complete
		if (remoteViewInfo.finish == true) {
			// Finished state hides the bar and shows the completion string instead of progress.
			mRemoteViews.setViewVisibility(R.id.bar_percent, View.GONE);
			mRemoteViews.setTextViewText(R.id.txt_complete, mContext.getString(R.string.download_complete));
			mRemoteViews.setTextViewText(R.id.txt_percent, null);
		}else{
			//show download progress
			mRemoteViews.setViewVisibility(R.id.bar_percent, View.VISIBLE);
			mRemoteViews.setProgressBar(R.id.bar_percent, 100, remoteViewInfo.percent, false);
			mRemoteViews.setTextViewText(R.id.txt_complete, null);
			mRemoteViews.setTextViewText(R.id.progress_dialog_percent, remoteViewInfo.percent + "%");
			// Raw values without units, e.g. curSize 512 and totalSize 2048 show as 512/2048.
			mRemoteViews.setTextViewText(R.id.progress_dialog_size, remoteViewInfo.curSize + "/" + remoteViewInfo.totalSize);
		}
		mNotification.contentView = mRemoteViews;
		// Same id, so this replaces the visible notification rather than adding another.
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	public void deleteRemoteViews(){
		// Removal from code is not a user dismissal, so the delete broadcast and task cancel do
		// not follow.
		mNotificationManager.cancel(mNotificationId);
	}
}
