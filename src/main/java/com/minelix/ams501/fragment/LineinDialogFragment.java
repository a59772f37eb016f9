/*
 * Sets up an OK/Cancel info dialog that the user cannot cancel away, that times out after 7000,
 * and that is 1.2 times the base width; the nested listener base answers OK by sending line-in
 * input mode "device" to the device and ignores the reply.
 */
package com.minelix.ams501.fragment;

import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import api.DeviceCallback;
import api.DeviceClient;

import java.util.HashMap;

public class LineinDialogFragment extends InfoDialogFragment {

	
	public abstract static class DeviceModeDialogBase implements ButtonListener {
		public Object btnPositive;
		public Object btnNegative;
		public Object btnNeutral;
		/**
		 * Only the positive button is given; the negative and neutral ones stay null.
		 */
		public DeviceModeDialogBase(Object btnPositive) {
			this(btnPositive, null, null);
		}
		public DeviceModeDialogBase(Object btnPositive, Object btnNegative, Object btnNeutral) {
			this.btnPositive = btnPositive;
			this.btnNegative = btnNegative;
			this.btnNeutral = btnNeutral;
		}
		@Override
		public void onOk() {
			sendDeviceMode();
		}
		public void sendDeviceMode() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("mode", "device");
			DeviceClient.setLineinInputMode(args, new DeviceCallback<DeviceResultInfo>() {

				@Override
				public void onFailure(int code, String info) {
				}

				@Override
				public void onSuccess(DeviceResultInfo result) {
				}
			});
		}
	}
	public LineinDialogFragment() {
		setShowOk(true);
		setShowCancel(true);
		setCancelable(false);
		setShowTimeout(true);
		setTimeout(7000);
	}
	@Override
	public int getWindowWidth() {
		// Widens the base width by a fifth: a base of 500 becomes (int)(500 * 1.2) = 600, with any
		// fraction truncated.
		double r = 1.2;
		double w = super.getWindowWidth();
		return (int)(w * r);
	}
	
}
