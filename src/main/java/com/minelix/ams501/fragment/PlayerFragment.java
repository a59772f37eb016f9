/*
 * Drives the now-playing screen of a remote player. It inflates one of two layouts, binds the
 * playback, volume, favorite, download, play-mode and audio-quality controls, and keeps them in
 * step with the device. Six listeners are registered in onViewCreated and removed in
 * onDestroyView. The MPD status poller feeds updateStatusUi, the idle watchers report playlist and
 * subwoofer changes, and the current-song manager drives the labels, the cover and the layout
 * choice. User actions send requests through MpdCommonRequest or DeviceClient and update the views
 * before the reply arrives. Deadline fields such as playmodeIgnoreUntil, volumeUpdateTime and
 * muteUpdateTime stop stale polled status from undoing those changes, while
 * appContext.mTimeOperatePlay is a busy window shared by play, pause, next, previous and seek.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.CurrentSongManager;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.DownloadRequest;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.HifiCheckAccountAgent;
import com.minelix.ams501.util.MediaUrl;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.RenewPolicy;
import com.minelix.ams501lib.communicate.data.DeviceEqEnableStatus;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.HifiQuality;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.mpd.data.Status.PlayState;
import com.minelix.library.mpd.data.Status.Playmode;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceDataCallback;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueRunnable;

import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 播放页面
 */
public class PlayerFragment extends BaseSupportFragment
{
    /**
     * Handler bound to the looper of the thread that constructs the fragment; it runs the
     * repeating volume-step runnables posted by the +/- long-press handlers and is handed to
     * ToastHelper in onViewCreated.
     */
    public Handler handler = new Handler();

    // 播放控制
    public ImageButton btnPlay;
    /**
     * Uses the same units as status.elapsedTime, which formatTime renders as seconds:
     * updateStatusUi sets the max from totalTime and the progress from elapsedTime, and the
     * position released by the user is what seekTo sends.
     */
    public SeekBar barPlaytime;
    /**
     * bindViews looks up at most one of these two bars and sets the other to null: barVolume in
     * portrait, barVolumeVertical in landscape. Every user of the bars checks for null.
     */
    public SeekBar barVolume;
    public SeekBar barVolumeVertical; // 垂直音量条
    /**
     * Shows the bar value (0..GlobalConfig.volumeMax), not the raw device volume; setVolume
     * converts with AudioEqFragment.toVolume before sending, and updateStatusUi converts back with
     * toProgress.
     */
    public TextView txtVolume; // 音量值

    /**
     * Recomputed on every bindViews from the activity orientation; it also picks the icon sets in
     * updatePlayButton and updateHifiUi, and enables the cover-squaring layout listener.
     */
    public boolean useVerticalVolume = false; // 是否使用垂直音量条
    /**
     * Hidden when appContext reports no EQ, or when the device says EQ is disabled.
     */
    public View btnEq;
    /**
     * Visibility is driven by the subwoofer flags kept in appContext and by device idle
     * notifications.
     */
    public View btnSubwoofer;

    // UI 控件
    public ImageButton btnHifiSrcNormal;
    /**
     * Visible, together with btnHifiSrcNormal, only while the current song's MediaUrl type is 8;
     * see updateHifiUi.
     */
    public ImageButton btnHifiSrcHigh;

    public TextView textArtist;
    public TextView textAlbum;
    public TextView textTrack;
    public TextView textCurTrack; // 段落
    public TextView textCurTime; // 时间
    public TextView textTotalTime; // 总时间
    /**
     * For type 8 it shows MP3 or FLAC depending on the global hifi quality; for type 9 it shows
     * nothing; otherwise it shows the upper-cased file postfix.
     */
    public TextView textFiletype; // 文件类型
    /**
     * Shows the current cover bitmap or the default music icon; in landscape a layout listener
     * forces its width to equal its height.
     */
    public ImageView imageCover; // 封面
    public ImageView btnDownload;
    public ImageView imageRepeatMode;
    public ImageView btnFavorite;
    public ImageView btnMute;

    /**
     * Last bitmap given to imageCover. updateCover and onDestroyView check whether it is still
     * unrecycled before calling System.gc().
     */
    public Bitmap coverBitmap = null;
    // 播放模式
    public Playmode playmode = Status.Playmode.none;

    // 收藏管理类
    public FavoriteManager favoriteManager;
    // 下载管理类
    public DownloadSongManager downloadSongManager;

    /**
     * Local mute state. The mute button flips it before the device replies, updateMuteUi
     * overwrites it with the value shown, and reloadLayout resets it to false.
     */
    public boolean muted = false;
    /**
     * Set when a drag on the time bar starts and cleared by seekTo, even when seekTo bails out as
     * busy, so polled status does not move the thumb under the finger.
     */
    public boolean draggingPlayTime = false;
    /**
     * True between start and stop of a volume-bar drag; updateStatusUi skips writing the polled
     * volume while it is set.
     */
    public boolean draggingVolume = false; // 拖动过程，不去刷新

    /**
     * Starts at -2, which differs from the -1 written when the song is cleared;
     * songListener.onStatusChanged compares it with status.songid to detect a song change.
     */
    public int currentSongId = -2;

    /**
     * playmodeIgnoreUntil, playStateUpdateTime, volumeUpdateTime and muteUpdateTime are wall-clock
     * deadlines in milliseconds. Until each one passes, polled status may not overwrite the play
     * mode, play button, volume or mute that the user just changed.
     */
    public long playmodeIgnoreUntil;
    /**
     * Set five seconds ahead of now whenever the song manager reports a status.
     */
    public long statusIgnoreUntil;
    public long playStateUpdateTime;
    public long volumeUpdateTime;
    public long muteUpdateTime;
    /**
     * Length of each ignore window. A play-mode click at time T keeps polled play modes from
     * applying until T+1000.
     */
    public int ignoreDelayMs = 1000;

    /**
     * Last non-null song from songListener, read by the favorite, download and quality buttons.
     * The null branch of onSongChanged does not clear it.
     */
    public Song currentSong;

    // 布局类型：1 标准版，3 蓝牙设备
    public int layoutType = 1;

    /**
     * Registered with the download manager for the view's lifetime; only the resume and error
     * callbacks log, and none of them touch the UI.
     */
    public DownloadSongListener downloadListener = new DownloadSongListener()
    {
        @Override
        public void onDownloadStart(DownloadSongInfo downloadSongInfo)
        {

        }

        @Override
        public void onDownloadPaused(DownloadSongInfo downloadSongInfo)
        {

        }

        @Override
        public void onDownloadResumed(DownloadSongInfo downloadSongInfo)
        {
            // Logs the download info passed in; no state changes.
            AppLog.d("PlayerFragment", "onDownloadStart " + downloadSongInfo);
        }

        @Override
        public void onDownloadFinished(DownloadSongInfo downloadSongInfo)
        {

        }

        @Override
        public void onDownloadError(DownloadSongInfo downloadSongInfo)
        {
            AppLog.d("PlayerFragment", "onDownloadNotFound " + downloadSongInfo);
        }
    };

    /**
     * Registered with FavoriteManager and also passed to its add and remove calls. It only acts
     * while the fragment is paused, recording that favorites changed so onResume can refresh the
     * star icon.
     */
    public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener()
    {

        @Override
        public void onFavoritesChanged()
        {
            // When the fragment is not paused nothing is recorded; the favorite click handler
            // updates the icon itself.
            if (paused)
            {
                favoriteChanged = true;
            }
        }

    };

    /** 暂停期间收藏有变化，resume时更新收藏图标 */
    public boolean favoriteChanged;

    /**
     * Hooked to the MPD status poller. Each polled Status goes straight into updateStatusUi, and
     * poll start and poll errors are ignored.
     */
    public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener()
    {
        @Override
        public void onPollStart()
        {
        }

        @Override
        public void onStatusChanged(Status status)
        {
            updateStatusUi(status);
        }

        @Override
        public void onPollError()
        {
        }
    };
    /**
     * Scans every subsystem named in an MPD idle event and calls onPlaylistChanged once if any of
     * them is the playlist, however many entries match.
     */
    public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener()
    {

        @Override
        public void onIdle(Idle idle)
        {
            boolean needRefresh = false;
            for (Idle.SUBSYSTEM system : idle.mSubSystemList)
            {
                if (system == Idle.SUBSYSTEM.playlist)
                {
                    needRefresh = true;
                }
            }

            if (needRefresh)
            {
                onPlaylistChanged();
            }
        }
    };

    /**
     * Runs on playlist idle events. It is empty in this class and, being public and non-final, may
     * be overridden.
     */
    public void onPlaylistChanged()
    {
    }

