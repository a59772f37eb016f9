/*
 * Abstract base for IBcsDataCallback that leaves the callback methods to subclasses and keeps up
 * to three caller-supplied objects, null when not given, for them to read.
 */
package com.minelix.ams501lib.communicate;

public abstract class EasyBcsDataCallback<T> implements IBcsDataCallback<T>{

	public Object mObject1;
	public Object mObject2;
	public Object mObject3;
	
	public EasyBcsDataCallback(Object object1)
	{
		this(object1, null, null);
	}
	
	public EasyBcsDataCallback(Object object1, Object object2)
	{
		this(object1, object2, null);
	}
	
	public EasyBcsDataCallback(Object object1, Object object2, Object object3)
	{
		mObject1 = object1;
		mObject2 = object2;
		mObject3 = object3;
	}
	
	public EasyBcsDataCallback()
	{
		this(null, null, null);
	}
}
