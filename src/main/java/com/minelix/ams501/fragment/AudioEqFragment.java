/*
 * Drives an equalizer screen that reads and writes a remote MPD engine's 15-band EQ, its EQ on/off
 * switch, volume, mute, speaker balance and speaker delays. On the first resume after a view is
 * created, a chain of requests loads the live values and three stored modes one after another, and
 * each step posts the next only when it finishes. Button and slider listeners send changes at once
 * and update the UI optimistically. They also set short lock deadlines that stop the polled status
 * from MpdStatusManager overwriting those controls for a moment. Saved modes live both in settings
 * and in the engine, and the current screen can be written back to either.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.R;
import com.minelix.ams501.util.EqSaveValue;
import com.minelix.ams501.util.EqSaveValueList;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.library.mpd.data.AudioBalance;
import com.minelix.library.mpd.data.AudioDelay;
import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.EqSelfDefineMode;
import com.minelix.library.mpd.data.EqSwitch;
import com.minelix.library.mpd.data.Status;
import com.quaronia.library_view.view.VerticalSeekbar;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import arrayutil.ArrayUtils;
import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 */
public class AudioEqFragment extends BaseSupportFragment {

    /**
     * Fifteen labels, one per slider. addBandItem picks the label by the same index used for
     * eq.band and bandHolders, so this order must match the engine's band order.
     */
    public String[] bandLabels = {"20Hz", "40Hz", "63Hz", "100Hz", "160Hz", "250Hz", "400Hz", "630Hz", "1kHz", "1.6kHz", "2.5kHz",
            "4kHz", "6.3kHz", "10kHz", "16kHz"};

    /**
     * Maps a volume slider position (0..GlobalConfig.volumeMax) to a 0..100 percentage, rounding
     * half up by adding 0.5 before truncation. With volumeMax 60, progress 31 gives 100*31/60 =
     * 51.67, plus 0.5 is 52.17, so 52 is sent.
     */
    public static int toVolume(int progress) {
        return (int)(100.0 * progress / GlobalConfig.volumeMax + 0.5);
    }

    /**
     * Inverse of toVolume, used when polled status moves the slider. With volumeMax 60, volume 52
     * gives 31.2 + 0.5 = 31.7, so progress 31, which round-trips back to 52.
     */
    public static int toProgress(int volume) {
        return (int)(volume * GlobalConfig.volumeMax / 100.0 + 0.5);
    }


    /**
     * Turns the engine EQ on whenever the last polled status reports it off, and is called after
     * every band or preset change. It neither updates eqSwitchOn and the icon nor sets
     * eqSwitchUntil, so the icon changes only when a later poll reports the new state.
     */
    public void syncEqSwitch(){
        if (!appContext.statusFromManager.mEqSwitch) {
            sendEqSwitch(true);
        }
    }

