/*
 * Shows a dialog from the dialog_authorize layout whose scan button reports taps to a listener set
 * by the host. The host calls setOnScanListener, and each scan tap calls onClickScan on that
 * listener. The window is also moved down each time the dialog resumes.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.view.WindowManager;

import com.minelix.ams501.R;

public class AuthorizeDialogFragment extends BaseDialogFragment {
    private static final String TAG = "AuthorizeDialogFragment";

    @Override
    public String getLogTag() {
        return TAG;
    }
    @Override
    public int getLayoutId() {
        return R.layout.dialog_authorize;
    }

    public interface OnScanListener {
        public void onClickScan();
    }
    /**
     * Stays null until setOnScanListener is called, and a scan tap with no listener does nothing.
     */
    OnScanListener mOnScanListener;

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    private boolean first;
    @Override
    public void initViews(View view) {
        super.initViews(view);
        first = true;
        InitAllView(view);
    }

    /**
     * Called from initViews after the base setup, so the scan button exists in the inflated layout
     * when the click handler is attached.
     */
    protected void InitAllView(View view) {
        View btnScan = view.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOnScanListener != null) {
                    mOnScanListener.onClickScan();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // WindowManager.LayoutParams.y is an offset from the window's gravity position, so this
        // moves the dialog 129 pixels. It is set again on every resume.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.y = 129;
        getDialog().getWindow().setAttributes(params);

        if (first) {
            first = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A later call replaces the earlier listener, and passing null stops scan taps from reaching
     * the host.
     */
    public void setOnScanListener(OnScanListener l) {
        mOnScanListener = l;
    }

}
