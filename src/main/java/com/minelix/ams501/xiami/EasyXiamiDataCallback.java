/*
 * Base class for IXiamiDataCallback implementations that carries up to three caller-supplied
 * objects; the shorter constructors fill the unused slots with null.
 */
package com.minelix.ams501.xiami;

import com.minelix.ams501.xiami.util.XiamiResponse;

public abstract class EasyXiamiDataCallback<T extends XiamiResponse> implements IXiamiDataCallback<T> 
{
	public Object mObject1;
	public Object mObject2;
	public Object mObject3;
	
	public EasyXiamiDataCallback()
	{
		this(null, null, null);
	}
	
	public EasyXiamiDataCallback(Object obj1)
	{
		this(obj1, null, null);
	}
	
	public EasyXiamiDataCallback(Object obj1, Object obj2)
	{
		this(obj1, obj2, null);
	}
	
	/**
	 * Only this constructor assigns the fields; the other three chain into it.
	 */
	public EasyXiamiDataCallback(Object obj1, Object obj2, Object obj3)
	{
		this.mObject1 = obj1;
		this.mObject2 = obj2;
		this.mObject3 = obj3;
	}
}
