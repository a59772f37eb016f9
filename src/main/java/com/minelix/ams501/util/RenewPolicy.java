/*
 * Lets the screen decide whether a failed renewal shows a dialog and keeps showing it again.
 */
package com.minelix.ams501.util;

public interface RenewPolicy {
	boolean shouldShowFailedDialog();
	boolean shouldRetry();
}
