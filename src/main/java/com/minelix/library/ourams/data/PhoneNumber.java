/*
 * Serializable holder for a single phone number string, read and written through its getter and
 * setter.
 */
package com.minelix.library.ourams.data;

import java.io.Serializable;

public class PhoneNumber implements Serializable {

	private String PhoneNo;

	public String getPhoneNo()
	{
		return PhoneNo;
	}
	
	public void setPhoneNo(String PhoneNo)
	{
		this.PhoneNo = PhoneNo;
	}
}
