/*
 * Work item for TaskQueue: execute runs with params, or onCancelled runs instead once cancelled is
 * set.
 */
package com.minelix.ams501.util;

import java.util.HashMap;

public abstract class QueuedTask {
	
	public HashMap<String, Object> params = new HashMap<String, Object>();
	public boolean cancelled = false;

	public abstract void execute(HashMap<String, Object> params);
	
	public void onCancelled(HashMap<String, Object> parms) {
	}
}
