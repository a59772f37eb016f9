/*
 * Shows the radio category menu with local, national, province and network buttons, each pushing a
 * list or province fragment through the main controller. onViewCreated first settles the local
 * province code. A code saved less than an hour ago is reused. Otherwise the province table is
 * read from province.json and a location lookup is started; its callback matches the region name
 * against that table, saves the code and enables the local button. initButtons runs last and
 * disables the local button while provinceCode is 0, and onResume updates the shared title bar and
 * bottom bar.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;

import com.minelix.ams501.R;
import com.minelix.ams501.util.LocationHelper;
import com.minelix.dms500.AppConfig;

import com.minelix.ams501.util.AppLog;

import asset.AssetFileReader;

import com.minelix.library.util.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmRadioMainFragment extends BaseSupportFragment {
	/**
	 * Name and code pairs parsed from province.json; filled only when no fresh cached code exists,
	 * and searched by the address callback.
	 */
	public List<ProvinceItem> provinces;
	/**
	 * 0 means no province is known yet: the local button is disabled and its click shows a toast
	 * instead of opening a list.
	 */
	public int provinceCode;
	
	public View localButton;
	/**
	 * When set through setPendingRefresh, onResume writes categoryName into the title bar.
	 */
	public boolean pendingRefresh;
	public String categoryName;
	public boolean firstResume = true;
	
	public XmRadioMainFragment() {
		new Handler();
	}
	
	/**
	 * One province entry: the display name as written in province.json and the numeric code passed
	 * to XmRadioListFragment.
	 */
	public class ProvinceItem {
		public ProvinceItem(String n, int c) {
			name = n;
			code = c;
		}
		public String name;
		public int code;
	}
	@Override
	public String getFragmentName() {
		return "XmRadioMainFragment";
	}
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_radio_main;
	}
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		{
			provinces = new ArrayList<ProvinceItem>();
			provinceCode = 0;
			long lastTime = AppConfig.getAppConfig(getActivity()).getLocalProvinceCodeUpdateTime();
			// The cache lasts 3,600,000 ms. A code saved 30 minutes ago (1,800,000 ms elapsed) is
			// reused; one saved two hours ago is ignored and provinceCode stays 0.
			if(System.currentTimeMillis() - lastTime < 1000 * 60 * 60){ // one hour
				provinceCode = AppConfig.getAppConfig(getActivity()).getLocalProvinceCode();
			}
			
			// The table is loaded and a location lookup requested only when there is no usable
			// cached code; with a cached code, provinces stays empty.
			if(provinceCode==0){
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
						
						// Elements that are not JSON objects are skipped. A missing name or value
						// becomes an empty string or 0 through optString and optInt.
						for(int i = 0; i < rootlist.length(); i++){
							JSONObject object = rootlist.optJSONObject(i);
							if(object!=null) {
								provinces.add(new ProvinceItem( object.optString("name"), object.optInt("value")));
							}
						}
					}
				}
				
				appContext.mLocationManager.requestAddress(new LocationHelper.AddressCallback() {
					@Override
					public void onAddressFound(LocationHelper.AddressInfo result) {
						// Returns with nothing changed when no address or no administrative area
						// arrives, so the local button stays disabled.
						if(result==null) {
							return;
						}
						if(result.adminArea==null) {
							return;
						}
						
						String fullName = result.adminArea;
						// The last character of the region name is dropped before comparing, so a
						// four-character adminArea is matched by its first three characters
						// against the names from province.json.
						String baseName = fullName.substring(0, fullName.length()-1);
						
						for(ProvinceItem item: provinces) {
							if(item.name.equals(baseName)) {
								// The first matching entry wins. Its code is stored with the
								// current time so that views created within the next hour skip
								// this lookup.
								provinceCode = item.code;
								AppConfig.getAppConfig(getActivity()).setLocalProvinceCode(provinceCode);
								AppConfig.getAppConfig(getActivity()).setLocalProvinceCodeUpdateTime(System.currentTimeMillis());
								
								AppLog.log("XmRadioMainFragment", "find match province name="+item.name+",code="+item.code);
								// localButton is assigned in initButtons, which onViewCreated
								// calls after issuing this request.
								TouchFeedbackListener.setViewEnabled(localButton, true); // enable it
								break;
							}
						}
					}
					
				});
			}
		}
		
		// Runs after provinceCode is settled, so a cached code leaves the local button enabled.
		initButtons(view);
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
		if(isViewDestroyed()){
			return;
		}
		if(firstResume){
			firstResume = false;
		}
		if(getTitleBarFragment() != null) {
			if(pendingRefresh) {
				getTitleBarFragment().setTitleAndIcon(categoryName,0);
			}
			getTitleBarFragment().setBackVisible(true);
		}
		if(getBottomBarFragment() != null) {
			getBottomBarFragment().setBottomBarVisible(true);
		}
	}
	
	/**
	 * Wires the four category buttons. Each click creates a new XmRadioListFragment or
	 * XmRadioProvinceFragment and pushes it through getMainController().
	 */
	public void initButtons(View view){
		localButton = view.findViewById(R.id.btn_local);
		if(provinceCode==0){
			TouchFeedbackListener.setViewEnabled(localButton, false); // disable it
		}
		localButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click also checks provinceCode itself, showing a toast and opening nothing
				// while it is 0.
				if(provinceCode == 0) {
					showToast("尚未定位成功");
					return;
				}
				
				XmRadioListFragment f = new XmRadioListFragment();
				f.setProvinceCode(provinceCode);
				// Type 2 with a province code is the same request the province pager makes for
				// each of its pages.
				f.setRadioType(2);
				f.setSelectedTitle(getActivity().getString(R.string.local_radio));
				f.setRestoreScroll(true);
				getMainController().pushFragment(f);
			}
		});
		localButton.setOnTouchListener(new TouchFeedbackListener());
		
		View national = view.findViewById(R.id.btn_national);
		national.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XmRadioListFragment f = new XmRadioListFragment();
				// Type 1 is sent without a province code; the network button uses type 3 the same
				// way.
				f.setRadioType(1);
				f.setSelectedTitle(getActivity().getString(R.string.national_radio));
				f.setRestoreScroll(true);
				getMainController().pushFragment(f);
			}
		});
		national.setOnTouchListener(new TouchFeedbackListener());
		
		View province = view.findViewById(R.id.btn_province);
		province.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XmRadioProvinceFragment f = new XmRadioProvinceFragment();
				f.setCategoryName(getActivity().getString(R.string.province_radio));
				// Makes the province fragment put its category name in the title bar on each
				// resume.
				f.setRefreshOnResume(true);
				getMainController().pushFragment(f);
			}
		});
		province.setOnTouchListener(new TouchFeedbackListener());
		
		View network = view.findViewById(R.id.btn_network);
		network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XmRadioListFragment f = new XmRadioListFragment();
				f.setRadioType(3);
				f.setSelectedTitle(getActivity().getString(R.string.network_radio));
				f.setRestoreScroll(true);
				getMainController().pushFragment(f);
			}
		});
		network.setOnTouchListener(new TouchFeedbackListener());
	}
	
	public void setPendingRefresh(boolean pendingRefresh) {
		this.pendingRefresh = pendingRefresh;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
