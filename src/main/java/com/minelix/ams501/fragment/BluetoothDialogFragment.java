/*
 * An info dialog preset with OK and cancel buttons, a timeout of 7000 and setCancelable(false),
 * and 1.2 times the inherited width. InfoActionAdapter turns the OK button into a call to
 * onInfoAction and carries up to three objects for the handler.
 */
package com.minelix.ams501.fragment;

public class BluetoothDialogFragment extends InfoDialogFragment {
    public BluetoothDialogFragment() {
        super();
        setShowOk(true);
        setShowCancel(true);
        setCancelable(false);

        setShowTimeout(true);
        setTimeout(7000);
    }

    @Override
    public int getWindowWidth() {
        // The inherited width times 1.2, cut to a whole number; 600 becomes 720.
        return (int)(super.getWindowWidth()*1.2);
    }

    /**
     * Subclasses override onInfoAction and read payload, extra1 and extra2 to act on OK.
     */
    public static abstract class InfoActionAdapter implements ButtonListener{
        public Object payload;
        public Object extra1;
        public Object extra2;
        public InfoActionAdapter(Object payload) {
            this(payload,null,null);
        }
        public InfoActionAdapter(Object payload, Object extra1, Object extra2) {
            this.payload = payload;
            this.extra1 = extra1;
            this.extra2 = extra2;
        }

        @Override
        public void onOk() {
            onInfoAction();
        }

        public void onInfoAction() {

        }
    }
}
