/*
 * Collects the device's modes from repeated name/value pairs. "firstmode" and each "nextmode"
 * append to mModeList in arrival order, "firstmode" also becomes firstMode, and "curremode" sets
 * currentMode. The list is never cleared, so parsing a second listing into the same instance
 * appends to the first.
 */
package com.minelix.ams501lib.communicate.data;

import java.util.ArrayList;

public class DeviceCircleMode
{
	private static final String TAG = "DeviceCircleMode";
	public ArrayList<String> mModeList = new ArrayList<String>();
	public String currentMode;
	public String firstMode;
	public static final String MODE_auto = "auto";
	public static final String MODE_aux = "aux";
	public static final String MODE_car = "car";
	public static final String MODE_device = "device";
	
	public boolean isValid()
	{
		return true;
	}
	
	public boolean parse(String name, String value) {
		if (name == null || name.isEmpty()){			
			return false;
		}
		if(name.compareTo("curremode") == 0) {
			currentMode = value;
		}
		else if(name.compareTo("firstmode") == 0) {
			firstMode = value;
			mModeList.add(value);
		}
		else if(name.compareTo("nextmode") == 0) {
			mModeList.add(value);
		}
		// Unknown names are ignored but still return true; only a null or empty name returns
		// false.
		return true;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceCircleMode[\n");
		sb.append("currentMode=" + currentMode + "\n");
		for(String v : mModeList)
		{
			sb.append(v);
			sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}
