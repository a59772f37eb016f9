/*
 * Routes the hardware volume keys either to the phone's music stream or to a remote MPD player,
 * and shows a volume dialog that dismisses itself. In off-car mode the keys change AudioManager's
 * STREAM_MUSIC directly. Otherwise, once the line-in, regulation and DSP checks pass, they step
 * the remote volume through mMpdVolumeManager with at most one request outstanding. Two static
 * listeners held weakly by app-wide managers report back: a mixer idle event forces a status
 * refresh, and each status update moves the dialog and the cached volume. After each local step, a
 * 1.5 s window set in mTimeIngoreVolumePoller keeps polled values from replacing it.
 */
package com.minelix.ams501;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.VolumeScale;
import com.minelix.dms500.AppContext;
import com.minelix.dms500phone.VolumeShowDialog;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Status;

import com.minelix.ams501.util.AppLog;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.library.mpd.util.MpdResponse;

import com.minelix.library.util.DialogDismissListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class KeyboardBaseFragmentActivity extends BaseSupportActivity {
    /**
     * Stops the status listener from being added twice; startStatusListening sets it and onDestroy
     * clears it.
     */
    public boolean statusListening = false;
    public MpdStatusManager.StatusListener statusListener;
    public MpdIdleWatcher.MpdIdleListener idleListener;

    public int maxVolume = 0;

    public Handler handler = new Handler();

    /**
     * Counts the volume-key events in the current press. Only an even count may send a step, and
     * onKeyUp resets the count to 0.
     */
    public int volume_count = 0;

    public VolumeShowDialog volumeDialog;

    /**
     * Stays -1 until the music stream or a status update supplies a level, and remote steps are
     * skipped while it is -1.
     */
    public int volume = -1;

    // 调整音量时无效来自于 poller or idle
    public long mTimeIngoreVolumePoller;

    public boolean volumeAdjustable = true; // 音量law是否允许调节
    public boolean volumeReady = true; // 音量远程命令调节是否可用
    public boolean mixerChanged = false; // mixer 是否更改

    public AudioManager audioManager;



    /**
     * Adds one MpdStatusListener; later calls do nothing until onDestroy clears the flag.
     */
    public void startStatusListening() {
        if (!statusListening) {
            statusListening = true;
            statusListener = new MpdStatusListener(this);
            appContext.mMpdStatusManager.addStatusListener(statusListener);
        }
    }

    public boolean isVolumeKeyHandled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posted to this thread's handler, so registration runs after the whole onCreate chain,
        // subclass code included, has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startStatusListening();
                idleListener = new MixerIdleListener(KeyboardBaseFragmentActivity.this);
                appContext.mMpdIdleManager.addListener(idleListener);
            }
        });

        // Seeds maxVolume and volume from the music stream so off-car steps start from the current
        // level.
        if (appContext.mInOffCarMode) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (statusListening) {
            appContext.mMpdStatusManager.removeStatusListener(statusListener);
            statusListening = false;
        }


        AppContext.getInstance().mMpdIdleManager.removeListener(idleListener);
    }

    /**
     * Holds the activity through a WeakReference, so the app-wide idle manager does not keep it
     * alive; events that arrive after it is collected are dropped.
     */
    public static class MixerIdleListener implements MpdIdleWatcher.MpdIdleListener {
        public WeakReference<KeyboardBaseFragmentActivity> activityRef;

        public MixerIdleListener(KeyboardBaseFragmentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onIdle(Idle idle) {
            KeyboardBaseFragmentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            boolean fMixerChange = false;
            for (Idle.SUBSYSTEM idleValue : idle.mSubSystemList) {
                if (idleValue == Idle.SUBSYSTEM.mixer) {
                    fMixerChange = true;
                    break;
                }
            }


            AppContext appContext = AppContext.getInstance();
            // Flags the change so the next status update may pop the dialog, then asks for a fresh
            // status.
            if (fMixerChange && appContext.isMpdSystemVolumeRegulateEnabled()) {
                activity.mixerChanged = true;

                activity.refreshVolumeStatus();
            }
        }
    }

    /**
     * Forces a new status by resetting the client, except inside the ignore window, so a level
     * stepped just now is not overwritten by a poll.
     */
    public void refreshVolumeStatus()
    {
        if (System.currentTimeMillis() > mTimeIngoreVolumePoller)
        {
            appContext.mMpdStatusManager.resetClient();
        }
    }

    /**
     * Weakly held like MixerIdleListener; the poll start and error callbacks only check that the
     * activity still exists.
     */
    public static class MpdStatusListener implements MpdStatusManager.StatusListener {
        public WeakReference<KeyboardBaseFragmentActivity> activityRef;

        public MpdStatusListener(KeyboardBaseFragmentActivity activity) {
            activityRef = new WeakReference<KeyboardBaseFragmentActivity>(activity);
        }

        @Override
        public void onPollStart() {
            KeyboardBaseFragmentActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }
        }

        @Override
        public void onPollError() {
            KeyboardBaseFragmentActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }
        }

        @Override
        public void onStatusChanged(Status status) {
            KeyboardBaseFragmentActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            AppContext appContext = AppContext.getInstance();

            // The dialog pops up unprompted only when a mixer change is flagged, no dialog is
            // showing, the reported volume differs from the cached one, and AppContext's popup
            // time has been reached.
            if (( ( getVolumeDialog(activity) == null && activity.mixerChanged)// MIXER  改变时 直接勾出对话框
                    ) && activity.volume != status.volume
                    && System.currentTimeMillis() >= appContext.mTimeEnablePopupVolumeDialog) {
                activity.showVolumeDialog();

            }


            if (getVolumeDialog(activity) != null) {
                // The dialog gets the level converted by VolumeScale.toRaw, while the cached
                // volume keeps the status scale.
                getVolumeDialog(activity).updateVolume(status.mute, VolumeScale.toRaw(status.volume));
            }

            if (System.currentTimeMillis() > activity.mTimeIngoreVolumePoller) {
                activity.volume = status.volume;
            }



            // Cleared on every update, so one mixer event can pop the dialog at most once.
            activity.mixerChanged = false;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isVolumeKeyHandled()) {
            return super.onKeyDown(keyCode, event);
        }

        AppLog.info("KeyboardBaseFragAct", "keycode = " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Off-car mode moves the music stream by one within 0..maxVolume and marks the
                // dialog muted at 0. The key is consumed even at the limits.
                if (appContext.mInOffCarMode) {
                    if (volume < maxVolume) {
                        ++volume;
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                volume,
                                0);
                    }

                    showVolumeDialog();
                    if (volumeDialog != null) {
                        volumeDialog.updateVolume(volume == 0 ? true : false, volume);
                    }
                    return true;
                }

                // Each press starts out adjustable. Line-in playback, disabled system regulation
                // or an inserted DSP veto it, and the last two also show a toast. onKeyUp reads
                // this flag too.
                volumeAdjustable = true;

                if (appContext.mLineinPlay) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:linein ,ignore volume key");
                    volumeAdjustable = false;
                }

                if (!appContext.isMpdSystemVolumeRegulateEnabled()) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:regulate disable ,ignore volume key");
                    volumeAdjustable = false;
                    showVolumeRegulateDisabled();
                }

                if (appContext.mDspInsertStatus) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:dsp insert ,ignore volume key");
                    volumeAdjustable = false;
                    showDspInsertWarning();
                }

                if (!volumeAdjustable) {
                    return true;
                }

                AppLog.debug("KeyboardBaseFragAct", "volume_count = " + volume_count);

                startStatusListening();

                // Example with the key held: event 1 finds no dialog, so it only shows one, and
                // the count becomes 1. Event 2 is odd and just extends the dialog, making the
                // count 2. Event 3 steps the volume and sends it, which sets volumeReady false,
                // and the count becomes 3. The count then stays at 3 until the callback restores
                // volumeReady.
                if ((volume_count % 2 == 0) && (volumeDialog != null) && (volume != -1)) {
                    if (volumeReady) {
                        volume = VolumeScale.stepUp(volume);

                        // 音量ignore 1.5秒
                        mTimeIngoreVolumePoller = System.currentTimeMillis() + 1500;

                        setRemoteVolume(volume);

                        ++volume_count;
                    }
                }

                showVolumeDialog();

                // Skipped while a request is outstanding, which keeps the count odd and blocks
                // further steps.
                if (volumeReady) {
                    ++volume_count;
                }
            }
            return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (appContext.mInOffCarMode) {
                    if (volume > 0) {
                        --volume;
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                volume,
                                0);
                        // Reads back the level the stream actually took.
                        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    showVolumeDialog();
                    if (volumeDialog != null) {
                        volumeDialog.updateVolume(volume == 0 ? true : false, volume);
                    }
                    return true;
                }

                volumeAdjustable = true;

                if (appContext.mLineinPlay) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:linein ,ignore volume key");
                    volumeAdjustable = false;
                }

                if (!appContext.isMpdSystemVolumeRegulateEnabled()) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:regulate disable ,ignore volume key");
                    volumeAdjustable = false;
                    showVolumeRegulateDisabled();
                }

                if (appContext.mDspInsertStatus) {
                    AppLog.debug("KeyboardBaseFragAct", "warning:dsp insert ,ignore volume key");
                    volumeAdjustable = false;
                    showDspInsertWarning();
                }

                if (!volumeAdjustable) {
                    return true;
                }

                AppLog.debug("KeyboardBaseFragAct", "volume_count = " + volume_count);

                startStatusListening();

                // Same vetoes and pacing as volume up, stepping with VolumeScale.stepDown.
                if (volume_count % 2 == 0 && (volumeDialog != null) && (volume != -1)) {
                    if (volumeReady) {
                        volume = VolumeScale.stepDown(volume);

                        //设置音量时忽略Poller1.5秒
                        mTimeIngoreVolumePoller = System.currentTimeMillis() + 1500;

                        setRemoteVolume(volume);

                        ++volume_count;
                    }
                }

                showVolumeDialog();

                if (volumeReady) {
                    ++volume_count;
                }

            }
            return true;


        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing a volume key ends the press: the count returns to 0 and volumeReady to true, even
     * if no request callback has arrived. Off-car mode and vetoed presses return before this
     * reset.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isVolumeKeyHandled()) {
            return super.onKeyUp(keyCode, event);
        }

        AppLog.debug("KeyboardBaseFragAct", "onKeyUp keyCode = " + keyCode);
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (appContext.mInOffCarMode) {
                    return true;
                }

                if (!volumeAdjustable) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (appContext.mInOffCarMode) {
                    return true;
                }

                if (!volumeAdjustable) {
                    return true;
                }
                break;

            default:
                return super.onKeyUp(keyCode, event);
        }

        boolean bWantSet = (volume_count %2) != 0;

        volume_count = 0;
        volumeReady = true;

        return true;
    }



    @Override
    public void onPause() {
        isVolumeKeyHandled();

        super.onPause();
    }

    @Override
    public void onResume() {
        isVolumeKeyHandled();

        super.onResume();
    }

    /**
     * Static accessors used by the nested listeners and the dismiss callback; clearing the field
     * lets the next showVolumeDialog build a fresh dialog.
     */
    public static VolumeShowDialog setVolumeDialog(KeyboardBaseFragmentActivity activity, VolumeShowDialog dialog) {
        activity.volumeDialog = dialog;
        return dialog;
    }

    public static VolumeShowDialog getVolumeDialog(KeyboardBaseFragmentActivity activity) {
        return activity.volumeDialog;
    }

    /**
     * Both helpers return the paused flag, and the request callbacks return early when it is true.
     */
    public static boolean isActivityVisible(KeyboardBaseFragmentActivity activity) {
        return activity.paused;
    }

    public static boolean isActivityAlive(KeyboardBaseFragmentActivity activity) {
        return activity.paused;
    }

    public void showVolumeRegulateDisabled() {
        appContext.toast(appContext.getString(R.string.tip_system_regulate_disabled));
    }

    public void showDspInsertWarning() {
        appContext.toast(appContext.getString(R.string.setting_dsp_insert)
                + "\n"
                + appContext.getString(R.string.unable_to_adjust_volume));
    }



    /**
     * Does nothing once the activity is stopped. A new dialog is scheduled to dismiss after 2000
     * and clears the field when dismissed, and a failed show clears it at once. While a dialog
     * exists, each call reschedules the dismissal, so a held key keeps it on screen.
     */
    public void showVolumeDialog() {
        if (stopped) {
            return;
        }

        if (volumeDialog == null) {
            AppLog.debug("KeyboardBaseFragAct", "new VolumeShowDialog");

            volumeDialog = new VolumeShowDialog();
            volumeDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    setVolumeDialog(KeyboardBaseFragmentActivity.this, null);
                }
            });
            volumeDialog.scheduleDismiss(2000);
            try
            {
                volumeDialog.show(getSupportFragmentManager(), "VolumeShowDialog");
            }
            catch (Exception e)
            {
                volumeDialog = null;
            }

            // Outside off-car mode, the first appearance of a dialog interrupts the pending MPD
            // status request.
            if (!appContext.mInOffCarMode) {
                MpdCommonRequest.getInstance().interruptStatus();
            }
        } else {
            volumeDialog.scheduleDismiss(2000);
        }
    }


    /**
     * Marks volumeReady false until a callback arrives. On success the callback forces a status
     * refresh, and on error it restarts volume polling with 500. Both return early while the
     * activity is paused, which leaves volumeReady false until onKeyUp resets it.
     */
    public void setRemoteVolume(final int db) {
        volumeReady = false;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("volume", db);
        AppLog.debug("KeyboardBaseFragAct", "start set volume=" + db);

        appContext.mMpdVolumeManager.requestVolume(db, new ResponseCallback<MpdResponse>() {


            @Override
            public void onSuccess(MpdResponse result) {
                if (isActivityVisible(KeyboardBaseFragmentActivity.this)) {
                    return;
                }

                appContext.mMpdStatusManager.resetClient();
                volumeReady = true;
                AppLog.debug("KeyboardBaseFragAct", "end set volume=" + db);
            }

            @Override
            public void onError(int errorCode, String error) {
                if (isActivityAlive(KeyboardBaseFragmentActivity.this)) {
                    return;
                }

                volumeReady = true;
                appContext.mMpdVolumeManager.startPolling(500);
            }
        });
    }

}
