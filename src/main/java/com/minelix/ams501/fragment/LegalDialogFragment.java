/*
 * Modal legal-notice dialog that cannot be dismissed by touching outside. Its OK button closes it
 * and, when the accept box is checked, records that the notice should no longer be shown.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.minelix.ams501.R;

public class LegalDialogFragment extends BaseDialogFragment
{
    public CheckBox acceptBox;
    public boolean viewCreated;

    /**
     * Message 1 dismisses the dialog while allowing state loss; other message codes are ignored.
     */
    public Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissAllowingStateLoss();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "LegalDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_legal;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);

        viewCreated = true;

        bindViews(v);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams wlp = dialogWindow.getAttributes();

        if (viewCreated)
        {
            viewCreated = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    public void bindViews(View v) {
        acceptBox = (CheckBox)v.findViewById(R.id.btn_accept);

        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissHandler.removeMessages(1);
                // An unchecked box leaves the saved preference as it is rather than resetting it
                // to false.
                if (acceptBox.isChecked()) {
                    settings.setNoLongerShowLegal(true);
                }
                dismiss();
            }
        });
    }
}
