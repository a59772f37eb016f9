/*
 * Serializes playback requests for an MPD-based player. Requests are split into groups of
 * PlaybackInfo entries, queued, and run one at a time. processPending takes the head of
 * pendingQueue under operationLocked and either clears the device play queue or starts a chain of
 * ValueRunnables. Each step in that chain posts the next one to the main thread once its MPD or
 * device call answers, until the final step drops the lock and pulls the next object. Each step
 * acts only when its condition on the first entry holds, usually a flag bit, and otherwise passes
 * straight on. Every step ends the chain when the manager is disabled, and several end it on
 * failure. rootUrl remembers the last library path added so that repeat adds can be skipped, and
 * two idle listeners forget it when the device playlist or media configuration changes.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.hifi.data.StreamMedia;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongComment;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongIdList;
import com.minelix.library.mpd.data.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import api.DeviceClient;
import api.DeviceCallback;
import app.hifi.api.MusicUrls;
import app.hifi.api.HifiApi;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueRunnable;
import com.minelix.dms500.cover.KeyEncoder;
import com.minelix.dms500phone.upnp.utils.StringUtils;

/**
 * 待播放管理器 - 负责管理待播放请求列表的创建、执行和取消
 */
public class PendingPlayManager {
    /**
     * Supplies what the steps use: the idle managers, playlist loader, line-in queue, device
     * status snapshot, hifi lookups and account number. The constructor sets it, and it must be
     * non-null before any step or listener registration runs.
     */
    public AppContext appContext;
    
    // UI线程Handler用于回调
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 操作锁定标志，防止多个异步操作同时执行
    public boolean operationLocked = false;
    
    /**
     * Checked at the start of every chain step; while it is true, each step calls unlockAndProcess
     * instead of doing its work.
     */
    public boolean disabled = false;
    
