/*
 * Shows artist lists in a ViewPager, one page per region tab, under a horizontally scrolling row
 * of radio buttons. onViewCreated builds four tabs, then initViews creates the adapter and
 * populateTabs numbers the tabs and fills pageInfos before setupPager attaches the adapter and
 * adds the buttons. Buttons and pages stay in step both ways: clicking a button moves the pager,
 * and a page change checks that page's button and scrolls it to the middle of the title row. The
 * creator sets title and showTitle before pushing the fragment, and onResume puts the title on the
 * title bar.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import com.minelix.ams501.R;
import com.minelix.library.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class XiamiMusicMainFragment extends BaseSupportFragment {

	TabPagerAdapter pagerAdapter;
	/**
	 * Parallel to tabs; index i is the page at pager position i and is what the adapter reads.
	 */
	List<PageInfo> pageInfos;
	ViewPager pager;
	ViewGroup titleContainer;
	HorizontalScrollView titleScroll;
	ActivityHelper loader;
	/**
	 * List order defines page order and each tab's position.
	 */
	List<Tab> tabs;
	private boolean firstResume = true;
	long lastUpdate = -1;
	private boolean showTitle;
	private String title;
	private boolean loaded = false;

	@Override
	public String getFragmentName() {
		return "XiamiMusicMainFragment";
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
		
		tabs = new ArrayList<Tab>();
		pageInfos = new ArrayList<PageInfo>();
		loader = new ActivityHelper(getActivity());
		// Each tab carries its label, an artist category code and an area filter key; the last two
		// are passed to the page's list fragment.
		tabs.add(new Tab(getResources().getString(R.string.artist_type_chinese), "chinese_B", "xiami_artist_chinese"));
		tabs.add(new Tab(getResources().getString(R.string.artist_type_english), "english_B", "xiami_artist_english"));
		tabs.add(new Tab(getResources().getString(R.string.artist_type_japanese), "japanese_B", "xiami_artist_japanese"));
		tabs.add(new Tab(getResources().getString(R.string.artist_type_korea), "korea_B", "xiami_artist_korea"));
		initViews(view);
	}

	public class Tab {
		public String label;
		public String artistType;
		public String sortKey;
		public RadioButton button;
		/**
		 * Pager index of this tab, assigned by populateTabs.
		 */
		public int position;
		public Tab(String label, String artistType, String sortKey) {
			this.label = label;
			this.artistType = artistType;
			this.sortKey = sortKey;
		}
	}
	
	class PageInfo {
		public String title;
		public String artistType;
		public String sortKey;
		public PageInfo(String title, String artistType, String sortKey) {
			this.title = title;
			this.artistType = artistType;
			this.sortKey = sortKey;
		}
	}
	
	void addTabButton(Tab tab) {
		com.minelix.ams501.util.AppLog.d("XiamiMusicMainFragment", String.format("addTitleButtonView"));
		LayoutInflater inflater = (LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View radioButtonView = inflater.inflate(
				R.layout.xm_viewpager_title_item, titleContainer, false);
		RadioButton radioButton = (RadioButton) radioButtonView;
		tab.button = radioButton;
		radioButtonView.setTag(tab);
		radioButton.setText(tab.label);
		radioButton.setTag(tab);
		radioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isChecked;
				RadioButton btn = (RadioButton) v;
				isChecked = btn.isChecked();

				com.minelix.ams501.util.AppLog.d("XiamiMusicMainFragment", String.format("onCheckedChanged,%s isChecked=%b",btn.getText(), isChecked));
				// The state read here is the one after the click, so only a checked button moves
				// the pager.
				if (isChecked) {
					Tab tab = (Tab) v.getTag();
					// When the page changes this also fires onPageSelected, which checks this same
					// button again.
					pager.setCurrentItem(tab.position);
				}
			}
		});
		titleContainer.addView(radioButtonView);
	}

	public void setTitle(String title) {
		this.title = title;
		
	}

	/**
	 * Creates a new list fragment configured from pageInfos for a position; FragmentPagerAdapter
	 * calls getItem only when its manager holds no fragment for that position.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Follows pageInfos, so pageInfos must be filled before the adapter is attached.
			return pageInfos.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			PageInfo pageInfo = pageInfos.get(position);
            fragment = new XiamiArtistListFragment();
            XiamiArtistListFragment listFragment = (XiamiArtistListFragment)fragment;
            listFragment.setArtistCategory(pageInfo.artistType);
            listFragment.setAreaFilter(pageInfo.sortKey);
            listFragment.setEmbedded(true);
			return fragment;
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_music;
	}

	protected void initViews(View view) {
        // Uses the child fragment manager so the pages are nested under this fragment.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		pager = (ViewPager) view.findViewById(R.id.pager_media);
		titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
		titleScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_title);
        populateTabs();
	}
	
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
	
	public void populateTabs() {
        // Numbers the tabs 0 to 3 in list order; these match the pager positions.
        int realPos = 0;
        for(Tab tab : tabs)
        {
        	tab.position = realPos;
        	realPos++;
        }

		for(Tab tab: tabs) {
			XiamiArtistListFragment fragment = new XiamiArtistListFragment();
            fragment.setArtistCategory(tab.artistType);
            fragment.setAreaFilter(tab.sortKey);
            fragment.setEmbedded(true);
            pageInfos.add(new PageInfo(tab.label, tab.artistType, tab.sortKey));
		}
        
        // Runs last because setAdapter will read the page count from pageInfos.
        setupPager();
	}

    protected void setupPager(){
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				tabs.get(position).button.setChecked(true);
				// Scroll the title bar so the selected button sits in the middle.
				int titleScrollWidth = titleScroll.getRight() - titleScroll.getLeft();
				int buttonWidth = tabs.get(position).button.getRight() - tabs.get(position).button.getLeft();
				int scrollTo = tabs.get(position).button.getLeft() - titleScrollWidth/2 + buttonWidth/2;
				if(scrollTo < 0) {
					scrollTo = 0;
				}
		        titleScroll.smoothScrollTo(scrollTo, 0);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Buttons are added in tab order, and each button reference is filled here before any page
		// selection reads it.
		for(Tab tab: tabs) {
			addTabButton(tab);
		}
		if(tabs.size() > 0) {
			// setChecked does not call the click listener, so the pager stays on its default first
			// page.
			tabs.get(0).button.setChecked(true);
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
		if(!isFragmentVisible()) {
			return;
		}
		if(firstResume) {
			firstResume = false;
		}
		if (this.getTitleBarFragment() != null) {
			// The title is applied only when the creator asked for it with setShowTitle(true).
			if(showTitle) {
				this.getTitleBarFragment().setTitleAndIcon(title, R.drawable.icon_xiami_logo);
			}
			this.getTitleBarFragment().setParentVisible(true);
		}
		if (this.getBottomBarFragment() != null) {
			this.getBottomBarFragment().setBottomBarVisible(true);
		}
	}

	

}
