/*
 * Hub screen with collection, rank, artist and radio entries; each button pushes a newly
 * configured fragment onto the main controller, titled with a middle dot followed by the section
 * name. On view creation it may start an artist-list refresh through the update manager shared in
 * appContext. The refresh is throttled by a timestamp stored in AppConfig. In off-car mode the
 * radio entry is hidden. Each visible resume sets the title bar logo and shows the title and
 * bottom bars.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.minelix.ams501.R;
import com.minelix.ams501.util.XiamiArtistUpdateManager;
import com.minelix.dms500.AppConfig;
import com.minelix.library.util.TouchFeedbackListener;
import com.minelix.library.util.ActivityHelper;

public class XiamiMainFragment extends BaseSupportFragment {

	private boolean firstResume = true;
	XiamiArtistUpdateManager artistUpdateManager;
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment.
	 */
	Handler handler = new Handler();
	ActivityHelper dataHelper;

	@Override
	public String getFragmentName() {
		return "XiamiMainFragment";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action)) {
			intent.getIntExtra("CMD", 0);
		}
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		
		dataHelper = new ActivityHelper(getActivity());
		
		// Taken from appContext, so the update belongs to the shared manager rather than this
		// fragment.
		artistUpdateManager = appContext.mXiamiArtistUpdateManager;
		long updateTime = AppConfig.getAppConfig(getActivity()).getXiamiArtistUpdateTime();
		// Refresh the artist lists at most once an hour.
		if(System.currentTimeMillis() > updateTime + 3600000L) {
			// Posted so the update starts after the current view setup finishes.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The timestamp is stored before startUpdate, so a view created again within
					// the hour does not start another update, whatever the outcome of this one.
					AppConfig.getAppConfig(getActivity()).setXiamiArtistUpdateTime(System.currentTimeMillis());
					artistUpdateManager.startUpdate();
				}
			});
		}
		
		initViews(view);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_xiami_main;
	}

	protected void initViews(View view) {
		View btnCollection = view.findViewById(R.id.btn_collection);
		btnCollection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XiamiCollectionMainFragment fragment = new XiamiCollectionMainFragment();
				fragment.setKeyWord(XiamiMainFragment.this.getActivity().getString(R.string.middle_dot) + XiamiMainFragment.this.getActivity().getString(R.string.collection));
				// The collection screen opens in search mode, using the keyword set just above.
				fragment.setLoadFromSearch(true);
				XiamiMainFragment.this.getMainController().pushFragment(fragment);
			}
		});
		btnCollection.setOnTouchListener(new TouchFeedbackListener());
		
		View btnRank = view.findViewById(R.id.btn_rank);
		btnRank.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XiamiRankListFragment fragment = new XiamiRankListFragment();
				fragment.setHeaderTitle(XiamiMainFragment.this.getActivity().getString(R.string.middle_dot) + XiamiMainFragment.this.getActivity().getString(R.string.rank));
				fragment.setLogoPending(true);
				XiamiMainFragment.this.getMainController().pushFragment(fragment);
			}
		});
		btnRank.setOnTouchListener(new TouchFeedbackListener());
		
		View btnArtist = view.findViewById(R.id.btn_artist);
		btnArtist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XiamiMusicMainFragment fragment = new XiamiMusicMainFragment();
				fragment.setTitle(XiamiMainFragment.this.getActivity().getString(R.string.middle_dot) + XiamiMainFragment.this.getActivity().getString(R.string.artist));
				fragment.setShowTitle(true);
				XiamiMainFragment.this.getMainController().pushFragment(fragment);
			}
		});
		btnArtist.setOnTouchListener(new TouchFeedbackListener());
		
		View btnRadio = view.findViewById(R.id.btn_radio);
		btnRadio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XiamiRadioMainFragment fragment = new XiamiRadioMainFragment();
				fragment.setTitle(XiamiMainFragment.this.getActivity().getString(R.string.middle_dot) + XiamiMainFragment.this.getActivity().getString(R.string.radio));
				fragment.setAutoLoad(true);
				XiamiMainFragment.this.getMainController().pushFragment(fragment);
			}
		});
		btnRadio.setOnTouchListener(new TouchFeedbackListener());
		
		// HideRadioButtion
		View parentRadio = view.findViewById(R.id.parent_radio);
		// GONE rather than INVISIBLE, so the layout closes the radio row's space.
		if(appContext.mInOffCarMode) {
			parentRadio.setVisibility(View.GONE);
		}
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
		// A resumed but hidden instance leaves the title and bottom bars alone.
		if(!isFragmentVisible()) {
			return;
		}
		if(firstResume) {
			firstResume = false;
		}
		if (this.getTitleBarFragment() != null) {
			this.getTitleBarFragment().setTitleAndIcon("", R.drawable.icon_xiami_logo);
			this.getTitleBarFragment().onIndexSelected(2);
			this.getTitleBarFragment().setParentVisible(true);
		}
		if (this.getBottomBarFragment() != null) {
			this.getBottomBarFragment().setBottomBarVisible(true);
		}
	}
}
