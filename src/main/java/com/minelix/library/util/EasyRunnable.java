/*
 * Abstract Runnable that carries up to three untyped values, set at construction in public fields
 * for the subclass's run to read. The shorter constructors fill the remaining fields with null.
 */
package com.minelix.library.util;

public abstract class EasyRunnable implements Runnable
{
	public Object mObject1;
	public Object mObject2;
	public Object mObject3;
	
	public EasyRunnable()
	{
		this(null, null, null);
	}

	public EasyRunnable(Object object1)
	{
		this(object1, null, null);
	}

	public EasyRunnable(Object object1, Object object2)
	{
		this(object1, object2, null);
	}

	public EasyRunnable(Object object1, Object object2, Object object3)
	{
		this.mObject1 = object1;
		this.mObject2 = object2;
		this.mObject3 = object3;
	}
}
