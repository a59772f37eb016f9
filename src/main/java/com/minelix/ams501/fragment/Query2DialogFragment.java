/*
 * Extends the query dialog with a checkbox that turns automatic upgrade checks on or off.
 * initViews runs the parent setup, raises autoCheckPending and then wires the extra views through
 * initDialogViews. Each tap on the checkbox saves its state to settings at once and shows the tip
 * only when the box is unchecked.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minelix.ams501.R;

public class Query2DialogFragment extends QueryDialogFragment {

	public CheckBox autoCheckBox;

	// Set when the views are created, cleared on the next resume
	public boolean autoCheckPending;
	public TextView tipView;
	
	public Query2DialogFragment() {
		new Handler();
	}
	
	@Override
	public String getLogTag() {
		return "Query2DialogFragment";
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_query2;
	}
	
	@Override
	public void initViews(View view) {
		super.initViews(view);
		// This is set before initDialogViews runs, so it is already true while the views are wired;
		// onResume clears it.
		autoCheckPending = true;
		initDialogViews(view);
	}

	@Override
	public void initDialogViews(View view) {
		super.initDialogViews(view);
		
		autoCheckBox = (CheckBox)view.findViewById(R.id.btn_auto_check_upgrade);
		tipView = (TextView)view.findViewById(R.id.txt_tip_auto_check_upgrade);
		autoCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The setting is saved on every click, not when the dialog closes, so unchecking
				// takes effect even if the dialog is then dismissed.
				settings.setAutoCheckUpgrade(autoCheckBox.isChecked());
				tipView.setVisibility(autoCheckBox.isChecked()?View.GONE:View.VISIBLE);
			}
		});
		
		// The box is only forced visible and checked when the setting is on. When it is off, the
		// layout's own visibility and checked state are left as they are.
		if(settings.isAutoCheckUpgrade()){
			autoCheckBox.setVisibility(View.VISIBLE);
			autoCheckBox.setChecked(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(autoCheckPending){
			autoCheckPending = false;
		}
	}
}
