/*
 * Confirmation dialog with a title, a message and OK and cancel buttons. Callers may set these
 * before the view exists: the setters store the values, and initDialogViews applies them once the
 * views are bound. Each button notifies the optional ButtonListener and then dismisses with state
 * loss allowed. Touching outside does not close it, and sending message 1 to dismissHandler closes
 * it programmatically.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

public class QueryDialogFragment extends BaseDialogFragment {

    public boolean okButtonVisible=true;
    public boolean cancelButtonVisible=true;

    /**
     * Each setter stores its value and updates the view only if it already exists. initDialogViews()
     * applies the stored values once it does.
     */
    public void setCancelButtonVisible(boolean visible){
        this.cancelButtonVisible=visible;
        if(cancelButton!=null){
            cancelButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }
    public void setOkButtonVisible(boolean visible){
        this.okButtonVisible=visible;

        if(okButton!=null){
            okButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setButtonListener(ButtonListener listener){
        this.buttonListener=listener;
    }

    public void setTitle(String title){
        this.title=title;
        if(titleText!=null){
            titleText.setText(title);
        }
    }

    public void setMessage(String message){
        this.message=message;
        setContentText(message);
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public String getLogTag(){
        return "QueryDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_query;
    }

    /**
     * Binds the views as soon as the base class has inflated them, so values stored earlier are
     * applied before the dialog is shown.
     */
    @Override
    public void initViews(View v) {
        super.initViews(v);
        viewReady=true;
        initDialogViews(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any queued auto-dismiss message, so it cannot fire against a dialog whose view is
        // gone.
        dismissHandler.removeMessages(1);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public boolean viewReady;
    @Override
    public void onResume() {
        // viewReady is cleared on the first resume after the views are initialised.
        super.onResume();
        
        if(viewReady){
            viewReady=false;
            
        }
    }

    public String title;
    public String message;
    public TextView titleText;
    public TextView contentText;
    public View okButton;
    public View cancelButton;

    /**
     * Ends by passing the stored values back through the public setters, which now see non-null
     * views and apply them.
     */
    public void initDialogViews(View view){
        titleText=view.findViewById(R.id.txt_title);
        contentText=view.findViewById(R.id.txt_content);
        okButton=view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonListener!=null){
                    buttonListener.onConfirm();
                }
                dismissAllowingStateLoss();
            }
        });
        cancelButton=view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonListener!=null){
                    buttonListener.onCancel();
                }
                dismissAllowingStateLoss();
            }
        });
        setTitle(title);
        setMessage(message);
        setOkButtonVisible(okButtonVisible);
        setCancelButtonVisible(cancelButtonVisible);
    }



    /**
     * Does nothing before the content view is bound; setMessage has already stored the text for
     * initDialogViews to apply.
     */
    public final void setContentText(String str){
        if(contentText!=null){
            contentText.setText(str);
        }
    }
    /**
     * Sending message 1, possibly delayed, closes the dialog, and state loss is allowed so this
     * also works after the host has saved its state.
     */
    public Handler dismissHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                dismissAllowingStateLoss();
                
            }
        }
    };
    /**
     * onConfirm is called for OK and onCancel for cancel, and the dialog dismisses itself after
     * either.
     */
    public interface ButtonListener{
        void onCancel();
        void onConfirm();
    }
    public ButtonListener buttonListener;

}
