/*
 * Offers four renewal periods, one button each. A click calls the matching RenewChoiceListener
 * method when a listener is set and then dismisses the dialog. An outside tap also dismisses,
 * without calling the listener. handler4 dismisses the dialog on a message whose what is 1, and
 * onDestroyView removes any such message still pending.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.minelix.ams501.R;

public class HifiRenewDialogFragment extends BaseDialogFragment {
	
	/**
	 * Set in initViews and cleared on the next resume.
	 */
	public boolean initialized = false;
	
	public interface RenewChoiceListener
	{
		void onRenew1Month();
		void onRenew3Months();
		void onRenew6Months();
		void onRenew12Months();
	}
	
	public RenewChoiceListener listener;

	@Override
	public String getLogTag() {
		return "HifiRenewDialogFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_renew;
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		return true;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so
	 * dismissal runs on that thread.
	 */
	public Handler handler4 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				HifiRenewDialogFragment.this.dismissAllowingStateLoss();
			}
		}
	};

	@Override
	public void initViews(View view) {
        super.initViews(view);
        initialized = true;
        bindButtons(view);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Drops a pending message 1 so that no dismissal runs after the view is gone.
		handler4.removeMessages(1);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getDialog().getWindow().getAttributes();
		if (initialized) {
			initialized = false;

		}
	}
	
	@Override
	public boolean isFocusable() {
		return true;
	}

	public void bindButtons(View view)
	{
		View okButton = view.findViewById(R.id.btn_renew_1);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener the choice is not reported, but the dialog still closes.
				if(listener != null)
				{
					listener.onRenew1Month();
				}
				HifiRenewDialogFragment.this.dismissAllowingStateLoss();
			}
		});
		
		View okButton3 = view.findViewById(R.id.btn_renew_3);
		okButton3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
				{
					listener.onRenew3Months();
				}
				HifiRenewDialogFragment.this.dismissAllowingStateLoss();
			}
		});
		
		View okButton6 = view.findViewById(R.id.btn_renew_6);
		okButton6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
				{
					listener.onRenew6Months();
				}
				HifiRenewDialogFragment.this.dismissAllowingStateLoss();
			}
		});
		
		
		View okButton12 = view.findViewById(R.id.btn_renew_12);
		okButton12.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
				{
					listener.onRenew12Months();
				}
				HifiRenewDialogFragment.this.dismissAllowingStateLoss();
			}
		});
	}
	
	/**
	 * Each click reads this field at click time, so the listener must be set before a button is
	 * pressed.
	 */
	public void setListener(RenewChoiceListener listener)
	{
		this.listener = listener;
	}
}
