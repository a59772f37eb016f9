/*
 * Holds the process-wide state of the app and of its connection to the device, reached through the
 * lazily created getInstance singleton. init(Context) must run before anything that touches the
 * context. It stores the context, loads settings, resets session flags and builds the managers,
 * caches and HTTP configs. It also hands mOnGetSocketFactoryListener to the MPD, device-query and
 * FTP layers, so their sockets get bound to a connected Wi-Fi network whose address shares the
 * target's prefix. The isDevice... queries answer from mDeviceConfig when present, and otherwise
 * from the hardware type and firmware version in mDeviceInfo2, with off-car mode switching many
 * features off. It also installs a crash handler that writes a record file, offers toast and
 * wait-dialog helpers, and copies connection fields to and from a Bundle when an activity is
 * recreated.
 */
package com.minelix.dms500;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.DeviceClient;
import api.FtpPath;
import app.build.BuildInfo;
import feedback.FeedbackTask;
import executor.MyExecutor;
import app.fileops.FileOperationManager;
import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import md5.Md5Config;
import app.mpd.MpdCommonRequest;
import app.mpd.MpdLogListener;
import payment.AlipayManager;
import app.permission.PermissionUtils;
import app.prefs.AppSettings;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.transfer.FtpDirectoryTask;
import app.weixinpay.WeixinPayManager;
import app.weixinpay.WeixinUnfinishedOrderCheckManager;
import app.net.WifiScanner;

import com.minelix.ams501.ErrorMessageActivity;
import com.minelix.ams501.OffcarModeActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.DevicePingWatcher;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.MpdStatusWatcher;
import com.minelix.ams501.util.MpdVolumeManager;
import com.minelix.ams501.util.CurrentSongManager;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.HeartbeatManager;
import com.minelix.ams501.util.HifiInfoManager;
import com.minelix.ams501.util.HifiPlayUrlCache;
import com.minelix.ams501.util.HifiUnfinishedRenewManager;
import com.minelix.ams501.util.LocationHelper;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayManager;
import com.minelix.ams501.util.PlaylistLoader;
import com.minelix.ams501.util.RenewStatusUploader;
import com.minelix.ams501.util.StateHolder;
import com.minelix.ams501.util.TaskQueue;
import com.minelix.ams501.util.WeixinOrderUploader;
import com.minelix.ams501.util.WifiConnectManager;
import com.minelix.ams501.util.XiamiArtistUpdateManager;
import com.minelix.ams501.util.XiamiPlayUrlCache;
import com.minelix.ams501.xiami.cache.XiamiArtistDatabase;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.ximalaya.ting.android.opensdk.httputil.Config;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501lib.communicate.data.DeviceConfig;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.util.BcsRequestThread;
import com.minelix.library.mpd.data.AudioBalance;
import com.minelix.library.mpd.data.AudioDelay;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.Status;
import com.quaronia.library.network.UpgradeBase;
import com.quaronia.library.util.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

/**
 * Serializable and Cloneable; fields marked transient (handler, caches, song lists, crash handler)
 * are left out of serialization, and clone gives a shallow copy that shares every referenced
 * manager and list with the original.
 */
public class AppContext implements Serializable,Cloneable {

	// The device address and ports can be pointed elsewhere (e.g. a test machine) with the system
	// properties ams501.device.host, ams501.mpd.port, ams501.query.port, ams501.ftp.port and
	// ams501.discovery.port.
	public static final String DEFAULT_QueryIpAddr = System.getProperty("ams501.device.host", "192.168.8.1");

	/**
	 * Stops the idle and ping watchers on the device link and the three MPD pollers; all five
	 * fields are assigned in init, so calling this before init fails on a null field.
	 */
	public void MainLeaveCloseConnections() {
		mBcsIdleManager.stopWatching();
		mBcsPingManager.stopWatching();
		mMpdStatusManager.stopPolling();
		mMpdIdleManager.stopWatching();
		mMpdVolumeManager.stopPolling();
	}

	/**
	 * Integer.getInteger falls back to the given default when the property is absent or not a
	 * parseable integer, and these values are fixed after class loading unless code assigns them
	 * directly.
	 */
	public static int mMpdPort = Integer.getInteger("ams501.mpd.port", 6600);
	public static int mQueryPort = Integer.getInteger("ams501.query.port", 3331);
	public static int mDiscoveryPort = Integer.getInteger("ams501.discovery.port", 8888);
	public static int mQueryTimeout = 4000;
	public DeviceIdleWatcher mBcsIdleManager; /* 检测设备空闲 */
	public DevicePingWatcher mBcsPingManager; /* 与设备保持连接 */
	public Status status = new Status(); /* 全局status */
	public boolean mDevicePhoneCall;
	public InetAddress mAddrPhone = null;                      /* 手机IP地址 */
	public InetAddress mAddrDevice = null;                     /* 设备IP地址 */
	public String mQueryIpAddr = DEFAULT_QueryIpAddr;                         /* 搜索设备的IP地址 */

	public static int FTP_PORT = Integer.getInteger("ams501.ftp.port", 21);
	public static String FTP_USER = "soundbox";
	public static String FTP_PASSWD = "<FTP_PASSWORD>";

	public boolean mInOffCarMode = false;	                			/* 是否处于离车模式 */
	public String mStrDeviceName = null;						/* 设备名 */
	public DeviceInfo2 mDeviceInfo2 = null;            			/* 设备详细信息 */
	public boolean mShowTreeFile = true;                				/* 是否显示目录树文件 */
	public boolean mShowBtnOffcarMode;                            /* 离车模块按钮是否显示 */

	public static AppContext sInstance = null;
	/**
	 * Created while the instance is constructed, so it posts to the Looper of the constructing
	 * thread; showWaitWindow and hideWaitWindow schedule and cancel DelayCloseWaitRunnable on it.
	 */
	public transient Handler mHandler = new Handler();

	/**
	 * Stays null until init stores the application context; every resource, file and
	 * system-service helper below dereferences it.
	 */
	private Context mContext;

	public PowerManager.WakeLock mWakeLock;

	/*
	 * 执行异步、并行请求
	 */
	public MyExecutor mMyExecutor;

	public MpdIdleWatcher mMpdIdleManager;
	public MpdStatusManager mMpdStatusManager;
	public MpdVolumeManager mMpdVolumeManager;
	public boolean mDspInsertStatus = false;
	public DbUpdateStatusManager mMpdUpdateDatabaseManager;	/* 更新数据库管理器 */

	public MpdStatusWatcher mMpdDatabaseStatManager; /* MPD数据库状态管理器 */
	public TaskQueue mPendingAfterLineinManager; /* 进入lineIn后操作的执行队列 */
	/**
	 * Emptied by release and set to null by resetSessionState.
	 */
	public transient List<Song> CurrentSongList;
	public transient byte[] data;
	/**
	 * Not filled here; release clears it.
	 */
	public transient HashMap<String, Drawable> mDrawableCache = new HashMap<String, Drawable>();
	public Song mCurrentSong;
	/**
	 * Separate from status above; both start as empty Status objects.
	 */
	public transient Status statusFromManager = new Status();/* 全局status */
	/*
	 * 对设备的当前播放歌曲统一管理
	 */
	public CurrentSongManager mCurrentSongManager;

	public PendingPlayManager mPendingPlayManager;
	public HifiPlayUrlCache mHifiPlayUrlCache;
	public XiamiPlayUrlCache mXiamiPlayUrlCache;
	public XiamiArtistDatabase mXiamiArtistDatabase;
	public XiamiArtistUpdateManager mXiamiArtistUpdateManager;
	public String mXiamiCollectionKeyWord; /* 虾米歌单当前标签 */
	public boolean mXiamiCollectionIsLoadFromSearch; /* 虾米歌单按标签搜索 */
	public Config mXmDefaultConfig; /* 喜马拉雅默认HTTP设置 */
	public Config mXmShortConfig; /* 喜马拉雅短超时HTTP设置 */
	public MusicScanManager mMusicScanManager;
	public PlaylistLoader mMpdGetPlaylistManager;/* 获取设备歌曲列表 */

	public boolean mUpgradeChecked;
	public boolean mIsNeedShowLossConnectDialog;
	public Locale mLocale;                /* locale */
	public boolean mIsConnectionStable;
	public Md5Config mMd5Config;         /* md5存储 */
	public FavoriteManager mFavoriteManager;      /* 收藏管理类 */
	public DownloadedFileManager mDownloadedFileManager;	/* 已下载音乐管理类 */
	public FileOperationManager mFileOperation;				/* 文件操作 */
	public DownloadSongManager mDownloadSongManager;		/* 下载歌曲 */
	public AlipayManager mAlipayManager;	          		/* 支付管理类 */
	public HifiInfoManager mHifiInfoManager;         		/* HIFI信息管理类 */
	public StateHolder mHifiAccountState;					/* HIFI账号状态 */

	public HifiUnfinishedRenewManager mHifiUnfinishedRenewManager;		/* HIFI 未完成的续费订单 */
	public RenewStatusUploader mHifiRenewStatusUploadManager;		/* 上传HIFI续费状态 */
	public LocationHelper mLocationManager;			/* 定位信息管理类 */
	public HeartbeatManager mHeartbeatManager;			/* 心跳包管理类 */
	public WeixinUnfinishedOrderCheckManager mWeixinUnfinishedOrderCheckManager;
	public WeixinPayManager mWeixinPayManager;	          		/* 微信支付管理类 */
	public WeixinOrderUploader mWeixinOrderDetailUploadManager;		/* 上传微信订单详细信息 */

	public boolean mHasNewVersion = false;				/* 发现新版本 */
	public boolean mHasHifiAccount = true;				/* 是否有效HIFI账号 */
	public boolean mIsLackOfPerssion = false;				/* 是否缺少必要权限 */

	public boolean mIsTest = false;
	public boolean mIsTestInternal = false;

