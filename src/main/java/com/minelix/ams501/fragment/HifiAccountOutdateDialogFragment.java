/*
 * Shows a modal dialog that dims the screen behind it, ignores touches outside it, and offers
 * cancel and OK buttons plus an accept checkbox. Either button first stores the checkbox choice
 * through the inherited settings, then tells the registered OutdateListener which button was
 * pressed, then dismisses the dialog with state loss allowed. The listener is optional and is
 * called only if it was set before the tap.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import com.minelix.ams501.R;

public class HifiAccountOutdateDialogFragment extends BaseDialogFragment {
	
	/**
	 * Both callbacks run after the checkbox choice has been stored, so a handler can already read
	 * the updated setting.
	 */
	public interface OutdateListener {
		public void onCancel();
		public void onConfirm();
	}

	
	public CheckBox mBtnAccept;
	public OutdateListener mListener;
	
	//是否刚刚创建视图
    public boolean mViewCreated;
    
    private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				dismissAllowingStateLoss();
				break;
			}
		}
	};	
	
	public void setListener(OutdateListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public String getLogTag() {
		return "HifiAccountOutdateDialogFragment";
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_account_outdate;
	}
	
	@Override
	public void initViews(View view) {
		super.initViews(view);
		mViewCreated = true;
		initDialogViews(view);
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public boolean isDimBehind() {
		return true;
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		return false;
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getDialog().getWindow().getAttributes();
		if(mViewCreated){
		    mViewCreated = false;
		}
	}
	
	/**
	 * Needs the layout to hold btn_accept, btn_cancel and btn_ok. Both click handlers follow the
	 * same order of store, notify and dismiss, and differ only in which callback they call.
	 */
	public void initDialogViews(View view) {
		mBtnAccept = (CheckBox) view.findViewById(R.id.btn_accept);
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rememberAcceptance();
				if(null != mListener) {
					mListener.onCancel();
				}
				dismissAllowingStateLoss();
			}
		});
		View btn_ok = view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rememberAcceptance();
				if(null != mListener) {
					mListener.onConfirm();
				}
				dismissAllowingStateLoss();
			}
		});
	}	
	
	/**
	 * This only ever stores true, so an unchecked box leaves any earlier acceptance in place. It
	 * needs initDialogViews to have bound mBtnAccept first.
	 */
	public void rememberAcceptance() {
		if(mBtnAccept.isChecked()){
			settings.setNeverRemindHifiInvalid(true);
		}
	}
	
}
