/*
 * Asks the upgrade server which device applications fit this device and parses the answer into
 * DeviceAppInfo entries. Callers set the device fields through the setters, and getVersionPath
 * sends them as query parameters. UpgradeBase calls parseVersionInfo with the returned JSON. That
 * method fills deviceAppList with parsed type ranges, hardware and software versions and a full
 * download URL. The language type in AppContext chooses between the primary host and the backup
 * host for those URLs.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import com.minelix.library.util.ValueParser;

public class DeviceUpgrade extends UpgradeBase {

    /**
     * One allowed device type span. A single number in the server text becomes a range whose from
     * and to are equal.
     */
    public class DeviceTypeRange
    {
        public DeviceTypeRange(int from,int to)
        {
            typeTo=to;
            typeFrom=from;
        }
        public int typeTo;
        public int typeFrom;
    }
    /**
     * One entry of the server's DeviceApp array. Missing version parts default to 0.
     */
    public class DeviceAppInfo
    {
        @Override
        public String toString()
        {
            return  "DeviceAppInfo[" +
                    "deviceType:"+deviceTypes +
                    ",deviceTypeName:"+deviceTypeName +
                    ",hardwareVersion:"+hardwareMajor+"."+hardwareMinor +
                    ",softwareVersion:"+softwareMajor+"."+softwareMinor+"."+softwareRevision +
                    ",description:"+description +
                    ",file:"+ file +
                    ",]";

        }
        public String description;
        //device type
        public ArrayList<DeviceTypeRange> deviceTypes;

        public String deviceTypeName;
        //hardware version
        public int hardwareMajor;
        public int hardwareMinor;
        //software version
        public int softwareMajor;
        public int softwareMinor;
        public int softwareRevision;

        public String file;
    }

    /**
     * Refilled on each parseVersionInfo call.
     */
    public ArrayList<DeviceAppInfo> deviceAppList = new ArrayList<DeviceAppInfo>();

    /**
     * These six fields supply the query parameters in getVersionPath.
     */
    public String hardwareType;
    public String boardVersion;
    public String deviceNo;
    public String hardwareVersion;
    public String serialNo;
    public String kernelVersion;

    public DeviceUpgrade(Context context, Handler messageHandler) {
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
        String basePath;
		basePath = "/if/ams501/";
        return basePath;
    }

    @Override
    public String getVersionPath() {
        // deviceNo, boardVersion and hardwareType are always appended, so a null one appears as
        // the text "null". For example, A1, 2.0 and X give
        // "device_upgrade.php?deviceNo=A1&boardVersion=2.0&hardwareType=X". The other three
        // parameters are added only when they are set.
        String path = "device_upgrade.php?";
        path += "deviceNo="+deviceNo;
        path += "&boardVersion="+boardVersion;
        path += "&hardwareType="+hardwareType;
        if(hardwareVersion!=null) {
            path += "&hardwareVersion=" + hardwareVersion;
        }
        if(serialNo!=null)
        {
            path += "&serialNo=" + serialNo;
        }
        if(kernelVersion!=null) {
            path += "&kernelVersion=" + kernelVersion;
        }

        return path;
    }

    @Override
    public boolean parseVersionInfo(JSONObject object) {
        // Cleared before parsing. If an exception stops the loop, the entries parsed before it
        // stay in the list even though false is returned.
        deviceAppList.clear();

        try {
            JSONArray deviceAppJsonArray = object.getJSONArray("DeviceApp");
            for(int i=0;i<deviceAppJsonArray.length();i++) {
                JSONObject deviceAppJson = deviceAppJsonArray.getJSONObject(i);
                DeviceAppInfo deviceAppInfo = new DeviceAppInfo();
                deviceAppInfo.description = deviceAppJson.getString("description");

                String deviceTypeStr = deviceAppJson.getString("deviceType");
                ArrayList<DeviceTypeRange> deviceTypeList = new ArrayList<DeviceTypeRange>();
                // The deviceType text lists spans separated by "、", and each span is either
                // "from-to" or a single number. For example, "1-5、8" gives the ranges (1,5) and
                // (8,8).
                String [] arrays = deviceTypeStr.split("、");
                if(arrays!=null&&arrays.length>=1)
                {
                    for(String item:arrays)
                    {
                        String [] array2 = item.split("-");
                        DeviceTypeRange dtr;
                        if(array2!=null&&array2.length>=2)
                        {
                            dtr = new DeviceTypeRange(ValueParser.parseInt(array2[0],0),ValueParser.parseInt(array2[1],0));
                        }
                        else
                        {
                            dtr = new DeviceTypeRange(ValueParser.parseInt(item,0),ValueParser.parseInt(item,0));
                        }
                        deviceTypeList.add(dtr);
                    }
                }
                deviceAppInfo.deviceTypes = deviceTypeList;

                deviceAppInfo.deviceTypeName = deviceAppJson.getString("deviceTypeName");


                // Example: "2.1" gives major 2 and minor 1, and "3" gives 3 and 0. Non-numeric
                // text throws, which makes the whole parse return false.
                String hardwareVersionStr = deviceAppJson.getString("hardwareversion");
                int hardwareDotIndex = hardwareVersionStr.indexOf(".");

                if(hardwareDotIndex != -1) {
                    deviceAppInfo.hardwareMajor = Integer.parseInt(hardwareVersionStr.substring(0,hardwareDotIndex));
                    deviceAppInfo.hardwareMinor = Integer.parseInt(hardwareVersionStr.substring(hardwareDotIndex+1,hardwareVersionStr.length()));
                }
                else
                {
                    deviceAppInfo.hardwareMajor = Integer.parseInt(hardwareVersionStr);
                    deviceAppInfo.hardwareMinor = 0;
                }
                //software version
                String softVersionStr = deviceAppJson.getString("softversion");
                int firstDotIndex = softVersionStr.indexOf(".");
                if(firstDotIndex != -1)
                {
                    deviceAppInfo.softwareMajor = Integer.parseInt(softVersionStr.substring(0, firstDotIndex));
                    int secondDotIndex = softVersionStr.indexOf(".",firstDotIndex+1);
                    if (secondDotIndex != -1) {
                        deviceAppInfo.softwareMinor = Integer.parseInt(softVersionStr.substring(firstDotIndex + 1, secondDotIndex));
                        deviceAppInfo.softwareRevision = Integer.parseInt(softVersionStr.substring(secondDotIndex + 1, softVersionStr.length()));
                    }
                    else {
                        deviceAppInfo.softwareMinor = Integer.parseInt(softVersionStr.substring(firstDotIndex+1, softVersionStr.length()));
                        deviceAppInfo.softwareRevision = 0;
                    }
                }
                else
                {
                    deviceAppInfo.softwareMajor = Integer.parseInt(softVersionStr);
                    deviceAppInfo.softwareMinor = 0;
                    deviceAppInfo.softwareRevision = 0;
                }

                // The file path from the server is made absolute. Language type 1 uses the primary
                // host, and every other value uses the backup host.
                deviceAppInfo.file = deviceAppJson.getString("file");
                if(AppContext.getInstance().mLanguageType==1) {
                    deviceAppInfo.file = "http://"+ serverHost(getHost()) +deviceAppInfo.file;
                }
                else
                {
                    deviceAppInfo.file = "http://"+ serverHost(getBackupHost()) +deviceAppInfo.file;
                }

                deviceAppList.add(deviceAppInfo);
                AppLog.debug("UpgradeDevice", "DeviceAppinfo=" + deviceAppInfo);
            }
        } catch (Exception e) {
            AppLog.error("UpgradeDevice", e.toString());
            return false;
        }
        return true;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    /**
     * The value is stored in boardVersion and sent as the boardVersion parameter.
     */
    public void setBoardVersion(String softwareVersion) {
        this.boardVersion = softwareVersion;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }
    public String getBackupHost() {
        return "backup-upgrade.example";
    }
}
