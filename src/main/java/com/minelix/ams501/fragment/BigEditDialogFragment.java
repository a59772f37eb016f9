/*
 * Shows a dialog with a title and one text field. It opens the soft keyboard on the field after
 * the first resume of each view. On OK the text goes through the listener's validate and then
 * onConfirm. title, initialText and listener are read when the views are built (the listener again
 * on each OK), so they must be set before the dialog is shown. Without a listener, OK simply
 * closes the dialog.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.library.sortlistview.ClearEditText;

public class BigEditDialogFragment extends BaseDialogFragment {
    public interface OnInputListener {
        /**
         * Returns null to accept the text; any other string is shown as a toast and the dialog
         * stays open.
         */
        String validate(String s);
        void onConfirm(String s);
    }
    public String title;
    public ClearEditText editText;
    /**
     * Placed in the field with the cursor after its last character; null leaves the field empty.
     */
    public String initialText;
    public BigEditDialogFragment() {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLogTag() {
        return "BigEditDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_big_edit;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        initDialogViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // needsFocus is set in initDialogViews, so the focus request runs once per created view.
        if(needsFocus) {
            needsFocus = false;
            // The focus and keyboard request waits 100 ms and first checks the view, because the
            // dialog may be closed in that time.
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isViewDestroyed()){
                        return;
                    }
                    editText.requestFocus();
                    editText.requestFocusFromTouch();
                    // getContext is null once the fragment is detached, so the keyboard is only
                    // requested while it is attached.
                    if(getContext() != null) {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            },100);
        }
    }
    public TextView titleText;
    public boolean needsFocus;
    public void initDialogViews(View view) {
        needsFocus = true;
        titleText = (TextView) view.findViewById(R.id.txt_title);
        editText = (ClearEditText) view.findViewById(R.id.edit_1);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // With no listener, OK just closes the dialog and the text is dropped.
                if(listener != null){
                    String errorText = listener.validate(text);
                    // onConfirm runs only after validate returns null, and the dialog closes only
                    // on that path.
                    if(errorText == null) {
                        listener.onConfirm(text);
                        dismissAllowingStateLoss();
                    }
                    else {
                        showShortToast(errorText);
                    }
                }
                else {
                    dismissAllowingStateLoss();
                }
            }
        });
        titleText.setText(title);
        editText.setText(initialText);
        // Skipped for null, since there is no length to put the cursor after.
        if(initialText != null) {
            editText.setSelection(initialText.length());
        }
    }
    public OnInputListener listener;
    public void setListener(OnInputListener l) {
        listener = l;
    }
    public Handler handler3 = new Handler();
}
