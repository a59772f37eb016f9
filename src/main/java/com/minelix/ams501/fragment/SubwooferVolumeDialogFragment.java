/*
 * Shows a full-width, bottom-anchored dialog for the DSP subwoofer volume, with a seek bar and
 * step buttons whose state is held in shared appContext fields. Each local change goes through
 * applyVolume, which checks app state, stores the value in appContext and sends it to the device.
 * Device idle reports reach idleListener and update visibility, enabled state, the maximum and the
 * shown value. suppressUntil and tracking keep those reports from overwriting the bar while the
 * user drags or just after a local change. Holding a step button repeats it every 100 ms on the
 * shared handler.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import com.minelix.ams501.util.AppLog;

import api.DeviceCallback;
import api.DeviceClient;

import java.util.HashMap;

public class SubwooferVolumeDialogFragment extends BaseDialogFragment {

    public boolean mFirstResume;

    /**
     * True from the start to the end of a seek bar drag; while it is set, device volume reports
     * are ignored.
     */
    public boolean tracking;
    /**
     * Wall-clock time in ms before which device volume reports are ignored; each local change
     * moves it holdDelay past now.
     */
    public long suppressUntil;
    /**
     * Release a drag at t=5000 ms and reports are ignored until after t=6000 ms.
     */
    public int holdDelay = 1000;

    public TextView volumeText;

    public View addButton;
    public View decButton;
    public View labelView;

    /**
     * Runs the repeat runnables on the thread that creates the fragment.
     */
    public Handler handler = new Handler();

    @Override
    public String getLogTag() {
        return "SubwooferVolumeDialogFragment";
    }

    @Override
    public int getWindowWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Height still comes from getWindowHeight, but the window is pinned to the bottom at full
     * width.
     */
    @Override
    public void applyWindowSize() {
        // 获取当前设置
        android.view.WindowManager.LayoutParams lp =
                getDialog().getWindow().getAttributes();
        // 设置dialog的宽高
        lp.width = getWindowWidth();
        lp.height = getWindowHeight();
        //位置
        lp.gravity = Gravity.BOTTOM;
        //设置窗体参数
        getDialog().getWindow().setAttributes(lp);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_subwoofer_volume;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        // Registered before the controls exist, then removed in onDestroyView, so reports only
        // touch this fragment while its views are alive.
        appContext.mBcsIdleManager.addListener(idleListener);
        setupControls(view);
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isDimBehind() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels any running hold-repeat so it stops changing the volume once the views are gone.
        handler.removeCallbacks(incrementRunnable);
        handler.removeCallbacks(decrementRunnable);
        appContext.mBcsIdleManager.removeListener(idleListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirstResume) {
            mFirstResume = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    /**
     * Every control except btn_close is null-checked, so the layout may omit any of them;
     * btn_close is used directly and must be present.
     */
    public void setupControls(View contentView) {

        mFirstResume = true;

        labelView = contentView.findViewById(R.id.txt_label);
        volumeBar = (SeekBar) contentView.findViewById(R.id.bar_volume);
        decButton = contentView.findViewById(R.id.btn_dec);
        addButton = contentView.findViewById(R.id.btn_add);
        volumeText = (TextView)contentView.findViewById(R.id.txt_volume);

        // Visibility and enabled state are applied from appContext before any listener is
        // attached.
        updateVisibility();
        setControlsEnabled(appContext.mEnableDspSubwooferVolume);

        if (volumeBar != null) {
            // The maximum is set before the progress, so the stored volume is not clamped against
            // the bar's previous maximum.
            volumeBar.setMax(appContext.mDspSubwooferVolumeMax);
            updateBarProgress(appContext.mDspSubwooferVolume);
            updateVolumeText(appContext.mDspSubwooferVolume);

            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags refresh the text here; code that calls setProgress updates
                    // the text itself.
                    if (fromUser) {
                        updateVolumeText(seekBar.getProgress());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // During a drag only the label changes; the volume is applied once on release,
                    // and reports stay ignored for holdDelay after it.
                    suppressUntil = System.currentTimeMillis() + holdDelay;
                    tracking = false;

                    applyVolume(seekBar.getProgress());
                }
            });
        }

        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseVolume();
                }
            });

            // One step is taken at once, then incrementRunnable repeats it every 100 ms; returning
            // true consumes the long press, so no extra click step fires on release.
            addButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    increaseVolume();
                    handler.postDelayed(incrementRunnable, 100);
                    return true;
                }
            });
            addButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Stopping on UP or CANCEL ends the repeat loop; disabling or destroying also does.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                            event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        handler.removeCallbacks(incrementRunnable);
                    }
                    // Returning false leaves the click and long-press handling to run as usual.
                    return false;
                }
            });
        }

        if (decButton != null) {
            decButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseVolume();
                }
            });
            decButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    decreaseVolume();
                    handler.postDelayed(decrementRunnable, 100);
                    return true;
                }
            });
            decButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                            event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        handler.removeCallbacks(decrementRunnable);
                    }
                    return false;
                }
            });
        }

        View btnClose = contentView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    public SeekBar volumeBar;

    /**
     * Each runnable reschedules itself every 100 ms until removed; at 0 or at the maximum the step
     * changes nothing, but the loop keeps running until it is removed.
     */
    public Runnable decrementRunnable = new Runnable() {
        @Override
        public void run() {
            decreaseVolume();
            handler.postDelayed(this, 100);
        }
    };
    public Runnable incrementRunnable = new Runnable() {
        @Override
        public void run() {
            increaseVolume();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The deadline is refreshed even when no step is taken, so reports stay ignored while a button
     * is held at the limit; with a maximum of 20 and progress 20, next is 21 and nothing changes.
     */
    public void increaseVolume() {
        if (volumeBar == null) {
            return;
        }

        suppressUntil = System.currentTimeMillis() + holdDelay;

        int cur = volumeBar.getProgress();
        int next = cur + 1;

        if (next <= volumeBar.getMax()) {
            volumeBar.setProgress(next);
            applyVolume(next);
        }
    }

    public void decreaseVolume() {
        if (volumeBar == null) {
            return;
        }

        suppressUntil = System.currentTimeMillis() + holdDelay;

        int cur = volumeBar.getProgress();
        // The bar's lower bound is 0, so a step down from 0 does nothing.
        if (cur > 0) {
            int next = cur - 1;

            volumeBar.setProgress(next);
            applyVolume(next);
        }
    }

    /**
     * Each of the three guards puts the bar and text back to appContext.mDspSubwooferVolume,
     * undoing the user's change. Only after passing them is the value stored and sent to the
     * device as {"volume": value}; both callbacks are empty, so the stored value stays even if
     * sending fails.
     */
    public void applyVolume(int value) {
        if(appContext.mDspInsertStatus){
            AppLog.log("SubwooferVolumeDialogFragment","warning:dsp insert ,ignore volume key");
            String s= appContext.getString(R.string.setting_dsp_insert);
            s+= "\n"+appContext.getString(R.string.unable_to_adjust_volume);
            appContext.toast(s);
            restoreShownVolume();
            return ;
        }
        if(appContext.mLineinPlay){
            AppLog.log("SubwooferVolumeDialogFragment","warning:linein ,ignore volume seekbar");
            restoreShownVolume();
            return;
        }

        if (!appContext.isMpdSystemVolumeRegulateEnabled()) {
            AppLog.log("SubwooferVolumeDialogFragment","warning:regulate diable ,ignore volume seekbar");
            restoreShownVolume();
            return;
        }

        // Moves the shared mTimeEnablePopupVolumeDialog deadline 1500 ms past now.
        appContext.mTimeEnablePopupVolumeDialog = System.currentTimeMillis()+1500;

        appContext.mDspSubwooferVolume = value;

        updateVolumeText(value);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("volume", value);

        DeviceClient.setDspSbVolume(map, new DeviceCallback<DeviceResultInfo>() {
            @Override
            public void onFailure(int errno, String err) {
            }

            @Override
            public void onSuccess(DeviceResultInfo object) {
            }
        });
    }

    private void restoreShownVolume() {
        updateBarProgress(appContext.mDspSubwooferVolume);
        updateVolumeText(appContext.mDspSubwooferVolume);
    }

    public void updateBarProgress(int value) {
        if (volumeBar != null) {
            volumeBar.setProgress(value);
        }
    }

    /**
     * Disabling cancels the repeats first, because a disabled view does not pass touches to its
     * OnTouchListener, and the release would then never remove them.
     */
    public void setControlsEnabled(boolean enabled) {
        if (!enabled) {
            handler.removeCallbacks(incrementRunnable);
            handler.removeCallbacks(decrementRunnable);
        }
        if (labelView != null) {
            labelView.setEnabled(enabled);
        }
        if (volumeBar != null) {
            volumeBar.setEnabled(enabled);
        }
        if (decButton != null) {
            decButton.setEnabled(enabled);
        }
        if (addButton != null) {
            addButton.setEnabled(enabled);
        }
        if (volumeText != null) {
            volumeText.setEnabled(enabled);
        }
    }

    public void updateVolumeText(int value) {
        String text = String.format("" + value);
        if (volumeText != null) {
            volumeText.setText(text);
        }
    }

    public void updateVisibility() {
        // The controls are hidden, not just disabled, when the device reports no subwoofer volume.
        int vis = appContext.mHasDspSubwooferVolume ? View.VISIBLE : View.GONE;

        if (labelView != null) {
            labelView.setVisibility(vis);
        }
        if (volumeBar != null) {
            volumeBar.setVisibility(vis);
        }
        if (decButton != null) {
            decButton.setVisibility(vis);
        }
        if (addButton != null) {
            addButton.setVisibility(vis);
        }
        if (volumeText != null) {
            volumeText.setVisibility(vis);
        }
    }

    public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener() {

        @Override
        public void onIdleInfo(DeviceIdleInfoList list) {
            // Items are handled in list order, and types not listed here are skipped.
            for (DeviceIdleInfo item : list.mIdleList) {

                switch (item.type) {
                    case TYPE_DspHasSubwooferVolume: {
                        appContext.mHasDspSubwooferVolume = item.hasDspSubwooferVolume;

                        updateVisibility();
                    }
                    break;

                    // When the device disables the volume, the controls are disabled and the
                    // dialog closes as well.
                    case TYPE_EnableDspSubwooferVolume: {
                        setControlsEnabled(item.enableDspSubwooferVolume);

                        if (!item.enableDspSubwooferVolume) {
                            dismissAllowingStateLoss();
                        }
                    }
                    break;

                    case TYPE_DspSubwooferVolumeMax: {
                        appContext.mDspSubwooferVolumeMax = item.dspSubwooferVolumeMax;

                        if (volumeBar != null) {
                            // Lowering the maximum can clamp the bar's current progress down
                            // without updating the text.
                            volumeBar.setMax(appContext.mDspSubwooferVolumeMax);
                        }
                    }
                    break;

                    case TYPE_DspSubwooferVolumeChanged: {
                        // Ignore device reports while a local change is still settling
                        long now = System.currentTimeMillis();
                        // With suppressUntil at 6000, a report at t=5500 is dropped and one at
                        // t=6100 is shown, as long as no drag is in progress.
                        if (now > suppressUntil && !tracking) {
                            updateBarProgress(item.dspSubwooferVolume);
                            updateVolumeText(item.dspSubwooferVolume);
                        }
                    }
                    break;
                }
            }
        }
    };
}
