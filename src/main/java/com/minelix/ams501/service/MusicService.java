/*
 * Foreground service that keeps one ongoing notification and listens for broadcasts. onCreate
 * builds the binder and the notification, calls startForeground, registers one receiver for four
 * notification actions and an ordered CheckActivityExist broadcast, and prepares a thread that
 * logs all live threads every 3 seconds while running is true. Clients in the same process bind,
 * get the instance through LocalBinder, call updateNotification to redraw from a RemoteViewInfo,
 * and call stopMusic before leaving.
 */
package com.minelix.ams501.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Status;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.util.Constants;

import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * <p>
 * 前台服务
 */
public class MusicService extends Service {

    private static final String TAG = "MusicService";

    /**
     * Null until onCreate assigns it; onBind hands this same object to every client.
     */
    public LocalBinder binder;//bind接口


    /**
     * One instance serves both filter registrations, so the single unregisterReceiver call in
     * onDestroy removes both.
     */
    public BroadcastReceiver receiver = new MyBroadcastReceiver();

    public NotificationManager notificationManager;

    public Notification notification;

    public MusicService() {
        new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new LocalBinder();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Must follow the notificationManager assignment: createNotification uses it to create the
        // channel and skips the channel when it is null.
        createNotification();
        // Plain assignment replaces every flag the builder set, such as the ongoing flag from
        // setOngoing, before the OR steps add flags back.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        try {
            notification.priority = Notification.PRIORITY_MAX;// 最高级别通知
        } catch (Error error) {
        }
        startForeground(Constants.NOTIFICATION_ID_PLAY_SERVICE, notification);
        int sdkInt = Build.VERSION.SDK_INT;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501phone.ACTION_CONTENT_TO_FRONT");
        filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE");
        filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_PLAY_NEXT");
        filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_DELETE");
        // Apps targeting API 34 and up must state whether a runtime receiver is exported, or
        // registerReceiver throws; the four notification actions are registered as exported.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        filter = new IntentFilter();
        // Ordered broadcasts reach higher-priority receivers first, so this receiver can end
        // delivery with abortBroadcast before lower-priority receivers see it.
        filter.setPriority(200);
        filter.addAction("com.minelix.ams501.order.CheckActivityExist");
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        serverThread = new Thread() {
            private int runCount = 0;
            @Override
            public void run() {


                // do-while makes at least one pass even if running is already false; each pass
                // sleeps 3 s, then logs the id, name and state of every thread.
                do {
                    AppLog.log(TAG,  "run count="+runCount++);
                    // Any exception, including InterruptedException from the sleep, is swallowed,
                    // so interrupting the thread does not end the loop; only running turning false
                    // does.
                    try {
                        Thread.sleep(3000);
                        Thread allThreads[] = getAllThreads();
                        int i = 0;
                        for (Thread thread : allThreads) {
                            AppLog.log(TAG, "[" + i + "]:id=" + thread.getId() + "name=" + thread.getName() + "state=" + thread.getState());
                            i++;
                        }
                    } catch (Exception e) {
                    }
                } while (running);
                AppLog.log(TAG, "thread finished");
            }
        };
        serverThread.setName("my_server_thread");
    }
    /* returns all threads */
    public Thread[] getAllThreads() {
        final ThreadGroup group = findRootThreadGroup();
        // activeCount is only an estimate, so the array is doubled to leave room for threads
        // started meanwhile. For example, a count of 10 gives 20 slots; if enumerate fills 12, the
        // copy returns exactly 12.
        Thread[] threads = new Thread[group.activeCount()*2];
        int count = group.enumerate( threads, true);
        Thread[] result = new Thread[count];
        System.arraycopy( threads, 0, result, 0, count);
        return result;
    }
    /* returns the root thread group */
    ThreadGroup findRootThreadGroup() {
        ThreadGroup rootgroup = Thread.currentThread( ).getThreadGroup( );
        ThreadGroup parentgroup;
        // Climbs parents until getParent returns null; the last group reached is the root, whose
        // recursive enumerate covers every group.
        while ( (parentgroup = rootgroup.getParent())!= null) {
            rootgroup = parentgroup;
        }
        return rootgroup;
    }
    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, Service.START_STICKY, startId);
        // START_STICKY asks the system to recreate the service after killing it, and may then call
        // this with a null intent, which this method never reads.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        unregisterReceiver(receiver);
        // Lets the logging loop exit after its current sleep; nulling serverThread drops only this
        // reference, and the thread runs until the loop exits.
        running = false;
        serverThread = null;
    }

    public Thread serverThread;
    public boolean running = true;


    /**
     * 通知栏点击
     */

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTENT_TO_FRONT")) {
                AppLog.log(TAG, "receive " + intent.getAction());
            } else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE")) {
                AppLog.log(TAG, "receive " + intent.getAction());

            } else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_PLAY_NEXT")) {
                AppLog.log(TAG, "receive " + intent.getAction());
            } else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_DELETE")) {
                AppLog.log(TAG, "receive " + intent.getAction());
            } else if ("com.minelix.ams501.order.CheckActivityExist".equals(intent.getAction())) {
                AppLog.log(TAG, "receive " + intent.getAction());
                // Builds the path from the directory, "/" and a name from the current local time.
                // MONTH gets +1 because Calendar months count from 0, so January is written as 01.
                String sRestartRecordDirectory = AppContext.getInstance().getRestartRecordDirectory() + "/";
                Calendar nowTime = Calendar.getInstance();
                String sDateTime = sRestartRecordDirectory + String.format("重启记录-%04d年%02d月%02d日%02d时%02d分%02d秒.txt", nowTime.get(Calendar.YEAR),
                        nowTime.get(Calendar.MONTH) + 1,
                        nowTime.get(Calendar.DAY_OF_MONTH),
                        nowTime.get(Calendar.HOUR_OF_DAY),
                        nowTime.get(Calendar.MINUTE),
                        nowTime.get(Calendar.SECOND));
                FileOutputStream file = null;
                try {
                    file = new FileOutputStream(sDateTime);
                    // The file's only content is its own full path, encoded with the platform
                    // default charset.
                    file.write(sDateTime.getBytes());
                    // This close handles the normal path; the finally block covers a failed write,
                    // and a second close on an already closed FileOutputStream does nothing.
                    file.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (file != null) {
                        try {
                            file.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                abortBroadcast();
            }
        }
    }


    /**
     * Builds the notification into the notification field without posting it. From API 26 it first
     * creates a silent high-importance channel, and tapping sends ACTION_CONTENT_TO_FRONT to this
     * service's own receiver.
     */
    public final void createNotification() {
        NotificationCompat.Builder builder = null;
        String CHANNEL_ID = "com.ch.chmusic";
        String CHANNEL_NAME = "default";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(getApplicationContext(),
                    CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        Intent bIntent = new Intent("com.minelix.ams501phone.ACTION_CONTENT_TO_FRONT");
        // Request code 0 with FLAG_IMMUTABLE; API 31 and up require a mutability flag on every
        // PendingIntent.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(this, 0,
                bIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // AppContext must return at least two strings, title first and then content; a shorter
        // array throws ArrayIndexOutOfBoundsException here.
        String[] sNotifications = AppContext.getInstance().getNotificationTitleAndContent();
        String sTitle = sNotifications[0];
        String sContent = sNotifications[1];

        builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(sTitle)
                .setContentText(sContent)
                .setContentIntent(broadcastIntent).setOngoing(true);
        notification = builder.build();
    }

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    /**
     * Only rebuilds notification.contentView from info; posting is left to the caller, as
     * updateNotification does.
     */
    public void updateNotificationView(RemoteViewInfo info) {
        Intent playPauseIntent = new Intent("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE");
        PendingIntent playPausePi = null;
        Intent playNextIntent = new Intent("com.minelix.ams501phone.ACTION_CONTROL_PLAY_NEXT");
        PendingIntent playNextPi = null;

        Intent deleteIntent = new Intent("com.minelix.ams501phone.ACTION_CONTROL_DELETE");
        PendingIntent deletePi = null;
        // All three use request code 0, but their different actions keep them distinct
        // PendingIntents, so each button sends its own action.
        playPausePi = PendingIntent.getBroadcast(this, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        playNextPi = PendingIntent.getBroadcast(this, 0, playNextIntent, PendingIntent.FLAG_IMMUTABLE);

        deletePi = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        //1.创建在通知栏上显示的视图res/layout/notify_show_playmusic.xml
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notify_show_playmusic);
        //2.为视图上的按钮添加点击事件 通过PendingIntent发送相应的广播
        mRemoteViews.setOnClickPendingIntent(R.id.img_notifyPlayOrPause, playPausePi);
        mRemoteViews.setOnClickPendingIntent(R.id.img_notifyNext, playNextPi);
        mRemoteViews.setOnClickPendingIntent(R.id.img_notifyDelete, deletePi);
        if (info.bitmap != null) {
            mRemoteViews.setImageViewBitmap(R.id.img_notifyIcon, info.bitmap);
        } else {
            mRemoteViews.setImageViewResource(R.id.img_notifyIcon, R.drawable.icon_music);
        }
        {
            String strMusicName = info.track;

            mRemoteViews.setTextViewText(R.id.txt_notifyMusicName, strMusicName);
        }
        {
            // Joins number, the middle_dot string and artist, skipping null parts: number "2" with
            // no artist gives "2" plus the dot, no number with artist "A" gives "A", and both null
            // leaves it empty.
            String strNickName = "";
            if (null != info.number) {
                strNickName += info.number;
                strNickName += getResources().getString(R.string.middle_dot);
            }
            if (null != info.artist) {
                strNickName += info.artist;
            }

            mRemoteViews.setTextViewText(R.id.txt_notifyNickName, strNickName);
        }

        // Only MPD_STATE_PLAY shows the pause icon; any other state, including null, shows the
        // play icon.
        if (Status.PlayState.MPD_STATE_PLAY == info.playState) {
            mRemoteViews.setImageViewResource(R.id.img_notifyPlayOrPause, R.drawable.sbtn_pause);
        } else {

            mRemoteViews.setImageViewResource(R.id.img_notifyPlayOrPause, R.drawable.sbtn_play);
        }
        //3.将自定义视图绑定到通知
        notification.contentView = mRemoteViews;

    }

    /**
     * Rebuilds the notification view from info and posts it again under the foreground id, so the
     * shown title, artist, cover and play button follow the current song.
     */
    public void updateNotification(RemoteViewInfo info) {
        if (info == null || notification == null) {
            return;
        }
        updateNotificationView(info);
        notificationManager.notify(Constants.NOTIFICATION_ID_PLAY_SERVICE, notification);
    }

    /**
     * Ends the service's work before it is unbound and stopped: the logging thread leaves its loop
     * and the foreground notification is removed.
     */
    public void stopMusic() {
        running = false;
        stopForeground(true);
    }

    /**
     * Removes the posted notification by the shared id, but leaves running and the foreground
     * state as they are.
     */
    public void cancelNotification() {
        notificationManager.cancel(Constants.NOTIFICATION_ID_PLAY_SERVICE);
    }


}
