/*
 * Runs the phone app's main screen, which controls a networked player. It builds the title bar,
 * volume bar, bottom bar and sliding menu fragments, starts and binds MusicService, and serves the
 * phone's storage folders over a small HTTP server. When a device address is known, it points the
 * MPD and device clients at it and attaches static listeners, which hold the activity weakly, to
 * the AppContext monitors. Their callbacks copy state into AppContext and into statusHolder for
 * the notification. After connecting, a chain of Runnables runs config, quality, play-all,
 * account, login, location and heartbeat steps in order, while four upgrade checks report back
 * through uiHandler2.
 */
package com.minelix.ams501;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.BaseSupportFragment;
import com.minelix.ams501.fragment.BottomBarFragment;
import com.minelix.ams501.fragment.DeviceMainListFragment;
import com.minelix.ams501.fragment.HifiMainFragment;
import com.minelix.ams501.fragment.InfoDialogFragment;
import com.minelix.ams501.fragment.MenuSourceFragment;
import com.minelix.ams501.fragment.PhoneMainFragment;
import com.minelix.ams501.fragment.PhoneTrackListFragment;
import com.minelix.ams501.fragment.QuitAppDialog;
import com.minelix.ams501.fragment.TitleBarFragment;
import com.minelix.ams501.fragment.UpgradeDialogFragment;
import com.minelix.ams501.fragment.VolumeBarFragment;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.service.MusicService;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.BoardFirmwareUpgrade;
import com.minelix.ams501.util.CanbusUpgrade;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.CurrentSongManager;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.DeviceUpgrade;
import com.minelix.ams501.util.DispUpgrade;
import com.minelix.ams501.util.FirmwareUpgrade;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.HifiCheckAccountAgent;
import com.minelix.ams501.util.LocationHelper;
import com.minelix.ams501.util.MediaUrl;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.NetworkTools;
import com.minelix.ams501.util.PlaylistLoader;
import com.minelix.ams501.util.RenewPolicy;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.ams501lib.communicate.data.DeviceConfig;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DevicePlayAll;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.HifiQuality;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.ourams.data.ActivateStatus;
import com.minelix.library.ourams.data.Result;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quaronia.library.network.UpgradeBase;
import com.quaronia.library.util.Version;

import com.minelix.ams501.util.AppLog;

import app.fileops.FileOperationManager;

import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.ams501.service.RemoteViewInfo;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.AppInfo;
import com.minelix.library.util.ValueRunnable;

import api.DeviceCallback;
import api.DeviceClient;
import api.DeviceDataCallback;
import api.DeviceRequest;

import q0.HttpdServer;
import storage.StorageUtils;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.library.mpd.util.MpdResponse;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in public fields that fragments and listeners read. The listeners registered in
 * initDeviceConnection are removed, and their managers stopped, in onDestroy.
 */
public class MainActivity extends MediaBaseActivity {
	public static final String TAG="MainActivity";
    
    public TitleBarFragment titleBarFragment;
    public BottomBarFragment bottomBarFragment;
    public SlidingMenu slidingMenu;
    public HttpdServer httpdServer;
    public ActivityManager activityManager;
    
    /**
     * Model that updateNotification passes to MusicService. It is filled from current-song
     * callbacks and polled status, and the play/pause notification action flips its play state
     * ahead of time.
     */
    public RemoteViewInfo statusHolder;
    /**
     * Wall-clock time in milliseconds until which polled play states do not overwrite
     * statusHolder.playState. The play/pause action sets it to now plus 1000.
     */
    public long operatePlayDeadline;
    public DeviceUpgrade deviceUpgradeTask;
    public CanbusUpgrade canbusUpgradeTask;
    public DispUpgrade dispUpgradeTask;
    public AndroidUpgradeChecker appUpgradeTask;
    /**
     * Each of these four flags marks that its version check has finished or was skipped.
     * checkUpgradeResults acts only when all four are true.
     */
    public boolean isAppUpgradeChecked;
    public boolean isDeviceUpgradeChecked;
    public boolean isCanbusUpgradeChecked;
    public boolean isDispUpgradeChecked;
    public MusicService musicService;
    public CoverManager coverManager;
    public QuitAppDialog quitAppDialog;
    /**
     * True only after the user confirms quitting in the quit dialog. In that case releaseResources
     * also forgets the device Wi-Fi config and may switch the phone back to another saved network.
     */
    public boolean isExitingApp=false;
    public Context activityContext;
    /**
     * Kept in the saved instance state. Once it is true, onDeviceConnected skips saving connection
     * settings and only schedules onConnectionReady.
     */
    public boolean isStateRestored=false;

    public WifiManager wifiManager2;

    /**
     * The class is static and keeps only a weak reference, so the status manager cannot keep a
     * finished activity alive. Each callback returns early once the activity is gone.
     */
    public static class MpdStatusListener implements MpdStatusManager.StatusListener {
		public WeakReference<MainActivity> activityRef;
		public MpdStatusListener(MainActivity activity) {
			activityRef=new WeakReference<>(activity);
		}

		@Override
		public void onStatusChanged(Status statusFromManager) {
			MainActivity activity=activityRef.get();
			if(null==activity) {
				return;
			}
			// The status is shared through AppContext before onStatusReceived sees it. Any
			// getUpdatingDbId value other than -1 records that a database update has been seen at
			// least once.
			activity.appContext.statusFromManager = statusFromManager;
			activity.onStatusReceived(statusFromManager);
			if(statusFromManager!=null && statusFromManager.getUpdatingDbId()!=-1) {
				activity.appContext.mIsEverUpdateDbId =true;
			}
		}

		@Override
		public void onPollStart() {
			MainActivity activity=activityRef.get();
			if(null==activity) {
				return;
			}
			// Polling restarts after a random delay from 2000 to 3999 ms; for example,
			// Math.random() of 0.5 gives 1000 + 2000 = 3000. restartMpd then asks the device to
			// restart its player, but it sends at most one request per 7 seconds.
			activity.appContext.mMpdStatusManager.startPolling((int)(Math.random()*2000)+2000);
			AppLog.debug(TAG,"重启播放器");
			activity.restartMpd();
		}

		@Override
		public void onPollError() {
			MainActivity activity=activityRef.get();
			if(null==activity) {
				return;
			}
			// Same recovery as onPollStart: a fresh random delay, then a throttled restart
			// request.
			activity.appContext.mMpdStatusManager.startPolling((int)(Math.random()*2000)+2000);
			AppLog.debug(TAG,"重启播放器");
			activity.restartMpd();
		}
	};

	public MpdStatusManager.StatusListener mpdStatusListener;

	/**
	 * Reacts to MPD idle events. Only the playlist subsystem causes work here.
	 */
	public static class MpdIdleListener implements MpdIdleWatcher.MpdIdleListener {
		public WeakReference<MainActivity> activityRef;
		public MpdIdleListener(MainActivity activity) {
			activityRef=new WeakReference<>(activity);
		}

		@Override
		public void onIdle(Idle idle) {
			MainActivity activity=activityRef.get();
			if(null==activity) {
				return;
			}
			boolean needUpdatePlaylist=false;
			for(Idle.SUBSYSTEM subsystem:idle.mSubSystemList) {
				if(subsystem==Idle.SUBSYSTEM.playlist) {
					needUpdatePlaylist=true;
					break;
				}
			}

			// Debounces refreshes: each playlist event cancels the pending task and schedules it
			// again 500 ms later, so a burst of events inside half a second leads to a single
			// refreshPlaylist call.
			if(needUpdatePlaylist) {
				activity.uiHandler2.removeCallbacks(activity.playlistRefreshTask);
				activity.uiHandler2.postDelayed(activity.playlistRefreshTask, 500);
			}
        }

	};
	public MpdIdleWatcher.MpdIdleListener mpdIdleListener;
	
	/**
	 * Receives device idle batches and forwards each one to the activity's idleListener. It copies
	 * the line-in, phone-call, DSP and subwoofer fields into AppContext and runs the one-time
	 * upgrade check.
	 */
	public static class BcsIdleListener implements DeviceIdleWatcher.IdleListener {
		/**
		 * Values: 0 means no upgrade report seen yet, 1 means the first report was captured in
		 * this batch, 2 means the check has run. Each new listener made by initDeviceConnection
		 * starts again at 0.
		 */
		public int upgradeCheckState =0;	// 升级检查只做一次
		public WeakReference<MainActivity> activityRef;
		public BcsIdleListener(MainActivity activity) {
			activityRef=new WeakReference<>(activity);
		}

