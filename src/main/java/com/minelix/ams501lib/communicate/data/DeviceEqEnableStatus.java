/*
 * Tracks whether the device reports its EQ as enabled. An EQ_ENABLESTATUS pair sets enabled from
 * comparing the value with "1" and marks the object valid.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Serializable;

public class DeviceEqEnableStatus implements Serializable{
	private static final String TAG = "DeviceEqEnableStatus";
	
	public boolean enabled = false;
	/**
	 * Stays false until EQ_ENABLESTATUS is parsed, so isValid separates "disabled" from "never
	 * reported".
	 */
	public boolean mIsValid = false;
	
	public boolean isValid()
	{
		return mIsValid;
	}

	public boolean parse(String idx, String value) {
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("EQ_ENABLESTATUS") == 0) {
			enabled = StringUtils.isEqual(value, "1");
			mIsValid = true;
		}
		return true;
	}
	public String toString()
	{
		return "DeviceEqEnableStatus[enabled="+enabled+",]";
	}
}
