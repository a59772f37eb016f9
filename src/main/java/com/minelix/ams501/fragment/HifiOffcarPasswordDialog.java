/*
 * Collects a password: confirm accepts any non-empty entry and passes it to onConfirm, while an
 * empty field shows a toast and keeps the dialog open. Tips, content and cancel visibility are
 * held in fields, so a caller can set them before the dialog is shown, and bindViews reapplies
 * them once the views exist. By default the cancel button and its gap view are hidden, and outside
 * taps never dismiss.
 */
package com.minelix.ams501.fragment;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.ams501.R;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class HifiOffcarPasswordDialog extends BaseDialogFragment {

	public EditText codeInput;
	public PasswordResultListener listener;
	public String tips = "";

	
	public interface PasswordResultListener
	{
		void onCancel();
		void onConfirm(String code);
	}
	
	public void setListener(PasswordResultListener listener)
	{
		this.listener = listener;
	}
	
	public void setTips(String tips)
	{
		this.tips = tips;
		if(tipsView != null)
		{
			this.tipsView.setText(tips);
		}
	}
	
	public TextView tipsView;
	public View cancelButton;

	@Override
	public String getLogTag() {
		return "HifiOffcarPasswordDialog";
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_hifi_offcar_password;
	}

	public String content = "";
	/**
	 * False by default; setCancelVisible stores it, and bindViews applies it to cancelButton and
	 * gapView.
	 */
	public boolean showCancel = false;
	
	@Override
	public void initViews(View view) {
		super.initViews(view);
		bindViews(view);
	}

	@Override
	public boolean isCancelOnTouchOutside() {
		return false;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void bindViews(View view) {

		tipsView = (TextView)view.findViewById(R.id.text_tips);

		TextView contentView = (TextView)view.findViewById(R.id.text_content);
		this.contentView = contentView;
		View confirmButton = view.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the length is checked. For example, an empty field shows a toast and leaves
				// the dialog open, while any single character is accepted.
				if(codeInput.getText().length() > 0)
				{
					if(listener!=null)
					{
						listener.onConfirm(HifiOffcarPasswordDialog.this.codeInput.getText().toString());
					}
	
					HifiOffcarPasswordDialog.this.dismissAllowingStateLoss();
				}
				else
				{
					appContext.toast(appContext.getString(R.string.password_length_is_0));
				}
			}
		});
		
		// Kept in a field so that setCancelVisible can reach it after binding.
		cancelButton = view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)
				{
					listener.onCancel();
				}
				
				HifiOffcarPasswordDialog.this.dismissAllowingStateLoss();
			}
		});
		
		gapView = view.findViewById(R.id.gap_cancel);

		codeInput = (EditText) view.findViewById(R.id.edit_code);
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// Earlier calls to these setters only stored values because the views were null; calling
		// them now puts the stored values on screen.
		setTips(tips);
		setContent(content);
		setCancelVisible(showCancel);
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	public void setContent(String content) {
		this.content = content;
		if(contentView != null)
		{
			contentView.setText(content);
		}
	}

	public TextView contentView;
	public View gapView;
	
	/**
	 * Hides or shows the button and its gap together; before binding, it only records the choice.
	 */
	public void setCancelVisible(boolean visible)
	{
		this.showCancel = visible;
		if(cancelButton != null)
		{
			cancelButton.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		if(gapView != null)
		{
			gapView.setVisibility(visible?View.VISIBLE:View.GONE);
		}
	}
}