		@Override
		public void onIdleInfo(DeviceIdleInfoList infoList) {
			MainActivity activity=activityRef.get();
			if(null==activity) {
				return;
			}
			// When idleListener is set, it receives the whole batch before the AppContext fields
			// below change.
			DeviceIdleWatcher.IdleListener listener=activity.idleListener;
			if(listener!=null) {
				listener.onIdleInfo(infoList);
			}
			// Only the value from the first TYPE_Upgrade report is kept; once upgradeCheckState
			// leaves 0, later reports are ignored.
			DeviceIdleInfo.UPGRADE upgradeAlert = DeviceIdleInfo.UPGRADE.none;
			for(DeviceIdleInfo info:infoList.mIdleList) {
				switch(info.type) {
				case TYPE_LineinPlay:{
					activity.appContext.mLineinPlay =info.lineinPlay;
					break;
					}
				case TYPE_LineinMode:{
					activity.appContext.mLineinMode =info.lineinMode;
					break;
				}
                case TYPE_PhoneCall:{
                    activity.appContext.mDevicePhoneCall=info.phonecall;
                    break;
                }
				case TYPE_Upgrade:{
					if(upgradeCheckState==0) {
						upgradeCheckState=1;
						upgradeAlert=info.upgrade;
					}
					break;
				}
				case TYPE_DspInsert:{
					activity.appContext.mDspInsertStatus=info.dspinsert;
					break;
				}
				case TYPE_DispInsert:{
					// A display insertion refetches device info, and a success replaces
					// mDeviceInfo2.
					activity.queryDeviceInfoIfNeeded();
					break;
				}
				case TYPE_MediaConfigChanged:{
					// Runs the media-config task at once. It refreshes only the play-all flag and
					// has no follow-up step.
					activity.createMediaConfigTask().run();
					break;
				}
				case TYPE_EnableDspSubwooferVolume:{
					activity.appContext.mEnableDspSubwooferVolume=info.enableDspSubwooferVolume;
					break;
				}
				case TYPE_DspSubwooferVolumeChanged:{
					activity.appContext.mDspSubwooferVolume=info.dspSubwooferVolume;
					break;
				}
				case TYPE_DspSubwooferVolumeMax:{
					activity.appContext.mDspSubwooferVolumeMax=info.dspSubwooferVolumeMax;
					break;
				}
				case TYPE_DspHasSubwooferVolume:{
					activity.appContext.mHasDspSubwooferVolume=info.hasDspSubwooferVolume;
					break;
				}
				default:
					break;
				}
			}
			// Runs only once: the state moves to 2 even when the conditions below fail, so later
			// reports never retry. The check is skipped if the device reports busy, in off-car
			// mode, when GlobalConfig disables it, or when auto check is off in settings.
			if(upgradeCheckState==1) {
				upgradeCheckState=2;
				if( upgradeAlert!=DeviceIdleInfo.UPGRADE.busy &&
                        !activity.appContext.mInOffCarMode &&
						!GlobalConfig.skipUpgradeCheck && activity.settings.isAutoCheckUpgrade()) {
					// With internet, all checks start. The arguments 4, 7 and 8 match the codes
					// UiHandler2 treats as device, canbus and display completion. A car type of 0
					// marks that check done at once, so checkUpgradeResults does not wait for it.
					// Without internet, only checkMinVersion runs.
					if(!activity.appContext.mIsNoInternet) {
						activity.deviceUpgradeTask.requestVersionInfo(4);
						AppLog.debug(TAG,"checkDeiveUpgrade");
						activity.checkAppUpgrade();
						if(activity.appContext.mDeviceInfo2 !=null && activity.appContext.mDeviceInfo2.canCartype !=0) {
							activity.canbusUpgradeTask.requestVersionInfo(7);
						} else {
							activity.isCanbusUpgradeChecked =true;
						}
						if(activity.appContext.mDeviceInfo2 !=null && activity.appContext.mDeviceInfo2.dispCartype !=0) {
							activity.dispUpgradeTask.requestVersionInfo(8);
						} else {
							activity.isDispUpgradeChecked =true;
						}
					} else {
						activity.checkMinVersion();
					}
				}
			}
		}
	};
	
	public DeviceIdleWatcher.IdleListener bcsIdleListener;

	@Override
	public void onBeforeExit() {
		isExitingApp=false;
	}
	
	/**
	 * Looks only at the first scan result whose SSID matches. It returns true when
	 * calculateSignalLevel with 3 buckets puts that result in the top bucket (2). A weaker first
	 * match ends the loop with false, and so does no match at all.
	 */
	public boolean isWifiSignalGood(String name,List<ScanResult> results) {
		for(ScanResult ret:results) {
			if(!NetworkTools.ssidEquals(ret.SSID, name)) {
				continue;
			}
			int level=WifiManager.calculateSignalLevel(ret.level, 3);
			if(level>=2) {
				return true;
			}
			break;
		}
		return false;
	}
	
	
	/**
	 * Runs after the service has been stopped (stopMusicAndServices posts it). It always closes
	 * connections and releases AppContext. Only on a user-confirmed quit while directly connected
	 * to the device does it look for another network to rejoin.
	 */
	public void releaseResources() {
		appContext.MainLeaveCloseConnections();
		if(isExitingApp) {
			appContext.removeRemeberedDeviceWifiConfig();
			if(appContext.mIsDirectConnectToDevice) {
				List<WifiConfiguration> configs=wifiManager2.getConfiguredNetworks();
				List<ScanResult> results=wifiManager2.getScanResults();
				WifiConfiguration foundOne=null;
				if(configs!=null) {
					for(WifiConfiguration config:configs) {
						// Open networks (no pre-shared key) and networks with priority -1 or lower
						// are skipped. Every qualifying network gets priority -1, and the last one
						// found is reconnected.
						if(config.preSharedKey==null) {
							continue;
						}
						if(config.priority<=-1) {
							continue;
						}
						if(isWifiSignalGood(config.SSID,results)) {
							config.priority=-1;
							foundOne=config;
						}
					}
				}
				if(foundOne!=null) {
					AppLog.debug(TAG,"try reconnect wifi="+foundOne.SSID);
					final int netId=foundOne.networkId;
					// The Wi-Fi calls run on a separate thread. enableNetwork with true also
					// disables the other configured networks while it connects.
					new Thread() {
						@Override
						public void run() {
							wifiManager2.disconnect();
							wifiManager2.enableNetwork(netId, true);
							wifiManager2.reconnect();
						};
					}.start();
					
				}
			}
		}

		// The network callback is stopped before the AppContext release and deinit calls, which
		// run last.
		appContext.mMyWifiConnectManager.stopNetworkCallback();

        appContext.release();
		appContext.deinit();
	}
	
	
	/**
	 * Used in place of the full upgrade check when there is no internet. If the local app version
	 * is below the device's minAndroidVersion, it shows the app-too-old dialog and stops.
	 * Otherwise it may show the device-too-old dialog. Nothing happens until device info is known.
	 */
	public void checkMinVersion() {
		if(appContext.mDeviceInfo2 ==null) {
			return;
		}
		// The checker is built only to read the local version name; no request is sent here.
		UpgradeBase upgrade=new AndroidUpgradeChecker(this,uiHandler2);
		
		String currentVersionName=upgrade.getLocalVersionName();
		Version current=new Version(currentVersionName);
		if(current.compareTo(appContext.mDeviceInfo2.minAndroidVersion)<0) {
			InfoDialogFragment infoDialogFragment=new InfoDialogFragment();
			infoDialogFragment.setShowOk(true);
			infoDialogFragment.setContent(appContext.getString(R.string.app_is_too_old));
			infoDialogFragment.showDialog(fragmentManager);
			return;
		}
		if(!appContext.isDeviceNeedForceUpgrade()){
			return;
		}
		InfoDialogFragment infoDialogFragment=new InfoDialogFragment();
		infoDialogFragment.setShowOk(true);
		infoDialogFragment.setContent(appContext.getString(R.string.device_is_too_old));
		infoDialogFragment.showDialog(fragmentManager);
	}
	
	/**
	 * UiHandler2 calls this after each check reports. It returns until all four flags are true, so
	 * the decision is made once per completed round.
	 */
	public void checkUpgradeResults() {
		AppLog.debug(TAG,String.format("onVersionChecked=%b,%b,%b,%b",isAppUpgradeChecked,
				isDeviceUpgradeChecked,isCanbusUpgradeChecked,isDispUpgradeChecked));
		if(!isAppUpgradeChecked || !isDeviceUpgradeChecked ||
				!isCanbusUpgradeChecked || !isDispUpgradeChecked) {
			return;
		}
		AppLog.debug(TAG, "mUpgrade.mError=" + appUpgradeTask.lastError);
		AppLog.debug(TAG, "mUpgradeDevice.mError=" + deviceUpgradeTask.lastError);
		AppLog.debug(TAG, "mUpgradeCanbus.mError=" + canbusUpgradeTask.lastError);
		AppLog.debug(TAG, "mUpgradeDisp.mError=" + dispUpgradeTask.lastError);
		// The new-version flag is cleared early only when both the app and the device checks
		// failed. If just one of them failed, all four comparisons still run.
		if (appUpgradeTask.lastError != UpgradeBase.ERROR.none && deviceUpgradeTask.lastError != UpgradeBase.ERROR.none) {
			appContext.mHasNewVersion =false;
			return;
		}
		int compareDeviceRet=UpgradeDialogFragment.compareDeviceVersion(deviceUpgradeTask);
		int compareAppRet=UpgradeDialogFragment.comparePhoneVersion(appUpgradeTask);
		int compareCanbusRet=UpgradeDialogFragment.compareCanbusVersion(canbusUpgradeTask);
		int compareDispRet=UpgradeDialogFragment.compareDispVersion(dispUpgradeTask);
		// Any positive result from the compare helpers sets mHasNewVersion and shows one dialog
		// that carries all four tasks.
		if(compareAppRet>0 || compareDeviceRet>0 || compareCanbusRet>0 || compareDispRet>0 ) {
			appContext.mHasNewVersion =true;
			UpgradeDialogFragment upgradeDialogFragment=new UpgradeDialogFragment();
			upgradeDialogFragment.setPhoneUpgradeInfo(appUpgradeTask);
			upgradeDialogFragment.setDeviceUpgradeInfo(deviceUpgradeTask);
			upgradeDialogFragment.setCanbusUpgradeInfo(canbusUpgradeTask);
			upgradeDialogFragment.setDispUpgradeInfo(dispUpgradeTask);
			upgradeDialogFragment.setFinishListener(new UpgradeDialogFragment.FinishListener() {
				@Override
				public void onFinish() {
					// queryDeviceInfo retries connect failures while upgradeRetryCount is
					// positive. Resetting it to 2 gives counts 2→1→0, so two delayed retries
					// follow the first query.
					upgradeRetryCount=2;
					queryDeviceInfo();
				}
				
			});
			upgradeDialogFragment.showDialog(fragmentManager);
		} else {
			appContext.mHasNewVersion =false;
		}
	}
	
