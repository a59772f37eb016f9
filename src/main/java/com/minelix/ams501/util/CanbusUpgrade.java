/*
 * Builds the version-check request for a CAN bus upgrade and reads the server's reply, on top of
 * the UpgradeBase request flow. Device details given through setDeviceInfo shape the query string.
 * A parsed reply fills the public fields, and getFileUrl then uses them.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.quaronia.library.network.UpgradeBase;
import com.quaronia.library.util.Version;

import org.json.JSONObject;

public class CanbusUpgrade extends UpgradeBase {
	public String serverFilePath;
	public String description;
	public Version softwareVersion = new Version(0, 0);
	public Version hardwareVersion = new Version(0, 0);
	public DeviceInfo2 deviceInfo;
	
	public CanbusUpgrade(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public String getCharset() {
		return "utf-8";
	}
	
	@Override
	public String getHost() {
		return "upgrade-server.example";
	}
	
	@Override
	public String getBasePath() {
		return "/if/ams501/";
	}
	
	@Override
	public String getVersionPath() {
		String versionPath = "canbus_upgrade_new.php?";
		// With no device info, or a car type of 0, only the bare path with an empty query is sent.
		if(null != deviceInfo && deviceInfo.canCartype != 0) {
			versionPath = "canbus_upgrade_new.php?deviceNo=" + deviceInfo.devicename;
			versionPath += "&boardVersion=" + deviceInfo.softwareversion;
			versionPath += "&boardHardwareType=" + deviceInfo.hardwaretype;
			if(deviceInfo.hardwareversion != null) {
				versionPath += "&boardHardwareVersion=" + deviceInfo.hardwareversion;
			}
			
			versionPath += "&canbusCartype=" + deviceInfo.canCartype;
			// The sub car type picks the form of the software version: below 0xf000 the full
			// version is sent, otherwise "255." plus the low part, so a canSoftwareVersionL of 7
			// gives "255.7".
			if(deviceInfo.canSubCartype < 0xf000) {
				versionPath += "&canbusSoftwareVersion=" + deviceInfo.canSoftwareVersion;
			} else {
				versionPath += "&canbusSoftwareVersion=255." + deviceInfo.canSoftwareVersionL;
			}
			versionPath += "&canbusHardwareVersion=" + deviceInfo.canHardwareVersion;
		}

		return versionPath;
	}
	
	@Override
	public boolean parseVersionInfo(JSONObject json) {
		boolean ret = false;
		// True only if all four keys are read and parsed. On any exception false is returned, but
		// fields set before the failing key keep their new values.
		try {
			serverFilePath = json.getString("file");
			description = json.getString("description");
			softwareVersion.fromString(json.getString("softwareVersion"));
			hardwareVersion.fromString(json.getString("hardwareVersion"));
			
			ret = true;
		} catch(Exception e) {
			
		}
		
		return ret;
	}
	
	public String getFileUrl() {
		// serverFilePath comes from the last parsed reply. Before any reply it is null, and the
		// URL then ends in "null".
		return "http://" + serverHost(getHost()) + serverFilePath;
	}
	
	public void setDeviceInfo(DeviceInfo2 deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
