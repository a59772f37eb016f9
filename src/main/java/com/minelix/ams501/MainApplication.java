/*
 * Keeps process-wide state for the app and sets it up and tears it down around the activities that
 * report through onActivityOpened and onActivityClosed. The first opened activity runs
 * initApplication, which clears the request-thread quit flags, releases and re-creates the shared
 * helpers, and records the current Wi-Fi and hotspot state in AppContext. When the count falls to
 * zero or below, destroyApplication sets the quit flags, restores hotspot and Wi-Fi from that
 * record and releases the helpers again. Hotspot calls go through reflection on WifiManager, and
 * from the Android 7.1 SDK level reported by AppContext the hotspot is only ever switched off.
 */
package com.minelix.ams501;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.multidex.MultiDex;

import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501.util.SearchHistoryHelper;
import com.minelix.ams501lib.communicate.util.BcsRequestThread;
import com.minelix.dms500.AppContext;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.util.MpdRequestThread2;

import app.fileops.FileItem;
import com.minelix.ams501.util.AppLog;
import app.prefs.AppSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainApplication extends Application
{
    /**
     * Shared playback list; null until setTrackList is first called, and it holds whatever list
     * reference was passed in.
     */
    public static ArrayList<FileItem> trackList;
    /**
     * Starts at 105, the same value setAppMode restores whenever the mode is set to 100.
     */
    public static int mAppModeCode = 105;
    
    public static int getAppModeCode() {
        return mAppModeCode;
    }

    public static void setAppModeCode(int appModeCode) {
        MainApplication.mAppModeCode = appModeCode;
    }

    public static int getAppMode() {
        return mAppMode;
    }

    public static void setAppMode(int appMode) {
        mAppMode = appMode;
        // Only mode 100 resets the code; for example, setAppMode(102) leaves mAppModeCode at
        // whatever it was last set to.
        if (mAppMode == 100)
        {
            mAppModeCode = 105;
        }
    }

    /**
     * Default mode 100 matches the default code 105 above.
     */
    public static int mAppMode = 100;

    public static ArrayList<FileItem> getTrackList() {
        return trackList;
    }

    public static void setTrackList(ArrayList<FileItem> trackList1) {
        // The field is assigned before the loop, so a null argument is stored and the loop then
        // throws a NullPointerException.
        trackList = trackList1;
        
        for (FileItem item : trackList1)
        {
            AppLog.debug("MainApplication", "path = " + item.path + " title = " + item.title);
        }
    }

    public WifiManager mWifiManager;

    /**
     * Number of activities currently reported open; it drives when the app initialises and when it
     * tears down.
     */
    public int mOpenedActivityCount = 0;
    public void onActivityOpened()
    {
        mOpenedActivityCount++;
        AppLog.debug("MainApplication", "addOpenedActivity mOpenedActivityCount=" + mOpenedActivityCount);
        // Only the step from 0 to 1 initialises; a second activity makes the count 2 and skips
        // initApplication.
        if (mOpenedActivityCount == 1)
        {
            initApplication();
        }
    }

    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // Multidex has to be installed here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    public final void initApplication()
    {
        AppLog.debug("MainApplication", "doInitApplication");
        // Every hotspot and Wi-Fi method below uses mWifiManager, so this must run before any of
        // them.
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Clears the flags that destroyApplication sets, so the request threads may run again in
        // this session.
        MpdRequestThread2.forceQuit = false;
        BcsRequestThread.quit = false;
        // Drops helpers left from an earlier session before they are initialised again below.
        releaseResources();
        AppContext.getInstance().detectInit();
        AppSettings.getInstance();
        SearchHistoryHelper.getInstance().init(this);
        CoverManager.getInstance().init(this, getSharedPreferences("setting2", 0));
        FileProgressNotifier.getInstance().init(this);
        // 开机的时候记录下wifi连接状态，wifi热点状态。
        // 退出的时候恢复
        AppContext appContext = AppContext.getInstance();
        // The snapshot is taken before this class changes any network state; destroyApplication
        // restores from these AppContext fields.
        appContext.mOldWifiConfiguration = getApConfiguration();
        boolean isWifiEnabled = mWifiManager.isWifiEnabled();
        AppLog.debug("MainApplication", "isWifiEnabled=" + isWifiEnabled);
        boolean isWifiApEnabled = isHotspotEnabled();
        AppLog.debug("MainApplication", "isWifiApEnabled=" + isWifiApEnabled);
        appContext.mIsWifiEnabledAtFirst = isWifiEnabled;
        if (isWifiEnabled)
        {
            try
            {
                // A failed SSID read is only printed, and mWifiNameAtFirst keeps its previous
                // value.
                appContext.mWifiNameAtFirst = mWifiManager.getConnectionInfo().getSSID();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        appContext.mIsHostpotEnabledAtFirst = isWifiApEnabled;
    }

    public void onActivityClosed()
    {
        mOpenedActivityCount--;
        AppLog.debug("MainApplication", "doRemoveOpenedActivity mOpenedActivityCount=" + mOpenedActivityCount);
        // Uses <= 0, so a close that takes the count to 0 or below runs destroyApplication each
        // time.
        if (mOpenedActivityCount <= 0)
        {
            destroyApplication();
        }
    }
    
    public final void destroyApplication()
    {
        AppLog.debug("MainApplication", "doDestroyApplication");
        // Sets the flags that initApplication clears.
        MpdRequestThread2.forceQuit = true;
        BcsRequestThread.quit = true;
        
        AppContext appContext = AppContext.getInstance();

        // 恢复连接状态
        WifiConfiguration oldAP = appContext.mOldWifiConfiguration;
        AppLog.debug("MainApplication", "restore hotspot=" + appContext.mIsHostpotEnabledAtFirst);
        // Without a recorded config, one is built from the hotspot name and password in
        // AppSettings.
        if (oldAP == null)
        {
            AppLog.warn("MainApplication", "mOldWifiConfiguration is null");
            oldAP = buildApConfiguration();

        }
        // From Android 7.1 setHotspotEnabled forces false, so here this call can only turn the
        // hotspot off.
        setHotspotEnabled(appContext.mIsHostpotEnabledAtFirst, oldAP);
        AppLog.debug("MainApplication", "restore wifi=" + appContext.mIsWifiEnabledAtFirst);
        // Wi-Fi is restored after the hotspot, because switching the hotspot on turns Wi-Fi off
        // inside setHotspotEnabled.
        mWifiManager.setWifiEnabled(appContext.mIsWifiEnabledAtFirst);
        releaseResources();
    }

    public final void releaseResources()
    {
        AppContext.getInstance().release();
        SearchHistoryHelper.release();
        CoverManager.release();
        FileProgressNotifier.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        AppLog.debug("MainApplication", "onConfigurationChanged=" + newConfig);
        super.onConfigurationChanged(newConfig);
        AppContext.getInstance().initLanguage();
    }

    @Override
    public void onCreate()
    {
        AppLog.debug("MainApplication", "onCreate");
        super.onCreate();
        AppContext.getInstance().init(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        AppLog.info("MainApplication", "onLowMemory");
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        AppLog.info("MainApplication", "onTerminate");
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        AppLog.info("MainApplication", "onTrimMemory");
    }

    // isHotspotEnabled：新wifi热点状态
    // config：需要设置的wifi hotspot名字密码
    public boolean setHotspotEnabled(boolean isHotspotEnabled, WifiConfiguration apConfig)
    {
        // From the 7.1 SDK level, any request is turned into a request to disable.
        if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_1_SdkVersionNumber())
            isHotspotEnabled = false;
        if (isHotspotEnabled)
        {
            // Wi-Fi is switched off before the access point is started.
            mWifiManager.setWifiEnabled(false);
        }
        try
        {
            // The hotspot method is looked up by name; any failure, including a missing method, is
            // printed and reported as false.
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
            return (Boolean)method.invoke(mWifiManager, apConfig, isHotspotEnabled);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public WifiConfiguration buildApConfiguration()
    {
        // Starts from the system's current AP config. On 7.1 and above an existing config is
        // returned unchanged; otherwise its name, key and security bits are overwritten from
        // AppSettings.
        WifiConfiguration ret = getApConfiguration();
        if (ret == null)
        {
            ret = new WifiConfiguration();
        }
        else
        {
            if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_1_SdkVersionNumber())
            {
                return ret;
            }
        }
        AppSettings appSettings = AppSettings.getInstance();
        ret.SSID = appSettings.getLocalHotspotName();
        // A null or empty password gives an open network with KeyMgmt.NONE; any other value
        // becomes a WPA_PSK key.
        if (appSettings.getLocalHotspotPassword() == null
                || appSettings.getLocalHotspotPassword().equals(""))
        {
            ret.preSharedKey = null;
        }
        else
        {
            ret.preSharedKey = appSettings.getLocalHotspotPassword();
        }

        ret.status = WifiConfiguration.Status.ENABLED;
        ret.allowedAuthAlgorithms.clear();
        ret.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        // Group ciphers, pairwise ciphers and the protocol bit are only set below 7.1; from 7.1
        // the pairwise set is cleared.
        if (AppContext.getSdkVersionNumber() < AppContext.getAndroid7_1_SdkVersionNumber())
        {
            ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }
        if (ret.preSharedKey == null)
        {
            ret.allowedKeyManagement.clear();
            ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        else
        {
            ret.allowedKeyManagement.clear();
            if (AppContext.getSdkVersionNumber() < AppContext.getAndroid7_1_SdkVersionNumber())
            {
                ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            else
            {
                ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
        }
        if (AppContext.getSdkVersionNumber() < AppContext.getAndroid7_1_SdkVersionNumber())
        {
            ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }
        else
        {
            ret.allowedPairwiseCiphers.clear();
        }
        if (AppContext.getSdkVersionNumber() < AppContext.getAndroid7_1_SdkVersionNumber())
        {
            // Bit 0 of allowedProtocols is WifiConfiguration.Protocol.WPA.
            ret.allowedProtocols.set(0);
        }

        return ret;
    }

    public WifiConfiguration getApConfiguration()
    {
        try
        {
            AppLog.info("MainApplication", "try getWifiApConfiguration");
            // Any reflection error is logged and gives null, which destroyApplication replaces
            // with buildApConfiguration().
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration retConfig = (WifiConfiguration)method.invoke(mWifiManager);
            if (retConfig != null)
            {
                AppLog.info("MainApplication", "ssid=" + retConfig.SSID);
                // the key itself is not written to the log
                AppLog.info("MainApplication", "preSharedKey=" + (retConfig.preSharedKey != null ? "***" : "null"));
                AppLog.info("MainApplication", "allowedKeyManagement=" + retConfig.allowedKeyManagement);
            }
            return retConfig;
        } catch (Exception e)
        {
            AppLog.info("MainApplication", "error=" + e);
            return null;
        }
    }

    public boolean isHotspotEnabled()
    {
        boolean ret = false;
        try
        {
            // Reports false whenever the hidden method cannot be found or called.
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            ret = (Boolean)method.invoke(mWifiManager);
        } catch (Exception e)
        {
            ret = false;
        }
        return ret;
    }
}
