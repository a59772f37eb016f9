/*
 * A confirmation dialog that asks the user to type an associate code and reports confirmation only
 * when the typed text equals the expected code. Each setter stores its value in a field and also
 * pushes it into the view if the view exists. initDialogViews runs from initViews after the layout
 * is inflated; it finds the views, wires both buttons and reapplies the stored values. OK with a
 * matching code calls onConfirm and then dismisses. A mismatch shows a toast and keeps the dialog
 * open, while Cancel calls onCancel and dismisses.
 */
package com.minelix.ams501.fragment;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.ams501.R;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class HifiAttentionDialog extends BaseDialogFragment {
	public interface ResultListener {
		void onConfirm();

		void onCancel();
	}

	public TextView tipsView;
	public TextView contentView;
	public String tips = "";
	public EditText codeInput;
	public String associateCode = "";

	/**
	 * The value is kept even before the view exists, and initDialogViews applies it once the layout is
	 * inflated.
	 */
	public void setTips(String tips) {
		this.tips = tips;
		if (tipsView != null) {
			tipsView.setText(tips);
		}
	}

	/**
	 * Like setTips, the value is stored first. The content line shows the localized prompt, a
	 * colon and then the expected code itself.
	 */
	public void setAssociateCode(String associateCode) {
		this.associateCode = associateCode;
		if (contentView != null) {
			contentView.setText(appContext.getString(R.string.enter_associate_code) + ":" + associateCode);
		}
	}

	public ResultListener resultListener;

	@Override
	public String getLogTag() {
		return "HifiAttentionDialog";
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

	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_attention;
	}

	@Override
	public void initViews(View rootView) {
		super.initViews(rootView);
		initDialogViews(rootView);
	}
	public void initDialogViews(View rootView) {

		tipsView = (TextView) rootView.findViewById(R.id.text_tips);
		contentView = (TextView) rootView.findViewById(R.id.text_content);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The whole typed text must equal associateCode. codeInput is assigned
						// further down in this method, which finishes before any click can arrive.
						if (StringUtils.isEqual(codeInput.getText().toString(), associateCode)) {
							if (resultListener != null) {
								resultListener.onConfirm();
							}
							dismissAllowingStateLoss();
						} else {
							appContext.toast(appContext.getString(R.string.associate_code_not_match));
						}
					}
				});
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (resultListener != null) {
							resultListener.onCancel();
						}
						dismissAllowingStateLoss();
					}
				}
		);
		codeInput = (EditText) rootView.findViewById(R.id.edit_code);
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
		// These calls reapply values that were set before inflation, now that tipsView and
		// contentView exist.
		setTips(tips);
		setAssociateCode(associateCode);
	}
}