    /**
     * Applies device idle notifications about the DSP subwoofer. One type shows or hides the
     * button from its enable flag; the other stores in appContext whether the device has subwoofer
     * volume and then derives visibility from that. Other types pass through the switch untouched.
     */
    public DeviceIdleWatcher.IdleListener bcsIdleListener = new DeviceIdleWatcher.IdleListener()
    {
        @Override
        public void onIdleInfo(DeviceIdleInfoList infoList)
        {
            for (DeviceIdleInfo deviceIdleInfo : infoList.mIdleList)
            {
                switch (deviceIdleInfo.type)
                {
                    case TYPE_EnableDspSubwooferVolume:
                        setSubwooferVisible(deviceIdleInfo.enableDspSubwooferVolume);
                        break;
                    case TYPE_DspHasSubwooferVolume:
                        // When both types arrive in one list, the later entry decides the button's
                        // visibility, because both write the same view.
                        appContext.mHasDspSubwooferVolume = deviceIdleInfo.hasDspSubwooferVolume;
                        updateSubwooferVisibility();
                        break;
                }
            }
        }
    };

    /**
     * Position last sent by seekTo. updateStatusUi clears it and the shared busy window once the
     * polled elapsed time is within 5 of it: with target 120, elapsed 117 clears it and elapsed
     * 114 does not.
     */
    public int seekTargetTime = 0;

