/*
 * A dialog that lets the user pick a payment method and reports the choice to a registered
 * PaymentListener. Each option button notifies the listener, if one is set, and then closes the
 * dialog, which can also be closed by touching outside it or by sending MSG_FINISH to
 * dismissHandler.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.minelix.ams501.R;

/**
 * 支付方式选择弹窗
 */
public class PaymentChooseDialogFragment extends BaseDialogFragment {
    public boolean firstResume;



    /**
     * 支付方式选择事件监听
     */
    public interface PaymentListener {
        void onAlipaySelected();   // 选择支付宝
        void onWeixinSelected();   // 选择微信
    }

    /**
     * May stay null; the click handlers then just close the dialog without reporting a choice.
     */
    public PaymentListener listener;

    @Override
    public String getLogTag() {
        return "PaymentChooseDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_payment_choose;
    }

    @Override
    public void initViews(View parent) {
        super.initViews(parent);

        firstResume = true;

        bindButtons(parent);
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any pending MSG_FINISH so the handler does not try to dismiss a dialog that is
        // already destroyed.
        dismissHandler.removeMessages(MSG_FINISH);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getDialog().getWindow().getAttributes();
        if (firstResume) {
            firstResume = false;
        }
    }

    /**
     * Both buttons follow the same order, notify first and then dismiss, and
     * dismissAllowingStateLoss lets the dialog close even after the host's state has been saved.
     */
    public void bindButtons(View parent) {


        parent.findViewById(R.id.btn_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAlipaySelected();
                }
                dismissAllowingStateLoss();
            }
        });

        parent.findViewById(R.id.btn_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onWeixinSelected();
                }
                dismissAllowingStateLoss();
            }
        });




    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * 收到 MSG_FINISH 时关闭弹窗
     */
    private static final int MSG_FINISH = 1;
    /**
     * Built with no looper argument, so it handles messages on the thread that created the dialog.
     */
    public Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH) {
                dismissAllowingStateLoss();
            }
        }
    };
}
