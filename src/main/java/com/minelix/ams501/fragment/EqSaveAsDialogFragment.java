/*
 * Shows a dialog with save and two self-define buttons; each calls the matching SaveAsListener
 * method if a listener is set, then dismisses. Touching outside the dialog also closes it.
 * dismissHandler closes the dialog when it receives message 1, and onDestroy drops any pending
 * message 1 so none arrives after destruction.
 */
package com.minelix.ams501.fragment;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.minelix.ams501.R;

public class EqSaveAsDialogFragment extends BaseDialogFragment {
    public boolean initPending;
    public SaveAsListener listener;
    /**
     * With no Looper argument, this handler runs on the looper of the thread that constructs the
     * fragment.
     */
    public Handler dismissHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 dismisses the dialog; any other message is ignored.
            switch (msg.what){
                case 1:
                    dismissAllowingStateLoss();
                    break;
            }
        }
    };


    public void setListener(SaveAsListener listener) {
        this.listener = listener;
    }

    @Override
    public String getLogTag() {
        return "EqSaveAsDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_eq_save_as;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        initPending = true;
        initDialogViews(rootView);
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears queued dismiss messages so a delayed one cannot act on a destroyed fragment.
        dismissHandler.removeMessages(1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        if (initPending) {
            initPending = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    /**
     * Each of the three ids must exist in the layout, because the results of findViewById are used
     * without a null check.
     */
    public void initDialogViews(View rootView) {
        rootView.findViewById(R.id.btn_save1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onSave();
                }
                // Dismisses even when no listener is set.
                dismissAllowingStateLoss();
            }
        });
        rootView.findViewById(R.id.btn_self_define).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onSelfDefine();
                }
                dismissAllowingStateLoss();
            }
        });
        rootView.findViewById(R.id.btn_self_define2).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if(listener!=null){
                   listener.onSelfDefine2();
               }
               dismissAllowingStateLoss();
           }
       });
    }

    public interface SaveAsListener {
        void onSelfDefine();

        void onSelfDefine2();

        void onSave();
    }
}