    /**
     * Receives song, cover and status changes from the current-song manager and keeps labels,
     * icons, buttons and the layout type in line with the song.
     */
    public CurrentSongManager.CurrentSongListener songListener = new CurrentSongManager.CurrentSongListener()
    {
        @Override
        public void onSongChanged(Song song)
        {
            // Callbacks can still arrive after onDestroyView; returning early keeps UI updates off
            // a destroyed view.
            if (isViewDestroyed())
            {
                return; // 已销毁
            }
            if (song != null)
            {
                Song oldSong = PlayerFragment.this.currentSong;
                PlayerFragment.this.currentSong = song;
                // buildFavoriteTrack can return null for type 9 and for unknown types; in that
                // case the favorite button is disabled a few lines below.
                FavoriteTrack track = buildFavoriteTrack(song);
                if (favoriteManager.containsFavorite(track))
                {
                    updateFavoriteIcon(true);
                }
                else
                {
                    updateFavoriteIcon(false);
                }
                setFavoriteEnabled(track != null);

                // 根据当前频道是否有下载图标
                MediaUrl parse = MediaUrl.parse(song.file);
                if (parse.type == 8 || parse.type == 6)
                {
                    setDownloadEnabled(true);
                }
                else
                {
                    setDownloadEnabled(false);
                }

                // The title is only set while this fragment is visible, so the title bar is left
                // alone while it is hidden.
                if (isFragmentVisible())
                {
                    getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.play), 0);
                }

                AppLog.d("PlayerFragment", "updateCurrentSongUi 2 song=" + song);
                updateCurrentSongUi(song);
                // For type 8 songs updateHifiUi calls updateCurrentSongUi again; the last*Text
                // caches make that repeat skip the setText calls.
                updateHifiUi(song);

                // A change of layout type, for example from 1 to 3 when a type 9 song starts,
                // rebuilds the whole view through reloadLayout, which rebinds every control and
                // re-registers this listener.
                int layout = getLayoutType(song);
                if (layoutType != layout)
                {
                    layoutType = layout;

                    AppLog.d("PlayerFragment", "mLayoutType change,reload=" + layoutType);
                    reloadLayout();
                }
            }
            else
            {
                // -1 marks no song, so the next status whose songid is not -1 counts as a new song
                // in onStatusChanged.
                setCurrentSongId(PlayerFragment.this, -1);

                if (textCurTime != null)
                    textCurTime.setText(null);
                if (textTotalTime != null)
                    textTotalTime.setText(null);
                textFiletype.setText(null);

                // A play-mode click within the last ignoreDelayMs keeps its icon. Otherwise the
                // mode becomes none, which resets the field and leaves the last icon in place.
                if (System.currentTimeMillis() > playmodeIgnoreUntil)
                {
                    updatePlaymodeFromStatus(null); // 更新为无效
                }

                if (barPlaytime != null)
                    barPlaytime.setProgress(0);
                if (barPlaytime != null)
                    barPlaytime.setSecondaryProgress(0);

                AppLog.d("PlayerFragment", "updateCurrentSongUi 3 song=" + song);
                updateCurrentSongUi(null);
                updateHifiUi(null);
                updateFavoriteIcon(false);
                setFavoriteEnabled(false);
                setDownloadEnabled(false);
                updateCover(null); // 专辑封面图

                // Shows an empty queue position; updateStatusUi writes pos+1/length again once the
                // device plays or pauses.
                textCurTrack.setText("0/0");
            }
        }

        @Override
        public void onCoverNotFound(Song song)
        {
            updateCover(null);
        }

        @Override
        public void onCoverLoaded(Song song, Bitmap bm)
        {
            updateCover(bm);
        }

        // Tracks the song id from each status. When the id changes, songElapsedOffset is reset to
        // 0 and the cover falls back to the default icon until a cover callback sets it again.
        @Override
        public void onStatusChanged(Status status)
        {
            playStatusDirty = false;
            statusIgnoreUntil = System.currentTimeMillis() + 5000;

            boolean isNewSong = (getCurrentSongId(PlayerFragment.this) != status.songid);
            setCurrentSongId(PlayerFragment.this, status.songid);

            if (isNewSong)
            {
                songElapsedOffset = 0;
                updateCover(null);
            }
        }
    };

    /**
     * Public no-argument constructor, which the Android fragment framework needs to recreate the
     * fragment.
     */
    public PlayerFragment()
    {
        super();
    }

    /**
     * Text last written to each label; updateCurrentSongUi skips setText when the new string is
     * equal. reloadLayout sets them to empty strings so that the fresh views are filled on the
     * next song update.
     */
    public String lastArtistText = null;
    public String lastAlbumText = null;
    public String lastTrackText = null;

    /**
     * Fills the artist, album, track and file-type labels from a song, or blanks all of them for
     * null. When the artist or album is empty, the label falls back to the noartist or noalbum
     * string, e.g. an empty artist gives artist+":"+noartist.
     */
    public final void updateCurrentSongUi(Song song)
    {
        if (null == song)
        {
            AppLog.d("PlayerFragment", "updateCurrentSongUi null 1");
            textArtist.setText(null);
            lastArtistText = null;
            textAlbum.setText(null);
            lastAlbumText = null;
            textTrack.setText(null);
            lastTrackText = null;
            textFiletype.setText(null);
        }
        else
        {
            // The prefix comes from resources on every call, so a language change alters the
            // string and forces a repaint past the cache.
            String artistText = ((!TextUtils.isEmpty(song.artist))
                    ? getResources().getString(R.string.artist) + ":" + song.artist
                    : getResources().getString(R.string.artist) + ":"
                            + getResources().getString(R.string.noartist));
            if (!StringUtils.isEqual(artistText, lastArtistText))
            {
                textArtist.setText(artistText);
                lastArtistText = artistText;
            }

            String albumText = ((!TextUtils.isEmpty(song.album))
                    ? getResources().getString(R.string.album) + ":" + song.album
                    : getResources().getString(R.string.album) + ":"
                            + getResources().getString(R.string.noalbum));

            if (!StringUtils.isEqual(albumText, lastAlbumText))
            {
                textAlbum.setText(albumText);
                lastAlbumText = albumText;
            }
            // The title is used as returned by getTitle, with no empty-value fallback, unlike
            // artist and album.
            String trackText = ((getResources().getString(R.string.track) + ":" + song.getTitle()));
            if (!StringUtils.isEqual(trackText, lastTrackText))
            {
                textTrack.setText(trackText);
                lastTrackText = trackText;
            }

            // The file type comes from the MediaUrl type. Type 8 reads the global quality and not
            // the file; type 9 blanks the label; other songs upper-case filePostfix, e.g. "flac"
            // becomes FLAC, or show an empty string when it is null.
            int type = MediaUrl.parse(song.file).type;
            if (type == 8)
            {
                if (appContext.mHifiQuality == HifiQuality.QUALITY_Normal)
                {
                    textFiletype.setText("MP3");
                }
                else
                {
                    textFiletype.setText("FLAC");
                }
            }
            else if (type == 9)
            {
                textFiletype.setText(null);
            }
            else if (song.filePostfix != null)
            {
                textFiletype.setText(song.filePostfix.toUpperCase());
            }
            else
            {
                textFiletype.setText("");
            }
        }
    }

    /**
     * Looks up every control in a freshly inflated view and attaches its listeners. It is called
     * from onViewCreated and again by reloadLayout after a layout swap, so every listener object
     * here is created anew on each call. Most controls are null-checked, but the three text
     * labels, the parent_track/parent_artist/parent_album containers, imageCover, btn_prev and
     * btn_next are used without checks and must exist in every layout that getLayoutId can return.
     */
    public final void bindViews(View view)
    {
        // Landscape selects the vertical volume bar; the same flag later selects icon sets and the
        // cover-squaring behaviour.
        useVerticalVolume = CommonUtils.isLandscape(getActivity());

        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The EQ button starts visible only when appContext says the device has EQ; a later device
        // query can hide it again.
        btnEq = view.findViewById(R.id.btn_eq);
        if (!appContext.isDeviceHasEq())
        {
            if (btnEq != null)
                btnEq.setVisibility(View.GONE);
        }
        else
        {
            if (btnEq != null)
                btnEq.setVisibility(View.VISIBLE);
        }

        textArtist = (TextView)view.findViewById(R.id.text_artist);
        textAlbum = (TextView)view.findViewById(R.id.text_album);
        textTrack = (TextView)view.findViewById(R.id.text_track);
        textCurTrack = (TextView)view.findViewById(R.id.text_cur_track);
        textCurTime = (TextView)view.findViewById(R.id.text_cur_time);
        textTotalTime = (TextView)view.findViewById(R.id.text_total_time);
        textFiletype = (TextView)view.findViewById(R.id.text_filetype);

        // 专辑封面
        imageCover = (ImageView)view.findViewById(R.id.image_cover);
        // 下载按钮
        btnDownload = (ImageView)view.findViewById(R.id.btn_download);
        imageRepeatMode = (ImageView)view.findViewById(R.id.image_repeat_mode);

        // 收藏
        btnFavorite = (ImageView)view.findViewById(R.id.btn_favorite);
        btnMute = (ImageView)view.findViewById(R.id.btn_mute);
        // 时间
        barPlaytime = (SeekBar)view.findViewById(R.id.bar_playtime);
        // 控制
        btnPlay = (ImageButton)view.findViewById(R.id.btn_play);

        // Only one bar is looked up and the other field is set to null, so its listeners and the
        // updateStatusUi branch are skipped. The +/- buttons work only on barVolume and therefore
        // return early in landscape.
        if (!useVerticalVolume)
        {
            barVolume = (SeekBar)view.findViewById(R.id.bar_volume);
            barVolumeVertical = null;
        }
        else
        {
            barVolume = null;
            barVolumeVertical = (SeekBar)view.findViewById(R.id.bar_volume_vertical);
        }

        txtVolume = (TextView)view.findViewById(R.id.txt_volume);
        btnSubwoofer = view.findViewById(R.id.btn_subwoofer);

        // 音质等级相关
        btnHifiSrcNormal = (ImageButton)view.findViewById(R.id.btn_hifi_src_normal);
        btnHifiSrcHigh = (ImageButton)view.findViewById(R.id.btn_hifi_src_high);

        // The download button stays hidden unless GlobalConfig.autoConnect is set.
        if (!GlobalConfig.autoConnect)
        {
            if (btnDownload != null)
                btnDownload.setVisibility(View.GONE);
        }

        // textArtist
        textArtist.setOnClickListener(new OnClickListener()
        {

            // Setting a listener makes the label clickable; the handler itself does nothing.
            @Override
            public void onClick(View v)
            {
            }
        });

        // textAlbum
        textAlbum.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            }
        });

        // textTrack
        textTrack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // 用于调整长度
        {
            // Each of these three blocks pins a label's width to its parent container's laid-out
            // width whenever that width changes. The listener is recorded through
            // addLayoutListener so reloadLayout can detach it. lastWidth starts at 0, so a width
            // of 0 is skipped until it changes.
            View parent = view.findViewById(R.id.parent_track);
            final View finalView = parent;
            ViewTreeObserver vto = parent.getViewTreeObserver();

            addLayoutListener(vto, new OnGlobalLayoutListener()
            {
                int lastWidth;

                @Override
                public void onGlobalLayout()
                {
                    // Width is taken from the laid-out bounds, e.g. left 16 and right 336 give 320
                    // px. setLayoutParams triggers another layout pass, and the equal-width check
                    // stops that pass from writing again.
                    int width = finalView.getRight() - finalView.getLeft();
                    if (lastWidth != width)
                    {
                        AppLog.d("PlayerFragment", "parentTrack width=" + width);

                        ViewGroup.LayoutParams params = textTrack.getLayoutParams();
                        params.width = width;
                        textTrack.setLayoutParams(params);

                        lastWidth = width;
                    }
                }
            });
        }

        {
            View parent = view.findViewById(R.id.parent_artist);
            final View finalView = parent;
            ViewTreeObserver vto = parent.getViewTreeObserver();

            addLayoutListener(vto, new OnGlobalLayoutListener()
            {
                int lastWidth;

                @Override
                public void onGlobalLayout()
                {
                    int width = finalView.getRight() - finalView.getLeft();
                    if (lastWidth != width)
                    {
                        AppLog.d("PlayerFragment", "parentArtist width=" + width);

                        ViewGroup.LayoutParams params = textArtist.getLayoutParams();
                        params.width = width;
                        textArtist.setLayoutParams(params);

                        lastWidth = width;
                    }
                }
            });
        }
        {
            View parent = view.findViewById(R.id.parent_album);
            final View finalView = parent;
            ViewTreeObserver vto = parent.getViewTreeObserver();

            addLayoutListener(vto, new OnGlobalLayoutListener()
            {
                int lastWidth;

                @Override
                public void onGlobalLayout()
                {
                    int width = finalView.getRight() - finalView.getLeft();
                    if (lastWidth != width)
                    {
                        AppLog.d("PlayerFragment", "parentArtist width=" + width);

                        ViewGroup.LayoutParams params = textAlbum.getLayoutParams();
                        params.width = width;
                        textAlbum.setLayoutParams(params);

                        lastWidth = width;
                    }
                }
            });
        }
        {
            // In landscape only, sets the cover's width to its laid-out height so that the image
            // becomes square, e.g. height 480 gives width 480.
            ViewTreeObserver vto = imageCover.getViewTreeObserver();
            addLayoutListener(vto, new OnGlobalLayoutListener()
            {
                boolean enabled = true;
                int lastHeight = 0;

                @Override
                public void onGlobalLayout()
                {
                    if (enabled && useVerticalVolume)
                    {
                        AppLog.d("PlayerFragment", String.format("cover image width=%d",
                                imageCover.getRight() - imageCover.getLeft()));
                        AppLog.d("PlayerFragment", String.format("cover image height=%d",
                                imageCover.getBottom() - imageCover.getTop()));

                        int right = imageCover.getRight();
                        int left = imageCover.getLeft();
                        int bottom = imageCover.getBottom();
                        int top = imageCover.getTop();
                        int height = bottom - top;

                        // A height of 0 (not yet laid out) is skipped, and an unchanged height is
                        // skipped to avoid relayout loops.
                        if (height != 0 && height != lastHeight)
                        {
                            lastHeight = height;

                            ViewGroup.LayoutParams lp = imageCover.getLayoutParams();
                            lp.width = lastHeight;
                            imageCover.setLayoutParams(lp);
                        }
                    }
                }
            });
        }

        // The time bar seeks only on release; drag progress itself sends nothing.
        if (barPlaytime != null)
        {
            barPlaytime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // The progress at release is captured here and carried in the ValueRunnable,
                    // so the seek uses that position even if the bar moves before the guard runs
                    // it.
                    final int seekTo = seekBar.getProgress();
                    MediaUrl url;
                    try
                    {
                        url = MediaUrl.parse(appContext.mCurrentSong.file);
                    }
                    catch (Exception e)
                    {
                    }

                    PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                    guard.setFragmentManager(getFragmentManager());
                    ValueRunnable runnable = new ValueRunnable(Integer.valueOf(seekTo))
                    {
                        @Override
                        public void run()
                        {
                            int seekTo = (Integer)value;
                            seekTo(seekTo);
                        }
                    };
                    guard.runGuardedWithDelay(runnable, 300);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Stops updateStatusUi from moving the thumb; seekTo clears the flag again.
                    draggingPlayTime = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {

                }
            });
        }

        // click play
        if (btnPlay != null)
        {
            btnPlay.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // lineinPlay is read at click time and passed to togglePlay, where true forces
                    // a play request whatever the current state is.
                    AppLog.d("PlayerFragment", "playState=" + appContext.statusFromManager.getPlayState());

                    final boolean lineinPlay = appContext.mLineinPlay;
                    PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                    guard.setFragmentManager(getFragmentManager());
                    guard.runGuardedWithDelay(new ValueRunnable(Boolean.valueOf(lineinPlay))
                    {
                        @Override
                        public void run()
                        {
                            togglePlay((Boolean)value);
                        }
                    }, 300);
                }
            });
        }

        // click prev
        view.findViewById(R.id.btn_prev).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                guard.setFragmentManager(getFragmentManager());
                // The previous and next guards are disabled before use, unlike the play, seek and
                // quality guards.
                guard.setEnabled(false);
                guard.runGuardedWithDelay(new ValueRunnable()
                {

                    @Override
                    public void run()
                    {
                        playPrevious();
                    }
                }, 300);
            }
        });

        // click next
        view.findViewById(R.id.btn_next).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                guard.setFragmentManager(getFragmentManager());
                guard.setEnabled(false);
                guard.runGuardedWithDelay(new ValueRunnable()
                {

                    @Override
                    public void run()
                    {
                        playNext();
                    }
                }, 300);
            }
        });

        // click download下载加入队列
        if (btnDownload != null)
        {
            btnDownload.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Applies the same 8/6 type rule as onSongChanged and shows a toast for any
                    // other type. The network id comes from the song comment when it is valid, and
                    // is 0 otherwise.
                    Song song = currentSong;
                    if (null == song)
                    {
                        return;
                    }

                    MediaUrl url = MediaUrl.parse(song.file);
                    if (url.type != 8 && url.type != 6)
                    {
                        showToast(appContext.getString(R.string.can_not_download));
                        return;
                    }

                    long netProgramId = 0;
                    if (song.isSongCommentValid())
                    {
                        netProgramId = song.songComment.getNetSongId();
                    }

                    DownloadRequest downloadRequest = new DownloadRequest(song.artist, song.album,
                            song.getTitle(), url.path, song.AlbumUri,
                            MediaUrl.toSourceId(url), netProgramId);
                    downloadRequest.setFragmentManager(getFragmentManager());
                    // A request of type 4 only opens the download-type dialog when a network id
                    // was found; with id 0 the click does nothing further. Any other request type
                    // starts downloadNormal directly.
                    if (downloadRequest.getType() == 4)
                    {
                        if (netProgramId != 0)
                        {
                            downloadRequest.showDownloadTypeDialog();
                        }
                    }
                    else
                    {
                        downloadRequest.downloadNormal();
                    }

                }
            });
        }

        // click cycle mode
        View curmodeView = view.findViewById(R.id.image_repeat_mode);
        // Cycles all → shuffle → single → all; sequence and none also jump to all, so clicking
        // never selects sequence. The new mode is sent as a string and shown at once.
        if (curmodeView != null)
        {
            curmodeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.d("PlayerFragment", "mRepeatMode = " + playmode.toString());

                    String mode = null;
                    switch (playmode)
                    {
                        case all:
                            playmode = Status.Playmode.shuffle;
                            mode = "shuffle";
                            break;

                        case shuffle:
                            playmode = Status.Playmode.single;
                            mode = "single";
                            break;

                        case single:
                        case sequence:
                        case none:
                            playmode = Status.Playmode.all;
                            mode = "all";
                            break;

                        default:
                            break;
                    }
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("playmode", mode);
                    MpdCommonRequest.setPlayMode(params, new ResponseCallback<MpdResponse>()
                    {
                        @Override
                        public void onError(int errno, String errInfo)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(MpdResponse mpdResponse)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }
                    });
                    // The icon changes before the reply. Once the ignore window set next has
                    // passed, the next polled status decides the icon again.
                    updatePlaymodeUi(playmode);
                    // 忽略服务端更新
                    playmodeIgnoreUntil = System.currentTimeMillis() + ignoreDelayMs;
                }
            });
        }

        // click mute
        if (btnMute != null)
        {
            btnMute.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // While DSP insert is active, the mute button only shows a toast explaining
                    // why it cannot mute.
                    if (appContext.mDspInsertStatus)
                    {
                        showToast(appContext.getString(R.string.setting_dsp_insert) + "\n"
                                + appContext.getString(R.string.unable_to_set_mute));
                        return;
                    }

                    // muted is flipped first, sent as the new value, then shown. muteUpdateTime
                    // keeps updateStatusUi from restoring the old state for ignoreDelayMs.
                    muted = !muted;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("mute", muted);
                    MpdCommonRequest.setMute(params, new ResponseCallback<MpdResponse>()
                    {
                        @Override
                        public void onError(int errno, String errInfo)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(MpdResponse mpdResponse)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }
                    });
                    updateMuteUi(muted);
                    // 忽略服务端更新
                    muteUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
                }
            });
        }

        // click favorite
        if (btnFavorite != null)
        {
            btnFavorite.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles the current song in the favorites and saves the list. A null track,
                    // for type 9 or unknown types, makes the click do nothing.
                    FavoriteTrack track = buildFavoriteTrack(currentSong);
                    if (null == track)
                    {
                        return;
                    }

                    if (favoriteManager.containsFavorite(track))
                    {
                        favoriteManager.removeFavorite(track, favoriteListener);
                    }
                    else
                    {
                        favoriteManager.addFavorite(track, favoriteListener);
                    }

                    // Membership is read again after the add or remove, so the star reflects what
                    // the manager actually holds.
                    boolean isFavorite = favoriteManager.containsFavorite(track);
                    if (isFavorite)
                    {
                        MediaUrl url = MediaUrl.parse(currentSong.file);
                    }

                    favoriteManager.saveFavorites();
                    updateFavoriteIcon(favoriteManager.containsFavorite(track));
                }
            });
        }

        // click queue
        View queueView = view.findViewById(R.id.btn_queue);
        if (queueView != null)
        {
            queueView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the play queue by pushing a new QueueListFragment onto the main
                    // controller.
                    QueueListFragment queueListFragment = new QueueListFragment();
                    getMainController().pushFragment(queueListFragment);
                }
            });
        }

        // The EQ click handler and the device query are only set up when appContext reports EQ. A
        // valid reply with enabled false disables and hides the button.
        if (appContext.isDeviceHasEq())
        {
            if (btnEq != null)
            {
                btnEq.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (appContext.mDspInsertStatus)
                        {
                            showToast(appContext.getString(R.string.setting_dsp_insert) + "\n"
                                    + appContext.getString(R.string.unable_to_set_dsp_mode));
                            return;
                        }
                        AudioMainFragment audioMainFragment = new AudioMainFragment();
                        getMainController().pushFragment(audioMainFragment);
                    }
                });
            }

            DeviceClient.getEqEnableStatus(null, new DeviceDataCallback<DeviceEqEnableStatus>(
                    btnEq)
            {
                @Override
                public void onFailure(int errno, String errInfo)
                {
                    appContext.printErrorMessage("PlayerFragment", "getEqEnableStatus failed", errno,
                            errInfo);
                }

                @Override
                public void onSuccess(DeviceEqEnableStatus deviceEqEnableStatus)
                {
                    if (isViewDestroyed())
                    {
                        return;
                    }
                    // An invalid reply, or one with enabled true, leaves the button as bindViews
                    // set it.
                    if (deviceEqEnableStatus.isValid() && deviceEqEnableStatus.enabled == false)
                    {
                        if (btnEq != null)
                        {
                            btnEq.setEnabled(false);
                            btnEq.setVisibility(View.GONE);
                        }
                    }
                }

            });
        }

        // button高品质
        OnClickListener hifiClick = new OnClickListener()
        {
            // Requires a current song and a logged-in hifi account. Account state 6 lets the
            // switch to high quality go ahead; any other state opens the account dialog instead.
            @Override
            public void onClick(View v)
            {
                if (currentSong == null)
                {
                    return;
                }

                if (!appContext.mHifiAccountState.isLoggedIn())
                {
                    showMessage(appContext.getString(R.string.hifi_account_not_enabled));
                    return;
                }

                if (appContext.mHifiAccountState.getState() != 6)
                {
                    // 账号状态不可用，弹出提示
                    HifiCheckAccountAgent agent = new HifiCheckAccountAgent();
                    // The failure dialog is shown only while the fragment is not paused, and a
                    // retry is allowed only while it is paused and its view still exists.
                    agent.setVisibilityChecker(new RenewPolicy()
                    {
                        @Override
                        public boolean shouldShowFailedDialog()
                        {
                            return !paused;
                        }

                        @Override
                        public boolean shouldRetry()
                        {
                            return paused && !isViewDestroyed();
                        }
                    });
                    agent.setFragmentManager(getFragmentManager());

                    agent.showAccountOutdateDialog();
                }
                else
                {
                    // 若账号存在，直接切到高品质，播放
                    appContext.mHifiQuality = HifiQuality.QUALITY_High;
                    // 设置音质
                    HashMap<String, Object> params1 = new HashMap<>();
                    // The global quality is set before the request, so updateHifiUi and the
                    // file-type label show high quality at once. The current song is then replayed
                    // by id: through DeviceClient.playById when isDeviceHasNewPlayId is true,
                    // otherwise through MpdCommonRequest.playId.
                    params1.put("quality", HifiQuality.QUALITY_High);
                    MpdCommonRequest.setAudioQuality(params1, new ResponseCallback<MpdResponse>()
                    {

                        @Override
                        public void onError(int errno, String errInfo)
                        {
                        }

                        @Override
                        public void onSuccess(MpdResponse mpdResponse)
                        {
                        }
                    });
                    PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                    guard.setFragmentManager(getFragmentManager());

                    // currentSong is captured at click time, so the song replayed is the one shown
                    // when the button was pressed, even if the song changes before the guard runs.
                    guard.runGuarded(new ValueRunnable(currentSong)
                    {
                        @Override
                        public void run()
                        {
                            final Song song = (Song)this.value;
                            // 更新按钮
                            invokeUpdateHifiUi(PlayerFragment.this, song);

                            HashMap<String, Object> params = new HashMap<>();
                            // 播放
                            params.put("ID", song.id);
                            // Both branches send the same parameter map holding only the song id
                            // under "ID"; the replies are ignored.
                            if (!appContext.isDeviceHasNewPlayId())
                            {
                                MpdCommonRequest.playId(params,
                                        new ResponseCallback<MpdResponse>()
                                        {
                                            @Override
                                            public void onError(int errno, String errInfo)
                                            {
                                            }

                                            @Override
                                            public void onSuccess(MpdResponse mpdResponse)
                                            {
                                            }
                                        });
                            }
                            else
                            {
                                DeviceClient.playById(params,
                                        new DeviceCallback<DeviceResultInfo>()
                                        {
                                            @Override
                                            public void onFailure(int errno, String errInfo)
                                            {
                                            }

                                            @Override
                                            public void onSuccess(DeviceResultInfo deviceResultInfo)
                                            {
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        };
        if (btnHifiSrcHigh != null)
        {
            btnHifiSrcHigh.setOnClickListener(hifiClick);
        }

        // Works like the high-quality handler but skips the account-state check, so any logged-in
        // account can drop to normal quality.
        OnClickListener stdClick = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentSong == null)
                {
                    return;
                }

                if (!appContext.mHifiAccountState.isLoggedIn())
                {
                    showMessage(appContext.getString(R.string.hifi_account_not_enabled));
                    return;
                }

                // Switching to normal sets the global quality at once, so the type 8 file-type
                // label reads MP3 on the next refresh.
                appContext.mHifiQuality = HifiQuality.QUALITY_Normal;
                // 设置音质
                HashMap<String, Object> params1 = new HashMap<>();
                params1.put("quality", HifiQuality.QUALITY_Normal);

                MpdCommonRequest.setAudioQuality(params1, new ResponseCallback<MpdResponse>()
                {

                    @Override
                    public void onError(int errno, String errInfo)
                    {
                    }

                    @Override
                    public void onSuccess(MpdResponse mpdResponse)
                    {
                    }
                });

                // 播放
                PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
                guard.setFragmentManager(getFragmentManager());

                guard.runGuarded(new ValueRunnable(currentSong)
                {
                    @Override
                    public void run()
                    {
                        Song song = (Song)this.value;
                        // 更新按钮
                        invokeUpdateHifiUi(PlayerFragment.this, song);

                        HashMap<String, Object> params = new HashMap<>();
                        // 播放
                        params.put("ID", song.id);
                        if (!appContext.isDeviceHasNewPlayId())
                        {
                            MpdCommonRequest.playId(params, new ResponseCallback<MpdResponse>()
                            {
                                @Override
                                public void onError(int errno, String errInfo)
                                {
                                }

                                @Override
                                public void onSuccess(MpdResponse mpdResponse)
                                {
                                }
                            });
                        }
                        else
                        {
                            DeviceClient.playById(params, new DeviceCallback<DeviceResultInfo>()
                            {
                                @Override
                                public void onFailure(int errno, String errInfo)
                                {
                                }

                                @Override
                                public void onSuccess(DeviceResultInfo deviceResultInfo)
                                {
                                }
                            });
                        }
                    }
                });
            }
        };

        if (null != btnHifiSrcNormal)
        {
            btnHifiSrcNormal.setOnClickListener(stdClick);
        }

        // The horizontal bar follows the same flow as the vertical one: drag freezes polling, and
        // release sends the value and opens the ignore window.
        if (barVolume != null)
        {
            // The bar range is 0..GlobalConfig.volumeMax in bar units.
            barVolume.setMax(GlobalConfig.volumeMax);
            barVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // volumeUpdateTime is set first, so polled volumes are still held off for
                    // ignoreDelayMs after draggingVolume is cleared, while the new value reaches
                    // the device.
                    volumeUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
                    draggingVolume = false;
                    setVolume(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    draggingVolume = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags update the label here; updateStatusUi writes the label
                    // itself when it sets the progress.
                    if (fromUser)
                    {
                        if (txtVolume != null)
                            txtVolume.setText("" + seekBar.getProgress());
                    }
                }
            });
        }

        // 按钮调整音量
        {
            // A tap steps the volume once. A long press steps once and then posts
            // increaseVolumeRunnable, which reposts itself every 100 ms until the touch listener
            // sees ACTION_UP or ACTION_CANCEL and removes it.
            View btn = view.findViewById(R.id.btn_add);
            if (btn != null)
            {
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        increaseVolume();
                    }
                });

                btn.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        increaseVolume();
                        handler.postDelayed(increaseVolumeRunnable, 100);

                        return true;
                    }
                });

                btn.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getActionMasked())
                        {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                handler.removeCallbacks(increaseVolumeRunnable);
                                break;
                        }
                        // Returning false leaves the event unconsumed, so click and long-click
                        // detection still run.
                        return false;
                    }
                });
            }
        }

        {
            // Mirror of the + button using decreaseVolume and decreaseVolumeRunnable.
            View btn = view.findViewById(R.id.btn_dec);
            if (btn != null)
            {
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        decreaseVolume();
                    }
                });

                btn.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        decreaseVolume();
                        handler.postDelayed(decreaseVolumeRunnable, 100);

                        return true;
                    }
                });

                btn.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getActionMasked())
                        {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                handler.removeCallbacks(decreaseVolumeRunnable);
                                break;
                        }
                        return false;
                    }
                });
            }
        }

        // Same handling as the horizontal bar; the +/- buttons do not drive this bar.
        if (barVolumeVertical != null)
        {
            barVolumeVertical.setMax(GlobalConfig.volumeMax);
            barVolumeVertical.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    volumeUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
                    draggingVolume = false;
                    setVolume(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    draggingVolume = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (txtVolume != null)
                            txtVolume.setText("" + seekBar.getProgress());
                    }
                }
            });
        }

        // On each bind the subwoofer button is first shown or hidden by the has-volume flag, then
        // set from the enable flag. When the device has no subwoofer volume, the layout's own
        // visibility is kept.
        if (appContext.mHasDspSubwooferVolume)
        {
            updateSubwooferVisibility();
            setSubwooferVisible(appContext.mEnableDspSubwooferVolume);
        }

        if (btnSubwoofer != null)
        {
            btnSubwoofer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the subwoofer volume dialog with the fragment's FragmentManager.
                    SubwooferVolumeDialogFragment dlg = new SubwooferVolumeDialogFragment();
                    dlg.showDialog(getFragmentManager());
                }
            });
        }
    }

    /**
     * Reposts itself every 100 ms; only handler.removeCallbacks in the touch listener stops it.
     * Each run lowers the bar by one unit, so holding the button one second past the long press
     * lowers it by about ten.
     */
    public Runnable decreaseVolumeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            decreaseVolume();

            handler.postDelayed(this, 100);
        }
    };

    /**
     * Same as decreaseVolumeRunnable but raises the volume; increaseVolume stops stepping at the
     * bar max, while the runnable keeps reposting until the touch ends.
     */
    public Runnable increaseVolumeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            increaseVolume();

            handler.postDelayed(this, 100);
        }
    };

    /**
     * Applies one polled Status to the views. Time, bar range, play mode, progress and track
     * position refresh only while playing or paused; track position is shown as pos+1/length, e.g.
     * pos 0 of 12 becomes 1/12. The play button, mute and volume are handled in every state, each
     * gated by its own deadline or drag flag.
     */
    public final void updateStatusUi(Status status)
    {
        if (status == null)
        {
            return;
        }

        // 设置的时间和当前时间差小于5秒，则取消等待
        if (seekTargetTime != 0 && Math.abs(status.elapsedTime - seekTargetTime) < 5)
        {
            // Reaching the target also clears the shared busy window set by seekTo, so play
            // controls unlock without waiting the full 10 s.
            seekTargetTime = 0;
            appContext.mTimeOperatePlay = 0;
        }

        // 播放时长
        if (status.getPlayState() == PlayState.MPD_STATE_PLAY
                || status.getPlayState() == PlayState.MPD_STATE_PAUSE)
        {
            // A positive pendingSeekTime takes precedence over the polled elapsed time, for both
            // the label and the bar.
            if (pendingSeekTime > 0)
            {
                if (textCurTime != null)
                    textCurTime.setText(String.format("%s", formatTime(pendingSeekTime)));
            }
            else
            {
                if (textCurTime != null)
                    textCurTime.setText(String.format("%s", formatTime(status.elapsedTime)));
            }
            if (textTotalTime != null)
                textTotalTime.setText(formatTime(status.totalTime));

            // With totalTime 0 the max becomes twice the elapsed time, so the thumb sits mid-bar:
            // elapsed 90 gives max 180 and progress 90.
            if (status.totalTime == 0)
            {
                if (barPlaytime != null)
                    barPlaytime.setMax(status.elapsedTime * 2);
            }
            else
            {
                if (barPlaytime != null)
                    barPlaytime.setMax(status.totalTime);
            }

            // playmode
            if (System.currentTimeMillis() > playmodeIgnoreUntil)
            {
                // Polled play modes apply only after the window opened by a play-mode click has
                // passed.
                updatePlaymodeFromStatus(status);
            }

            // 设置进度
            if (!draggingPlayTime)
            {
                if (pendingSeekTime > 0)
                {
                    if (barPlaytime != null)
                        barPlaytime.setProgress(pendingSeekTime);
                }
                else
                {
                    if (barPlaytime != null)
                        barPlaytime.setProgress(status.elapsedTime);
                }
            }
            else
            {
                AppLog.d("PlayerFragment", "mDargingPlayTime");
            }

            // 当前歌曲
            textCurTrack.setText(String.format("%d/%d", status.pos + 1, status.getPlaylistLength()));
        }

        // The play button follows the polled state only when no seek is pending and the
        // playStateUpdateTime window set by togglePlay or seekTo has passed.
        if (pendingSeekTime == 0 && System.currentTimeMillis() > playStateUpdateTime)
        {
            updatePlayButton(status.getPlayState());
        }

        // Mute is applied only when it differs from the local flag and the mute-click window has
        // passed.
        if (muted != status.mute && System.currentTimeMillis() > muteUpdateTime)
        {
            updateMuteUi(status.mute);
        }

        // 音量信息
        if (barVolume != null)
        {
            // The device volume is mapped to bar units with AudioEqFragment.toProgress. The bar is
            // enabled or disabled by appContext.isMpdSystemVolumeRegulateEnabled() on every
            // status, even during a drag.
            if (!draggingVolume)
            {
                if (System.currentTimeMillis() > volumeUpdateTime)
                {
                    barVolume.setProgress(AudioEqFragment.toProgress(status.volume));
                    if (txtVolume != null)
                        txtVolume.setText("" + AudioEqFragment.toProgress(status.volume));
                }
            }
            else
            {
                AppLog.d("PlayerFragment", "mDargingVolume");
            }
            barVolume.setEnabled(appContext.isMpdSystemVolumeRegulateEnabled());
        }
        if (barVolumeVertical != null)
        {
            if (!draggingVolume)
            {
                if (System.currentTimeMillis() > volumeUpdateTime)
                {
                    barVolumeVertical.setProgress(AudioEqFragment.toProgress(status.volume));
                    if (txtVolume != null)
                        txtVolume.setText("" + AudioEqFragment.toProgress(status.volume));
                }
            }
            else
            {
                AppLog.d("PlayerFragment", "mDargingVolume");
            }
            barVolumeVertical.setEnabled(appContext.isMpdSystemVolumeRegulateEnabled());
        }
    }

    /**
     * Reset to 0 by songListener when the song id changes.
     */
    public float songElapsedOffset;
    public boolean playStatusDirty;
    /**
     * Seek position to show while a seek is outstanding; 0 means none. While it is nonzero,
     * updateStatusUi also stops updating the play button.
     */
    public int pendingSeekTime = 0;

    /**
     * Formats seconds: above 3600 as h:mm:ss, above 600 as mm:ss, otherwise m:ss. For example 3725
     * gives 1:02:05, 754 gives 12:34, 600 gives 10:00 and 75 gives 1:15. Exactly 3600 falls to the
     * middle branch and shows 60:00.
     */
    public String formatTime(int time)
    {
        if (time > 3600)
        {
            return String.format("%d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60);
        }
        if (time > 600)
        {
            return String.format("%02d:%02d", time / 60, time % 60);
        }
        return String.format("%d:%02d", time / 60, time % 60);
    }

    /**
     * Does nothing when the layout has no favorite button.
     */
    public void updateFavoriteIcon(boolean favorite)
    {
        if (btnFavorite == null)
        {
            return;
        }
        btnFavorite.setImageResource(
                favorite ? R.drawable.sbtn_favorite_checked : R.drawable.sbtn_favorite);
    }

    /**
     * A null status means no song, which maps to Playmode.none.
     */
    public void updatePlaymodeFromStatus(Status status)
    {
        Playmode playmode = Status.Playmode.none;
        if (status != null)
        {
            playmode = status.playmode;
        }
        updatePlaymodeUi(playmode);
    }

    /**
     * Stores the mode in the field that the play-mode button cycles from and swaps the icon. none
     * only resets the field and keeps the last icon; null is ignored.
     */
    public void updatePlaymodeUi(Playmode playmode)
    {
        if (playmode == null)
        {
            return;
        }
        switch (playmode)
        {
            case none:
                this.playmode = Status.Playmode.none;
                break;

            case single:
                if (imageRepeatMode != null)
                    imageRepeatMode.setImageResource(R.drawable.sbtn_single);
                this.playmode = Status.Playmode.single;
                break;

            case sequence:
                if (imageRepeatMode != null)
                    imageRepeatMode.setImageResource(R.drawable.sbtn_sequence);
                this.playmode = Status.Playmode.sequence;
                break;

            case shuffle:
                if (imageRepeatMode != null)
                    imageRepeatMode.setImageResource(R.drawable.sbtn_shuffle);
                this.playmode = Status.Playmode.shuffle;
                break;

            case all:
                if (imageRepeatMode != null)
                    imageRepeatMode.setImageResource(R.drawable.sbtn_repeat_all);
                this.playmode = Status.Playmode.all;
                break;

            default:
                break;
        }
    }

    /**
     * Sets both the icon and the muted field from the given value; this is how polled mute state
     * overrides a local toggle.
     */
    public void updateMuteUi(boolean mute)
    {
        AppLog.d("PlayerFragment", "mute=" + mute);
        AppLog.d("PlayerFragment", "mMute=" + muted);
        if (mute)
        {
            if (btnMute != null)
                btnMute.setImageResource(R.drawable.sbtn_mute_player);
        }
        else
        {
            if (btnMute != null)
                btnMute.setImageResource(R.drawable.sbtn_unmute_player);
        }
        muted = mute;
    }

    /**
     * Landscape uses the sbtn_pause/sbtn_play icons and portrait uses the _player variants. Pause
     * and stop both show play, and any other state leaves the icon unchanged.
     */
    public void updatePlayButton(PlayState state)
    {
        if (!useVerticalVolume)
        {
            if (state == PlayState.MPD_STATE_PLAY)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_pause_player);
            }
            else if (state == PlayState.MPD_STATE_PAUSE)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_play_player);
            }
            else if (state == PlayState.MPD_STATE_STOP)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_play_player);
            }
        }
        else
        {
            if (state == PlayState.MPD_STATE_PLAY)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_pause);
            }
            else if (state == PlayState.MPD_STATE_PAUSE)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_play);
            }
            else if (state == PlayState.MPD_STATE_STOP)
            {
                if (btnPlay != null)
                    btnPlay.setImageResource(R.drawable.sbtn_play);
            }
        }
    }

    /**
     * Maps the MediaUrl type to the favorites type code: 8→4, 2→1, 1→0, 6→-1. Type 9 is never a
     * favorite and other types are logged as errors; both return null, which disables the favorite
     * button.
     */
    public FavoriteTrack buildFavoriteTrack(Song song)
    {
        if (null == song)
        {
            return null;
        }

        MediaUrl parse = MediaUrl.parse(song.file);
        int type;
        if (parse.type == 8)
        {
            type = 4;
        }
        else if (parse.type == 2)
        {
            type = 1;
        }
        else if (parse.type == 1)
        {
            type = 0;
        }
        else if (parse.type == 6)
        {
            type = -1;
        }
        else if (parse.type == 9)
        {
            // 不收藏
            return null;
        }
        else
        {
            AppLog.e("PlayerFragment", "error :url=" + song.file);
            AppLog.e("PlayerFragment", "error :parse.type=" + parse.type);
            return null;
        }

        String url = parse.path;
        long netProgramId = 0;
        long scheduleId = 0;
        // Network and schedule ids stay 0 when the song comment is invalid or carries no extra
        // data.
        if (song.isSongCommentValid())
        {
            netProgramId = song.songComment.getNetSongId();
            if (song.songComment.getXimalayaExtra() != null)
            {
                scheduleId = song.songComment.getXimalayaExtra().getProgramScheduleId();
            }
        }

        FavoriteTrack track = new FavoriteTrack(song.artist, song.album, song.getTitle(), url,
                song.AlbumUri, type, netProgramId);
        track.setScheduleId(scheduleId);
        return track;
    }

    /**
     * Shows bm, or the default music icon when bm is null. When a previous bitmap is still
     * unrecycled, System.gc() is requested before the field is replaced.
     */
    public final void updateCover(Bitmap bm)
    {
        boolean pic = false;

        if (bm != null)
        {
            imageCover.setImageBitmap(bm);
            pic = true;

            // On a null bitmap coverBitmap keeps the previous reference, even though the view now
            // shows the default icon.
            if (coverBitmap != null && !coverBitmap.isRecycled())
            {
                System.gc();
            }

            coverBitmap = bm;
        }

        if (!pic)
        {
            imageCover.setImageResource(R.drawable.icon_music);
        }
    }

    public void setFavoriteEnabled(boolean enabled)
    {
        if (null == btnFavorite)
        {
            return;
        }
        btnFavorite.setEnabled(enabled);
    }

    /**
     * Refused with a busy toast while appContext.mTimeOperatePlay is in the future. A success
     * reply sets the window to one second after the reply, and an error reply clears it.
     */
    public void playNext()
    {
        if (System.currentTimeMillis() < appContext.mTimeOperatePlay)
        {
            showToast(appContext.getString(R.string.busy));
            return;
        }
        MpdCommonRequest.next(null, new ResponseCallback<MpdResponse>()
        {
            @Override
            public void onError(int errno, String errInfo)
            {
                appContext.mTimeOperatePlay = 0;
                if (isViewDestroyed())
                {
                    return;
                }
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse)
            {
                appContext.mTimeOperatePlay = System.currentTimeMillis() + 1000;
                if (isViewDestroyed())
                {
                    return;
                }
            }
        });

        // Opens the busy window for TIMEOUT_OPERATE_PLAY right after the request is issued, so
        // repeated taps are refused until a reply narrows or clears it.
        appContext.mTimeOperatePlay = System.currentTimeMillis() + appContext.TIMEOUT_OPERATE_PLAY;
    }

    /**
     * 切换暂停/播放
     * 
     * @param lineinPlay
     *            是否在lineinplay过程，为true时直接播放
     */
    public void togglePlay(boolean lineinPlay)
    {
        // Sends play when paused, stopped or during line-in, pause when playing, and nothing in
        // any other state; the icon changes before the reply. In every case, including when no
        // request is sent, the shared busy window and playStateUpdateTime are set at the end.
        if (System.currentTimeMillis() < appContext.mTimeOperatePlay)
        {
            showToast(appContext.getString(R.string.busy));
            return;
        }
        if (appContext.statusFromManager.getPlayState() == PlayState.MPD_STATE_PAUSE
                || appContext.statusFromManager.getPlayState() == PlayState.MPD_STATE_STOP
                || lineinPlay)
        {
            MpdCommonRequest.play(null, new ResponseCallback<MpdResponse>()
            {
                @Override
                public void onError(int errno, String errInfo)
                {
                    appContext.mTimeOperatePlay = 0;
                    if (isViewDestroyed())
                    {
                        return;
                    }
                }

                @Override
                public void onSuccess(MpdResponse mpdResponse)
                {
                    appContext.mTimeOperatePlay = 0;
                    if (isViewDestroyed())
                    {
                        return;
                    }
                    // On success the play-state window restarts from the reply time, so polls in
                    // the first second after the device answers do not revert the icon.
                    playStateUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
                }
            });
            updatePlayButton(PlayState.MPD_STATE_PLAY);
        }
        else if (appContext.statusFromManager.getPlayState() == PlayState.MPD_STATE_PLAY)
        {
            MpdCommonRequest.pause(null, new ResponseCallback<MpdResponse>()
            {
                @Override
                public void onError(int errno, String errInfo)
                {
                    appContext.mTimeOperatePlay = 0;
                    if (isViewDestroyed())
                    {
                        return;
                    }
                }

                @Override
                public void onSuccess(MpdResponse mpdResponse)
                {
                    appContext.mTimeOperatePlay = 0;
                    if (isViewDestroyed())
                    {
                        return;
                    }
                    playStateUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
                }
            });
            updatePlayButton(PlayState.MPD_STATE_PAUSE);
        }

        appContext.mTimeOperatePlay = System.currentTimeMillis() + appContext.TIMEOUT_OPERATE_PLAY;
        playStateUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
    }

    /**
     * Mirrors playNext, but with the previous command.
     */
    public void playPrevious()
    {
        if (System.currentTimeMillis() < appContext.mTimeOperatePlay)
        {
            showToast(appContext.getString(R.string.busy));
            return;
        }
        MpdCommonRequest.previous(null, new ResponseCallback<MpdResponse>()
        {
            @Override
            public void onError(int errno, String errInfo)
            {
                appContext.mTimeOperatePlay = 0;
                if (isViewDestroyed())
                {
                    return;
                }
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse)
            {
                appContext.mTimeOperatePlay = System.currentTimeMillis() + 1000;
                if (isViewDestroyed())
                {
                    return;
                }
            }
        });

        appContext.mTimeOperatePlay = System.currentTimeMillis() + appContext.TIMEOUT_OPERATE_PLAY;
    }

    /**
     * Seeks within the current song. When busy it gives up and clears draggingPlayTime so polls
     * move the thumb again. Otherwise it records seekTargetTime and blocks play commands for 10 s.
     * updateStatusUi lifts the block once the polled time is within 5 of the target, and an error
     * reply shortens it to 500 ms.
     */
    public void seekTo(final int position)
    {
        if (System.currentTimeMillis() < appContext.mTimeOperatePlay)
        {
            showToast("忙");
            draggingPlayTime = false;
            return;
        }
        seekTargetTime = position;
        HashMap<String, Object> params = new HashMap<>();
        params.put("time", position);
        MpdCommonRequest.seekCurrent(params, new ResponseCallback<MpdResponse>()
        {
            @Override
            public void onError(int errno, String errInfo)
            {
                appContext.mTimeOperatePlay = System.currentTimeMillis() + 500;
                if (isViewDestroyed())
                {
                    return;
                }
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse)
            {
                final int delayMs = 10000;
                appContext.mTimeOperatePlay = System.currentTimeMillis() + delayMs;
                if (isViewDestroyed())
                {
                    return;
                }

                // The play state is read when the reply arrives; if the device is not playing
                // then, play is sent, and its reply, success or error, clears the busy window.
                if (appContext.statusFromManager.getPlayState() != PlayState.MPD_STATE_PLAY)
                {
                    appContext.mTimeOperatePlay = System.currentTimeMillis() + delayMs;

                    MpdCommonRequest.play(null, new ResponseCallback<MpdResponse>()
                    {
                        @Override
                        public void onError(int errno, String errInfo)
                        {
                            appContext.mTimeOperatePlay = 0;
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(MpdResponse mpdResponse)
                        {
                            appContext.mTimeOperatePlay = 0;
                            if (isViewDestroyed())
                            {
                                return;
                            }
                        }
                    });
                }
            }
        });
        // 忽略拖动后的1秒钟的服务器状态更新
        playStateUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
        draggingPlayTime = false;

        appContext.mTimeOperatePlay = System.currentTimeMillis() + 10000;
    }

    /**
     * value is in bar units. It is refused with a toast during DSP insert, and silently during
     * line-in or when MPD volume regulation is off. Otherwise it updates the label and sends
     * AudioEqFragment.toVolume(value).
     */
    public void setVolume(final int value)
    {
        if (appContext.mDspInsertStatus)
        {
            AppLog.d("PlayerFragment", "warning:dsp insert ,ignore volume key");
            appContext.toast(appContext.getString(R.string.setting_dsp_insert) + "\n"
                    + appContext.getString(R.string.unable_to_adjust_volume));
            return;
        }

        if (appContext.mLineinPlay)
        {
            AppLog.d("PlayerFragment", "warning:linein ,ignore volume seekbar");
            return;
        }
        if (!appContext.isMpdSystemVolumeRegulateEnabled())
        {
            AppLog.d("PlayerFragment", "warning:regulate diable ,ignore volume seekbar");
            return;
        }
        // Pushes appContext.mTimeEnablePopupVolumeDialog 1500 ms ahead of now before the request
        // is sent.
        appContext.mTimeEnablePopupVolumeDialog = System.currentTimeMillis() + 1500;
        if (txtVolume != null)
            txtVolume.setText("" + value);
        HashMap<String, Object> params = new HashMap<>();
        params.put("volume", AudioEqFragment.toVolume(value));
        MpdCommonRequest.setVolume(params, new ResponseCallback<MpdResponse>()
        {
            @Override public void onError(int errno, String errInfo)
            {
                if (isViewDestroyed())
                {
                    return;
                }
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse)
            {
                if (isViewDestroyed())
                {
                    return;
                }
            }
        });
    }

    public void showMessage(String message)
    {
        showToast(message);
        AppLog.d("PlayerFragment", message);
    }

    public void setSubwooferVisible(boolean visible)
    {
        if (null != btnSubwoofer)
        {
            btnSubwoofer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void updateSubwooferVisibility()
    {
        int visibility = appContext.mHasDspSubwooferVolume ? View.VISIBLE : View.GONE;
        if (null != btnSubwoofer)
        {
            btnSubwoofer.setVisibility(visibility);
        }
    }

    /**
     * Steps the horizontal bar up by one unit, up to its max: at 30 of 30 nothing is sent. The
     * ignore window is opened even when no step happens.
     */
    public void increaseVolume()
    {
        if (barVolume == null)
        {
            return;
        }

        volumeUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
        int nextValue = barVolume.getProgress() + 1;
        if (nextValue <= barVolume.getMax())
        {
            barVolume.setProgress(nextValue);
            setVolume(nextValue);
        }
    }

    /**
     * Steps down by one unit; at 0 the bar stays and nothing is sent, but the ignore window is
     * still opened.
     */
    public void decreaseVolume()
    {
        if (barVolume == null)
        {
            return;
        }

        volumeUpdateTime = System.currentTimeMillis() + ignoreDelayMs;
        int nextValue = barVolume.getProgress();
        if (nextValue > 0)
        {
            nextValue--;
            barVolume.setProgress(nextValue);
            setVolume(nextValue);
        }
    }

    /**
     * Layout 3 gives the Bluetooth layout; 1 and any other value give the standard one.
     */
    @Override
    public int getLayoutId()
    {
        if (layoutType == 1)
        {
            // 标准版
            return R.layout.fragment_player;
        }
        else if (layoutType == 3)
        {
            // 蓝牙设备
            return R.layout.fragment_player_bt;
        }

        return R.layout.fragment_player;
    }

    /**
     * Registers with the favorite, download, MPD status, both idle and current-song managers, each
     * undone in onDestroyView, then binds the views. The ToastHelper instance is not stored.
     */
    @Override
    public void onViewCreated(View view)
    {
        super.onViewCreated(view);
        new ToastHelper(getActivity(), handler);

        // 收藏管理类
        favoriteManager = appContext.mFavoriteManager;
        favoriteManager.addListener(favoriteListener);
        downloadSongManager = appContext.mDownloadSongManager;
        downloadSongManager.addListener(downloadListener);
        DownloadedFileManager downloadedFileManager = appContext.mDownloadedFileManager;

        // 监听MPD状态
        appContext.mMpdStatusManager.addStatusListener(statusListener);
        // 监听mpdidle状态
        appContext.mMpdIdleManager.addListener(idleListener);
        appContext.mBcsIdleManager.addListener(bcsIdleListener);
        appContext.mCurrentSongManager.addListener(songListener);

        bindViews(view);
    }

    /**
     * The bottom bar is hidden both when the fragment is hidden and when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (getBottomBarFragment() != null)
        {
            getBottomBarFragment().setBottomBarVisible(false);
        }
    }

    /**
     * A rotation rebuilds the layout, so bindViews reads the new orientation and switches between
     * the horizontal and vertical volume bars.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        reloadLayout();
    }

    /**
     * Every global layout listener added by bindViews, kept so that reloadLayout can detach them
     * before it discards the views.
     */
    private final List<OnGlobalLayoutListener> boundLayoutListeners = new ArrayList<OnGlobalLayoutListener>();

    private void addLayoutListener(ViewTreeObserver vto, OnGlobalLayoutListener listener)
    {
        vto.addOnGlobalLayoutListener(listener);
        boundLayoutListeners.add(listener);
    }

    /**
     * Removes each recorded listener from the given observer, which reloadLayout takes from the
     * root view, then empties the list.
     */
    private void removeLayoutListeners(ViewTreeObserver vto)
    {
        for (OnGlobalLayoutListener listener : boundLayoutListeners)
        {
            vto.removeGlobalOnLayoutListener(listener);
        }
        boundLayoutListeners.clear();
    }

    /**
     * Swaps the fragment's content in place: it detaches the old layout listeners, empties the
     * root, which must be a ViewGroup, inflates getLayoutId() into it and rebinds. Afterwards it
     * restores the favorite state, re-registers the song listener, and resets muted and the label
     * caches so later updates repaint the new views.
     */
    public void reloadLayout()
    {
        ViewGroup parent = (ViewGroup)getView();
        removeLayoutListeners(parent.getViewTreeObserver());
        parent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = getLayoutId();
        View view = inflater.inflate(layoutId, parent, false);
        parent.addView(view);

        bindViews(view);

        FavoriteTrack track = buildFavoriteTrack(currentSong);
        boolean favorite = favoriteManager.containsFavorite(track);
        if (favorite)
        {
            updateFavoriteIcon(true);
        }
        else
        {
            updateFavoriteIcon(false);
        }
        setFavoriteEnabled(track != null);

        // resume listener
        appContext.mCurrentSongManager.removeListener(songListener);
        appContext.mCurrentSongManager.addListener(songListener);

        // restore state
        muted = false;
        lastArtistText = "";
        lastAlbumText = "";
        lastTrackText = "";
    }

    /**
     * Unregisters all six listeners added in onViewCreated. The cover reference is dropped only
     * while the bitmap is still unrecycled.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        downloadSongManager.removeListener(downloadListener);

        favoriteManager.removeListener(favoriteListener);

        appContext.mMpdStatusManager.removeStatusListener(statusListener);
        appContext.mMpdIdleManager.removeListener(idleListener);
        appContext.mBcsIdleManager.removeListener(bcsIdleListener);
        appContext.mCurrentSongManager.removeListener(songListener);

        if (coverBitmap != null && !coverBitmap.isRecycled())
        {
            coverBitmap = null;
            System.gc();
        }
    }

    public void setDownloadEnabled(boolean enabled)
    {
        if (null != btnDownload)
        {
            btnDownload.setEnabled(enabled);
        }
    }

    /**
     * Type 9 gives layout 3; anything else, including a null song, gives 1.
     */
    public int getLayoutType(Song song)
    {
        int layoutType = 1;

        int type = 0;
        if (song != null)
        {
            MediaUrl parse = MediaUrl.parse(song.file);
            type = parse.type;
        }

        // 蓝牙输入使用蓝牙布局
        if (type == 9)
        {
            layoutType = 3;
        }

        return layoutType;
    }

    /**
     * Chooses layoutType from the manager's current song before the base class creates the view,
     * so getLayoutId matches the song from the start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppContext appContext = AppContext.getInstance();
        layoutType = getLayoutType(appContext.mCurrentSongManager.getCurrentSong());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        AppLog.d("PlayerFragment", "onPause");
        super.onPause();
    }

    /**
     * Only a visible fragment restores the title, hides the bottom bar and, when favorites changed
     * while it was paused, works out the star again from currentSong.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (isFragmentVisible())
        {
            AppLog.d("PlayerFragment", "onResume");
            if (getTitleBarFragment() != null)
            {
                getTitleBarFragment().setParentVisible(true);
                getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.play), 0);
            }

            if (getBottomBarFragment() != null)
            {
                getBottomBarFragment().setBottomBarVisible(false);
            }

            // favoriteChanged is only set while paused, so this check covers changes made on other
            // screens.
            if (favoriteChanged)
            {
                FavoriteTrack track = buildFavoriteTrack(currentSong);
                if (favoriteManager.containsFavorite(track))
                {
                    updateFavoriteIcon(true);
                }
                else
                {
                    updateFavoriteIcon(false);
                }
                setFavoriteEnabled(track != null);
            }
        }
    }

    @Override
    public String getFragmentName()
    {
        return "PlayerFragment";
    }

    /**
     * Static pass-through helpers that give callers holding a PlayerFragment access to its update
     * methods. The song-id pair reads and writes currentSongId, and the setter returns the id it
     * stored.
     */
    public static void invokeUpdateCover(PlayerFragment playerFragment, Bitmap bm)
    {
        playerFragment.updateCover(bm);
    }

    public static void invokeUpdateSongUi(PlayerFragment playerFragment, Song song)
    {
        playerFragment.updateCurrentSongUi(song);
    }

    public static void invokeUpdateHifiUi(PlayerFragment playerFragment, Song song)
    {
        playerFragment.updateHifiUi(song);
    }

    public static void invokeUpdateStatusUi(PlayerFragment playerFragment, Status status)
    {
        playerFragment.updateStatusUi(status);
    }

    public static int getCurrentSongId(PlayerFragment playerFragment)
    {
        return playerFragment.currentSongId;
    }

    public static int setCurrentSongId(PlayerFragment playerFragment, int songId)
    {
        playerFragment.currentSongId = songId;
        return songId;
    }

    /**
     * Shows the two quality buttons only for MediaUrl type 8 songs and marks the selected one from
     * appContext.mHifiQuality. In portrait only layout 1 gets icons here. The function ends by
     * refreshing the song labels, which for type 8 depend on the quality.
     */
    public final void updateHifiUi(Song song)
    {
        boolean isBcs = song != null && MediaUrl.parse(song.file).type == 8;

        if (isBcs)
        {
            if (btnHifiSrcHigh != null)
                btnHifiSrcHigh.setVisibility(View.VISIBLE);
            if (btnHifiSrcNormal != null)
                btnHifiSrcNormal.setVisibility(View.VISIBLE);
            // Unlike the visibility calls above, these icon calls have no null checks, so layouts
            // that play type 8 songs must contain both buttons.
            if (appContext.mHifiQuality == HifiQuality.QUALITY_High)
            {
                if (useVerticalVolume)
                {
                    btnHifiSrcNormal.setImageResource(R.drawable.sbtn_hifi_src_normal_big);
                    btnHifiSrcHigh.setImageResource(R.drawable.sbtn_hifi_src_high_big_sel);
                }
                else if (layoutType == 1)
                {
                    // 标准版
                    btnHifiSrcNormal.setImageResource(R.drawable.sbtn_hifi_src_normal);
                    btnHifiSrcHigh.setImageResource(R.drawable.sbtn_hifi_src_high_sel);
                }
            }
            else
            {
                if (useVerticalVolume)
                {
                    btnHifiSrcNormal.setImageResource(R.drawable.sbtn_hifi_src_normal_big_sel);
                    btnHifiSrcHigh.setImageResource(R.drawable.sbtn_hifi_src_high_big);
                }
                else if (layoutType == 1)
                {
                    // 标准版
                    btnHifiSrcNormal.setImageResource(R.drawable.sbtn_hifi_src_normal_sel);
                    btnHifiSrcHigh.setImageResource(R.drawable.sbtn_hifi_src_high);
                }
            }

            AppLog.d("PlayerFragment", "updateCurrentSongUi 4 song=" + song);
            updateCurrentSongUi(song);
        }
        else
        {
            if (btnHifiSrcHigh != null)
                btnHifiSrcHigh.setVisibility(View.GONE);
            if (btnHifiSrcNormal != null)
                btnHifiSrcNormal.setVisibility(View.GONE);
        }
    }
}
