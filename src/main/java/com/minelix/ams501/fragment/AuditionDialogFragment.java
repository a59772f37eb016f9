/*
 * Plays a short audition of one track in a dialog at the bottom of the screen, with play/pause, a
 * seek bar and elapsed and total times. setTrack must come first. initViews creates the
 * MediaPlayer and binds the views, and that marks needLoad. The first onResume then calls
 * loadAndPlay. For type 4 tracks loadAndPlay first fetches a play URL through the hifi song detail
 * and HifiApi.requestRaw; for any other type it posts the load runnable to handler2 at once. The
 * runnable prepares the player asynchronously. onPrepared starts playback, sizes the seek bar and
 * starts progressUpdater, which repeats every 200 ms until the view is gone. Completion and
 * playback errors dismiss the dialog, and onPause records whether playback was running so that
 * onResume can continue it.
 */
package com.minelix.ams501.fragment;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.library.mpd.data.Song;

import app.hifi.api.HifiApi;
import app.hifi.api.TripleHolder;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.DensityUtil;
import com.minelix.library.util.ValueRunnable;

import java.util.HashMap;

public class AuditionDialogFragment extends BaseDialogFragment {
    public ImageButton playButton;
    public SeekBar seekBar;
    public TextView currentTimeText;
    public TextView totalTimeText;
    public TextView titleText;
    public boolean needLoad;
    public PlaybackInfo track;
    /**
     * Created for each view in initViews and released in onDestroyView, so it is only usable while
     * a view exists.
     */
    public MediaPlayer mediaPlayer = null;

    /**
     * Recorded in onPause so that onResume restarts the player only if it was playing when paused.
     */
    public boolean resumeOnShow = false;
    /**
     * Call this before the view is created: initDialogViews reads track for the title, and onResume's
     * load reads track.url.
     */
    public void setTrack(PlaybackInfo track2) {
        track = track2;
        // song mirrors the track's fields; onPrepared later sets its duration.
        song = new Song();
        song.artist = track.title;
        song.album = track.artist;
        song.title = track.album;
        song.AlbumUri = track.artworkUrl;
        song.file = track.playUrl;
        song.id = track.mpdSongId;
    }

    /**
     * Runs the load runnable and the 200 ms progress ticks; onDestroyView removes any pending
     * tick.
     */
    public Handler handler2 = new Handler();
    /**
     * True while the user drags the seek bar, so progressUpdater does not move the thumb out from
     * under the finger.
     */
    public boolean seeking = false;
    public Song song = null;
    @Override
    public String getLogTag() {
        return "AuditionDialogFragment";
    }

