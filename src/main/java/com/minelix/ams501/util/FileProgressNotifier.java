/*
 * Shows one notification for a file transfer, drawn from a custom layout, and cancels the current
 * file operation when the user dismisses it. init stores the context, registers the dismissal
 * receiver, gets the notification service and builds the base notification. updateNotification
 * then fills a fresh layout for each progress report and posts it under the same id, so each post
 * replaces the last. getInstance lazily creates one shared instance; release unregisters the
 * receiver and drops that instance, so the next instance needs init again.
 */
package com.minelix.ams501.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import java.text.DecimalFormat;

import com.minelix.ams501.util.AppLog;

public class FileProgressNotifier {
    /**
     * One id serves notify, cancel and the request code of the dismissal intent, so every update
     * replaces the same notification.
     */
    public int notifyId = Constants.NOTIFICATION_ID_FILEPROGRESS;
    /**
     * Null until init, like notificationManager; cancel, unregister, createNotification and
     * updateNotification all use them, so init must run first.
     */
    public Context context;

    public AppContext appContext;

    public NotificationManager notificationManager;

    public Notification notification;

    public static FileProgressNotifier sInstance = null;

    public static FileProgressNotifier getInstance(){
        if (sInstance == null)
        {
            sInstance = new FileProgressNotifier();
        }
        return sInstance;
    }

    public FileProgressNotifier(){
        this.appContext = AppContext.getInstance();
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, so call this only after
     * init and only once per init.
     */
    public static void release(){
        if (sInstance!=null){
            sInstance.unregister();
        }
        sInstance = null;
    }


    public void cancel(){
        notificationManager.cancel(notifyId);
    }

    public void unregister(){
        context.unregisterReceiver(deleteReceiver);
    }

    public void init(Context context){
        this.context = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.minelix.ams501phone.ACTION_DELETE_CONTENT");
        // Apps targeting Android 14 (API 34) must pass an export flag for receivers registered at
        // runtime; the broadcast comes from this app's own delete intent, so the receiver is not
        // exported.
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(deleteReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(deleteReceiver, intentFilter);
        }

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        createNotification();
    }

    /**
     * Runs when the user swipes the notification away, through the delete intent set in
     * createNotification, and stops the shared file operation's current task.
     */
    public BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null||context == null) {
                return;
            }

            if (intent.getAction().equals("com.minelix.ams501phone.ACTION_DELETE_CONTENT")) {
                AppLog.debug("FileProgressManager", "receive notification delete !!");
                appContext.mFileOperation.cancelCurrentTask();
            }
        }
    };

    public final void createNotification(){

        NotificationCompat.Builder builder;
        // Android 8 (O) and later need a channel; this one is high importance, but vibration,
        // lights and sound are off so repeated progress posts stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.ch.chmusic.copy", "default", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(this.context, "com.ch.chmusic.copy");
        } else {
            builder = new NotificationCompat.Builder(this.context, "com.ch.chmusic.copy");
        }

        Intent intent = new Intent();
        intent.setAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");
        // Tapping the notification sends this broadcast. FLAG_IMMUTABLE is required because apps
        // targeting Android 12 or later must state mutability.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        @SuppressLint("RemoteViewLayout")
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_file_progress);
        builder.setContent(remoteViews).setSmallIcon(
                R.mipmap.ic_launcher)
                .setContentTitle("AMS501")
                .setContentText("ams501 apk")
                .setContentIntent(contentIntent);


        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.minelix.ams501phone.ACTION_DELETE_CONTENT");
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notifyId, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(deletePendingIntent);

        notification = builder.build();

    }

    /**
     * Builds a new RemoteViews on each call and sets every field explicitly for both the finished
     * and unfinished states.
     */
    public void updateNotification(FileProgressNotifier.ProgressInfo progressInfo)
    {
        @SuppressLint("RemoteViewLayout")
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_file_progress);

        // With fileName Copying and name a.flac the line reads: Copying " a.flac ". A null name
        // clears the line.
        if(progressInfo.name != null){
            contentView.setTextViewText(R.id.txt_name,progressInfo.fileName + " \" " + progressInfo.name + " \"");
        }else{
            contentView.setTextViewText(R.id.txt_name,null);
        }

        // A finished transfer hides the bar and shows the completion text. An unfinished one
        // clears that text and shows the bar (percent against a maximum of 100), the sizes and the
        // speed.
        if (progressInfo.completed) {
            contentView.setViewVisibility(R.id.bar_percent,View.GONE);
            contentView.setTextViewText(R.id.txt_complete,context.getString(R.string.download_complete));
            contentView.setTextViewText(R.id.txt_percent,null);
        } else {
            contentView.setViewVisibility(R.id.bar_percent,View.VISIBLE);
            contentView.setProgressBar(R.id.bar_percent,100,progressInfo.percent,false);
            contentView.setTextViewText(R.id.txt_complete,null);
            contentView.setTextViewText(R.id.progress_dialog_percent,""+progressInfo.percent + "%");
            contentView.setTextViewText(R.id.progress_dialog_size,""+progressInfo.downloadedSize+"/"+progressInfo.totalSize);
            String speed = "";
            if (progressInfo.speed>0)
            {
                // Units step by 1000, and a value must exceed 1000 to move up. 1000 shows
                // 1000.00B/s; 2,500,000 becomes 2500 KB, then 2.50MB/s. The #.00 pattern drops the
                // leading zero, so 0.5 shows .50B/s.
                DecimalFormat df = new DecimalFormat("#.00");
                if (progressInfo.speed > 1000) {
                    double kb = progressInfo.speed / 1000.0;
                    if (kb > 1000) {
                        double mb = kb / 1000.0;
                        speed = df.format(mb)+"MB/s";
                    }else{
                        speed = df.format(kb)+"KB/s";
                    }
                }else {
                    speed = df.format(progressInfo.speed)+"B/s";
                }
            }
            contentView.setTextViewText(R.id.txt_speed,speed);
        }

        // Replacing contentView on the shared notification and posting again with the same id
        // updates the shown notification in place.
        notification.contentView = contentView;
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Holds one progress report. As a non-static inner class, it is created through an existing
     * notifier, e.g. notifier.new ProgressInfo().
     */
    public class ProgressInfo
    {
        public void setDownloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
        }



        public void setCompleted(boolean completed) {
            this.completed = completed;
        }



        public long downloadedSize;

        public String name;
        public long totalSize;
        public void setName(String name) {
            this.name = name;
        }

        // 下载百分比
        public int percent;

        // 下载速度
        public double speed;

        public String fileName;

        // 下载完成标志
        public boolean completed;

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }
    }

}
