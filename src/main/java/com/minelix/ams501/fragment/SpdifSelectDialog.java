/*
 * Shows a cancelable dialog with three fixed buttons from dialog_spdif and reports which one was
 * tapped. Each button has its own listener callback, chosen by the button ids 48, 96 and 192.
 * initViews wires the three buttons. Each click calls its callback when a listener is set, then
 * closes the dialog. A Handler can also close the dialog on dismissMessage, and onDestroy removes
 * any such message still pending.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.minelix.ams501.R;

public class SpdifSelectDialog extends BaseDialogFragment {

    @Override
    public String getLogTag() {
        return "SpdifSelectDialog";
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        viewCreated = true;
        bindRateButtons(rootView);
    }

    public void setListener(SpdifSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_spdif;
    }

    /**
     * All three ids must exist in dialog_spdif, since a missing view makes findViewById return
     * null and the setOnClickListener call then throws.
     */
    protected void bindRateButtons(View rootView) {
        rootView.findViewById(R.id.btn_48).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one a tap only closes the dialog.
                if (null != listener) {
                    listener.onRate48Selected();
                }
                // Dismissal is allowed to lose state so it still succeeds after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        rootView.findViewById(R.id.btn_96).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onRate96Selected();
                }
                dismissAllowingStateLoss();
            }
        });

        rootView.findViewById(R.id.btn_192).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onRate192Selected();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    /**
     * One tap calls exactly one of these methods, the one matching the tapped button's id.
     */
    public interface SpdifSelectListener {
        void onRate48Selected();

        void onRate96Selected();

        void onRate192Selected();
    }

    SpdifSelectListener listener;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a dismiss message still in the queue so the handler does not act on a destroyed
        // fragment.
        handler.removeMessages(dismissMessage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().getAttributes();
        if (viewCreated) {
            viewCreated = false;
        }
    }

    private boolean viewCreated;


    final int dismissMessage = 0x01;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // Any other message code is ignored by the default branch.
                case dismissMessage:
                    dismissAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    };
}
