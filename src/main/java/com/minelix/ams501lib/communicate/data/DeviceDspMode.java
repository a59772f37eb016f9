/*
 * Turns the device's DSP mode string into one list entry per character and remembers which
 * position is selected.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceDspMode implements Serializable{
	private static final String TAG = "DeviceDspMode";
	
	public static final int MODE_Invalid = 0;
	public static final int MODE_Valid = 1;
	public static final int MODE_Selected = 2;
	
	/**
	 * Stays -1 until a '2' is seen; with several '2's the last one's index wins.
	 */
	public int selected = -1; // 无效的
	public ArrayList<Integer> modelist = new ArrayList<Integer>();
	
	public boolean parse(String idx, String value) {
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("DSPmode") == 0) {
			try
			{
				// For "0121" this adds Invalid, Valid, Selected, Valid and sets selected to 2.
				// Entries are appended to whatever the list already holds, while i counts from 0
				// within each string.
				for(int i=0;i< value.length(); ++ i)
				{
					switch(value.charAt(i))
					{
					case '0':
						modelist.add(MODE_Invalid);
						break;
					case '1':
						modelist.add(MODE_Valid);
						break;
					case '2':
						modelist.add(MODE_Selected);
						selected = i;
						break;
					default:
						modelist.add(MODE_Invalid); // 不应该找到此分支中
						AppLog.error(TAG, "mode error find=" + value.charAt(i));
						break;
					}
				}
			}
			catch(Exception e)
			{
				// A null value lands here through the NullPointerException from value.length().
				AppLog.error(TAG, "mode parse error =" + e);
			}
		}		
		return true;
	}
	
	public String toString()
	{
		return "DeviceDspMode[selected="+selected+",number="+modelist.size()+",]";
	}
}
