/*
 * Runs song downloads one at a time from a FIFO queue and reports each one to listeners and to a
 * single progress notification. enqueue adds a task to both queue and pendingTasks and calls
 * processQueue. processQueue is guarded by busy; it polls the next task and either hands its URL
 * straight to DownloadBase or, for songId 4, first resolves the URL through the hifi API via
 * loadPlayUrl and then requestDownloadUrl. DownloadBase posts back through handler with what 4097
 * for progress and 4098 for the end. handleDownloadMessage then renames or tags the temp file,
 * records it in songLibrary, starts media scans and calls processQueue again. All of these paths
 * share currentTask, progress and busy.
 */
package com.minelix.ams501.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.ResultCode;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.hifi.data.StreamMedia;
import com.minelix.dms500.AppContext;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.quaronia.library.network.DownloadBase;

import com.minelix.library.util.FileUtils;
import app.hifi.api.HifiApi;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import model.ID3Tag;
import model.ID3v2Tag;
import model.Mp3TagFile;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadSongManager {

    /**
     * Receives every successfully finished download, and is saved to config after each addition.
     */
    public DownloadedFileManager songLibrary;
    /**
     * Built lazily by createNotification on the first showProgress call; its contentView is
     * replaced on every update.
     */
    public Notification notification;
    public NotificationManager notificationManager;
    /**
     * Every notify call uses this same id, so one notification is updated in place rather than a
     * new one posted per task or step.
     */
    public int notificationId = Constants.NOTIFICATION_ID_DOWNLOADPROGRESS;
    public DownloadBase downloader;
    public AppContext appContext;
    public Context context;
    public Handler handler;

    public DownloadSongManager(Context context, FavoriteManager favoriteManager, DownloadedFileManager songLibrary) {
        this.context = context;
        // The no-argument Handler binds to the Looper of the constructing thread, so the manager
        // must be built on a thread with a Looper, and every download message is handled on that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleDownloadMessage(msg);
                super.handleMessage(msg);
            }
        };
        appContext = AppContext.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.songLibrary = songLibrary;
        // The downloader is given this handler, which is how progress and completion messages
        // reach handleDownloadMessage.
        downloader = new DownloadBase(context,handler);
    }

    /**
     * Plain list: the same listener can be added twice and is then called twice; listeners are
     * called in the order they were added.
     */
    public List<DownloadSongListener> listeners = new ArrayList<>();

    public void addListener(DownloadSongListener listener) {
        listeners.add(listener);
    }

    /**
     * Tasks not yet started; pendingTasks also keeps the running task until that task ends.
     */
    public Queue<DownloadSongInfo> queue = new LinkedList<>();

    /**
     * processQueue calls this only for songId 4 tasks with a nonzero fileSize; fileSize carries
     * the track id that is passed to getHifiSongDetail. For other ids nothing happens.
     */
    public void loadPlayUrl(final DownloadSongInfo downloadSongInfo) {
        int songId = 0;
        long netSongId = 0;

        songId = downloadSongInfo.songId;
        netSongId= downloadSongInfo.fileSize;

        if (songId== 4) {
            AppLog.debug(TAG, "loadTrackPlayUrls netSongId=" + netSongId);
            // The TripleHolder carries the task, so the callback reads it back as first instead of
            // capturing the parameter.
            AppContext.getInstance().getHifiSongDetail(netSongId, new TripleHolder<SongDetail>(downloadSongInfo) {

                @Override
                public void onSuccess(SongDetail songDetail) {
                    AppLog.debug(TAG,"songDetail="+songDetail);
                    // Caches the detail under its id in mHifiPlayUrlCache before the download URL
                    // is requested.
                    AppContext.getInstance().mHifiPlayUrlCache.put(songDetail.getId(),songDetail);
                    DownloadSongInfo downloadSongInfo = (DownloadSongInfo) first;
                    requestDownloadUrl(downloadSongInfo,songDetail);

                }

                @Override
                public void onError(int code, String msg) {

                    // Only error code 1012 shows a toast, but every error still notifies listeners
                    // and moves on to the next task.
                    if (code == 1012) {
                        AppContext.getInstance().toast(AppContext.getInstance().getString(R.string.download_error)+","+msg);
                    }

                    //当获取歌曲播放地址失败时，要取下一个
                    for (DownloadSongListener listener : listeners) {
                        listener.onDownloadError(currentTask);
                    }
                    // busy must be cleared before processQueue; otherwise processQueue returns at
                    // once and the queue stalls.
                    busy = false;         //下个任务
                    processQueue();
                }

            });

        }
    }

    /**
     * True from the moment processQueue takes a task until that task's success or failure path
     * clears it. While it is true, further processQueue calls do nothing, so only one download
     * runs at a time.
     */
    public boolean busy = false;
    public final void processQueue() {

        if (!busy) {
            busy = true;
            AppLog.debug(TAG,"before queue poll="+currentTask);
            // Drops the previous task from pendingTasks. This also covers tasks that failed before
            // any download, so they stop counting in isDuplicate.
            pendingTasks.remove(currentTask);
            // poll returns null on an empty queue; currentTask then stays null until the next
            // enqueue.
            currentTask = queue.poll();
            AppLog.debug(TAG,"after queue poll="+currentTask);
            if (currentTask!=null) {
                for (DownloadSongListener listener : listeners) {
                    listener.onDownloadStart(currentTask);
                }

                // The shared progress object is reset for the new task, so the notification shows
                // 0% with the new track name.
                progress.finished = false;
                progress.name = currentTask.getTrack();
                progress.percent = 0;
                showProgress(progress);

                if (currentTask.songId==4) {
                    // A zero fileSize means there is no track id to look up, so the task fails
                    // immediately and the queue moves on.
                    if (currentTask.fileSize != 0) {
                        loadPlayUrl(currentTask);
                    } else {
                        appContext.toast(appContext.getString(R.string.download_error)+","+appContext.getString(R.string.no_download_addr));

                        for (DownloadSongListener listener : listeners) {
                            listener.onDownloadError(currentTask);
                        }
                        // 下载失败，设置忙碌状态为false后继续队列
                        busy = false;
                        // This recursive call tries the next queued task right away; with busy
                        // cleared it can proceed.
                        processQueue();
                    }
                } else {
                    // Tasks other than songId 4 must already carry downloadUrl. 4097 and 4098 are
                    // the what-values DownloadBase is told to post for progress and completion,
                    // matching the cases in handleDownloadMessage.
                    if (!StringUtils.isEqual(currentTask.downloadUrl, null)) {
                        downloader.download(currentTask.getDownloadUrl(),currentTask.getFileTemp(),4097,4098);
                    } else {

                        appContext.toast(appContext.getString(R.string.download_error)+","+appContext.getString(R.string.no_download_addr));
                        for (DownloadSongListener listener : listeners) {
                            listener.onDownloadError(currentTask);
                        }
                        // 下载失败，设置忙碌状态为false后继续队列
                        busy = false;
                        processQueue();
                    }
                }
            } else {
                // 当队列为空时，设置忙碌状态为false
                busy = false;
            }
        }
    }

    public DownloadSongInfo currentTask;

    /**
     * Runs on the handler's thread and assumes currentTask is the task whose download produced the
     * message.
     */
    public void handleDownloadMessage(Message msg) {
        switch (msg.what) {
            case 4097:
                DownloadSongInfo downloadSongInfo = currentTask;
                // arg1 and arg2 are stored in sampleRate and bitrate. The percent formula below
                // treats arg1 as bytes received and arg2 as the total, with 0 meaning the total is
                // unknown.
                downloadSongInfo.sampleRate = msg.arg1;
                downloadSongInfo.bitrate = msg.arg2;
                for (DownloadSongListener listener : listeners) {
                    // onDownloadPaused is the callback listeners receive on every progress
                    // message.
                    listener.onDownloadPaused(currentTask);
                }
                int percent;
                if (msg.arg2 != 0) {
                    // The 100L makes the multiplication long, so arg1*100 cannot overflow int for
                    // large files. Example: arg1 5242880 and arg2 10485760 give 50.
                    percent = (int) (downloadSongInfo.sampleRate * 100L / downloadSongInfo.bitrate);
                } else {
                    // 总大小未知时按20MB估算
                    percent = (int) (downloadSongInfo.sampleRate * 100L / (20*1024*1024));
                    if (percent >= 100) {
                        percent = 99;
                    }
                }

                // The notification is rebuilt only when the whole-number percent changes, so there
                // are at most about 101 updates per download.
                if (progress.percent != percent) {
                    progress.percent = percent;
                    showProgress(progress);
                }

                break;
            case 4098:

                // busy is cleared first so the processQueue call at the end of this case can start
                // the next task.
                busy = false;
                pendingTasks.remove(currentTask);
                progress.finished = true;
                // msg.obj carries a DownloadBase.ERROR; none means success, and any other value
                // takes the failure branch.
                DownloadBase.ERROR errorCode = (DownloadBase.ERROR) msg.obj;
                if (errorCode == DownloadBase.ERROR.none) {

                    // The final name is chosen only now, so a file that appeared after the task
                    // was queued still leads to a free -N suffix.
                    String downloadDestePath = buildFileName(currentTask);
                    currentTask.file = downloadDestePath;
                    for (DownloadSongListener listener : listeners) {
                        listener.onDownloadFinished(currentTask);
                    }

                    // Only mp3 results get tags. The test uses StringUtils.getExtension on the
                    // URL, with getFileExtension's result as the second argument.
                    if (StringUtils.isEqual("mp3", StringUtils.getExtension(currentTask.getDownloadUrl(),getFileExtension(currentTask)))) {
                        try {
                            // writeId3Tag saves a tagged copy at file and deletes the temp file.
                            // On any tag or IO exception, the catches fall back to a plain rename,
                            // so the audio is still kept.
                            writeId3Tag(currentTask);
                        } catch (InvalidDataException | UnsupportedTagException | NotSupportedException  e) {
                            e.printStackTrace();
                            new File(currentTask.fileTemp).renameTo(new File(currentTask.file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            new File(currentTask.fileTemp).renameTo(new File(currentTask.file));
                        }
                    } else {
                        // Other formats are moved from the temp path to the final name without
                        // changes.
                        File originalFile = new File(currentTask.fileTemp);     //!!!这里必须是temp
                        File targetFile = new File(currentTask.file);
                        originalFile.renameTo(targetFile);
                        AppLog.debug(TAG,"rename file");
                    }

                    // getLocalCoverPath holds the quality marker (see getFileExtension), and it is
                    // what gets stored as the quality.
                    DownloadedFile downloadedFile = new DownloadedFile(currentTask.getArtist(),currentTask.getAlbum(),currentTask.getTrack(),
                            currentTask.getDownloadUrl(),currentTask.getCoverUrl(), currentTask.getFile(), currentTask.songId, currentTask.fileSize);
                    downloadedFile.setQuality(currentTask.getLocalCoverPath());
                    songLibrary.addDownloadedFile(downloadedFile);
                    songLibrary.saveToConfig();
                    // Both the app's own scanner and the system MediaScannerConnection are given
                    // the new path.
                    AppContext.getInstance().mMusicScanManager.scanPaths(new String[]{currentTask.file},null,null);


                    MediaScannerConnection.scanFile(context, new String[]{currentTask.file},
                            null, new MediaScanCallback(currentTask) {  //task是为了回调中使用
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    AppLog.verbose("ExternalStorage", "Scanned " + path + ":");
                                    AppLog.verbose("ExternalStorage", "-> uri=" + uri);
                                    for (DownloadSongListener listener : listeners) {
                                        // Listeners get onDownloadResumed only after the system
                                        // scan finishes, which is later than onDownloadFinished.
                                        listener.onDownloadResumed(task);
                                    }

                                }
                            });

                } else {

                    // On failure, the error name is kept in the task's lyrics field and reused in
                    // the toast below.
                    currentTask.lyrics = errorCode.toString();

                    for (DownloadSongListener listener : listeners) {
                        listener.onDownloadError(currentTask);
                    }
                    appContext.toast(appContext.getString(R.string.download_failed)+"，"+currentTask.lyrics);
                }

                // Posts the finished state: the bar is hidden and the complete text is shown, for
                // both success and failure.
                showProgress(progress);

                //继续任务队列
                processQueue();

                break;
        }
    }

    /**
     * Returns flac only for songId 4 with quality "highQuality"; every other task gets mp3.
     */
    public String getFileExtension(DownloadSongInfo task) {
        String extension;
        if (task.songId==4&&StringUtils.isEqual(task.getLocalCoverPath(),"highQuality")) {
            extension = "flac";
        } else {
            extension = "mp3";
        }
        return extension;
    }

    /**
     * Tries the plain name first, then suffixes -1, -2, and so on, until FileUtils.exists is
     * false. Example: if "A-B.mp3" and "A-B-1.mp3" exist, the result is "A-B-2.mp3". A null task
     * gives null.
     */
    public String buildFileName(DownloadSongInfo task) {
        if (task==null) {
            return null;
        }
        String extension = getFileExtension(task);
        String file = buildFilePath(task.getArtist(), task.getAlbum(), task.getTrack(), null, task.getDownloadUrl(),extension);
        if (FileUtils.exists(file)) {
            int i=1;
            while(true) {
                file = buildFilePath(task.getArtist(), task.getAlbum(), task.getTrack(), "-" + i, task.getDownloadUrl(),extension);
                if (FileUtils.exists(file)) {
                    i++;
                } else {
                    AppLog.debug(TAG, "after detect same name,strFile=" + file);
                    return file;
                }
            }
        }
        return file;
    }

    /**
     * Name is "artist-name", with the hyphen only when both are set; strAlbum is not used. Returns
     * null when artist and name are both null. "/" becomes "_" so the name stays in the storage
     * directory. Example: artist "A/B", name "C", suffix "-2" gives "<storage>/A_B-C-2.<ext>". The
     * extension comes from StringUtils.getExtension on downloadUrl with extension as the second
     * argument.
     */
    public String buildFilePath(String strArtist, String strAlbum, String strName, String suffix, String downloadUrl, String extension) {
        String strFile = "";
        if (strArtist != null) {
            strFile += strArtist;
            if (strName != null) {
                strFile += "-";
            }
        }
        if (strName != null) {
            strFile += strName;
        }
        if (StringUtils.isEqual(strFile, "")) {
            return null;
        }
        if (suffix != null) {
            strFile += suffix;
        }
        strFile = strFile.replaceAll("/", "_");
        strFile = AppContext.getInstance().getStorageDirectory() + "/" + strFile + "." + StringUtils.getExtension(downloadUrl,extension);
        return strFile;
    }

    /**
     * Uses the same artist-name rule as buildFilePath, but with no suffix and a fixed .temp
     * extension, so two tasks with the same artist and name map to one temp path.
     */
    public String buildTempFilePath(String strArtist, String strAlbum, String strName) {
        String strFile = "";
        if (strArtist != null) {
            strFile += strArtist;
            if (strName != null) {
                strFile += "-";
            }
        }
        if (strName != null) {
            strFile += strName;
        }
        if (StringUtils.isEqual(strFile, "")) {
            return null;
        }
        strFile = strFile.replaceAll("/", "_");
        strFile = AppContext.getInstance().getStorageDirectory() + "/" + strFile + ".temp";
        return strFile;
    }

    /**
     * One instance is shared by every task and by all callbacks; each new task resets it rather
     * than creating a new one.
     */
    public DownloadProgress progress = new DownloadProgress();

    /**
     * percent is drawn against a progress bar with max 100. finished switches showProgress to the
     * completed layout state.
     */
    public class DownloadProgress {
        public String name;
        public int percent;
        public boolean finished;
    }

    /**
     * On Android 8 and later, this registers a high-importance channel with vibration, lights and
     * sound turned off. Below that, NotificationCompat ignores the channel id.
     */
    public final void createNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.ch.chmusic.download";
            String CHANNEL_ONE_NAME = "default";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, CHANNEL_ONE_ID);
        } else {
            builder = new NotificationCompat.Builder(context, "com.ch.chmusic.download");
        }
        Intent intent = new Intent("com.minelix.ams501phone.ACTION_CONTENT_TO_DOWNLOAD");
        // Tapping the notification sends this broadcast action. The PendingIntent is immutable,
        // which Android 12+ requires one of the mutability flags for.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AMS501")
                .setContentText("ams501 apk")
                .setContentIntent(pi);
        notification = builder.build();
    }

    /**
     * Compares against pendingTasks, which holds the queued tasks plus the running one. songId 4
     * tasks match on fileSize (the track id) together with the quality marker; other tasks match
     * on downloadUrl. A task with a null downloadUrl is never reported as a duplicate.
     */
    public boolean isDuplicate(DownloadSongInfo downloadSongInfo) {//集合中是否有重复的

        if (downloadSongInfo.songId == 4) {

            for (DownloadSongInfo downloadSongInfo1:pendingTasks){

                long trackId0 = downloadSongInfo.fileSize;
                String quality0 = null;
                trackId0=downloadSongInfo.fileSize;
                quality0=downloadSongInfo.getLocalCoverPath();

                long trackId1 = downloadSongInfo1.fileSize;
                String quality1 = null;
                trackId1=downloadSongInfo1.fileSize;
                quality1=downloadSongInfo1.getLocalCoverPath();

                if (trackId0==trackId1&&StringUtils.isEqual(quality0,quality1)){
                    return true;
                }

            }

        }else {

            String downloadUrl0 = null;
            if (downloadSongInfo.downloadUrl != null) {

                downloadUrl0 = downloadSongInfo.downloadUrl;

                for (DownloadSongInfo downloadSongInfo1 : pendingTasks) {

                    String downloadUrl1 = downloadSongInfo1.downloadUrl;
                    if (StringUtils.isEqual(downloadUrl1, downloadUrl0)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Queued tasks plus the running task; entries leave in processQueue and at completion in
     * handleDownloadMessage.
     */
    public ArrayList<DownloadSongInfo> pendingTasks = new ArrayList<>();
    /**
     * Adds the task to both collections, and the download starts at once only if nothing is
     * running. No duplicate check is made here, so callers use isDuplicate first.
     */
    public void enqueue(DownloadSongInfo item) {
        AppLog.debug(TAG,"queue offer="+item);
        queue.offer(item);

        pendingTasks.add(item);

        processQueue();
    }

    public void removeListener(DownloadSongListener listener) {
        listeners.remove(listener);
    }

    private static final String TAG = "DownloadSongManager";

    /**
     * Picks one of three ways to get a real URL from the quality marker in getLocalCoverPath.
     * highQuality places a download order and then fetches a stream for the detail's downloadUrl.
     * streamQuality fetches a playback stream for the playurl. Any other value fetches the
     * listenurl through requestRaw. Every failure path clears busy and continues the queue.
     */
    public final void requestDownloadUrl(final DownloadSongInfo downloadSongInfo,SongDetail songDetail){

        if (downloadSongInfo.getLocalCoverPath()=="highQuality"){
            AppLog.debug(TAG, "无损url=" + songDetail.getDownloadUrl());
            HashMap<String, Object> paramsPurchaseMusic = new HashMap<>();
            final HashMap<String, Object> orderParams = new HashMap<>();
            orderParams.put("ordertype", 5);
            orderParams.put("contentid", songDetail.getId());
            orderParams.put("username", appContext.mHifiAccountNo);
            // The holder carries the task and the detail, which the callback reads back as first
            // and second.
            HifiApi.newDownloadOrder(paramsPurchaseMusic, orderParams, new TripleHolder<ResultCode>(downloadSongInfo,songDetail) {
                @Override
                public void onError(int code, String msg) {
                    // 如果请求失败，则弹出一个提示框，并设置忙碌状态为false
                    AppContext.getInstance().toast(AppContext.getInstance().getString(R.string.can_not_buy_songs), code, msg);
                    // An order failure only shows a toast before the queue moves on.
                    busy = false;         //这里下载失败了，继续队列
                    processQueue();
                }

                @Override
                public void onSuccess(ResultCode resultCode) {
                    if (resultCode.isSuccess()) {
                        DownloadSongInfo downloadSongInfo1 = (DownloadSongInfo) first;
                        final SongDetail songDetail = (SongDetail) second;
                        HashMap<String, Object> streamParams=new HashMap<>();
                        streamParams.put("url",songDetail.getDownloadUrl());
                        streamParams.put("username",appContext.mHifiAccountNo);

                        HifiApi.getStreamMedia(streamParams, new TripleHolder<StreamMedia>(downloadSongInfo1) {
                            @Override
                            public void onSuccess(StreamMedia streamMedia) {

                                final DownloadSongInfo downloadSongInfo = (DownloadSongInfo) first;

                                // The resolved URL is stored on the task. The date, token and
                                // Authorization values from the response are sent as request
                                // headers below.
                                downloadSongInfo.downloadUrl=streamMedia.getUrl();
                                AppLog.debug(TAG,"无损url2="+downloadSongInfo.downloadUrl);

                                // Progress is reset again after the network round trips; the name
                                // comes from currentTask, the task processQueue started.
                                progress.finished = false;
                                progress.name = currentTask.getTrack();
                                progress.percent = 0;
                                showProgress(progress);
                                HashMap<String, Object> param = new HashMap<>();
                                param.put("date", streamMedia.getDate());
                                param.put("x-oss-security-token", streamMedia.getxOssSecurityToken());
                                param.put("Authorization", streamMedia.getAuthorization());
                                // The same what-values are used, so completion flows into
                                // handleDownloadMessage as for a plain download.
                                downloader.downloadWithHeaders(streamMedia.getUrl(),downloadSongInfo.getFileTemp(),4097,4098,param);
                            }

                            @Override
                            public void onError(int code, String msg) {

                                if (code == 1012) {
                                    AppContext.getInstance().toast(AppContext.getInstance().getString(R.string.download_error)+","+msg);
                                }

                                for (DownloadSongListener listener : listeners) {
                                    listener.onDownloadError(currentTask);
                                }
                                busy = false;
                                processQueue();

                            }
                        });

                    } else {
                        // 购买失败时，弹出错误提示，并设置忙碌状态为false
                        if (resultCode.isMoneyInsufficent()) {   //如果提示余额不足
                            AppContext.getInstance().toast(
                                    AppContext.getInstance().getString(R.string.insufficient_balance) + ":" + resultCode.toString());
                        } else {
                            AppContext.getInstance().toast(AppContext.getInstance().getString(R.string.can_not_buy_songs) + "," + resultCode.toString());
                        }
                        busy = false;         //这里下载失败了，继续队列
                        processQueue();
                    }
                }
            });
        } else if (downloadSongInfo.getLocalCoverPath()=="streamQuality") {

            AppLog.debug(TAG, "流媒体url=" + songDetail.getPlayurl());
            HashMap<String, Object> params1 = new HashMap<>();
            params1.put("url", songDetail.getPlayurl());
            params1.put("accountNo", appContext.mHifiAccountNo);
            HifiApi.getStreamMediaForPlayback(params1, new TripleHolder<StreamMedia>(downloadSongInfo) {
                @Override
                public void onSuccess(StreamMedia streamMedia) {

                    DownloadSongInfo downloadSongInfo = (DownloadSongInfo) first;
                    downloadSongInfo.downloadUrl=streamMedia.getUrl();
                    AppLog.debug(TAG,"流媒体url2="+downloadSongInfo.downloadUrl);

                    progress.finished = false;
                    progress.name = currentTask.getTrack();
                    progress.percent = 0;
                    showProgress(progress);
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("date", streamMedia.getDate());
                    param.put("x-oss-security-token", streamMedia.getxOssSecurityToken());
                    param.put("Authorization", streamMedia.getAuthorization());
                    downloader.downloadWithHeaders(streamMedia.getUrl(),downloadSongInfo.getFileTemp(),4097,4098,param);

                }

                @Override
                public void onError(int code, String msg) {
                    if (code == 1012) {
                        AppContext.getInstance().toast(AppContext.getInstance().getString(R.string.download_error)+","+msg);
                    }

                    for (DownloadSongListener listener : listeners) {
                        listener.onDownloadError(currentTask);
                    }
                    busy = false;
                    processQueue();
                }
            });

        } else{   //常规
            AppLog.debug(TAG, "常规url=" + songDetail.getListenurl());

            HashMap<String, Object> params=new HashMap<>();
            params.put("url",songDetail.getListenurl());
            params.put("accountNo",appContext .mHifiAccountNo);
            // requestRaw returns the URL as its result rather than through a callback, so this
            // branch finishes within this call.
            String downloadUrl = HifiApi.requestRaw(params);  //这里获取downloadUrl的方式不一样
            downloadSongInfo.downloadUrl = downloadUrl;

            if (downloadSongInfo.downloadUrl == null) {
                AppLog.error(TAG,"下载失败,地址为空");
                AppLog.error(TAG, "常规DownloadUrl ori=" + songDetail.getListenurl());
                AppContext.getInstance().toast(appContext.getString(R.string.download_error)+","+appContext.getString(R.string.address_is_empty));
                for (DownloadSongListener listener : listeners) {
                    listener.onDownloadError(currentTask);
                }
                // 下载失败，设置忙碌状态为false后继续队列
                busy = false;
                processQueue();

            }else {

                progress.finished = false;
                progress.name = currentTask.getTrack();
                progress.percent = 0;
                showProgress(progress);
                downloader.download(downloadSongInfo.getDownloadUrl(),downloadSongInfo.getFileTemp(),4097,4098);
            }
        }
    }

    /**
     * Builds a fresh RemoteViews on each call and reposts it under notificationId. When finished,
     * the bar is hidden and the complete text is shown; otherwise the bar is shown with max 100
     * and text such as "42%".
     */
    public final void showProgress(DownloadProgress progress) {
        if (notification == null) {
            createNotification();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notify_show_download);
        if (progress.name != null) {
            views.setTextViewText(R.id.txt_name, this.progress.name);
        } else {
            views.setTextViewText(R.id.txt_name, null);
        }
        if (progress.finished) {
            views.setViewVisibility(R.id.bar_percent, View.GONE);
            views.setTextViewText(R.id.txt_complete, appContext.getString(R.string.download_complete));
            views.setTextViewText(R.id.txt_percent, null);
        } else {
            views.setViewVisibility(R.id.bar_percent, View.VISIBLE);
            views.setProgressBar(R.id.bar_percent, 100, progress.percent, false);
            views.setTextViewText(R.id.txt_complete, null);
            views.setTextViewText(R.id.txt_percent, progress.percent + "%");
        }
        notification.contentView = views;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Abstract so each use supplies onScanCompleted; the task is fixed at construction and stays
     * readable in the callback.
     */
    public abstract class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener{

        public DownloadSongInfo task;
        public MediaScanCallback(DownloadSongInfo task){

            this.task=task;
        }
    }

    /**
     * Reads fileTemp, reuses its tag or attaches a new ID3v2Tag, sets the fields, saves to
     * taskMp3.file and then deletes the temp file. file must already be set, which
     * handleDownloadMessage does first. If save throws, the temp file is left for the caller's
     * rename fallback.
     */
    public void writeId3Tag(DownloadSongInfo taskMp3) throws InvalidDataException, NotSupportedException, UnsupportedTagException, IOException {
        Mp3TagFile mp3File = new Mp3TagFile(taskMp3.fileTemp);
        ID3Tag id3Tag;
        if (mp3File.hasTag()) {
            id3Tag = mp3File.getTag();
            AppLog.debug("DownloadSongManager","has id3tag");
        } else {
            id3Tag = new ID3v2Tag();
            mp3File.setTag(id3Tag);
            AppLog.debug("DownloadSongManager","new id3tag");
        }
        id3Tag.setArtist(taskMp3.artist);
        id3Tag.setTrack(taskMp3.track);
        id3Tag.setAlbum(taskMp3.album);
        id3Tag.setFileType(StringUtils.getExtension(taskMp3.downloadUrl,getFileExtension(currentTask)));
        id3Tag.setCoverUrl(taskMp3.coverUrl);

        mp3File.save(taskMp3.file);
        File f=new File(taskMp3.fileTemp);   //写完要删除temp文件
        f.delete();

        printId3Tag(taskMp3.file);
    }

    /**
     * Re-reads the saved file and prints its tag fields to standard output. A file without a tag
     * prints nothing, and for the album image only its size and MIME type are printed.
     */
    public void printId3Tag(String pathFile) throws InvalidDataException, UnsupportedTagException, IOException {
        Mp3TagFile mp3file = new Mp3TagFile(pathFile);
        if (mp3file.hasTag()) {
            ID3Tag id3v1Tag = mp3file.getTag();

            AppLog.debug("DownloadSongManager","new id3tag version="+id3v1Tag.getVersion());
            System.out.println("Track: " + id3v1Tag.getTrack());
            System.out.println("Artist: " + id3v1Tag.getArtist());
            System.out.println("Title: " + id3v1Tag.getTitle());
            System.out.println("Album: " + id3v1Tag.getAlbum());
            System.out.println("Year: " + id3v1Tag.getYear());
            System.out.println("Genre: " + id3v1Tag.getGenre() + " (" + id3v1Tag.getGenreDescription() + ")");
            System.out.println("Comment: " + id3v1Tag.getComment());

            System.out.println("Composer: " + id3v1Tag.getComposer());
            System.out.println("Publisher: " + id3v1Tag.getPublisher());
            System.out.println("Original artist: " + id3v1Tag.getOriginalArtist());
            System.out.println("Album artist: " + id3v1Tag.getAlbumArtist());
            System.out.println("Copyright: " + id3v1Tag.getCopyright());
            System.out.println("AudioSourceUrl: " + id3v1Tag.getAudioSourceUrl());
            System.out.println("URL: " + id3v1Tag.getUrl());
            System.out.println("Encoder: " + id3v1Tag.getEncoder());

            byte[] albumImageData = id3v1Tag.getAlbumImage();
            if (albumImageData != null) {
                System.out.println("Have album image data, length: " + albumImageData.length + " bytes");
                System.out.println("Album image mime type: " + id3v1Tag.getAlbumImageMimeType());
            }
        }
    }

}
