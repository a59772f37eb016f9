package com.minelix.library.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 出现如下意思的
 * This Handler class should be static or leaks might occur
 * 警告：
 * 可以通过弱引用来解除引用关系，从而消除警告
 */
public class WeakReferenceHandler<T> extends Handler
{
	WeakReference<T> mRef;
	
	public WeakReferenceHandler(T t)
	{
		mRef = new WeakReference<T>(t);
	}
	
	/**
	 * Returns null once the referent has been garbage collected, so callers must check before use.
	 */
	public T getRef()
	{
		return mRef.get();
	}
}
