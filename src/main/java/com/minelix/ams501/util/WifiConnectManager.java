/*
 * Connects the device to a Wi-Fi network described by ssid, password and security, which are set
 * beforehand, and reports the outcome to registered listeners. connectToHotspot gets or creates a
 * WifiConfiguration (getOrCreateConfiguration, buildApConfiguration) and raises its priority above
 * saved networks. It then adds or updates the configuration, enables it and passes the combined
 * result to notifyListeners. stopNetworkCallback unregisters whatever callback is stored in
 * networkCallback.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiConnectManager {
    public Context context;
    public WifiManager wifiManager;

    //for connect wifi
    public String ssid = null;
    public String password = null;
    public String security = null;

    /**
     * When true, buildApConfiguration leaves preSharedKey as it was found.
     */
    public boolean isOpen = false;
    public AppContext appContext;
    public ConnectivityManager.NetworkCallback networkCallback;
    public List<ConnectionListener> listeners;

    public WifiConnectManager(Context context) {
        new Handler(Looper.getMainLooper());
        listeners = new ArrayList<>();
        this.context = context;
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        appContext = AppContext.getInstance();
    }

    /**
     * Compares by identity, so the same listener instance is registered at most once.
     */
    public void addListener(ConnectionListener listener) {
        for (ConnectionListener item : listeners) {
            if (listener == item) {
                return;
            }
        }
        listeners.add(listener);
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getSecurity() {
        return security;
    }

    /**
     * Requires the setters to have been called first. Returns false without touching Wi-Fi if
     * building the configuration throws; otherwise the result is the AND of disconnect,
     * enableNetwork and, when made, reconnect.
     */
    public boolean connectToHotspot() {
        AppLog.info("MyWifiConnectManager", "connectToHotpot " + this.ssid);

        WifiConfiguration apConfig = null;
        try {
            apConfig = buildApConfiguration(this.ssid, this.password, security);
        } catch (Exception e) {
            AppLog.error("MyWifiConnectManager", e.toString());
            return false;
        }
        boolean result = true;
        result = result & wifiManager.disconnect();
        // Example: if NetworkTools.maxPriority returns 7 and the config has priority 3, it becomes
        // 8. A config already at 7 keeps 7.
        int maxPriority = NetworkTools.maxPriority(wifiManager.getConfiguredNetworks());
        if (apConfig.priority != maxPriority) {
            apConfig.priority = maxPriority + 1;
        }

        int networkId;
        // networkId -1 marks a configuration newly made by getOrCreateConfiguration. An existing
        // one is updated, and if updateNetwork returns -1 its known id is used instead.
        if (apConfig.networkId == -1) {
            networkId = wifiManager.addNetwork(apConfig);
        } else {
            networkId = wifiManager.updateNetwork(apConfig);
            if (networkId == -1) {
                networkId = apConfig.networkId;
            }
        }
        // The second argument disables the other saved networks, steering the device to this one.
        result = result & wifiManager.enableNetwork(networkId, true);
        // reconnect is called only when a random number in 0–999 is even; otherwise the result
        // reflects only disconnect and enableNetwork.
        int random = (int) (Math.random() * 1000);
        if (random % 2 == 0) {
            AppLog.debug("MyWifiConnectManager", "reconnect this time");
            result = result & wifiManager.reconnect();
        } else {
            AppLog.debug("MyWifiConnectManager", "not reconnect this time");
        }

        AppLog.debug("MyWifiConnectManager", "connect success? " + result);
        notifyListeners(result);
        return result;
    }

    public final void notifyListeners(boolean result) {
        // Iterates a copy: a listener may remove itself (WifiStableAgent) while being notified.
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            if (listener != null) {
                listener.onConnectResult(result);
            }
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * A non-null password is wrapped in double quotes, the form WifiConfiguration takes for a
     * passphrase, and a null password clears the key. NetworkTools then applies the security type.
     */
    public final WifiConfiguration buildApConfiguration(String ssid, String password, String security) {
        WifiConfiguration apConfig = getOrCreateConfiguration(ssid);
        if (!isOpen) {
            if (!StringUtils.isEqual(password, null)) {
                apConfig.preSharedKey = "\"" + password + "\"";
            } else {
                apConfig.preSharedKey = null;
            }
            AppLog.debug("MyWifiConnectManager", "apConfig.preSharedKey set=" + (apConfig.preSharedKey != null));
        }
        NetworkTools.applySecurityConfig(apConfig, security);
        return apConfig;
    }

    public final WifiConfiguration getOrCreateConfiguration(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        WifiConfiguration config = null;
        if (configuredNetworks != null) {
            for (WifiConfiguration C : configuredNetworks) {
                // Saved SSIDs are stored in quotes, so the lookup compares against the quoted
                // form, and the first match wins.
                if (C.SSID != null && C.SSID.equals("\"" + ssid + "\"")) {
                    config = C;
                    break;
                }
            }
        }
        if (config == null) {
            config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            config.networkId = -1;
        }
        return config;
    }


    /**
     * Only unregisters when a callback is stored, and then clears the field, so a second call does
     * nothing.
     */
    public void stopNetworkCallback(){

        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(networkCallback!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
    }

    public interface ConnectionListener {
        void onConnectResult(boolean result);
    }
}
