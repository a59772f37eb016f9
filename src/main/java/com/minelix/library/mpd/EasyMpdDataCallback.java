/*
 * Abstract base for IMpdDataCallback implementations that carries up to three caller-supplied
 * context objects in mObject1 to mObject3. Every shorter constructor delegates to the
 * three-argument one, leaving the omitted slots null.
 */
package com.minelix.library.mpd;

import com.minelix.library.mpd.util.MpdResponse;

public abstract class EasyMpdDataCallback<T extends MpdResponse> implements IMpdDataCallback<T> {
	public Object mObject1 = null;
	public Object mObject2 = null;
	public Object mObject3 = null;
	
	public EasyMpdDataCallback() {
		this(null, null, null);
	}
	
	public EasyMpdDataCallback(Object object1) {
		this(object1, null, null);
	}
	
	public EasyMpdDataCallback(Object object1,Object object2) {
		this(object1, object2, null);
	}
	
	public EasyMpdDataCallback(Object object1,Object object2,Object object3) {
		this.mObject1 = object1;
		this.mObject2 = object2;
		this.mObject3 = object3;
	}
}
