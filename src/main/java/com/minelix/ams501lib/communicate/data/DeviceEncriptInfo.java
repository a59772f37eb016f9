/*
 * Holds the id string the device sends under the "id" key. Other keys are ignored, and only a null
 * or empty key makes parse return false.
 */
package com.minelix.ams501lib.communicate.data;

import java.io.Serializable;

public class DeviceEncriptInfo implements Serializable{
	private static final String TAG = "DeviceEncriptInfo";
	
	public String strErrorMessage;
	public String id;

	public String getErrorMessage()
	{
		return strErrorMessage;
	}
	
	public boolean parse(String idx, String value) {

		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("id") == 0) {
			id = value;  
		}
		return true;
	}
}
