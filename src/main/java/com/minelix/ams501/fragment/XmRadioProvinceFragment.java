/*
 * Shows one radio list page per province from province.json, with a horizontally scrolling strip
 * of radio buttons serving as tabs above a ViewPager. onViewCreated parses the file into titles
 * and builds a matching pages list, index for index. initPager then connects the adapter, the
 * page-change listener and one inflated button per title. Selecting a page checks its button and
 * scrolls the strip to center it, and tapping a button moves the pager to that title's position,
 * so both directions rely on titles and pages sharing one order. The adapter creates an embedded
 * XmRadioListFragment with the province code when a page is requested.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;

import com.minelix.ams501.util.AppLog;

import asset.AssetFileReader;

import com.minelix.library.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmRadioProvinceFragment extends BaseSupportFragment {
	/**
	 * One tab: the province name shown on its button, the code for that page's list, and position,
	 * its index in titles and in the pager. button is filled in by addTitleButton.
	 */
	public class TitleItem {
		public TitleItem(String n, int c, int p){
			name = n;
			code = c;
			position = p;
		}
		public int code;
		public String name;
		public int position;
		public RadioButton button;
	}
	
	/**
	 * Page data for the adapter; only the province code is kept.
	 */
	public class PageItem {
		public PageItem(int c, String n){
			code = c;
		}
		public int code;
	}

	public List<PageItem> pages;
	public List<TitleItem> titles;
	public TitlePagerAdapter pagerAdapter;
	public ViewPager mediaPager;
	
	public ViewGroup titleContainer; // view pager index button group
	public HorizontalScrollView titleScroll;
	
	/**
	 * Set by the fragment that pushes this one; when true, onResume writes categoryName into the
	 * title bar.
	 */
	public boolean refreshOnResume;
	public String categoryName;
	public boolean firstResume = true;
	
	@Override
	public String getFragmentName() {
		return "XmRadioProvinceFragment";
	}
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_radio_province;
	}
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		
		titles = new ArrayList<TitleItem>();
		pages = new ArrayList<PageItem>();
		
		new ActivityHelper(getActivity());
		
		// get province list from json file
		{
			AssetFileReader afr = new AssetFileReader(getActivity());
			String file_content = afr.readFile("province.json");
			if(file_content!=null){
				JSONArray rootlist = null;
				try {
					rootlist = new JSONArray(file_content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// j counts only added entries, so a skipped non-object element leaves no gap and
				// each position equals the item's index in titles.
				int j = 0;
				for(int i = 0; i < rootlist.length(); i++){
					JSONObject object = rootlist.optJSONObject(i);
					if(object!=null) {
						titles.add(new TitleItem( object.optString("name"), object.optInt("value"),j++));
					}
				}
			}
		}
		
		// create radio fragment

		for(TitleItem item: titles){
			XmRadioListFragment f = new XmRadioListFragment();
			f.setProvinceCode(item.code);
			f.setRadioType(2);
			f.setEmbedded(true);
			// One PageItem per title in the same order, which keeps the pager index equal to the
			// title index.
			pages.add(new PageItem(item.code, item.name));
		}
		
		initPager(view);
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
		if(isViewDestroyed()){
			return;
		}
		if(firstResume){
			firstResume = false;
		}
		if(getTitleBarFragment() != null) {
			if(refreshOnResume) {
				getTitleBarFragment().setTitleAndIcon(categoryName,0);
			}
			getTitleBarFragment().setBackVisible(true);
		}
		if(getBottomBarFragment() != null) {
			getBottomBarFragment().setBottomBarVisible(true);
		}
	}
	
	public void initPager(View view) {
	    pagerAdapter = new TitlePagerAdapter(this.getChildFragmentManager());
	 	mediaPager = (ViewPager) view.findViewById(R.id.pager_media);
	 	
		// tab
		titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
		titleScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_title);
	 	
	    mediaPager.setAdapter(pagerAdapter);

		
		// Keeps the tab strip in step when the user swipes between pages.
		mediaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
	            titles.get(arg0).button.setChecked(true);
				
				// scroll the title strip so the selected button is centered
				int right = titleScroll.getRight()-titleScroll.getLeft();
				int itemRight =  titles.get(arg0).button.getRight()-titles.get(arg0).button.getLeft();
				// Centers the button by taking its left edge, subtracting half the strip width and
				// adding half its own width. With a 400 px strip and a 100 px button at left 500,
				// pos = 500 - 200 + 50 = 350.
				int pos =  titles.get(arg0).button.getLeft()-right/2+itemRight/2;
				
				// Buttons near the start give a negative value (left 50 gives 50 - 200 + 50 =
				// -100), which is clamped to 0.
				if (pos<0) pos = 0;
				titleScroll.smoothScrollTo(pos, 0);
			}
			
		});
		
	    // Buttons are added in titles order, so their order in the container matches the pages.
	    for(TitleItem item: titles){
			addTitleButton(item);
	    }
	    
	    // The first tab starts checked to match the pager's first page. An empty province list
	    // adds no buttons and no pages.
	    if(titles.size()>0){
	    	RadioButton button = titles.get(0).button;
	    	button.setChecked(true);
	    }
	}
	
    public class TitlePagerAdapter extends FragmentPagerAdapter {

        public TitlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Pages are built on demand from the position. Each is a province radio list (type 2)
        	// marked embedded, carrying that page's province code.
        	PageItem item = pages.get(position);
        	XmRadioListFragment f = new XmRadioListFragment();
        	f.setProvinceCode(item.code);
        	f.setRadioType(2);
        	f.setEmbedded(true);
        	return f;
        }

        @Override
        public int getCount() {
            // The page count follows pages, which holds one entry per title.
            return pages.size();
        }
    }
    
    public void addTitleButton(TitleItem item){
		AppLog.log("XmRadioProvinceFragment", String.format("addTitleButtonView"));
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with titleContainer as the parent for layout params but not attached; addView
		// attaches it at the end of this method.
		RadioButton view = (RadioButton) inflater.inflate(R.layout.xm_viewpager_title_item, titleContainer, false);
		item.button = view;
		// The tag lets the shared click handler reach the TitleItem, and through it the pager
		// position.
		view.setTag(item);
		view.setText(item.name);
		view.setTag(item);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RadioButton v = (RadioButton) view;
				boolean isChecked = v.isChecked();
				AppLog.log("XmRadioProvinceFragment", String.format("onCheckedChanged,%s isChecked=%b", v.getText(), isChecked));
				// Only a checked button moves the pager. When the page changes, onPageSelected
				// then re-centers the strip.
				if(isChecked) {
					TitleItem item = (TitleItem) view.getTag();
					mediaPager.setCurrentItem(item.position);
				}
			}
        });
		titleContainer.addView(view);
	}
	
	public void setRefreshOnResume(boolean refreshOnResume) {
		this.refreshOnResume = refreshOnResume;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
