/*
 * Thread carrying up to three untyped values, set at construction in public fields for an
 * overriding run to read. The shorter constructors fill the remaining fields with null.
 */
package com.minelix.library.util;

public class EasyThread extends Thread
{
	public Object mObject1;
	public Object mObject2;
	public Object mObject3;
	
	public EasyThread()
	{
		this(null, null, null);
	}

	public EasyThread(Object object1)
	{
		this(object1, null, null);
	}

	public EasyThread(Object object1, Object object2)
	{
		this(object1, object2, null);
	}

	public EasyThread(Object object1, Object object2, Object object3)
	{
		this.mObject1 = object1;
		this.mObject2 = object2;
		this.mObject3 = object3;
	}
}
