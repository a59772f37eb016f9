/*
 * Shows a phone-call prompt with OK and cancel buttons that cannot be cancelled any other way and
 * shows a timeout of 7000. The window is 1.2 times the base width. PhoneCallCallback carries up to
 * three arbitrary objects for subclasses, and on OK it sends the device a phone-call state of -1.
 */
package com.minelix.ams501.fragment;

import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import java.util.HashMap;

import api.DeviceCallback;
import api.DeviceClient;

public class DevicePhoneCallDialogFragment extends InfoDialogFragment {

    public DevicePhoneCallDialogFragment() {
        super();
        setShowOk(true);
        setShowCancel(true);
        setCancelable(false);
        setShowTimeout(true);
        setTimeout(7000);
    }

    @Override
    public int getWindowWidth() {
        // Example: a base width of 500 gives 600. Fractions are truncated by the int cast.
        return (int)((double)super.getWindowWidth()*1.2);
    }

    public abstract static class PhoneCallCallback implements InfoDialogFragment.ButtonListener {
        public Object primary, secondary, extra;

        public PhoneCallCallback(Object primary, Object secondary) {
            // Leaves extra as null.
            this(primary, secondary, null);
        }

        public PhoneCallCallback(Object primary, Object secondary, Object extra) {
            this.primary = primary;
            this.secondary = secondary;
            this.extra = extra;
        }

        @Override
        public void onOk() {
            onStateReset();
        }

        /**
         * Sends state -1 through DeviceClient. Both the success and failure replies are ignored.
         */
        public void onStateReset() {
            HashMap<String, Object> args = new HashMap<>();
            args.put("state", -1);
            DeviceClient.setPhoneCallState(args, new DeviceCallback<DeviceResultInfo>() {
                @Override
                public void onSuccess(DeviceResultInfo data) {
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                }
            });
        }
    }

}
