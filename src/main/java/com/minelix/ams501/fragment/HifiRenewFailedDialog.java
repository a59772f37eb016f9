/*
 * Reports a failed renewal and offers three choices: cancel, next time and retry. Each button
 * calls its RenewFailedListener method when a listener is set, then dismisses. Title and content
 * are stored in fields and pushed to their TextViews when those exist, so a caller may set them
 * before or after the dialog is shown.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

public class HifiRenewFailedDialog extends BaseDialogFragment {

	public RenewFailedListener listener;
	public String title = "";

	public interface RenewFailedListener {

		void onCancel();

		void onRetry();

		void onNextTime();
	}

	public void setListener(RenewFailedListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			this.titleView.setText(title);
		}
	}

	public TextView titleView;

	@Override
	public String getLogTag() {
		return "HifiRenewFailedDialog";
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_renew_failed;
	}

	public String content = "";

	@Override
	public void initViews(View view) {
		super.initViews(view);
		bindViews(view);
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		// Outside taps are ignored, so the dialog cannot be closed that way without a listener
		// call.
		return false;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void bindViews(View view) {

		titleView = (TextView) view.findViewById(R.id.text_title);

		contentView = (TextView) view.findViewById(R.id.text_content);

		View cancelButton = view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}

				HifiRenewFailedDialog.this.dismissAllowingStateLoss();
			}
		});

		View opButton1 = view.findViewById(R.id.btn_next_time);
		opButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNextTime();
				}

				HifiRenewFailedDialog.this.dismissAllowingStateLoss();
			}
		});

		View opButton2 = view.findViewById(R.id.btn_retry);
		opButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRetry();
				}

				HifiRenewFailedDialog.this.dismissAllowingStateLoss();
			}
		});
		// Reapplies values set before binding, now that titleView and contentView exist.
		setTitle(title);
		setContent(content);
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	/**
	 * Stores the text; it reaches the screen now if contentView is bound, and otherwise in
	 * bindViews.
	 */
	public void setContent(String content) {
		this.content = content;
		if (contentView != null) {
			contentView.setText(content);
		}
	}

	public TextView contentView;
}
