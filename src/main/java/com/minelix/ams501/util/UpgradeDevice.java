/*
 * Fetches "ver_board.json" through UpgradeBase and parses its "DeviceApp" array into DeviceAppInfo
 * entries. Each entry holds device type ranges, a two-part hardware version and a three-part
 * software version. The list is cleared at the start of every parse. The first bad entry stops
 * parsing and makes it return false, keeping only the entries parsed before it.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.minelix.library.util.ToDigit;
import com.minelix.library.util.UpgradeBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeDevice extends UpgradeBase {
    private static final String TAG = "UpgradeDevice";

    /**
     * One device type range; a single type in the source string gives min equal to max.
     */
    public class DeviceTypeRange {
        public int max;
        public int min;

        public DeviceTypeRange(int min, int max) {
            this.max = max;
            this.min = min;
        }
    };

    public class DeviceAppInfo {
        public ArrayList<DeviceTypeRange> deviceTypeList;
        public String deviceTypeName;
        public int hardwareVersionH;
        public int hardwareVersionL;
        public int softwareVersionH;
        public int softwareVersionM;
        public int softwareVersionL;
        public String description;
        
        @Override
        public String toString(){
        	return "DeviceAppInfo["
        			+ "deviceType:"+deviceTypeList+","
        			+ "deviceTypeName:"+deviceTypeName+","
        			+ "hardwareVersion:"+hardwareVersionH+"."+hardwareVersionL+","
        			+ "softwareVersion:"+softwareVersionH+"."+softwareVersionM+"."+softwareVersionL+","
        			+ "description:"+description+","
        			+"]";
        }
    };

    /**
     * Public result list, refilled by each parseVersionInfo call.
     */
    public ArrayList<DeviceAppInfo> mDeviceAppInfoList = new ArrayList<DeviceAppInfo>();


    public UpgradeDevice(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected String getServerHost() {
        return "203.0.113.1:8080";
    }

    @Override
    protected String getServerPath() {
        return "/";
    }

    @Override
    protected String getVersionFileName() {
        return "ver_board.json";
    }

    @Override
    protected String getCharset(){
        return "utf-8";
    }

    @Override
    protected boolean parseVersionInfo(JSONObject jsonObject) {
        boolean ret = true;

        // Cleared first so entries from an earlier parse never mix with the new ones.
        mDeviceAppInfoList.clear();

        try {
            JSONArray jsonDeviceAppArray = jsonObject.getJSONArray("DeviceApp");
            for (int i = 0; i < jsonDeviceAppArray.length(); i++) {
                JSONObject jsonDeviceAppObject = jsonDeviceAppArray.getJSONObject(i);
                DeviceAppInfo deviceAppInfo = new DeviceAppInfo();
                deviceAppInfo.description = jsonDeviceAppObject.getString("description");
                String deviceTypeString = jsonDeviceAppObject.getString("deviceType");
                ArrayList<DeviceTypeRange> deviceTypeList = new ArrayList<DeviceTypeRange>();
                // Types are separated by "、" and ranges by "-". For example, "1-5、8" gives (1,5)
                // and (8,8), and "3-7-9" keeps only (3,7). Parts that do not parse use the
                // fallback 0 passed to ToDigit.toInt.
                String[] strsType = deviceTypeString.split("、");
                if (strsType != null && strsType.length >= 1) {
                    for (String strType : strsType) {
                        String[] strsRange = strType.split("-");
                        if (strsRange != null && strsRange.length >= 2) {
                            deviceTypeList.add(new DeviceTypeRange(ToDigit.toInt(strsRange[0], 0), ToDigit
                                    .toInt(strsRange[1], 0)));
                        } else {
                            deviceTypeList.add(new DeviceTypeRange(ToDigit.toInt(strType, 0), ToDigit.toInt(strType, 0)));
                        }
                    }
                }

                deviceAppInfo.deviceTypeList = deviceTypeList;

                deviceAppInfo.deviceTypeName = jsonDeviceAppObject.getString("deviceTypeName");

                String hardWareVerString = jsonDeviceAppObject.getString("hardwareversion");
                // The hardware version must contain a dot: "2.10" gives H=2 and L=10. Without a
                // dot, substring(0, -1) throws and the whole parse fails.
                int index = hardWareVerString.indexOf(".");

                deviceAppInfo.hardwareVersionH = Integer.parseInt(hardWareVerString.substring(0, index));
                deviceAppInfo.hardwareVersionL = Integer.parseInt(hardWareVerString.substring(index + 1,
                        hardWareVerString.length()));

                String softWareVerString = jsonDeviceAppObject.getString("softversion");
                index = softWareVerString.indexOf(".");

                if (index != -1) {
                    deviceAppInfo.softwareVersionH = Integer.parseInt(softWareVerString.substring(0, index));
                    int index2 = softWareVerString.indexOf(".", index + 1);

                    if (index2 != -1) {
                        deviceAppInfo.softwareVersionM = Integer.parseInt(softWareVerString.substring(
                                index + 1, index2));
                        deviceAppInfo.softwareVersionL = Integer.parseInt(softWareVerString.substring(
                                index2 + 1, softWareVerString.length()));
                    } else {
                        deviceAppInfo.softwareVersionM = Integer.parseInt(softWareVerString.substring(
                                index + 1, softWareVerString.length()));
                        deviceAppInfo.softwareVersionL = 0;
                    }
                } else {
                    deviceAppInfo.softwareVersionH = Integer.parseInt(softWareVerString);
                    deviceAppInfo.softwareVersionM = 0;
                    deviceAppInfo.softwareVersionL = 0;
                }

                // An entry is added only after all of its fields have parsed.
                mDeviceAppInfoList.add(deviceAppInfo);
                AppLog.d(TAG, "DeviceAppinfo="+deviceAppInfo);
            }
        }
        catch( Exception e )
        {
        	// Any exception ends the loop, so later array elements are not parsed.
        	ret = false;
        	AppLog.e(TAG, e.toString());
        }
        return ret;
    }
}
