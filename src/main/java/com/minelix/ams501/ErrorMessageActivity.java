package com.minelix.ams501;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.ErrorMessageFragment;

/**
 * Shows an error text, such as a crash record, in ErrorMessageFragment. AppContext.showErrorMessage
 * starts it with the "title" and "content" extras.
 */
public class ErrorMessageActivity extends BaseSimpleSupportFragmentActivity {

	public ErrorMessageFragment errorMessageFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		errorMessageFragment = new ErrorMessageFragment();
		Intent intent = getIntent();
		if (intent != null) {
			// The texts are stored in the fragment and shown once its views exist.
			errorMessageFragment.setTitleText(intent.getStringExtra("title"));
			errorMessageFragment.setContentText(intent.getStringExtra("content"));
		}
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		fTransaction.replace(R.id.content, errorMessageFragment);
		fTransaction.commitAllowingStateLoss();
	}

	@Override
	public int getWindowId()
	{
		return 0;
	}

	@Override
	public boolean isVolumeKeyHandled()
	{
		return false;
	}
}
