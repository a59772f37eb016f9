/*
 * Dialog that takes a security key in a masked text field and hands the current text to a listener
 * on OK or Cancel, dismissing itself either way.
 */
package com.minelix.ams501.fragment;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.minelix.ams501.R;

public class SimpleSecurityKeyDialog extends BaseDialogFragment {

    /**
     * Mirrors the field through the text watcher. A value assigned before the views are bound is
     * put into the field by bindViews.
     */
    public String securityKey = "";
    public EditText keyInput;


    public interface SecurityKeyListener {
        void onConfirm(String key);
        void onCancel(String key);
    }
    /**
     * May stay null; the buttons then just dismiss.
     */
    public SecurityKeyListener listener;

    /**
     * Needs keyInput, so it can be called only after bindViews. The cursor goes to the end of the
     * key, or to 0 for null.
     */
    public void setKey(String key){
        securityKey = key;
        keyInput.setText(key);
        keyInput.setSelection(securityKey==null?0:securityKey.length());
    }


    @Override
    public String getLogTag() {
        return "SimpleSecurityKeyDialog";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_simple_security_key;
    }


    @Override
    public void initViews(View root) {
        super.initViews(root);
        bindViews(root);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void bindViews(View root) {
        View button = root.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(securityKey);
                }
                dismiss();
            }
        });
        button = root.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(securityKey);
                }
                dismiss();
            }
        });
        keyInput = (EditText) root.findViewById(R.id.edit_key);
        // Password variation masks the typed characters.
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps securityKey in step, so both buttons report what is typed now.
                securityKey = s.toString();
            }
        });
        // Put any key set beforehand into the field; setText also runs the watcher, so securityKey
        // keeps the same text.
        setKey(securityKey);
    }

    public void setListener(SecurityKeyListener listener) {
        this.listener = listener;
    }

}
