/*
 * Builds and drives a device settings screen. initViews wires each row to one of three actions: it
 * pushes a sub-fragment, starts an activity, or changes a value. Toggles and choices update a
 * field and its label at once, then send the new value through DeviceClient or MpdCommonRequest.
 * Most of those requests ignore their results. On creation the screen asks the device for the
 * current values and fills the labels when valid answers come back. The idle listener is
 * registered in onViewCreated and removed in onDestroyView, and it refreshes the play-all label
 * when the media configuration changes.
 */
package com.minelix.ams501.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.ChooseHotspotTypeActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.ServerMessageActivity;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.WaitForConnectToDeviceActivity;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501lib.communicate.data.DeviceCanSwapNextKey;
import com.minelix.ams501lib.communicate.data.DeviceEqEnableStatus;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.data.DeviceSaveMpdPlayStatus;
import com.minelix.ams501lib.communicate.data.DeviceUsbAutoplayStatus;
import com.minelix.library.mpd.data.PowerAmplifier;
import com.minelix.library.mpd.data.SpdifFreq;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.mpd.data.SystemVolumeRegulate;

import api.DeviceCallback;
import api.DeviceDataCallback;
import api.DeviceClient;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.TouchFeedbackListener;
import feedback.FeedbackTask;
import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fields are public and written both by initViews and by asynchronous callbacks. The TextView
 * fields stay null until initViews runs. swapNextKeyStatus and playAllStatus are assigned only
 * when the device reports the matching feature and off-car mode is not set.
 */
public class SettingsFragment extends BaseSupportFragment
{
    /**
     * Hidden by setVolumeRegulateText while the volume mode is 3, together with disabling
     * spdifButton.
     */
    public TextView spdifStatus;
    public TextView screenOrientationStatus;
    public TextView languageStatus;
    public TextView brightnessStatus;
    public TextView systemVolumeStatus;
    /**
     * Assigned only inside the swap-key branch of initViews. setSwapNextKeyText writes to it
     * without a null check, so its callers must stay within that feature.
     */
    public TextView swapNextKeyStatus;
    /**
     * May stay null when the play-all row is not built. setPlayAllText checks for null because
     * idleListener can call it whether or not the row exists.
     */
    public TextView playAllStatus;

    /**
     * Last frequency reported or accepted by the device. It stays 0 until getSpdifFreq or
     * setForcedFrequency succeeds.
     */
    public int spdifFreq = 0;

    public TextView powerAmplifierStatus;
    public TextView eqStatus;

    // 音量调节
    public int volumeMode = 1;

    // 功放
    public boolean amplifierOn = true;

    /**
     * Holds the one-shot listener created by replayPlaylist, so the listener can remove itself. It
     * is set back to null when released.
     */
    public MpdStatusManager.StatusListener mpdStatusListener;
    /**
     * Guards replayPlaylist so that a second call made while a replay is pending only logs and
     * returns. Every terminal path of the listener and of the pause/play callbacks resets it.
     */
    public boolean replaying = false;

    // 后一曲按键反转
    public boolean swapNextKey = false;

    // 语言
    public List<OptionItem> languageOptions = new ArrayList<OptionItem>();

    // 问题反馈
    public BusyDialogFragment feedbackDialog;

    // eq
    public boolean eqEnabled = true;

    // usb自动播放
    public boolean usbAutoplayEnabled = false;
    public TextView usbAutoplayStatus;

    // 保存和恢复播放状态
    public boolean saveMpdEnabled = false;
    public TextView saveMpdStatus;

    /**
     * Pairs a display label with either an int code or a string code. Each constructor sets only
     * one of them, so the other keeps its default of 0 or null. Each options list uses only one
     * kind.
     */
    public class OptionItem
    {
        public OptionItem(String label, int intValue)
        {
            this.label = label;
            this.intValue = intValue;
        }

        public OptionItem(String label, String stringValue)
        {
            this.label = label;
            this.stringValue = stringValue;
        }

        public String label;

        public int intValue;

        public String stringValue;
    }

    /**
     * Filled only when the device supports both system and multi-mode volume regulation. Otherwise
     * it stays empty, and the non-multi branches of the click handler and of setVolumeRegulateText
     * do not read it.
     */
    public List<OptionItem> volumeOptions = new ArrayList<OptionItem>();

    // spdif
    public List<OptionItem> spdifOptions = new ArrayList<OptionItem>();

    // 屏幕方向
    public List<OptionItem> orientationOptions = new ArrayList<OptionItem>();

    /**
     * Created when the fragment is constructed, so its runnables run on that thread's looper. The
     * feedback task uses it to get back from the executor thread before dismissing a dialog.
     */
    public Handler handler = new Handler();

    @Override
    public String getFragmentName()
    {
        return "SettingsFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(View view)
    {
        super.onViewCreated(view);

        // Set here and cleared by the first onResume that follows. Nothing else in this class
        // reads it.
        initialized = true;

        // Paired with removeListener in onDestroyView, so idleListener is attached only while this
        // view exists.
        appContext.mBcsIdleManager.addListener(idleListener);

        // Runs after the base class has handled the view. initViews relies on appContext and
        // settings from BaseSupportFragment.
        initViews(view);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removing the listener here stops media-config events from reaching the detached play-all
        // label.
        appContext.mBcsIdleManager.removeListener(idleListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clears the flag set in onViewCreated on the first resume after the view is created.
        // Later resumes find it already false.
        if (initialized)
        {
            initialized = false;
        }
    }

    /**
     * Reuses the existing dialog when one is showing and only updates its message. It returns
     * early once the view is destroyed, so nothing is shown through a dead fragment manager.
     */
    public void showScanDialog()
    {
        if (viewDestroyed)
        {
            return;
        }

        if (scanDialog == null)
        {
            scanDialog = new BusyDialogFragment();
            // Setting the field back to null on dismiss makes the next showScanDialog create a new
            // dialog instead of updating one that is gone.
            scanDialog.setDismissListener(new DialogDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    scanDialog = null;
                }
            });
            scanDialog.showDialog(getFragmentManager());
        }
        scanDialog.setMessage(appContext.getString(R.string.scaning_local_song) + "...");
    }

    /**
     * Dismisses with state loss allowed because the scan callbacks can arrive after the host has
     * saved its state. A null field means there is nothing to do.
     */
    public void dismissScanDialog()
    {
        if (scanDialog != null)
        {
            scanDialog.dismissAllowingStateLoss();
            scanDialog = null;
        }
    }

    public BusyDialogFragment scanDialog;

