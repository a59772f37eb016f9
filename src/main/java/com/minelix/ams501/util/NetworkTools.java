/*
 * Static Wi-Fi helpers. They classify a network's security from its scan capabilities and compare
 * SSIDs with or without the surrounding quotes that WifiConfiguration uses. They also find the
 * highest saved priority, fill a WifiConfiguration's security bit sets, and read and label the
 * supplicant state. detectWifiType builds on getSecurityTypeFromCapabilities and falls back to WPA
 * whenever detection is not possible. getConnectState yields the state that getStateText turns
 * into a localized string.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import java.util.List;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class NetworkTools {
    /**
     * WPA is tested before WEP, so a string such as [WPA2-PSK-CCMP][ESS] gives WPA. [WEP][ESS]
     * gives WEP, a string with neither, such as [ESS], gives NOPASSWORD, and null gives null.
     */
    public static String getSecurityTypeFromCapabilities(String Capabilities){
        if(Capabilities == null){
            return null;
        }
        if(Capabilities.indexOf("WPA") != -1){
            return "WPA";
        }
        else if(Capabilities.indexOf("WEP") != -1){
            return "WEP";
        }
        else{
            return "NOPASSWORD";
        }
    }
	
	/**
	 * Uses the first scan result whose SSID equals WifiSsid, with or without surrounding quotes.
	 * WifiSsid must be non-null when the list is non-empty, since equals is called on it. A null
	 * or empty list, no match, or a null type all give WPA.
	 */
	public static String detectWifiType(String WifiSsid, List<ScanResult> scanResults) {

	    if(scanResults != null && scanResults.size() > 0){

	        ScanResult findWifiScanResult = null;
	        for (ScanResult scanResult : scanResults) {
				if(("\""+WifiSsid+"\"").equals(scanResult.SSID) || WifiSsid.equals(scanResult.SSID)) {
					findWifiScanResult = scanResult;
					break;
				}
			}
			if(findWifiScanResult == null){
	            AppLog.info("NetworkTools", "wifi not find,SSID="+WifiSsid+",can not detect wifi type");
	            return "WPA";
	        }
	        String DetectedWifiType = getSecurityTypeFromCapabilities(findWifiScanResult.capabilities);
	        AppLog.info("NetworkTools", "SSID="+WifiSsid+",detect wifi type="+DetectedWifiType);
	        return (DetectedWifiType != null) ? (DetectedWifiType) : "WPA";

	    }else{
	    	return "WPA";
	    }
	}
	
	/**
	 * Starts from 0, so a null list, an empty list or only negative priorities return 0.
	 * Priorities 3, 7 and 5 return 7.
	 */
	public static int maxPriority(List<WifiConfiguration> list) {
	        int max = 0;
	        if (list != null) {
	            for (WifiConfiguration config : list) {
	                if (config.priority > max) {
	                    max = config.priority;
	                }
	            }
	        }
	        return max;
	    }
	
	/**
	 * True when the strings are equal or either one is the other wrapped in double quotes, so Home
	 * matches "Home". ssidConfiged must be non-null.
	 */
	public static boolean ssidEquals(String ssidConfiged,String ssidInRangeScanedResult){
		
		return ssidConfiged.equals(ssidInRangeScanedResult) || ssidConfiged.equals("\""+ssidInRangeScanedResult+"\"") ||  ("\""+ssidConfiged+"\"").equals(ssidInRangeScanedResult);
	}
	
	// The security type is fixed to "WPA" here; wifiType is not consulted.
	public static void applySecurityConfig(WifiConfiguration wifiConfiguration,String wifiType){

		// Sets the status to enabled before the security bit sets are filled.
		wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
		
		if(StringUtils.isEqual("WPA","WPA")){
	        // With no pre-shared key the network is open, with key management NONE. Otherwise
	        // WPA_PSK is set, plus WPA_EAP on SDK levels below the Android 7.1 number from
	        // AppContext.
	        if(wifiConfiguration.preSharedKey==null){
	            wifiConfiguration.allowedKeyManagement.clear();
	            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        }else{
	            wifiConfiguration.allowedKeyManagement.clear();
	            if(AppContext.getSdkVersionNumber() < AppContext.getAndroid7_1_SdkVersionNumber()) {
					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				}
	            else {
					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				}
	        }

	        // Each bit set is cleared before it is set, so bits from an earlier configuration do
	        // not carry over. The pairwise ciphers and protocols admit both RSN and WPA networks
	        // using CCMP or TKIP.
	        wifiConfiguration.allowedAuthAlgorithms.clear();
	        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	        
	        wifiConfiguration.allowedPairwiseCiphers.clear();
	        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        
	        wifiConfiguration.allowedProtocols.clear();
	        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	        
	        wifiConfiguration.allowedGroupCiphers.clear();
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	        
	    }else if(StringUtils.isEqual("WEP","WPA")){
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			
	        wifiConfiguration.wepTxKeyIndex=0;
	        if(wifiConfiguration.wepKeys[0]!=null){
	            wifiConfiguration.allowedKeyManagement.clear();
	            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            wifiConfiguration.allowedAuthAlgorithms.clear();
	            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
	        }else{
	            wifiConfiguration.allowedKeyManagement.clear();
	            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            wifiConfiguration.allowedAuthAlgorithms.clear();
	        }
	        
	        wifiConfiguration.allowedPairwiseCiphers.clear();
	        wifiConfiguration.allowedProtocols.clear();
	        
	    }else if(StringUtils.isEqual("NOPASSWORD","WPA")){
			
	        wifiConfiguration.wepTxKeyIndex = 0;
			wifiConfiguration.wepKeys[0] = "";
	        wifiConfiguration.allowedKeyManagement.clear();
			wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        wifiConfiguration.allowedPairwiseCiphers.clear();
	        wifiConfiguration.allowedGroupCiphers.clear();
	        wifiConfiguration.allowedAuthAlgorithms.clear();
	        wifiConfiguration.allowedProtocols.clear();
	        
			
	    }else{
	        throw new RuntimeException("WifiTypeUnknown");
	    }
	}
	

	/**
	 * Returns the supplicant state wrapped by MyConnectState. It returns null when reading the
	 * state throws, for example when getConnectionInfo returns null.
	 */
	public static MyConnectState.State getConnectState(ConnectivityManager connectivityManager, WifiManager wifiManager) {
		 MyConnectState myConnectState = null;
        try {
            SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
            {
            	myConnectState = new MyConnectState(supplicantState);
            }
        }
        catch (Exception e) {
            // state stays unknown
        }
		return myConnectState != null ? myConnectState.connectState : null;
	}
	
	/**
	 * Maps each supplicant state to its string resource, and any other value to an empty string.
	 * state must be non-null, since switching on a null enum throws, so a null from
	 * getConnectState must be checked first.
	 */
	public static String getStateText (Context context, MyConnectState.State state){
        switch (state) {
                case IDLE: return context.getResources().getString(R.string.idle);
                case SCANNING: return context.getResources().getString(R.string.scanning);
                case CONNECTING: return context.getResources().getString(R.string.connect_status_connecting);
                case AUTHENTICATING: return context.getResources().getString(R.string.authenticating);
                case OBTAINING_IPADDR: return context.getResources().getString(R.string.connect_status_obtaining_ip);
                case CONNECTED: return context.getResources().getString(R.string.connect_status_connected);
                case SUSPENDED: return context.getResources().getString(R.string.suspended);
                case DISCONNECTING: return context.getResources().getString(R.string.connect_status_disconnecting);
                case DISCONNECTED: return context.getResources().getString(R.string.connect_status_disconnected);
                case FAILED: return context.getResources().getString(R.string.failed);	
                case BLOCKED: return context.getResources().getString(R.string.blocked);
                case INTERFACE_DISABLED: return context.getResources().getString(R.string.interface_disabled);
                case INACTIVE: return context.getResources().getString(R.string.inactivate);
                case ASSOCIATING: return context.getResources().getString(R.string.associating);
                case ASSOCIATED: return context.getResources().getString(R.string.associated);
                case FOUR_WAY_HANDSHAKE: return context.getResources().getString(R.string.four_way_handshake);
                case GROUP_HANDSHAKE: return context.getResources().getString(R.string.group_handshake);
                case DORMANT: return context.getResources().getString(R.string.dormant);
                case UNINITIALIZED: return context.getResources().getString(R.string.uninitialized);
                case INVALID: return context.getResources().getString(R.string.invalid);
            default: return "";
        }
	}
}
