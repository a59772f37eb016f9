/*
 * Tracks which song the MPD player is on and the cover image for it, and pushes both to registered
 * listeners. MPD status updates drive it: when the song id changes during play or pause, it
 * fetches the current song, stores it and notifies listeners. It then looks for a cover, first in
 * MPD's own cover data for URL types 1 and 2, and otherwise, or as a fallback, through
 * CoverManager. A playlist idle event clears the remembered id so the next status forces a fetch.
 * Requests run only between start() and stop(), and CoverManager results are reposted to the main
 * looper and dropped unless the song they were asked for is still currentSong.
 */
package com.minelix.ams501.util;

import android.graphics.Bitmap;

import com.minelix.dms500.AppContext;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.Cover;
import com.minelix.library.mpd.data.CoverList;
import com.minelix.library.mpd.data.HifiQuality;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.hifi.api.MusicUrls;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.ValueRunnable;

public class CurrentSongManager {

    /**
     * Listeners in registration order; every notification loop skips null entries. Both start()
     * and stop() clear this list, so listeners have to be added after start() or they are lost.
     */
    public List<CurrentSongListener> listeners = new ArrayList<>();
    public boolean active = false; // requests are only made while started
    /**
     * Two sentinels: -2 means no id has been seen yet (set by start() and by playlist idle
     * events), and -1 means the player left play/pause. A status carrying a real song id compares
     * unequal to either, so the next play or pause triggers a refresh.
     */
    public int currentSongId = -2;
    /**
     * Counts failed getCurrentSong calls for the current id and is reset to 0 on each id change.
     * With maxRetries at 3 there are at most four attempts before listeners receive
     * onSongChanged(null).
     */
    public int retryCount = 0;
    public int maxRetries = 3;
    public Song currentSong; // current playing song
    public Bitmap coverBitmap; // current cover
    public Song coverSong; // current cover song
    public Song pendingSong; // song whose cover is being fetched
    public android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public boolean forceRefresh; // refresh even if song id is not changed
    /**
     * Receives CoverManager callbacks. The failure and download results are reposted to
     * mainHandler, so field writes and listener calls happen on the main thread, and they are
     * compared there by reference with currentSong so that a late result for an earlier song is
     * ignored.
     */
    public CoverListener coverListener = new CoverListener() {
        @Override
        public void onCoverStart(CoverInfo info) {
            AppLog.i("CurrentSongManager", "onCoverDownloadStarted");
        }

        @Override
        public void onCoverFailed(CoverInfo info) {
            AppLog.i("CurrentSongManager", "onCoverNotFound");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // ignore results for a song that is no longer current
                    if (pendingSong == currentSong) {
                        AppLog.i("CurrentSongManager", "onCoverNotFound 2");
                        for (CurrentSongListener listener : listeners) {
                            if (listener != null) {
                                listener.onCoverNotFound(pendingSong);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onAlbumRequested(AlbumInfo info) {
            AppLog.i("CurrentSongManager", "tagAlbumCover");
        }

        @Override
        public void onCoverDownloaded(CoverInfo info) {
            AppLog.d("CurrentSongManager", String.format("onCoverDownloaded"));
            mainHandler.post(new ValueRunnable(info) {
                @Override
                public void run() {
                    CoverInfo downloaded = (CoverInfo) value;
                    if (pendingSong == currentSong) {
                        AppLog.d("CurrentSongManager", String.format("onCoverDownloaded 2"));
                        // Only the first bitmap of the download is used. coverBitmap and coverSong
                        // are set together so that addListener can replay this cover to new
                        // listeners.
                        Bitmap bitmap = downloaded.getBitmaps()[0];
                        coverBitmap = bitmap;
                        coverSong = pendingSong;
                        for (CurrentSongListener listener : listeners) {
                            if (listener != null) {
                                listener.onCoverLoaded(pendingSong, bitmap);
                            }
                        }
                    }
                }
            });
        }
    };
    public CoverManager coverManager;
    public AppContext appContext = AppContext.getInstance();;

    public interface CurrentSongListener {
        void onStatusChanged(Status status);
        void onSongChanged(Song song);
        void onCoverLoaded(Song song, Bitmap coverBitmap);
        void onCoverNotFound(Song song);
    }
    
    /**
     * Reacts only to play and pause statuses whose song id differs from the remembered one; a null
     * status is ignored.
     */
    public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener() {
        @Override
        public void onPollStart() {
        }

        @Override
        public void onPollError() {
        }

        @Override
        public void onStatusChanged(Status status) {            
            if (status == null) return;
            if (status.getPlayState() == Status.PlayState.MPD_STATE_PLAY || status.getPlayState() == Status.PlayState.MPD_STATE_PAUSE) {
                // only handle PLAY and PAUSE states
                if (currentSongId != status.songid || forceRefresh == true) {
                    forceRefresh = false;
                    currentSongId = status.songid;
                    retryCount = 0;
                    
                    // Notify subscribed listeners
                    for (CurrentSongListener listener : listeners) {
                        if (listener != null) {
                            listener.onStatusChanged(status);
                        }
                    }
                    
                    refreshCurrentSong(CurrentSongManager.this);
                }
            } else {
                // Reset in case we come back to play/pause for the same song
                if(currentSongId != -1) {
                    currentSongId = -1;
                    appContext.mCurrentUrlType = 0;
                    for (CurrentSongListener listener : listeners) {
                        if (listener != null) {
                            listener.onSongChanged(null);
                        }
                    }
                }
            }
        }
    };
    public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener() {
        @Override
        public void onIdle(Idle idle) {
            // When playlist changes, force song update
            if (idle.mSubSystemList.contains(Idle.SUBSYSTEM.playlist)) {
                // With -2 stored, the next play/pause status fetches the song again even if its id
                // is unchanged, for example song 5 still playing after the queue was edited.
                currentSongId = -2;
                AppLog.d("CurrentSongManager", "clear saved mSongId");
            }
        }
    };
    
    
    public CurrentSongManager() {
    }
    
    public static void refreshCurrentSong(CurrentSongManager manager) {
        manager.requestCurrentSong();
    }

    /**
     * Does nothing while inactive. On error it retries through refreshCurrentSong, which comes
     * back here, so stop() also ends a pending retry chain. retryCount is not reset on success; it
     * is reset only when statusListener sees a new id.
     */
    public final void requestCurrentSong() {

        if (!active) return;
        MpdCommonRequest.getCurrentSong(null, new ResponseCallback<Song>() {
            @Override
            public void onError(int code, String message) {
                if (retryCount < maxRetries) {
                    retryCount++;
                    refreshCurrentSong(CurrentSongManager.this);
                } else {
                    for (CurrentSongListener listener : listeners) {
                        if (listener != null) {
                            listener.onSongChanged(null);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(Song song) {
                onCurrentSongReceived(CurrentSongManager.this, song);
            }
        });

    }

    public static void onCurrentSongReceived(CurrentSongManager manager, Song song) {
        manager.applySong(song);
    }

    public static boolean isSameSong(CurrentSongManager manager, Song first, Song second) {
        return manager.isSameFile(first, second);
    }

    /**
     * The listener is added at once, but the replay of the current song and cover is posted to the
     * main looper. That replay loops over every registered listener, so earlier listeners hear the
     * current song again too.
     */
    public void addListener(CurrentSongListener listener) {
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSong != null) {
                    for (CurrentSongListener l : listeners) {
                        if (l != null) {
                            l.onSongChanged(currentSong);
                        }
                    }
                    // The cover is replayed only when coverSong is the very same object as
                    // currentSong, which both cover paths arrange when a cover is shown.
                    if (currentSong == coverSong && coverBitmap != null) {
                        for (CurrentSongListener l : listeners) {
                            if (l != null) {
                                l.onCoverLoaded(currentSong, coverBitmap);
                            }
                        }
                    }
                }
            }
        });
    }

    public void removeListener(CurrentSongListener listener) {
        listeners.remove(listener);
    }

    public Song getCurrentSong() {
        return this.currentSong;
    }

    /**
     * Resets song and cover state, drops all listeners, takes the CoverManager instance and
     * subscribes to status and idle events. coverManager is needed by loadCover, so covers can be
     * requested only after this has run.
     */
    public void start() {
        active = true;
        currentSongId = -2;
        currentSong = null;
        coverBitmap = null;
        coverSong = null;
        listeners.clear();

        coverManager = CoverManager.getInstance();
        appContext.mMpdStatusManager.addStatusListener(statusListener);
        appContext.mMpdIdleManager.addListener(idleListener);
    }

    /**
     * Unsubscribes and clears state but leaves currentSongId as it was; start() sets it back to
     * -2.
     */
    public void stop() {
        active = false;
        currentSong = null;
        coverBitmap = null;
        coverSong = null;
        listeners.clear();

        appContext.mMpdStatusManager.removeStatusListener(statusListener);
        appContext.mMpdIdleManager.removeListener(idleListener);
    }

    /**
     * The same reference, including both null, counts as the same song; exactly one null does not.
     * Otherwise the file paths are compared with StringUtils.isEqual.
     */
    public final boolean isSameFile(Song first, Song second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return StringUtils.isEqual(first.file, second.file);
    }

    /**
     * An invalid song only sets mCurrentUrlType to 7; currentSong keeps its old value and no
     * listener is called. A valid song is stored and announced, then its URL type chooses the
     * cover path.
     */
    public final void applySong(Song song) {
        if (song.isValid()) {
            this.currentSong = song;
            MediaUrl url = MediaUrl.parse(song.file);
            appContext.mCurrentUrlType = url.type;
            for (CurrentSongListener listener : listeners) {
                if (listener != null) {
                    listener.onSongChanged(song);
                }
            }
            // URL types 1 and 2 first ask MPD for cover data stored with the track at song.file.
            if (url.type == 2 || url.type == 1)
            {
                //MPD 获取封面图片
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("url", song.file);
                // 获取封面图片
                MpdCommonRequest.readCovers(parameters, new DataCallback<CoverList>(song) {
                    @Override
                    public void onError(int code, String message) {
                        Song requested = (Song) value;
                        // A reference comparison: if another song became current meanwhile, the
                        // error is dropped instead of starting a cover load for a stale song.
                        if(currentSong == requested) {
                            loadCover(requested, true);
                        }
                    }

                    @Override
                    public void onSuccess(CoverList coverList) {
                        Song song = (Song) value;
                        AppLog.d("CurrentSongManager", String.format("getCoverImage from mpd"));
                        if(isSameSong(CurrentSongManager.this, currentSong, song))
                        {
                            // The cover shown already belongs to the same file, for example when
                            // the same track is fetched again as a new Song object after a
                            // playlist idle event. The existing bitmap, which may be null, is
                            // reused, and coverSong is pointed at the new object so the identity
                            // check in addListener still matches.
                            if (isSameSong(CurrentSongManager.this, currentSong, coverSong)) {
                                // already show right cover
                                coverSong = currentSong;
                                for (CurrentSongListener listener : listeners) {
                                    if (listener != null) {
                                        listener.onCoverLoaded(coverSong, coverBitmap);
                                    }
                                }
                            } else {
                                AppLog.d("CurrentSongManager", String.format("getCoverImage from mpd 2"));
                                // Cleared before the attempt so that an empty or null cover list
                                // cannot leave the previous song's bitmap in place.
                                coverBitmap = null;
                                if(coverList != null && coverList.mList.size() > 0) {
                                    // Only the first cover is used. An empty list or a null entry
                                    // falls through to loadCover.
                                    Cover cover = coverList.mList.get(0);
                                    if(cover != null)
                                    {
                                        Bitmap bitmap = cover.getBitmapFromData();
                                        coverBitmap = bitmap;
                                        coverSong = song;
                                        for (CurrentSongListener listener : listeners) {
                                            if (listener != null) {
                                                listener.onCoverLoaded(song, bitmap);
                                            }
                                        }
                                        return;
                                    }
                                }
                                loadCover(song, true);
                            }
                        }
                    }
                });
            } else {
                // All other URL types go straight to CoverManager. Type 8 also fetches the
                // playback quality into appContext.mHifiQuality, and an error in that request is
                // ignored.
                loadCover(song, true);
                // 当URL类型为HIFI时将当前音质更新至全局
                if (url.type == 8)
                {
                    MpdCommonRequest.getHifiQuality(null, new DataCallback<HifiQuality> () {
                        @Override
                        public void onError(int code, String message) {
                        }

                        @Override
                        public void onSuccess(HifiQuality hifiQuality) {
                            if (hifiQuality.isValid())
                                appContext.mHifiQuality = hifiQuality.quality;
                        }
                    });
                }
            }
        } else {
            appContext.mCurrentUrlType = 7;
        }
    }

    /**
     * pendingSong is set before the request, so the coverListener callbacks can tell whether their
     * result still belongs to currentSong. The request asks for size 480, and clearCache becomes
     * the CoverInfo download flag.
     */
    public void loadCover(Song song, boolean clearCache) {
        if (song == null) return;
        this.pendingSong = song;
        String coverUri = song.AlbumUri;
        MediaUrl mediaUrl = MediaUrl.parse(song.file);
        // For type 8, the album URI's suffix is stripped and replaced with the one from
        // MusicUrls.appendSuffix520 before the lookup.
        if (mediaUrl.type == 8) {
            coverUri = MusicUrls.stripSuffix(coverUri);
            coverUri = MusicUrls.appendSuffix520(coverUri);
        }


        AlbumInfo info;
        info = new AlbumInfo(song.artist, song.album, song.title, coverUri, null);
        CoverInfo coverInfo = new CoverInfo(info);
        coverInfo.setSize(480);
        coverInfo.setDownload(clearCache);
        coverInfo.setListener(coverListener);
        coverListener.onAlbumRequested(info);
        AppLog.d("CurrentSongManager", "album =" + info);
        // An invalid AlbumInfo never reaches CoverManager. onCoverFailed is called directly, which
        // posts onCoverNotFound if the song is still current.
        if (!info.isValid())
        {
            AppLog.d("CurrentSongManager", "album invalid");
            coverListener.onCoverFailed(coverInfo);
        }
        else
        {
            AppLog.d("CurrentSongManager", "album valid");
            coverManager.requestCover(coverInfo);
        }
    }
}
