/*
 * An info dialog shown during a device upgrade: it has no OK or Cancel button, cannot be dismissed
 * by touching outside, and takes focus.
 */
package com.minelix.ams501.fragment;

public class UpgradingDeviceDialogFragment extends InfoDialogFragment {

	public UpgradingDeviceDialogFragment() {
		super();

		showOk = false;
		showCancel = false;
	}
	
	@Override
	public String getLogTag() {
		return "UpgradingDeviceDialogFragment";
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		return false;
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

}
