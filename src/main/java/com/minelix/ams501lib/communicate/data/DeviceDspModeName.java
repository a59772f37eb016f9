/*
 * Decodes the device's DSP mode names into eight slots, pre-filled with empty strings, from one
 * slash-separated list with escaped characters.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceDspModeName implements Serializable{
	private static final String TAG = "DeviceDspModeName";
	
	public ArrayList<String> modeNameList = new ArrayList<String>();
	
	public DeviceDspModeName()
	{
		for(int i = 0; i < 8; i++)
		{
			modeNameList.add("");
		}
	}
	public boolean parse(String idx, String value) {
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("DSP_MODE_NAME_LIST") == 0) {
			try
			{
				int count = 0;
				String[] names = value.split("/");
				if(names != null && names.length > 0)
				{
					for(count = 0; count < names.length; ++count)
					{
						String name = names[count];
						name = name.replace("\\3", "=");  // 进行处理，替换特殊字符
						name = name.replace("\\2", "/");
						// Backslash is restored last, so the name "\12" becomes "\2"; replacing
						// "\1" first would instead turn it into "/".
						name = name.replace("\\1", "\\");
						AppLog.debug(TAG, "mode "+count+":=" + name);
						// A ninth or later name makes set throw IndexOutOfBoundsException. The
						// catch logs it, and the first eight names stay filled.
						modeNameList.set(count, name);
					}
				}
			}
			catch(Exception e)
			{
				AppLog.error(TAG, "mode parse error =" + e);
			}
		}		
		return true;
	}
	public String toString()
	{
		return "DeviceDspMode[number="+modeNameList.size()+",]";
	}
}
