package com.minelix.ams501;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.minelix.ams501.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import stubs.device.DeviceStandIn;

/**
 * The phone around the app under Robolectric: the device stand-in it can reach, the Wi-Fi networks
 * it sees, and joining the network that the app asks Wi-Fi to connect to.
 */
public final class Phone {
    /** A network named as the app expects a device's to be, and one other. */
    public static final String DEVICE_SSID = "music_boxA1B2C";
    public static final String OTHER_SSID = "HomeNet";
    /** The other network's key; the device's own network takes the key the app gives. */
    public static final String OTHER_KEY = "secret123";
    /** WeChat's package. */
    public static final String WEIXIN = "com.tencent.mm";

    private final Context context;
    private final WifiManager wifi;
    private int answered;
    private String joined;
    /** The device stand-in this phone is near, told which network the phone is on. */
    private DeviceStandIn device;

    private Phone(Context context) {
        this.context = context;
        this.wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts the device stand-in on this machine and points the app's device address and ports at
     * it, through the app's settings (read when AppContext loads).
     */
    public static DeviceStandIn startDevice(File root) throws Exception {
        Map<String, String> s = new HashMap<>();
        s.put("device.root", root.getPath());
        s.put("device.discovery.port", "0");
        DeviceStandIn device = DeviceStandIn.start(s);
        System.setProperty("ams501.device.host", DeviceStandIn.HOST);
        System.setProperty("ams501.mpd.port", String.valueOf(device.getMpdPort()));
        System.setProperty("ams501.query.port", String.valueOf(device.getQueryPort()));
        System.setProperty("ams501.ftp.port", String.valueOf(device.getFtpPort()));
        System.setProperty("ams501.discovery.port", String.valueOf(device.getDiscoveryPort()));
        return device;
    }

    /** A phone near the device: Wi-Fi on, the device's network and another in the scan. */
    public static Phone nearDevice(Context context) {
        Phone phone = new Phone(context);
        phone.wifi.setWifiEnabled(true);
        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult(DEVICE_SSID, "02:00:00:00:00:01", -40));
        scan.add(scanResult(OTHER_SSID, "02:00:00:00:00:02", -70));
        shadowOf(phone.wifi).setScanResults(scan);
        return phone;
    }

    private static ScanResult scanResult(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    /**
     * Joins the network the app last enabled, as a phone does after each request to join one
     * that it is not on: connection info, active network and the broadcasts Wi-Fi sends; the other
     * network only with its key. Returns what the phone did, or null when nothing new was asked.
     */
    public String answerConnect() {
        WifiShadow shadow = Shadow.extract(wifi);
        Pair<Integer, Boolean> last = shadow.getLastEnabledNetwork();
        if (last == null || shadow.enables == answered) {
            return null;
        }
        answered = shadow.enables;
        WifiConfiguration asked = null;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.networkId == last.first) {
                asked = c;
            }
        }
        if (asked == null || asked.SSID.replace("\"", "").equals(joined)) {
            return null;
        }
        String ssid = asked.SSID.replace("\"", "");
        if (OTHER_SSID.equals(ssid) && !("\"" + OTHER_KEY + "\"").equals(asked.preSharedKey)) {
            refuse();
            return "could not join Wi-Fi " + ssid + ": wrong key";
        }
        connect(ssid);
        return "joined Wi-Fi " + ssid;
    }

    /**
     * The key was wrong: as Android reports it, the phone is on no network, its supplicant
     * disconnected with an authentication error.
     */
    private void refuse() {
        joined = null;
        if (device != null) {
            device.setPhoneNetwork("");
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) android.net.wifi.SupplicantState.DISCONNECTED);
        supplicant.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        context.sendBroadcast(supplicant);
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(state);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The device reaches the phone only when both are on one network (see DeviceStandIn.setPhoneNetwork). */
    public Phone near(DeviceStandIn device) {
        this.device = device;
        device.setPhoneNetwork(joined != null ? joined : "");
        return this;
    }

    /** The phone is now on the named network, with a local address. */
    public void connect(String ssid) {
        joined = ssid;
        if (device != null) {
            device.setPhoneNetwork(ssid);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo si = shadowOf(info);
        si.setSSID(ssid);
        si.setBSSID(DEVICE_SSID.equals(ssid) ? "02:00:00:00:00:01" : "02:00:00:00:00:02");
        si.setInetAddress(java.net.InetAddress.getLoopbackAddress());
        si.setRssi(-40);
        si.setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ni);
        // The Wi-Fi network's interface is this machine's loopback, where the device stand-in is.
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(cm).setLinkProperties(n, link);
            }
        }
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        state.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        context.sendBroadcast(state);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** WeChat on the phone: the package the WeChat SDK looks for before it sends a pay request. */
    public static void installWeixin(Context context) {
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = WEIXIN;
        weixin.applicationInfo = new ApplicationInfo();
        weixin.applicationInfo.packageName = weixin.packageName;
        weixin.applicationInfo.metaData = new Bundle();
        weixin.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(context.getPackageManager()).installPackage(weixin);
    }

    /**
     * WeChat's answer to the app's pay request (errCode 0 paid, -2 cancelled), sent to the app's
     * WXPayEntryActivity through the SDK's message channel as WeChat sends it; whether it went.
     */
    public static boolean weixinAnswers(Context context, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        return MMessageActV2.send(context, args);
    }

    /**
     * The phone's media scanner: a file it is asked to scan is indexed in the phone's media store
     * anew (or dropped from it, when gone), and the app hears back, as from Android's scanner.
     */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media.DATA + "=?", new String[] {path});
                ContentValues file = new ContentValues();
                file.put(MediaStore.Audio.Media.DATA, path);
                Uri uri = new File(path).isFile()
                        ? context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file) : null;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
                }
            }
        }
    }

    /**
     * A phone's Wi-Fi, which accepts leaving the current network (Robolectric's refuses), counts
     * the requests to join one (also again the same), and leaves joining to answerConnect
     * (Robolectric's reconnect renames the current connection without the rest of a join).
     */
    @Implements(WifiManager.class)
    public static class WifiShadow extends ShadowWifiManager {
        private int enables;

        @Implementation
        protected boolean disconnect() {
            return true;
        }

        @Implementation
        protected boolean reconnect() {
            return true;
        }

        @Implementation
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            enables++;
            return super.enableNetwork(netId, attemptConnect);
        }
    }
}
