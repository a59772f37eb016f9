/*
 * Base activity that ties a screen to a remote device and turns device events into modal dialogs
 * for lost connection, power-off, firmware upgrade, DSP mode switching and app restart. In
 * onCreate it registers listeners with the ping manager in appContext. A lost connection stops the
 * four polling managers and offers a reconnect. startReconnect shows a busy dialog and runs
 * WifiConnectThread, which restores the Wi-Fi or phone-hotspot link, then sends UDP discovery
 * queries by broadcast and multicast until a reply carries the MAC of the last connected device.
 * The thread writes the device and phone addresses into appContext and reports back only through
 * uiHandler posts, which clear reconnecting and wifiConnectThread and then either restart the
 * checks or show the loss dialog again. The paused, destroyed and active flags are shared by the
 * UI and worker threads: they make dialogs wait while paused and make each step give up once the
 * activity is gone.
 */
package com.minelix.ams501;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.minelix.ams501.fragment.BusyDialogFragment;
import com.minelix.ams501.fragment.ForceWaitingDialogFragment;
import com.minelix.ams501.fragment.InfoDialogFragment;
import com.minelix.ams501.fragment.PhoneHostpotDialogFragment;
import com.minelix.ams501.fragment.UpgradingDeviceDialogFragment;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.DevicePingWatcher;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.util.BcsParser;
import com.minelix.dms500.AppContext;

import com.minelix.library.util.DialogDismissListener;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.net.NetworkUtils;
import api.DeviceClient;
import com.minelix.library.util.ValueRunnable;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses get the dialog handling and can override the public hooks onReconnected,
 * onBeforeExit, handlePairMode, handleFactoryReset and handlePowerDown. paused, destroyed,
 * appContext, settings and fragmentManager are not declared here, so they come from
 * BaseSimpleSupportFragmentActivity; they are read on both the UI thread and the worker thread.
 */
public abstract class MediaBaseActivity extends BaseSimpleSupportFragmentActivity {
    /**
     * Built in onCreate as an IdleInfoHandler, but only when appContext already holds a device
     * address and off-car mode is off; otherwise it stays null.
     */
    public DeviceIdleWatcher.IdleListener idleListener;
    /**
     * Holds the single loss-of-connection dialog while it is on screen, and its dismiss listener
     * sets it back to null. While it is non-null, showLossConnectDialog only refreshes the
     * existing dialog and never stacks a second one.
     */
    public InfoDialogFragment lossConnectDialog;
    /**
     * Added to mBcsPingManager in onCreate and removed in onDestroy with the same reference; it
     * stays null when onCreate returned early.
     */
    public DevicePingWatcher.PingListener pingListener;
    public InfoDialogFragment poweredOffDialog;
    /**
     * Same single-instance rule as lossConnectDialog: the dismiss listener resets it to null, and
     * the null check in showRestartDialog prevents duplicates.
     */
    public InfoDialogFragment restartDialog;
    /**
     * Guards startReconnect so that only one WifiConnectThread runs at a time. It is set on the UI
     * thread in startReconnect and cleared only by the UI runnables the thread posts on failure or
     * success.
     */
    public boolean reconnecting = false;
    /**
     * The latest reconnect thread, set in startReconnect and nulled together with reconnecting
     * when the thread reports its outcome.
     */
    public WifiConnectThread wifiConnectThread = null;
    public WifiManager wifiManager = null;
    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the activity, which is the main thread. The worker thread uses it so that all dialog and
     * state changes run on the UI thread.
     */
    public Handler uiHandler = new Handler();
    public BusyDialogFragment busyDialog = null;
    /**
     * Set true by startReconnect before the thread starts and false in onDestroy.
     * WifiConnectThread checks it around each slow step and between sends, so destroying the
     * activity stops discovery within about one socket timeout. The posted UI runnables also
     * return early when it is false.
     */
    public boolean active = false;
    /**
     * Gates the extra logging of sends, reply addresses and the final exception in
     * WifiConnectThread.
     */
    public boolean debugEnabled = false;
    /**
     * Holds a ForceWaitingDialogFragment; the assignment in showDspModeDialog shows it is a
     * BusyDialogFragment subtype. It is null while no DSP-mode dialog is up.
     */
    public BusyDialogFragment forceWaitingDialog = null;
    public UpgradingDeviceDialogFragment upgradingDialog = null;
    /**
     * Added in onCreate next to pingListener and removed in onDestroy. The ping manager's recovery
     * callback is the only place in this class that calls the onReconnected hook.
     */
    public DevicePingWatcher.PingResetListener pingRecoveredListener = new DevicePingWatcher.PingResetListener() {
        @Override
        public void onRecovered() {
            MediaBaseActivity.this.onReconnected();
        }
    };

    /**
     * dismissAllowingStateLoss lets this run even after onSaveInstanceState, for example when an
     * idle event arrives while the activity is in the background. The field is cleared at once,
     * without waiting for the dismiss listener, so a show call right after it builds a new dialog.
     */
    public void dismissForceWaitingDialog() {
        BusyDialogFragment busyDialogFragment = this.forceWaitingDialog;
        if (busyDialogFragment != null) {
            busyDialogFragment.dismissAllowingStateLoss();
            this.forceWaitingDialog = null;
        }
    }

