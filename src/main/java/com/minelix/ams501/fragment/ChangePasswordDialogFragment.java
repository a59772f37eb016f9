/*
 * Shows a password dialog with an entry field and a confirmation field, and passes an entered
 * password to a listener once both fields match and the listener accepts it. initEditViews binds
 * the views, wires both buttons, prefills the first field and sets needFocus; onResume then clears
 * needFocus and posts a delayed request for focus and the keyboard. The validity check runs only
 * when OK is pressed.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.minelix.library.sortlistview.ClearEditText;

import com.minelix.ams501.R;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class ChangePasswordDialogFragment extends BaseDialogFragment {
    public TextView titleView;
    public ClearEditText passwordEdit;
    public ClearEditText confirmEdit;
    public PasswordChangeListener listener;

    @Override
    public String getLogTag() {
        return "SingleEditDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_change_password;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        initEditViews(view);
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
        // Focus the first field and show the keyboard only on the first resume after the views were created
        if (needFocus) {
            needFocus = false;
            // The 100 ms delay lets the focus request run after the resume pass, and the
            // isViewDestroyed check drops the request if the view was torn down before it fires.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        passwordEdit.requestFocus();
                        passwordEdit.requestFocusFromTouch();
                        // getContext is null once the fragment is detached, so the keyboard is
                        // requested only while the fragment is attached.
                        if(getContext() != null) {
                            InputMethodManager inputManager =
                                    (InputMethodManager) getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(passwordEdit, 1);
                        }
                    }
                }
            }, 100);
        }
    }


    public void initEditViews(View view) {
        // Set again on each view creation so that a recreated view gets focused on its next
        // resume.
        needFocus = true;
        titleView = view.findViewById(R.id.txt_title);
        passwordEdit = view.findViewById(R.id.edit_1);
        confirmEdit = view.findViewById(R.id.edit_2);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstPassword = passwordEdit.getText().toString();
                String secondPassword = confirmEdit.getText().toString();
                // A mismatch stops here, so validatePassword only sees a password that was typed
                // the same way twice.
                if (!StringUtils.isEqual(firstPassword, secondPassword)) {
                    showShortToast(getActivity().getString(R.string.tip_two_password_not_same));
                    return;
                }

                if (listener != null) {
                    // A non-null result is an error message explaining why the password was rejected
                    String errorCheck = listener.validatePassword(firstPassword);
                    if (errorCheck == null) {
                        listener.onPasswordChanged(firstPassword);
                        dismissAllowingStateLoss();
                    } else {
                        showShortToast(errorCheck);
                    }
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
        // initialText must be set before the views are built. Null leaves the field empty, while
        // "abc" puts the cursor at index 3, after the last character.
        passwordEdit.setText(initialText);
        if (initialText != null) {
            passwordEdit.setSelection(initialText.length());
        }
    }

    public Handler handler = new Handler();
    public boolean needFocus;
    public String initialText;

    public void setListener(PasswordChangeListener listener) {
        this.listener = listener;
    }

    /**
     * validatePassword returns null to accept or a message that is toasted to reject;
     * onPasswordChanged receives only accepted passwords.
     */
    public interface PasswordChangeListener {
        String validatePassword(String password);
        void onPasswordChanged(String password);
    }
}
