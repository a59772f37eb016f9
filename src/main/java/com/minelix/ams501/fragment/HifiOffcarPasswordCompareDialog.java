/*
 * Asks the user to type a code and compares it with the content string the caller set. Confirm
 * passes the typed text to onConfirm and dismisses only when StringUtils.isEqual finds the two
 * equal; otherwise a wrong-password toast appears and the dialog stays open. Cancel calls onCancel
 * and dismisses. Tips and content can be set before the views exist, and bindViews applies them
 * once the layout is bound.
 */
package com.minelix.ams501.fragment;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.ams501.R;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class HifiOffcarPasswordCompareDialog extends BaseDialogFragment {

	public EditText codeInput;
	/**
	 * May be null; the buttons then dismiss without reporting anything.
	 */
	public CompareResultListener listener;
	public String tips = "";

	
	public interface CompareResultListener
	{
		void onCancel();
		void onConfirm(String code);
	}
	
	public void setListener(CompareResultListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Stores the text and shows it at once if tipsView is bound; otherwise bindViews applies it
	 * later.
	 */
	public void setTips(String tips)
	{
		this.tips = tips;
		if(tipsView != null)
		{
			this.tipsView.setText(tips);
		}
	}
	
	public TextView tipsView;

	@Override
	public String getLogTag() {
		return "HifiOffcarPasswordCompareDialog";
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_offcar_password_compare;
	}

	/**
	 * Expected code, read when confirm is clicked, so a value set at any time before that click is
	 * the one compared.
	 */
	public String content = "";
	
	@Override
	public void initViews(View view) {
		super.initViews(view);
		bindViews(view);
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		// An outside tap does not dismiss, so the dialog cannot be closed that way without a
		// listener call.
		return false;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean isDimBehind() {
		return true;
	}

	public void bindViews(View view) {

		tipsView = (TextView)view.findViewById(R.id.text_tips);

		TextView contentView = (TextView)view.findViewById(R.id.text_content);
		
		View confirmButton = view.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StringUtils.isEqual(codeInput.getText().toString(),content))
				{
					if(listener!=null)
					{
						listener.onConfirm(HifiOffcarPasswordCompareDialog.this.codeInput.getText().toString());
					}
	
					// dismissAllowingStateLoss closes the dialog even if the host's state has
					// already been saved.
					HifiOffcarPasswordCompareDialog.this.dismissAllowingStateLoss();
				}
				else
				{
					appContext.toast(appContext.getString(R.string.wrong_password));
				}
			}
		});
		
		View cancelButton = view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)
				{
					listener.onCancel();
				}
				
				HifiOffcarPasswordCompareDialog.this.dismissAllowingStateLoss();
			}
		});

		codeInput = (EditText) view.findViewById(R.id.edit_code);
		// The password variation masks the typed characters.
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		setTips(tips);
		setContent(content);
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
