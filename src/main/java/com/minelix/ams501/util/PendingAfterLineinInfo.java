/*
 * Holds a request that waits until line-in playback ends and then runs work, or dropWork if drop
 * is set.
 */
package com.minelix.ams501.util;

import java.util.HashMap;

public abstract class PendingAfterLineinInfo {
	public HashMap<String, Object> params = new HashMap<String, Object>();
	public boolean drop = false;
	abstract public void work(HashMap<String, Object> params);
	public void dropWork(HashMap<String, Object> params){};
}
