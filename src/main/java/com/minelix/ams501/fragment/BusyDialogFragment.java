/*
 * Shows a busy dialog with an animated image and a message; touching outside does not cancel it.
 * setMessage may be called before the views exist: the text is stored and applied by bindViews.
 * scheduleDismiss posts message 1 to dismissHandler, which dismisses while allowing state loss
 * unless the view is destroyed. onDestroyView removes any pending message 1.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

public class BusyDialogFragment extends BaseDialogFragment {
	public TextView messageView;

	@Override
	public String getLogTag() { return "BusyDialogFragment"; }

	@Override
	public int getLayoutId() { return R.layout.dialog_busy; }

	@Override
	public boolean isCancelOnTouchOutside() {
		return false;
	}

	@Override
	public void initViews(View view) {
		super.initViews(view);
		initialized = true;
		bindViews(view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissHandler.removeMessages(1);
	}

	/**
	 * Delay is in milliseconds; each call queues its own message, and the first one to run
	 * dismisses the dialog.
	 */
	public void scheduleDismiss(int delay) {
	    dismissHandler.sendEmptyMessageDelayed(1, delay);
    }

    public final void setMessageText(String text) {
        if(messageView != null){
            messageView.setText(text);
        }
    }

    public String message;
	/**
	 * Stored so bindViews can apply it later; setMessageText ignores it while messageView is still
	 * null.
	 */
	public void setMessage(String message) {
	    this.message = message;
        setMessageText(message);
	}

	public boolean initialized;

	public void bindViews(View mainView) {
		Animation myAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.loading_animation);

		ImageView img = (ImageView) mainView.findViewById(R.id.img_busy);
		img.startAnimation(myAnimation);

		messageView = (TextView)mainView.findViewById(R.id.txt_content);
        setMessage(message);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		WindowManager.LayoutParams params = getDialog().getWindow()
				.getAttributes();
		if (initialized) {
			initialized = false;
		}
	}

	public Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (isViewDestroyed()) {
                    return;
                }
                dismissAllowingStateLoss();
            }
        }
    };
}
