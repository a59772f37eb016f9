package com.minelix.ams501lib.communicate.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One idle notification from the device: each name/value pair of the reply becomes its own
 * DeviceIdleInfo, in the order received, so a reply carrying usbinsert and then usbpop gives two
 * entries.
 */
public class DeviceIdleInfoList implements Serializable{
	private static final String TAG = "DeviceIdleInfoList";
	
	public List<DeviceIdleInfo> mIdleList = new ArrayList<DeviceIdleInfo>();
	
	/**
	 * A null or empty key is refused, like DeviceIdleInfo.parse, and adds nothing.
	 */
	public boolean parse(String idx, String value) {
		DeviceIdleInfo info = new DeviceIdleInfo();
		if (!info.parse(idx, value)) {
			return false;
		}
		mIdleList.add(info);
		return true;
	}
	
	public String toString()
	{
		return "DeviceIdleInfoList" + mIdleList;
	}
}