	public boolean mIsHostpotEnabledAtFirst = false; /* 是否开启android热点 */
	public boolean mIsWifiEnabledAtFirst = false;      /* wifi功能是否开启 */
	public WifiScanner mWifiScanner;
	public String mWifiNameAtFirst = null;        /* wifi热点名 */
	public long mTimeOperateAp = 0;   /* 操作AP的时间 */
	public WifiConfiguration mOldWifiConfiguration; /* 旧无线配置 */
	public WifiConnectManager mMyWifiConnectManager;
	public String mDeviceWifiName;
	public DeviceIdleInfo.LINEIN_MODE mLineinMode = DeviceIdleInfo.LINEIN_MODE.none; /* 当前LineIn模式 */
	/**
	 * resetSessionState does not touch this; detectInit clears it to 0, and the instance-state
	 * Bundle saves and restores it.
	 */
	public int mWaitForDeviceConnectInOperationFlag = 0;
	public boolean mLineinPlay;
	public LocalBroadcastManager mLocalBroadcastManager;

	public String mStrWifiName; /*连接设备的名字 */
	public String mStrWifiPassword; /*连接设备的密码 */
	public String mStrWifiType; /*设备wifi的类型 */
	public final String mDeviceWifiPassword = "<DEVICE_WIFI_PASSWORD>"; /*默认设备的WiFi热点密码 */
	public List<Song> mMpdQueueList;
	/**
	 * Starts at 0; this class never changes it.
	 */
	public int mCurrentUrlType = 0; /*当前播放的歌曲链接类型 */
	public int mHttpdPort;     /* Httpd 端口 */
	public DeviceConfig mDeviceConfig;  /*设备型号配置*/
	public AppSettings mAppConfig;      /*软件配置*/

	public long mHifiAccountNo = 0;
	public final int TIMEOUT_OPERATE_PLAY = 5000;
	public long mTimeOperatePlay = 0;
	public AudioBalance mAudioBalance = new AudioBalance();
	public AudioDelay mAudioDelay = new AudioDelay();
	/**
	 * Starts at 1; this class never changes it.
	 */
	public int mHifiQuality = 1;
	/**
	 * Starts at 0; this class never changes it.
	 */
	public long mTimeEnablePopupVolumeDialog = 0;
	/**
	 * The subwoofer range defaults to 0..15; detectInit clears mHasDspSubwooferVolume so a new
	 * device must report it again.
	 */
	public boolean mEnableDspSubwooferVolume = false;
	public boolean mHasDspSubwooferVolume = false;
	public int mDspSubwooferVolume;
	public int mDspSubwooferVolumeMin = 0;
	public int mDspSubwooferVolumeMax = 15;