    @Override
    public int getWindowWidth() {
        // Full screen width less the pixel value DensityUtil.dpToPx returns for 30, which leaves a
        // margin at the sides of the dialog.
        return getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(getActivity(),30);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_audition;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion arriving after the view is gone is ignored, because the views it
                // would update no longer exist.
                if(isViewDestroyed()) {
                    return;
                }
                updatePlayButton(false);
                dismissAllowingStateLoss();
            }
        });
        initDialogViews(view);
    }

    @Override
    public boolean useCustomWidth() {
        return true;
    }
    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ticks are stopped and the completion callback detached before release, so neither of
        // them touches the released player.
        handler2.removeCallbacks(progressUpdater);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.release();
    }
    @Override
    public void onPause() {
        super.onPause();
        resumeOnShow = mediaPlayer.isPlaying();
        mediaPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // needLoad is set in initDialogViews, so loading happens once per created view, on its first
        // resume.
        if(needLoad) {
            needLoad = false;
            loadAndPlay(new ValueRunnable() {
                @Override
                public void run() {
                    // With no play URL, for example when the hifi lookup stored none, nothing is
                    // loaded and the dialog stays open without playing.
                    if(track == null || StringUtils.isEqual(track.playUrl,null)) {
                        return;
                    }
                    if(isViewDestroyed()) {
                        return;
                    }
                    // reset returns the player to its idle state, which setDataSource requires.
                    mediaPlayer.reset();
                    String dataSource = track.playUrl;
                    try {
                        mediaPlayer.setDataSource(dataSource);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if(isViewDestroyed()) {
                                    return;
                                }
                                updatePlayButton(true);
                                mediaPlayer.start();
                                song.duration = mediaPlayer.getDuration();
                                int duration = mediaPlayer.getDuration();
                                AppLog.info(getLogTag(),String.format("duration=%d",duration));
                                AppLog.info(getLogTag(),String.format("curPos=%d",mediaPlayer.getCurrentPosition()));
                                seekBar.setMax(duration);
                                // Milliseconds are turned into m:ss; a duration of 125000 gives
                                // 125 seconds, shown as "2:05".
                                totalTimeText.setText(String.format("%d:%02d", (duration/1000)/60, (duration/1000)%60));
                                // The first progress tick runs 200 ms after playback starts and
                                // then reschedules itself.
                                handler2.postDelayed(progressUpdater, 200);
                            }
                        });
                        // prepareAsync returns at once; playback is started by onPrepared above.
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onPlayError();
                        return;
                    }
                }
            });
        }
        // Runs on every resume. On the first resume resumeOnShow is still false, so playback there
        // starts only through onPrepared.
        if(resumeOnShow) {
            mediaPlayer.start();
        }
    }

    @Override
    public boolean showAtBottom() {
        return true;
    }

    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(isViewDestroyed()) {
                return;
            }
            // While dragging, only the seek bar's own onProgressChanged updates the time text, so
            // the displayed value follows the finger.
            if (!seeking) {
                int pos = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(pos);
                currentTimeText.setText(String.format("%d:%02d", (pos / 1000) / 60, (pos / 1000) % 60));
            }
            // Reschedules itself; the chain ends when the view is destroyed (the early return) or
            // when onDestroyView removes the callback.
            handler2.postDelayed(progressUpdater, 200);
        }
    };

    public void onPlayError() {
        if(isViewDestroyed()) {
            return;
        }
        updatePlayButton(false);
        dismissAllowingStateLoss();
    }

    public void updatePlayButton(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.sbtn_pause: R.drawable.sbtn_play);
    }

    public void initDialogViews(View view) {

        // Set each time the views are built, so the next onResume loads the track once for this
        // view.
        needLoad = true;
        playButton = (ImageButton) view.findViewById(R.id.btn_play);
        seekBar = (SeekBar) view.findViewById(R.id.bar_playtime);
        currentTimeText = (TextView) view.findViewById(R.id.text_cur_time);
        totalTimeText = (TextView) view.findViewById(R.id.text_total_time);
        titleText = (TextView) view.findViewById(R.id.text_title);

        view.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePlayButton(false);
                } else {
                    mediaPlayer.start();
                    updatePlayButton(true);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentTimeText.setText(String.format("%d:%02d", (progress / 1000) / 60, (progress / 1000) % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once when the finger lifts, not on each drag step, and seeking
                // is cleared only after that.
                int pos = seekBar.getProgress();
                mediaPlayer.seekTo(pos);
                seeking = false;
            }
        });
        // The title shown is the track's album field.
        if(track != null) {
            titleText.setText(track.album);
        }
    }

    public void loadAndPlay(final ValueRunnable r) {
        // Without a track nothing can be played, so the dialog closes.
        if(track == null) {
            onPlayError();
            return;
        }
        // Tracks of type 4 need their stream URL fetched before the load runnable can use
        // track.playUrl.
        if(track.type == 4) {
            // The runnable travels inside the TripleHolder as its first value and is read back
            // from first in onSuccess.
            appContext.getHifiSongDetail(track.netSongId, new TripleHolder<SongDetail>(r) {
                @Override
                public void onSuccess(SongDetail result) {
                    if (isViewDestroyed()) {
                        return;
                    }
                    ValueRunnable r = (ValueRunnable) first;
                    String url = null;
                    // Only the "normal" stream quality is resolved; any other quality closes the
                    // dialog without playing.
                    if (StringUtils.isEqual(track.streamQuality,"normal")) {
                        AppLog.debug(getLogTag(), "常规url=" + result.getListenurl());
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("url", result.getListenurl());
                        params.put("accountNo", appContext.mHifiAccountNo);

                        // The raw URL comes from the song detail's listen URL and the hifi account
                        // number, and it is stored in track.playUrl because the load runnable
                        // reads the URL from there.
                        url = HifiApi.requestRaw(params);
                        track.playUrl = url;

                    }
                    else {
                        AppLog.debug(getLogTag(), "歌曲品质不对=" + track.streamQuality);
                        onPlayError();
                        return;
                    }
                    // A missing URL closes the dialog instead of posting the runnable.
                    if(StringUtils.isEqual(url,null)) {
                        onPlayError();
                        return;
                    }
                    if (r != null) {
                        handler2.post(r);
                    }
                }

                @Override
                public void onError(int status, String error) {
                    if (isViewDestroyed()) {
                        return;
                    }
                    AppLog.debug(getLogTag(),"获取HIFI歌曲详情失败，错误码="+ status + ",消息="+error);
                    onPlayError();
                }
            });
        }
        else {
            // Other track types play their existing playUrl directly.
            if (r != null) {
                handler2.post(r);
            }
        }
    }
}
