/*
 * Hosts a XiamiCollectListFragment as a child and switches it between recommended and search
 * modes. onViewCreated adds the child, keeps a reference to it and wires the header. Tapping the
 * title opens a tags fragment whose change listener copies the search flag and keyword from
 * appContext into the child, swaps which sort buttons are visible and refreshes the list. The hot
 * and new buttons set the child's sort type, refresh it and keep only the tapped one checked.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minelix.ams501.R;

public class XiamiCollectionMainFragment extends BaseSupportFragment{
	/**
	 * Child list, set in onViewCreated and driven by the header buttons and tagsListener.
	 */
	XiamiCollectListFragment listFragment;
	/**
	 * Set on view creation and cleared by the first visible onResume.
	 */
	private boolean pendingLoad;
	private String keyWord;
	TextView titleView;
	CheckBox recommendCheck;
	CheckBox hotCheck;
	CheckBox newCheck;
	private boolean loadFromSearch;

	@Override
	public String getFragmentName() {
		return "XiamiCollectionMainFragment";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(intent.getAction())) {
			intent.getIntExtra("CMD", 0);
		}
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		pendingLoad = true;
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		BaseSupportFragment newFragment = new XiamiCollectListFragment();
		fragmentTransaction.add(R.id.parent_list, newFragment, newFragment.getFragmentName());
		// commitAllowingStateLoss lets the add go ahead even after the state was saved, at the
		// cost that the transaction may be lost on restore.
		fragmentTransaction.commitAllowingStateLoss();
		// Kept directly because the commit is applied later; the child's own view and lists only
		// exist once its onViewCreated has run.
		this.listFragment = (XiamiCollectListFragment) newFragment;
		initViews(view);
	}
	
	public void setKeyWord(String keyValue) {
		this.keyWord = keyValue;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xiami_collect_main;
	}

	protected void initViews(View view) {
		recommendCheck = (CheckBox)view.findViewById(R.id.btn_recommend);
		recommendCheck.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//所有个性推荐列表
				recommendCheck.setChecked(true);
			}
		});
		hotCheck = (CheckBox)view.findViewById(R.id.btn_hot);
		hotCheck.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String value = "hot";//排序字段：string(hot最热,new最新),默认为hot
				// The type is set before refresh so that the reload sends it.
				listFragment.setCollectType(value);
				listFragment.refresh();
				hotCheck.setChecked(true);
				newCheck.setChecked(false);
			}
		});
		newCheck = (CheckBox)view.findViewById(R.id.btn_new);
		newCheck.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String value = "new";//排序字段：string(hot最热,new最新),默认为hot
				listFragment.setCollectType(value);
				listFragment.refresh();
				hotCheck.setChecked(false);
				newCheck.setChecked(true);				
			}
		});
		titleView = (TextView)view.findViewById(R.id.btn_title);
		titleView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				XiamiCollectionTagsFragment tagsFragment = new XiamiCollectionTagsFragment();
				tagsFragment.addOnChangeListener(tagsListener );
				getMainController().pushFragment(tagsFragment);
			}
		});
		// Sort buttons start hidden, matching the child's default non-search mode; tagsListener
		// shows them in search mode.
		hotCheck.setVisibility(View.GONE);
		newCheck.setVisibility(View.GONE);
	}

	/**
	 * Mode and keyword are read from appContext, not from the tags fragment. They are pushed into
	 * the child before refresh so the reload uses them. The child's sort type is left as it was.
	 */
	XiamiCollectionTagsFragment.ChangeListener tagsListener = new XiamiCollectionTagsFragment.ChangeListener() {
		public void onChanged() {
			listFragment.setSearchMode(appContext.mXiamiCollectionIsLoadFromSearch);
			listFragment.setKeyWord(appContext.mXiamiCollectionKeyWord);
			if(appContext.mXiamiCollectionIsLoadFromSearch) {
				recommendCheck.setVisibility(View.GONE);
				hotCheck.setVisibility(View.VISIBLE);
				newCheck.setVisibility(View.VISIBLE);
			} else {
				recommendCheck.setVisibility(View.VISIBLE);
				hotCheck.setVisibility(View.GONE);
				newCheck.setVisibility(View.GONE);
			}
			titleView.setText(appContext.mXiamiCollectionKeyWord);
			listFragment.refresh();
		}
	};
	
	/**
	 * When set, a visible onResume shows keyWord with the logo icon as the title.
	 */
	public void setLoadFromSearch(boolean loadFromSearch) {
		this.loadFromSearch = loadFromSearch;
	}
	
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nothing below runs while the fragment is not visible, including the title and bottom bar
		// updates.
		if(!isFragmentVisible()) return;
		if(pendingLoad) {
			pendingLoad = false;
		}
		if(getTitleBarFragment() != null){
			if(loadFromSearch) {
				getTitleBarFragment().setTitleAndIcon(keyWord, R.drawable.icon_xiami_logo);
			}
			getTitleBarFragment().setBackVisible(true);
		}
		if(getBottomBarFragment() != null){
			getBottomBarFragment().setBottomBarVisible(true);
		}
	}

}
