/*
 * Finds the device on the local network after setting up the phone's Wi‑Fi or hotspot, then opens
 * the main screen on success or goes back to the connection screen on failure. startSearch starts
 * a DeviceSearchThread. For each mode bit set in appContext.mWaitForDeviceConnectInOperationFlag,
 * the thread configures Wi‑Fi or the hotspot and waits for a usable local IPv4 address. It then
 * sends a UDP query and matches the MAC in each parsed reply against remembered MACs. Status text,
 * toasts and the result messages 2 (found) and 3 (not found) reach the main thread through
 * handler. The volatile searching flag is the shared stop signal, cleared by the buttons and by
 * onDestroyView, and stopSearchThread joins the thread.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.MainActivity;
import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.WaitForConnectToDeviceActivity;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.ValueRunnable;

import app.net.NetworkUtils;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class WaitForDeviceConnectInFragment extends BaseSupportFragment
{
    //成员变量
    public DeviceInfo2 deviceInfo = new DeviceInfo2();
    /**
     * Set in onViewCreated. It is read both on the main thread and on the search thread.
     */
    public WifiManager wifiManager;
    /**
     * Gates only the extra socket-level log lines; the other AppLog calls run regardless.
     */
    public boolean logEnabled = true;
    /**
     * Main-thread handler that the search thread uses for UI work. clearHandler sets it to null,
     * and onViewCreated restores it from mainHandler.
     */
    public Handler handler;
    /**
     * Keeps the handler built in the constructor so a recreated view gets the same instance back
     * after clearHandler has nulled handler.
     */
    private Handler mainHandler;

    public TextView statusText;
    public ImageView busyImage;

    /**
     * Volatile because the main thread clears it while the search thread polls it. Every loop and
     * wait in the search checks it and returns or breaks when it is false.
     */
    public volatile boolean searching = false;

    @Override
    public String getFragmentName() {return "WaitForDeviceConnectInFragment";}

    @Override
    public int getLayoutId() {return R.layout.fragment_wait_for_device_connect_in;}

    /**
     * The no-argument Handler constructor binds to the looper of the thread running this
     * constructor. The fragment therefore has to be built on the main thread for handleMessage to
     * touch views safely.
     */
    public WaitForDeviceConnectInFragment()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A result that arrives after the view is gone is dropped, because
                // hideBusyAnimation and the navigation need busyImage and an attached activity.
                if (viewDestroyed)
                {
                    return;
                }
                switch (msg.what)
                {
                    // Sent by the search thread once every enabled mode has run without a match.
                    // The stored device address is cleared before going back to the connection
                    // screen.
                    case 3:
                        hideBusyAnimation();
                        appContext.mAddrDevice = null;
                        AppLog.debug("WaitForDeviceConnectIn", "getDeviceAddr=null,timeout");
                        returnToConnectPage();
                        break;
                    // processReply sets deviceAddr on the search thread before it sends this
                    // message, so the value read here is the sender of the matching reply.
                    case 2:
                        hideBusyAnimation();
                        appContext.mAddrDevice = deviceAddr;
                        AppLog.debug("WaitForDeviceConnectIn", appContext.mAddrDevice != null ? "getDeviceAddr=" + deviceAddr.getHostAddress() : "getDeviceAddr=null");
                        // mQueryIpAddr is only overwritten when there is an address, so a null
                        // deviceAddr leaves the previous query address in place.
                        if (deviceAddr != null)
                        {
                            appContext.mQueryIpAddr = deviceAddr.getHostAddress();
                        }
                        gotoMainActivity();
                        break;
                }
            }
        };
        // Saved so that onViewCreated can put this instance back after clearHandler has set
        // handler to null.
        mainHandler = handler;
    }

    /**
     * Runs each time the view is created. It fetches the WifiManager, binds the views, restores
     * handler and starts a new search.
     */
    @Override
    public void onViewCreated(View view)
    {
        super.onViewCreated(view);
        setCurrentTab(R.drawable.bng_hotspot);
        //初始化一些变量
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        bindViews(view);

        // Needed because onDestroyView calls clearHandler. Without this line, postStatus and
        // postToast from the new thread would have no handler.
        handler = mainHandler;
        // startSearch stops and joins any earlier thread first, so only one search runs at a time.
        startSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the shared appContext fields from the bundle written by onSaveInstanceState.
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        AppLog.info("WaitForDeviceConnectIn", "onDestroy");

        // searching is cleared before the join so that the thread's loops actually reach an exit.
        // stopSearchThread also clears it, but only when a thread exists.
        searching = false;
        // Blocks the main thread until run returns, which happens at the thread's next searching
        // check.
        stopSearchThread();

        // Done after the join so that no new result message can be queued once the pending 2 and 3
        // messages have been removed.
        clearHandler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        appContext.onSaveInstanceState(outState);
    }

    /**
     * Restarts the connection flow by launching WaitForConnectToDeviceActivity and finishing the
     * host activity. It must run on the main thread while an activity is attached.
     */
    public void returnToConnectPage()
    {
        AppLog.info("WaitForDeviceConnectIn", "onGetDeviceAddrTimeout startActivity");
        hideBusyAnimation();

        Intent i = new Intent();
        i.setClass(getActivity(), WaitForConnectToDeviceActivity.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    /**
     * Same as returnToConnectPage, but it goes to MainActivity once a device has been found.
     */
    public void gotoMainActivity()
    {
        AppLog.info("WaitForDeviceConnectIn", "onGetDeviceAddr startActivity");
        hideBusyAnimation();

        Intent i = new Intent();
        i.setClass(getActivity(), MainActivity.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    /**
     * deviceAddr is the source address of the matching reply. broadcastAddr is the first usable
     * query target found in the current mode, and the search thread resets it to null at the start
     * of each mode.
     */
    public InetAddress deviceAddr, broadcastAddr;

    /**
     * Set only by unbindNetworkTask and never reset. After the first unbind, only wifiOffReady
     * decides later hotspot waits in this fragment instance.
     */
    public volatile boolean networkUnbound = false;
    /**
     * On API 23 and later, binding the process to a null network removes any per-process network
     * binding, so sockets follow the default route again. The flag is set on every SDK level, and
     * the Wi‑Fi check follows 100 ms later.
     */
    public Runnable unbindNetworkTask = new Runnable()
    {
        @Override
        public void run()
        {
            networkUnbound = true;
            final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23)
            {
                connectivityManager.bindProcessToNetwork(null);
            }
            handler.postDelayed(checkWifiTask,100);
        }
    };

    /**
     * Cleared by configureWifi before it asks for the hotspot and set by checkWifiTask once Wi‑Fi
     * is off. Together with networkUnbound it releases the wait loop in configureWifi.
     */
    public volatile boolean wifiOffReady = false;

    /**
     * Runs on the main thread. While Wi‑Fi stays enabled it shows a dialog that cannot be
     * dismissed, and each OK runs the check again 500 ms later. The cycle repeats until Wi‑Fi is
     * off or the view is destroyed.
     */
    public Runnable checkWifiTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the check cycle once the view is gone, since the dialog needs a fragment
            // manager.
            if (isViewDestroyed())
            {
                return;
            }
            //wifi仍然打开时，弹出提示，要求用户关闭wifi
            if (wifiManager.isWifiEnabled())
            {
                String strTitle = appContext.getString(R.string.turn_off_wifi);
                InfoDialogFragment dlg = new InfoDialogFragment();
                dlg.setTitle(strTitle);
                dlg.setShowOk(true);
                dlg.setShowCancel(false);
                dlg.setCancelOnTouchOutside(false);
                dlg.setCancelable(false);
                dlg.setButtonListener(new InfoDialogFragment.ButtonListener()
                {
                    @Override
                    public void onOk()
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }
                        // Re-checks instead of assuming that the user turned Wi‑Fi off.
                        handler.postDelayed(checkWifiTask,500);
                    }
                    @Override
                    public void onCancel()
                    {

                    }
                });
                dlg.showDialog(getFragmentManager());
            }
            else
            {
                wifiOffReady = true;
            }
        }
    };


    /**
     * Runs on the search thread with one mode bit in flag. Bits 1, 4 and 0x10 make sure Wi‑Fi is
     * on, and bits 2 and 8 prepare the hotspot. It returns true only when it changed state or went
     * through the hotspot dialog. For example, flag 4 with Wi‑Fi off and the hotspot on turns the
     * hotspot off, turns Wi‑Fi on and returns true, and the caller then waits 1500 ms.
     */
    public boolean configureWifi(int flag)
    {
        MainApplication app = (MainApplication)getActivity().getApplication();
        boolean bConfiged = false;
        if ((flag & 1) != 0 ||
                (flag & 4) != 0 ||
                (flag & 0x10) != 0)
        {
            if (!wifiManager.isWifiEnabled())
            {
                //热点打开状态下无法打开wifi，需要首先关闭热点
                if (app.isHotspotEnabled())
                {
                    app.setHotspotEnabled(false, app.buildApConfiguration());
                }
                //如果关闭了wifi，打开wifi
                wifiManager.setWifiEnabled(true);
                bConfiged = true;
            }
        }
        else if ((flag & 2) != 0 ||
                (flag & 8) != 0)
        {
            //没有打开热点时，先关闭wifi，再打开热点
            if (!app.isHotspotEnabled())
            {
                if(wifiManager.isWifiEnabled())
                {
                    wifiManager.setWifiEnabled(false);
                }
                // From the Android 7.1 SDK level on, the app does not turn the hotspot on itself.
                // If the current hotspot does not match the stored name and password, it turns the
                // hotspot off and asks the user through PhoneHostpotDialogFragment.
                if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_1_SdkVersionNumber())
                {
                    if (!PhoneHostpotDialogFragment.isHotspotMatching(settings.getLocalHotspotName(),settings.getLocalHotspotPassword()))
                    {
                        app.setHotspotEnabled(false, app.buildApConfiguration());
                        // Records when the access point was last switched, in the shared
                        // appContext.
                        appContext.mTimeOperateAp = System.currentTimeMillis();
                        // Reset so that the wait below requires a fresh Wi‑Fi check after this
                        // request.
                        wifiOffReady = false;
                        // The dialog is posted because this method runs on the search thread and
                        // fragment transactions belong on the main thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                PhoneHostpotDialogFragment dlg = new PhoneHostpotDialogFragment();
                                dlg.setListener(new PhoneHostpotDialogFragment.HotspotListener()
                                {
                                    @Override
                                    public void onHotspotOpened()
                                    {
                                        // Starts the chain unbindNetworkTask, then checkWifiTask,
                                        // which eventually sets both flags the wait loop below
                                        // needs.
                                        handler.post(unbindNetworkTask);
                                    }

                                    // Cancelling does nothing, so the wait below only ends when
                                    // the search is stopped.
                                    @Override
                                    public void onCancel()
                                    {

                                    }
                                });
                                dlg.showDialog(getFragmentManager());
                            }
                        });
                        // Polls once per second, blocking the search thread until the hotspot has
                        // been confirmed and Wi‑Fi is off, or until searching is cleared. An
                        // interrupt only ends the current sleep early.
                        while ((!networkUnbound || !wifiOffReady) && searching)
                        {
                            AppLog.debug("WaitForDeviceConnectIn", "wait for phone hotspot opened");
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        // Reported as configured even when the wait ended because the search was
                        // stopped. The caller checks searching afterwards.
                        bConfiged = true;
                    }
                    else
                    {
                        // The hotspot already matches, so it only unbinds the network and starts
                        // the Wi‑Fi check, without waiting for them.
                        handler.post(unbindNetworkTask);
                        bConfiged = true;
                    }
                }
                else
                {
                    // Below the 7.1 level the app turns the hotspot on directly, without asking
                    // the user.
                    app.setHotspotEnabled(true, app.buildApConfiguration());
                    appContext.mTimeOperateAp = System.currentTimeMillis();

                    bConfiged = true;
                }
            }
            else
            {
                // Hotspot already on: Wi‑Fi is only turned off when the hotspot matches the stored
                // settings. bConfiged stays false here.
                if (PhoneHostpotDialogFragment.isHotspotMatching(settings.getLocalHotspotName(),settings.getLocalHotspotPassword()))
                {
                    if (wifiManager.isWifiEnabled())
                    {
                        wifiManager.setWifiEnabled(false);
                    }
                }
            }
        }
        return bConfiged;
    }

    /**
     * Parses a reply of the form key=value: repeated, where every pair must end with ':'. For
     * "a=1:b=2:" it calls deviceInfo.parse("a","1") and then ("b","2"), and stops when iPos
     * reaches 8, the length. Only the result of the last parse is returned. A reply without a
     * final ':', such as "a=1:b=2", fails on the second pair with a toast and returns false.
     */
    public boolean parseReply(String sReply)
    {
        int iPos = 0;
        String strError;
        boolean parseRet;

        do
        {
            int iFind1 = sReply.indexOf(':', iPos);
            if (iFind1 < 0)
            {
                strError = "error cmd:no ':'";
                parseRet = false;
                break;
            }
            // The '=' is searched from the start of the pair, so the key is the text before the
            // first '=' and the value runs up to the ':'.
            int iFind2 = sReply.indexOf('=', iPos);
            if (iFind2 < 0)
            {
                parseRet = false;
                strError = "error cmd:no '='";
                break;
            }
            parseRet = deviceInfo.parse(sReply.substring(iPos, iFind2), sReply.substring(iFind2 + 1, iFind1));
            iPos = iFind1 + 1;
            if (iPos < sReply.length())
            {
                continue;
            }
            strError = null;
            break;
        } while (true);
        // The error toast goes through postToast because this method is called on the search
        // thread.
        if (strError != null)
        {
            String strMsg = appContext.getString(R.string.parsing_error) + "=" + strError;
            postToast(strMsg);
        }
        return parseRet;
    }

    /**
     * searching must be true before the thread starts, since run returns at its first searching
     * check otherwise. The previous thread is joined first so two searches never share the fields.
     */
    public final void startSearch()
    {
        stopSearchThread();
        searching = true;
        showBusyAnimation();
        searchThread = new DeviceSearchThread();
        searchThread.start();
    }

    /**
     * Runs the whole search off the main thread. Its fields are shared with the WifiConnectHelper
     * callbacks created in run.
     */
    public class DeviceSearchThread extends Thread
    {
        /**
         * Set by the isActive scan check and read by the retry callbacks. Reconnecting is only
         * tried while the last scan saw the target network.
         */
        public boolean wifiFound = false;
        /**
         * Time of the last startScan. isActive reads scan results only after 3000 ms have passed
         * since then.
         */
        public long lastScanTime = 0;

        /**
         * Swallows the interrupt from stopSearchThread, so an interrupt only shortens a sleep. The
         * thread then stops at the next searching check.
         */
        public void sleepMs(int ms)
        {
            try
            {
                Thread.sleep(ms);
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Uses the same bit split as configureWifi: the Wi‑Fi modes get the connecting text, and
         * bits 2 and 8 get the hotspot text.
         */
        public String getStatusText(int flag)
        {
            String strText;
            if ((flag & 1) != 0 ||
                    (flag & 4) != 0 ||
                    (flag & 0x10) != 0)
            {
                strText = appContext.getString(R.string.establishing_connection);
            }
            else
            {
                strText = appContext.getString(R.string.buiding_hotspot_connection);
            }
            return strText;
        }

        /**
         * In 0x10 direct mode only local addresses on the device's network qualify (the set device
         * address up to its last dot, "192.168.8." by default), and the query goes to that device
         * address (192.168.8.1 by default). Other addresses yield null here.
         * All other modes use the subnet broadcast address of addr.
         */
        public InetAddress resolveBroadcastAddr(InetAddress addr, int flag)
        {
            InetAddress result = null;
            if ((flag & 0x10) != 0 &&
                    appContext.mIsDirectConnectToDevice)
            {
                try
                {
                    if (addr.getHostAddress().indexOf(AppContext.DEFAULT_QueryIpAddr.substring(0, AppContext.DEFAULT_QueryIpAddr.lastIndexOf('.') + 1)) == 0)
                    {
                        result = InetAddress.getByName(AppContext.DEFAULT_QueryIpAddr);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                result = NetworkUtils.getBroadcastAddress(addr);
            }
            return result;
        }

        /**
         * Pairs a received packet with the buffer it was read into. Each receive gets a new buffer
         * so that packets collected earlier keep their own bytes.
         */
        public class ReceivedPacket
        {
            public DatagramPacket packet;
            public byte[] data;

            public ReceivedPacket(DatagramPacket packet,byte[] data)
            {
                this.packet = packet;
                this.data = data;
            }
        }
        /**
         * The reply text ends at the first 0 or '\n' byte, or after 1024 bytes. For modes 1, 2 and
         * 0x10 a reply matches when its MAC equals the saved last-connected MAC or the MAC in
         * appContext.mDeviceInfo2. Modes 4 and 8 accept only the mDeviceInfo2 MAC. A match records
         * the sender in deviceAddr, stores the parsed info in appContext and returns true.
         */
        public boolean processReply(byte[] reply,DatagramPacket packet,int flag)
        {
            if (logEnabled)
            {
                AppLog.info("MulticastSocket", "get SOCKET_IP=" + packet.getAddress());
            }
            InetAddress addrFrom = packet.getAddress();

            boolean findMatchDevice = false;
            // A new object per reply, so fields from an earlier, rejected reply cannot leak into
            // this one.
            deviceInfo = new DeviceInfo2();

            try
            {
                int pos = 0;
                // The limit matches the 1024-byte buffers run allocates, which keeps reply[pos] in
                // range. For the bytes "k=v:\n", pos stops at 4 and the text parsed is "k=v:".
                while (true)
                {
                    if (reply[pos] == 0 || reply[pos] == '\n')
                    {
                        break;
                    }
                    pos++;
                    if (pos >= 1024)
                    {
                        break;
                    }
                }

                AppLog.info("WaitForDeviceConnectIn", "receive=" + new String(reply, 0, pos,"UTF-8"));
                findMatchDevice = parseReply(new String(reply, 0, pos,"UTF-8"));
            }
            catch (Exception e)
            {

            }
            String statusText = getStatusText(flag);
            if (findMatchDevice)
            {
                DeviceInfo2 oldDeviceInfo2 = AppContext.getInstance().mDeviceInfo2;
                AppLog.info("WaitForDeviceConnectIn", "find device mac=" + deviceInfo.macaddr);
                if ((flag & 1) != 0 ||
                        (flag & 2) != 0 ||
                        (flag & 0x10) != 0)
                {
                    String strValue = settings.getLastConnectDeviceMac();
                    AppLog.info("WaitForDeviceConnectIn", "LastConnectDeviceMac=" + strValue);
                    AppLog.info("WaitForDeviceConnectIn", "isEqual=" + StringUtils.isEqual(strValue, deviceInfo.macaddr));
                    // An empty saved MAC never matches here, so a first connection falls through
                    // to the mDeviceInfo2 comparison.
                    if (!StringUtils.isEmpty(strValue) && StringUtils.isEqual(strValue, deviceInfo.macaddr))
                    {
                        deviceAddr = addrFrom;

                        postStatus(appContext.getString(R.string.establish_connection_successfully));
                        if (appContext.mIsTest)
                        {
                            postToast("找到匹配的设备，ip=" + addrFrom);
                        }

                        AppLog.info("WaitForDeviceConnectIn", "find match ip=" + addrFrom);
                    }
                    else
                    {
                        if (oldDeviceInfo2 != null)
                        {
                            AppLog.info("WaitForDeviceConnectIn", "old macaddr=" + oldDeviceInfo2.macaddr);
                        }

                        if (oldDeviceInfo2 != null && oldDeviceInfo2.macaddr != null
                                && oldDeviceInfo2.macaddr.equals(deviceInfo.macaddr))
                        {
                            deviceAddr = addrFrom;

                            postStatus(appContext.getString(R.string.establish_connection_successfully));
                            if (appContext.mIsTest)
                            {
                                showToast("找到匹配的设备，ip=" + addrFrom);
                            }

                            AppLog.info("WaitForDeviceConnectIn", "find match ip=" + addrFrom);

                            // The MAC is saved so that the next search in modes 1, 2 and 0x10
                            // accepts this device through the first check.
                            settings.setLastConnectDeviceMac(deviceInfo.macaddr);
                        }
                        else
                        {
                            postStatus(statusText+".............");

                            if (appContext.mIsTest)
                            {
                                showToast("找到不匹配的设备，ip=" + addrFrom);
                            }
                            AppLog.info("WaitForDeviceConnectIn", "find unmatch ip=" + addrFrom);
                            // Returns before appContext is updated, so a mismatching device never
                            // replaces the stored device info.
                            return false;
                        }
                    }
                }
                else
                {
                    if (oldDeviceInfo2 !=null)
                    {
                        AppLog.info("WaitForDeviceConnectIn", "old macaddr=" + oldDeviceInfo2.macaddr);
                    }
                    // Modes 4 and 8 skip the saved-MAC check and accept only the device already
                    // held in appContext.mDeviceInfo2.
                    if (oldDeviceInfo2 !=null && oldDeviceInfo2.macaddr !=null
                            && oldDeviceInfo2.macaddr.equals(deviceInfo.macaddr))
                    {
                        deviceAddr = addrFrom;

                        postStatus(appContext.getString(R.string.establish_connection_successfully));
                        if (appContext.mIsTest)
                        {
                            showToast("找到匹配的设备，ip=" + addrFrom);
                        }

                        AppLog.info("WaitForDeviceConnectIn", "find match ip=" + addrFrom);

                        settings.setLastConnectDeviceMac(deviceInfo.macaddr);
                    }
                    else
                    {
                        postStatus(statusText+".............");
                        if (appContext.mIsTest)
                        {
                            showToast("找到不匹配的设备，ip=" + addrFrom);
                        }
                        AppLog.info("WaitForDeviceConnectIn", "find unmatch ip=" + addrFrom);
                        return false;
                    }
                }

                // The stored device info is replaced and its features re-checked only after a
                // match.
                appContext.mDeviceInfo2 = deviceInfo;
                appContext.checkDeviceFeature();

                return true;
            }
            postStatus(statusText+"..............");
            if (appContext.mIsTest)
            {
                showToast("找到不匹配的设备，ip=" + addrFrom);
            }
            AppLog.info("WaitForDeviceConnectIn", "find other ip=" + addrFrom);

            return false;
        }

        /**
         * Passes the credentials to the shared connection manager and returns whatever
         * connectToHotspot reports.
         */
        public boolean connectWifi(String ssid,String password,String encryption)
        {
            appContext.mMyWifiConnectManager.setSsid(ssid);
            appContext.mMyWifiConnectManager.setPassword(password);
            appContext.mMyWifiConnectManager.setSecurity(encryption);
            return appContext.mMyWifiConnectManager.connectToHotspot();
        }

        /**
         * Runs the modes, then sends message 2 or 3. If the search was stopped, it returns without
         * sending either.
         */
        @Override
        public void run()
        {
            MulticastSocket s;

            try
            {
                MainApplication app = (MainApplication)getActivity().getApplication();
                boolean wifiEnabled = wifiManager.isWifiEnabled();
                boolean hotspotEnabled = app.isHotspotEnabled();

                boolean bFound = false;
                // 依次尝试每一种查找方式
                for (int iFlag = 0; iFlag < 5; iFlag++)
                {
                    // Re-read on every pass. Masking with 1<<iFlag leaves a single bit, so each
                    // step handles exactly one mode. For a value of 0x12, iFlag 1 gives 2 and
                    // iFlag 4 gives 0x10, and the other steps are skipped.
                    int flag = appContext.mWaitForDeviceConnectInOperationFlag;

                    flag = flag & (1<<iFlag);
                    AppLog.debug("WaitForDeviceConnectIn", "flag[" + iFlag + "]=" + flag);
                    if (flag != 0)
                    {
                        String statusText = getStatusText(flag);
                        if (!searching)
                        {
                            return;
                        }

                        // Reset so that a target found in an earlier mode cannot pass the null
                        // check after this mode's address wait.
                        broadcastAddr = null;

                        boolean bConfiged = configureWifi(flag);
                        // Unlimited by default. Mode 4 allows 30 passes of the address wait, and
                        // for mode 0x10 the count left over after the wait also limits sending.
                        int maxCount = Integer.MAX_VALUE;
                        if ((flag & 4) != 0)
                        {
                            maxCount = 30;
                        }
                        if ((flag & 1) != 0 ||
                                (flag & 4) != 0 ||
                                (flag & 0x10) != 0)
                        {
                            // Cleared so that the first isActive call after the scan below still
                            // waits its 3000 ms.
                            lastScanTime = 0;
                            if (bConfiged)
                            {
                                AppLog.debug("WaitForDeviceConnectIn", "打开wifi");
                                postStatus(statusText+".");
                                sleepMs(1500);
                                if (!searching)
                                {
                                    return;
                                }
                            }
                            else
                            {
                                // Mode 4 still pauses a second even when Wi‑Fi was already on.
                                if ((flag & 4) != 0)
                                {
                                    sleepMs(1000);
                                }
                            }
                            // && binds tighter than ||, so this reconnects when there is no
                            // connection info or the SSID matches in none of the three forms. The
                            // extra quoted forms are needed because getSSID returns the name
                            // wrapped in quotes when it can be read as UTF-8.
                            if (wifiManager.getConnectionInfo() == null ||
                                    !StringUtils.isEqual(appContext.mStrWifiName,wifiManager.getConnectionInfo().getSSID()) &&
                                            !StringUtils.isEqual("\""+appContext.mStrWifiName+"\"",wifiManager.getConnectionInfo().getSSID())
                                            &&!StringUtils.isEqual(appContext.mStrWifiName,"\""+wifiManager.getConnectionInfo().getSSID()+"\""))
                            {
                                if (connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType))
                                {
                                    AppLog.debug("WaitForDeviceConnectIn", "连接上次的热点");
                                    postStatus(statusText+"....");
                                    sleepMs(1500);
                                    if (!searching)
                                    {
                                        return;
                                    }
                                }
                                else
                                {
                                    postStatus(appContext.getString(R.string.could_not_connect_to_the_last_hotspot));
                                    sleepMs(1500);
                                    if (!searching)
                                    {
                                        return;
                                    }
                                }
                            }
                            // lastScanTime marks the start of this scan, so isActive waits 3000 ms
                            // before reading the results.
                            wifiManager.startScan();
                            lastScanTime = System.currentTimeMillis();
                            postStatus(statusText+".....");
                            // Watches the Wi‑Fi connection and reports through the callback below.
                            // The search thread continues to the address wait once start returns.
                            WifiConnectHelper helper = new WifiConnectHelper(getActivity());
                            // Lifecycle observers may only be added on the main thread, and this runs on the search thread.
                            handler.post(new Runnable() { public void run() { helper.bindLifecycle(getLifecycle(), paused); } });
                            helper.setTargetWifiName(appContext.mStrWifiName);
                            helper.setCallback(new WifiConnectHelper.WifiConnectCallback()
                            {
                                // Returns true on every path. Its real work is a side effect: at
                                // most once per 3000 ms it reads the scan results, records in
                                // wifiFound whether the target SSID, quoted or not, was seen, and
                                // starts a new scan only when it was.
                                @Override
                                public boolean isActive()
                                {
                                    if (System.currentTimeMillis() > lastScanTime + 3000)
                                    {
                                        List<ScanResult> scanResults = wifiManager.getScanResults();
                                        if (scanResults != null && scanResults.size() > 0)
                                        {
                                            wifiFound = false;
                                            for (ScanResult result: scanResults)
                                            {
                                                if (("\""+appContext.mStrWifiName+"\"").equals(result.SSID)
                                                        || appContext.mStrWifiName.equals(result.SSID))
                                                {
                                                    wifiFound = true;
                                                    break;
                                                }
                                            }
                                            // lastScanTime is not updated here, so the next call
                                            // reads the same results again instead of waiting
                                            // another 3000 ms.
                                            if (!wifiFound)
                                            {
                                                AppLog.info("WaitForDeviceConnectIn", "target wifi not exist,SSID=" + appContext.mStrWifiName);
                                                return true;
                                            }
                                            wifiManager.startScan();
                                            lastScanTime = System.currentTimeMillis();
                                            return true;
                                        }
                                    }
                                    return true;
                                }

                                // Retries stop once the view is destroyed or the search is
                                // cancelled.
                                @Override
                                public boolean canRetry()
                                {
                                    if (isViewDestroyed())
                                    {
                                        return false;
                                    }
                                    return searching;
                                }

                                @Override
                                public void onConnected()
                                {
                                    AppLog.info("WaitForDeviceConnectIn", "wifi name match");
                                    postStatus(statusText+".....");
                                }

                                // Reconnects only if the last scan saw the target. Otherwise it
                                // just logs, so the helper keeps waiting.
                                @Override
                                public void onNameMismatch()
                                {
                                    postStatus(appContext.getString(R.string.WIFI_name_does_not_match));
                                    AppLog.info("WaitForDeviceConnectIn", "wifi name unmatch=" + wifiManager.getConnectionInfo().getSSID());
                                    postStatus(statusText+".....");
                                    if (wifiFound)
                                    {
                                        connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                                    }
                                    else
                                    {
                                        AppLog.debug("WaitForDeviceConnectIn", "not found wifi");
                                    }
                                }

                                @Override
                                public void onTimeout()
                                {
                                    AppLog.debug("WaitForDeviceConnectIn", "超时，重新连接");
                                    postStatus(statusText+".....");
                                    if (wifiFound)
                                    {
                                        connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                                    }
                                    else
                                    {
                                        AppLog.debug("WaitForDeviceConnectIn", "not found wifi");
                                    }
                                }

                                @Override
                                public void onFailed()
                                {
                                    AppLog.debug("WaitForDeviceConnectIn", "超时，重新连接");
                                    postStatus(statusText+".....");
                                    if (wifiFound)
                                    {
                                        connectWifi(appContext.mStrWifiName, appContext.mStrWifiPassword, appContext.mStrWifiType);
                                    }
                                    else
                                    {
                                        AppLog.debug("WaitForDeviceConnectIn", "not found wifi");
                                    }
                                }

                                // Adds elapsedSeconds modulo 3 dots to the status text: 7 s gives
                                // one dot and 9 s gives none. message is not used.
                                @Override
                                public void onStateReport(int elapsedSeconds, String message)
                                {
                                    String progress = statusText;
                                    int dots = elapsedSeconds % 3;
                                    for (int i = 0; i < dots; i++)
                                    {
                                        progress += ".";
                                    }
                                    postStatus(progress);
                                }
                            });
                            helper.start();
                        }

                        // Waits for a local IPv4 address whose query target resolves. Each pass
                        // spends about a second per address that fails. Mode 4 gives up after 30
                        // passes and leaves broadcastAddr null.
                        while (maxCount > 0)
                        {
                            maxCount--;

                            if (!searching)
                            {
                                return;
                            }
                            List<InetAddress> addrList = NetworkUtils.getLocalIpv4Addresses();
                            AppLog.info("WaitForDeviceConnectIn", "maxCount = " + maxCount);
                            if (addrList.size() == 0)
                            {
                                AppLog.debug("WaitForDeviceConnectIn", "正在获取手机ip");
                                postStatus(statusText+ ".....");
                                sleepMs(1000);
                            }
                            else
                            {
                                // The first address that yields a target wins. In direct mode,
                                // addresses outside the device's subnet resolve to null and are
                                // skipped.
                                for (InetAddress addr : addrList)
                                {
                                    AppLog.info("WaitForDeviceConnectIn", "addr = " + addr);
                                    if (addr == null)
                                    {
                                        continue;
                                    }
                                    InetAddress addrBroadcast = resolveBroadcastAddr(addr, flag);
                                    AppLog.info("WaitForDeviceConnectIn", "addrBroadcast = " + addrBroadcast);
                                    if (addrBroadcast != null)
                                    {
                                        broadcastAddr = addrBroadcast;
                                        break;
                                    }
                                    AppLog.debug("WaitForDeviceConnectIn", "正在获取广播ip");
                                    postStatus(statusText+ ".....");
                                    sleepMs(1000);
                                }
                                if (broadcastAddr != null)
                                {
                                    break;
                                }
                            }
                        }
                        // No usable target in this mode, so the next mode bit is tried.
                        if (broadcastAddr == null)
                        {
                            continue;
                        }

                        // 广播发送
                        s = new MulticastSocket();
                        // Limits how many router hops the multicast query can take.
                        s.setTimeToLive(4);

                        byte[] queryBuffer;
                        queryBuffer = appContext.getBroascastQueryString().getBytes("UTF-8");

                        // 直连方式沿用上面剩余的计数
                        int sendCount = maxCount;
                        // Modes 1 and 2 send until found or stopped. Mode 4 gets 60 rounds and
                        // mode 8 gets 120. Mode 0x10 keeps the count left over from the address
                        // wait, which starts at Integer.MAX_VALUE.
                        if ((flag & 1) != 0 ||
                                (flag & 2) != 0)
                        {
                            sendCount = Integer.MAX_VALUE;
                        }
                        else if ((flag & 4) != 0)
                        {
                            sendCount = 60;
                        }
                        else if ((flag & 8) != 0)
                        {
                            sendCount = 120;
                        }

                        while (sendCount > 0)
                        {
                            sendCount--;

                            if (!searching)
                            {
                                break;
                            }

                            // Re-read every round because the phone's addresses can change while
                            // Wi‑Fi or the hotspot settles.
                            List<InetAddress> addrList = NetworkUtils.getLocalIpv4Addresses();
                            if(addrList.size() == 0)
                            {
                                sleepMs(1000);
                                continue;
                            }

                            for (InetAddress addr : addrList)
                            {
                                if (!searching)
                                {
                                    break;
                                }

                                // Re-resolved per address so that each interface gets its own
                                // broadcast target, or the device address in direct mode.
                                InetAddress addrBroadcast = resolveBroadcastAddr(addr, flag);
                                if (addrBroadcast == null)
                                {
                                    continue;
                                }
                                AppLog.info("WaitForDeviceConnectIn", "mAddrBroadcast="+addrBroadcast.getHostAddress());
                                DatagramPacket sendPacket = new DatagramPacket(queryBuffer,queryBuffer.length,addrBroadcast,AppContext.mDiscoveryPort);

                                if (!searching)
                                {
                                    break;
                                }
                                if (logEnabled)
                                {
                                    AppLog.info("BroadcastSocket", String.format("send broadcast[%d]", sendCount));
                                }
                                AppLog.debug("WaitForDeviceConnectIn", "发送查询信息1");
                                postStatus(statusText+ "..");
                                try
                                {
                                    // In direct mode on API 22 and later, the socket is bound
                                    // through appContext to the network that reaches the device. A
                                    // failure is only logged, and the send is still tried.
                                    if ((flag & 0x10) != 0 && appContext.mIsDirectConnectToDevice)
                                    {
                                        try
                                        {
                                            if (Build.VERSION.SDK_INT >= 22)
                                            {
                                                appContext.bindDatagramSocket(s, addrBroadcast);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    s.send(sendPacket);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                // receive gives up after 1000 ms without a packet, so each query
                                // waits at least a second for replies.
                                s.setSoTimeout(1000);

                                ArrayList<ReceivedPacket> receivedPackets = new ArrayList<ReceivedPacket>();
                                // All replies are collected before any is parsed, so parsing does
                                // not eat into the receive window.
                                while (true)
                                {
                                    if (!searching)
                                    {
                                        break;
                                    }
                                    try
                                    {
                                        byte[] replyBuffer = new byte[1024];
                                        DatagramPacket receivePacket = new DatagramPacket(replyBuffer,1024);
                                        s.receive(receivePacket);
                                        receivedPackets.add(new ReceivedPacket(receivePacket,replyBuffer));
                                    }
                                    catch (java.net.SocketTimeoutException ex)
                                    {
                                        break;
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }
                                if (!searching)
                                {
                                    break;
                                }
                                for (ReceivedPacket rp : receivedPackets)
                                {
                                    if (!searching)
                                    {
                                        break;
                                    }
                                    try
                                    {
                                        // The first matching reply ends the search. The local
                                        // address the query went out from is recorded as the
                                        // phone's address.
                                        bFound = processReply(rp.data, rp.packet, flag);
                                        if(bFound)
                                        {
                                            AppLog.debug("WaitForDeviceConnectIn", "找到匹配的设备");
                                            appContext.mAddrPhone = addr;
                                            AppLog.debug("WaitForDeviceConnectIn", "mAddrPhone="+addr);
                                            postStatus(appContext.getString(R.string.establish_connection_successfully));
                                            // Breaking here leaves later packets in this batch
                                            // unprocessed, which is fine since one match is
                                            // enough.
                                            break;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }
                                if (bFound)
                                {
                                    break;
                                }
                            }
                            if (bFound)
                            {
                                break;
                            }
                            if (!((flag & 0x10) != 0 && appContext.mIsDirectConnectToDevice))
                            {
                                InetAddress addrMulticast = InetAddress.getByName("224.0.0.1");
                                DatagramPacket sendPacket = new DatagramPacket(queryBuffer, queryBuffer.length, addrMulticast, AppContext.mDiscoveryPort);
                                if (!searching)
                                {
                                    break;
                                }
                                if (logEnabled)
                                {
                                    AppLog.info("MulticastSocket", String.format("send multicast[%d]", sendCount));
                                }

                                AppLog.debug("WaitForDeviceConnectIn", "发送查询信息2");
                                postStatus(statusText + "...");
                                try
                                {
                                    s.send(sendPacket);
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                s.setSoTimeout(1000);

                                byte[] rep = new byte[1024];
                                DatagramPacket receivePacket = new DatagramPacket(rep, rep.length);
                                ArrayList<ReceivedPacket> receivedPackets = new ArrayList<ReceivedPacket>();
                                while (true)
                                {
                                    if (!searching)
                                    {
                                        break;
                                    }
                                    try
                                    {
                                        byte[] replyBuffer = new byte[1024];
                                        receivePacket = new DatagramPacket(replyBuffer,1024);
                                        s.receive(receivePacket);
                                        receivedPackets.add(new ReceivedPacket(receivePacket,replyBuffer));
                                    }
                                    catch (java.net.SocketTimeoutException ex)
                                    {
                                        break;
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }

                                // Unlike the broadcast batch, this loop does not check searching,
                                // so a stop takes effect after the batch is processed.
                                for (ReceivedPacket rp : receivedPackets)
                                {
                                    try
                                    {
                                        bFound = processReply(rp.data, rp.packet, flag);
                                        if(bFound)
                                        {
                                            AppLog.debug("WaitForDeviceConnectIn", "找到匹配的设备");

                                            String addrStr = deviceAddr.getHostAddress();
                                            String match = addrStr.substring(0,addrStr.lastIndexOf(".") + 1);

                                            boolean matched = false;
                                            for (InetAddress addr : addrList)
                                            {
                                                if (addr.getHostAddress().indexOf(match) == 0)
                                                {
                                                    appContext.mAddrPhone = addr;
                                                    AppLog.debug("WaitForDeviceConnectIn", "find match Phone Addr = " + addr.getHostAddress());
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                            // With no phone address on the device's subnet, an
                                            // error dialog is posted listing the addresses. The
                                            // device is still reported as found.
                                            if (!matched)
                                            {
                                                String strMessage = appContext.getString(R.string.not_found_phone_matching_ip) + "\n";
                                                strMessage += "Device ip=" + deviceAddr.getHostAddress() + "\n";
                                                strMessage += "phone ip list=" + "\n";
                                                for (InetAddress addr : addrList)
                                                {
                                                    strMessage += addr.getHostAddress() + "\n";
                                                }
                                                String errorMessage = strMessage;
                                                handler.post(new ValueRunnable(errorMessage)
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        String errorMessage = (String)value;
                                                        appContext.showErrorMessage(appContext.getString(R.string.error),errorMessage);
                                                    }
                                                });
                                            }
                                            postStatus(appContext.getString(R.string.establish_connection_successfully));
                                            break;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }

                                if (bFound)
                                {
                                    break;
                                }
                            }
                        }
                        // Each mode uses its own socket, closed here before the next mode or the
                        // result.
                        s.close();

                        if (!searching)
                        {
                            return;
                        }
                        if (bFound)
                        {
                            break;
                        }
                    }
                }
                // A stopped search sends no message, because the view or activity is already on
                // its way out.
                if (!searching)
                {
                    return;
                }

                // Result messages go through the handler, where handleMessage runs on the main
                // thread and ignores them if the view has been destroyed.
                if (!bFound)
                {
                    deviceAddr = null;
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(3);
                    }
                    postStatus(appContext.getString(R.string.find_device_timeout));
                }
                else
                {
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(2);
                    }
                    AppLog.debug("WaitForDeviceConnectIn", "find ip");
                }
            }
            catch (Exception ex)
            {
                if (logEnabled)
                {
                    AppLog.error("MulticastSocket", "S: Error", ex);
                }
            }
        }
    }

    /**
     * Set by startSearch and cleared by stopSearchThread after the join.
     */
    public Thread searchThread;


    /**
     * Removes queued result messages so that no navigation happens after this call. handler then
     * stays null until onViewCreated restores it.
     */
    public void clearHandler()
    {
        if (handler != null)
        {
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler = null;
        }
    }

    /**
     * Touches views, so it must run on the main thread. startSearch calls it from onViewCreated.
     */
    public void showBusyAnimation()
    {
        // load the animation
        Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);

        // show the loading view and start its animation
        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(loadingAnimation);
    }

    /**
     * Can be called from any thread. The toast is shown on the handler's thread.
     */
    public void postToast(String msg)
    {
        handler.post(new ValueRunnable(msg)
        {
            @Override
            public void run()
            {
                String msg = (String) value;
                AppLog.debug("WaitForDeviceConnectIn", msg);
                showToast(msg);
            }
        });
    }

    /**
     * Lets the search thread update the status line. The text is applied on the handler's thread.
     */
    public void postStatus(String msg)
    {
        handler.post(new ValueRunnable(msg)
        {
            @Override
            public void run()
            {
                String msg = (String) value;
                AppLog.debug("WaitForDeviceConnectIn", msg);
                statusText.setText(msg);
            }
        });
    }

    /**
     * Called from the main thread, either directly or from handleMessage.
     */
    public void hideBusyAnimation()
    {
        // hide the loading view and close its animation
        busyImage.clearAnimation();
        busyImage.setVisibility(View.INVISIBLE);
    }

    /**
     * The interrupt only cuts short a sleep, because the sleeps swallow it. join blocks the caller
     * until the thread reaches a searching check, and when called from onDestroyView that caller
     * is the main thread.
     */
    public void stopSearchThread()
    {
        if (searchThread != null )
        {
            searching = false;
            searchThread.interrupt();
            try
            {
                searchThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            searchThread = null;
        }
    }


    /**
     * Full stop: hides the animation, joins the thread and drops pending results, so neither
     * navigation message can fire afterwards.
     */
    public void stopSearch()
    {
        searching = false;
        hideBusyAnimation();

        stopSearchThread();

        clearHandler();
    }

    /**
     * Every button clears searching and leaves the screen without joining the thread. The join
     * happens later in onDestroyView.
     */
    public void bindViews(View view)
    {
        statusText = (TextView) view.findViewById(R.id.text_status);
        busyImage = (ImageView) view.findViewById(R.id.img_busy);
        View buttonRescan = view.findViewById(R.id.btn_rescan);
        buttonRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes the search thread stop at its next check instead
                // of sending a result to a closing screen.
                searching = false;
                hideBusyAnimation();

                Intent i = new Intent();
                i.setClass(getActivity(), WaitForConnectToDeviceActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });
        View buttonSetupDevice = view.findViewById(R.id.btn_setup_device);
        buttonSetupDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info("WaitForDeviceConnectIn", "btn_setup_device click");
                searching = false;
                hideBusyAnimation();

                Intent i = new Intent();
                i.setClass(getActivity(), WaitForConnectToDeviceActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });
        // Goes to the main screen without a found device. This path does not set
        // appContext.mAddrDevice.
        View buttonJumpMain = view.findViewById(R.id.btn_jump_to_main);
        buttonJumpMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searching = false;
                hideBusyAnimation();

                Intent i = new Intent();
                i.setClass(getActivity(), MainActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });
    }
}
