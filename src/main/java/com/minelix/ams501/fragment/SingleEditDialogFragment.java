/*
 * Shows a dialog with a title and one editable text field, prefilled from titleText and
 * initialText when the views are built. initEditViews binds the views, wires both buttons to
 * dismiss the dialog and sets needFocus. onResume then clears needFocus and posts a delayed
 * request that focuses the field and opens the keyboard. titleText and initialText are read only
 * in initEditViews, so they must be set before the views are built.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.minelix.library.sortlistview.ClearEditText;

import com.minelix.ams501.R;

public class SingleEditDialogFragment extends BaseDialogFragment {
    public TextView titleView;
    public ClearEditText editText;

    @Override
    public String getLogTag() {
        return "SingleEditDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_single_edit;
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
        // Focus the field and show the keyboard only on the first resume after the views were created
        if (needFocus) {
            needFocus = false;
            // Runs 100 ms later and is skipped if the view has been destroyed by then; the context
            // check skips the keyboard once the fragment is detached.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        editText.requestFocus();
                        editText.requestFocusFromTouch();
                        if(getContext() != null) {
                            InputMethodManager inputManager =
                                    (InputMethodManager) getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(editText, 1);
                        }
                    }
                }
            }, 100);
        }
    }


    public void initEditViews(View view) {
        // Set on each view creation so that a recreated view gets focused again on its next
        // resume.
        needFocus = true;
        titleView = view.findViewById(R.id.txt_title);
        editText = view.findViewById(R.id.edit_1);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.getText().toString();
                dismissAllowingStateLoss();
            }
        });
        // A null titleText or initialText leaves that view empty. With an initialText of "name",
        // the cursor lands at index 4, the end of the text.
        titleView.setText(titleText);
        editText.setText(initialText);
        if (initialText != null) {
            editText.setSelection(initialText.length());
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment and used only for the delayed
     * focus task.
     */
    public Handler handler = new Handler();
    public boolean needFocus;
    public String titleText;
    public String initialText;
}