    /**
     * Order matters here. spdifButton is stored before getVolumeRegulateEnable is sent, because
     * its reply reaches setVolumeRegulateText, which enables or disables that button.
     * volumeOptions are built before that request as well, so the label lookup can find the mode.
     */
    public void initViews(View view)
    {
        brightnessStatus = (TextView) view.findViewById(R.id.text_brightness_status);

        spdifStatus = (TextView) view.findViewById(R.id.text_spdif);

        TextView videoMode = (TextView) view.findViewById(R.id.text_video_mode);

        systemVolumeStatus = (TextView) view.findViewById(R.id.text_system_volume_regulate);

        powerAmplifierStatus = (TextView) view.findViewById(R.id.text_power_amplifier);
        screenOrientationStatus = (TextView) view.findViewById(R.id.text_screen_orientation);
        languageStatus = (TextView) view.findViewById(R.id.text_language);

        eqStatus = (TextView) view.findViewById(R.id.txt_eq_function);
        usbAutoplayStatus = (TextView) view.findViewById(R.id.text_usb_autoplay);
        saveMpdStatus = (TextView) view.findViewById(R.id.text_save_mpd_status);

        View btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If this fragment is not the only one on the main controller's stack, it pops
                // back to the previous one. Otherwise it finishes the hosting activity.
                if (getMainController().getFragmentList().size() > 1)
                {
                    getMainController().popFragment();
                }
                else
                {
                    getActivity().finish();
                }
            }
        });

        // 设备网络，连接类型为3或离车模式下隐藏
        View deviceNetworkParent = view.findViewById(R.id.parent_device_network);
        // Hides the whole device-network row when the connection type is 3 or the app is in
        // off-car mode.
        if (appContext.mConnectDeviceType == 3 || appContext.mInOffCarMode)
        {
            deviceNetworkParent.setVisibility(View.GONE);
        }

        View deviceNetworkButton = view.findViewById(R.id.btn_device_network);
        deviceNetworkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Off-car mode only shows a warning toast. Otherwise the hotspot type chooser
                // opens with the NoQueryConnectionInfo extra set to true.
                if (appContext.mInOffCarMode)
                {
                    showToast(getResources().getString(R.string.off_car_mode_warning));
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ChooseHotspotTypeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("NoQueryConnectionInfo", true);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        });

        // 重新搜索
        View rescanParent = view.findViewById(R.id.parent_rescan);
        View rescanButton = view.findViewById(R.id.btn_rescan);
        rescanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With connection type 3, connections are closed and a DeviceNetworkConfig local
                // broadcast is sent before the wait screen opens. Other types open the wait screen
                // directly.
                if (appContext.mConnectDeviceType == 3)
                {
                    appContext.MainLeaveCloseConnections();

                    Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
                    appContext.mLocalBroadcastManager.sendBroadcast(intent);
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), WaitForConnectToDeviceActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // 本地扫描
        final View scanLocalMusicButton = view.findViewById(R.id.btn_scan_local_music);
        scanLocalMusicButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Disabled for the length of the scan so a second tap cannot start a second
                // scanAll. Both onFinish and onError turn it back on and close the busy dialog.
                scanLocalMusicButton.setEnabled(false);

                showScanDialog();
                appContext.mMusicScanManager.scanAll(new MusicScanManager.ScanListener()
                {
                    @Override
                    public void onFinish()
                    {
                        scanLocalMusicButton.setEnabled(true);

                        dismissScanDialog();
                    }

                    @Override
                    public void onError(int type, String message)
                    {
                        scanLocalMusicButton.setEnabled(true);

                        dismissScanDialog();
                    }
                });
            }
        });

        // 汽车音量调整预设
        View carVolumeParent = view.findViewById(R.id.parent_car_volume);
        // The row becomes visible only for devices with car preset volume. Otherwise it keeps the
        // visibility given in the layout.
        if (appContext.isDeviceHasCarPresetVolume())
        {
            carVolumeParent.setVisibility(View.VISIBLE);
        }

        View carVolumeButton = view.findViewById(R.id.btn_car_volume);
        carVolumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CarVolumeFragment carVolumeFragment = new CarVolumeFragment();
                getMainController().pushFragment(carVolumeFragment);
            }
        });
        // In off-car mode only the button is hidden, not its parent row.
        if (appContext.mInOffCarMode)
        {
            carVolumeButton.setVisibility(View.GONE);
        }

        // 线路输入超时时间
        View noSignalTimeParent = view.findViewById(R.id.parent_no_singla_time);
        // Unlike the car-volume row, this row is set explicitly both ways, based on whether the
        // device supports a no-signal time.
        if (appContext.isDeviceHasNoSignalTime())
        {
            noSignalTimeParent.setVisibility(View.VISIBLE);
        }
        else
        {
            noSignalTimeParent.setVisibility(View.GONE);
        }

        View noSignalTimeButton = view.findViewById(R.id.btn_no_signal_time);
        if (appContext.mInOffCarMode)
        {
            noSignalTimeButton.setVisibility(View.GONE);
        }
        noSignalTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LineinDelayFragment lineinDelayFragment = new LineinDelayFragment();
                getMainController().pushFragment(lineinDelayFragment);
            }
        });

        // hifi云账号
        View hifiAccountParent = view.findViewById(R.id.parent_hifi_account);
        // The hifi account row is shown only when GlobalConfig.autoStart is on and the board
        // supports hifi.
        if (!GlobalConfig.autoStart || !settings.isBoardSupportHifi())
        {
            hifiAccountParent.setVisibility(View.GONE);
        }
        View hifiAccountButton = view.findViewById(R.id.btn_hifi_account);
        // Without internet the button is disabled, but its click listener is still attached.
        if (appContext.mIsNoInternet)
        {
            hifiAccountButton.setEnabled(false);
        }
        hifiAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HifiAccountFragment carHifiAccountFragment = new HifiAccountFragment();
                getMainController().pushFragment(carHifiAccountFragment);
            }
        });

        // 升级
        View upgradeButton = view.findViewById(R.id.btn_upgrade);
        // The upgrade button is disabled when there is no internet.
        if (appContext.mIsNoInternet)
        {
            upgradeButton.setEnabled(false);
        }
        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                UpgradeFragment upgradeFragment = new UpgradeFragment();
                getMainController().pushFragment(upgradeFragment);
            }
        });

        // 隐私策略
        View btnPrivacy = view.findViewById(R.id.btn_privacy_policy);
        btnPrivacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens a fixed page inside the app through a web view fragment pushed onto the
                // main controller.
                WebViewFragment fragment = new WebViewFragment();
                fragment.setUrl("http://www.audio-maker.example/page134");
                getMainController().pushFragment(fragment);
            }
        });


        // 反馈问题
        View btnFeedProblem = view.findViewById(R.id.btn_feed_problem);

        btnFeedProblem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks for a problem description. validate below rejects empty text, and onConfirm
                // starts the log upload and shows a busy dialog.
                BigEditDialogFragment bigEditDialogFragment = new BigEditDialogFragment();
                bigEditDialogFragment.setTitle(appContext.getString(R.string.tip_describe_the_problem));
                bigEditDialogFragment.setListener(new BigEditDialogFragment.OnInputListener()
                {
                    @Override
                    public void onConfirm(final String input)
                    {
                        // The upload runs on the app executor, so zipping logcat and running
                        // FeedbackTask synchronously do not block the UI thread.
                        appContext.mMyExecutor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // time becomes a deadline 700 ms after the start, so the busy
                                // dialog stays up at least that long.
                                long time = System.currentTimeMillis();
                                time += 700; // 忙碌对话框至少显示700毫秒
                                String filename;
                                // The device name goes into the archive name when mDeviceInfo2 is
                                // known. Otherwise the generic log.zip is used.
                                if (appContext.mDeviceInfo2 != null)
                                {
                                    filename = "log_" + appContext.mDeviceInfo2.devicename + ".zip";
                                }
                                else
                                {
                                    filename = "log.zip";
                                }
                                FeedbackTask feedbackTask = new FeedbackTask(filename, CommonUtils.zipLogcat(input));
                                feedbackTask.run();

                                // time is now the part of the 700 ms still left. Example: an
                                // upload taking 200 ms leaves 500, so dismissal is delayed 500 ms.
                                time = time - System.currentTimeMillis();
                                // An upload of 900 ms leaves -200, which is clamped to 1 so the
                                // dismissal runs almost at once.
                                if (time <= 0)
                                {
                                    time = 1;
                                }

                                // Dismissal is posted through the handler so it happens on the
                                // handler's thread rather than the executor. It is skipped when
                                // the view is already gone.
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (isViewDestroyed())
                                        {
                                            return;
                                        }
                                        if (feedbackDialog != null)
                                        {
                                            feedbackDialog.dismissAllowingStateLoss();
                                            feedbackDialog = null;
                                        }
                                    }
                                }, time);
                            }
                        });

                        // The busy dialog is created on the calling thread right after the task is
                        // submitted. Storing it in feedbackDialog lets the delayed runnable
                        // dismiss it.
                        BusyDialogFragment busyDialog = new BusyDialogFragment();
                        busyDialog.setMessage(appContext.getString(R.string.feed_problem));
                        busyDialog.showDialog(getFragmentManager());
                        feedbackDialog = busyDialog;
                    }

                    @Override
                    public String validate(String input)
                    {
                        // Returning a message marks the input as invalid and supplies the text to
                        // show. Returning null accepts it.
                        if (StringUtils.isEmpty(input))
                        {
                            return appContext.getString(R.string.tip_description_cannot_be_empty);
                        }
                        return null;
                    }
                });

                bigEditDialogFragment.showDialog(getFragmentManager());

            }
        });

        // 关于
        View btnAbout = view.findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SystemInfoFragment systemInfoFragment = new SystemInfoFragment();
                getMainController().pushFragment(systemInfoFragment);
            }
        });


        // 背光
        View brightnessButton = view.findViewById(R.id.btn_brightness);
        brightnessButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the saved screen wake-lock setting. Enabling acquires
                // appContext.mWakeLock. Disabling releases it only if it is held, because
                // releasing an unheld wake lock throws. The new value is saved after the label is
                // updated.
                boolean enabled = !settings.isScreenWakeLock();
                PowerManager.WakeLock wakeLock = appContext.mWakeLock;

                if (enabled)
                {
                    wakeLock.acquire();
                }
                else
                {
                    if (wakeLock.isHeld())
                    {
                        appContext.mWakeLock.release();
                    }
                }

                setBrightnessText(enabled);

                settings.setScreenWakeLock(enabled);
            }
        });
        brightnessButton.setOnTouchListener(new TouchFeedbackListener());
        // The label starts from the saved setting, independent of whether the lock is currently
        // held.
        setBrightnessText(settings.isScreenWakeLock());

        // spdif切换

        spdifOptions.clear();
        // Order here is the order of the choice dialog rows, and the selected index reads the
        // matching SpdifFreq constant.
        spdifOptions.add(new OptionItem("192KHz", SpdifFreq.FREQ_192KHz));
        spdifOptions.add(new OptionItem("96KHz", SpdifFreq.FREQ_96KHz));
        spdifOptions.add(new OptionItem("48KHz", SpdifFreq.FREQ_48KHz));

        View spdifButton = view.findViewById(R.id.btn_spdif);
        // The field copy lets setVolumeRegulateText enable or disable this button later.
        this.spdifButton = spdifButton;
        spdifButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // setVolumeRegulateText turns this button off in volume mode 3. This check ignores
                // taps while the view reports itself disabled.
                if (!view.isEnabled())
                {
                    return;
                }

                List<String> infoList = new ArrayList<String>();
                for (OptionItem item : spdifOptions)
                {
                    infoList.add(item.label);
                }

                SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
                singleChoiceDialog.setInfoList(infoList);
                singleChoiceDialog.setListener(new SingleChoiceDialog.ChoiceListener()
                {
                    @Override
                    public void onChoiceSelected(int index)
                    {
                        // Maps the chosen row to its SpdifFreq constant. The label and spdifFreq
                        // change only after setForcedFrequency succeeds.
                        final int freq = spdifOptions.get(index).intValue;

                        setSpdifFreq(freq);

                    }
                });
                singleChoiceDialog.showDialog(getFragmentManager());
            }
        });
        spdifButton.setOnTouchListener(new TouchFeedbackListener());

        // The spdif row is shown, and its current frequency fetched, only for devices with spdif
        // outside off-car mode. Otherwise the button stays as laid out.
        if (appContext.isDeviceHasSpdif() && !appContext.mInOffCarMode)
        {
            spdifButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_spdif).setVisibility(View.VISIBLE);

            MpdCommonRequest.getSpdifFreq(null, new ResponseCallback<SpdifFreq>()
            {
                @Override
                public void onSuccess(SpdifFreq result)
                {
                    int freq = result.freq;

                    // Rows set to an unrecognised frequency leave the label as it was, since
                    // setSpdifText handles only the three options.
                    setSpdifText(freq);

                    spdifFreq = freq;
                }

                @Override
                public void onError(int failureCode, String message)
                {

                }
            });
        }

        // 音量调节
        if (appContext.isDeviceHasSystemVolumeRegulate() && appContext.isDeviceHasMultiSystemVolumeRegulate())
        {
            volumeOptions.clear();
            if (appContext.isDeviceHasDop())
            {
                volumeOptions.add(new OptionItem(appContext.getString(R.string.spdif_source_output), 0));
                volumeOptions.add(new OptionItem(appContext.getString(R.string.spdif_pcm_output), 1));
                volumeOptions.add(new OptionItem(appContext.getString(R.string
                        .digital_audio_volume) + appContext.getString(R.string.adjustable), 2));
                volumeOptions.add(new OptionItem(appContext.getString(R.string.spdif_close), 3));
            }
            else
            {
                volumeOptions.add(new OptionItem(appContext.getString(R.string.off_2), SystemVolumeRegulate.OFF));
                volumeOptions.add(new OptionItem(appContext.getString(R.string
                        .digital_audio_volume) + appContext.getString(R.string.max), SystemVolumeRegulate.VOLUME_MAX));
                volumeOptions.add(new OptionItem(appContext.getString(R.string
                        .digital_audio_volume) + appContext.getString(R.string.adjustable), SystemVolumeRegulate.VOLUME_ADJUSTABLE));
            }
        }

        View systemVolumeButton = view.findViewById(R.id.btn_system_volume_regulate);

        systemVolumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Multi-mode devices get a choice dialog over volumeOptions. Other devices toggle
                // between OFF and VOLUME_MAX, and only the switch to OFF asks for confirmation.
                if (appContext.isDeviceHasMultiSystemVolumeRegulate())
                {
                    List<String> infoList = new ArrayList<String>();
                    for (OptionItem item : volumeOptions)
                    {
                        infoList.add(item.label);
                    }
                    SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
                    singleChoiceDialog.setInfoList(infoList);
                    singleChoiceDialog.setListener(new SingleChoiceDialog.ChoiceListener()
                    {
                        @Override
                        public void onChoiceSelected(int index)
                        {
                            // A switch to mode 0 from 1, 2 or 3 needs confirmation, and so does a
                            // switch to mode 1 from 2 or 3. Anything else applies at once.
                            // Example: current 2 and choice 1 opens the dialog, while current 0
                            // and choice 1 calls setVolumeMode directly.
                            final int mode = volumeOptions.get(index).intValue;
                            // 切换到模式0或1时需要确认
                            if (((volumeMode == 2) ||
                                    (volumeMode == 1) ||
                                    (volumeMode == 3)) &&
                                    (mode == 0))
                            {
                                confirmVolumeModeChange(mode);
                            }
                            else if (((volumeMode == 2) ||
                                    (volumeMode == 3)) &&
                                    (mode == 1))
                            {
                                confirmVolumeModeChange(mode);
                            }
                            else
                            {
                                setVolumeMode(mode);
                            }
                        }
                    });
                    singleChoiceDialog.showDialog(getFragmentManager());
                }
                else
                {
                    if (volumeMode != SystemVolumeRegulate.OFF)
                    {
                        confirmVolumeModeChange(SystemVolumeRegulate.OFF);
                    }
                    else
                    {
                        setVolumeMode(SystemVolumeRegulate.VOLUME_MAX);
                    }
                }
            }
        });
        systemVolumeButton.setOnTouchListener(new TouchFeedbackListener());

        // Shows the row and reads the current mode only when the device supports volume regulation
        // and off-car mode is not set. Only a valid reply changes volumeMode and the label.
        if (appContext.isDeviceHasSystemVolumeRegulate() && !appContext.mInOffCarMode)
        {
            systemVolumeButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_system_volume_regulate).setVisibility(View.VISIBLE);

            MpdCommonRequest.getVolumeRegulateEnable(null, new ResponseCallback<SystemVolumeRegulate>()
            {
                @Override
                public void onSuccess(final SystemVolumeRegulate result)
                {
                    if (isViewDestroyed())
                    {
                        return;
                    }

                    if (result.isValid())
                    {
                        volumeMode = result.mode;
                        setVolumeRegulateText(volumeMode);
                    }
                }

                @Override
                public void onError(int failureCode, String message)
                {

                }
            });
        }


        // 功放开关
        View powerAmplifierButton = view.findViewById(R.id.btn_power_amplifier);
        powerAmplifierButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The field and label change before the request is sent and are not rolled back on
                // error. On success, devices flagged with the circle mode bug restart playback
                // through replayPlaylist.
                amplifierOn = !amplifierOn;
                setPowerAmplifierText(amplifierOn);

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("isOn", amplifierOn);
                MpdCommonRequest.setPowerAmplifier(data, new ResponseCallback<MpdResponse>()
                {
                    @Override
                    public void onSuccess(MpdResponse result)
                    {
                        if (appContext.isDeviceHasCircleModeBug())
                        {
                            replayPlaylist();
                        }
                    }

                    @Override
                    public void onError(int failureCode, String message)
                    {

                    }
                });
            }
        });
        powerAmplifierButton.setOnTouchListener(new TouchFeedbackListener());

        // The row is shown and its state fetched only for devices with an amplifier outside
        // off-car mode. A valid reply overwrites the locally assumed true.
        if (appContext.isDeviceHasAmplifier() && !appContext.mInOffCarMode)
        {
            powerAmplifierButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_power_amplifier).setVisibility(View.VISIBLE);

            MpdCommonRequest.getPowerAmplifier(null, new ResponseCallback<PowerAmplifier>()
            {
                @Override
                public void onSuccess(PowerAmplifier result)
                {
                    if (isViewDestroyed())
                    {
                        return;
                    }

                    PowerAmplifier powerAmplifier = result;

                    AppLog.debug("SettingsFragment", "getPowerAmplifier=" + result);
                    AppLog.debug("SettingsFragment", "powerAmplifier.isValid()=" + powerAmplifier.isValid());

                    if (powerAmplifier.isValid())
                    {
                        amplifierOn = powerAmplifier.isOn;
                        setPowerAmplifierText(amplifierOn);
                    }
                }

                @Override
                public void onError(int failureCode, String message)
                {

                }
            });
        }

        // 设置循环模式
        View deviceCircleModeParent = view.findViewById(R.id.parent_device_circle_mode);
        // The circle mode row becomes visible only when the device supports it and off-car mode is
        // not set. Its button opens the sub-fragment either way.
        if (appContext.isDeviceHasCircleMode() && !appContext.mInOffCarMode)
        {
            deviceCircleModeParent.setVisibility(View.VISIBLE);
        }
        View deviceCircleModeButton = view.findViewById(R.id.btn_device_circle_mode);
        deviceCircleModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DeviceCircleModeFragment deviceCircleModeFragment = new DeviceCircleModeFragment();
                getMainController().pushFragment(deviceCircleModeFragment);
            }
        });

        // 屏幕方向
        orientationOptions.clear();
        orientationOptions.add(new OptionItem(appContext.getString(R.string.sensor), "sensor"));
        orientationOptions.add(new OptionItem(appContext.getString(R.string.landscape), "landscape"));
        orientationOptions.add(new OptionItem(appContext.getString(R.string.portrait), "portrait"));

        View screenOrientationButton = view.findViewById(R.id.btn_screen_orientation);
        screenOrientationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                List<String> infoList = new ArrayList<String>();
                for (OptionItem item : orientationOptions)
                {
                    infoList.add(item.label);
                }

                SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
                singleChoiceDialog.setInfoList(infoList);
                singleChoiceDialog.setListener(new SingleChoiceDialog.ChoiceListener()
                {
                    @Override
                    public void onChoiceSelected(int index)
                    {
                        // Updates the label, saves the chosen code, and applies it to the current
                        // activity at once.
                        setOrientationText(index);

                        settings.setScreenOrientation(orientationOptions.get(index).stringValue);
                        String screenOrientation = orientationOptions.get(index).stringValue;
                        CommonUtils.setOrientation(getActivity(), screenOrientation);
                    }
                });
                singleChoiceDialog.showDialog(getFragmentManager());
            }
        });
        screenOrientationButton.setOnTouchListener(new TouchFeedbackListener());
        screenOrientationButton.setVisibility(View.VISIBLE);

        // Finds the index of the saved orientation code. If nothing matches, orientationIndex
        // stays -1, setOrientationText ignores it, and the label keeps its layout text.
        String screenOrientation = settings.getScreenOrientation();
        int orientationIndex = -1;
        for (int i = 0; i < orientationOptions.size(); ++i)
        {
            if (StringUtils.isEqual(orientationOptions.get(i).stringValue, screenOrientation))
            {
                orientationIndex = i;
                break;
            }
        }
        setOrientationText(orientationIndex);


        // 语言

        languageOptions.clear();
        // Each enabled language adds one entry, so the dialog shows only what GlobalConfig allows.
        // The auto entry, when present, comes first.
        if (GlobalConfig.autoLanguageEnabled)
        {
            languageOptions.add(new OptionItem(appContext.getString(R.string.language_auto), "auto"));
        }
        if (GlobalConfig.chineseEnabled)
        {
            languageOptions.add(new OptionItem(appContext.getString(R.string.language_chinese), "zh_CN"));
        }
        if (GlobalConfig.englishEnabled)
        {
            languageOptions.add(new OptionItem(appContext.getString(R.string.language_english), "en_EN"));
        }
        if (GlobalConfig.thaiEnabled)
        {
            languageOptions.add(new OptionItem(appContext.getString(R.string.language_thai), "th_TH"));
        }
        if (GlobalConfig.koreaEnabled)
        {
            languageOptions.add(new OptionItem(appContext.getString(R.string.language_korea), "ko_KR"));
        }

        View languageButton = view.findViewById(R.id.btn_language);
        languageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                List<String> infoList = new ArrayList<String>();
                for (OptionItem item : languageOptions)
                {
                    infoList.add(item.label);
                }

                SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
                singleChoiceDialog.setInfoList(infoList);
                singleChoiceDialog.setListener(new SingleChoiceDialog.ChoiceListener()
                {
                    @Override
                    public void onChoiceSelected(int index)
                    {
                        // The string code of the chosen row, such as zh_CN or auto, is handed to
                        // setLanguage.
                        String language = languageOptions.get(index).stringValue;
                        setLanguage(language);
                    }
                });
                singleChoiceDialog.showDialog(getFragmentManager());
            }
        });
        languageButton.setOnTouchListener(new TouchFeedbackListener());

        // The label is filled only when the language row is enabled. Otherwise languageStatus is
        // never written.
        if (GlobalConfig.languageEnabled)
        {
            languageButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_language).setVisibility(View.VISIBLE);

            setLanguageText(settings.getLanguage());
        }

        // 是否交换前一曲、后一曲按键
        if (appContext.isDeviceHasCanSwapNextKey() && !appContext.mInOffCarMode)
        {
            // The status view is looked up only here, which is why the swap-key text setters are
            // used only within this feature.
            swapNextKeyStatus = (TextView) view.findViewById(R.id.text_swap_next_key);
            View swapNextKeyButton = view.findViewById(R.id.btn_swap_next_key);
            swapNextKeyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flips the flag, updates the label and sends the new value without waiting. A
                    // failed send leaves the label showing the new value.
                    swapNextKey = !swapNextKey;

                    setSwapNextKeyText(swapNextKey);
                    sendSwapNextKey();
                }
            });
            swapNextKeyButton.setOnTouchListener(new TouchFeedbackListener());
            swapNextKeyButton.setVisibility(View.VISIBLE);
            // Reads the device value after the listener is set up, so a reply that arrives later
            // overwrites the default of false.
            fetchSwapNextKey();

            view.findViewById(R.id.divider_swap_next_key).setVisibility(View.VISIBLE);
        }

        // 播放全部
        if (appContext.isDeviceHasPlayAllOptions() && !appContext.mInOffCarMode)
        {
            playAllStatus = (TextView) view.findViewById(R.id.text_playall);
            View playAllButton2 = view.findViewById(R.id.btn_playall);
            playAllButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The value lives in GlobalConfig rather than a field, so idleListener and
                    // other screens read the same flag. It is flipped before being sent to the
                    // device.
                    GlobalConfig.playAllEnabled = !GlobalConfig.playAllEnabled;

                    setPlayAllText(GlobalConfig.playAllEnabled);
                    sendPlayAllEnable();
                }
            });
            playAllButton2.setOnTouchListener(new TouchFeedbackListener());
            playAllButton2.setVisibility(View.VISIBLE);

            setPlayAllText(GlobalConfig.playAllEnabled);

            view.findViewById(R.id.divider_playall).setVisibility(View.VISIBLE);
        }

        // 高级设置，隐藏
        if (GlobalConfig.advancedSettingsEnabled)
        {
            view.findViewById(R.id.parent_hidden_advanced).setVisibility(View.VISIBLE);

            // 清除蓝牙配对

            View clearBluetoothButton = view.findViewById(R.id.btn_clear_bluetooth_pairing);
            clearBluetoothButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Shows a success toast or logs the failure code. Both callbacks return early
                    // once the view is destroyed.
                    DeviceClient.clearBluetooth(null, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(final DeviceResultInfo result)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.toast(appContext.getString(R.string.success));
                        }

                        @Override
                        public void onFailure(final int failureCode, final String message)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.printErrorMessage("SettingsFragment", "清除蓝牙配对出错", failureCode, message);
                        }
                    });
                }
            });
            View clearBluetoothParent = view.findViewById(R.id.parent_clear_bluetooth_pairing);
            // The clear-Bluetooth row is made visible only for devices with Bluetooth.
            if (appContext.isDeviceHasBluetooth())
            {
                clearBluetoothParent.setVisibility(View.VISIBLE);
            }



            // eq

            View eqButton = view.findViewById(R.id.btn_eq_function);
            eqButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The new state is applied locally first and sent as the enable flag. Both
                    // callbacks are empty, so a failure leaves the local state as set.
                    eqEnabled = !eqEnabled;

                    setEqText(eqEnabled);

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("enable", eqEnabled);
                    DeviceClient.setEqEnabled(data, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(DeviceResultInfo result)
                        {
                        }

                        @Override
                        public void onFailure(int failureCode, String message)
                        {

                        }
                    });
                }
            });
            eqButton.setOnTouchListener(new TouchFeedbackListener());

            // The EQ state is fetched outside off-car mode even when the button stays hidden,
            // because visibility also depends on isDeviceShowEqSwitchButton.
            if (!appContext.mInOffCarMode)
            {
                if (appContext.isDeviceShowEqSwitchButton())
                {
                    eqButton.setVisibility(View.VISIBLE);
                }

                DeviceClient.getEqEnableStatus(null, new DeviceCallback<DeviceEqEnableStatus>()
                {
                    @Override
                    public void onSuccess(final DeviceEqEnableStatus result)
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }

                        DeviceEqEnableStatus eqEnable = result;

                        AppLog.debug("SettingsFragment", "getEqEnable=" + result);
                        AppLog.debug("SettingsFragment", "EqEnable.isValid()=" + eqEnable.isValid());

                        if (eqEnable.isValid())
                        {
                            eqEnabled = eqEnable.enabled;
                            setEqText(eqEnabled);
                        }
                    }

                    @Override
                    public void onFailure(int failureCode, String message)
                    {

                    }
                });
            }

            // 清除网络设置

            View defaultDeviceNetworkButton = view.findViewById(R.id.btn_clear_network_settings);
            defaultDeviceNetworkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // On success it shows a toast and, 1500 ms later, restarts the connection
                    // flow. The view is checked again at that point because it can be destroyed
                    // during the delay.
                    DeviceClient.sendCommandC(null, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(final DeviceResultInfo result)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.toast(appContext.getString(R.string.success));

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (isViewDestroyed())
                                    {
                                        return;
                                    }

                                    restartAfterNetworkReset();
                                }
                            }, 1500);
                        }

                        @Override
                        public void onFailure(final int failureCode, final String message)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.printErrorMessage("SettingsFragment", "清除设备网络配置出错", failureCode, message);
                        }
                    });
                }
            });

            // 恢复出厂设置
            View defaultButton = view.findViewById(R.id.btn_restore_factory_settings);
            defaultButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Uses the same success path as clearing network settings: a toast, then
                    // restartAfterNetworkReset after 1500 ms if the view still exists.
                    DeviceClient.sendCommandOne(null, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(final DeviceResultInfo result)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.toast(appContext.getString(R.string.success));

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (isViewDestroyed())
                                    {
                                        return;
                                    }

                                    restartAfterNetworkReset();
                                }
                            }, 1500);
                        }

                        @Override
                        public void onFailure(final int failureCode, final String message)
                        {
                            if (isViewDestroyed())
                            {
                                return;
                            }

                            appContext.printErrorMessage("SettingsFragment", "恢复出厂设置出错", failureCode, message);
                        }
                    });
                }
            });

            // usb自动播放

            final View usbAutoplayButton = view.findViewById(R.id.btn_usb_autoplay);

            usbAutoplayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flips the value locally and sends it as the enable flag. Both callbacks are
                    // empty.
                    usbAutoplayEnabled = !usbAutoplayEnabled;

                    setUsbAutoplayText(usbAutoplayEnabled);

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("enable", usbAutoplayEnabled);
                    DeviceClient.setUsbAutoplay(data, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(DeviceResultInfo result)
                        {
                        }

                        @Override
                        public void onFailure(int failureCode, String message)
                        {
                        }
                    });
                }
            });
            usbAutoplayButton.setOnTouchListener(new TouchFeedbackListener());

            // The USB autoplay row and its divider are shown, and the current state fetched, only
            // for devices that report USB autoplay.
            if (appContext.isDeviceHasUsbAutoplay())
            {
                usbAutoplayButton.setVisibility(View.VISIBLE);

                view.findViewById(R.id.divider_usb_autoplay).setVisibility(View.VISIBLE);

                DeviceClient.getUsbAutoplayStatus(null, new DeviceCallback<DeviceUsbAutoplayStatus>()
                {
                    @Override
                    public void onSuccess(final DeviceUsbAutoplayStatus result)
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }

                        DeviceUsbAutoplayStatus usbAutoplay = result;

                        AppLog.debug("SettingsFragment", "getUsbAutoplay=" + result);
                        AppLog.debug("SettingsFragment", "usbAutoplay.isValid()=" + usbAutoplay.isValid());

                        if (usbAutoplay.isValid())
                        {
                            usbAutoplayEnabled = usbAutoplay.enabled;
                            setUsbAutoplayText(usbAutoplayEnabled);
                        }
                    }

                    @Override
                    public void onFailure(int failureCode, String message)
                    {

                    }
                });
            }

            // 保存和恢复播放状态

            final View saveMpdStatusButton = view.findViewById(R.id.btn_save_mpd_status);

            saveMpdStatusButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flips the value locally and sends it as the enable flag. Both callbacks are
                    // empty.
                    saveMpdEnabled = !saveMpdEnabled;

                    setSaveMpdText(saveMpdEnabled);

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("enable", saveMpdEnabled);
                    DeviceClient.setSaveMpdPlayStatus(data, new DeviceCallback<DeviceResultInfo>()
                    {
                        @Override
                        public void onSuccess(DeviceResultInfo result)
                        {
                        }

                        @Override
                        public void onFailure(int failureCode, String message)
                        {
                        }
                    });
                }
            });
            saveMpdStatusButton.setOnTouchListener(new TouchFeedbackListener());

            // The save-play-status row is shown, and the current state fetched, only for devices
            // that support it.
            if (appContext.isDeviceHasSaveMpdPlayStatus())
            {
                saveMpdStatusButton.setVisibility(View.VISIBLE);

                view.findViewById(R.id.divider_save_mpd_status).setVisibility(View.VISIBLE);

                DeviceClient.getSaveMpdPlayStatus(null, new DeviceCallback<DeviceSaveMpdPlayStatus>()
                {
                    @Override
                    public void onSuccess(final DeviceSaveMpdPlayStatus result)
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }

                        DeviceSaveMpdPlayStatus saveMpdPlayStatus = result;

                        AppLog.debug("SettingsFragment", "getSaveMpdPlayStatus=" + result);
                        AppLog.debug("SettingsFragment", "SaveMpdPlayStatus.isValid()=" + saveMpdPlayStatus.isValid());

                        if (saveMpdPlayStatus.isValid())
                        {
                            saveMpdEnabled = saveMpdPlayStatus.enabled;
                            setSaveMpdText(saveMpdEnabled);
                        }
                    }

                    @Override
                    public void onFailure(int failureCode, String message)
                    {

                    }
                });
            }
        }
    }

    /**
     * Finishes the hosting activity, then sends the DeviceNetworkConfig broadcast and reloads the
     * app language. It then opens ServerMessageActivity with a delay extra of 700. startActivity
     * is called on the fragment after finish, so it relies on the fragment still being attached.
     */
    public void restartAfterNetworkReset()
    {
        getActivity().finish();

        Intent intent = new Intent("com.minelix.ams501.DeviceNetworkConfig");
        appContext.mLocalBroadcastManager.sendBroadcast(intent);

        appContext.initLanguage(); // 刷新语言

        Intent serverMessageIntent = new Intent();
        serverMessageIntent.putExtra("delay", 700);
        serverMessageIntent.setClass(getContext(), ServerMessageActivity.class);
        startActivity(serverMessageIntent);
    }

    // 重置mpd连接，若正在播放则暂停后重新播放
    public void replayPlaylist()
    {
        // Waits for one status event after resetting the MPD client. If that status says playing,
        // it sends pause and then play. Only one replay can run at a time.
        if (replaying)
        {
            AppLog.debug("SettingsFragment", "already in replay process");
            return;
        }
        replaying = true;

        mpdStatusListener = new MpdStatusManager.StatusListener()
        {
            // Removes this listener and clears the field, so the listener reacts to at most one
            // event.
            public void releaseListener()
            {
                appContext.mMpdStatusManager.removeStatusListener(mpdStatusListener);
                mpdStatusListener = null;
            }

            @Override
            public void onStatusChanged(Status status)
            {
                // Released before anything else, so statuses after this one do not start another
                // pause and play.
                releaseListener();

                // A null status ends the replay without sending any command.
                if (status == null)
                {
                    replaying = false;
                    return;
                }

                if (status.state == Status.PlayState.MPD_STATE_PLAY)
                {
                    // 暂停一下，再播放
                    MpdCommonRequest.pause(null, new ResponseCallback<MpdResponse>()
                    {
                        @Override
                        public void onSuccess(MpdResponse result)
                        {
                            // play is sent only after pause succeeds. Each callback clears
                            // replaying so later taps can start a new replay.
                            MpdCommonRequest.play(null, new ResponseCallback<MpdResponse>()
                            {
                                @Override
                                public void onSuccess(MpdResponse result)
                                {
                                    replaying = false;
                                }

                                @Override
                                public void onError(int failureCode, String message)
                                {
                                    replaying = false;
                                }
                            });
                        }

                        @Override
                        public void onError(int failureCode, String message)
                        {
                            replaying = false;
                        }
                    });
                }
                else
                {
                    replaying = false;
                }

            }

            // Both a new poll starting and a poll error end the replay without sending commands
            // and release the listener.
            @Override
            public void onPollStart()
            {
                replaying = false;

                releaseListener();
            }

            @Override
            public void onPollError()
            {
                replaying = false;

                releaseListener();
            }
        };
        // The listener is added before resetClient so the status that follows the reset reaches
        // it.
        appContext.mMpdStatusManager.addStatusListener(mpdStatusListener);
        appContext.mMpdStatusManager.resetClient();
    }

    public boolean initialized;

    /**
     * Shows an OK/Cancel dialog. OK applies the mode through setVolumeMode unless the view is
     * gone. Cancel leaves volumeMode and the label unchanged.
     */
    public void confirmVolumeModeChange(final int mode)
    {
        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.setShowOk(true);
        dialog.setShowCancel(true);
        dialog.setButtonListener(new InfoDialogFragment.ButtonListener()
        {
            @Override
            public void onOk()
            {
                if (isViewDestroyed())
                {
                    return;
                }

                setVolumeMode(mode);
            }

            @Override
            public void onCancel()
            {

            }
        });
        // The title is the regulation-switch warning, prefixed with a newline and followed by a
        // full-width exclamation mark.
        dialog.setTitle("\n" + appContext.getString(R.string.tips_switch_regulate) + "！");
        dialog.showDialog(getFragmentManager());
    }

    public void fetchSwapNextKey()
    {
        // Only a valid reply changes the flag. Any nonzero swap value counts as swapped, so both 1
        // and 2 give true.
        DeviceClient.getCanSwapNextKey(null, new DeviceCallback<DeviceCanSwapNextKey>()
        {
            @Override
            public void onSuccess(final DeviceCanSwapNextKey result)
            {
                if (result.isValid())
                {
                    swapNextKey = result.swap != 0;
                    setSwapNextKeyText(swapNextKey);
                }
            }

            @Override
            public void onFailure(int failureCode, String message)
            {
            }
        });
    }

    public void sendSwapNextKey()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // Sends the flag as an int, 1 when swapped and 0 otherwise, matching how fetchSwapNextKey
        // reads it.
        data.put("swap", swapNextKey ? 1 : 0);
        DeviceClient.setCanSwapNextKey(data, new DeviceCallback<DeviceResultInfo>()
        {
            @Override
            public void onSuccess(DeviceResultInfo result)
            {

            }

            @Override
            public void onFailure(int failureCode, String message)
            {

            }
        });
    }

    /**
     * Writes the on or off string resource. It is called both on tap and with the saved setting at
     * startup.
     */
    public void setBrightnessText(boolean enable)
    {
        int id = enable ? R.string.on : R.string.off;
        brightnessStatus.setText(id);
    }

    public void setSwapNextKeyText(boolean enable)
    {
        int id = enable ? R.string.on : R.string.off;
        swapNextKeyStatus.setText(id);
    }

    public void setLanguageText(String language)
    {
        // Finds the option whose code equals the given language. A code not in languageOptions,
        // such as one disabled in GlobalConfig, leaves index at -1, and the English label is
        // shown.
        int index = -1;
        for (int i = 0; i < languageOptions.size(); ++i)
        {
            if (StringUtils.isEqual(languageOptions.get(i).stringValue, language))
            {
                index = i;
                break;
            }
        }
        languageStatus.setText((index == -1) ? appContext.getString
                (R.string.language_english) : languageOptions.get(index).label);
    }

    /**
     * Frequencies other than the three listed leave the current text in place.
     */
    public void setSpdifText(int freq)
    {
        if (freq == SpdifFreq.FREQ_192KHz)
        {
            spdifStatus.setText("192KHz");
        }
        else if (freq == SpdifFreq.FREQ_96KHz)
        {
            spdifStatus.setText("96KHz");
        }
        else if (freq == SpdifFreq.FREQ_48KHz)
        {
            spdifStatus.setText("48KHz");
        }
    }

    public void setVolumeRegulateText(int mode)
    {
        // Multi-mode devices show the label of the matching volumeOptions entry, or unknown when
        // none matches. Example: mode 2 on a DoP device shows the adjustable digital volume label.
        // Devices without multi mode show off only for OFF and on for any other value.
        if (appContext.isDeviceHasMultiSystemVolumeRegulate())
        {
            int index = -1;
            for (int i = 0; i < volumeOptions.size(); ++i)
            {
                if (mode == volumeOptions.get(i).intValue)
                {
                    index = i;
                    break;
                }
            }
            systemVolumeStatus.setText((index == -1) ? appContext.getString(R.string.unknown) : volumeOptions.get(index)
                    .label);

            // 模式3时禁用spdif按钮并隐藏spdif状态
            if (mode == 3)
            {
                TouchFeedbackListener.setViewEnabled(spdifButton, false);
                spdifStatus.setVisibility(View.GONE);
            }
            else
            {
                TouchFeedbackListener.setViewEnabled(spdifButton, true);
                spdifStatus.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            int id = (mode == SystemVolumeRegulate.OFF) ? R.string.off : R.string.on;
            systemVolumeStatus.setText(appContext.getString(id));
        }
    }

    public void setPowerAmplifierText(boolean enable)
    {
        powerAmplifierStatus.setText((enable) ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
    }


    public void setEqText(boolean enable)
    {
        eqStatus.setText((enable) ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
    }


    public void setUsbAutoplayText(boolean enable)
    {
        usbAutoplayStatus.setText((enable) ? appContext.getString(R.string.on) : appContext.getString(R.string.off));
    }


    public void setSaveMpdText(boolean enable)
    {
        saveMpdStatus.setText((enable) ? appContext.getString(R.string.on) : appContext.getString(R
                .string.off));
    }


    /**
     * Out-of-range indexes, including -1 from a failed lookup, leave the label unchanged.
     */
    public void setOrientationText(int index)
    {
        if (index >= 0 && index < orientationOptions.size())
        {
            screenOrientationStatus.setText(orientationOptions.get(index).label);
        }
    }

    public void setLanguage(String language)
    {
        // Updates the label, saves the code, and has the hosting activity refresh its language.
        // The cast assumes the host is a SettingsActivity.
        AppLog.debug("SettingsFragment", "setLanguage=" + language);

        setLanguageText(language);
        settings.setLanguage(language);
        ((SettingsActivity) (getActivity())).refreshLanguage();

        // The setting keeps auto, but the device is sent the phone's current locale in
        // Locale.toString form, such as en_US.
        if (language.compareTo("auto") == 0)
        {
            language = Locale.getDefault().toString();
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("language", language);
        // The language actually sent is carried in the callback as its value.
        DeviceClient.setLanguage(data, new DeviceDataCallback<DeviceResultInfo>(language)
        {
            @Override
            public void onSuccess(DeviceResultInfo result)
            {
                String sentLanguage = (String) value;
            }

            @Override
            public void onFailure(int failureCode, String message)
            {
            }
        });
    }

    /**
     * Unlike the other toggles, the label and spdifFreq change only after success. The boxed freq
     * travels in the DataCallback so onSuccess uses the value that was sent.
     */
    public void setSpdifFreq(int freq)
    {

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("freq", freq);
        MpdCommonRequest.setForcedFrequency(data, new DataCallback<MpdResponse>((Integer) freq)
        {
            @Override
            public void onSuccess(MpdResponse result)
            {
                int freq = (Integer) value;

                setSpdifText(freq);

                spdifFreq = freq;
            }

            @Override
            public void onError(int failureCode, String message)
            {

            }
        });
    }

    public void sendPlayAllEnable()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("enable", GlobalConfig.playAllEnabled);
        // The request carries the current GlobalConfig.playAllEnabled. Both callbacks are empty.
        DeviceClient.setPlayAll(data, new DeviceCallback<DeviceResultInfo>()
        {
            @Override
            public void onSuccess(DeviceResultInfo result)
            {

            }

            @Override
            public void onFailure(int failureCode, String message)
            {

            }
        });
    }

    public void setPlayAllText(boolean playAll)
    {
        if (playAllStatus == null)
        {
            return;
        }

        int id = playAll ? R.string.on : R.string.off;
        playAllStatus.setText(id);
    }

    /**
     * volumeMode and the label, including the spdif button state for mode 3, change before the
     * request is sent and are not restored if it fails.
     */
    public void setVolumeMode(final int mode)
    {
        volumeMode = mode;

        setVolumeRegulateText(mode);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mode", mode);
        MpdCommonRequest.setVolumeRegulateEnable(data, new ResponseCallback<MpdResponse>()
        {
            @Override
            public void onSuccess(MpdResponse result)
            {

            }

            @Override
            public void onError(int failureCode, String message)
            {

            }
        });
    }

    /**
     * Set in initViews. setVolumeRegulateText reads it when the mode is reported or changed.
     */
    public View spdifButton;

    /**
     * Each TYPE_MediaConfigChanged entry in the list posts a refresh of the play-all label 100 ms
     * later. The label is read from GlobalConfig, so it shows the value in place when the runnable
     * runs. Other entry types are ignored.
     */
    public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener()
    {
        @Override
        public void onIdleInfo(DeviceIdleInfoList infoList)
        {
            DeviceIdleInfo.UPGRADE upgradeResult = DeviceIdleInfo.UPGRADE.none;
            for (DeviceIdleInfo info : infoList.mIdleList)
            {
                switch (info.type)
                {
                    case TYPE_MediaConfigChanged:
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setPlayAllText(GlobalConfig.playAllEnabled);
                            }
                        }, 100);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    };
}
