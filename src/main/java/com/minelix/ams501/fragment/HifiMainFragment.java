/*
 * Shows the hi-fi start screen with two entry buttons. Each click builds a child screen,
 * HifiFirstPageMainFragment for recommendations or HifiArtistMainFragment for artists, gives it a
 * title made from three string resources, and pushes it through the main controller. When the view
 * is created and appContext.mHifiAccountNo is 0, an account check runs first through
 * HifiCheckAccountAgent, whose RenewPolicy reads this fragment's paused state. Each resume sets
 * the title bar text and selects title bar index 4.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;

import com.minelix.ams501.R;
import com.minelix.ams501.util.HifiCheckAccountAgent;
import com.minelix.ams501.util.RenewPolicy;

import com.minelix.library.util.TouchFeedbackListener;

public class HifiMainFragment extends BaseSupportFragment {

	public boolean firstResume = true;
	
	public HifiMainFragment() {
		new Handler();
	}

	@Override
	public String getFragmentName() {
		return "HifiMainFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_hifi_main;
	}
	
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// The account check runs only when the account number is 0; the buttons are bound in both
		// cases.
		if(appContext.mHifiAccountNo == 0)
		{
			showConditionalDialog();
		}
		bindButtons(view);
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
		
		if (isViewDestroyed()) {
			return;
		}
		
		if (firstResume) {
			firstResume = false;
		}
		
		if (getTitleBarFragment() != null) {
			getTitleBarFragment().setTitleAndIcon(getString(R.string.source_hifi), 0);
			getTitleBarFragment().onIndexSelected(4);
			getTitleBarFragment().setParentVisible(true);
		}

		if (getBottomBarFragment() != null) {
			getBottomBarFragment().setBottomBarVisible(true);
		}

	}
	
	public void bindButtons(View view)
	{
        View btnRecommend = view.findViewById(R.id.btn_recommend);
        btnRecommend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                HifiFirstPageMainFragment fragment = new HifiFirstPageMainFragment();
                // The title joins hifi_music, middle_dot and recommend; with auto-select on, the
                // new fragment writes it onto the title bar on each resume.
                fragment.setTitle(getActivity().getString(R.string.hifi_music)+ getActivity().getString(R.string.middle_dot) +getActivity().getString(R.string.recommend) );
                fragment.setAutoSelectTitle(true);
                getMainController().pushFragment(fragment);
            }
        });
        btnRecommend.setOnTouchListener(new TouchFeedbackListener());

        View btnArtist = view.findViewById(R.id.btn_artist);
        btnArtist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                HifiArtistMainFragment fragment = new HifiArtistMainFragment();
                // Same three-part name as the recommend button, ending with the artist string.
                fragment.setSelectedName(getActivity().getString(R.string.hifi_music)+ getActivity().getString(R.string.middle_dot) +getActivity().getString(R.string.artist) );
                fragment.setSelectFirst(true);
                getMainController().pushFragment(fragment);
            }
        });

        btnArtist.setOnTouchListener(new TouchFeedbackListener());
	}
	
	/**
	 * The failed dialog may show only while this fragment is not paused. Retries happen only while
	 * it is paused and its view still exists.
	 */
	public void showConditionalDialog() {

		HifiCheckAccountAgent mHifiAgent = new HifiCheckAccountAgent();
		// The anonymous policy reads paused and isViewDestroyed each time it is asked, not once
		// when it is set.
		mHifiAgent.setVisibilityChecker(new RenewPolicy() {
			
			@Override
			public boolean shouldShowFailedDialog() {
				return !HifiMainFragment.this.paused;
			}
			
			@Override
			public boolean shouldRetry() {
				
				return HifiMainFragment.this.paused && !isViewDestroyed();
			}
		});
		// The fragment manager is supplied before checkHifiAccount is called.
		mHifiAgent.setFragmentManager(getFragmentManager());
		mHifiAgent.checkHifiAccount();
	}
}