	/**
	 * A null status, or a status with a null error, does nothing. The first error starting with
	 * "curl failed-RequestDone" is logged once and remembered in isLossConnectRetried, and later
	 * errors of that kind are ignored. Any other error is logged every time.
	 */
	public final void checkMpdError(Status status) {
		if(status==null) {
			return;
		}
		if(StringUtils.isEqual(status.error, null)) {
			return;
		}
		String error=status.error;
		// String.matches must match the whole text, which is why the pattern ends in ".*".
		if(error.matches("curl failed-RequestDone.*")) {
			if(isLossConnectRetried) {
				return;
			}
			AppLog.debug(TAG,"find mpd error,update playurl now");
			isLossConnectRetried=true;
		}
		else {
			AppLog.debug(TAG,"find mpd error,error="+error);
		}
	}
	
	
	
	@Override
	public void stopDeviceChecks() {
		appContext.mBcsPingManager.stop();
		appContext.mBcsIdleManager.stop();
		appContext.mMpdStatusManager.stop();
		appContext.mMpdIdleManager.stop();
		appContext.mMpdVolumeManager.stop();
	}
	
	@Override
	public void startDeviceChecks() {
		appContext.mBcsPingManager.startDelayed(1500);
		appContext.mBcsIdleManager.startDelayed(1500);
		appContext.mMpdStatusManager.startPolling(1500);
		appContext.mMpdIdleManager.startDelayed(1500);
		appContext.mMpdVolumeManager.startPolling(1500);
	}
	
	public void logDeviceAddress() {
		AppLog.debug(TAG,appContext.mAddrDevice!=null?("tryConnectToDevice DeviceAddr="+appContext.mAddrDevice.getHostAddress()):"tryConnectToDevice DeviceAddr=null");
		InetAddress addrDevice=appContext.mAddrDevice;
	}
	
	
	/**
	 * Reads back the fields that onSaveInstanceState writes, using the same keys. isStateRestored
	 * uses "mIsSaved" and isSaved uses "mIsFirstGetQueueList". Both onCreate and
	 * onRestoreInstanceState call this, so a null bundle simply returns.
	 */
	public void restoreFields(Bundle savedInstanceState) {
		if(savedInstanceState==null) {
			return;
		}
		AppLog.info(TAG,"myRestoreData");
		appContext.onRestoreInstanceState(savedInstanceState);
		isStateRestored =savedInstanceState.getBoolean("mIsSaved");
		recoverPlayTimeAfterPhone =savedInstanceState.getLong("mTimeNeedRecoverPlayStatusAfterPhone");
		isRecoverPlayAfterPhone =savedInstanceState.getBoolean("mNeedRecoverPlayStatusAfterPhone")
        ;
		isSaved =savedInstanceState.getBoolean("mIsFirstGetQueueList");
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppLog.info(TAG,"onSaveInstanceState");
		appContext.onSaveInstanceState(outState);
		// These keys must stay in step with restoreFields.
		outState.putBoolean("mIsSaved", isStateRestored);
		outState.putLong("mTimeNeedRecoverPlayStatusAfterPhone", recoverPlayTimeAfterPhone);
		outState.putBoolean("mNeedRecoverPlayStatusAfterPhone", isRecoverPlayAfterPhone);
		outState.putBoolean("mIsFirstGetQueueList", isSaved);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppLog.debug(TAG,"onRestoreInstanceState savedInstanceState="+savedInstanceState);
		restoreFields(savedInstanceState);
		// bcsIdleListener is set only when initDeviceConnection found a device address outside
		// off-car mode. If it is still null, the setup runs again with the restored AppContext
		// state.
		if(bcsIdleListener==null) {
			initDeviceConnection();
		}
	}
	
	
	public boolean isLossConnectRetried=false;
	/**
	 * Connect-failure retries left for queryDeviceInfo. It is reset to 2 when the upgrade dialog
	 * finishes.
	 */
	public int upgradeRetryCount=2;


	
	public static void refreshNotification(MainActivity activity) {
		activity.updateNotification();
	}
	
	/**
	 * While the service is not yet bound, this retries every 1000 ms until it is bound or the
	 * activity is destroyed. Once bound, it pushes statusHolder to the service notification.
	 */
	public final void updateNotification() {
		if(musicService==null) {
			if (!destroyed) {
				uiHandler2.postDelayed(new Runnable() {

					@Override
					public void run() {
						refreshNotification(MainActivity.this);
					}
				}, 1000);
			}
			return;
		}
		musicService.updateNotification(statusHolder);
	}


