/*
 * Checks for a display unit upgrade. The query is built from the DeviceInfo2 given to
 * setDeviceInfo. The single file, description and versions come from the server's JSON.
 * getDownloadUrl then makes the file path absolute, using the primary host for language type 1 and
 * the backup host otherwise.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;
import com.quaronia.library.util.Version;

import org.json.JSONObject;

public class DispUpgrade extends UpgradeBase
{
    /**
     * Must be set before the version request. Without it, or when dispCartype is 0, the query
     * carries no parameters.
     */
    public DeviceInfo2 deviceInfo;

    public Version softwareVersion = new Version(0, 0);
    public Version hardwareVersion = new Version(0, 0);
    public String description;
    public String file;

    public DispUpgrade(Context context, Handler messageHandler) {
        super(context, messageHandler);
    }

    @Override
    public String getCharset() {
        return "utf-8";
    }

    @Override
    public String getHost() {
        return "primary-upgrade.example";
    }

    @Override
    public String getBasePath() {
        return "/if/ams501/";
    }

    public String getBackupHost() {
        return "backup-upgrade.example";
    }

    @Override
    public String getVersionPath() {
        // With no usable deviceInfo, the path stays "disp_upgrade.php?", with nothing after the
        // question mark.
        String path = "disp_upgrade.php?";
        if(deviceInfo!=null&&deviceInfo.dispCartype!=0) {
            path += "deviceNo=" + deviceInfo.devicename;
            path += "&boardVersion=" + deviceInfo.softwareversion;
            path += "&boardHardwareType=" + deviceInfo.hardwaretype;
            if (deviceInfo.hardwareversion != null) {
                path += "&boardHardwareVersion=" + deviceInfo.hardwareversion;
            }
            path += "&dispCartype=" +deviceInfo.dispCartype;
            path += "&dispSubCartype=" +deviceInfo.dispSubCartype;
            // Sub car types below 0xf000 send dispSoftwareVersion as it is. Others send "255."
            // followed by dispSoftwareVersionL, so an L of 7 is sent as "255.7".
            if(deviceInfo.dispSubCartype < 0xf000)
            {
                path += "&dispSoftwareVersion=" +deviceInfo.dispSoftwareVersion;
            }
            else
            {
                path += "&dispSoftwareVersion=" + "255." +deviceInfo.dispSoftwareVersionL;
            }
            path += "&dispHardwareVersion=" +deviceInfo.dispHardwareVersion;
        }

        return path;
    }

    @Override
    public boolean parseVersionInfo(JSONObject object) {

        // Fields are assigned in order. A missing key partway leaves the earlier ones updated, and
        // then false is returned.
        try {

            file = object.getString("file");
            description = object.getString("description");
            softwareVersion.fromString(object.getString("softwareVersion"));
            hardwareVersion.fromString(object.getString("hardwareVersion"));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Meaningful only after a successful parseVersionInfo has set file.
     */
    public String getDownloadUrl() {
        String downloadUrl;
        if(AppContext.getInstance().mLanguageType== 1) {
            downloadUrl = "http://"+ serverHost(getHost()) +file;
        }
        else
        {
            downloadUrl = "http://"+ serverHost(getBackupHost()) +file;
        }
        return downloadUrl;
    }

    public void setDeviceInfo(DeviceInfo2 deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
