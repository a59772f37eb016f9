/*
 * Shows a dialog with a title, a message and three buttons, and tells an optional
 * DialogActionListener which button was pressed before the dialog dismisses itself. The base class
 * builds the dialog from getLayoutId and initViews, and this class reports false from
 * isCancelOnTouchOutside and isFocusable. Text can be set before or after the views exist. Each
 * setter stores the string in a field and updates the TextView only if it has been looked up, and
 * setupViews applies the stored strings once the lookup is done.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

public class WeixinPayCheckFailedDialog extends BaseDialogFragment{
    public TextView titleView;
    public TextView contentView;
    public String title = "";
    public String content = "";
    public DialogActionListener listener;
    public interface DialogActionListener {
        void onRetry();
        void onNextTime();
        void onCancel();
    }
    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }
    public void setTitle(String title) {
        this.title = title;
        // The view is null until setupViews runs, so a call made earlier only stores the text, and
        // setupViews applies it later.
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
    @Override
    public String getLogTag() {
        return "WeixinPayCheckFailedDialog";
    }
    @Override
    public int getLayoutId() {
        return R.layout.dialog_weixin_pay_check_failed;
    }
    @Override
    public void initViews(View view) {
        super.initViews(view);

        setupViews(view);
    }
    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public boolean isFocusable() {
        return false;
    }
    public void setupViews(View view) {
        titleView = view.findViewById(R.id.text_title);
        contentView = view.findViewById(R.id.text_content);
        // All three buttons work in the same order: notify the listener if one is set, then call
        // dismissAllowingStateLoss. That call dismisses the dialog even after the host has saved
        // its state, and the callback has already run by then.
        View.OnClickListener finishNotifyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onCancel();
                }
                dismissAllowingStateLoss();
            }
        };
        view.findViewById(R.id.btn_cancel).setOnClickListener(finishNotifyClickListener);

        view.findViewById(R.id.btn_next_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onNextTime();
                }
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onRetry();
                }
                dismissAllowingStateLoss();
            }
        });

        // apply texts that were set before the views existed
        setTitle(title);
        setContent(content);
    }

    /**
     * Works like setTitle: it stores the text first, then sets it on the view only if the view has
     * been looked up.
     */
    public void setContent(String content) {
        this.content = content;
        if (this.contentView != null) {
            this.contentView.setText(content);
        }
    }
}