    /**
     * Update current MPD engine speaker delay into mAudioDelay
     */
    public void loadAudioDelay(final Runnable callback){
        // The callback travels as value and is posted only when a valid delay arrives. On error
        // or invalid data it is dropped, which ends the onResume load chain here.
        MpdCommonRequest.getAudioDelay(null, new DataCallback<AudioDelay>(callback) {
            @Override
            public void onError(int i, String s) {
                if (isViewDestroyed())  return;
            }

            @Override
            public void onSuccess(AudioDelay audioDelay) {
                // The view check comes before the callback is read, so a reply arriving after the
                // view is gone neither touches shared state nor continues the chain.
                if (isViewDestroyed()) return;
                Runnable callback = (Runnable)value;
                if (audioDelay.isValid()) {
                    // The four speaker delays are copied field by field into the shared
                    // appContext.mAudioDelay, which readBandsInto later stores along with a saved
                    // mode.
                    appContext.mAudioDelay.delayfl = audioDelay.delayfl;
                    appContext.mAudioDelay.delayfr = audioDelay.delayfr;
                    appContext.mAudioDelay.delayrl = audioDelay.delayrl;
                    appContext.mAudioDelay.delayrr = audioDelay.delayrr;
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Update current MPD engine volume balance into mAudioBalance
     */
    public void loadAudioBalance(final Runnable callback){
        // Same pattern as loadAudioDelay: balance goes into the shared appContext.mAudioBalance.
        // On error or an invalid reply the callback is dropped, and the resume chain stops before
        // the delay and mode loads.
        MpdCommonRequest.getAudioBalance(null, new DataCallback<AudioBalance>(callback) {
            @Override
            public void onError(int i, String s) {
                if (isViewDestroyed())  return;
            }

            @Override
            public void onSuccess(AudioBalance audioBalance) {
                if (isViewDestroyed())  return;
                Runnable callback = (Runnable)value;
                if (audioBalance.isValid()) {
                    appContext.mAudioBalance.balancex = audioBalance.balancex;
                    appContext.mAudioBalance.balancey = audioBalance.balancey;
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Reads the engine's band values and moves the sliders to them. The callback, carried as the
     * DataCallback value, is posted only for a valid reply, so an error here stops the whole
     * onResume chain at its first step.
     */
    public void loadEq(final Runnable callback){
        MpdCommonRequest.getEq(null, new DataCallback<Eq>(callback) {
            @Override
            public void onError(int errCode, String errMsg) {

                if (isViewDestroyed())  return;
            }

            @Override
            public void onSuccess(Eq mEq) {
                if (isViewDestroyed())  return;
                Runnable callback = (Runnable)value;
                if (mEq.isValid()) {
                    ArrayUtils.copy(eq.band, mEq.band);
                    // The sliders are set from the received Eq through bandToProgress, so a band
                    // of -4 sets progress 11.
                    applyEqToSeekbars(mEq);
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Reads whether the engine's EQ is on, stores it in eqSwitchOn and redraws the switch icon.
     * Like the other live-value loaders, it forwards the callback only on a valid reply.
     */
    public void loadEqSwitch(final Runnable callback){
        MpdCommonRequest.getEqStatus(new HashMap<String, Object>(), new DataCallback<EqSwitch>(callback) {
            @Override
            public void onError(int i, String s) {

                if (isViewDestroyed())  return;
            }

            @Override
            public void onSuccess(EqSwitch mEqSwitch) {
                if (isViewDestroyed())  return;
                Runnable callback = (Runnable)value;
                if (mEqSwitch.isValid()) {
                    eqSwitchOn = mEqSwitch.isOn;
                    updateEqSwitchIcon(eqSwitchOn);
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Copies a mode reported by the engine into a saved list: balance, the four delays and up to
     * 15 band values, stopping early if the mode holds fewer bands. The list must already hold 15
     * entries, which onViewCreated ensures by padding.
     */
    public void applyMode(EqSaveValueList valueList, EqSelfDefineMode mode) {
        valueList.setBalanceX(mode.mBalance.balancex);
        valueList.setBalanceY(mode.mBalance.balancey);
        valueList.setDelayFl(mode.mDelay.delayfl);
        valueList.setDelayFr(mode.mDelay.delayfr);
        valueList.setDelayRl(mode.mDelay.delayrl);
        valueList.setDelayRr(mode.mDelay.delayrr);
        for (int i=0; i<15 && i<mode.mEq.band.length; i++) {
            valueList.getEqs().get(i).setEq(mode.mEq.getBandValue(i));
        }
    }

    /**
     * Fetches the engine's stored "Professional" mode into professionalValues; the "mode" key
     * names the slot. Unlike the live-value loaders, an error still posts the callback after
     * filling the list from a fresh EqSelfDefineMode, so the resume chain carries on. Only a reply
     * that fails isValid stops it. These mode loaders do not check isViewDestroyed.
     */
    public void loadProfessionalMode(final Runnable callback) {
        HashMap modeMap = new HashMap();
        modeMap.put("mode", "Professional");
        MpdCommonRequest.getEqSelfDefineMode(modeMap, new DataCallback<EqSelfDefineMode>(callback) {
            @Override
            public void onError(int i, String s) {
                Runnable callback = (Runnable)value;
                // On error the list is filled from a newly constructed EqSelfDefineMode, so
                // whatever that default holds replaces the values read from settings.
                applyMode(professionalValues, new EqSelfDefineMode());
                if (callback != null) {
                    handler.post(callback);
                }
            }

            @Override
            public void onSuccess(EqSelfDefineMode mode) {
                Runnable callback = (Runnable)value;
                if (mode.isValid()) {
                    applyMode(professionalValues, mode);
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }});
    }

    /**
     * Same as loadProfessionalMode for the "SelfDefine1" slot, feeding selfDefine1Values, which
     * the self-define button later sends to the engine.
     */
    public void loadSelfDefine1(final Runnable callback) {
        HashMap modeMap = new HashMap();
        modeMap.put("mode", "SelfDefine1");
        MpdCommonRequest.getEqSelfDefineMode(modeMap, new DataCallback<EqSelfDefineMode>(callback) {
            @Override
            public void onError(int i, String s) {
                Runnable callback = (Runnable)value;
                applyMode(selfDefine1Values, new EqSelfDefineMode());
                if (callback != null) {
                    handler.post(callback);
                }
            }

            @Override
            public void onSuccess(EqSelfDefineMode mode) {
                Runnable callback = (Runnable)value;
                if (mode.isValid()) {
                    applyMode(selfDefine1Values, mode);
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }});
    }

    /**
     * Same for "SelfDefine2" into selfDefine2Values. It is the last link of the onResume chain and
     * is also rerun after a successful save-as to that slot.
     */
    public void loadSelfDefine2(final Runnable callback) {
        HashMap modeMap = new HashMap();
        modeMap.put("mode", "SelfDefine2");
        MpdCommonRequest.getEqSelfDefineMode(modeMap, new DataCallback<EqSelfDefineMode>(callback) {
            @Override
            public void onError(int i, String s) {
                Runnable callback = (Runnable)value;
                applyMode(selfDefine2Values, new EqSelfDefineMode());
                if (callback != null) {
                    handler.post(callback);
                }
            }

            @Override
            public void onSuccess(EqSelfDefineMode mode) {
                Runnable callback = (Runnable)value;
                if (mode.isValid()) {
                    applyMode(selfDefine2Values, mode);
                    if (callback != null) {
                        handler.post(callback);
                    }
                }
            }});
    }
    /**
     * View references reassigned by initViews on every inflate, including after a configuration
     * change, so they point at the current layout only.
     */
    public ImageButton muteButton;
    public SeekBar volumeBar;
    public ImageButton eqSwitchButton;

    /**
     * Four saved value lists, each padded to 15 band entries in onViewCreated. The first three are
     * refreshed from engine modes by the load methods; savedProfessionalValues is written only
     * from the password listener.
     */
    public EqSaveValueList selfDefine1Values;
    public EqSaveValueList selfDefine2Values;
    public EqSaveValueList professionalValues;
    public EqSaveValueList savedProfessionalValues;



    /**
     * Length in milliseconds of the window after a user action during which polled status is
     * ignored for that control.
     */
    public int lockTimeoutMs = 1000;
    /**
     * Wall-clock deadlines from System.currentTimeMillis(). updateMpdStatus applies polled mute,
     * volume or EQ-switch values only once the matching deadline has passed, so a poll that
     * predates the user's change cannot flip the control back.
     */
    public long muteUntil;
    public long volumeUntil;
    public long eqSwitchUntil;

    /**
     * Local EQ switch state. The switch button toggles it, and it is overwritten by loadEqSwitch
     * and by polls outside the lock window. onConfigurationChanged reapplies it to the new icon.
     */
    public boolean eqSwitchOn;

    /**
     * Chooses the mute or unmute drawable. muteButton must already be set by initViews.
     */
    public void updateMuteIcon(boolean mute) {
        ImageButton resultView = muteButton;
        int resId = mute?R.drawable.sbtn_mute_player:R.drawable.sbtn_unmute_player;
        resultView.setImageResource(resId);
    }

    /**
     * The null check makes a call before initViews has found the button do nothing instead of
     * failing.
     */
    public void updateEqSwitchIcon(boolean eqOn) {
        if (eqSwitchButton != null) {
            ImageButton resultView = eqSwitchButton;
            int resId = eqOn ? R.drawable.sbtn_eq_on : R.drawable.sbtn_eq_off;
            resultView.setImageResource(resId);
        }
    }

    /**
     * Local copy of the band values as last set by presets, slider drags or band sends. It is the
     * array sent by sendBands and reapplied after a configuration change.
     */
    public Eq eq = new Eq();


    /**
     * Slider progress runs 0..30 with 15 as flat, so a band value maps to progress by adding 15,
     * with anything above 30 capped. Example: band 5 gives 20, and band 18 gives 33, capped to 30.
     */
    public int bandToProgress(int band) {
        int progress = band + 15;
        if (progress > 30) {
            progress = 30;
        }
        return progress;
    }

    /**
     * Inverse of bandToProgress without any cap: progress 11 gives band -4.
     */
    public int progressToBand(int progress) {
        return progress - 15;
    }

    /**
     * Sets each slider from the given Eq, iterating over the holders. value.band must therefore
     * have at least as many entries as there are sliders (15 after initViews).
     */
    public void applyEqToSeekbars(Eq value){
        if (value == null) {
            return;
        }
        for (int i=0; i<bandHolders.size(); i++) {
            BandHolder holder = bandHolders.get(i);
            holder.seekbar.setProgress(bandToProgress(value.band[i]));
        }
    }


    /**
     * True while the user drags the volume slider. updateMpdStatus then leaves the slider alone,
     * so a poll does not move it under the finger.
     */
    public boolean draggingVolume = false;


    /**
     * Posts the load and send continuation callbacks. It is created with the fragment, so they run
     * on the looper of the thread that constructed it.
     */
    public Handler handler = new Handler();

    /**
     * Registered in onViewCreated and removed in onDestroyView. Only status changes act, and each
     * is passed to updateMpdStatus.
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
            updateMpdStatus(status);

        }
    };

    /**
     * Set on each view creation and cleared on the first resume, so the engine load chain runs
     * once per created view and not on every resume.
     */
    public boolean needsReload;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_audio_eq;
    }

    /**
     * The four lists from settings are padded with default entries up to 15, so index access 0..14
     * in applyMode, readBandsInto and the mode buttons stays within bounds. Lists already longer
     * than 15 are kept as they are.
     */
    @Override
    public void onViewCreated(View rootLayout) {
        super.onViewCreated(rootLayout);
        needsReload = true;
        new ToastHelper(getActivity());
        selfDefine1Values = settings.getEqSelfDefine();
        if (selfDefine1Values.getEqs().size() < 15) {
            for (int i = selfDefine1Values.getEqs().size(); i<15; i++) {
                selfDefine1Values.getEqs().add(new EqSaveValue());
            }
        }
        selfDefine2Values = settings.getEqSelfDefine2();
        if (selfDefine2Values.getEqs().size() < 15) {
            for (int i = selfDefine2Values.getEqs().size(); i<15; i++) {
                selfDefine2Values.getEqs().add(new EqSaveValue());
            }
        }
        professionalValues = settings.getEqOem1();
        if (professionalValues.getEqs().size() < 15) {
            for (int i = professionalValues.getEqs().size(); i<15; i++) {
                professionalValues.getEqs().add(new EqSaveValue());
            }
        }
        savedProfessionalValues = settings.getEqOem2();
        if (savedProfessionalValues.getEqs().size() < 15) {
            for (int i = savedProfessionalValues.getEqs().size(); i<15; i++) {
                savedProfessionalValues.getEqs().add(new EqSaveValue());
            }
        }

        // The listener is added before initViews runs, so polling starts delivering status as soon
        // as the view is set up.
        appContext.mMpdStatusManager.addStatusListener(statusListener);

        initViews(rootLayout);
    }

    /**
     * Rebuilds the layout in place: the old views are dropped, the layout is inflated again and
     * initViews makes fresh sliders and holders. The cached eq and eqSwitchOn are then pushed
     * back, because the new views start at their defaults. Nothing is reloaded from the engine
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getLayoutId(), parent, false);
        parent.addView(view);
        initViews(view);
        applyEqToSeekbars(eq);
        updateEqSwitchIcon(eqSwitchOn);
    }

    /**
     * Unregisters the status listener so polls stop reaching views that are gone. The pending
     * request callbacks rely on isViewDestroyed instead.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appContext.mMpdStatusManager.removeStatusListener(statusListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * Loads engine state in a fixed chain: bands, EQ switch, balance, delay, then the
     * Professional, SelfDefine1 and SelfDefine2 modes. Each step starts only when the previous one
     * posts its callback, so requests never overlap. A failing live-value step ends the chain,
     * while the mode steps continue after an error.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            //do load data
            loadEq(new Runnable() {
                @Override
                public void run() {
                    loadEqSwitch(new Runnable() {
                        @Override
                        public void run() {
                            loadAudioBalance(new Runnable() {
                                @Override
                                public void run() {
                                    loadAudioDelay(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadProfessionalMode(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadSelfDefine1(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadSelfDefine2(null);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Wraps one band slider. Holders sit in bandHolders in band order because addBandItem appends
     * them for index 0..14.
     */
    public class BandHolder{
        public BandHolder(VerticalSeekbar pSeekbar){
            seekbar = pSeekbar;
        }
        public VerticalSeekbar seekbar;
    }

    public ArrayList<BandHolder> bandHolders;
    /**
     * Built-in presets of 15 band values each. A preset button moves the sliders through
     * bandToProgress, stores the values in eq and sends all bands at once; for example, the first
     * classic value 8 sets progress 23.
     */
    public final int[] classicBands = new int[] {8 ,6, 4, 1, -3 ,-5, -7, -8, -7, -5, -3, 0, 2, 5, 5};
    public final int[] jazzBands = new int[] {-2, -1, 0, 2, 2, 2, 2, 0, 2, 1, 2, 4, 3, 2, 1};
    public final int[] popularBands = new int[]{3, 2, -1, -4, -1, 0, 2, 1, 2, 1, -1, -1, 1, 2, 2};
    public final int[] rockBands = new int []{6, 5, 5, 4, 3, -2, -5, -5, -3, -1, 1, 3, 4, 5, 5};

    /**
     * Sends speaker balance and posts the callback only on success, which lets the mode buttons
     * send delay after balance. On error the chain stops without notice.
     */
    public void sendBalance(int balancex, int balancey, final Runnable callback) {
        HashMap<String, Object> valueMap = new HashMap<>();
        valueMap.put("balancex", balancex);
        valueMap.put("balancey", balancey);
        MpdCommonRequest.setBalanceValue(valueMap, new DataCallback<MpdResponse>(callback) {
            @Override
            public void onError(int errCode, String errMsg) {
                if (isViewDestroyed()) return;
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse) {
                if (isViewDestroyed()) return;
                Runnable callback = (Runnable)value;
                if (callback != null) {
                    handler.post(callback);
                }
            }
        });
    }
    /**
     * Sends the four speaker delays, with the same success-only callback rule as sendBalance.
     */
    public void sendDelay(int delayfl, int delayfr, int delayrl, int delayrr, final Runnable callback) {
        HashMap<String, Object> valueMap = new HashMap<>();
        valueMap.put("delayfl", delayfl);
        valueMap.put("delayfr", delayfr);
        valueMap.put("delayrl", delayrl);
        valueMap.put("delayrr", delayrr);
        MpdCommonRequest.setDelayValue(valueMap, new DataCallback<MpdResponse>(callback) {
            @Override
            public void onError(int errCode, String errMsg) {
                if (isViewDestroyed()) return;
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse) {
                if (isViewDestroyed()) return;
                Runnable callback = (Runnable)value;
                if (callback != null) {
                    handler.post(callback);
                }
            }
        });
    }
    public void sendBands(int[] value) {

        sendBandsThen(value, null);
    }

    /**
     * Sends all bands in one request with a fixed count of 15, so value should hold 15 entries, as
     * eq.band does. The callback, if any, follows only a successful reply.
     */
    public void sendBandsThen(int[] value, final Runnable callback) {
        HashMap<String, Object> valueMap = new HashMap<>();
        valueMap.put("data", value);
        valueMap.put("count", 15);
        MpdCommonRequest.setEqValues(valueMap, new DataCallback<MpdResponse>(callback) {
            @Override
            public void onError(int errCode, String errMsg) {
                if (isViewDestroyed()) return;
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse) {
                if (isViewDestroyed()) return;
                Runnable callback = (Runnable)value;
                if (callback != null) {
                    handler.post(callback);
                }
            }
        });
    }

    /**
     * Sets the engine EQ switch. There is no callback and a failure is ignored, so the icon can
     * differ from the engine until a poll after eqSwitchUntil corrects it.
     */
    public void sendEqSwitch(boolean on) {
        HashMap<String, Object> valueMap = new HashMap<>();
        valueMap.put("status", on);
        MpdCommonRequest.setEqStatus(valueMap, new ResponseCallback<MpdResponse>() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (isViewDestroyed()) return;
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse) {
                if (isViewDestroyed()) return;
            }
        });
    }

    /**
     * Captures the current screen state into a list. Band values are read back from the slider
     * positions rather than from eq, plus the balance and delays last loaded into appContext. It
     * needs 15 sliders and 15 list entries.
     */
    public void readBandsInto(EqSaveValueList valueList) {
        for (int i=0; i<15; i++) {
            int progress = bandHolders.get(i).seekbar.getProgress();
            int value = progressToBand(progress);
            valueList.getEqs().get(i).setEq(value);
        }
        valueList.setBalanceX(appContext.mAudioBalance.balancex);
        valueList.setBalanceY(appContext.mAudioBalance.balancey);

        valueList.setDelayFl(appContext.mAudioDelay.delayfl);
        valueList.setDelayFr(appContext.mAudioDelay.delayfr);
        valueList.setDelayRl(appContext.mAudioDelay.delayrl);
        valueList.setDelayRr(appContext.mAudioDelay.delayrr);
    }

    /**
     * Tells passwordListener what to save once the key is confirmed. onSave in the save-as dialog
     * sets it to 1.
     */
    public int pendingAction;
    /**
     * After a matching key, case 1 stores the full screen state as the Professional list, and case
     * 2 stores only the band values into savedProfessionalValues. Both persist to settings and ask
     * the engine to save its "Professional" mode, then reload professionalValues on success. Any
     * other pendingAction returns without effect, and a wrong key only shows a toast.
     */
    public SimpleSecurityKeyDialog.SecurityKeyListener passwordListener = new SimpleSecurityKeyDialog.SecurityKeyListener() {
        @Override
        public void onConfirm(String value) {
            // saving the professional mode is guarded by a fixed key
            if (StringUtils.isEqual(value, "8888")) {
                switch (pendingAction) {
                    case 1: {
                        readBandsInto(professionalValues);
                        settings.setEqOem1(professionalValues);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("mode", "Professional");
                        MpdCommonRequest.setSelfDefineMode(map, new ResponseCallback<MpdResponse>() {
                            @Override
                            public void onError(int errCode, String errMsg) {

                            }

                            @Override
                            public void onSuccess(MpdResponse mpdResponse) {
                                loadProfessionalMode(null);
                            }
                        });
                    }
                    break;
                    case 2: {
                        for (int i = 0; i < 15; i++) {
                            int progress = bandHolders.get(i).seekbar.getProgress();
                            int value2 = progressToBand(progress);
                            savedProfessionalValues.getEqs().get(i).setEq(value2);
                        }
                        settings.setEqOem2(savedProfessionalValues);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("mode", "Professional");
                        MpdCommonRequest.setSelfDefineMode(map, new ResponseCallback<MpdResponse>() {
                            @Override
                            public void onError(int errCode, String errMsg) {

                            }

                            @Override
                            public void onSuccess(MpdResponse mpdResponse) {
                                loadProfessionalMode(null);
                            }
                        });
                    }
                    break;
                    default:
                        return;
                }
            } else {
                showToast(appContext.getString(R.string.wrong_password));
            }

        }

        @Override
        public void onCancel(String value) {

        }
    };

    /**
     * Applies one polled status. The mute icon, EQ switch and volume slider each update only after
     * their own lock deadline, and volume also waits while the user is dragging. The slider's
     * enabled state follows the system-volume setting on every poll, whatever the locks say.
     */
    public void updateMpdStatus(Status status){
        if (System.currentTimeMillis() >muteUntil) {
            //use pooling result
            updateMuteIcon(status.mute);
        }
        if (System.currentTimeMillis() > eqSwitchUntil) {

            updateEqSwitchIcon(status.mEqSwitch);
            eqSwitchOn = status.mEqSwitch;
        }
        if (!draggingVolume) {
            if (System.currentTimeMillis() > volumeUntil) {
                volumeBar.setProgress(toProgress(status.volume));
            }
        } else {
            AppLog.debug("AudioEqFragment", "mDargingVolume");
        }
        //update volume bar enable status by polling slow
        volumeBar.setEnabled(appContext.isMpdSystemVolumeRegulateEnabled());
    }


    /**
     * Wires one inflated layout: it finds the controls, attaches listeners and builds 15 band
     * sliders. bandHolders is replaced first, so after re-inflation only the new sliders are
     * reachable.
     */
    public void initViews(View rootView) {
        bandHolders = new ArrayList<>();
        volumeBar = (SeekBar)rootView.findViewById(R.id.bar_volume);
        eqSwitchButton = (ImageButton)rootView.findViewById(R.id.btn_switch);
        // Optimistic toggle: the icon and local state change before the request is sent, and the
        // lock keeps a stale poll from reverting them for lockTimeoutMs.
        eqSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eqSwitchOn = !eqSwitchOn;
                updateEqSwitchIcon(eqSwitchOn);
                sendEqSwitch(eqSwitchOn);
                eqSwitchUntil = System.currentTimeMillis() + lockTimeoutMs;
            }
        });

        // The save-as dialog offers three targets. A self-define slot is written from the current
        // screen, persisted, saved as an engine mode, then reread from the engine so the list
        // matches what the engine stored. Saving Professional first asks for the key.
        rootView.findViewById(R.id.btn_save_as).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EqSaveAsDialogFragment dialog = new EqSaveAsDialogFragment();
                dialog.setListener(new EqSaveAsDialogFragment.SaveAsListener() {
                    @Override
                    public void onSelfDefine() {
                        readBandsInto(selfDefine1Values);
                        settings.setEqSelfDefine(selfDefine1Values);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("mode", "SelfDefine1");
                        MpdCommonRequest.setSelfDefineMode(map, new ResponseCallback<MpdResponse>() {
                            @Override
                            public void onError(int errCode, String errMsg) {

                            }

                            @Override
                            public void onSuccess(MpdResponse mpdResponse) {
                                loadSelfDefine1(null);
                            }
                        });
                    }
                    @Override
                    public void onSelfDefine2() {
                        readBandsInto(selfDefine2Values);
                        settings.setEqSelfDefine2(selfDefine2Values);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("mode", "SelfDefine2");
                        MpdCommonRequest.setSelfDefineMode(map, new ResponseCallback<MpdResponse>() {
                            @Override
                            public void onError(int errCode, String errMsg) {

                            }

                            @Override
                            public void onSuccess(MpdResponse mpdResponse) {
                                loadSelfDefine2(null);
                            }
                        });
                    }
                    @Override
                    public void onSave() {
                        pendingAction = 1;
                        SimpleSecurityKeyDialog dialog = new SimpleSecurityKeyDialog();
                        dialog.setListener(passwordListener);
                        dialog.showDialog(getFragmentManager());
                    }
                });
                dialog.showDialog(getFragmentManager());
            }
        });
        // The four preset buttons share one pattern: set each slider, copy the value into eq, send
        // the whole band array, then make sure the EQ is on.
        rootView.findViewById(R.id.btn_popular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = popularBands[i];
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }
                sendBands(eq.band);
                syncEqSwitch();
            }
        });
        rootView.findViewById(R.id.btn_rock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = rockBands[i];
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }
                sendBands(eq.band);
                syncEqSwitch();
            }
        });
        rootView.findViewById(R.id.btn_jazz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = jazzBands[i];
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }
                sendBands(eq.band);
                syncEqSwitch();
            }
        });
        rootView.findViewById(R.id.btn_classic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = classicBands[i];
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }
                sendBands(eq.band);
                syncEqSwitch();
            }
        });

        // Applies a saved mode: the sliders and eq take its bands, then bands, balance and delay
        // are sent in that order, each request starting only after the previous one succeeded.
        // syncEqSwitch runs right away and does not wait for the chain.
        rootView.findViewById(R.id.btn_profession).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = professionalValues.getEqs().get(i).getEq();
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }

                sendBandsThen(eq.band, new Runnable() {
                    @Override
                    public void run() {
                        sendBalance(professionalValues.getBalanceX(), professionalValues.getBalanceY(), new Runnable() {
                            @Override
                            public void run() {
                                sendDelay(professionalValues.getDelayFl(), professionalValues.getDelayFr(), professionalValues.getDelayRl(), professionalValues.getDelayRr(), null);
                            }
                        });
                    }
                });
                syncEqSwitch();
            }
        });

        // Same sequence as the Professional button, using selfDefine1Values. If loading that slot
        // failed, this sends whatever the list held from settings or the default mode.
        rootView.findViewById(R.id.btn_self_define).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = selfDefine1Values.getEqs().get(i).getEq();
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }


                sendBandsThen(eq.band, new Runnable() {
                    @Override
                    public void run() {
                        sendBalance(selfDefine1Values.getBalanceX(), selfDefine1Values.getBalanceY(), new Runnable() {
                            @Override
                            public void run() {
                                sendDelay(selfDefine1Values.getDelayFl(), selfDefine1Values.getDelayFr(), selfDefine1Values.getDelayRl(), selfDefine1Values.getDelayRr(), null);
                            }
                        });
                    }
                });
                syncEqSwitch();
            }
        });

        rootView.findViewById(R.id.btn_self_define2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = selfDefine2Values.getEqs().get(i).getEq();
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }
                sendBandsThen(eq.band, new Runnable() {
                    @Override
                    public void run() {
                        sendBalance(selfDefine2Values.getBalanceX(), selfDefine2Values.getBalanceY(), new Runnable() {
                            @Override
                            public void run() {
                                sendDelay(selfDefine2Values.getDelayFl(), selfDefine2Values.getDelayFr(), selfDefine2Values.getDelayRl(), selfDefine2Values.getDelayRr(), null);
                            }
                        });
                    }
                });
                syncEqSwitch();
            }
        });

        // Flattens every band to 0 (progress 15) and sends zero balance and zero delays through
        // the same chain as a saved mode.
        rootView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i< 15; i++){
                    int value = 0;
                    BandHolder holder = bandHolders.get(i);
                    holder.seekbar.setProgress(bandToProgress(value));
                    eq.band[i] = value;
                }

                sendBandsThen(eq.band, new Runnable() {
                    @Override
                    public void run() {
                        sendBalance(0, 0, new Runnable() {
                            @Override
                            public void run() {
                                sendDelay(0, 0, 0, 0, null);
                            }
                        });
                    }
                });
                syncEqSwitch();
            }
        });


        ViewGroup parentBarContainer = (ViewGroup) rootView.findViewById(R.id.parent_bar);

        muteButton = (ImageButton)rootView.findViewById(R.id.btn_mute);
        // Sends the opposite of the last polled mute state and updates the icon at once. muteUntil
        // then holds off polls so the icon is not reverted before the engine reports the change.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> valueMap = new HashMap<String, Object>();
                valueMap.put("mute", !appContext.statusFromManager.mute);

                // Reply and error are both ignored. If the request fails, the next poll after
                // muteUntil restores the icon to the engine's state.
                MpdCommonRequest.setMute(valueMap, new ResponseCallback<MpdResponse>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isViewDestroyed()) return;
                    }

                    @Override
                    public void onSuccess(MpdResponse mpdResponse) {
                        if (isViewDestroyed()) return;
                    }
                });

                updateMuteIcon(!appContext.statusFromManager.mute);
                muteUntil = System.currentTimeMillis() + lockTimeoutMs; //ignore pooling for 1s
            }
        });

        // The slider range matches toVolume's divisor, so the full travel maps to 0..100.
        volumeBar.setMax(GlobalConfig.volumeMax);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                draggingVolume = true;


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The lock is set before the early returns, so the slider keeps the user's
                // position for lockTimeoutMs even when no request is sent; polling then moves it
                // back to the engine's volume.
                volumeUntil = System.currentTimeMillis() + lockTimeoutMs;

                draggingVolume = false;
                if(appContext.mLineinPlay)
                {
                    AppLog.debug("AudioEqFragment","warning:linein ,ignore volume seekbar");
                    return;
                }
                if (!appContext.isMpdSystemVolumeRegulateEnabled()) {
                    AppLog.debug("AudioEqFragment","warning:regulate diable ,ignore volume seekbar");
                    return;
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("volume", toVolume(seekBar.getProgress()));
                MpdCommonRequest.setVolume(params, new ResponseCallback<MpdResponse>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isViewDestroyed()) return;
                    }

                    @Override
                    public void onSuccess(MpdResponse mpdResponse) {
                        if (isViewDestroyed()) return;
                    }
                });
            }
        });


        // Builds the sliders in index order so bandHolders.get(i), bandLabels[i] and eq.band[i]
        // refer to the same band.
        for (int i = 0; i < 15; i++ ) {
            addBandItem(parentBarContainer, i);
        }

        ViewGroup parentScrollView = (ViewGroup)rootView.findViewById(R.id.parent_scroll);

    }


    /**
     * Shared by all band sliders. On release, the slider's tag gives its band index, the cached eq
     * is updated and only that one band is sent, followed by syncEqSwitch. Progress changes during
     * the drag send nothing.
     */
    public VerticalSeekbar.OnVerticalSeekbarChangeListener bandSeekbarListener = new VerticalSeekbar.OnVerticalSeekbarChangeListener() {
        @Override
        public void onProgressChanged(VerticalSeekbar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStopTrackingTouch(VerticalSeekbar seekBar) {
            // The tag is the Integer index set in addBandItem, unboxed here.
            int index = (int)seekBar.getTag();
            AppLog.debug("AudioEqFragment", "index=" + index);
            AppLog.debug("AudioEqFragment", "seekBar.getProgress()=" + progressToBand(seekBar.getProgress()));
            eq.setBandValue(index, progressToBand(seekBar.getProgress()));

            HashMap<String, Object> eqParamMap = new HashMap<String, Object>();
            eqParamMap.put("index", index);
            eqParamMap.put("value", progressToBand(seekBar.getProgress()));

            MpdCommonRequest.setEqValue(eqParamMap, new ResponseCallback<MpdResponse>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    if (isViewDestroyed()) return;
                }

                @Override
                public void onSuccess(MpdResponse mpdResponse) {
                    if (isViewDestroyed()) return;
                }
            });

            syncEqSwitch();
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekbar seekBar) {

        }
    };

    /**
     * Labels a slider with its band value instead of raw progress; for example, progress 12 shows
     * "-3".
     */
    protected class BandTextFormatter implements VerticalSeekbar.ProgressFormatter {

        @Override
        public String formatProgress(int progress) {
            return "" + progressToBand(progress);
        }
    }

    /**
     * Inflates one band item, tags the slider with its index for the shared listener, labels it
     * from bandLabels and appends its holder. bandHolders must already exist, which initViews
     * ensures.
     */
    public void addBandItem(ViewGroup parent, int index) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.eq_bar_item, parent, false);
        VerticalSeekbar seekBar = (VerticalSeekbar)item.findViewById(R.id.bar);
        seekBar.setTag(index);
        seekBar.setOnTextFormat(new BandTextFormatter());
        seekBar.setOnVerticalSeekbarChangeListener(bandSeekbarListener);
        TextView textView = (TextView)item.findViewById(R.id.text_item);
        String label = bandLabels[index];
        textView.setText(label);
        parent.addView(item);
        BandHolder holder = new BandHolder(seekBar);
        bandHolders.add(holder);
    }

    public AudioEqFragment() {
        // Required empty public constructor
    }

    @Override
    public String getFragmentName(){
        return "AudioEqFragment";
    }

}
