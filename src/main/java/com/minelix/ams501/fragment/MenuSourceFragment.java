/*
 * Builds the source menu: a list of playback sources plus fixed buttons for back, settings,
 * favorites and test screens. Which layout and which sources appear depend on
 * appContext.mInOffCarMode, the board's hifi support and GlobalConfig.autoStart. Picking a source
 * asks the main controller to push its fragment, or to reset and switch to it when one with the
 * same name exists, then closes the menu. A local broadcast receiver, registered and unregistered
 * with the view, keeps the hifi entry enabled only while the hifi account is logged in.
 */
package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.tracklist.MenuSourceAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.util.FragmentActions;
import com.minelix.ams501.util.GlobalConfig;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.TouchFeedbackListener;

import java.util.ArrayList;

//fragment_menu_source
public class MenuSourceFragment extends BaseSupportFragment {
	/**
	 * One menu row; anonymous subclasses override createFragment to say which screen the row
	 * opens.
	 */
	public class SourceEntry {
		public String title;
		public int iconResId;
		public boolean enabled;
		/**
		 * Key used to find a row regardless of its localized title; the hifi row uses "hifi".
		 */
		public String key;
		public SourceEntry(String title, int iconResId, String key) {
			this.title = title;
			this.iconResId = iconResId;
			this.enabled = true;
			this.key = key;
		}
		public SourceEntry(String title, int iconResId, boolean enabled, String key) {
			this.title = title;
			this.iconResId = iconResId;
			this.enabled = enabled;
			this.key = key;
		}

		/**
		 * Null means the row opens nothing, and the click handler then only hides the menu.
		 */
		public BaseSupportFragment createFragment() {
			return null;
		}
	}

	public boolean needsResumeRefresh;
	public ListView sourceList;
	public MenuSourceAdapter sourceAdapter = null;
	public ArrayList<SourceEntry> sources = new ArrayList<MenuSourceFragment.SourceEntry>();
	@Override
	public String getFragmentName() {
		return "MenuSourceFragment";
	}

	@Override
	public int getLayoutId() {
		// The two layouts can differ in which buttons they contain, which is why lookups of the
		// optional test buttons below are null-checked.
		if (appContext.mInOffCarMode) {
			return R.layout.fragment_menu_source_offcar_mode;
		} else {
			return R.layout.fragment_menu_source;
		}
	}