	/*创建文件下载文件夹*/
	public String getFileReceiveDirectory() {
		// Builds the storage directory plus a resource-named subfolder and creates it if missing.
		// A failed mkdirs is ignored, so callers get the path back even when the folder could not
		// be made.
		String strFilereceivePath = getStorageDirectory() + "/" +
				mContext.getResources().getString(R.string.filereceivePath);
		File destDir = new File(strFilereceivePath);

		try {
			if (destDir.exists() == false) {
				destDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strFilereceivePath;
	}

	/**
	 * 重启记录保存路径
	 */
	public String getRestartRecordDirectory() {
		// Same pattern as getFileReceiveDirectory, using the reboot-record resource name as the
		// subfolder.
		String strFilereceivePath = getStorageDirectory() + "/" +
				getString(R.string.reboot_record);
		File destDir = new File(strFilereceivePath);

		try {
			if (destDir.exists() == false) {
				destDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strFilereceivePath;
	}

	/**
	 * app保存崩溃记录路径
	 */
	public String getCurshRecordDirectory() {
		// Used by the crash handler to place record files, so it must still work on a crashing
		// thread; creation errors are only printed.
		String strFilereceivePath = getStorageDirectory() + "/" +
				getString(R.string.crash_record);
		File destDir = new File(strFilereceivePath);
		try {
			if (destDir.exists() == false) {
				destDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strFilereceivePath;
	}


	/**
	 * Writes to settings only when the stored flag differs, so the repeated calls from
	 * isDeviceSupportHifi do not rewrite an unchanged value.
	 */
	public final void saveHifiSupported(boolean supported) {
		if (mAppConfig.isBoardSupportHifi() != supported) {
			mAppConfig.setBoardSupportHifi(supported);
		}
	}

	/**
	 * 判断是否支持Hifi
	 * @return
	 */
	public boolean isDeviceSupportHifi() {
		// In off-car mode there is no live version to check, so the flag saved by the last online
		// check is returned. Otherwise the answer is computed and persisted as a side effect.
		if (mInOffCarMode) {
			return mAppConfig.isBoardSupportHifi();
		}

		if (mDeviceInfo2 == null) {
			return false;
		}
		// 判断版本
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);
		if (devVersionSoftware.mVersionH == 1) {
			if (devVersionSoftware.compareTo(new Version("1.1.61")) >= 0) {
				saveHifiSupported(true);
				return true;
			} else {
				saveHifiSupported(false);
				return false;
			}
		} else if (devVersionSoftware.mVersionH == 2) {
			if (devVersionSoftware.compareTo(new Version("2.1.6")) >= 0) {
				saveHifiSupported(true);
				return true;
			} else {
				saveHifiSupported(false);
				return false;
			}
		} else {
			saveHifiSupported(true);
			return true;
		}
	}

	/**
	 * 判断设备是否支持EQ
	 *
	 * @return
	 */
	public boolean isDeviceHasEq() {
		// mDeviceConfig is checked before the off-car flag, so a present config decides even in
		// off-car mode; without one, every hardware type except 5 has EQ.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasEq;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持EQ */
			return false;
		}

		if (mDeviceInfo2.hardwaretype == 5) {
			return false;
		}

		return true;
	}

	/**
	 * Unlike isDeviceHasEq, off-car mode wins over the config here; the fallback enables DoP only
	 * for hardware type 13.
	 */
	public boolean isDeviceHasDop() {
		if (mInOffCarMode) {  /* 离车模式不支持Dop */
			return false;
		}

		if (mDeviceConfig != null) {
			return mDeviceConfig.hasDop;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		int hardwareType = mDeviceInfo2.hardwaretype;
		return hardwareType == 13;
	}

	/**
	 * 判断设备是否有功放
	 *
	 * @return
	 */
	public boolean isDeviceHasAmplifier() {
		// With no device info at all the answer is true, so an unknown device is treated as having
		// an amplifier; a known device has one only for hardware types 6 and 8.
		if (mInOffCarMode) {
			return false;
		}

		if (mDeviceConfig != null) {
			return mDeviceConfig.hasAmplifier;
		}

		if (mDeviceInfo2 == null) {
			return true;
		}

		int hardwareType = mDeviceInfo2.hardwaretype;
		return hardwareType == 6 || hardwareType == 8;
	}

	/**
	 * 判断设备是否支持蓝牙
	 *
	 * @return
	 */
	public boolean isDeviceHasBluetooth() {
		// No off-car check. Firmware from 3.0.0 up always reports Bluetooth; older firmware
		// reports it only for hardware types 10 to 13, so a type 9 on 2.9.9 gives false.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasBluetooth;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		Version versionComparison = new Version(3, 0, 0);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);
		if (devVersionSoftware.compareTo(versionComparison) < 0) {
			switch (mDeviceInfo2.hardwaretype) {
				case 10:
				case 11:
				case 12:
				case 13:
					return true;
				default:
					return false;
			}
		}
		return true;
	}

	/**
	 * 判断设备是否支持显示蓝牙版本信息
	 *
	 * @return
	 */
	public boolean isDeviceDisplayBluetoothVersionInfo() {
		// True whenever device info has been received, whatever the model or version.
		return mDeviceInfo2 != null;
	}

	/**
	 * 判断设备是否支持播放全部非歌单歌曲，如全部歌曲、全部专辑、全部艺术家等
	 *
	 *
	 * @return
	 */
	public boolean isDeviceHasPlayAllOptions() {
		// The null check comes before the off-car check, so with no device info this returns true
		// even in off-car mode. The threshold is 3.0.6: 3.0.5 gives false and 3.0.6 gives true.
		if (mDeviceInfo2 == null) {
			return true;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		Version versionPlayAll = new Version(3, 0, 6);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL); 		// 设备发过来的版本号
		if (devVersionSoftware.compareTo(versionPlayAll) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断设备是否保存播放状态
	 *
	 * @return
	 */
	public boolean isDeviceHasSaveMpdPlayStatus() {
		// Same order and null default as isDeviceHasPlayAllOptions, with a 3.0.5 threshold.
		if (mDeviceInfo2 == null) {
			return true;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		Version versionPlayAll = new Version(3, 0, 5);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL); 		// 设备发过来的版本号
		if (devVersionSoftware.compareTo(versionPlayAll) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断设备是否插入usb是否自动播放
	 *
	 * @return
	 */
	public boolean isDeviceHasUsbAutoplay() {
		// Identical rule to isDeviceHasSaveMpdPlayStatus: true without device info, false off-car,
		// otherwise firmware 3.0.5 or newer.
		if (mDeviceInfo2 == null) {
			return true;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		Version versionPlayAll = new Version(3, 0, 5);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL); 		// 设备发过来的版本号
		if (devVersionSoftware.compareTo(versionPlayAll) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断设备是否支持能够正确处理HIFI列表在线更新
	 *
	 * @return
	 */
	public boolean isDeviceHasHifiAutoRefresh() {
		// No off-car or config check; an unknown device defaults to true, and a known one needs
		// firmware 2.3.21 or newer.
		if (mDeviceInfo2 == null) {
			return true;
		}

		Version versionRefresh = new Version(2, 3, 21);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL); 		// 设备发过来的版本号

		if (devVersionSoftware.compareTo(versionRefresh) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断设备是否支持没有信号超时时间
	 *
	 * @return
	 */
	public boolean isDeviceHasNoSignalTime() {
		// Config first, then true for an unknown device, then false off-car. Types 1 to 6, 8, 10
		// and 13 qualify, so types 7, 9, 11, 12 and above 13 do not.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasNoSignalTime;
		}

		if (mDeviceInfo2 == null) {
			return true;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		int hardwareType = mDeviceInfo2.hardwaretype;
		if ((hardwareType == 8)
				|| (hardwareType == 10)
				|| (hardwareType == 13)
				|| (hardwareType == 1)
				|| (hardwareType == 2)
				|| (hardwareType == 3)
				|| (hardwareType == 4)
				|| (hardwareType == 5)
				|| (hardwareType == 6)
		) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 判断是否支持多系统音量调节
	 *
	 * @return
	 */
	public boolean isDeviceHasMultiSystemVolumeRegulate() {
		// Both conditions must hold: firmware 3.0.2 or newer and hardware type 10 or 13. A type 10
		// on 3.0.1 gives false.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasMultiSystemVolumeRegulate;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		Version versionPlayAll = new Version(3, 0, 2);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL); 		// 设备发过来的版本号

		if (devVersionSoftware.compareTo(versionPlayAll) >= 0) {
			int hardwareType = mDeviceInfo2.hardwaretype;
			if (hardwareType == 10
					|| hardwareType == 13
			) {
				return true;
			}
		}
		return false;

	}

	/**
	 * 判断是否支持Linein自动模式
	 *
	 * @return
	 */
	public boolean isDeviceHasLineinModeAuto() {
		// Excludes type 7 as well as the types excluded by isDeviceHasLineinMode, so a type 7
		// device has line-in but not the automatic mode.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasLineinModeAuto;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		switch (mDeviceInfo2.hardwaretype) {
			case 7:
			case 9:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				return false;
			default:
				return true;
		}
	}

	/**
	 * 判断是否支持Linein模式
	 *
	 * @return
	 */
	public boolean isDeviceHasLineinMode() {
		// Off-car mode is checked before the config, so it overrides it; types 9, 11, 12, 14, 15
		// and 16 have no line-in.
		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		if (mDeviceConfig != null) {
			return mDeviceConfig.hasLineinMode;
		}


		if (mDeviceInfo2 == null) {
			return false;
		}

		switch (mDeviceInfo2.hardwaretype) {
			case 9:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				return false;
			default:
				return true;
		}
	}

	/**
	 * 判断是否支持Linein Aux模式
	 *
	 * @return
	 */
	public boolean isDeviceHasLineinModeAux() {
		// Whitelist of hardware types with an AUX line-in; an unknown device gives false.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasLineinModeAux;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		switch (mDeviceInfo2.hardwaretype) {
			case 3:
			case 4:
			case 5:
			case 7:
			case 10:
			case 9:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 判断是否有系统音量调节
	 *
	 * @return
	 */
	public boolean isDeviceHasSystemVolumeRegulate() {
		// With no device info this returns true. Known devices qualify only for types 1, 3, 5, 7,
		// 10 and 13.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasSystemVolumeRegulate;
		}

		if (mDeviceInfo2 == null) {
			return true;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		int hardwareType = mDeviceInfo2.hardwaretype;
		if ((hardwareType == 1)
				|| (hardwareType == 3)
				|| (hardwareType == 5)
				|| (hardwareType == 7)
				|| (hardwareType == 10)
				|| (hardwareType == 13)
		) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 判断是否有怪圈模式
	 *
	 * @return
	 */
	public boolean isDeviceHasCircleMode() {
		// The config branch returns the config's line-in flag.
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasLineinMode;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}
		// 判断版本
		Version versionComparison = new Version(2, 3, 11);
		// Parses the single softwareversion string instead of the three numeric parts used
		// elsewhere.
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareversion);

		// Firmware 2.3.11 or newer enables the mode, except on types 9, 11, 12, 14, 15 and 16;
		// older firmware returns false whatever the type.
		boolean softwareCheck = devVersionSoftware.compareTo(versionComparison) >= 0;
		if (softwareCheck) {
			switch (mDeviceInfo2.hardwaretype) {
				case 9:
				case 11:
				case 12:
				case 14:
				case 15:
				case 16:
					return false;
				default:
					break;
			}
		}
		return softwareCheck;
	}

	/**
	 * 判断是否为低于2.3.11的版本，怪圈模式有问题
	 * @return
	 */
	public boolean isDeviceHasCircleModeBug() {
		// The version half of isDeviceHasCircleMode inverted, with no type filter: 2.3.10 gives
		// true and 2.3.11 gives false. It is false without device info or when off-car.
		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}
		// 判断版本
		Version versionComparison = new Version(2, 3, 11);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareversion);
		return devVersionSoftware.compareTo(versionComparison) < 0;
	}

	/**
	 * 判断是否有DSP效果
	 *
	 * @return
	 */
	public boolean isDeviceHasDsp() {
		// Off-car first, then config; the fallback type list is exactly the set that
		// isDeviceHasLineinMode rejects, so by hardware type alone a device has either DSP or
		// line-in.
		if (mInOffCarMode) {  /* 离车模式不支持DSP模式 */
			return false;
		}

		if (mDeviceConfig != null) {
			return mDeviceConfig.hasDsp;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		switch (mDeviceInfo2.hardwaretype) {
			case 9:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 判断Spdif(数字输出模式)
	 *
	 * @return
	 */
	public boolean isDeviceHasSpdif() {
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasSpdif;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		// Type 10 depends on firmware. At 3.0.2 or newer it returns true; below that the case
		// falls through into default and returns false. Types 5, 7 and 13 return true on any
		// version.
		switch (mDeviceInfo2.hardwaretype) {
			case 5:
			case 7:
			case 13:
				return true;
			case 10:
				Version versionComparison = new Version(3, 0, 2);
				Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);

				if (devVersionSoftware.compareTo(versionComparison) >= 0) {
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * 判断是否有车模预设音量
	 *
	 * @return
	 */
	public boolean isDeviceHasCarPresetVolume() {
		if (mDeviceConfig != null) {
			return mDeviceConfig.hasCarPresetVolume;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		// 判断版本，3.0.2到3.0.9之间的版本不支持
		Version versionComparison = new Version(3, 0, 2);
		Version versionComparison1 = new Version(3, 0, 9);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);
		if (devVersionSoftware.compareTo(versionComparison) < 0 ||
				devVersionSoftware.compareTo(versionComparison1) > 0
		) {
			int hardwareType = mDeviceInfo2.hardwaretype;
			if (hardwareType == 9
					|| hardwareType == 14
					|| hardwareType == 16
					|| hardwareType == 11
					|| hardwareType == 12
			) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断设备是否支持最小2秒的无信号时间
	 *
	 * @return
	 */
	public boolean isDeviceSupportLineinDelay2() {
		// With a config, support means its minimum no-signal time is at most 2, so a minimum of 3
		// gives false; without one, firmware 2.3.9 or newer is required.
		if (mInOffCarMode) {
			return false;
		}

		if (mDeviceConfig != null) {
			return (mDeviceConfig.noSignalTimeMin <= 2);
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		Version version = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);

		Version versionSupport = new Version("2.3.9");

		return (version.compareTo(versionSupport) >= 0);
	}

	/**
	 * 判断设备是否支持新播放ID
	 *
	 * @return
	 */
	public boolean isDeviceHasNewPlayId() {
		// False without device info or off-car; otherwise firmware 3.0.0 or newer.
		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}

		Version versionComparison = new Version(3, 0, 0);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);
		return devVersionSoftware.compareTo(versionComparison) >= 0;
	}

	/**
	 * 判断是否支持视频模式
	 *
	 * @return
	 */
	public boolean isDeviceHasVideoMode() {
		// Same shape as isDeviceHasNewPlayId with a 2.0.0 threshold.
		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}


		Version versionComparison = new Version(2, 0, 0);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);
		return devVersionSoftware.compareTo(versionComparison) >= 0;
	}

	/**
	 * 判断是否支持交换下一首按键
	 *
	 * @return
	 */
	public boolean isDeviceHasCanSwapNextKey() {
		// Same shape with a 2.3.21 threshold.
		if (mDeviceInfo2 == null) {
			return false;
		}

		if (mInOffCarMode) {  /* 离车模式不支持 */
			return false;
		}


		Version versionComparison = new Version(2, 3, 21);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);

		return devVersionSoftware.compareTo(versionComparison) >= 0;
	}

	/**
	 * Always false; no device state is consulted.
	 */
	public boolean isDeviceNeedForceUpgrade() {
		return false;
	}

	/**
	 * 手机是否支持读设备的AP
	 *
	 * @return
	 */
	public static boolean isPhoneCanReadApSettings() {

		// API 26 and above is rejected outright. On API 25 only, a model string starting with
		// lowercase "vivo " is rejected, because String.matches tests the whole string and is
		// case-sensitive. All other phones pass.
		if (getSdkVersionNumber() >= getAndroid8_0_SdkVersionNumber()) {   /* 安卓8.0及以上不支持 */
			return false;
		}

		if (getSdkVersionNumber() >= getAndroid7_1_SdkVersionNumber()) { /* 安卓7.1及以上的vivo不支持 */
			String brand = Build.MODEL;        // 手机型号
			if (brand.matches("vivo .*")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断是否显示设备EQ的开关
	 *
	 * @return
	 */
	public boolean isDeviceShowEqSwitchButton() {
		// Config first; otherwise firmware 2.3.22 or newer and hardware type 4, 6 or 10.
		if (mDeviceConfig != null) {
			return mDeviceConfig.showEqSwitchButton;
		}

		if (mDeviceInfo2 == null) {
			return false;
		}

		Version versionComparison = new Version(2, 3, 22);
		Version devVersionSoftware = new Version(mDeviceInfo2.softwareVersionH, mDeviceInfo2.softwareVersionM, mDeviceInfo2.softwareVersionL);

		if (devVersionSoftware.compareTo(versionComparison) >= 0) {
			switch (mDeviceInfo2.hardwaretype) {
				case 4:
				case 6:
				case 10:
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	public boolean mHasUsbInsert = false;             /* 有Usb插入 */

	//获取设备音乐目录
	public String getDeviceMusicDirectory() {
		// Starts an FtpDirectoryTask with request code 1000 and no listener, then returns the
		// resource path at once without waiting for the task.
		String strDir = mContext.getString(R.string.device_music_dir);
		FtpDirectoryTask task = new FtpDirectoryTask(null);
		HashMap<String, Object> dataBank = new HashMap<String, Object>();
		dataBank.put("dir_path", strDir );

		task.execute(1000, dataBank);
		return strDir;
	}


	/**
	 * Only rejects null or empty names; it never touches the file system.
	 */
	public boolean isFileWriteable(String strFileName) {
		if( strFileName == null || strFileName.length() == 0){
			return false;
		}
		return true;
	}


	/**
	 * Up to API 29 the folder is the external storage root plus the app name; from API 30 it is a
	 * music subfolder of the app's internal files directory. The folder is created on each call,
	 * and failures are ignored.
	 */
	public String getStorageDirectory() {
		String strFileName = null;
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion <= Build.VERSION_CODES.Q) {
			strFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
			String strMusic = "/" + mContext.getResources().getString(R.string.app_name);
			strFileName = strFileName + strMusic;
		}else {
			String pathInternal =  mContext.getFilesDir().getAbsolutePath();
			strFileName = pathInternal + "/music";
		}

		File destDir = new File(strFileName);
		try {
			if (destDir.exists() == false) {
				destDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strFileName;
	}


	/**
	 * Leaves every manager null; init must be called before the instance is used.
	 */
	public AppContext() {
		AppLog.d( "AppContext", "constructor" );
	}

	/**
	 * Object.clone copies field references, so the clone shares managers, handler and lists. The
	 * catch branch would return null, though the class implements Cloneable.
	 */
	@Override
	public AppContext clone() {
		AppContext cloneObj = null;
		try {
			cloneObj = (AppContext) super.clone( );
		} catch ( CloneNotSupportedException e ) {
			e.printStackTrace( );
		}
		return cloneObj;
	}

	/**
	 * The order matters. mContext and mAppConfig must be set before detectInit, because detectInit
	 * reads the storage directory and initLanguage returns early while mAppConfig is null. The
	 * socket listener is registered before the watchers are built, so their sockets are bound to
	 * Wi-Fi.
	 */
	public void init(Context app) {
		mContext = app;
		AppLog.d( "AppContext", "init" );

		AppSettings.getInstance().init(app);
		mAppConfig = AppSettings.getInstance();

		GlobalConfig.resetFlags();
		GlobalConfig.loadFlags();

		detectInit();

		UpgradeBase.setFilePath( "com.minelix.ams501.fileprovider" );

		PowerManager pm = (PowerManager)app.getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here; acquiring and releasing it is left to its users.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AMS501:mywakelock");
		// The single Toast reused by every toast overload; calling toast before init fails on it.
		mToast = new Toast(app);

		mMyExecutor = new MyExecutor();

		MpdCommonRequest.getInstance().init(app);
		MpdCommonRequest.getInstance().setLogListener(mOnGetSocketFactoryListener);
		mMpdIdleManager = new MpdIdleWatcher();
		mMpdStatusManager = new MpdStatusManager();

		DeviceClient.getInstance().init(app);
		BcsRequestThread.setSocketHook(mOnGetSocketFactoryListener);
		FtpPath.setSocketFactoryListener(mOnGetSocketFactoryListener);
		mBcsIdleManager = new DeviceIdleWatcher();
		mBcsPingManager = new DevicePingWatcher();

		// Enabled here and again by resetSessionState; release disables it.
		mPendingPlayManager = new PendingPlayManager( AppContext.this );
		/* 默认设置MPD播放操作有效 */
		mPendingPlayManager.setDisabled(false);

		mHifiPlayUrlCache = new HifiPlayUrlCache();
		mXiamiPlayUrlCache = new XiamiPlayUrlCache();
		mXiamiArtistDatabase = new XiamiArtistDatabase( mContext );
		mXiamiArtistUpdateManager = new XiamiArtistUpdateManager( mContext, mXiamiArtistDatabase );
		XiamiCommonRequest.getInstance().init( mContext, "YOUR_APP_KEY", "YOUR_APP_SECRET" );
		// Two HTTP configs: 30000 for connect, read and write by default, and 5000 for each when a
		// quick failure is wanted.
		mXmDefaultConfig = new Config();
		mXmDefaultConfig.connectionTimeOut = 30000;
		mXmDefaultConfig.readTimeOut = 30000;
		mXmDefaultConfig.writeTimeOut = 30000;
		mXmShortConfig = new Config();
		mXmShortConfig.connectionTimeOut = 5000;
		mXmShortConfig.readTimeOut = 5000;
		mXmShortConfig.writeTimeOut = 5000;

		mMusicScanManager = new MusicScanManager( mContext );

		mMpdGetPlaylistManager = new PlaylistLoader();
		mPendingAfterLineinManager = new TaskQueue(mContext, AppContext.this);

		mMd5Config = new Md5Config( mContext );
		mFavoriteManager = new FavoriteManager( mContext );
		mDownloadedFileManager = new DownloadedFileManager(mContext, mFavoriteManager);
		mDownloadSongManager = new DownloadSongManager(mContext, mFavoriteManager, mDownloadedFileManager );
		mFileOperation = FileOperationManager.getInstance( mContext );
		// Binds the downloaded-file manager only after FileOperationManager has been fetched,
		// since it needs that instance.
		mDownloadedFileManager.bindDownloadManager( mFileOperation );
		mMpdUpdateDatabaseManager = new DbUpdateStatusManager();

		mAlipayManager = new AlipayManager();
		mHifiInfoManager = new HifiInfoManager( mContext );
		mHifiAccountState = new StateHolder();
		mHifiUnfinishedRenewManager = new HifiUnfinishedRenewManager(this, mAppConfig );
		mHifiRenewStatusUploadManager = new RenewStatusUploader( this, mAppConfig );
		mLocationManager = new LocationHelper();
		mLocationManager.init( this.mContext );
		mHeartbeatManager = new HeartbeatManager();
		mWeixinUnfinishedOrderCheckManager = new WeixinUnfinishedOrderCheckManager(this, mAppConfig);
		mWeixinPayManager = new WeixinPayManager();
		mWeixinOrderDetailUploadManager = new WeixinOrderUploader( this, mAppConfig );

		mCurrentSongManager = new CurrentSongManager();
		mMpdVolumeManager = new MpdVolumeManager();
		mWifiScanner = new WifiScanner( mContext );
		mMpdDatabaseStatManager = new MpdStatusWatcher();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance( mContext );

		mMyWifiConnectManager = new WifiConnectManager( mContext );

		initLanguage();

	}

	/**
	 * Clears the process default handler to null, which also removes the crash handler installed
	 * by detectInit; a later detectInit installs a new one, because the identity check in
	 * setDefaultUncaughtExceptionHandler no longer matches.
	 */
	public void deinit() {
		resetSessionState();

		Thread.setDefaultUncaughtExceptionHandler( null );
	}

	/**
	 * Posted by showWaitWindow when a timeout is given; it dismisses the wait dialog and clears
	 * the reference, so a later showWaitWindow can create a new one.
	 */
	private Runnable DelayCloseWaitRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.d( "AppContext", "DelayCloseWaitRunnable" );
			if( WaitDialog != null ) {
				WaitDialog.dismiss();
				WaitDialog = null;
			}
		}
	};
	/**
	 * At most one wait dialog exists at a time; showWaitWindow does nothing while this is
	 * non-null.
	 */
	private Dialog WaitDialog = null;

	private Toast mToast;

	public final int MSG_TOAST_SHORT = 0x1000;

	public final int MSG_TOAST_LONG = 0x1001;

	/**
	 * Also removes a pending DelayCloseWaitRunnable, so an old timeout cannot close a dialog shown
	 * later.
	 */
	public void hideWaitWindow() {
		String msg;
		if( WaitDialog != null ) {
			WaitDialog.dismiss();

			msg = "hideWaitWindow dismiss";
		} else {
			msg = "hideWaitWindow null";
		}
		AppLog.d("AppContext", msg);
		WaitDialog = null;

		mHandler.removeCallbacks( DelayCloseWaitRunnable );
	}

	/**
	 * Resets only per-session flags: off-car mode, the cached song list, line-in mode, the upgrade
	 * check and the call flag, and it re-enables pending play. Device info, addresses and managers
	 * are kept.
	 */
	public final void resetSessionState() {
		mInOffCarMode = false;

		CurrentSongList = null;
		mShowBtnOffcarMode = true;

		mIsNeedShowLossConnectDialog = false;

		if( mPendingPlayManager != null ) {
			mPendingPlayManager.setDisabled(false);
		}
		mLineinMode = DeviceIdleInfo.LINEIN_MODE.none;
		mUpgradeChecked = false;
		mDevicePhoneCall = false;
	}
	/**
	 * Runs at the start of device detection. It resets session and discovery fields, points the
	 * query address back at the default, and re-reads the test-mode marker files, so adding or
	 * removing them takes effect on the next detection.
	 */
	public void detectInit() {
		resetSessionState();

		mDeviceWifiName = null;
		mAddrPhone = null;
		mIsConnectionStable = false;
		mQueryIpAddr = DEFAULT_QueryIpAddr;
		mWaitForDeviceConnectInOperationFlag = 0;

		mIsTest = isTestFileExist();                        /* 假如有此文件，则为测试模式 */
		mIsTestInternal = isTestInternalFileExist();        /* 假如有此文件，则为内部测试模式 */
		mHasDspSubwooferVolume = false;

		initLanguage();
		setDefaultUncaughtExceptionHandler();	/* 崩溃 */
	}

	/**
	 * Returns without effect before init, when mAppConfig is still null.
	 */
	public void initLanguage() {
		if (mAppConfig == null) {
			return;
		}
		checkLanguageType( Locale.getDefault( ) );
	}
	/**
	 * 语言类型
	 * 0英   1中  2泰  3韩
	 */
	public int mLanguageType = 0;
	/**
	 * Decides the language type from the locale, which then enables auto start and auto connect
	 * only for Chinese.
	 */
	public void checkLanguageType(Locale localeCurrent) {
		AppLog.d( "AppContext", "default locale=" + localeCurrent );
		AppLog.d( "AppContext", "getCountry=" + localeCurrent.getCountry( ) );
		AppLog.d( "AppContext", "getLanguage=" + localeCurrent.getLanguage() );

		// Two keys are built: the full language_country tag for Chinese, Thai and Korean, and the
		// bare language for English. So zh_CN maps to 1 but zh_TW falls to 0, while en_US and
		// en_GB both map to 0.
		String localeTag = localeCurrent.getLanguage() + "_" + localeCurrent.getCountry( );
		String language =  localeCurrent.getLanguage();
		int languageType = 0;
		if( StringUtils.isEqual( localeTag, "zh_CN" )  ) {
			languageType = 1;
		} else if( StringUtils.isEqual( language, "en" )  ) {
			languageType = 0;
		} else if( StringUtils.isEqual( localeTag, "th_TH" ) ) {
			languageType = 2;
		} else if( StringUtils.isEqual( localeTag, "ko_KR" )  ) {
			languageType = 3;
		}  else {
			languageType = 0;
		}

		AppLog.d( "AppContext", "languageType=" + languageType );

		mLanguageType = languageType;

		// Only type 1 turns GlobalConfig.autoStart and autoConnect on; every other language turns
		// both off.
		if (languageType == 1) {
			GlobalConfig.autoStart = true;
			GlobalConfig.autoConnect = true;
		}else {
			AppLog.d( "AppContext", "languageType is not chinese, has no hifi, has no ximalaya" );
			GlobalConfig.autoStart = false;
			GlobalConfig.autoConnect = false;
		}
	}

	/**
	 * 设备是否禁止升级
	 * @param deviceInfo2
	 * @return
	 */
	public static boolean isForbiddenUpgradeDevice( DeviceInfo2 deviceInfo2 ) {
		// True for exactly 1.0.42 or for anything below 1.1.41: 1.1.40 gives true and 1.1.41 gives
		// false. The argument must not be null, since it is dereferenced with no check.
		Version versionForbidden1 = new Version( 1, 0, 42 );
		Version versionForbidden2 = new Version( 1, 1, 41 );
		Version version = new Version( deviceInfo2.softwareVersionH, deviceInfo2.softwareVersionM, deviceInfo2.softwareVersionL );
		return version.compareTo( versionForbidden1 ) == 0 || version.compareTo( versionForbidden2 ) < 0;
	}

	/**
	 * Null-checked, unlike isForbiddenUpgradeDevice; only firmware exactly 2.3.20 is blocked.
	 */
	public static boolean isForbiddenUpgradeCan( DeviceInfo2 deviceInfo2 ) {
		if( deviceInfo2 == null ) {
			return false;
		}
		Version versionForbidden1 = new Version( 2, 3, 20 );
		Version version = new Version( deviceInfo2.softwareVersionH, deviceInfo2.softwareVersionM, deviceInfo2.softwareVersionL );
		return version.compareTo( versionForbidden1 ) == 0;
	}

	/**
	 * 用于配对的设备名判断
	 *
	 * @param name
	 * @return
	 */
	public static boolean isNameMatchDevice(String name) {
		// Accepts null or empty input by returning false before any character is read.
		if(name == null) {
			return false;
		}

		if(name.length() < 1) {
			return false;
		}

		//!< 去掉引号 "
		if(name.charAt(0) == '"') {
			// Wi-Fi SSIDs may arrive wrapped in double quotes, so at most one quote is stripped
			// from each end. A lone quote, or a pair of quotes, becomes empty and returns false.
			name = name.substring(1);

			if(name.length() < 1) {
				return false;
			}
		}

		if(name.charAt(name.length() - 1) == '"') {
			name = name.substring(0, name.length() - 1);

			if(name.length() < 1) {
				return false;
			}
		}

		// String.matches tests the whole string. A name starting with soundbox or GH passes;
		// music_box must be followed by exactly 5 or 6 letters or digits, so music_boxAB12C passes
		// and music_boxAB12CDE does not.
		if(name.matches("soundbox.*")) {
			return true;
		} else if(name.matches("^GH.*")) {
			return true;
		} else if(name.matches("^music_box[a-zA-Z0-9]{5,6}")) {
			return true;
		}

		return false;
	}

	/**
	 * API levels for Android 6.0, 7.0, 7.1 and 8.0, used to compare against getSdkVersionNumber.
	 */
	public static int getAndroid6_0_SdkVersionNumber() {
		return 23;
	}

	public static int getAndroid7_0_SdkVersionNumber() {
		return 24;
	}

	public static int getAndroid7_1_SdkVersionNumber() {
		return 25;
	}

	public static int getAndroid8_0_SdkVersionNumber() {
		return 26;
	}

	/**
	 * Returns 0 if reading SDK_INT throws, which makes every version comparison above act as on an
	 * old phone.
	 */
	public static int getSdkVersionNumber() {
		int androidVersion;
		try {
			androidVersion = Build.VERSION.SDK_INT;        // 安卓版本
		} catch ( Exception e ) {
			androidVersion = 0;
		}
		return androidVersion;
	}

	public static void openHotspotSettingsActivity(Context activity) {
		Intent intent;

		String manufacturer = Build.MANUFACTURER;
		AppLog.d( "AppContext", "manufacturer=" + manufacturer );
		String model = Build.MODEL;
		// Two listed models and manufacturer HUAWEI get the network operator settings screen.
		// Every other phone gets the settings app's TetherSettings component, opened with the VIEW
		// action that replaces the placeholder action given to the constructor.
		if( StringUtils.isEqual( model, "ELS-AN00" ) || StringUtils.isEqual( model, "LIO-AN00" ) || StringUtils.isEqual( manufacturer, "HUAWEI" ) ) {
			intent = new Intent( Settings.ACTION_NETWORK_OPERATOR_SETTINGS );
		} else {
			intent = new Intent("/");
			ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
			intent.setComponent(comp);
			intent.setAction("android.intent.action.VIEW");
		}
		activity.startActivity( intent );
	}

	/**
	 * Not read or written elsewhere in this class.
	 */
	public boolean mIsEverUpdateDbId = false;

	/**
	 * Remembers the handler this instance installed, so repeated
	 * setDefaultUncaughtExceptionHandler calls do not wrap it again.
	 */
	private transient Thread.UncaughtExceptionHandler mCrashHandler = null;

	/**
	 * Returns early when our handler is still the process default. Otherwise it wraps whatever
	 * default is current, so the previous handler still runs after the crash record is written.
	 */
	public void setDefaultUncaughtExceptionHandler() {
		if( mCrashHandler != null && Thread.getDefaultUncaughtExceptionHandler( ) == mCrashHandler ) {
			return;
		}
		Thread.UncaughtExceptionHandler UncaughtHandler = new Thread.UncaughtExceptionHandler() {
			// Captured when the anonymous handler is created, before it replaces the default, so
			// this is the handler that was installed earlier.
			public Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler( );

			@Override
			public void uncaughtException( Thread thread, Throwable ex ) {
				AppLog.e( "AppContext", "exception=" + ex );
				ex.printStackTrace();

				// Version name and build date are added as a header. Any failure here is silently
				// skipped, leaving a record that starts straight with the exception.
				Calendar buildTime = Calendar.getInstance();
				StringBuilder stackTrace = new StringBuilder(  );
				try {
					UpgradeBase checker = new AndroidUpgradeChecker( mContext,null);
					buildTime.setTime( BuildInfo.BUILD_DATE );

					stackTrace.append( "版本号　:" + checker.getLocalVersionName() + "\n" );
					// Calendar.MONTH counts from 0, hence the +1 to print a calendar month.
					stackTrace.append( "编译日期:" + String.format( "%04d-%02d-%02d  %02d:%02d:%02d", buildTime.get( Calendar.YEAR ), buildTime.get( Calendar.MONTH ) + 1, buildTime.get( Calendar.DAY_OF_MONTH ), buildTime.get( Calendar.HOUR_OF_DAY ), buildTime.get( Calendar.MINUTE ), buildTime.get( Calendar.SECOND ) ) + "\n\n" );
				} catch ( Exception e ) {
				}

				// The record holds the exception text and then each stack frame on its own line;
				// causes are not walked.
				stackTrace.append( ex.toString() );
				stackTrace.append( "\n\n" );
				StackTraceElement[] stack = ex.getStackTrace();
				for( int i = 0, n = stack.length; i < n; ++i ) {
					stackTrace.append( stack[i].toString() + "\n" );
				}

				String strFilePath = getCurshRecordDirectory() + "/";		// 主目录
				Calendar currentTime = Calendar.getInstance();
				// The file name carries the current time down to the second, so two crashes in the
				// same second would write to the same name.
				String strFileSuffix = String.format( "崩溃记录-%04d年%02d月%02d日%02d时%02d分%02d秒.txt", currentTime.get( Calendar.YEAR ), currentTime.get( Calendar.MONTH ) + 1, currentTime.get( Calendar.DAY_OF_MONTH ), currentTime.get( Calendar.HOUR_OF_DAY ), currentTime.get( Calendar.MINUTE ), currentTime.get( Calendar.SECOND ) );
				strFilePath += strFileSuffix;

				String strCrashRecoed = stackTrace.toString();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream( strFilePath );
					fos.write(strCrashRecoed.getBytes());
				} catch ( Exception e ) {
					e.printStackTrace();
				} finally {
					if( fos != null ) {
						try {
							fos.close();
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}

				// In internal test mode the record is also shown in ErrorMessageActivity before
				// the process goes down.
				if( mIsTestInternal ) {
					showErrorMessage( "崩溃了", strCrashRecoed );
				}

				// Each FeedbackTask, one with the crash text and one with zipped logcat, runs on
				// its own thread. The crashing thread joins each in turn, so it waits for both
				// before passing the exception on.
				try {
					FeedbackTask fileCrushSaveTask = new FeedbackTask("crush.txt", strCrashRecoed.getBytes("UTF-8"));
					Thread crushSaveThread = new Thread(fileCrushSaveTask);
					crushSaveThread.start();
					try {
						crushSaveThread.join();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

					// 写入日志
					FeedbackTask fileLogSaveTask = new FeedbackTask( "log.zip", CommonUtils.zipLogcat( null ) );
					Thread logSaveThread = new Thread(fileLogSaveTask );
					logSaveThread.start();
					try {
						logSaveThread.join();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Hands the exception to the previously installed handler, or kills the process
				// itself when there was none.
				if( defaultHandler != null ) {
					defaultHandler.uncaughtException( thread, ex );
				} else {
					android.os.Process.killProcess( android.os.Process.myPid( ) );
				}
			}
		};
		mCrashHandler = UncaughtHandler;
		Thread.setDefaultUncaughtExceptionHandler( UncaughtHandler );
	}

	/**
	 * Does nothing while a dialog is already shown. timeOut is in seconds: 5 schedules the
	 * auto-close after 5000 ms, and 0 or less leaves the dialog open until hideWaitWindow.
	 */
	public void showWaitWindow(Context context, int timeOut) {
		if( WaitDialog != null ) {
			return;
		}
		AppLog.d("AppContext", "showWaitWindow");

		WaitDialog = createLoadingDialog( context, "" );
		WaitDialog.show();

		if( timeOut > 0 ) {
			mHandler.postDelayed(DelayCloseWaitRunnable, timeOut * 1000);
		}
	}

	/**
	 * 是否支持全局音量控制
	 *
	 * @return
	 */
	public boolean isMpdSystemVolumeRegulateEnabled() {
		// Any non-zero mode counts as enabled; the default of 1 starts enabled.
		return mMpdSystemVolumeRegulateMode != 0;
	}

	public int mMpdSystemVolumeRegulateMode = 1;
	public boolean mAllowShowUpgradeDeviceDialog = true;

	/**
	 * Applies the locale chosen by getAppLocale to the given context's resources through
	 * updateConfiguration.
	 */
	public void updateLocale( Context context ) {
		Resources resources = context.getResources( );
		DisplayMetrics dm = resources.getDisplayMetrics( );
		Configuration config = resources.getConfiguration( );
		AppLog.d( "AppContext", "default locale=" + Locale.getDefault( ) );
		Locale localeTarget = getAppLocale( );
		AppLog.d( "AppContext", "current locale=" + config.locale );
		AppLog.d( "AppContext", "target locale=" + localeTarget );

		if( config.locale == localeTarget ) {
			// 语言相同不作处理
			return;
		}

		config.locale = localeTarget;
		AppLog.d( "AppContext", "set locale=" + config.locale );
		resources.updateConfiguration( config, dm );
	}

    /**
     * Maps the saved language setting to a Locale. "auto" and any unrecognised value fall back to
     * the system default, and the saved value "en_EN" maps to plain English. mAppConfig must be
     * set, so this fails before init.
     */
    public final Locale getAppLocale() {
		Locale language = null;

		Locale localeDef = Locale.getDefault( );
		AppLog.d("AppContext", "default locale=" + Locale.getDefault( ));
		AppLog.d("AppContext", "getCountry=" + localeDef.getCountry( ));
		AppLog.d("AppContext", "getLanguage=" + localeDef.getLanguage());
		AppLog.d("AppContext", "getDisplayCountry=" + localeDef.getDisplayCountry( ));
		AppLog.d("AppContext", "getDisplayName=" + localeDef.getDisplayName( ));
		AppLog.d("AppContext", "getDisplayLanguage=" + localeDef.getDisplayLanguage());

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppLog.d("AppContext", "getScript=" + localeDef.getScript());
		}

		AppLog.d("AppContext", "getVariant=" + localeDef.getVariant());
		AppLog.d("AppContext", "getDisplayVariant=" + localeDef.getDisplayVariant());

		String strLanguage = mAppConfig.getLanguage();
		AppLog.d("AppContext", "current language=" + strLanguage );
		if( StringUtils.isEqual( strLanguage, "auto" ) == false ) {
			if( StringUtils.isEqual( strLanguage, "zh_CN" ) ) {
				language = Locale.SIMPLIFIED_CHINESE;
			} else if( StringUtils.isEqual( strLanguage, "en_EN" ) ) {
				language = Locale.ENGLISH;
			} else if( StringUtils.isEqual( strLanguage, "th_TH" ) ) {
				language = new Locale("th", "TH");
			} else if( StringUtils.isEqual( strLanguage, "ko_KR" ) ) {
				language = Locale.KOREA;
			} else {
				language = Locale.getDefault( );
			}
		} else {
			language = Locale.getDefault( );
		}
		return language;
	}

	/**
	 * From API 24 the configuration holds a locale list and the first entry is used; older
	 * versions read the single locale field.
	 */
	public Locale getLocale() {
		Configuration config = getContext().getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return config.getLocales().get(0);
		}
		return config.locale;
	}

	/**
	 * mContext is the context given to init, not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed
	 * to start an activity from it.
	 */
	public void showErrorMessage(String title, String content) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass( mContext, ErrorMessageActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		mContext.startActivity(intent);
	}

	/**
	 * 进入离车模块操作界面
	 */
	public void enterOffcarMode( Context context ) {
		// The flag is set before the activity starts, so capability queries made while it opens
		// already see off-car mode. setDirectConnectToDevice(false) also clears mIsNoInternet.
		mInOffCarMode = true;
		setDirectConnectToDevice( false );
		Intent offcarIntent = new Intent();
		offcarIntent.setClass( context, OffcarModeActivity.class);
		context.startActivity(offcarIntent);

		/* 进入离车模式 */
		Intent bcsIntent = new Intent("com.minelix.ams501.EnterOffCarMode");
		mLocalBroadcastManager.sendBroadcast(bcsIntent);
	}

	public String getBroascastQueryString() {
		return "soundbox";
	}

	public String[] getNotificationTitleAndContent() {
		return new String[]{"Soundbox", "Music Player"};
	}

	/**
	 * Below API 23 the deprecated Resources.getColor is used; newer versions use Context.getColor.
	 */
	public int getColor(int colorId){
		int color = 0;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			color = mContext.getResources().getColor(colorId);
		} else {
			color = mContext.getColor(colorId);
		}
		return color;
	}

	public ColorStateList getColorStateList(int colorId) {
		return mContext.getColorStateList(colorId);
	}

	public Drawable getDrawable(int drawableId) {
		return mContext.getResources().getDrawable(drawableId);
	}

	public String getString(int resID) {
		return mContext.getResources().getString(resID);
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 检查文件是否在内置空间
	 * @param path
	 * @return
	 */
	public boolean isFileInternal( String path ) {
		// A prefix test: true only when the path starts with the app's internal files directory,
		// so files under getStorageDirectory on API 30 and above count as internal. The path must
		// not be null.
		String internalPath = mContext.getFilesDir().getAbsolutePath();
		if( path.indexOf( internalPath ) == 0 ) {
			return true;
		}
		return false;
	}

	public void printErrorMessage(String tag,String type, int what, String extra) {
		AppLog.d( tag,  type + ",错误码=" + what + ",消息=" + extra);
	}

	public void toastHandlerShort(String msg) {
		toast(msg, 0, 0);
	}

	public void toastHandlerLong(String msg) {
		toast(msg, 0, 1);
	}

	/**
	 * Lazily creates the instance on first call; the new object still needs init before use.
	 */
	public static AppContext getInstance() {

		if (sInstance == null) {
			sInstance = new AppContext();
		}

		return sInstance;
	}

	public void setCurrentActivateWindowId( final int id ){
		mCurrentActivateWindowId = id;
	}

	/**
	 * Internal test mode shows the error code label as well; otherwise only the message and hint
	 * are joined with a comma.
	 */
	public void toast(final String msgID, int id, String hint) {
		String strShow;
		if(mIsTestInternal) {
			strShow = msgID + ",错误码=" + id + ",消息=" + hint;
		} else {
			strShow = msgID + "," + hint;
		}

		toast( strShow );
	}

	public void toast(int resID, int toastLength) {
		String messageString = mContext.getResources().getString(resID);
		toast(messageString, toastLength);
	}

	/**
	 * The resource string is used as a String.format pattern with subStr as its one argument.
	 */
	public void toast(int resID, String subStr, int toastLength) {
		String messageString = mContext.getResources().getString(resID);
		messageString = String.format(messageString, subStr);
		toast(messageString, toastLength);
	}

	public void toast(String msg) {
		toast(msg, 0, 0);
	}

	public void toast(String msg, int toastLength) {
		toast(msg, 0, toastLength);
	}

	/**
	 * Inflates a fresh layout each time and swaps it into the one shared Toast, so a new call
	 * replaces the text still on screen. An imgResId of 0 hides the icon. toastLength goes to
	 * setDuration, so 0 is short and 1 is long.
	 */
	public void toast(String msg, int imgResId, int toastLength) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);

		TextView textInfo = (TextView) layout.findViewById(R.id.txt_info);
		textInfo.setText(msg);

		ImageView imgInfo = (ImageView) layout.findViewById(R.id.img_info);
		if (imgResId != 0) {
			imgInfo.setImageResource(imgResId);
			imgInfo.setVisibility(View.VISIBLE);
		} else {
			imgInfo.setImageDrawable(null);
			imgInfo.setVisibility(View.GONE);
		}

		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(toastLength);
		mToast.setView(layout);
		mToast.show();
	}

	/**
	 * Request code 1002 with a list of paths under "dir_path_array"; the result reaches the
	 * listener asynchronously.
	 */
	public void checkDirHasMusic(ArrayList<String> arrayListFileName, FtpDirectoryTask.ResultListener listener) {
		FtpDirectoryTask task = new FtpDirectoryTask(listener);
		HashMap<String, Object> dataBank = new HashMap<String, Object>();
		dataBank.put("dir_path_array", arrayListFileName);

		task.execute(1002, dataBank);
	}

	/**
	 * 获取U盘目录
	 */
	public void getUsbDirectorys(FtpDirectoryTask.ResultListener listener) {
		// Request code 1001 with the USB folder under "dir_path"; the listing reaches the listener
		// asynchronously.
		String strDirUsb = mContext.getString(R.string.usb_folder);
		FtpDirectoryTask task = new FtpDirectoryTask(listener);
		HashMap<String, Object> dataBank = new HashMap<String, Object>();
		dataBank.put("dir_path", strDirUsb);

		task.execute(1001, dataBank);
	}

	/**
	 * Both flags take the same value: a direct connection to the device means no internet, and
	 * leaving it means internet is assumed again.
	 */
	public void setDirectConnectToDevice(boolean isDirectConnectToDevice) {
		mIsDirectConnectToDevice = isDirectConnectToDevice;
		mIsNoInternet = isDirectConnectToDevice;
	}

	public boolean mIsDirectConnectToDevice = false;
	public boolean mIsNoInternet = false;

	/**
	 * Forgets the saved Wi-Fi entries under both the discovered device SSID and the device name,
	 * whichever are known.
	 */
	public void removeRemeberedDeviceWifiConfig() {
		if (mDeviceWifiName != null ) {
			removeNetwork( mDeviceWifiName );
		}

		if ( mDeviceInfo2 != null && mDeviceInfo2.devicename != null  ) {
			removeNetwork( mDeviceInfo2.devicename );
		}
	}

	/**
	 * WifiConfiguration.SSID stores names wrapped in double quotes, so the test name is quoted
	 * before comparing. Only the first match is removed, and getConfiguredNetworks returning null
	 * is handled as no match.
	 */
	public void removeNetwork(String strTestSsid) {
		WifiManager mWifiManager = (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE );
		List<WifiConfiguration> networkList = mWifiManager.getConfiguredNetworks();

		WifiConfiguration checkedwifiInfo = null;

		if(networkList != null) {
			for(WifiConfiguration wifiInfo : networkList) {
				if (wifiInfo.SSID == null ) {
					continue;
				}
				String strWifiSsid = wifiInfo.SSID;                                     /* 当前ssid */

				if( strWifiSsid.equals( "\"" + strTestSsid + "\"" ) ) {
					checkedwifiInfo = wifiInfo;
					break;
				}
			}
		}

		if( checkedwifiInfo != null ) {
			AppLog.d( "AppContext", "removeNetwork name="+ strTestSsid + ",networkId=" + checkedwifiInfo.networkId );
			mWifiManager.removeNetwork( checkedwifiInfo.networkId );
		}
	}
	/**
	 * Empties the song lists and drawable cache and disables the pending play manager;
	 * resetSessionState or init enables it again.
	 */
	public void release() {
		AppLog.d("AppContext", "release" );
		//清空播放列表
		if( this.CurrentSongList != null) {
			this.CurrentSongList.clear();
		}
		this.data = null;

		mDrawableCache.clear();

		AppLog.d("AppContext", "clear PendingPlayManager request!");
		mPendingPlayManager.setDisabled(true);

		if( mMpdQueueList != null ) {                 /* 清空播放列表 */
			mMpdQueueList.clear( );
		}
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 创建进度条
	 *
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		// The context must be able to host a window, such as an Activity. The animation starts
		// before the dialog is shown, and the inner dialog_view layout, not the inflated root,
		// becomes the dialog content.
		LayoutInflater inflater = LayoutInflater.from( context );
		View v = inflater.inflate( R.layout.loading_dialog, null );	// 得到加载view

		LinearLayout layout = (LinearLayout) v.findViewById( R.id.dialog_view );
		ImageView spaceshipImage = (ImageView) v.findViewById( R.id.img );
		TextView tipTextView = (TextView) v.findViewById( R.id.tipTextView );	// 提示文字

		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation( context, R.anim.loading_animation );

		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);				// 设置加载信息

		Dialog loadingDialog = new Dialog( context, R.style.loading_dialog );	// 创建自定义样式dialog


		loadingDialog.setContentView( layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );// 设置布局

		return loadingDialog;

	}

	/**
	 * Binds a UDP socket to the connected Wi-Fi network whose interface shares the target's
	 * prefix. Below API 23 getWifiNetwork returns null, so the list is empty and nothing is bound.
	 */
	public void bindDatagramSocket(DatagramSocket datagramSocket, InetAddress inetAddressTarget) {
		List<Network> networkList = getWifiNetwork();
		if (networkList == null) {
			networkList = new ArrayList<Network>();
		}

		AppLog.d( "AppContext", "bindDatagramSocket socket = " + datagramSocket );
		AppLog.d( "AppContext", "networkList.size() = " + networkList.size() );
		AppLog.d( "AppContext", "inetAddressTarget = " + inetAddressTarget );
		String host = null;
		int resultAddr = -1;
		try {
			host = inetAddressTarget.getHostAddress();
			// The prefix is the target address up to and including its last dot: w.x.y.z gives
			// w.x.y. An IPv6 address has no dot, so resultAddr stays -1 and the socket is left
			// unbound; a null target is caught the same way.
			resultAddr = host.lastIndexOf('.');
		}catch (Exception e){
			e.printStackTrace();
		}

		if (resultAddr != -1) {
			String subStr =  host.substring(0, resultAddr + 1);
			boolean findFlag = false;
			if (networkList.size() > 0) {
				try {
					if (Build.VERSION.SDK_INT >= 22 ) {
						ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						for (Network nt : networkList) {
							NetworkInterface ni = NetworkInterface.getByName( connectivityManager.getLinkProperties( nt ).getInterfaceName( ) );
							Enumeration<InetAddress> inetAddresses = ni.getInetAddresses( );
							while( inetAddresses.hasMoreElements( ) ) {
								InetAddress inetAddr = inetAddresses.nextElement( );
								// A textual prefix test on each interface address; the first match
								// binds the socket, and both loops stop. With no match the socket
								// keeps the system's default routing.
								if (inetAddr.getHostAddress().startsWith(subStr)) {
									findFlag = true;
									AppLog.d("AppContext", "bindDatagramSocket ok = " + inetAddr);
									nt.bindSocket(datagramSocket);
									break;
								}
							}
							if (findFlag) {
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AppLog.d( "AppContext", "bindDatagramSocket end" );
		}
	}

	public int mConnectDeviceType = 0;
	/**
	 * Registered in init with the MPD, device-query and FTP layers. It supplies the Wi-Fi socket
	 * factory and binds each new socket after creation.
	 */
	public MpdLogListener mOnGetSocketFactoryListener = new MpdLogListener( ) {
		@Override
		public SocketFactory getSocketFactory() {
			// Returns null when no Wi-Fi network is connected.
			return AppContext.this.getSocketFactory();
		}

		@Override
		public void onSocketCreated(Socket socket, String strKey) {
			List<Network> networkList = getWifiNetwork();
			if (networkList == null) {
				networkList = new ArrayList<Network>();
			}
            InetAddress inetAddressTarget;
			AppLog.d( "AppContext", "bindSocket socket = " + socket + ",ip = " + strKey );
			AppLog.d( "AppContext", "networkList.size() = " + networkList.size() );
			try{
				inetAddressTarget = InetAddress.getByName(strKey);
			} catch (UnknownHostException e){
				e.printStackTrace();
				return;
			}
			AppLog.d( "AppContext", "inetAddressTarget = " + inetAddressTarget );

			//获取目标地址的前缀
			int resultAddr = strKey.lastIndexOf('.');
			if(resultAddr != -1) {
				String subStr = strKey.substring(0, resultAddr + 1);

				if(networkList.size() > 0) {
					try {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							boolean bindWifi = false;
							ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
							// First pass: the same prefix match as bindDatagramSocket, binding to
							// the first Wi-Fi network with an address under the target's prefix.
							for(Network nt : networkList) {
								NetworkInterface ni = NetworkInterface.getByName(connectivityManager.getLinkProperties(nt).getInterfaceName());
								Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
								while(inetAddresses.hasMoreElements()) {
									InetAddress ia = inetAddresses.nextElement();
									AppLog.d("AppContext", "inetAddress = " + ia);

									if(ia.getHostAddress().startsWith(subStr)) {
										bindWifi = true;
										AppLog.d("AppContext", "bindSocket ok = " + ia);
										nt.bindSocket(socket);
										break;
									}
								}

								if(bindWifi) {
									break;
								}
							}

							// 按前缀未找到时，绑定到手机地址所在的网络
							if(!bindWifi) {
								// Second pass, only when no prefix matched: binds to the Wi-Fi
								// network whose interface holds the phone's own address. It is
								// skipped when mAddrPhone is not yet known.
								InetAddress addrPhone = mAddrPhone;
								if(addrPhone != null) {
									for(Network nt : networkList) {
										NetworkInterface inetaddWifi = NetworkInterface.getByName(connectivityManager.getLinkProperties(nt).getInterfaceName());
										NetworkInterface ni = NetworkInterface.getByInetAddress(addrPhone);
										if(ni == inetaddWifi) {
											AppLog.d("AppContext", "bindSocket ok2 = " + addrPhone);
											nt.bindSocket(socket);
											break;
										}
									}
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				AppLog.d( "AppContext", "bindSocket end" );
			}
		}
	};

	/**
	 * Returns null below API 23. Otherwise it lists only networks of Wi-Fi type in the CONNECTED
	 * state, which may be empty.
	 */
	public List<Network> getWifiNetwork( ) {
		if( getSdkVersionNumber( ) < getAndroid6_0_SdkVersionNumber( ) ) {
			return null;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		Network[] networkList = null;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			networkList = connectivityManager.getAllNetworks( );
		}
		if( networkList == null ) {
			return null;
		}
		List<Network> result = new ArrayList<Network>( );
		for( Network nt : networkList ) {
			NetworkInfo networkInfo = null;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				networkInfo = connectivityManager.getNetworkInfo( nt );
			}
			if( networkInfo != null && networkInfo.getType( ) == ConnectivityManager.TYPE_WIFI                                         /**< 已连接的无线网络 */
					&& networkInfo.getState( ) == NetworkInfo.State.CONNECTED ) {
                result.add( nt );
			}
		}
		return result;
	}

	/**
	 * Takes the socket factory of the first connected Wi-Fi network, or returns null when there is
	 * none.
	 */
	@SuppressLint("NewApi")
	public final SocketFactory getWifiSocketFactory( ) {
		List<Network> networkList = getWifiNetwork( );
		if( networkList != null && networkList.size( ) > 0 ) {
			return networkList.get( 0 ).getSocketFactory( );
		}
		return null;
	}
	public SocketFactory getSocketFactory( ) {
		return getWifiSocketFactory( );
	}

	public int mCurrentActivateWindowId = 0;

	/**
	 * 检查设备特性配置
	 */
	public void checkDeviceFeature() {
		// Without device info nothing changes, not even a previous config. Otherwise mDeviceConfig
		// is cleared first, so the volume limits and later capability queries fall back to
		// hardware type and firmware.
		if( mDeviceInfo2 == null ) {			// 没有设备信息
			return;
		}

		mDeviceConfig = null;
		checkDeviceVolumeFeature();

		// Leaves the DSP insert flag set only when the device can have DSP.
		if (!isDeviceHasDsp()) {
			mDspInsertStatus = false;
		}
	}

	/**
	 * 根据设备配置或型号确定最大音量和默认音量
	 * 优先使用config
	 */
	public void checkDeviceVolumeFeature() {
		// A present config supplies both limits directly. Otherwise types 1, 2, 3, 7 and 8 use the
		// legacy values, types 4, 5, 6 and 10 use the new values only from firmware 3.0.2, and
		// every other type, including 0 for no info, uses the new values.
		if (mDeviceConfig != null) {
			GlobalConfig.volumeMax = mDeviceConfig.volumeLevelMax;
			GlobalConfig.volumeDefault = mDeviceConfig.volumeLevelDefault;
			return;
		}

		/*
		 * 最大音量和默认音量配置
		 */
		int hardwaretype = mDeviceInfo2 != null ? mDeviceInfo2.hardwaretype : 0;                          //!< 获取硬件类型
		switch (hardwaretype) {
			case 1:
			case 2:
			case 3:
			case 7:
			case 8:
				GlobalConfig.volumeMax = GlobalConfig.legacyVolumeMax;
				GlobalConfig.volumeDefault = GlobalConfig.legacyVolumeDefault;
				break;
			case 4:
			case 5:
			case 6:
			case 10:
				boolean supportNewVolume = false;
				if(mDeviceInfo2 != null) {
					//判断版本
					Version versionSupport = new Version(3, 0, 2);
					Version devVerSoftware = new Version(mDeviceInfo2.softwareVersionH,
							mDeviceInfo2.softwareVersionM,
							mDeviceInfo2.softwareVersionL);
					supportNewVolume =
							(devVerSoftware.compareTo(versionSupport) >= 0) ? true : false;
				}
				if (supportNewVolume) {
					GlobalConfig.volumeMax = GlobalConfig.newVolumeMax;
					GlobalConfig.volumeDefault = GlobalConfig.newVolumeDefault;
				} else {
					GlobalConfig.volumeMax = GlobalConfig.legacyVolumeMax;
					GlobalConfig.volumeDefault = GlobalConfig.legacyVolumeDefault;
				}
				break;
			default:
				GlobalConfig.volumeMax = GlobalConfig.newVolumeMax;
				GlobalConfig.volumeDefault = GlobalConfig.newVolumeDefault;
				break;
		}
	}

	public HashMap<String, Integer> usbStateMap = new HashMap<String, Integer>(  );
	public boolean mUsbStateChange = false;

	/**
	 * Test mode is on when this marker file exists in the storage directory; its contents are
	 * never read.
	 */
	public boolean isTestFileExist() {
		String strTestFilePath = getStorageDirectory() + "/smart040609-test.txt";
		File checkFile = new File( strTestFilePath );
		AppLog.d( "AppContext", "file=" + strTestFilePath );
		if( checkFile.exists( ) ) {
			AppLog.d( "AppContext", "test file exist" );
			return true;
		}

		AppLog.d( "AppContext", "test file not exist" );
		return false;
	}

	/**
	 * Same check for the internal-test marker; internal test mode adds error codes to toasts and
	 * shows crash records on screen.
	 */
	public boolean isTestInternalFileExist() {
		String strTestFilePath = getStorageDirectory() + "/smart040609-internal.txt";
		File checkFile = new File( strTestFilePath );
		AppLog.d( "AppContext", "file=" + strTestFilePath );
		if( checkFile.exists( ) ) {
			AppLog.d( "AppContext", "internal file exist" );
			return true;
		}

		AppLog.d( "AppContext", "internal file not exist" );
		return false;
	}

	// 动态权限
	public boolean mHasPermissionReadMedia = true;
	/**
	 * Checks READ_EXTERNAL_STORAGE first. On API 33 and above, where that permission no longer
	 * grants media access, READ_MEDIA_AUDIO also counts as permission.
	 */
	public void checkPermissionReadMedia(Context context) {
		mHasPermissionReadMedia = PermissionUtils.hasAllPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!mHasPermissionReadMedia) {
				mHasPermissionReadMedia = PermissionUtils.hasAllPermissions(context,Manifest.permission.READ_MEDIA_AUDIO);
			}
		}
	}

	/**
	 * A saved "streamQuality" is downgraded to "normal" unless the account state is 6; any other
	 * saved value is returned unchanged.
	 */
	public String getHifiDefaultQuality() {
		String quality = mAppConfig.getHifiDefaultQuality();
		return StringUtils.isEqual(quality, "streamQuality") && mHifiAccountState.getState() != 6 ? "normal" : quality;
	}

	/**
	 * Mirrors onSaveInstanceState key for key. A key missing from the bundle yields null, false or
	 * 0, so restoring from an unrelated bundle clears those fields.
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		AppLog.d("AppContext", "onRestoreInstanceState bundle=" + bundle);
		mQueryIpAddr = bundle.getString("mQueryIpAddr");
		mAddrDevice = (InetAddress) bundle.getSerializable("mAddrDevice");
		mInOffCarMode = bundle.getBoolean("mInOffCarMode");
		mStrDeviceName = bundle.getString("mStrDeviceName");
		mOldWifiConfiguration = (WifiConfiguration) bundle.getParcelable("mOldWifiConfiguration");
		mIsConnectionStable = bundle.getBoolean("mIsConnectionStable");
		mIsHostpotEnabledAtFirst = bundle.getBoolean("mIsHostpotEnabledAtFirst");
		mIsWifiEnabledAtFirst = bundle.getBoolean("mIsWifiEnabledAtFirst");
		mDeviceInfo2 = (DeviceInfo2) bundle.getSerializable("mDeviceInfo2");
		mIsWifiEnabledAtFirst = bundle.getBoolean("mIsWifiEnabledAtFirst");
		mWifiNameAtFirst = bundle.getString("mWifiNameAtFirst");
		mIsHostpotEnabledAtFirst = bundle.getBoolean("mIsHostpotEnabledAtFirst");
		mWaitForDeviceConnectInOperationFlag = bundle.getInt("mWaitForDeviceConnectInOperationFlag");
		mStrWifiName = bundle.getString("mStrWifiName");
		mStrWifiPassword = bundle.getString("mStrWifiPassword");
		mTimeOperateAp = bundle.getLong("mTimeOperateAp");
		mDeviceWifiName = bundle.getString("mDeviceWifiName");
		mAddrPhone = (InetAddress) bundle.getSerializable("mAddrPhone");
		mUpgradeChecked = bundle.getBoolean("mUpgradeChecked");
		mIsNeedShowLossConnectDialog = bundle.getBoolean("mIsNeedShowLossConnectDialog");
		mIsDirectConnectToDevice = bundle.getBoolean("mIsDirectConnectToDevice");
		mIsNoInternet = bundle.getBoolean("mIsNoInternet");
		mDeviceConfig = (DeviceConfig) bundle.getSerializable("mDeviceConfig");
	}

	/**
	 * Saves only connection and discovery fields, keyed by field name. Managers and caches are not
	 * saved and are expected to be rebuilt through init.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		AppLog.i("AppContext", "onSaveInstanceState");
		bundle.putString("mQueryIpAddr", mQueryIpAddr);
		bundle.putSerializable("mAddrDevice", mAddrDevice);
		bundle.putBoolean("mInOffCarMode", mInOffCarMode);
		bundle.putString("mStrDeviceName", mStrDeviceName);
		bundle.putParcelable("mOldWifiConfiguration", mOldWifiConfiguration);
		bundle.putBoolean("mIsConnectionStable", mIsConnectionStable);
		bundle.putBoolean("mIsHostpotEnabledAtFirst", mIsHostpotEnabledAtFirst);
		bundle.putBoolean("mIsWifiEnabledAtFirst", mIsWifiEnabledAtFirst);
		bundle.putSerializable("mDeviceInfo2", mDeviceInfo2);
		bundle.putBoolean("mIsWifiEnabledAtFirst", mIsWifiEnabledAtFirst);
		bundle.putString("mWifiNameAtFirst", mWifiNameAtFirst);
		bundle.putBoolean("mIsHostpotEnabledAtFirst", mIsHostpotEnabledAtFirst);
		bundle.putInt("mWaitForDeviceConnectInOperationFlag", mWaitForDeviceConnectInOperationFlag);
		bundle.putString("mStrWifiName", mStrWifiName);
		bundle.putString("mStrWifiPassword", mStrWifiPassword);
		bundle.putLong("mTimeOperateAp", mTimeOperateAp);
		bundle.putString("mDeviceWifiName", mDeviceWifiName);
		bundle.putSerializable("mAddrPhone", mAddrPhone);
		bundle.putBoolean("mUpgradeChecked", mUpgradeChecked);
		bundle.putBoolean("mIsNeedShowLossConnectDialog", mIsNeedShowLossConnectDialog);
		bundle.putBoolean("mIsDirectConnectToDevice", mIsDirectConnectToDevice);
		bundle.putBoolean("mIsNoInternet", mIsNoInternet);
		bundle.putSerializable("mDeviceConfig", mDeviceConfig);
	}

	/**
	 * A cache hit calls onSuccess at once on the caller's thread. A miss requests the detail by
	 * id, caches it under the returned detail's id, and then forwards it. Errors are forwarded
	 * without caching.
	 */
	public void getHifiSongDetail( long netSongId, final ResultCallback<SongDetail> resultListener ) {
		SongDetail songDetail = mHifiPlayUrlCache.get( netSongId );
		if( songDetail != null ) {
			resultListener.onSuccess( songDetail );
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>(  );
			AppLog.d( "AppContext", "getHifiSongDetail netSongId=" + netSongId );
			params.put( "id", netSongId );
			HifiApi.getSongDetail(params, new TripleHolder<SongDetail>( resultListener ) {
				@Override
				public void onSuccess( SongDetail detail ) {
					AppLog.d( "AppContext", "songDetail=" + detail );
					mHifiPlayUrlCache.put( detail.getId( ), detail );
					((ResultCallback) first).onSuccess( detail );
				}

				@Override
				public void onError( int code, String msg ) {
					((ResultCallback) first).onError( code, msg );
				}
			});
		}
	}

	/**
	 * Shared lock exposed for callers; this class never takes it.
	 */
	public Lock mLock = new ReentrantLock();

	/**
	 * Both configs are created in init and are null before it runs.
	 */
	public Config getXmDefaultConfig() {
		return mXmDefaultConfig;
	}

	public Config getXmShortConfig() {
		return mXmShortConfig;
	}
}