    /**
     * Called for every upgrade outcome except busy. When no upgrading dialog is up it just
     * returns, so repeated normal or newest reports change nothing.
     */
    public void dismissUpgradingDialog() {
        DialogFragment dialogFragment = this.upgradingDialog;
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            this.upgradingDialog = null;
        }
    }

    /**
     * Does nothing while a reconnect is already running. active must be true before start(),
     * because run() returns at once when it is false. The busy dialog is shown first, so it is on
     * screen even if the thread fails fast and posts reportReconnectFailed.
     */
    public void startReconnect() {
        if (!this.reconnecting) {
            this.reconnecting = true;
            showReconnectingDialog();
            this.active = true;
            WifiConnectThread wifiConnectThread = new WifiConnectThread();
            this.wifiConnectThread = wifiConnectThread;
            wifiConnectThread.start();
        }
    }

    /**
     * Empty hook for subclasses, invoked through pingRecoveredListener when the ping manager
     * reports that the link is back.
     */
    public void onReconnected() {
    }

    /**
     * Empty hook for subclasses, called by the restart dialog's OK button just before finish().
     */
    public void onBeforeExit() {
    }

    /**
     * Shows an OK-only dialog after the device reports a finished upgrade; the null check keeps a
     * second ok report from opening another one. OK runs onBeforeExit, finishes this activity,
     * sends the in-process LossConnect broadcast, re-applies the language, and then starts
     * ServerMessageActivity with an int extra named delay set to 700.
     */
    public void showRestartDialog() {
        if (this.restartDialog == null) {
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            this.restartDialog = infoDialogFragment;
            infoDialogFragment.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.restartDialog = null;
                }
            });
            this.restartDialog.setShowOk(true);
            this.restartDialog.setShowCancel(false);
            this.restartDialog.setButtonListener(new InfoDialogFragment.ButtonListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    MediaBaseActivity.this.onBeforeExit();
                    MediaBaseActivity.this.finish();
                    Intent intent = new Intent("com.minelix.ams501.LossConnect");
                    MediaBaseActivity.this.appContext.mLocalBroadcastManager.sendBroadcast(intent);
                    MediaBaseActivity.this.appContext.initLanguage();
                    Intent intent2 = new Intent();
                    intent2.putExtra("delay", 700);
                    intent2.setClass(MediaBaseActivity.this, ServerMessageActivity.class);
                    MediaBaseActivity.this.startActivity(intent2);
                }
            });
            // The title starts with a newline, the same way the upgrading dialog's title does.
            this.restartDialog.setTitle("\n" + this.appContext.getString(R.string.need_restart_application));
            this.restartDialog.showDialog(this.fragmentManager);
        }
    }

    /**
     * Stops all four pollers held by appContext. It is called when pings fail or reset and when
     * the device reports a finished upgrade.
     */
    public void stopDeviceChecks() {
        this.appContext.mBcsPingManager.stop();
        this.appContext.mBcsIdleManager.stop();
        this.appContext.mMpdStatusManager.stop();
        this.appContext.mMpdIdleManager.stop();
    }

    /**
     * Restarts the four pollers, passing 1500 to each. It is called after a successful reconnect
     * and after a failed upgrade.
     */
    public void startDeviceChecks() {
        this.appContext.mBcsPingManager.startDelayed(1500);
        this.appContext.mBcsIdleManager.startDelayed(1500);
        this.appContext.mMpdStatusManager.startPolling(1500);
        this.appContext.mMpdIdleManager.startDelayed(1500);
    }

    /**
     * Sends the in-process LossConnect broadcast first, then opens WaitForConnectToDeviceActivity
     * on top; this activity itself is not finished here.
     */
    public void gotoWaitForConnect() {
        this.appContext.mLocalBroadcastManager.sendBroadcast(new Intent("com.minelix.ams501.LossConnect"));
        Intent intent = new Intent();
        intent.setClass(this, WaitForConnectToDeviceActivity.class);
        startActivity(intent);
    }

    /**
     * Skipped entirely while paused, with no retry, unlike the power-off and loss dialogs. When a
     * busy dialog already exists, only its message is replaced.
     */
    public void showReconnectingDialog() {
        if (!this.paused) {
            if (this.busyDialog == null) {
                BusyDialogFragment busyDialogFragment = new BusyDialogFragment();
                this.busyDialog = busyDialogFragment;
                busyDialogFragment.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        MediaBaseActivity.this.busyDialog = null;
                    }
                });
                this.busyDialog.showDialog(this.fragmentManager);
            }
            this.busyDialog.setMessage(this.appContext.getString(R.string.reconnecting_to_device) + "...");
        }
    }

    /**
     * While paused it re-posts itself every 1000 ms and stops only when destroyed. For example, a
     * pause of 3.5 s gives four deferred calls, and the fourth, after onResume, shows the dialog.
     * Several calls while paused start separate chains, but the null check below still yields a
     * single dialog.
     */
    public void showPoweredOffDialog() {
        if (this.paused) {
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MediaBaseActivity.this.destroyed) {
                        return;
                    }
                    MediaBaseActivity.this.showPoweredOffDialog();
                }
            }, 1000L);
            return;
        }
        if (this.poweredOffDialog == null) {
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            this.poweredOffDialog = infoDialogFragment;
            infoDialogFragment.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.poweredOffDialog = null;
                }
            });
            this.poweredOffDialog.setShowOk(true);
            this.poweredOffDialog.setShowCancel(false);
            this.poweredOffDialog.setButtonListener(new InfoDialogFragment.ButtonListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    MediaBaseActivity.this.appContext.mLocalBroadcastManager.sendBroadcast(new Intent("com.minelix.ams501.LossConnect"));
                }
            });
            // Not cancelable, so the dialog offers only its OK button, whose handler sends
            // LossConnect.
            this.poweredOffDialog.setCancelable(false);
            this.poweredOffDialog.showDialog(this.fragmentManager);
        }
        // Title and content are set on every call, including when the dialog already existed.
        this.poweredOffDialog.setTitle(this.appContext.getString(R.string.device_is_powered_off));
        this.poweredOffDialog.setContent(this.appContext.getString(R.string.application_will_be_closed));
    }

    /**
     * Ignored while paused, with no retry. A new dialog gets scheduleDismiss(5000) before it is
     * shown, and a later dspswitchmode=false event closes it through dismissForceWaitingDialog.
     */
    public void showDspModeDialog() {
        if (this.paused) {
            return;
        }
        if (this.forceWaitingDialog == null) {
            ForceWaitingDialogFragment forceWaitingDialogFragment = new ForceWaitingDialogFragment();
            this.forceWaitingDialog = forceWaitingDialogFragment;
            forceWaitingDialogFragment.scheduleDismiss(5000);
            this.forceWaitingDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.forceWaitingDialog = null;
                }
            });
            this.forceWaitingDialog.showDialog(this.fragmentManager);
        }
        this.forceWaitingDialog.setMessage(this.appContext.getString(R.string.setting_dsp_mode));
    }

    /**
     * Returns at once unless mIsNeedShowLossConnectDialog is set; the ping handlers set it before
     * calling here, and a successful reconnect clears it. While paused it retries every 1000 ms,
     * like showPoweredOffDialog. OK and the 7000 timeout both call startReconnect, and Cancel
     * finishes the activity. reportReconnectFailed calls this method again, so a failed attempt
     * brings the dialog back and its timeout starts another attempt. This repeats until Cancel or
     * success.
     */
    public void showLossConnectDialog() {
        if (!this.appContext.mIsNeedShowLossConnectDialog) {
            return;
        }
        if (this.paused) {
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MediaBaseActivity.this.destroyed) {
                        return;
                    }
                    MediaBaseActivity.this.showLossConnectDialog();
                }
            }, 1000L);
            return;
        }
        InfoDialogFragment infoDialogFragment = this.lossConnectDialog;
        if (infoDialogFragment == null) {
            InfoDialogFragment infoDialogFragment2 = new InfoDialogFragment();
            this.lossConnectDialog = infoDialogFragment2;
            infoDialogFragment2.setShowOk(true);
            this.lossConnectDialog.setShowCancel(true);
            this.lossConnectDialog.setCancelable(false);
            this.lossConnectDialog.setShowTimeout(true);
            this.lossConnectDialog.setTimeout(7000);
            this.lossConnectDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.lossConnectDialog = null;
                }
            });
            this.lossConnectDialog.setButtonListener(new InfoDialogFragment.ButtonListener() {
                @Override
                public void onCancel() {
                    MediaBaseActivity.this.finish();
                }

                @Override
                public void onOk() {
                    MediaBaseActivity.this.startReconnect();
                }
            });
            this.lossConnectDialog.setTimeoutListener(new InfoDialogFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.startReconnect();
                }
            });
            this.lossConnectDialog.showDialog(this.fragmentManager);
        } else {
            // An existing dialog only gets setTimeout(7000) again plus the refreshed texts below,
            // so repeated calls while it is up add no dialogs.
            infoDialogFragment.setTimeout(7000);
        }
        this.lossConnectDialog.setTitle(this.appContext.getString(R.string.device_loss_connect));
        this.lossConnectDialog.setContent(this.appContext.getString(R.string.whether_to_reconnect));
    }

    /**
     * Returns when paused, or when mAllowShowUpgradeDeviceDialog is false after logging the flag.
     * Repeated busy reports only reset the title of the one dialog.
     */
    public void showUpgradingDialog() {
        if (this.paused) {
            return;
        }
        AppLog.debug("MediaBaseActivity", "mAppContext.mAllowShowUpgradeDeviceDialog=" + this.appContext.mAllowShowUpgradeDeviceDialog);
        if (!this.appContext.mAllowShowUpgradeDeviceDialog) {
            return;
        }
        if (this.upgradingDialog == null) {
            UpgradingDeviceDialogFragment upgradingDeviceDialogFragment = new UpgradingDeviceDialogFragment();
            this.upgradingDialog = upgradingDeviceDialogFragment;
            upgradingDeviceDialogFragment.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    MediaBaseActivity.this.upgradingDialog = null;
                }
            });
            // Not cancelable; it closes through dismissUpgradingDialog when the device reports ok,
            // failed, normal or newest.
            this.upgradingDialog.setCancelable(false);
            this.upgradingDialog.showDialog(this.fragmentManager);
        }
        this.upgradingDialog.setTitle("\n" + this.appContext.getString(R.string.device_is_in_upgrading) + "\n" + this.appContext.getString(R.string.do_not_power_off));
    }

    /**
     * WifiManager is taken from the application context under the "wifi" service name, which is
     * Context.WIFI_SERVICE.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        AppContext appContext = this.appContext;
        // Listeners are set up only when a device address is known. With no address, or in off-car
        // mode, nothing is registered and pingListener and idleListener stay null.
        if (appContext.mAddrDevice != null) {
            if (appContext.mInOffCarMode) {
                return;
            }
            this.pingListener = new PingEventHandler(this);
            this.appContext.mBcsPingManager.addPingListener(this.pingListener);
            this.appContext.mBcsPingManager.addResetListener(this.pingRecoveredListener);
            this.idleListener = new IdleInfoHandler(this);
        }
    }

    /**
     * A static nested class holding a WeakReference, so the app-wide ping manager that keeps it
     * does not keep the activity reachable, and each callback returns if the activity is gone.
     * onReset and onFailed do the same three steps. The flag must be set before
     * showLossConnectDialog, which returns early without it.
     */
    public static class PingEventHandler implements DevicePingWatcher.PingListener {
        public WeakReference<MediaBaseActivity> activityRef;

        public PingEventHandler(MediaBaseActivity mediaBaseActivity) {
            this.activityRef = new WeakReference<>(mediaBaseActivity);
        }

        @Override
        public void onResult(DeviceResultInfo deviceResultInfo) {
            MediaBaseActivity mediaBaseActivity = this.activityRef.get();
        }

        @Override
        public void onReset() {
            MediaBaseActivity mediaBaseActivity = this.activityRef.get();
            if (mediaBaseActivity == null) {
                return;
            }
            mediaBaseActivity.appContext.mIsNeedShowLossConnectDialog = true;
            mediaBaseActivity.stopDeviceChecks();
            mediaBaseActivity.showLossConnectDialog();
        }

        @Override
        public void onFailed() {
            MediaBaseActivity mediaBaseActivity = this.activityRef.get();
            if (mediaBaseActivity == null) {
                return;
            }
            mediaBaseActivity.appContext.mIsNeedShowLossConnectDialog = true;
            mediaBaseActivity.stopDeviceChecks();
            mediaBaseActivity.showLossConnectDialog();
        }
    }

    /**
     * Holds the activity through a weak reference, like PingEventHandler. The window check below
     * compares against the id that onResume stores in appContext.
     */
    public static class IdleInfoHandler implements DeviceIdleWatcher.IdleListener {
        public WeakReference<MediaBaseActivity> activityRef;

        public IdleInfoHandler(MediaBaseActivity mediaBaseActivity) {
            this.activityRef = new WeakReference<>(mediaBaseActivity);
        }

        @Override
        public void onIdleInfo(DeviceIdleInfoList deviceIdleInfoList) {
            MediaBaseActivity mediaBaseActivity = this.activityRef.get();
            if (mediaBaseActivity == null) {
                return;
            }
            // Only the activity currently in front reacts to device events
            if (mediaBaseActivity.getWindowId() != mediaBaseActivity.appContext.mCurrentActivateWindowId) {
                return;
            }
            DeviceIdleInfo.UPGRADE upgrade = DeviceIdleInfo.UPGRADE.none;
            // Each entry in mIdleList is handled in order, so one list can trigger several
            // actions. For example, [PowerDown, Upgrade busy] closes connections and shows the
            // power-off dialog, then shows the upgrading dialog. Types not tested here are
            // skipped.
            Iterator<DeviceIdleInfo> it = deviceIdleInfoList.mIdleList.iterator();
            while (it.hasNext()) {
                DeviceIdleInfo idleInfo = it.next();
                DeviceIdleInfo.TYPE type = idleInfo.type;
                if (type == DeviceIdleInfo.TYPE.TYPE_PowerDown) {
                    mediaBaseActivity.handlePowerDown();
                } else if (type == DeviceIdleInfo.TYPE.TYPE_PairMode) {
                    mediaBaseActivity.handlePairMode();
                } else if (type == DeviceIdleInfo.TYPE.TYPE_FactoryReset) {
                    mediaBaseActivity.handleFactoryReset();
                } else if (type == DeviceIdleInfo.TYPE.TYPE_Upgrade) {
                    // Upgrade outcomes: busy shows the dialog; ok closes it, stops the pollers and
                    // asks for an app restart; failed closes it and restarts the pollers; normal
                    // and newest only close it; any other value does nothing.
                    DeviceIdleInfo.UPGRADE upgrade2 = idleInfo.upgrade;
                    if (upgrade2 == DeviceIdleInfo.UPGRADE.busy) {
                        mediaBaseActivity.showUpgradingDialog();
                    } else if (upgrade2 == DeviceIdleInfo.UPGRADE.ok) {
                        mediaBaseActivity.dismissUpgradingDialog();
                        mediaBaseActivity.stopDeviceChecks();
                        mediaBaseActivity.showRestartDialog();
                    } else if (upgrade2 == DeviceIdleInfo.UPGRADE.failed) {
                        mediaBaseActivity.dismissUpgradingDialog();
                        mediaBaseActivity.startDeviceChecks();
                    } else if (upgrade2 == DeviceIdleInfo.UPGRADE.normal || upgrade2 == DeviceIdleInfo.UPGRADE.newest) {
                        mediaBaseActivity.dismissUpgradingDialog();
                    }
                } else if (type == DeviceIdleInfo.TYPE.TYPE_DspSwitchMode) {
                    // A true dspswitchmode opens or refreshes the DSP-mode wait dialog; false
                    // closes it.
                    if (idleInfo.dspswitchmode) {
                        mediaBaseActivity.showDspModeDialog();
                    } else {
                        mediaBaseActivity.dismissForceWaitingDialog();
                    }
                }
            }
        }
    }

    /**
     * Pair mode and factory reset both send the user to WaitForConnectToDeviceActivity; subclasses
     * may override either one.
     */
    public void handlePairMode() {
        gotoWaitForConnect();
    }

    public void handleFactoryReset() {
        gotoWaitForConnect();
    }

    /**
     * Tears down connections and the remembered device Wi-Fi configuration through appContext,
     * then shows the power-off dialog, whose OK sends LossConnect.
     */
    public void handlePowerDown() {
        this.appContext.MainLeaveCloseConnections();
        this.appContext.removeRemeberedDeviceWifiConfig();
        showPoweredOffDialog();
    }

    /**
     * Removes both ping listeners using the same references added in onCreate. It then clears
     * active, which stops a running WifiConnectThread at its next check and makes its pending UI
     * posts return without touching dialogs.
     */
    @Override
    public void onDestroy() {
        AppLog.debug("MediaBaseActivity", "onDestroy");
        super.onDestroy();
        this.appContext.mBcsPingManager.removePingListener(this.pingListener);
        this.appContext.mBcsPingManager.removeResetListener(this.pingRecoveredListener);
        this.active = false;
    }

    /**
     * paused makes the dialog methods defer or skip their work. The shared wake lock is released
     * only when the screen-wake-lock setting is on, and the isHeld check keeps release from being
     * called on a lock that is not held.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        if (this.settings.isScreenWakeLock()) {
            if (this.appContext.mWakeLock.isHeld()) {
                this.appContext.mWakeLock.release();
            }
        }
    }

    /**
     * Stores this window's id so IdleInfoHandler acts only for the resumed activity, and clears
     * paused so deferred dialogs can show. It also gives an app-wide manager this activity's
     * fragment manager and stateChecker, and reacquires the wake lock when the setting asks for it
     * and the lock is not already held.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.appContext.setCurrentActivateWindowId(getWindowId());
        this.paused = false;
        this.appContext.mWeixinUnfinishedOrderCheckManager.setFragmentManager(getSupportFragmentManager());
        this.appContext.mWeixinUnfinishedOrderCheckManager.setView(this.stateChecker);
        if (this.settings.isScreenWakeLock()) {
            if (!this.appContext.mWakeLock.isHeld()) {
                this.appContext.mWakeLock.acquire();
            }
        }
    }

    /**
     * Same pattern as the other dismiss methods. The worker thread's UI posts call it when a
     * reconnect ends either way.
     */
    public void dismissBusyDialog() {
        BusyDialogFragment busyDialogFragment = this.busyDialog;
        if (busyDialogFragment != null) {
            busyDialogFragment.dismissAllowingStateLoss();
            this.busyDialog = null;
        }
    }

    // Parses a device's discovery answer into a DeviceInfo2
    public class DeviceInfoParser extends BcsParser {
        /**
         * Each parser starts with a fresh DeviceInfo2, and parseDiscoveryResponse creates a new
         * parser per reply, so fields from one reply never carry into another.
         */
        public DeviceInfo2 deviceInfo = new DeviceInfo2();

        /**
         * Called by BcsParser with key/value pairs; it returns DeviceInfo2.parse's answer
         * unchanged.
         */
        @Override
        public boolean checkPair(String key, String value) {
            return deviceInfo.parse(key, value);
        }
    }

    // Restores the network link and finds the last connected device again on the local network
    public class WifiConnectThread extends Thread {
        /**
         * Time of the last startScan. canRetry reads scan results only after more than 3000 ms
         * have passed since then.
         */
        public long lastScanTime = 0L;
        /**
         * Set by the helper's onConnected and read right after helper.start() returns; if it is
         * false at that point, the attempt ends with reportReconnectFailed.
         */
        public boolean wifiNameMatched = false;
        /**
         * Result of the latest scan check in canRetry. When it is true, onTimeout, onFailed and
         * onNameMismatch call connectWifi again; when false, they only log.
         */
        public boolean targetWifiFound = false;
        /**
         * Set only through hotspotOpenedCallback, which runs on the UI thread via uiHandler, and
         * polled by the worker's hotspot wait loop.
         */
        public boolean hotspotOpened = false;
        /**
         * Written on the UI thread by the hotspot dialog's onCancel and read by the worker's wait
         * loop; volatile makes that write visible to the loop.
         */
        public volatile boolean hotspotCancelled = false;
        public Runnable hotspotOpenedCallback = new Runnable() {
            @Override
            public void run() {
                WifiConnectThread.this.hotspotOpened = true;
            }
        };

        /**
         * Keeps each received packet together with the byte array it was read into, so replies can
         * be parsed after the receive loop ends. Every receive allocates its own 1024-byte array,
         * so entries never share storage.
         */
        public class ReceivedPacket {
            public byte[] buffer;
            public DatagramPacket packet;

            public ReceivedPacket(DatagramPacket packet, byte[] buffer) {
                this.packet = packet;
                this.buffer = buffer;
            }
        }

        /**
         * Interruption and other exceptions are swallowed. An interrupt ends the sleep early but
         * does not stop the thread; stopping relies on the active flag.
         */
        public void sleepQuietly(int millis) {
            try {
                Thread.sleep(millis);
            } catch (Exception unused) {
            }
        }

        /**
         * Writes ssid, password and security into the app-wide mMyWifiConnectManager and returns
         * connectToHotspot's result. Each call overwrites whatever the manager held before.
         */
        public boolean connectWifi(String ssid, String password, String security) {
            MediaBaseActivity.this.appContext.mMyWifiConnectManager.setSsid(ssid);
            MediaBaseActivity.this.appContext.mMyWifiConnectManager.setPassword(password);
            MediaBaseActivity.this.appContext.mMyWifiConnectManager.setSecurity(security);
            return MediaBaseActivity.this.appContext.mMyWifiConnectManager.connectToHotspot();
        }

        /**
         * Posts to the UI thread, where the runnable returns if the activity is destroyed or
         * inactive. Otherwise it closes the busy dialog and reopens the loss dialog, and only then
         * clears wifiConnectThread and reconnecting, so that dialog's OK or timeout can start a
         * new attempt.
         */
        public void reportReconnectFailed() {
            MediaBaseActivity.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MediaBaseActivity.this.destroyed) {
                        return;
                    }
                    MediaBaseActivity activity = MediaBaseActivity.this;
                    if (!activity.active) {
                        return;
                    }
                    activity.dismissBusyDialog();
                    MediaBaseActivity.this.showLossConnectDialog();
                    activity.wifiConnectThread = null;
                    activity.reconnecting = false;
                }
            });
        }

        /**
         * In direct mode the target is the fixed AppContext.DEFAULT_QueryIpAddr whatever the local
         * address, and a failed lookup gives null. Otherwise NetworkUtils computes the broadcast
         * address for that local address. Callers treat null as a reason to move to the next
         * interface.
         */
        public InetAddress resolveBroadcastAddress(InetAddress inetAddress, boolean directToDevice) {
            InetAddress target = null;
            if (directToDevice) {
                try {
                    target = InetAddress.getByName(AppContext.DEFAULT_QueryIpAddr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                target = NetworkUtils.getBroadcastAddress(inetAddress);
            }
            return target;
        }

        /**
         * Returns true only for a reply that parses OK and whose macaddr equals the non-empty MAC
         * stored for the last connected device. In that case it also rewrites the device address,
         * query IP and DeviceInfo2 in appContext and repoints the MPD and device clients. Any
         * exception while scanning or decoding is swallowed, and the parser's result field alone
         * then decides.
         */
        public boolean parseDiscoveryResponse(byte[] reply, DatagramPacket packet) {
            if (MediaBaseActivity.this.debugEnabled) {
                AppLog.info("MulticastSocket", "get SOCKET_IP=" + packet.getAddress());
            }
            InetAddress address = packet.getAddress();
            DeviceInfoParser deviceInfoParser = new DeviceInfoParser();
            int length = 0;
            try {
                // The answer ends at the first zero byte or newline
                while (length < 1024 && reply[length] != 0 && reply[length] != 10) {
                    length++;
                }
                // length counts the bytes before the terminator: for 'a','b',10,... it is 2, and a
                // reply with neither terminator byte uses the whole 1024.
                AppLog.info("MediaBaseActivity", "receive=" + new String(reply, 0, length, "UTF-8"));
                deviceInfoParser.parse(new String(reply, 0, length, "UTF-8"));
            } catch (Exception unused) {
            }
            if (deviceInfoParser.result == BcsParser.PARSER_RESULT.OK) {
                DeviceInfo2 deviceInfo2 = deviceInfoParser.deviceInfo;
                DeviceInfo2 previousDeviceInfo = MediaBaseActivity.this.appContext.mDeviceInfo2;
                AppLog.info("MediaBaseActivity", "find device mac=" + deviceInfo2.macaddr);
                String lastMac = MediaBaseActivity.this.settings.getLastConnectDeviceMac();
                AppLog.info("MediaBaseActivity", "LastConnectDeviceMac=" + lastMac);
                AppLog.info("MediaBaseActivity", "isEqual=" + StringUtils.isEqual(lastMac, deviceInfo2.macaddr));
                // An empty stored MAC never matches, so discovery cannot succeed without a
                // previously connected device.
                if (!StringUtils.isEmpty(lastMac) && StringUtils.isEqual(lastMac, deviceInfo2.macaddr)) {
                    AppLog.info("MediaBaseActivity", "find match ip=" + address);
                    AppContext appContext = MediaBaseActivity.this.appContext;
                    appContext.mAddrDevice = address;
                    appContext.mQueryIpAddr = address.getHostAddress();
                    appContext.mDeviceInfo2 = deviceInfo2;
                    // mAddrDevice was just set from the packet address, so in practice only
                    // off-car mode skips repointing the MPD client at mMpdPort and the device
                    // client at mQueryPort.
                    if (appContext.mAddrDevice != null && !appContext.mInOffCarMode) {
                        MpdCommonRequest.getInstance().setIpPort(MediaBaseActivity.this.appContext.mAddrDevice.getHostAddress(), AppContext.mMpdPort);
                        DeviceClient.getInstance().setServer(MediaBaseActivity.this.appContext.mAddrDevice.getHostAddress(), AppContext.mQueryPort);
                    }
                    return true;
                }
            } else {
                AppLog.info("MediaBaseActivity", "find other ip=" + address);
            }
            return false;
        }

        /**
         * Runs in phases, each abandoned once active turns false. First it restores Wi-Fi for
         * types 1 and 2 or the phone hotspot for type 3; any other type skips both. Then it waits
         * for a usable local IPv4 address and runs up to 60 discovery rounds. Failure and success
         * reach the UI through reportReconnectFailed or the runnable posted at the end.
         */
        @Override
        public void run() {
            try {
                MainApplication application = (MainApplication) MediaBaseActivity.this.getApplication();
                int connectDeviceType = MediaBaseActivity.this.appContext.mConnectDeviceType;
                boolean viaRouter = connectDeviceType == 2;
                boolean viaPhoneHotspot = connectDeviceType == 3;
                boolean directToDevice = connectDeviceType == 1;
                if (!MediaBaseActivity.this.active) {
                    return;
                }
                // Bounds the address wait below. With no local IPv4 address, each pass sleeps 1000
                // ms, so 30 passes give up after about 30 s.
                int maxCount = 30;
                if (viaRouter || directToDevice) {
                    // After turning Wi-Fi on, the thread waits 2000 ms and checks active again
                    // before going on.
                    if (!MediaBaseActivity.this.wifiManager.isWifiEnabled()) {
                        AppLog.debug("MediaBaseActivity", "wifi not enabled,enable wifi here");
                        MediaBaseActivity.this.wifiManager.setWifiEnabled(true);
                        sleepQuietly(2000);
                        if (!MediaBaseActivity.this.active) {
                            return;
                        }
                    }
                    // The SSID may or may not be reported with surrounding quotes
                    if (MediaBaseActivity.this.wifiManager.getConnectionInfo() == null
                            || !(StringUtils.isEqual(MediaBaseActivity.this.appContext.mStrWifiName,
                                    MediaBaseActivity.this.wifiManager.getConnectionInfo().getSSID())
                            || StringUtils.isEqual("\"" + MediaBaseActivity.this.appContext.mStrWifiName + "\"",
                                    MediaBaseActivity.this.wifiManager.getConnectionInfo().getSSID())
                            || StringUtils.isEqual(MediaBaseActivity.this.appContext.mStrWifiName,
                                    "\"" + MediaBaseActivity.this.wifiManager.getConnectionInfo().getSSID() + "\""))) {
                        AppLog.debug("MediaBaseActivity",
                                "wifi been switched,connect wifi to " + MediaBaseActivity.this.appContext.mStrWifiName);
                        // The result of connectWifi only changes the log line: both branches wait
                        // 1500 ms and go on, and the scan check below decides.
                        AppContext appContext = MediaBaseActivity.this.appContext;
                        if (connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType)) {
                            sleepQuietly(1500);
                            if (!MediaBaseActivity.this.active) {
                                return;
                            }
                        } else {
                            AppLog.debug("MediaBaseActivity", "connot connect to last wifi");
                            sleepQuietly(1500);
                            if (!MediaBaseActivity.this.active) {
                                return;
                            }
                        }
                    }
                    // Starts a fresh scan and resets both flags so results from a previous pass
                    // cannot count. The helper is tied to the activity lifecycle and given the
                    // current paused state before its callbacks are set.
                    MediaBaseActivity.this.wifiManager.startScan();
                    lastScanTime = System.currentTimeMillis();
                    targetWifiFound = false;
                    wifiNameMatched = false;
                    WifiConnectHelper helper = new WifiConnectHelper(MediaBaseActivity.this);
                    helper.bindLifecycle(MediaBaseActivity.this.getLifecycle(), MediaBaseActivity.this.paused);
                    helper.setTargetWifiName(MediaBaseActivity.this.appContext.mStrWifiName);
                    helper.setCallback(new WifiConnectHelper.WifiConnectCallback() {
                        @Override
                        public boolean isActive() {
                            // Lets the helper stop once the activity is destroyed or active is
                            // cleared.
                            return !MediaBaseActivity.this.destroyed && MediaBaseActivity.this.active;
                        }

                        @Override
                        public void onStateReport(int code, String message) {
                        }

                        // Timeout, failure and name mismatch all retry connectWifi, but only when
                        // the last scan check saw the target SSID.
                        @Override
                        public void onTimeout() {
                            if (WifiConnectThread.this.targetWifiFound) {
                                AppContext appContext = MediaBaseActivity.this.appContext;
                                WifiConnectThread.this.connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                            } else {
                                AppLog.debug("MediaBaseActivity", "not found wifi");
                            }
                        }

                        @Override
                        public void onConnected() {
                            AppLog.info("MediaBaseActivity", "wifi name match");
                            WifiConnectThread.this.wifiNameMatched = true;
                        }

                        @Override
                        public void onFailed() {
                            if (WifiConnectThread.this.targetWifiFound) {
                                AppContext appContext = MediaBaseActivity.this.appContext;
                                WifiConnectThread.this.connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                            } else {
                                AppLog.debug("MediaBaseActivity", "not found wifi");
                            }
                        }

                        @Override
                        public void onNameMismatch() {
                            if (WifiConnectThread.this.targetWifiFound) {
                                AppContext appContext = MediaBaseActivity.this.appContext;
                                WifiConnectThread.this.connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                            } else {
                                AppLog.debug("MediaBaseActivity", "not found wifi");
                            }
                        }

                        @Override
                        public boolean canRetry() {
                            // Within 3000 ms of the last scan it answers true without looking.
                            // After that, null or empty results also answer true. Results without
                            // the SSID, quoted or bare, report failure and answer false. Results
                            // with it start a new scan, reset lastScanTime and answer true. For
                            // example, with a scan at t=0, a call at t=2000 answers true, and a
                            // call at t=3500 with a list lacking the SSID ends the attempt.
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis > WifiConnectThread.this.lastScanTime + 3000L) {
                                List<ScanResult> scanResults = MediaBaseActivity.this.wifiManager.getScanResults();
                                if (scanResults != null && scanResults.size() > 0) {
                                    WifiConnectThread.this.targetWifiFound = false;
                                    for (ScanResult result : scanResults) {
                                        if (("\"" + MediaBaseActivity.this.appContext.mStrWifiName + "\"").equals(result.SSID)
                                                || MediaBaseActivity.this.appContext.mStrWifiName.equals(result.SSID)) {
                                            WifiConnectThread.this.targetWifiFound = true;
                                            AppLog.debug("MediaBaseActivity", "wifi connection match");
                                            break;
                                        }
                                    }
                                    if (!WifiConnectThread.this.targetWifiFound) {
                                        AppLog.info("MediaBaseActivity",
                                                "target wifi not exist,SSID=" + MediaBaseActivity.this.appContext.mStrWifiName);
                                        WifiConnectThread.this.reportReconnectFailed();
                                        return false;
                                    }
                                    MediaBaseActivity.this.wifiManager.startScan();
                                    WifiConnectThread.this.lastScanTime = System.currentTimeMillis();
                                    AppLog.debug("MediaBaseActivity", "wifi scan");
                                    return true;
                                }
                            }
                            return true;
                        }
                    });
                    // wifiNameMatched is read as soon as start() returns; if it is still false,
                    // the attempt ends here.
                    helper.start();
                    if (!wifiNameMatched) {
                        reportReconnectFailed();
                        return;
                    }
                }
                // For type 3 with the hotspot off, Wi-Fi is turned off first. On the SDK level
                // AppContext reports for Android 7.1 or later, a stored hotspot name and password
                // that isHotspotMatching rejects lead to switching the hotspot off, recording
                // mTimeOperateAp and asking the user through PhoneHostpotDialogFragment; a match
                // only posts hotspotOpenedCallback. Older versions switch the hotspot on directly
                // and wait 1500 ms.
                if (viaPhoneHotspot) {
                    if (!application.isHotspotEnabled()) {
                        if (MediaBaseActivity.this.wifiManager.isWifiEnabled()) {
                            MediaBaseActivity.this.wifiManager.setWifiEnabled(false);
                        }
                        if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_1_SdkVersionNumber()) {
                            if (!PhoneHostpotDialogFragment.isHotspotMatching(MediaBaseActivity.this.settings.getLocalHotspotName(),
                                    MediaBaseActivity.this.settings.getLocalHotspotPassword())) {
                                application.setHotspotEnabled(false, application.getApConfiguration());
                                MediaBaseActivity.this.appContext.mTimeOperateAp = System.currentTimeMillis();
                                // The user has to open the hotspot by hand; wait until the dialog reports it
                                MediaBaseActivity.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhoneHostpotDialogFragment fragment = new PhoneHostpotDialogFragment();
                                        fragment.setListener(new PhoneHostpotDialogFragment.HotspotListener() {
                                            @Override
                                            public void onCancel() {
                                                WifiConnectThread.this.hotspotCancelled = true;
                                            }

                                            @Override
                                            public void onHotspotOpened() {
                                                // Goes through uiHandler so that hotspotOpened is
                                                // written on the UI thread, the same as the callback
                                                // posted in the matching case.
                                                MediaBaseActivity.this.uiHandler.post(WifiConnectThread.this.hotspotOpenedCallback);
                                            }
                                        });
                                        fragment.showDialog(MediaBaseActivity.this.fragmentManager);
                                    }
                                });
                                // Polls every second. This wait ends through onOpened, the
                                // dialog's onCancel, or `active` becoming false.
                                while (!hotspotOpened && !hotspotCancelled && MediaBaseActivity.this.active) {
                                    AppLog.debug("MediaBaseActivity", "wait for phone hotspot opened");
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Cancelling without the hotspot opening ends the attempt. If the
                                // loop ended because active went false, the code falls through and
                                // the next active check stops it.
                                if (hotspotCancelled && !hotspotOpened) {
                                    reportReconnectFailed();
                                    return;
                                }
                            } else {
                                MediaBaseActivity.this.uiHandler.post(hotspotOpenedCallback);
                            }
                        } else {
                            application.setHotspotEnabled(true, application.getApConfiguration());
                            MediaBaseActivity.this.appContext.mTimeOperateAp = System.currentTimeMillis();
                            sleepQuietly(1500);
                        }
                    } else if (PhoneHostpotDialogFragment.isHotspotMatching(MediaBaseActivity.this.settings.getLocalHotspotName(),
                            MediaBaseActivity.this.settings.getLocalHotspotPassword()) && MediaBaseActivity.this.wifiManager.isWifiEnabled()) {
                        // When the hotspot is already on and the stored configuration matches,
                        // Wi-Fi is turned off if it is enabled.
                        MediaBaseActivity.this.wifiManager.setWifiEnabled(false);
                    }
                }
                // Waits until some local interface yields a non-null target. The address found is
                // only tested for null, because the discovery rounds below resolve targets again
                // per interface.
                InetAddress broadcastAddress = null;
                while (maxCount > 0) {
                    maxCount--;
                    if (!MediaBaseActivity.this.active) {
                        break;
                    }
                    List<InetAddress> localAddresses = NetworkUtils.getLocalIpv4Addresses();
                    AppLog.info("MediaBaseActivity", "maxCount = " + maxCount);
                    if (localAddresses.size() == 0) {
                        sleepQuietly(1000);
                        continue;
                    }
                    for (InetAddress localAddress : localAddresses) {
                        AppLog.info("MediaBaseActivity", "addr = " + localAddress);
                        if (localAddress == null) {
                            continue;
                        }
                        InetAddress candidate = resolveBroadcastAddress(localAddress, directToDevice);
                        AppLog.info("MediaBaseActivity", "addrBroadcast = " + candidate);
                        if (candidate != null) {
                            broadcastAddress = candidate;
                            break;
                        }
                        // Each null target costs a 1000 ms sleep before the next local address is
                        // tried.
                        sleepQuietly(1000);
                    }
                    if (broadcastAddress != null) {
                        break;
                    }
                }
                if (broadcastAddress == null) {
                    reportReconnectFailed();
                    return;
                }
                // One socket on an ephemeral port serves every send and receive; a TTL of 4 limits
                // how many router hops the multicast query may cross.
                MulticastSocket socket = new MulticastSocket();
                socket.setTimeToLive(4);
                byte[] query = MediaBaseActivity.this.appContext.getBroascastQueryString().getBytes("UTF-8");
                // Each of up to 60 rounds sends to every interface's target and then, outside
                // direct mode, to the multicast group, reading replies after each send. With one
                // interface, no replies and no direct mode, a round takes about 2 s (two 1000 ms
                // timeouts), so the search lasts about two minutes. A round with no local address
                // is used up at once without waiting.
                int retryCount = 60;
                boolean found = false;
                while (retryCount > 0) {
                    retryCount--;
                    if (!MediaBaseActivity.this.active) {
                        break;
                    }
                    List<InetAddress> localAddresses = NetworkUtils.getLocalIpv4Addresses();
                    if (localAddresses.size() == 0) {
                        continue;
                    }
                    // First ask on each interface's broadcast address
                    for (InetAddress localAddress : localAddresses) {
                        if (!MediaBaseActivity.this.active) {
                            break;
                        }
                        InetAddress target = resolveBroadcastAddress(localAddress, directToDevice);
                        if (target == null) {
                            continue;
                        }
                        AppLog.info("MediaBaseActivity", "mAddrBroadcast=" + target.getHostAddress());
                        DatagramPacket packet = new DatagramPacket(query, query.length, target, AppContext.mDiscoveryPort);
                        if (!MediaBaseActivity.this.active) {
                            break;
                        }
                        if (MediaBaseActivity.this.debugEnabled) {
                            AppLog.info("MediaBaseActivity", String.format("send broadcast[%d]", Integer.valueOf(retryCount)));
                        }
                        try {
                            AppContext appContext = MediaBaseActivity.this.appContext;
                            // In direct mode the socket is bound toward the target via bindDatagramSocket
                            // on API 22 and later. A failed bind is only logged, and the send is
                            // still tried.
                            if (appContext.mIsDirectConnectToDevice) {
                                try {
                                    if (Build.VERSION.SDK_INT >= 22) {
                                        appContext.bindDatagramSocket(socket, target);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            socket.send(packet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each receive waits at most 1000 ms. The loop keeps collecting while
                        // replies arrive less than a second apart, and stops at the first silent
                        // second or any other socket error.
                        socket.setSoTimeout(1000);
                        ArrayList<ReceivedPacket> received = new ArrayList<>();
                        while (MediaBaseActivity.this.active) {
                            try {
                                byte[] buffer = new byte[1024];
                                DatagramPacket response = new DatagramPacket(buffer, 1024);
                                socket.receive(response);
                                received.add(new ReceivedPacket(response, buffer));
                            } catch (SocketTimeoutException e) {
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        if (!MediaBaseActivity.this.active) {
                            break;
                        }
                        // The first matching reply sets mAddrPhone to the interface the query went
                        // out on and ends the batch. A reply that throws also ends the batch, and
                        // non-matching replies are skipped.
                        for (ReceivedPacket item : received) {
                            if (!MediaBaseActivity.this.active) {
                                break;
                            }
                            try {
                                found = parseDiscoveryResponse(item.buffer, item.packet);
                                if (!found) {
                                    continue;
                                }
                                MediaBaseActivity.this.appContext.mAddrPhone = localAddress;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                    // Direct mode never uses multicast: the round ends here and the next one
                    // starts.
                    if (MediaBaseActivity.this.appContext.mIsDirectConnectToDevice) {
                        continue;
                    }
                    // Then try the all-hosts multicast group
                    InetAddress group = InetAddress.getByName("224.0.0.1");
                    DatagramPacket packet = new DatagramPacket(query, query.length, group, AppContext.mDiscoveryPort);
                    if (!MediaBaseActivity.this.active) {
                        break;
                    }
                    if (MediaBaseActivity.this.debugEnabled) {
                        AppLog.info("MediaBaseActivity", String.format("send multicast[%d]", Integer.valueOf(retryCount)));
                    }
                    try {
                        socket.send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socket.setSoTimeout(1000);
                    ArrayList<ReceivedPacket> received = new ArrayList<>();
                    while (MediaBaseActivity.this.active) {
                        try {
                            byte[] buffer = new byte[1024];
                            DatagramPacket response = new DatagramPacket(buffer, 1024);
                            socket.receive(response);
                            received.add(new ReceivedPacket(response, buffer));
                        } catch (SocketTimeoutException e) {
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // Same scan of the batch as above, but the multicast query was not tied to one
                    // interface, so the phone address is chosen by prefix match.
                    for (ReceivedPacket item : received) {
                        try {
                            found = parseDiscoveryResponse(item.buffer, item.packet);
                            if (!found) {
                                continue;
                            }
                            // Pick the phone address in the same subnet as the device
                            String hostAddress = MediaBaseActivity.this.appContext.mAddrDevice.getHostAddress();
                            int lastDot = hostAddress.lastIndexOf(".");
                            String prefix = hostAddress.substring(0, lastDot + 1);
                            boolean phoneMatched = false;
                            for (InetAddress localAddress : localAddresses) {
                                if (localAddress.getHostAddress().indexOf(prefix) == 0) {
                                    MediaBaseActivity.this.appContext.mAddrPhone = localAddress;
                                    AppLog.debug("MediaBaseActivity", "find match Phone Addr = " + localAddress.getHostAddress());
                                    phoneMatched = true;
                                    break;
                                }
                            }
                            // When no local address matches, the only effect is an error message
                            // on the UI thread listing the device IP and every phone IP. found
                            // stays true, so the reconnect still counts as a success, with
                            // mAddrPhone left as it was.
                            if (!phoneMatched) {
                                String message = MediaBaseActivity.this.appContext.getString(R.string.not_found_phone_matching_ip) + "\n";
                                message = message + "Device ip=" + MediaBaseActivity.this.appContext.mAddrDevice.getHostAddress() + "\n";
                                message = message + "phone ip list=\n";
                                for (InetAddress localAddress : localAddresses) {
                                    message = message + localAddress.getHostAddress() + "\n";
                                }
                                MediaBaseActivity.this.uiHandler.post(new ValueRunnable(message) {
                                    @Override
                                    public void run() {
                                        String text = (String) value;
                                        AppContext appContext = MediaBaseActivity.this.appContext;
                                        appContext.showErrorMessage(appContext.getString(R.string.error), text);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    if (found) {
                        break;
                    }
                }
                // The socket is closed once discovery stops, whether by a match, by running out of
                // rounds, or by active turning false.
                socket.close();
                if (!MediaBaseActivity.this.active) {
                    return;
                }
                // After 60 rounds without a match, the thread reports failure and the loss dialog
                // comes back.
                if (!found) {
                    reportReconnectFailed();
                    return;
                }
                // On success, unless the activity is destroyed or inactive, this runs on the UI
                // thread: it closes the busy dialog and clears the thread reference and
                // reconnecting. It also turns off mIsNeedShowLossConnectDialog, so a loss-dialog
                // retry still pending from a pause returns early, and then restarts the four
                // pollers.
                MediaBaseActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MediaBaseActivity.this.destroyed) {
                            return;
                        }
                        MediaBaseActivity activity = MediaBaseActivity.this;
                        if (!activity.active) {
                            return;
                        }
                        activity.dismissBusyDialog();
                        activity.wifiConnectThread = null;
                        activity.reconnecting = false;
                        activity.appContext.mIsNeedShowLossConnectDialog = false;
                        activity.startDeviceChecks();
                    }
                });
            } catch (Exception e) {
                // An exception that escapes the steps above, such as from socket creation or the
                // group lookup, ends the thread with only a log line when debugEnabled, and
                // neither UI runnable is posted.
                if (MediaBaseActivity.this.debugEnabled) {
                    AppLog.error("MulticastSocket", "S: Error", e);
                }
            }
        }
    }
}