	@Override
	public void onViewCreated(View rv) {
		super.onViewCreated(rv);
		setupViews(rv);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501.hifi.AccountStateChange");
		// Registered here and removed in onDestroyView, so the receiver lives only as long as the
		// view.
		appContext.mLocalBroadcastManager.registerReceiver(accountStateReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulled with the view so no adapter bound to the old list view is kept.
		sourceAdapter = null;
		// Any exception from unregistering is swallowed so view teardown still finishes.
		try {
			appContext.mLocalBroadcastManager.unregisterReceiver(accountStateReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsResumeRefresh) {
			needsResumeRefresh = false;
		}
	}

	public void setupViews(View rootView) {
		needsResumeRefresh = true;
		View parent_test = rootView.findViewById(R.id.parent_test);
		// The test buttons sit inside parent_test, which stays visible only when mIsTest is set.
		if (!appContext.mIsTest) {
			parent_test.setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentActions.sendBack(getMainHost());
			}
		});
		rootView.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
				hideMenu();
			}
		});
		// The phone music button is wired only in off-car mode; it pushes PhoneMainFragment when
		// the controller has none by that name, else switches to it without resetting it.
		if (appContext.mInOffCarMode) {
			View phoneMusic = rootView.findViewById(R.id.btn_phone_music);
			phoneMusic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BaseSupportFragment fragment = new PhoneMainFragment();
					if (!getMainController().hasFragment(fragment.getFragmentName())) {
						getMainController().pushFragment(fragment);
					} else {
						getMainController().switchToFragment(fragment);
					}
					hideMenu();
				}
			});
			phoneMusic.setOnTouchListener(new TouchFeedbackListener());
		}
		View favorite = rootView.findViewById(R.id.btn_favorite);
		favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseSupportFragment fragment = new FavoriteTrackListFragment();
				getMainController().switchToFragment(fragment);
				hideMenu();
			}
		});
		favorite.setOnTouchListener(new TouchFeedbackListener());
		rootView.findViewById(R.id.btn_test_phone).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseSupportFragment fragment = new TestFragment();
				getMainController().switchToFragment(fragment);
				hideMenu();
			}
		});

		rootView.findViewById(R.id.btn_test_device).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseSupportFragment fragment = new SystemInfoFragment();
				getMainController().switchToFragment(fragment);
				hideMenu();
			}
		});

        View btnHifiTest = rootView.findViewById(R.id.btn_test_hifi);
       // These optional buttons are null-checked so a layout without them still builds; both open
       // HifiTestFragment.
       if (btnHifiTest != null) {
           btnHifiTest.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   BaseSupportFragment fragment = new HifiTestFragment();
                   getMainController().switchToFragment(fragment);
                   hideMenu();
               }
           });
       }
		View btnOuramsTest = rootView.findViewById(R.id.btn_test_ourams);
		if (btnOuramsTest != null) {
			btnOuramsTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseSupportFragment fragment = new HifiTestFragment();
					getMainController().switchToFragment(fragment);
					hideMenu();
				}
			});
		}


		sourceList = (ListView) rootView.findViewById(R.id.medialist);
		// Phone and device rows are listed only outside off-car mode.
		if (!appContext.mInOffCarMode) {
			sources.add(new SourceEntry(getResources().getString(R.string.source_phone),
					R.drawable.icon_source_phone,"phone") {

				@Override
				public BaseSupportFragment createFragment() {
					return new PhoneMainFragment();
				}
			});
		}
		if (!appContext.mInOffCarMode) {
			sources.add(new SourceEntry(getResources().getString(R.string.source_device),
					R.drawable.icon_source_device,"device") {

				@Override
				public BaseSupportFragment createFragment() {
					return new DeviceMainListFragment();
				}
			});
		}
		// The hifi row starts disabled and is added only when autoStart is on and either the app
		// is not in off-car mode or the board supports hifi; e.g. off-car mode with hifi support
		// gives a single hifi row, normal mode gives phone, device, hifi.
		if (!appContext.mInOffCarMode || settings.isBoardSupportHifi()) {
			View textDownload = rootView.findViewById(R.id.text_download);
			if (textDownload != null) {
				textDownload.setVisibility(View.VISIBLE);
			}
			if (GlobalConfig.autoStart) {
				sources.add(new SourceEntry(getResources().getString(R.string.source_hifi),
						R.drawable.sbtn_source_hifi,false,"hifi") {
					@Override
					public BaseSupportFragment createFragment() {
						return new HifiMainFragment();
					}
				});
			}
		}
		sourceAdapter=new MenuSourceAdapter(getActivity(), sources);
		sourceList.setAdapter(sourceAdapter);
		sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				AppLog.debug("MenuSourceFragment", "position = " + position);
				// Clicks on disabled rows are ignored and leave the menu open.
				if (!sources.get(position).enabled) {
					return;
				}
				BaseSupportFragment fragment = sources.get(position).createFragment();
				if (fragment != null) {
					// Fragments are matched by getFragmentName: a new one is pushed, an existing
					// one is reset and brought to the front.
					if (!getMainController().hasFragment(fragment.getFragmentName())) {
						getMainController().pushFragment(fragment);
					} else {
						getMainController().resetFragment(fragment);
						getMainController().switchToFragment(fragment);
					}
				}
				hideMenu();
			}
		});
	}
	public BroadcastReceiver accountStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.debug("MenuSourceFragment", "receive " + action);
			if ("com.minelix.ams501.hifi.AccountStateChange".equals(action)) {
				SourceEntry sourceEntry = null;
				// Finds the hifi row by key; when there is no such row the broadcast is ignored.
				for(SourceEntry se : sources){
					if(StringUtils.isEqual(se.key,"hifi")){
						sourceEntry = se;
						break;
					}
				}
				if(sourceEntry == null){
					return;
				}
				boolean hifiEnabled = appContext.mHifiAccountState.isLoggedIn();
				// Only a real change in login state updates the row and redraws the list.
				if (sourceEntry.enabled != hifiEnabled) {
					sourceEntry.enabled = hifiEnabled;
					sourceAdapter.notifyDataSetChanged();
					if (!hifiEnabled) {
						// A fresh hifi fragment is built only to get its name and check whether
						// the controller holds a hifi screen; if so, the app resets and switches
						// to the screen of the first row.
						BaseSupportFragment cur = sourceEntry.createFragment();
						if (cur != null && getMainController().hasFragment(cur.getFragmentName())) {
							AppLog.debug("MenuSourceFragment", "hifi is disabled,need switch to other fragment");
							BaseSupportFragment fragment = sources.get(0).createFragment();
							if (fragment != null) {
								getMainController().resetFragment(fragment);
								getMainController().switchToFragment(fragment);
								hideMenu();
							}
						}
					}

				}
			}
		}
	};
	/**
	 * Closes the menu the same way as the back button, through FragmentActions.sendBack on the
	 * main host.
	 */
	public void hideMenu() {
		FragmentActions.sendBack(getMainHost());
	}
}
