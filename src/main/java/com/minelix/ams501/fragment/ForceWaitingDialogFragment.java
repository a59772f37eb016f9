/*
 * Busy dialog that dims the screen behind it and turns off cancelling, including by touches
 * outside it.
 */
package com.minelix.ams501.fragment;

import android.view.View;

public class ForceWaitingDialogFragment extends BusyDialogFragment {
    @Override
    public boolean isDimBehind() {
        return true;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
        setCancelable(false);
    }
}