	/**
	 * Each step is guarded separately, so a failure while stopping music does not prevent
	 * unbinding and stopping the service. releaseResources is posted, so it runs on a later pass
	 * of the UI loop.
	 */
	public void stopMusicAndServices() {
		try {
			if(null!=musicService) {
				musicService.stopMusic();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			unbindService(musicServiceConnection);
			stopService(new Intent(this, MusicService.class));
		} catch(Exception e) {
			e.printStackTrace();
		}
		uiHandler2.postDelayed(new Runnable() {
			@Override
			public void run() {
				releaseResources();
			}
		}, 1);
	}

    public final void onStatusReceived(Status status) {
		if(status==null) {
			AppLog.info(TAG,"read status fail");
			return;
		}
		appContext = AppContext.getInstance();
		appContext.mMpdSystemVolumeRegulateMode = status.regulate;
		checkMpdError(status);
		// For 1 second after a notification tap, the optimistic state stands. After that, polled
		// status takes over, and the notification is refreshed only when the state actually
		// changes.
		if (System.currentTimeMillis() >= operatePlayDeadline) {
			if (statusHolder.playState != status.getPlayState()) {
				statusHolder.playState = status.getPlayState();
				updateNotification();
			}
		}
		// Playing after recoverPlayTimeAfterPhone drops the pending after-call recovery and moves
		// the deadline to Long.MAX_VALUE. With the initial value 0, any playing status clears the
		// flag.
		if(status.getPlayState()==Status.PlayState.MPD_STATE_PLAY) {
			if (System.currentTimeMillis() > recoverPlayTimeAfterPhone) {
				AppLog.debug(TAG,"other change playState,no need to recoverPlayStatusAfterPhone");
				isRecoverPlayAfterPhone =false;
				recoverPlayTimeAfterPhone=Long.MAX_VALUE;
			}
		}
		if(status.getPlayState()!=Status.PlayState.MPD_STATE_PLAY) {
			status.getPlayState();
		}
	}

	/**
	 * Inner class tied to this activity. It mirrors the current song into AppContext and
	 * statusHolder and refreshes the notification.
	 */
	private class MpdCurrentSongListener implements CurrentSongManager.CurrentSongListener {

		@Override
		public void onSongChanged(Song song) {
			if(song!=null) {
				appContext.mCurrentSong =song;
				statusHolder.artist = song.artist;
				statusHolder.album = song.album;
                statusHolder.sourceType=song.songComment!=null?song.songComment.getType():null;
				statusHolder.track = song.getTitle();
				// isPlayable is false when the song URL parses to type 9. The play/pause action
				// compares mCurrentUrlType with the same value.
				MediaUrl mediaUrl=MediaUrl.parse(song.file);
                statusHolder.isPlayable=mediaUrl.type!=9;
			} else {
				// For a null song, the text fields and the bitmap are cleared, but sourceType and
				// isPlayable keep their last values.
				appContext.mCurrentSong =null;
				statusHolder.artist = null;
				statusHolder.album = null;
				statusHolder.track = null;
                statusHolder.bitmap=null;
			}

			refreshNotification(MainActivity.this);//更新通知
		}

		@Override
		public void onStatusChanged(Status status) {
		}

		@Override
		public void onCoverLoaded(Song song, Bitmap bitmap) {
			// The cover is scaled to a square of remote_small_icon_size without filtering. The
			// notification refreshes whenever the stored bitmap reference changes.
			int size=getResources().getDimensionPixelSize(R.dimen.remote_small_icon_size);
            Bitmap outBitmap=null;
            if(bitmap!=null) {
                outBitmap=Bitmap.createScaledBitmap(bitmap, size, size, false);
            }
			if(statusHolder.bitmap!=outBitmap) {
                statusHolder.bitmap=outBitmap;
                refreshNotification(MainActivity.this);
            }
		}

		@Override
		public void onCoverNotFound(Song song) {
            // Clears the icon only if one is shown, which avoids needless notification updates.
            if(statusHolder.bitmap!=null) {
                statusHolder.bitmap=null;
                refreshNotification(MainActivity.this);
            }
		}
	}

	public CurrentSongManager.CurrentSongListener currentSongListener=new MpdCurrentSongListener();
	
    /**
     * Does nothing if the layout has no view with id root.
     */
    public void setBackgroundRes(int id) {
    	View v=findViewById(R.id.root);
    	if(v!=null) {
    		v.setBackgroundResource(id);
    	}
    }
    
	@Override
	public void onReconnected() {
		appContext.mBcsIdleManager.startDelayed(500);
	}

	/**
	 * Skipped while paused. The dialog is built once and reused while it is shown. Its dismiss
	 * listener clears the field, so the next call builds a new dialog. Title and content are set
	 * again on every call.
	 */
	public void showQuitDialog() {
		if(paused) {
			return;
		}
		if(quitAppDialog==null) {
			quitAppDialog=new QuitAppDialog();
			quitAppDialog.setShowOk(true);
			quitAppDialog.setShowCancel(true);
			quitAppDialog.setDismissListener(new DialogDismissListener(){
				
				@Override
				public void onDismiss() {
					quitAppDialog=null;
				}
			});
			quitAppDialog.setButtonListener(new InfoDialogFragment.ButtonListener(){

				@Override
				public void onOk() {
				}
				// Cancel is the quit action. It marks a user-confirmed exit, so releaseResources
				// also restores the phone's Wi-Fi, and then it finishes.
				@Override
				public void onCancel() {
					isExitingApp=true;
					finish();
				}
				
			});
			quitAppDialog.showDialog(fragmentManager);
		}
		quitAppDialog.setTitle("\n"+appContext.getString(R.string.whether_to_quit_application)+"？");
		quitAppDialog.setContent(" ");
	}


	@Override
	public Object sendCommand(int what, HashMap<String, Object> args) {
		switch(what) {
		case 1:{
			slidingMenu.showMenu();
			return null;
		}
		case 2:{
			slidingMenu.showContent();
			return null;
		}
		case 3:{
			int id=(Integer)args.get("id");
			setBackgroundRes(id);
			return null;
		}
		case 10003:{
			String title=(String)args.get("title");
			if(titleBarFragment!=null) {
				titleBarFragment.setTitleText(title);
			}
			return null;
		}
		case 10004:{
			boolean show=(Boolean)args.get("show");
			if(titleBarFragment!=null) {
				titleBarFragment.setParentVisible(show);
			}
			return null;
		}
        case 10005:{
            boolean show=(Boolean)args.get("show");
			if(bottomBarFragment!=null) {
                bottomBarFragment.setBottomBarVisible(show);
			}
            return null;
        }
		case 10006:{
			return getTitleBarFragment();
		}
		case 10008:{
			return getBottomBarFragment();
		}
		case 10009:{
			return null;
		}
		}
		return super.sendCommand(what,args);
	}

	@Override
	public int getWindowId() {
		return 1001;
	}

	@Override
	public void finish() {
		super.finish();
		stopMusicAndServices();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		AppLog.debug(TAG,"onCreate savedInstanceState="+savedInstanceState);
        appContext.checkPermissionReadMedia(this);
		activityContext = this;
		// With autoStart, the HiFi API singleton is created and the API client gets its signing
		// key before any account call.
		if(GlobalConfig.autoStart) {
			HifiApi.getInstance();
			ApiClient.getInstance().setSignKey("YOUR_SIGN_KEY");
		}

		activityManager =(ActivityManager) getSystemService(ACTIVITY_SERVICE);
		coverManager =CoverManager.getInstance();
		statusHolder=new RemoteViewInfo();
		restoreFields(savedInstanceState);
		appContext.setCurrentActivateWindowId(getWindowId());

		initDeviceConnection();
		appContext.mHifiUnfinishedRenewManager.setFragmentManager(getSupportFragmentManager());
		appContext.mHifiUnfinishedRenewManager.listenerRef = new WeakReference<RenewPolicy>(weixinOrderCheckCallback);
		appContext.mWeixinUnfinishedOrderCheckManager.setFragmentManager(getSupportFragmentManager());
		appContext.mWeixinUnfinishedOrderCheckManager.setView(weixinOrderCheckCallback);
		appContext.mWeixinPayManager.init(this);

		if(settings.isConnectDeviceEver()) {
			initDeviceConnection2();
		}
		appContext.mFileOperation.addFileChangeListener(fileOperationListener);
		appContext.mShowBtnOffcarMode = false;
		appContext.mAlipayManager.setActivity(this);
		wifiManager2 = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		int mPlatformSDKVersion= Build.VERSION.SDK_INT;
		Intent service = new Intent(MainActivity.this, MusicService.class);
		// From API 26 on, the service is started with startForegroundService. Binding it as well
		// sets musicService in onServiceConnected.
		if(mPlatformSDKVersion>=26) {
			startForegroundService(service);
		} else {
			startService(service);
		}
		bindService(service, musicServiceConnection, Context.BIND_AUTO_CREATE);

		// These actions arrive as system broadcasts, including the notification buttons. From
		// Android 14 (UPSIDE_DOWN_CAKE), a runtime-registered receiver must pass an export flag,
		// so RECEIVER_EXPORTED is given there.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501.TestConfigChanged");
		filter.addAction("com.minelix.ams501phone.ACTION_CONTENT_TO_FRONT");
		filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE");
		filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_PLAY_NEXT");
		filter.addAction("com.minelix.ams501phone.ACTION_CONTROL_DELETE");
		filter.addAction("com.minelix.ams501phone.ACTION_CONTENT_TO_DOWNLOAD");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (mPlatformSDKVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(actionReceiver, filter,Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}

		// In-app signals that close this screen use the local broadcast manager instead.
		IntentFilter localBroadcastFilter = new IntentFilter();
		localBroadcastFilter.addAction("com.minelix.ams501.DeviceNetworkConfig");
		localBroadcastFilter.addAction("com.minelix.ams501.EnterOffCarMode");
		localBroadcastFilter.addAction("com.minelix.ams501.LossConnect");
		appContext.mLocalBroadcastManager.registerReceiver(localBroadcastReceiver,localBroadcastFilter);

		titleBarFragment=new TitleBarFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.title_bar, titleBarFragment);
		// commitAllowingStateLoss commits even after the state was saved; such a transaction may
		// be lost if the activity is later restored.
		fragmentTransaction.commitAllowingStateLoss();

		// 添加音量调整栏
		VolumeBarFragment volumeBarFragment = new VolumeBarFragment();
		fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.volume_bar, volumeBarFragment);
		fragmentTransaction.commitAllowingStateLoss();

		bottomBarFragment=new BottomBarFragment();
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction
				.replace(R.id.bottom_bar, bottomBarFragment);
		fragmentTransaction.commitAllowingStateLoss();
		
		// Outside off-car mode, the device list is the root screen. In off-car mode, the root is
		// the HiFi main screen when autoStart is on and a device was ever connected, otherwise the
		// phone music screen.
		BaseSupportFragment startingFragment=null;
		if(appContext.mInOffCarMode) {
			if(GlobalConfig.autoStart && settings.isConnectDeviceEver()) {
				startingFragment = new HifiMainFragment();
			} else {
				startingFragment = new PhoneMainFragment();
			}
		} else {
			startingFragment=new DeviceMainListFragment();
		}
		fragmentController.replaceRoot(startingFragment);

		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setTouchModeAbove(0);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this,
				1);
		slidingMenu.setMenu(R.layout.menu_frame);
		// Opening and closing the menu tell listeners through a local broadcast whether the track
		// edit dialog may show: false on open, true on close.
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				Intent trackEditDialogIntent = new Intent("track_edit_dialog_receive");
				trackEditDialogIntent.putExtra("track_edit_dialog_show_state", true);
				appContext.mLocalBroadcastManager.sendBroadcast(trackEditDialogIntent);
			}
		});
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				Intent trackEditDialogIntent = new Intent("track_edit_dialog_receive");
				trackEditDialogIntent.putExtra("track_edit_dialog_show_state", false);
				appContext.mLocalBroadcastManager.sendBroadcast(trackEditDialogIntent);
			}
		});
		MenuSourceFragment menuFragment=new MenuSourceFragment();
		fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.menu_frame, menuFragment);
		fragmentTransaction.commitAllowingStateLoss();

		// In off-car mode the menu opens at start.
		if(appContext.mInOffCarMode) {
			slidingMenu.showMenu();
		}

		try {
			// Served: the phone's storage volumes, where its music lies, and the app's download folder.
			List<File> servedFolders = new ArrayList<>();
			servedFolders.add(Environment.getExternalStorageDirectory());
			for (String path : StorageUtils.getExtraStoragePaths()) {
				servedFolders.add(new File(path));
			}
			servedFolders.add(new File(appContext.getStorageDirectory()));
			// The server is built with port 6620, root "/" and the folders listed above. Other
			// code reads the port from mHttpdPort, which takes the server's reported port. If the
			// server fails to start, the IOException is only logged, and httpdServer and
			// mHttpdPort keep their earlier values.
			httpdServer=new HttpdServer(6620, new File("/"), servedFolders);
			appContext.mHttpdPort = httpdServer.getPort();
		} catch (IOException e) {
			e.printStackTrace();
		}

		AppLog.info(TAG,"mInOffCarMode="+ appContext.mInOffCarMode);
		if(!appContext.mInOffCarMode) {
			// Message 1 makes UiHandler2 call onDeviceConnected 100 ms later, after onCreate has
			// returned.
			uiHandler2.sendEmptyMessageDelayed(1, 100);
		}
		logDeviceAddress();
	}

	/**
	 * On the first connection in this state, it marks the state as restored and saves how the
	 * phone connected. When the state was already restored, it only schedules onConnectionReady
	 * 200 ms later.
	 */
	public void onDeviceConnected() {
		if(isStateRestored) {
			uiHandler2.postDelayed(new Runnable() {
				@Override
				public void run() {
					onConnectionReady();
				}
			}, 200);
			return;
		}
		isStateRestored =true;
		// The stored JSON maps device names to flags. A missing name throws JSONException, which
		// leaves needDeleteConfig true. The name is then written as false, so later connections
		// read false and skip the write.
		if(!StringUtils.isEmpty(appContext.mStrDeviceName)) {
			JSONObject jsonConfig =settings.getFirstConfigNetwork();
			boolean needDeleteConfig=true;
			try {
				needDeleteConfig=jsonConfig.getBoolean(appContext.mStrDeviceName);
			} catch (JSONException e1) {
			}
			if(needDeleteConfig) {
				try {
					jsonConfig.put(appContext.mStrDeviceName, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				settings.setFirstConfigNetwork(jsonConfig);
			}
		}
		AppLog.info(TAG,"mInOffCarMode="+appContext.mInOffCarMode);
		if(!appContext.mInOffCarMode) {
			AppLog.info(TAG,"mConnectDeviceType="+appContext.mConnectDeviceType);
			// Connect types 3 and 1 are saved as they are, and any other value is saved as 2. For
			// every type except 3, the phone's Wi-Fi name, password and type are stored when a
			// name is known.
			if(appContext.mConnectDeviceType ==3) {
				AppLog.info(TAG,"setIsLastPhoneAsAp");
				settings.setConnectDeviceType(3);
			} else {
				if(appContext.mConnectDeviceType ==1) {
					AppLog.info(TAG,"setIsLastPhoneDirectConnectToDevice");
					settings.setConnectDeviceType(1);
				} else {
					AppLog.info(TAG,"setIsLastPhoneConnectWifi");
					settings.setConnectDeviceType(2);
				}
				if(!StringUtils.isEqual(appContext.mStrWifiName, null)) {
					AppLog.info(TAG,"saved mStrWifiName="+ appContext.mStrWifiName);
					settings.setLastPhoneConnectWifiName(appContext.mStrWifiName);
					settings.setLastPhoneConnectWifiPassword(appContext.mStrWifiPassword);
					settings.setLastPhoneConnectWifiType(appContext.mStrWifiType);
				}
			}
			// The device Wi-Fi name is stored only when present and different from the saved one.
			if(!StringUtils.isEqual(appContext.mDeviceWifiName, null)) {
				if(!StringUtils.isEqual(appContext.mDeviceWifiName, settings.getDeviceWifiName())) {
					String entry=appContext.mDeviceWifiName;
					settings.setDeviceWifiName(entry);
				}
			}
            appContext.mIsConnectionStable =true;
			if(!settings.isConnectDeviceEver()) {
				settings.setConnectDeviceEver(true);
			}
			// The remembered device Wi-Fi config is dropped unless the phone is connected directly
			// to the device.
			if(!appContext.mIsDirectConnectToDevice) {
				appContext.removeRemeberedDeviceWifiConfig();
			}
		}
		onConnectionReady();
	}

	/**
	 * After a status-manager reset, the MPD idle watcher restarts after 500 ms.
	 */
	public MpdStatusManager.ResetListener mpdResetListener=new MpdStatusManager.ResetListener() {
		@Override
		public void onReset() {
			appContext.mMpdIdleManager.startDelayed(500);
		}
	};

	/**
	 * Throttled: lastRestartMpdTime holds the earliest time for the next request and is set 7000
	 * ms ahead, so calls within 7 seconds of a sent request do nothing. The request passes a
	 * timeout of 30000, and its result is ignored.
	 */
	public void restartMpd() {
		AppLog.debug(TAG, "restartMpd");
		if (System.currentTimeMillis() >= lastRestartMpdTime) {
			AppLog.debug(TAG, "restartMpd actually");
			lastRestartMpdTime = System.currentTimeMillis() + 7000;
			HashMap<String, Object> args = new HashMap<>();
			args.put("timeout", 30000);
			DeviceClient.setRestartMpdTimeout(args, new DeviceCallback<DeviceResultInfo>() {
				@Override
				public void onFailure(int error, String message) {
				}

				@Override
				public void onSuccess(DeviceResultInfo data) {
				}

			});
		}
	}


	public TitleBarFragment getTitleBarFragment() {
		return titleBarFragment;
	}

	public BottomBarFragment getBottomBarFragment() {
		return bottomBarFragment;
	}

	/**
	 * In off-car mode or without internet, the flag is left as it is and the callback is posted.
	 * Otherwise the flag is cleared and set true only when the result is "ok" with status 0 or
	 * below. Errors still post the callback, so the chain continues.
	 */
	public void getActivateStatus(final Runnable callback) {
		if(appContext.mInOffCarMode || appContext.mIsNoInternet) {
			if(callback!=null) {
				uiHandler2.post(callback);
			}
			return;
		}
		isHifiAccountActivated =false;
		AppLog.debug(MainActivity.TAG,"try getActivateStatus");
		ApiClient.getActivateStatus(null, new ResultCallback<ActivateStatus>(){

			@Override
			public void onError(int status, String message) {
				if(callback!=null) {
					uiHandler2.post(callback);
				}
			}

			@Override
			public void onSuccess(ActivateStatus value) {
				if (StringUtils.isEqual(value.getResult(), "ok")) {
					if(value.getStatus()<=0) {
						isHifiAccountActivated =true;
					}
				}
				if(callback!=null) {
					uiHandler2.post(callback);
				}
			}
		});
	}

	/**
	 * Activation is requested only when getActivateStatus set the flag. The callback is posted on
	 * every path, so the chain always moves on.
	 */
	public void activateAccount(final Runnable callback) {
		if(appContext.mInOffCarMode || appContext.mIsNoInternet || !isHifiAccountActivated) {
			if(callback!=null) {
				uiHandler2.post(callback);
			}
			return;
		}
		AppLog.debug(MainActivity.TAG,"try activateAccount");
		ApiClient.activate(new HashMap<String,Object>(), new ResultCallback<Result>() {

			@Override
			public void onError(int status, String message) {
				AppLog.debug(MainActivity.TAG,"cannot activate hifi account on ourams");
				if(callback!=null) {
					uiHandler2.post(callback);
				}
			}

			@Override
			public void onSuccess(Result value) {
				AppLog.debug(MainActivity.TAG,"activate hifi account on ourams,result="+value.getResult());
				if(callback!=null) {
					uiHandler2.post(callback);
				}
			}			
		});
	}
	
	public long lastRestartMpdTime =0;

	public boolean isHifiAccountActivated =false;

	public int configRetryCount=0;

	/**
	 * At most three attempts, counted by configRetryCount, which callers reset to 0 first.
	 * Failures push the count to 1, 2, 3; the request repeats while the count is below 3, and
	 * after the third failure the callback runs. The callback travels in the DeviceDataCallback's
	 * value field.
	 */
	public void getDeviceConfig(Runnable callback) {
		if(appContext.mInOffCarMode) {
			if(callback!=null) {
				uiHandler2.post(callback);
			}
			return;
		}
		AppLog.debug(TAG,"try getDeviceConfig");
		DeviceClient.getConfigValue(null, new DeviceDataCallback<DeviceConfig>(callback){

			@Override
			public void onFailure(int error, String message) {
				AppLog.error(TAG,"getDeviceConfig fail");
				Runnable runnable = (Runnable) value;
				if(++configRetryCount<3) {
					getDeviceConfig(runnable);
				}
				else if(runnable!=null) {
					runnable.run();
				}
			}

			@Override
			public void onSuccess(DeviceConfig data) {
				// Invalid data is not stored, but the callback still runs, so later steps go on
				// with the previous config.
				if(data.isValid()) {
					AppLog.debug(TAG,"getDeviceConfig ok");
					appContext.mDeviceConfig=data;
					appContext.checkDeviceVolumeFeature();
					appContext.mLocalBroadcastManager.sendBroadcast(new Intent("com.minelix.ams501.GetDeviceConfig"));
				}
				else {
					AppLog.error(TAG,"getDeviceConfig invalid");
				}
				Runnable runnable = (Runnable) value;
				if(runnable!=null) {
					runnable.run();
				}
			}
		});
	}


	/**
	 * Starts the step chain on the UI thread. In off-car mode no device is present, so the device,
	 * canbus and display checks are marked done and only the app check may run.
	 */
	public void onConnectionReady() {
		uiHandler2.post(createConfigStepTask());

		if(appContext.mInOffCarMode) {
			isDeviceUpgradeChecked =true;
			isCanbusUpgradeChecked =true;
			isDispUpgradeChecked =true;
			if(!GlobalConfig.skipUpgradeCheck && settings.isAutoCheckUpgrade()) {
				checkAppUpgrade();
			}
		}
	}

	/**
	 * Without a device, or when the device has no play-all options, the global flag is forced
	 * false and the callback is posted. Invalid device data keeps the previous flag. In both
	 * device results, the callback runs directly.
	 */
	public void getDevicePlayAll(Runnable callback) {
		if(!appContext.mInOffCarMode && appContext.isDeviceHasPlayAllOptions()) {
			DeviceClient.getPlayAll(null, new DeviceDataCallback<DevicePlayAll>(callback){

				@Override
				public void onFailure(int error, String message) {
					Runnable runnable = (Runnable) value;
					if(runnable!=null) {
						runnable.run();
					}
				}

				@Override
				public void onSuccess(DevicePlayAll data) {
					Runnable runnable = (Runnable) value;
					if(data.isValid()) {
						GlobalConfig.playAllEnabled = data.enabled;
					}
					if(runnable!=null) {
						runnable.run();
					}
				}
			});
			return;
		}
		GlobalConfig.playAllEnabled = false;
		if(callback!=null) {
			uiHandler2.post(callback);
		}
	}
	
	/**
	 * Skipped in off-car mode or when the device lacks HiFi auto refresh. A valid answer updates
	 * mHifiQuality, and the callback runs on every path.
	 */
	public void getHifiQuality(Runnable callback) {
		if(appContext.mInOffCarMode || !appContext.isDeviceHasHifiAutoRefresh()) {
			if(callback!=null) {
				uiHandler2.post(callback);
			}
			return;
		}
		MpdCommonRequest.getHifiQuality(null, new DataCallback<HifiQuality>(callback){

			@Override
			public void onError(int error, String message) {
				Runnable runnable = (Runnable) value;
				if(runnable!=null) {
					runnable.run();
				}
			}

			@Override
			public void onSuccess(HifiQuality data) {
				Runnable runnable = (Runnable) value;
				if(data.isValid()) {
					appContext.mHifiQuality =data.quality;
				}
				if(runnable!=null) {
					runnable.run();
				}
			}
		});
	}
	
	/**
	 * The create…Task methods form the post-connection chain. Each step's callback builds the
	 * next: config, MPD sync, HiFi quality, play-all, config again only if still missing,
	 * activation status, activation, login, location, and last the heartbeat.
	 */
	public Runnable createRefreshHifiStatusTask() {
		return new Runnable() {
			@Override
			public void run() {
				runWithDeviceSync(createQualityStepTask());
			}
		};
	}

	public Runnable createRefreshConfigTask() {
		return new Runnable() {
			@Override
			public void run() {
				getActivateStatus(
						createRefreshActivateTask()
				);
			}
		};
	}

	public Runnable createRefreshActivateTask() {
		return new Runnable() {
			@Override
			public void run() {
				activateAccount(
						createLoginStepTask()
				);
			}
		};
	}

	public Runnable createLoginStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				loginServer(
						createLocationStepTask()
				);
			}
		};
	}

	/**
	 * Refreshes only the play-all flag, with no follow-up. The BcsIdleListener uses it when the
	 * device reports a media config change.
	 */
	public Runnable createMediaConfigTask() {
		return new Runnable() {
			@Override
			public void run() {
				getDevicePlayAll(null);
			}
		};
	}

	public Runnable createHifiStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				getDevicePlayAll(
						createPlayAllStepTask()
				);
			}
		};
	}

	public Runnable createQualityStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				getHifiQuality(
						createHifiStepTask()
				);
			}
		};
	}

	public Runnable createPlayAllStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				// If every config attempt failed, the counter is reset and config is fetched
				// again, up to three more attempts, before the account steps run. Otherwise the
				// account steps are posted directly.
				if(appContext.mDeviceConfig == null) {
					configRetryCount = 0;
					getDeviceConfig(
							createRefreshConfigTask()
					);
				}else{
					uiHandler2.post(
							createRefreshConfigTask()
					);
				}
			}
		};
	}

	public Runnable createConfigStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				configRetryCount = 0;
				getDeviceConfig(
						createRefreshHifiStatusTask()
				);
			}
		};
		}

	public Runnable createLocationStepTask() {
		return new Runnable() {
			@Override
			public void run() {
				updateLocationThenRun(
						createSendHeartbeatTask()
				);
			}
		};
	}

	public Runnable createSendHeartbeatTask() {
		return new Runnable() {
			@Override
			public void run() {
				sendHeartbeat(null);
			}
		};
	}

	/**
	 * This does not wait for the address: the callback runs after a fixed 1000 ms. If an address
	 * arrives, loginServer runs again without a callback so the server gets the location. Location
	 * updates then stop, and the callbacks are cleared on the next UI pass.
	 */
	public void updateLocationThenRun(Runnable callback) {
		appContext.mLocationManager.start();
		appContext.mLocationManager.requestAddress(new LocationHelper.AddressCallback() {
			@Override
			public void onAddressFound(LocationHelper.AddressInfo address) {
				loginServer(null);
				appContext.mLocationManager.stop();
				uiHandler2.post(new Runnable() {
					@Override
					public void run() {
						// 不再接收回调
						appContext.mLocationManager.clearCallbacks();
					}
				});
			}
		});
		uiHandler2.postDelayed(new ValueRunnable(callback){
			@Override
			public void run() {
				Runnable runnable = (Runnable) value;
				if (runnable != null){
					runnable.run();
				}
			}
		}, 1000);
	}
	/**
	 * Device info is required. Without it, in off-car mode, or without internet, the callback is
	 * posted and no request is sent. Unlike the other steps, the result callback runs the callback
	 * directly.
	 */
	public void loginServer(final Runnable callback) {
		if(appContext.mInOffCarMode || appContext.mIsNoInternet || appContext.mDeviceInfo2 ==null) {
			if(callback!=null) {
				uiHandler2.post(callback);
			}
			return;
		}

		HashMap<String,Object> args=new HashMap<String,Object>();
		args.put("serialNumber",appContext.mDeviceInfo2.serialnumber);
		args.put("boardVersion", appContext.mDeviceInfo2.hardwareversion);
		args.put("appVersion", appContext.mDeviceInfo2.softwareversion);
		args.put("kernalVersion", appContext.mDeviceInfo2.kernelversion);
		args.put("phoneType", "Android");
		args.put("phoneModel", Build.MODEL);
		args.put("phoneVersion", Build.VERSION.RELEASE);
		args.put("PhoneAppVersion", new AppInfo(activityContext).getVersionName(activityContext));
		// CAN fields are sent only for a non-zero CAN car type. Each optional field is added only
		// when present, and every '-' is removed from the compile date.
		if(appContext.mDeviceInfo2.canCartype !=0) {
			args.put("CanCarType",appContext.mDeviceInfo2.canCartype);
			args.put("CanCarSubType",appContext.mDeviceInfo2.canSubCartype);
			if(!StringUtils.isEqual(appContext.mDeviceInfo2.canSoftwareVersion, null)) {
				args.put("CanSoftwareVersion",appContext.mDeviceInfo2.canSoftwareVersion);
			}
			if(!StringUtils.isEqual(appContext.mDeviceInfo2.canHardwareVersion, null)) {
				args.put("CanHardwareVersion",appContext.mDeviceInfo2.canHardwareVersion);
			}
			if(!StringUtils.isEqual(appContext.mDeviceInfo2.canCompileDate, null)) {
				String canCompileDate=appContext.mDeviceInfo2.canCompileDate;
				canCompileDate=canCompileDate.replace("-","");
				args.put("CanComplieDate",canCompileDate);
			}
		}

		// The location is added only after updateLocationThenRun has found an address with text.
		if(appContext.mLocationManager.address!=null) {
			String address=appContext.mLocationManager.address.getAddressText();
			if(!StringUtils.isEqual(address,null)) {
				args.put("location",address);
			}
		}
		ApiClient.login(args, new TripleHolder<Result>(callback){

			@Override
			public void onError(int status, String message) {
				AppLog.debug(MainActivity.TAG,"login失败，错误码="+status+",消息="+message);
				if(callback!=null) {
					callback.run();
				}
			}

			@Override
			public void onSuccess(Result value) {
				AppLog.debug(MainActivity.TAG,"login result="+value);
				if(callback!=null) {
					callback.run();
				}
			}
			
		});
	}
	/**
	 * Starts the heartbeat manager, then runs the callback after 300 ms; at the end of the chain
	 * the callback is null.
	 */
	public void sendHeartbeat(Runnable callback) {
		appContext.mHeartbeatManager.start();
		uiHandler2.postDelayed(new ValueRunnable(callback){
    		@Override
    		public void run() {
    			Runnable runnable = (Runnable) value;
    			if (runnable != null){
    				runnable.run();
    			}
    		}
    	}, 300);
	}

	
	/**
	 * Outside off-car mode, and only with a known device address, this points both MPD request
	 * classes and the device client at the device, starts the monitors, and attaches new listener
	 * objects. The upgrade tasks and device names below are set up on every call.
	 */
	public void initDeviceConnection() {
		MpdCommonRequest mpdProxy=MpdCommonRequest.getInstance();
		if(appContext.mAddrDevice!=null && !appContext.mInOffCarMode) {
			mpdProxy.setIpPort(appContext.mAddrDevice.getHostAddress(), AppContext.mMpdPort);
			com.minelix.library.mpd.MpdCommonRequest.getInstance().setIpPort(appContext.mAddrDevice.getHostAddress(), AppContext.mMpdPort);
			DeviceClient.getInstance().setServer(appContext.mAddrDevice.getHostAddress(), AppContext.mQueryPort);
			appContext.mBcsIdleManager.start();
			bcsIdleListener =new BcsIdleListener(this);
			appContext.mBcsIdleManager.addListener(bcsIdleListener);
			appContext.mMpdIdleManager.start();
			mpdIdleListener =new MpdIdleListener(this);
			appContext.mMpdIdleManager.addListener(mpdIdleListener);
			appContext.mMpdStatusManager.start();
			mpdStatusListener =new MpdStatusListener(this);
			appContext.mMpdStatusManager.addStatusListener(mpdStatusListener);
			appContext.mMpdStatusManager.addResetListener(mpdResetListener);
			appContext.mMpdVolumeManager.refresh();
			appContext.mBcsPingManager.start();
			appContext.mMpdUpdateDatabaseManager.start();
			appContext.mCurrentSongManager.start();
			appContext.mCurrentSongManager.addListener(currentSongListener);
            appContext.mMpdDatabaseStatManager.register();
			appContext.mPendingPlayManager.registerIdleListeners();
		}

		// Test-internal devices get BoardFirmwareUpgrade. Otherwise DeviceUpgrade is created
		// below, because it is created only while the field is still null.
		if(appContext.mDeviceInfo2 != null && appContext.mIsTestInternal && appContext.mDeviceInfo2.isTestInternal()) {
			deviceUpgradeTask=new BoardFirmwareUpgrade(this,uiHandler2);
		}
		
		// The device name comes from device info when present and is replaced by the global
		// default when useDefaultDeviceName is set. Without device info, the API client takes the
		// name the HiFi info manager already holds.
		if(appContext.mDeviceInfo2 != null){
			appContext.mHifiInfoManager.setDeviceName(appContext.mDeviceInfo2.devicename);
			ApiClient.getInstance().setDeviceName(appContext.mDeviceInfo2.devicename);
			if(GlobalConfig.useDefaultDeviceName){
				appContext.mHifiInfoManager.setDeviceName(GlobalConfig.defaultDeviceName);
				ApiClient.getInstance().setDeviceName(GlobalConfig.defaultDeviceName);
			}
		}else {
			ApiClient.getInstance().setDeviceName(appContext.mHifiInfoManager.getDeviceName());
		}

		if(deviceUpgradeTask ==null) {
			deviceUpgradeTask =new DeviceUpgrade(this,uiHandler2);
		}
		if(appContext.mDeviceInfo2 != null) {
			deviceUpgradeTask.setDeviceNo(appContext.mDeviceInfo2.devicename);
			deviceUpgradeTask.setBoardVersion(appContext.mDeviceInfo2.softwareversion);
			deviceUpgradeTask.setHardwareType(""+appContext.mDeviceInfo2.hardwaretype);
			deviceUpgradeTask.setHardwareVersion(appContext.mDeviceInfo2.hardwareversion);
			deviceUpgradeTask.setSerialNo(appContext.mDeviceInfo2.serialnumber);
			deviceUpgradeTask.setKernelVersion(appContext.mDeviceInfo2.kernelversion);
		}
		if(appContext.mDeviceInfo2 != null && appContext.mIsTestInternal) {

		}
		
		if(canbusUpgradeTask ==null) {
			canbusUpgradeTask =new CanbusUpgrade(this,uiHandler2);
		}
		if(appContext.mDeviceInfo2 != null) {
			canbusUpgradeTask.setDeviceInfo(appContext.mDeviceInfo2);
		}

		if(dispUpgradeTask ==null) {
			dispUpgradeTask =new DispUpgrade(this,uiHandler2);
		}
		if(appContext.mDeviceInfo2 != null) {
			dispUpgradeTask.setDeviceInfo(appContext.mDeviceInfo2);
		}

		coverManager.setNoInternet(appContext.mIsNoInternet);

		// The two payment managers follow the same device-name rule as the HiFi info manager
		// above.
		if(appContext.mDeviceInfo2 !=null){
			appContext.mAlipayManager.setDeviceName(appContext.mDeviceInfo2.devicename);
		}else{
			appContext.mAlipayManager.setDeviceName(appContext.mHifiInfoManager.getDeviceName());
		}
		if(GlobalConfig.useDefaultDeviceName){
			appContext.mAlipayManager.setDeviceName(GlobalConfig.defaultDeviceName);
		}


		if(appContext.mDeviceInfo2 !=null){
			appContext.mWeixinPayManager.setDeviceName(appContext.mDeviceInfo2.devicename);
		}else{
			appContext.mWeixinPayManager.setDeviceName(appContext.mHifiInfoManager.getDeviceName());
		}
		if(GlobalConfig.useDefaultDeviceName){
			appContext.mWeixinPayManager.setDeviceName(GlobalConfig.defaultDeviceName);
		}
	}

	/**
	 * Sends a setProxy request to MPD and continues with the callback on success or failure. In
	 * off-car mode the callback is just posted.
	 */
	public void runWithDeviceSync(Runnable callback) {
		if(appContext.mInOffCarMode) {
			if(callback != null){
				uiHandler2.post(callback);
			}
			return;
		}
		MpdCommonRequest.setProxy(null, new DataCallback<MpdResponse>(callback){

			@Override
			public void onError(int error, String message) {
				Runnable runnable = (Runnable) value;
				if (runnable != null){
					runnable.run();
				}
			}

			@Override
			public void onSuccess(MpdResponse data) {
				Runnable runnable = (Runnable) value;
				if (runnable != null){
					runnable.run();
				}
			}

		});
	}

	/**
	 * Queries mQueryIpAddr with the query port and timeout. Only failures whose message contains
	 * "connot connect to" are retried, after 1500 ms, while upgradeRetryCount is above zero. Other
	 * failures end silently.
	 */
	public void queryDeviceInfo() {
		HashMap<String, Object> args = new HashMap<>();
		DeviceCallback<DeviceInfo2> callback = new DeviceCallback<DeviceInfo2>(){
			@Override
			public void onFailure(int error, String message) {
				if(destroyed) {
					return;
				}
				if(message.contains("connot connect to")) {
					if(upgradeRetryCount>0) {
						uiHandler2.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(destroyed) {
									return;
								}
								queryDeviceInfo();
							}
						}, 1500);
					}
					upgradeRetryCount--;
				}
			}

			@Override
			public void onSuccess(DeviceInfo2 data) {
				if(destroyed) {
					return;
				}
				appContext.mDeviceInfo2 =data;
			}

		};

		DeviceClient.getDeviceInfo(new DeviceRequest(appContext.mQueryIpAddr,AppContext.mQueryPort,AppContext.mQueryTimeout),args,callback);
	}

	/**
	 * Uses the device client's default server. Failures are ignored, so mDeviceInfo2 keeps its old
	 * value.
	 */
	public void queryDeviceInfoIfNeeded() {
		if(destroyed) {
			return;
		}
		DeviceClient.getAllInfoDefault(null, new DeviceCallback<DeviceInfo2>(){
			@Override
			public void onFailure(int error, String message) {
			}

			@Override
			public void onSuccess(DeviceInfo2 data) {
				if(destroyed) {
					return;
				}
				appContext.mDeviceInfo2 =data;
			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();
		AppLog.debug(TAG, "onStart");
	}

	@Override
	public void onStop() {
		AppLog.debug(TAG, "onStop");
		super.onStop();
		AppLog.debug(TAG, "onStop2");
	}


	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		AppLog.debug(TAG,"onDestroy");
		super.onDestroy();
		AppLog.debug(TAG,"onDestroy2");
        if(httpdServer!=null) {
            httpdServer.stop();
            httpdServer=null;
        }
        appContext.mPendingPlayManager.unregisterIdleListeners();
        appContext.mMpdDatabaseStatManager.unregister();
		appContext.mMpdUpdateDatabaseManager.stop();
		appContext.mBcsIdleManager.removeListener(bcsIdleListener);
		appContext.mBcsIdleManager.stop();
		appContext.mMpdIdleManager.removeListener(mpdIdleListener);
		appContext.mMpdIdleManager.stop();
		appContext.mMpdStatusManager.removeStatusListener(mpdStatusListener);
		appContext.mMpdStatusManager.removeResetListener(mpdResetListener);
		appContext.mMpdStatusManager.stop();
		appContext.mMpdVolumeManager.stop();
		appContext.mBcsPingManager.stop();
		appContext.mFileOperation.removeFileChangeListener(fileOperationListener);
		appContext.mLocationManager.stop();
		appContext.mLocationManager.clearCallbacks();
		appContext.mHeartbeatManager.stop();
		unregisterReceiver(actionReceiver);
		appContext.mLocalBroadcastManager.unregisterReceiver(localBroadcastReceiver);
		appContext.mWeixinPayManager.init(null);
		appContext.mCurrentSongManager.removeListener(currentSongListener);
		appContext.mCurrentSongManager.stop();
		try {
			unbindService(musicServiceConnection);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A single shared Runnable, so the idle listener can cancel a pending refresh with
	 * removeCallbacks.
	 */
	public Runnable playlistRefreshTask=new Runnable() {
		@Override
		public void run() {
			refreshPlaylist();
		}
	};

	/**
	 * Stores the full queue in AppContext. The first complete load while isSaved is false also
	 * starts the pending renew, upload and order-check jobs once. Partial results and errors are
	 * only logged.
	 */
	public void refreshPlaylist() {
		appContext.mMpdGetPlaylistManager.requestPlaylist(new PlaylistLoader.PlaylistListener(){

			@Override
			public void onComplete(List<Song> songList) {
				AppLog.debug(TAG,"onGetFinished size="+songList.size());
				if(destroyed) {
					return;
				}
				appContext.mMpdQueueList=songList;
				if(!isSaved) {
					isSaved=true;
					appContext.mHifiUnfinishedRenewManager.renewNext();
					appContext.mHifiRenewStatusUploadManager.uploadFirstPending();
					appContext.mWeixinUnfinishedOrderCheckManager.checkFirstPending();
					appContext.mWeixinOrderDetailUploadManager.uploadNext();
				}
			}

			@Override
			public void onPartial(List<Song> songList) {
				AppLog.debug(TAG,"onGetStep size="+songList.size());
			}
			
			@Override
			public void onError(int error, String message) {
				AppLog.debug(TAG,"获取playlist失败，错误码="+error+",消息="+message);
			}
			
		});
	}
	

	public boolean isRecoverPlayAfterPhone = false;
	public long recoverPlayTimeAfterPhone =0;

	/**
	 * musicService stays null until the bind completes; updateNotification copes with that by
	 * retrying.
	 */
	public ServiceConnection musicServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.debug(TAG, "onServiceConnected");
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			if (null != binder) {
				musicService = binder.getService();
				AppLog.debug(TAG, "get mMyMusicService");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.debug(TAG, "onServiceDisconnected");
			musicService = null;
		}
	};


	/**
	 * A move removes the queue entry with the old path, and a change removes the entry with the
	 * new path. Deletions are ignored.
	 */
	public FileOperationManager.OnFileChangeListener fileOperationListener=new FileOperationManager.OnFileChangeListener() {
		
		@Override
		public void onMoved(String oldPath, String newPath) {
			notifySongChanged(oldPath);
		}
		
		@Override
		public void onDeleted(String filePath) {
		}
		
		@Override
		public void onChanged(String oldPath, String filePath) {
			notifySongChanged(filePath);
		}
		
		public void notifySongChanged(String filePath) {
			if(appContext.mMpdQueueList ==null) return;
			if(filePath==null) return;
			// A path starting with "//" loses those two characters, so "//music/a.mp3" becomes
			// "music/a.mp3". Other paths go through CommonUtils.buildFileUrl. Only the first
			// matching song is deleted from the MPD queue.
			String localUrlFile = filePath.indexOf("//")==0 ? (filePath.substring(2)) : CommonUtils.buildFileUrl(filePath);
			for(Song song: appContext.mMpdQueueList){
				if(StringUtils.isEqual(localUrlFile, song.file)){
					HashMap<String,Object> args=new HashMap<>();
					args.put("id", song.id);
					MpdCommonRequest.deleteId(args, null);
					break;
				}
			}
		}

	};


	/**
	 * Handles the notification buttons, the test-config reload, the download and bring-to-front
	 * actions, and connectivity changes.
	 */
	private class MyActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.minelix.ams501.TestConfigChanged".equals(intent.getAction())) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				isExitingApp=false;
				GlobalConfig.loadFlags();
			} else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTENT_TO_DOWNLOAD")) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				PhoneTrackListFragment fragment = new PhoneTrackListFragment();
				fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
				fragment.setFolderPath(appContext.getStorageDirectory());
				fragmentController.pushFragment(fragment);
			} else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTENT_TO_FRONT")) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				activityManager.moveTaskToFront(getTaskId(), 0);
			}
			else if(intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE")) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				// Play/pause is refused with a toast in off-car mode, during a phone call, during
				// line-in playback, for URL type 9, or inside the busy window of a previous
				// command.
				if (appContext.mInOffCarMode) {
					showToast(getResources().getString(R.string.off_car_mode_warning));
					return;
                }else if (appContext.mDevicePhoneCall) {
					showToast(getResources().getString(R.string.warning_phonecall));
					return;
				} else if(appContext.mLineinPlay){
					showToast(getResources().getString(R.string.warning_linein_play));
					return;
				}else if (appContext.mCurrentUrlType== 9) {
					showToast(getResources().getString(R.string.cannot_play_on_bluetooth_channel));
					return;
				} else {
					if (System.currentTimeMillis() < appContext.mTimeOperatePlay) {
						showToast(appContext.getString(R.string.busy));
						return;
					}
					// The notification state flips first, and operatePlayDeadline moves 1 second
					// ahead so polled status does not undo it. The command follows the new state,
					// and either result clears the busy window early.
					if(statusHolder.playState !=Status.PlayState.MPD_STATE_PLAY) {
						statusHolder.playState=Status.PlayState.MPD_STATE_PLAY;
					} else {
						statusHolder.playState=Status.PlayState.MPD_STATE_PAUSE;
					}
					operatePlayDeadline=System.currentTimeMillis()+1000;
					appContext.mTimeOperatePlay=System.currentTimeMillis()+appContext.TIMEOUT_OPERATE_PLAY;
					if(statusHolder.playState==Status.PlayState.MPD_STATE_PAUSE || statusHolder.playState==Status.PlayState.MPD_STATE_STOP) {
						MpdCommonRequest.pause(null,new ResponseCallback<MpdResponse>(){

							@Override
							public void onError(int status, String message) {
								appContext.mTimeOperatePlay =0;
							}

							@Override
							public void onSuccess(MpdResponse value) {
								appContext.mTimeOperatePlay =0;
							}
							
						});
					} else if(statusHolder.playState==Status.PlayState.MPD_STATE_PLAY) {
						MpdCommonRequest.play(null,new ResponseCallback<MpdResponse>(){

							@Override
							public void onError(int status, String message) {
								appContext.mTimeOperatePlay =0;
							}

							@Override
							public void onSuccess(MpdResponse value) {
								appContext.mTimeOperatePlay =0;
							}
							
						});
					}
				}
				refreshNotification(MainActivity.this);//更新通知
			} else if (intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_PLAY_NEXT")) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				if (appContext.mInOffCarMode) {
					showToast(getResources().getString(R.string.off_car_mode_warning));
					return;
				}
				if (appContext.mDevicePhoneCall) {
					showToast(getResources().getString(R.string.warning_phonecall));
					return;
				}
				if (appContext.mLineinPlay) {
					showToast(getResources().getString(R.string.warning_linein_play));
					return;
				}
				// Within TIMEOUT_OPERATE_PLAY of an earlier command, the press is refused. The
				// busy window is set below, and both results of the next request clear it back to
				// 0.
				if (System.currentTimeMillis() < appContext.mTimeOperatePlay) {
					showToast(appContext.getString(R.string.busy));
					return;
				}
				MpdCommonRequest.next(null,new ResponseCallback<MpdResponse>(){

					@Override
					public void onError(int status, String message) {
						appContext.mTimeOperatePlay =0;
					}

					@Override
					public void onSuccess(MpdResponse value) {
						appContext.mTimeOperatePlay =0;
					}
					
				});
				appContext.mTimeOperatePlay =System.currentTimeMillis()+appContext.TIMEOUT_OPERATE_PLAY;
			} else if(intent.getAction().equals("com.minelix.ams501phone.ACTION_CONTROL_DELETE")) {
				AppLog.debug(TAG,"receive "+intent.getAction());
				// Delete tells the in-app receiver to finish this screen as a non-user exit, and
				// also stops the service.
				Intent lossIntent=new Intent("com.minelix.ams501.LossConnect");
				appContext.mLocalBroadcastManager.sendBroadcast(lossIntent);
				stopMusicAndServices();
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// With autoStart on a connected network, account state 8 triggers a fresh account
				// info fetch. In off-car mode, state 11 shows the account-outdate dialog. The
				// policies retry only while paused and not destroyed, and show failure dialogs
				// only when not paused.
				if (activeNetInfo != null) {
					if (NetworkInfo.State.CONNECTED == activeNetInfo.getState()) {
						if(GlobalConfig.autoStart) {
							if(appContext.mHifiAccountState.getState()== 8) {
								HifiCheckAccountAgent agent=new HifiCheckAccountAgent();
								agent.setVisibilityChecker(new RenewPolicy(){
									@Override
									public boolean shouldRetry() {
										return paused && !destroyed;
									}

									@Override
									public boolean shouldShowFailedDialog() {
										return !paused;
									}
								});
								agent.setFragmentManager(fragmentManager);
								agent.refreshAccountInfo(new ResultCallback<AccountInfo>(){

									@Override
									public void onSuccess(AccountInfo value) {
									}

									@Override
									public void onError(int type, String message) {
									}

								});
							}
							if (appContext.mInOffCarMode){
								if(appContext.mHifiAccountState.getState()== 11) {
									HifiCheckAccountAgent agent=new HifiCheckAccountAgent();
									agent.setVisibilityChecker(new RenewPolicy(){
										@Override
										public boolean shouldRetry() {
											return paused && !destroyed;
										}

										@Override
										public boolean shouldShowFailedDialog() {
											return !paused;
										}
									});
									agent.setFragmentManager(fragmentManager);

									agent.showAccountOutdateDialog();
								}
							}
						}
					}
				}
			}
			 else if (intent.getAction().equals("com.minelix.ams501.order.CheckActivityExist")) {
				 AppLog.debug(TAG,"receive "+intent.getAction());
				abortBroadcast();
			 }
		}
	}

	/**
	 * All three in-app actions finish the screen as a non-user exit, so the phone's Wi-Fi is not
	 * switched back.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.minelix.ams501.DeviceNetworkConfig".equals(action)) {
				AppLog.debug(TAG,"receive "+action);
				isExitingApp=false;
				finish();
			} else if("com.minelix.ams501.EnterOffCarMode".equals(action)) {
				AppLog.debug(TAG,"receive "+action);
				isExitingApp=false;
				finish();
			} else if("com.minelix.ams501.LossConnect".equals(action)) {
				AppLog.debug(TAG,"receive "+action);
				isExitingApp=false;
				finish();
			}
		}
	}


	/**
	 * False until the first complete playlist load. It is kept in the instance state, so a
	 * restored activity does not rerun the pending jobs.
	 */
	public boolean isSaved =false;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main looper. Messages that arrive after destroy are dropped.
	 */
	private class UiHandler2 extends Handler{
		@Override
		public void handleMessage(Message message) {
			if(destroyed) {
				return;
			}
			// 4、5、7、8：对应的版本检查已完成
			switch(message.what) {
			case 1:{
				onDeviceConnected();
				break;
			}
			case 4:{
				isDeviceUpgradeChecked=true;
				checkUpgradeResults();
				break;
			}
			case 5:{
				isAppUpgradeChecked=true;
				checkUpgradeResults();
				break;
			}
			case 7:{
				isCanbusUpgradeChecked=true;
				checkUpgradeResults();
				break;
			}
			case 8:{
				isDispUpgradeChecked=true;
				checkUpgradeResults();
				break;
			}
			}
		}
	}
	
	public Handler uiHandler2=new UiHandler2();

	/**
	 * Guarded by AppContext.mUpgradeChecked, so it runs once per AppContext, not once per
	 * activity. Test-internal builds use FirmwareUpgrade. When auto check is off, no request is
	 * sent and isAppUpgradeChecked stays false.
	 */
	public void checkAppUpgrade() {
		if(appContext.mUpgradeChecked) {
			return;
		}
		appContext.mUpgradeChecked =true;
		appUpgradeTask = (appContext.mIsTestInternal? new FirmwareUpgrade(this, uiHandler2) :
				new AndroidUpgradeChecker(this, uiHandler2));

		if(!GlobalConfig.skipUpgradeCheck && settings.isAutoCheckUpgrade()) {
			appUpgradeTask.requestVersionInfo(5);
		}
		AppLog.debug(TAG,"checkAppUpgrade");
	}

	@Override
	public void onBackPressed() {
		if(slidingMenu!=null) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
				return;
			}
		}
		if(fragmentController.isEmpty()) {
			return;
		}
		// As in the other screens: a screen's own back handler (a folder level up, leaving batch
		// edit) gets the key first.
		if(fragmentController.handleBackPressed()) {
			return;
		}
		AppLog.debug(TAG,"mFragmentList.size()="+ fragmentController.getFragmentList().size());
		if(fragmentController.getFragmentList().size()==1) {
			showQuitDialog();
		} else {
			int size= fragmentController.getFragmentList().size();
			fragmentController.popFragment();
		}
	}

    /**
     * onCreate calls this only when a device was connected before. It checks the HiFi account when
     * autoStart is set.
     */
    public void initDeviceConnection2() {
        if(GlobalConfig.autoStart) {
            HifiCheckAccountAgent agent=new HifiCheckAccountAgent() {};
            agent.setFragmentManager(getSupportFragmentManager());
            agent.checkHifiAccount();
        }
    }

	public BroadcastReceiver actionReceiver=new MyActionReceiver();

	public BroadcastReceiver localBroadcastReceiver=new LocalBroadcastReceiver();

	/**
	 * Shared by the unfinished-renew and unfinished-order managers: retry only while paused and
	 * alive, and show failure dialogs only while visible.
	 */
	public RenewPolicy weixinOrderCheckCallback=new RenewPolicy(){

		@Override
		public boolean shouldShowFailedDialog() {
			return !paused;
		}

		@Override
		public boolean shouldRetry() {
			return paused && !destroyed;
		}};
}