    /**
     * 设置是否禁用
     * 
     * @param disabled 是否禁用
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Disabling cuts the queue back through its last CLEAR_PENDING marker and drops the lock.
        // Each SONG object taken afterwards then ends at its first step without doing its work,
        // and the queue moves on. Enabling only stores the flag, so queued objects wait for the
        // next enqueue or unlock.
        if (disabled) {
            // 从后向前查找 CLEAR_PENDING 标记并移除队列中之前的所有项目
            int clearIndex = -1;
            // The scan runs from the back, so only the last marker counts; any earlier markers are
            // removed along with everything else in front of it.
            for (int i = pendingQueue.size() - 1; i >= 0; i--) {
                PendingPlayObject obj = pendingQueue.get(i);
                if (obj.type == PendingPlayObject.TYPE.CLEAR_PENDING) {
                    clearIndex = i;
                    AppLog.log(TAG, "find CLEAR_PENDING=" + clearIndex);
                    break;
                }
            }
            if (clearIndex >= 0) {
                // 找到目标对象后，逐个移除其前面的所有项目
                PendingPlayObject targetObj = pendingQueue.get(clearIndex);
                // remove(0) takes items from the front up to and including the marker, so [A, B,
                // CLEAR_PENDING, C] leaves [C]. The marker itself is never dispatched.
                while (pendingQueue.remove(0) != targetObj) {}
            }
            // Dropping the lock does not stop a call already waiting for a reply. When that reply
            // arrives, its posted next step sees disabled and unlocks again.
            operationLocked = false;
            return;
        }
        
    }
    
    // 待播放请求队列
    public ArrayList<PendingPlayObject> pendingQueue = new ArrayList<PendingPlayObject>();
    
    private static final String TAG = "PendingPlayManager";
    
    /**
     * 构造函数
     * @param appContext 应用上下文
     */
    public PendingPlayManager(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * 根据rotation旋转请求列表
     * @param req 原始请求
     * @return 旋转后的请求。如果原始请求为空则返回null，不需要旋转则返回原始请求。
     */
    public static PendingPlayRequest rotateRequestList(PendingPlayRequest req) {
        // An empty request gives null rather than an empty copy, so callers must check the size
        // first, as enqueueRequest does.
        if (req.entries.size() == 0) {
            return null;
        }
        // With offset 0, the same object is returned and not copied.
        if (req.offset == 0) {
            return req;
        }
        // The copy carries only entries, not the option fields. enqueueRequest reads just its
        // entries and keeps taking options from the original request.
        PendingPlayRequest rotatedReq = new PendingPlayRequest();
        for (int i = req.offset; i < req.entries.size(); i++) {
            rotatedReq.entries.add(req.entries.get(i));
        }
        // Example: entries [a, b, c, d] with offset 2 give [c, d, a, b]. An offset at or past the
        // size makes the first loop add nothing, and the second loop, bounded by the size, adds
        // everything in the old order.
        for (int i = 0; i < req.offset && i < req.entries.size(); i++) {
            rotatedReq.entries.add(req.entries.get(i));
        }
        return rotatedReq;
    }

    /**
     * The same rotation for a list of PendingPlaySong: the songs from startPos to the end come
     * first, then the ones before it, and the flags are copied. A list that already starts at 0
     * comes back as it is; an empty one gives null.
     */
    public static PendingPlaySongList reorderList(PendingPlaySongList list) {
        if (list.pendingPlaySongList.size() == 0) {
            return null;
        }
        if (list.startPos == 0) {
            return list;
        }
        PendingPlaySongList reordered = new PendingPlaySongList();
        // All six flags travel with the reordered copy, so a caller can use it in place of the
        // original.
        reordered.isGetPlayUrl = list.isGetPlayUrl;
        reordered.isAddToPlayQueue = list.isAddToPlayQueue;
        reordered.isAddTag = list.isAddTag;
        reordered.isPlay = list.isPlay;
        reordered.isSaveToCache = list.isSaveToCache;
        reordered.isUpdatePhonePlaylist = list.isUpdatePhonePlaylist;
        for (int i = list.startPos; i < list.pendingPlaySongList.size(); i++) {
            reordered.pendingPlaySongList.add(list.pendingPlaySongList.get(i));
        }
        // The size bound works as in rotateRequestList: a startPos past the end yields the songs
        // in their old order.
        for (int i = 0; i < list.startPos && i < list.pendingPlaySongList.size(); i++) {
            reordered.pendingPlaySongList.add(list.pendingPlaySongList.get(i));
        }
        return reordered;
    }

    /**
     * Last library path sent to the device. It is "." after a full-library add, the text before
     * the first slash of a URL after a root-path add, or "////" when nothing is remembered.
     * extractRootUrl never returns a string containing a slash, so "////" cannot match any
     * requested path.
     */
    public String rootUrl = "////";
    
    // MPD空闲监听器 - 用于检测播放列表变化
    public long rememberUntil = 0;
    /**
     * Forgets rootUrl when a playlist change arrives at or after rememberUntil. The add steps move
     * rememberUntil 30 s ahead before sending their add, so playlist events inside that window
     * leave the remembered path in place, while later changes clear it.
     */
    public MpdIdleWatcher.MpdIdleListener mpdIdleListener = new MpdIdleWatcher.MpdIdleListener() {
        @Override
        public void onIdle(Idle idle) {
            boolean bPlayListChanged = false;
            // Only the playlist subsystem matters here; idle events for other subsystems leave
            // rootUrl alone.
            for (Idle.SUBSYSTEM item : idle.mSubSystemList) {
                if (item == Idle.SUBSYSTEM.playlist) {
                    bPlayListChanged = true;
                    break;
                }
            }
            if (bPlayListChanged) {
                long now = System.currentTimeMillis();
                // Example: a window set at t=1000 ms ends at 31000. An event at 20000 keeps the
                // path, while one at exactly 31000 clears it, because the test is >=.
                if (now >= rememberUntil) {
                    rootUrl = "////";
                    AppLog.log(TAG, "clear rememberd add path");
                }
            }
        }
    };

    /**
     * BCS空闲事件监听器 - 用于检测媒体配置变化
     */
    public DeviceIdleWatcher.IdleListener bcsIdleListener = new DeviceIdleWatcher.IdleListener() {
        @Override
        public void onIdleInfo(DeviceIdleInfoList deviceIdleList) {
            DeviceIdleInfo.UPGRADE upgradeState = DeviceIdleInfo.UPGRADE.none;
            
            for (DeviceIdleInfo devIdle : deviceIdleList.mIdleList) {
                switch (devIdle.type) {
                    case TYPE_MediaConfigChanged:
                        // 媒体配置变化，延迟重置rootUrl
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rootUrl = "////";
                            }
                        }, 100);
                        break;
                }
            }
        }
    };
    
    /**
     * 注册MPD与BCS空闲监听器
     */
    public void registerIdleListeners() {
        // Zeroing rememberUntil closes any open window, so the very next playlist change clears
        // rootUrl.
        rememberUntil = 0;
        appContext.mMpdIdleManager.addListener(mpdIdleListener);
        appContext.mBcsIdleManager.addListener(bcsIdleListener);
    }

    /**
     * 注销MPD与BCS空闲监听器
     */
    public void unregisterIdleListeners() {
        // Removes the same listener instances that registerIdleListeners added, so the two calls
        // must be paired on one manager.
        appContext.mMpdIdleManager.removeListener(mpdIdleListener);
        appContext.mBcsIdleManager.removeListener(bcsIdleListener);
    }

    // 将当前时间加上30秒，记录要保持rootUrl的时间
    public void extendRememberWindow() {
        // Called just before each path add is sent, so that playlist events raised during the
        // following 30 seconds do not clear the path just stored.
        rememberUntil = System.currentTimeMillis() + 30000;
    }

    /*
     * 队列管理方法
     */
    
    /**
     * 添加待播放请求到队列
     * @param obj 待播放对象
     */
    public void enqueue(PendingPlayObject obj) {
        // 记录待播放对象信息
        logPendingObject("addRequest", obj);
        
        // enqueue runs on the caller's thread and may start work at once. If a chain is running,
        // processPending returns at the lock and the object waits its turn.
        pendingQueue.add(obj);
        processPending(); // 立即尝试处理
    }
    
    
    /**
     * First step of the new flow, driven by the 0x100 bit. It makes sure the whole library, URL
     * ".", has been added on the device. It skips the request when rootUrl already holds ".", and
     * its next step is addRootPath via makeRootPathRunnable.
     */
    public void addFullLibraryPath(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        // Each step stores the list into its next runnable, whose run() reads it back from value.
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 0x100) != 0) {
                // isFullLibraryMatch also consumes mIsEverUpdateDbId: when that is set, it forgets
                // rootUrl first, so the add is repeated after a database id update.
                if (isFullLibraryMatch()) {
                    // 根路径匹配，直接执行
                    mainHandler.post(runnable);
                } else {
                    // rootUrl is stored and the window opened before the request goes out, so the
                    // playlist event caused by this add falls inside the window and does not erase
                    // the value.
                    rootUrl = ".";
                    extendRememberWindow();
                    HashMap <String, Object> args = new HashMap<>();
                    args.put("URL", ".");
                    MpdCommonRequest.searchAdd(args, new DataCallback<MpdResponse>(list, runnable) {
                        @Override
                        public void onSuccess(MpdResponse response) {
                            ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                            ValueRunnable runnable = (ValueRunnable) second;
                            if (runnable != null) {
                                mainHandler.post(runnable);
                            }
                        }
                        
                        @Override
                        public void onError(int errorCode, String message) {
                            AppLog.log(TAG, "无法添加全部路径，错误码=" + errorCode + ",消息=" + message);
                            // On failure the path is forgotten and the chain ends:
                            // unlockAndProcess drops the lock and starts the next queued object,
                            // so the later steps for this group never run.
                            PendingPlayManager.this.resetRootUrl();
                            if (disabled) {
                            }
                            PendingPlayManager.this.unlockAndProcess();
                        }
                    });
                }
            }
            else {
                // Without the 0x100 bit, control goes straight to the next step.
                mainHandler.post(runnable);
            }
        }
        else {
            // When disabled, this group's chain ends here and the queue moves on.
            unlockAndProcess();
        }
    }
    
    /**
     * New-flow step for the 0x80 bit. It adds the top-level folder of the first entry's URL unless
     * that folder is already the remembered root; its next step is resolvePlayUrl.
     */
    public void addRootPath(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 0x80) != 0) {
                // The database-id flag is consumed here, before isPathMatch, so a pending id
                // update forces the add below.
                if (appContext.mIsEverUpdateDbId) {
                    AppLog.log(TAG, "updatingDbId=" + appContext.mIsEverUpdateDbId);
                    appContext.mIsEverUpdateDbId = false;
                    resetRootUrl();
                }
                if (isPathMatch(info.flags, info.playUrl)) {
                    // 根路径匹配，直接执行
                    mainHandler.post(runnable);
                } else {
                    // Example: playUrl "usb/Pop/Artist/Album" gives "usb". That value is
                    // remembered and sent as the URL to add, and a later group under "usb/..."
                    // then matches and skips the add.
                    String rootUrl = extractRootUrl(info.playUrl);
                    this.rootUrl = rootUrl;
                    extendRememberWindow();
                    HashMap<String, Object> args = new HashMap<>();
                    args.put("URL", rootUrl);
                    MpdCommonRequest.addUrl(args, new DataCallback<MpdResponse>(list, runnable) {
                        @Override
                        public void onSuccess(MpdResponse response) {
                            ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                            ValueRunnable runnable = (ValueRunnable) second;
                            if (runnable != null) {
                                mainHandler.post(runnable);
                            }
                        }
                        
                        @Override
                        public void onError(int errorCode, String message) {
                            AppLog.log(TAG, "无法添加根路径，错误码=" + errorCode + ",消息=" + message);
                            // Failure forgets the root and ends the chain, as in
                            // addFullLibraryPath.
                            PendingPlayManager.this.resetRootUrl();
                            if (disabled) {
                            }
                            PendingPlayManager.this.unlockAndProcess();
                        }
                    });
                }
            }
            else {
                // Without the 0x80 bit, control passes straight to resolvePlayUrl.
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    public void addTags(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        // isAllLocalUrl stays true only if every entry has type 1. An empty list would also leave
        // it true, but list.get(0) below already requires at least one entry.
        boolean isAllLocalUrl = true;
        for (PlaybackInfo info : list) {
            if (info.type == 1) {
                continue;
            }
            isAllLocalUrl = false;
            break;
        }

        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            // Tags are sent only when the first entry carries bit 4 and at least one entry is not
            // type 1.
            if ((info.flags & 4) != 0 && !isAllLocalUrl) {

                AppLog.log(TAG, "actionAddTag");
                List<Song> songIdList = new ArrayList<>();
                for (PlaybackInfo item : list) {
                    Song song = new Song();
                    // Type-1 entries still get a Song with null tags, so the list sent to MPD has
                    // one Song per entry in the same order.
                    if (item.type == 1) {
                        song.album = null;
                        song.artist = null;
                        song.title = null;
                        song.AlbumUri = null;
                    }
                    else {
                        song.album = item.album;
                        song.artist = item.artist;
                        song.title = item.title;
                        song.AlbumUri = item.artworkUrl;
                        // Only type-4 entries with a non-zero netSongId get a "hifi" comment. It
                        // holds the current time in whole seconds and the mp3 and flac URLs that
                        // resolvePlayUrl filled in.
                        if (item.netSongId != 0 && item.type == 4) {
                            song.songComment = new SongComment("hifi", item.netSongId, (int)(System.currentTimeMillis()/1000));
                            song.songComment.setHifiMp3Url(item.mp3Url);
                            song.songComment.setHifiFlacUrl(item.flacUrl);
                            StringUtils.isEqual(item.streamQuality, "streamQuality");
                            StreamMedia targetMedia = (StreamMedia) item.streamMedia;
                        }
                    }
                    // The id comes from addToPlayQueue or updatePhonePlaylist, which run earlier
                    // in both chains, so the tags land on the entries just added.
                    song.id = item.mpdSongId;

                    songIdList.add(song);
                }
                HashMap<String, Object> args = new HashMap<>();
                args.put("LIST", songIdList);
                MpdCommonRequest.addTagsForSongs(args, new DataCallback<MpdResponse>(list, runnable) {
                    @Override
                    public void onSuccess(MpdResponse songIds) {
                        AppLog.log(TAG, "add tagidList success!");
                        ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String message) {
                        // A tagging failure is not fatal: the chain still moves on to playSong.
                        AppLog.log(TAG, "add tagidList failed !");
                        ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                });
            }
            else {
                // When bit 4 is clear or every entry is type 1, control goes on to playSong.
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }
    
    public void extendRememberWindowIfLater() {
        // An open window is replaced by one ending a second from now; a closed window stays
        // closed. Example: at t=10000 with rememberUntil 35000 it becomes 11000, so playlist
        // changes after that clear rootUrl again.
        if (rememberUntil > System.currentTimeMillis()) {
            rememberUntil = System.currentTimeMillis()+1000;
        }
    }

    // 播放歌曲
    public void playSong(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        final PlaybackInfo info = list.get(0);
        if (!disabled) {
            // Plays only when the first entry is pending. doPlaySong marks it done after a
            // successful play.
            if (info.isPending()) {
                AppLog.log(TAG, "actionPlaySong");
                // In the new flow, starting playback shortens the remember window, so the playlist
                // changes that follow soon count as outside changes.
                if (GlobalConfig.useNewPlayFlow) {
                    extendRememberWindowIfLater();
                }
                // While line-in is playing, the play is parked on mPendingAfterLineinManager with
                // the list and runnable in params. The lock stays held, so the whole queue waits
                // until execute runs doPlaySong or onCancelled ends the chain.
                if (!appContext.mLineinPlay) {
                    doPlaySong(list, runnable);
                } else {
                    QueuedTask pendingLineinAction = new QueuedTask() {
                        @Override
                        public void execute(HashMap<String, Object> args) {
                            ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)args.get("list");
                            ValueRunnable runnable = (ValueRunnable)args.get("runnable");
                            doPlaySong(list, runnable);
                        }
                        
                        @Override
                        public void onCancelled(HashMap<String, Object> args) {
                            unlockAndProcess();
                        }
                    };
                    pendingLineinAction.params.put("list", list);
                    pendingLineinAction.params.put("runnable", runnable);
                    appContext.mPendingAfterLineinManager.enqueue(pendingLineinAction);
                }
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    /**
     * Plays the first entry's mpdSongId through MPD playId, or through DeviceClient.playById when
     * the device reports the newer play-id support. Both paths mark the entry done on success and
     * move on to the next step on success or failure, so a failed play never ends the chain.
     */
    public void doPlaySong(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        PlaybackInfo info = list.get(0);
        HashMap <String, Object> args = new HashMap<>();
        args.put("ID", info.mpdSongId);
        AppLog.log(TAG, "doActionPlaySong id=" + info.mpdSongId);
        if (!appContext.isDeviceHasNewPlayId()) {
            MpdCommonRequest.playId(args, new DataCallback<MpdResponse>(list, runnable) {
                @Override
                public void onSuccess(MpdResponse response) {
                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                    ValueRunnable runnable = (ValueRunnable) second;
                    PlaybackInfo info = songList.get(0);
                    if (info.isPending()) {
                        info.markDone();
                    }
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                    ValueRunnable runnable = (ValueRunnable) second;
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                }
            });
        }
        else {
            // This callback reads list and runnable from the enclosing finals instead of holder
            // fields. The result parameter shadows nothing the code needs, hence the info_ name.
            DeviceClient.playById(args, new DeviceCallback<DeviceResultInfo>() {
                @Override
                public void onSuccess(DeviceResultInfo info) {
                    ArrayList<PlaybackInfo> songList = list;
                    PlaybackInfo info_ = songList.get(0);
                    if (info_.isPending()) {
                        info_.markDone();
                    }
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ArrayList<PlaybackInfo> songList = list;
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                }
            });
        }
    }

    public void setPlayMode(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        final PlaybackInfo info = list.get(0);
        if (!disabled) {
            // Runs only for the 0x400 bit, which enqueueRequest sets together with playMode. The
            // mode is sent by its enum name, and a failure ends the chain.
            if ((info.flags & 0x400) != 0) {
                Status.Playmode playMode = info.playMode;
                HashMap<String, Object> args = new HashMap<>();
                args.put("playmode", playMode.name());
                MpdCommonRequest.setPlayMode(args, new DataCallback<MpdResponse>(list, runnable) {
                    @Override
                    public void onSuccess(MpdResponse response) {
                        ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "无法设置播放模式，错误码=" + errorCode + ",消息=" + message);
                        PendingPlayManager.this.unlockAndProcess();
                    }
                });
            }
            else {
                // Without the 0x400 bit, control passes to the unlock runnable, which ends the
                // chain.
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    /**
     * Upper limit on entries merged into one SONG object by enqueueRequest.
     */
    private static final int SONG_MAX_NUM = 50;
    
    /**
     * 提取URL的根路径部分
     * 例如：从 "usb/Pop/Artist/Album" 提取 "usb"
     */
    public String extractRootUrl(String url) {
        try {
            // Returns the text before the first slash, or the whole URL if it has none; a URL
            // starting with a slash gives an empty root. A null url throws inside the try and
            // returns an empty string.
            int firstSlashIndex = url.indexOf('/');
            String rootUrl = url;
            if (firstSlashIndex != -1) {
                rootUrl = url.substring(0, firstSlashIndex);
            }
            AppLog.log(TAG, "rootUrl = " + rootUrl);
            return rootUrl;
        } catch (Exception e) {
            return "";
        }
    }

    public void resetRootUrl() {
        // "////" is the no-path value: no root from extractRootUrl can equal it, so the next path
        // check fails and the add is sent again.
        rootUrl = "////";
    }

    /**
     * 判断全部路径是否已添加
     */
    public boolean isFullLibraryMatch() {
        // True when rootUrl is "."; like every isPathMatch call, it first consumes
        // mIsEverUpdateDbId.
        return isPathMatch(0x100, null);
    }

    /**
     * True when the root of url equals the remembered rootUrl.
     */
    public boolean isRootPathMatch(String url) {
        return isPathMatch(0x80, url);
    }

    public final boolean isPathMatch(int playbackFlags, String url) {
        String rootUrl = null;
        // 0x100 wins over 0x80 when both bits are set: flags 0x180 compare "." and ignore url.
        // With neither bit set, null is compared.
        if ((playbackFlags & 0x100) != 0) {
            rootUrl = ".";
        }
        else if ((playbackFlags & 0x80) != 0) {
            rootUrl = extractRootUrl(url);
        }
        // Reading has a side effect: a set database-id flag is cleared and rootUrl forgotten, so
        // the comparison below fails and the path is added again.
        if (appContext.mIsEverUpdateDbId) {
            AppLog.log(TAG, "updatingDbId=" + appContext.mIsEverUpdateDbId);
            appContext.mIsEverUpdateDbId = false;
            resetRootUrl();
        }
        if (StringUtils.isEqual(rootUrl, this.rootUrl)) {
            // 根路径匹配，直接播放
            return true;
        } else {
            return false;
        }
    }
    /**
     * 次要的方法
     */

    public boolean isHifiTrack(PlaybackInfo item) {
            // These are the entries that resolvePlayUrl must turn into a playable URL;
            // enqueueRequest keeps them from being merged behind another entry.
            return item.type == 4 &&
                    item.netSongId != 0;
    }

    /**
     * The list argument is unused; this only forwards to the next step when there is one.
     */
    public void postIfNotNull(ArrayList<PlaybackInfo> list, ValueRunnable runnable) {
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }
    /**
     * New-flow step for a first entry whose URL is a playlist file, as MediaFileTypes decides. It
     * loads that file into MPD by URL and records the first song id the device returns; other URLs
     * pass straight on.
     */
    public void addCueToPlayQueue(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if (MediaFileTypes.isPlaylistFile(info.playUrl)) {
                HashMap<String, Object> args = new HashMap<>();
                args.put("URL", info.playUrl);
                MpdCommonRequest.loadSongIds(args, new DataCallback<SongIdList>(list, runnable) {
                    @Override
                    public void onSuccess(SongIdList songids) {
                        ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        PlaybackInfo info = songList.get(0);
                        SongId songid = new SongId();
                        String firstSongHint = "cue first songid not got";
                        // When the reply carries no ids, the SongId keeps whatever a fresh SongId
                        // holds, and that value becomes mpdSongId.
                        if (songids != null && songids.list != null && songids.list.size() > 0) {
                            songid.setSongId(songids.list.get(0).getSongId());
                            firstSongHint = "cue first songid=" + songid.getSongId();
                        }
                        AppLog.log(TAG, firstSongHint);
                        // moveSongPosition later reads info.status and info.songId, so these must
                        // be set before the chain reaches it.
                        info.status = appContext.statusFromManager;
                        info.songId = songid;
                        info.mpdSongId = songid.getSongId();
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "无法添加到播放队列，错误码=" + errorCode + ",消息=" + message);
                        if (disabled) {
                        }
                        // A load failure ends the chain.
                        PendingPlayManager.this.unlockAndProcess();
                    }
                });
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    public final void unlockAndProcess() {
        // The lock must drop before processPending, which returns at once while it is set.
        operationLocked = false;
        processPending();
    }

    /**
     * 获取播放列表，按文件名匹配当前条目以确定歌曲id
     */
    public void updatePhonePlaylist(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        // Old-flow step. It runs for playlist-file URLs or pending entries, not on the 0x10 bit.
        // It fetches the device playlist and finds the entry's song id by file name.
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if (MediaFileTypes.isPlaylistFile(info.playUrl) || info.isPending()) {
                appContext.mMpdGetPlaylistManager.requestPlaylist(new PlaylistLoader.PlaylistListener() {
                    @Override
                    public void onPartial(List<Song> songList) {
                    }

                    @Override
                    public void onError(int errorCode, final String serviceMsg) {
                        AppLog.log(TAG, "actionUpdatePhonePlaylist onError ,errorCode = "+errorCode);
                        // A failed fetch ends the chain.
                        unlockAndProcess();
                    }

                    /**
                     * 当成功拿到列表后
                     */
                    @Override
                    public void onComplete(List<Song> songList) {
                        PlaybackInfo info = list.get(0);
                        try {
                            String actionFile = StringUtils.getFileName(info.playUrl);
                            for (Song song : songList) {
                                String localSongFile = StringUtils.getFileName(song.file);
                                boolean match = false;
                                // A song matches when its file name equals the entry's file name
                                // either as is or after KeyEncoder.encode, so both forms of the
                                // name are accepted.
                                if (StringUtils.isEqual(actionFile, localSongFile)) {
                                    match = true;
                                }
                                else if (StringUtils.isEqual(actionFile, KeyEncoder.encode(localSongFile))) {
                                    match = true;
                                }
                                if (match) {
                                    info.mpdSongId = song.id;
                                    break;
                                }

                            }
                            // If nothing matched and mpdSongId is still -1, the first playlist
                            // song's id is taken. An id already set before this step is kept.
                            if (info.mpdSongId == -1 && songList.size() > 0) {
                                info.mpdSongId = songList.get(0).id;
                            }
                        }
                        catch (Exception e) {}
                        SongId songid = new SongId();
                        songid.setSongId(info.mpdSongId);
                        info.status = appContext.statusFromManager;
                        info.songId = songid;
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                });
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    /**
     * Step for the 0x40 bit. It places the just-added song directly after the one now playing.
     * Outside shuffle it moves the song by id; in shuffle it raises the song's priority instead.
     * Every outcome, including a failed call, goes on to addTags.
     */
    public void moveSongPosition(final ArrayList<PlaybackInfo> list, final Status status, final SongId songId, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 0x40) != 0) {

                ArrayList<PlaybackInfo> dataList = new ArrayList<>();
                
                // status is the snapshot stored on the first entry by the add step, so
                // playlistlength and pos describe the queue before the add.
                int songNum = status.playlistlength;

                if (status.playmode != Status.Playmode.shuffle && songNum > 0) {

                    int dstPos = songId.getPos();
                    int srcPos = status.pos;
                    int songIdRegard = songId.getSongId();
                    // A position of -1 means the end of the queue. Example: playlistlength 8 gives
                    // dstPos 8.
                    if (dstPos == -1 && songNum > 0) {
                        dstPos = songNum;
                        AppLog.log(TAG, "SongPos = " + dstPos);
                    }
                    // A song already right after the current one needs no move. Example: current
                    // pos 3 and song pos 4 skip the request.
                    if (srcPos != dstPos - 1) {
                        // Example: current pos 5 and song pos 2 send a move of the song id to
                        // position 5.
                        if (srcPos > dstPos) {
                            HashMap<String, Object> args = new HashMap<>();
                            args.put("ID", songIdRegard);
                            args.put("POS", srcPos);

                            DataCallback<MpdResponse> callback = new DataCallback<MpdResponse>(list, runnable) {
                                @Override
                                public void onSuccess(MpdResponse response) {
                                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                                    ValueRunnable runnable = (ValueRunnable) second;
                                    postIfNotNull(songList, runnable);
                                }
                                
                                @Override
                                public void onError(int errorCode, String message) {
                                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                                    ValueRunnable runnable = (ValueRunnable) second;
                                    postIfNotNull(songList, runnable);
                                }
                            };
                            MpdCommonRequest.moveId(args, callback);
                        }

                        else if (dstPos - srcPos >= 2) {
                            // Example: current pos 3 and song pos 10 send a move to position 4,
                            // just after the current song.
                            HashMap<String, Object> args = new HashMap<>();
                            args.put("ID", songIdRegard);
                            args.put("POS", srcPos+1);

                            DataCallback<MpdResponse> callback = new DataCallback<MpdResponse>(list, runnable) {
                                @Override
                                public void onSuccess(MpdResponse response) {
                                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                                    ValueRunnable runnable = (ValueRunnable) second;
                                    postIfNotNull(songList, runnable);
                                }
                                
                                @Override
                                public void onError(int errorCode, String message) {
                                    ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                                    ValueRunnable runnable = (ValueRunnable) second;
                                    postIfNotNull(songList, runnable);
                                }
                            };
                            MpdCommonRequest.moveId(args, callback);
                        }
                        else {
                            // Reached when dstPos equals srcPos, where neither move applies.
                            postIfNotNull(list, runnable);
                        }
                    }
                    else {
                        postIfNotNull(list, runnable);
                    }
                } else if (status.playmode == Status.Playmode.shuffle && songNum > 0) {
                    int songIdRegard = songId.getSongId();

                    HashMap<String, Object> args = new HashMap<>();
                    args.put("ID", songIdRegard);
                    // In shuffle, position does not set the play order, so the song gets priority
                    // 2 instead of being moved.
                    int priority = 2;

                    args.put("PRIORITY", priority);


                    DataCallback<MpdResponse> callback = new DataCallback<MpdResponse>(list, runnable) {
                        @Override
                        public void onSuccess(MpdResponse response) {
                            ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                            ValueRunnable runnable = (ValueRunnable) second;
                            postIfNotNull(songList, runnable);
                        }
                        
                        @Override
                        public void onError(int errorCode, String message) {
                            ArrayList<PlaybackInfo> songList = (ArrayList<PlaybackInfo>) first;
                            ValueRunnable runnable = (ValueRunnable) second;
                            postIfNotNull(songList, runnable);
                        }
                    };
                    MpdCommonRequest.setPriority(args, callback);
                }
                else {
                    // An empty queue, playlistlength 0, leaves nothing to move.
                    postIfNotNull(list, runnable);
                }
            }
            else {
                // Without the 0x40 bit, control goes on to addTags.
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }

    }

    /**
     * Handles a CLEAR_PLAY_QUEUE object outside any chain. It sends clear with no arguments and
     * releases the lock whether the device succeeded or not.
     */
    public void clearPlayQueue() {
        HashMap<String, Object> args = null;

        ResponseCallback<MpdResponse> callback = new ResponseCallback<MpdResponse>() {
            @Override
            public void onError(int errorCode, String message) {
                operationLocked = false;
                processPending(); // 处理下一个请求
            }
            
            @Override
            public void onSuccess(MpdResponse data) {
                operationLocked = false;
                processPending(); // 处理下一个请求
            }
        };
        MpdCommonRequest.clear(args, callback);

    }

    /**
     * New-flow step for the 0x200 bit, which enqueueRequest sets only on the first group. It asks
     * MPD for the first song id under playUrl and stores it only when valid. A failed request ends
     * the chain.
     */
    public void resolveFirstSongId(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 0x200) != 0) {
                String url = info.playUrl;
                HashMap<String, Object> args = new HashMap<>();
                args.put("URL", url);

                DataCallback<SongId> callback = new DataCallback<SongId>(list, runnable) {
                    @Override
                    public void onSuccess(SongId songId) {
                        ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        PlaybackInfo info = list.get(0);
                        AppLog.log(TAG, "first song="+songId);
                        if (songId != null && songId.isValid()) {
                            info.mpdSongId = songId.getSongId();
                        }
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "无法查找第一首歌曲id，错误码=" + errorCode + ",消息=" + message);
                        PendingPlayManager.this.unlockAndProcess();
                    }
                };
                MpdCommonRequest.findFirstSongId(args, callback);
            }
            else {
                // Without the 0x200 bit, control passes to addToPlayQueue.
                ValueRunnable runnable2 = runnable;
                mainHandler.post(runnable2);
            }
        }
        else {
            PendingPlayManager.this.unlockAndProcess();
        }
    }

    /**
     * Old-flow step for the 0x20 bit. It fetches the device playlist and builds a FavoriteTrack
     * for each song with a known source. A fetch error and a completed build both go on to
     * setPlayMode.
     */
    public void syncFavorites(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 0x20) != 0) {
                AppLog.log(TAG, "actionUpdatePhonePlaylist");
                appContext.mMpdGetPlaylistManager.requestPlaylist(new PlaylistLoader.PlaylistListener() {
                    @Override
                    public void onPartial(List<Song> songList) {
                    }

                    @Override
                    public void onError(int errorCode, String serviceMsg) {
                        AppLog.log(TAG, "actionUpdatePhonePlaylist onError ,errorCode = "+errorCode);
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }

                    @Override
                    public void onComplete(List<Song> songList) {

                        ArrayList<FavoriteTrack> favoriteList = new ArrayList<>();
                        for (Song song : songList) {
                            FavoriteTrack favorite = new FavoriteTrack();
                            Song tracksong = song;
                            favorite.setArtist(tracksong.artist);
                            favorite.setAlbum(tracksong.album);
                            favorite.setTrack(tracksong.getTitle());
                            
                            // Songs whose file maps to source id -1 are left out of the favorites.
                            MediaUrl trackInfo = MediaUrl.parse(tracksong.file);
                            int dataType= MediaUrl.toSourceId(trackInfo);
                            if (dataType == -1) {
                                continue;
                            }
                            
                            favorite.setPlayUrl(trackInfo.path);
                            favorite.setSourceType(dataType);
                            // The net song id is copied only from a valid song comment; otherwise
                            // the favorite keeps the setter's default.
                            if (tracksong.isSongCommentValid()) {
                                long netSongId = tracksong.songComment.getNetSongId();
                                favorite.setNetSongId(netSongId);
                            }
                            favorite.setCoverUrl(tracksong.AlbumUri);
                            favoriteList.add(favorite);
                        }
                        FavoriteTrackList favoriteTrackList = new FavoriteTrackList();
                        favoriteTrackList.setFavorites(favoriteList);
                        
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                });
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }
    
    /**
     * Step for the 2 bit when the first URL is not a playlist file. It adds every entry's playUrl
     * to the device queue in one request and writes back the returned ids.
     */
    public void addToPlayQueue(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 2) != 0 && !MediaFileTypes.isPlaylistFile(info.playUrl)) {
                List<String> songList = new ArrayList<>();
                for (PlaybackInfo item : list) {
                    songList.add(item.playUrl);
                }
                HashMap<String, Object> args = new HashMap<>();
                args.put("LIST", songList);

                // The status snapshot is taken as the request is sent, before the add, and travels
                // with the callback as the second value.
                DataCallback<SongIdList> callback = new DataCallback<SongIdList>(list, appContext.statusFromManager, runnable) {

                    @Override
                    public void onSuccess(SongIdList songIdList) {
                        ArrayList<PlaybackInfo> dataList = (ArrayList<PlaybackInfo>) first;
                        Status status = (Status) second;
                        ValueRunnable runnable = (ValueRunnable) third;
                        PlaybackInfo firstSong = dataList.get(0);
                        List<SongId> listSongIds = songIdList.list;
                        AppLog.log(TAG, "addonceList success!");
                        // Ids are assigned by index only when the counts match. Example: 3 URLs
                        // and 3 ids give each entry its id, and the first entry also keeps the
                        // status and its SongId for moveSongPosition. Any mismatch ends the chain.
                        if (listSongIds.size() == dataList.size()) {
                            for(int i = 0; i < songIdList.list.size(); i++) {
                                dataList.get(i).mpdSongId = listSongIds.get(i).getSongId();
                            }
                            firstSong.status = status;
                            firstSong.songId = songIdList.list.get(0);
                        }
                        else {
                            AppLog.log(TAG, "ID列表数目不匹配");
                            PendingPlayManager.this.unlockAndProcess();
                            return;
                        }
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "无法添加到播放队列，错误码=" + errorCode + ",消息=" + message);
                        if (disabled) {
                        }
                        // An add failure ends the chain.
                        PendingPlayManager.this.unlockAndProcess();
                    }
                };
                MpdCommonRequest.addOnceList(args, callback);
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }
    
    /**
     * Step for the 1 bit on type-4 entries. It fetches the hifi song detail, fills mp3Url and
     * flacUrl, and replaces playUrl with the hifiok track URL. A failed lookup ends the chain.
     */
    public void resolvePlayUrl(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if ((info.flags & 1) != 0) {
                if (info.type == 4) {
                    appContext.getHifiSongDetail(info.netSongId, new TripleHolder<SongDetail>(list, runnable) {
                        @Override
                        public void onSuccess(SongDetail data) {
                            ArrayList<PlaybackInfo> dataList = (ArrayList<PlaybackInfo>) first;
                            ValueRunnable runnable = (ValueRunnable) second;
                            PlaybackInfo info = dataList.get(0);
                            // Two quality values are handled. "streamQuality" also computes a
                            // playable URL and goes through applyStreamUrl, which clears
                            // streamMedia. "normal" sets the fields inline and posts the next step
                            // itself.
                            if (StringUtils.isEqual(info.streamQuality, "streamQuality")) {
                                String streamUrl = MusicUrls.getPlayableUrl(data);
                                HashMap<String, Object> args = new HashMap<>();
                                String source = data.getListenurl();
                                args.put("url", source);
                                args.put("accountNo", appContext.mHifiAccountNo);
                                // The mp3 URL comes from HifiApi.requestRaw with the detail's
                                // listen URL and the account number, and the flac URL from the
                                // detail's play URL.
                                String streamMp3Url = HifiApi.requestRaw(args);
                                String streamFlacUrl = data.getPlayurl();
                                MusicUrls.hasBit24File(data);
                                info.mp3Url = streamMp3Url;
                                info.flacUrl = streamFlacUrl;
                                applyStreamUrl(dataList, streamUrl, runnable);
                            } else if (StringUtils.isEqual(info.streamQuality, "normal")) {
                                String source = data.getListenurl();
                                AppLog.log(TAG, "常规url=" + source);
                                HashMap<String, Object> args = new HashMap<>();
                                args.put("url", source);
                                args.put("accountNo", appContext.mHifiAccountNo);
                                String streamMp3Url = HifiApi.requestRaw(args);
                                String streamFlacUrl = data.getPlayurl();
                                info.playUrl = buildHifiTrackUrl(info);
                                info.mp3Url = streamMp3Url;
                                info.flacUrl = streamFlacUrl;
                                if (StringUtils.isEqual(info.playUrl, null)) {
                                    PendingPlayManager.this.unlockAndProcess();
                                    return;
                                }
                                if (runnable != null) {
                                    mainHandler.post(runnable);
                                }
                            }
                        }
                        
                        @Override
                        public void onError(int errorCode, String message) {
                            operationLocked = false;
                            PendingPlayManager.this.unlockAndProcess();
                        }
                    });
                }
                else {
                    // An entry with the 1 bit but not type 4 passes on unchanged; enqueueRequest
                    // only sets the bit on hifi tracks.
                    ValueRunnable runnable2 = runnable;
                    mainHandler.post(runnable2);
                }
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            unlockAndProcess();
        }
    }

    public final void applyStreamUrl(final ArrayList<PlaybackInfo> list, String songUrl, ValueRunnable runnable) {
        // songUrl is only logged; playUrl is rebuilt from netSongId.
        AppLog.log(TAG, "流媒体url="+songUrl);
        PlaybackInfo info = list.get(0);
        info.playUrl = buildHifiTrackUrl(info);
        info.streamMedia = null;
        if (StringUtils.isEqual(info.playUrl, null)) {
            operationLocked = false;
            processPending();
            return;
        }
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }
    /**
     * Old-flow step for a first entry whose URL is a playlist file. It loads the file into the
     * device queue and goes on to updatePhonePlaylist; other URLs pass straight on, and a load
     * failure ends the chain.
     */
    public void addUrlToPlayQueue(final ArrayList<PlaybackInfo> list, final ValueRunnable runnable) {
        runnable.value = list;
        PlaybackInfo info = list.get(0);
        if (!disabled) {
            if (MediaFileTypes.isPlaylistFile(info.playUrl)) {
                HashMap<String, Object> args = new HashMap<>();
                args.put("URL", info.playUrl);
                DataCallback<MpdResponse> callback = new DataCallback<MpdResponse>(list, runnable) {
                    @Override
                    public void onSuccess(MpdResponse response) {
                        ArrayList<PlaybackInfo> dataList = (ArrayList<PlaybackInfo>) first;
                        ValueRunnable runnable = (ValueRunnable) second;
                        if (runnable != null) {
                            mainHandler.post(runnable);
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "无法添加到播放队列，错误码=" + errorCode + ",消息=" + message);
                        PendingPlayManager.this.unlockAndProcess();
                    }
                };
                MpdCommonRequest.loadPlaylist(args, callback);
            }
            else {
                mainHandler.post(runnable);
            }
        }
        else {
            operationLocked = false;
            processPending();
        }
    }
    
    /*
     * 核心方法
     */
    
    /**
     * 核心队列处理方法
     */
    public final void processPending() {
        // While a chain or clear is running, new calls return here; the running work calls
        // processPending again when it finishes.
        if (operationLocked) {
            AppLog.log(TAG, "operation is locked now !!");
            return;
        }
        if (pendingQueue.size() > 0) {
            // 从后向前查找 CLEAR_PENDING 标记并移除队列中之前的所有项目
            int clearIndex = -1;
            for (int i = pendingQueue.size() - 1; i >= 0; i--) {
                PendingPlayObject obj = pendingQueue.get(i);
                if (obj.type == PendingPlayObject.TYPE.CLEAR_PENDING) {
                    clearIndex = i;
                    AppLog.log(TAG, "find CLEAR_PENDING=" + clearIndex);
                    break;
                }
            }
            // Same trimming as in setDisabled: the queue is cut through its last CLEAR_PENDING
            // marker, so the marker and everything queued before it are dropped without being run.
            if (clearIndex >= 0) {
                // 找到目标对象后，逐个移除其前面的所有项目
                PendingPlayObject targetObj = pendingQueue.get(clearIndex);
                while (pendingQueue.remove(0) != targetObj) {}
            }
            if (pendingQueue.size() > 0) {
                // The lock is set before dispatch and released only by a chain's end or by
                // clearPlayQueue's callbacks. Only CLEAR_PLAY_QUEUE and SONG objects are
                // dispatched here.
                operationLocked = true;
                PendingPlayObject obj = pendingQueue.remove(0);
                logPendingObject("process", obj);
                if (obj.type == PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE) {
                    clearPlayQueue();
                }
                else if (obj.type == PendingPlayObject.TYPE.SONG) {
                    final ArrayList<PlaybackInfo> list = obj.items;
                    ValueRunnable runnable = null;
                    if (GlobalConfig.useNewPlayFlow) {
                        // New flow: full library, root path, play URL, playlist load, first song
                        // id, queue add, move, tags, play, play mode, unlock. Old flow: play URL,
                        // playlist load, playlist id match, queue add, move, tags, play,
                        // favorites, play mode, unlock.
                        runnable = makeFullLibraryRunnable(list);
                    }
                    else {
                        runnable = makeResolvePlayUrlRunnable(list);
                    }
                    // Posting rather than calling runs the first step on the main thread even when
                    // enqueue was called elsewhere.
                    runnable.value = list;
                    mainHandler.post(runnable);
                }
            }
        }
        else {
            return;
        }
    }

    public ValueRunnable makePlaySongRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // After playback, the new flow goes straight to setPlayMode, while the old flow
                // runs syncFavorites first.
                if (GlobalConfig.useNewPlayFlow) {
                    playSong(list, makeSetPlayModeRunnable(list));
                }
                else {
                    playSong(list, makeSyncFavoritesRunnable(list));
                }
            }
        };
        return runnable;
    }

    public ValueRunnable makeSetPlayModeRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // setPlayMode is the last working step of both chains; its next runnable only
                // unlocks.
                setPlayMode(list, makeUnlockRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeSyncFavoritesRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                syncFavorites(list, makeSetPlayModeRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makePlayQueueRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // The playlist-file load differs by flow: the new flow reads its first song id,
                // and the old flow matches ids from the fetched playlist.
                if (GlobalConfig.useNewPlayFlow) {
                    addCueToPlayQueue(list, makeResolveFirstSongRunnable(list));
                }
                else {
                    addUrlToPlayQueue(list, makeUpdatePlaylistRunnable(list));
                }
            }
        };
        return runnable;
    }

    public ValueRunnable makeResolvePlayUrlRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // resolvePlayUrl is followed by the playlist-file load step of the current flow.
                resolvePlayUrl(list, makePlayQueueRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeUpdatePlaylistRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                updatePhonePlaylist(list, makeAddToPlayQueueRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeUnlockRunnable(final ArrayList<PlaybackInfo> dataList) {
        // This runnable ignores the list; running it ends the chain and starts the next queued
        // object.
        ValueRunnable runnable = new ValueRunnable() {
            @Override
            public void run() {
                operationLocked = false;
                processPending();
            }
        };
        return runnable;
    }

    public ValueRunnable makeResolveFirstSongRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // resolveFirstSongId is followed by the queue add.
                resolveFirstSongId(list, makeAddToPlayQueueRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeMoveSongRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                PlaybackInfo info = list.get(0);
                // status and songId are read when this runnable runs, after the earlier steps have
                // stored them on the first entry.
                moveSongPosition(list, info.status, info.songId, makeAddTagsRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeAddToPlayQueueRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // The queue add is followed by the move step.
                addToPlayQueue(list, makeMoveSongRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeAddTagsRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // Tagging is followed by playback.
                addTags(list, makePlaySongRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeRootPathRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // addRootPath is followed by resolvePlayUrl.
                addRootPath(list, makeResolvePlayUrlRunnable(list));
            }
        };
        return runnable;
    }

    public ValueRunnable makeFullLibraryRunnable(final ArrayList<PlaybackInfo> dataList) {
        ValueRunnable runnable = new ValueRunnable(dataList) {
            @Override
            public void run() {
                ArrayList<PlaybackInfo> list = (ArrayList<PlaybackInfo>)value;
                // This is the entry point of the new flow, built by processPending for each SONG
                // object.
                addFullLibraryPath(list, makeRootPathRunnable(list));
            }
        };
        return runnable;
    }


    public final String buildHifiTrackUrl(PlaybackInfo info) {
        // The URL is the fixed prefix followed by netSongId in decimal; for example, 123 gives the
        // prefix followed by 123.
        return "hifiok://track/" + info.netSongId;
    }


    /*
     * 外围方法
     */

    /**
     * 处理添加请求的通用方法
     * @param req 待播放请求
     */
    public void enqueueRequest(PendingPlayRequest req) {
        // An empty request queues nothing.
        if (req.entries.size() == 0) {
            return;
        }
        ArrayList<PlaybackInfo> list = rotateRequestList(req).entries;
        if (GlobalConfig.useNewPlayFlow) {
            // 在未明确全部路径或根目录条目时重置上次根路径
            if (!req.rootPath && !req.fullLibrary) {
                // In the new flow, a request that asks for neither the root-path nor the
                // full-library add forgets the remembered path.
                resetRootUrl();
            }
        }
        // The first three groups hold one entry each: the inner loop stops while currentAddTags is
        // non-zero, and the counter falls by one per group. Example: 60 plain entries without
        // resolveUrl give groups of 1, 1, 1, 50 and 7.
        final int availableJoinCount = 3;
        int currentAddTags = availableJoinCount;

        // 合并相邻的条目
        for (int index = 0; index < list.size(); ) {
            PendingPlayObject object = new PendingPlayObject(PendingPlayObject.TYPE.SONG);
            ArrayList<PlaybackInfo> targetList = object.items;
            PlaybackInfo firstEntry = list.get(index);
            targetList.add(firstEntry);
            // The request reference is stored only on the first entry of each group.
            firstEntry.request = req.request;
            ++ index;
            int itemCount = 1;

            // The following flags are set only for the first item
            if (req.resolveUrl && isHifiTrack(firstEntry)) {
                // Bit 1 goes only on a first entry that is a hifi track; other first entries skip
                // URL resolving.
                firstEntry.flags |= 1;
            }
            if (req.addToQueue) {
                firstEntry.flags |= 2;
            }
            if (req.addTags) {
                firstEntry.flags |= 4;
            }
            if (req.updatePlaylist) {
                firstEntry.flags |= 0x10;
            }
            if (req.syncFavorites) {
                firstEntry.flags |= 0x20;
            }
            if (req.moveSong) {
                firstEntry.flags |= 0x40;
            }
            // Root path, full library, first song and play mode are one-shot. They are cleared on
            // req after the first group takes them, so later groups, and any later use of the same
            // request object, lack them.
            if (req.rootPath) {
                firstEntry.flags |= 0x80;
                req.rootPath = false;
            }
            if (req.fullLibrary) {
                firstEntry.flags |= 0x100;
                req.fullLibrary = false;
            }
            if (req.firstSong) {
                firstEntry.flags |= 0x200;
                req.firstSong = false;
            }
            if (req.setPlayMode) {
                firstEntry.flags |= 0x400;
                firstEntry.playMode = req.playMode;
                req.setPlayMode = false;
            }

            for (; index < list.size(); ++ index, ++itemCount) {
                // A group stops at 50 entries, while the first-three counter is running, or at any
                // playlist-file URL, so a playlist file is always alone in its group.
                if (itemCount >= SONG_MAX_NUM) {
                    break;
                }
                if (currentAddTags != 0) {
                    break;
                }
                
                if (MediaFileTypes.isPlaylistFile(firstEntry.playUrl) ||
                    MediaFileTypes.isPlaylistFile(list.get(index).playUrl) 
                        ) {
                    break;
                }
                
                PlaybackInfo currEntry;
                if (req.resolveUrl) {
                    // With resolveUrl, a first entry needing URL resolution stays alone, and a
                    // hifi entry ends the group so it can start its own. Type-4 entries with
                    // netSongId 0 and all other types are merged.
                    if ((firstEntry.flags & 1) != 0) {
                        // 仅第一项需要获取URL
                        break;
                    }
                    if (list.get(index).type != 4) {
                        currEntry = list.get(index);
                    }
                    else if (isHifiTrack(currEntry = list.get(index))) {
                        // 需要获取URL的项目单独处理
                        break;
                    }
                }
                else {
                    // 常规项目，直接加入队列
                    currEntry = list.get(index);
                }

                targetList.add(currEntry);
            }

            // Each group is queued as soon as it is built, so the first may start while later ones
            // are still being split.
            enqueue(object);
            if (currentAddTags > 0) {
                -- currentAddTags;
            }
        }
    }

    /**
     * 记录待播放对象的调试信息
     * @param source 来源标识
     * @param item 待处理对象
     */
    public void logPendingObject(String source, PendingPlayObject item) {
        String logInfo = source + ":print:type=" + item.type;
        if (item.type == PendingPlayObject.TYPE.SONG) {
            // SONG objects must have at least one item. Only bits 1, 2 and 4 and the pending state
            // of the first entry are listed.
            PlaybackInfo firstInfo = item.items.get(0);
            logInfo += ",song.size=" + item.items.size() + ",operation=";
            if ((firstInfo.flags & 1) != 0) {
                logInfo += "getPlayUrl、";
            }
            if ((firstInfo.flags & 2) != 0) {
                logInfo += "addToPlayQueue、";
            }
            if ((firstInfo.flags & 4) != 0) {
                logInfo += "addTag、";
            }

            if (firstInfo.isPending()) {
                logInfo += "play";
            }
        }
        AppLog.log(TAG, logInfo);
    }
}
