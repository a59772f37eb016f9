/*
 * Info dialog with log tag "QuitAppDialog" that takes focus and closes on a touch outside it.
 */
package com.minelix.ams501.fragment;

public class QuitAppDialog extends InfoDialogFragment {

    @Override
    public String getLogTag() {
        return "QuitAppDialog";
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }
}
