/*
 * Stores the device's network connection state, SSID and passphrase as they arrive in "status",
 * "ssid" and "psk" pairs. Other keys are ignored but still return true.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;

public class DeviceConnectionInfo implements Serializable{
	public enum CONNECT_STATUS{
		connected,
		disconnected,
		connecting,
		unknown
	}
	private static final String TAG = "DeviceConnectionInfo";
	
	public String strErrorMessage;
	public String ssid;
	public String password;
	public CONNECT_STATUS connectStatus = CONNECT_STATUS.unknown;
	
	public String getErrorMessage()
	{
		return strErrorMessage;
	}
	
	public boolean parse(String idx, String value) {

		if (idx == null || idx.isEmpty()){
			return false;
		}
		if(idx.compareTo("status") == 0) {
			try
			{
				// An unknown status name or a null value makes valueOf throw. The error is logged
				// and connectStatus keeps its previous value, which starts as unknown.
				connectStatus = CONNECT_STATUS.valueOf(value);
			}
			catch(Exception e)
			{
				AppLog.debug(TAG, "error=" + e);
			}
		}
		else if(idx.compareTo("ssid") == 0) {
			ssid = value;
		}
		else if(idx.compareTo("psk") == 0) {
			password = value;
		}
		return true;
	}
}
