/*
 * Shows paged radio search results for a keyword in a pull-to-refresh list. Each page comes from
 * CommonRequest.getSearchedRadios and is appended to an accumulated radio list, which is then
 * rebuilt into adapter items. Covers are fetched one at a time: tryDownloadCover picks the first
 * visible item that lacks one, CoverCallback posts the result to the handler, and the handler
 * updates matching items and calls tryDownloadCover again, with downloadLocked allowing one
 * request in flight. Tapping a row opens a favourite dialog in off-car mode, or otherwise queues
 * every content item for playback from the tapped one. setKeyword must run before the first
 * onVisible, which triggers the first load only once.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.adapter.AllSearchRadioListAdapter;
import com.minelix.ams501.adapter.AllSearchRadioListItemInfo;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.XimalayaExtra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.library.util.ValueRunnable;
import com.minelix.library.util.ActivityHelper;
import com.minelix.dms500.cover.CoverListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllSearchResultRadiosListFragment extends BaseSupportFragment {
	public String logTag = "AllSearchResultRadiosListFragment";
	/**
	 * Cleared on the first onVisible so the initial search runs once per created view.
	 */
	public boolean initialLoad = true;
	
	public AllSearchRadioListAdapter adapter;
	public List<AllSearchRadioListItemInfo> items;
	/**
	 * Next page to request; after each successful response it becomes the server's current page
	 * plus one.
	 */
	public int currentPage;
	public PullToRefreshListView pullListView;
	public ListView listView;
	public List<Radio> radios;
	public int totalPage;
	/**
	 * True while a search request is outstanding; loadRadiosFromSearch ignores calls until a
	 * callback clears it.
	 */
	public boolean loading;
	/**
	 * Lets the first list update set the no-more-content label when the first response already
	 * covered every page.
	 */
	public boolean firstUpdate = true;
	public String keyword;
	public EditNetworkDialog editNetworkDialog;
	public AllSearchRadioListItemInfo selectedItem;
	public LinearLayout noResultPage;
	
	public FavoriteManager favoriteManager;
	
	/**
	 * Counts cover failures, except that a failure seen while resetPaging is true sets it back to
	 * zero.
	 */
	public int errorCount;
	
	public boolean resetPaging;

	
	public CoverManager coverManager;
	
	public boolean downloadLocked;	//是否加锁
	
	public boolean needsRefresh;
	
	
	
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);
		// Paging and cover state are reset whenever a new view is created, because the list and
		// adapter are rebuilt with it.
		currentPage = 1;
		totalPage = 0;	// unset 值
		loading = false;
		initialLoad = true;
		
		errorCount = 0;
		downloadLocked = false;
		resetPaging = false;
		items = new ArrayList<AllSearchRadioListItemInfo>();
		radios = new ArrayList<Radio>();
		
		
		// Created lazily by the first updateRadioList so that it binds to this view's ListView.
		adapter = null;  
		
		favoriteManager = appContext.mFavoriteManager;
		// Paired with removeListener in onDestroyView, so the listener lives only as long as the
		// view.
		this.favoriteManager.addListener(this.favoriteListener);
		
		new ActivityHelper(this.getActivity(), handler);
		
		coverManager = CoverManager.getInstance();
		
		this.noResultPage = (LinearLayout)v.findViewById(R.id.no_result_page);

		
		bindListView(v);
		
		
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_allsearch_radio_list;
	}
    
	@Override
    public void onVisible() {
		super.onVisible();
        // Cover download is retried on every visibility change because tryDownloadCover does
        // nothing while the fragment is hidden.
        if (initialLoad)
        {
        	initialLoad = false;
       		loadRadiosFromSearch();
        }
        
        if (!isEmbedded())
        {
        	if (getTitleBarFragment() != null)
        	{
        		getTitleBarFragment().setSearchVisible(false);
        	}
        	if (getBottomBarFragment() != null)
        	{
        		getBottomBarFragment().setBottomBarVisible(true);
        	}
        	
        }
        this.tryDownloadCover();
        
         
    }
	

	
	@Override
	public void onResume()
	{
		super.onResume();
		checkVisibility();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching and nulling the adapter makes the next updateRadioList build a fresh one for
		// the next view.
		this.listView.setAdapter(null);
		this.adapter = null;
		this.favoriteManager.removeListener(this.favoriteListener);
	}
	
	@Override
	public String getFragmentName() {
		return "AllSearchResultRadioListFragment";
	}
	
	/**
	 * Adapter that returns an empty bottom text for every row.
	 */
	public class RadioListAdapter extends AllSearchRadioListAdapter {
		
		public RadioListAdapter(Context context, List<? extends AllSearchRadioListItemInfo> items) {
			super(context, items);
			
		}

		@Override
		public String getBottomText(int position) {
			return "";
		}
	}
	
	public void bindListView(View v)
	{
		this.pullListView = (PullToRefreshListView) v.findViewById(R.id.list_pullList);
		// Only the pull at the end of the list is enabled; it is used to load further pages.
		this.pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				AppLog.d(logTag, "mCurrentPage=" + currentPage + ",mTotalPage="
						+ totalPage);
				// Example: after page 2 of 3 loads, currentPage is 3, so reaching the end loads
				// page 3; after that it is 4 > 3, and the label switches to no more content.
				if (currentPage <= totalPage) {
					loadRadiosFromSearch();
				} else {
					setLoadingLabels(getActivity().getString(R.string.no_more_content));
				}
			}
		});
		this.listView = pullListView.getRefreshableView();
		
		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// List positions count one header row before the items, as
						// tryDownloadCover also assumes, so one is subtracted to index items.
						position -= 1;
						AppLog.d(logTag,"list_radio position = " + position);
						
						if (appContext.mInOffCarMode)
						{
							showFavoriteDialog(position);
						}
						else
						{
							playAfterDelay(position);
						}

					}

				});
		

	}
	
	
	/**
	 * Handler bound to the looper of the thread that creates the fragment; cover results from
	 * CoverCallback are applied there.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the view is gone are dropped, since items and adapter
			// belong to that view.
			if (viewDestroyed)
			{
				return;
			}
			switch (msg.what) {
				case 1: {
					CoverInfo coverInfo = (CoverInfo)msg.obj;
					Bitmap bitmap[] = coverInfo.getBitmaps();
					// The lock is released before the early return, so a null bitmap does not
					// block later requests from onVisible or onCoverDrawableNull.
					downloadLocked = false;
					Bitmap map = bitmap[0];
					if (null == map || getActivity() == null) {
						return;
					}
					// Every item with the same cover URL gets the bitmap, so one download serves
					// duplicate covers.
					for(AllSearchRadioListItemInfo radioItem : items)
					{
						if (coverInfo.getPath().equals(radioItem.coverUrl))
						{
							radioItem.setCoverImage(new BitmapDrawable(getActivity().getResources(), map));
							adapter.notifyDataSetChanged();
						}
					}
					if (getActivity() == null)
					{
						break;
					}	
					
					tryDownloadCover();
				}
					break;
				// Failed cover: the lock is released and matching items are marked not found so
				// tryDownloadCover skips them instead of retrying the same URL.
				case 2: {
					downloadLocked = false;
					CoverInfo coverInfo = (CoverInfo)msg.obj;
					
					if (resetPaging)
					{
						errorCount = 0;
						resetPaging = false;
					}
					else
					{
						errorCount++;
					}
					for(AllSearchRadioListItemInfo radioItem : items)
					{
						if (coverInfo.getPath().equals(radioItem.coverUrl))
						{
							radioItem.isCoverNotFound = true;
						}
					}
					tryDownloadCover();
				}
					break;
				default:
					break;
				
			}
		}
	};

	/**
	 * Builds a path-only album request sized to cover_image_size; an invalid album is reported
	 * through the same failure callback, so the handler still releases the lock and marks the
	 * item.
	 */
	public void downloadCover(String url, boolean forceDownload)
	{
		AppLog.d(logTag, "downloadCover now!!");
		AlbumInfo albumInfo = new AlbumInfo(url, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
		CoverInfo coverInfo = new CoverInfo(albumInfo);
		coverInfo.setSize(this.getResources().getDimensionPixelSize(R.dimen.cover_image_size));
		// tryDownloadCover always passes true here.
		coverInfo.setDownload(forceDownload);
		coverInfo.setListener(this.coverListener);
		this.coverListener.onAlbumRequested(albumInfo);
		AppLog.d(logTag, "album =" + albumInfo);
		if (albumInfo.isValid()) {
			AppLog.d(logTag, "album valid");
			this.coverManager.requestCover(coverInfo);
		} else {
			AppLog.d(logTag, "album invalid");
			coverListener.onCoverFailed(coverInfo);
		}
	}
	
	/**
	 * Turns cover callbacks into handler messages (1 downloaded, 2 failed); the start and
	 * album-requested callbacks do nothing.
	 */
	public class CoverCallback implements CoverListener
	{

		@Override
		public void onCoverStart(final CoverInfo coverInfo) {
			
		}

		@Override
		public void onCoverFailed(final CoverInfo coverInfo) {
			Message message = new Message();
			message.what = 2;
			message.obj = coverInfo;
			handler.sendMessage(message);
		}

		@Override
		public void onAlbumRequested(AlbumInfo info) {

					
			
		}

		@Override
		public void onCoverDownloaded(final CoverInfo coverInfo) {
			AppLog.d(logTag, String.format("onCoverDownloaded"));
			Message message = new Message();

			message.what = 1;
			message.obj = coverInfo;
			handler.sendMessage(message);
		}

	}
	
	public CoverCallback coverListener = new CoverCallback();
	
	public Drawable getDefaultCoverDrawable()
	{
		return getResources().getDrawable(R.drawable.icon_music);
	}
	
	/**
	 * 尝试下载封面
	 */
	public void tryDownloadCover() {
		AppLog.d(logTag, "tryDownload now mIsDownloadlocked = " + downloadLocked);
		// Only one cover request may be in flight; the handler releases the lock when the result
		// arrives, and the code below releases it when there is nothing to fetch.
		if (downloadLocked)
		{
			return;
		}

		
		// The lock is taken only while visible; a hidden fragment returns without downloading.
		if (this.isFragmentVisible())
		{
			downloadLocked = true;
		}
		else
		{
			return;
		}		
		String url = null;

		if (listView != null) {
			AppLog.d(logTag, "Log.d(listRadio.size()) = " + this.items.size()
					+ "list_radio.getFirstVisiblePosition()= "
					+ this.listView.getFirstVisiblePosition()
				           + "list_radio.getLastVisiblePosition() = "
				           + this.listView.getLastVisiblePosition());
			// listView的firstVisibleItem、lastVisibleItem是从header算起的，所以需要减去header的个数
			for (int i = this.listView.getFirstVisiblePosition() - 1; i <= this.listView
					.getLastVisiblePosition() - 1; i++) {
				// Skips the header index (-1) and any position past the item list.
				if (i < 0 || i >= this.items.size()) {
					continue;
				}
				
				AppLog.d(logTag, " listRadio.get(i).coverUrl = " + items.get(i).coverUrl);
				// 不为空，且没有下载过
				if (items.get(i).getCoverImage() == null
						&& items.get(i).coverUrl != null 
						&& !items.get(i).isCoverNotFound) {
					url = items.get(i).coverUrl;
					break;

				}
			}
		}
		// At most one URL is requested per call, namely the first visible item that qualifies; the
		// next one is picked when the handler calls back.
		if (url != null) {
			
			
			
			// 下载封面
			downloadCover(url, true);

		} else {
			AppLog.d(logTag, "url is null!");
			// Nothing left to fetch, so the lock is released at once rather than waiting for a
			// callback.
			downloadLocked = false;
		}
	}
	
	public void loadRadiosFromSearch()
	{
		// Without a keyword nothing is requested, and loading stays false.
		if (keyword == null)
		{
			return;
		}
		AppLog.d(logTag, "loadRadioFromSearch ,keyword = " + keyword);
		if (loading)
		{
			return;
		}
		if (keyword != null)
		{

			// With no internet the accumulated radios are cleared and an empty list is shown,
			// which brings up the no-result page.
			if (this.appContext.mIsNoInternet)
			{
				AppLog.d(logTag, "In No Internet Mode,So Not to search radios");
				this.radios.clear();
				if (!isViewDestroyed())
				{
					updateRadioList(radios);
				}
				return;
			}
			// Set before the request and cleared in both callbacks, so only one page request is
			// outstanding.
			loading = true;
		
			Map<String, String> map = new HashMap<String, String>();
			// Example: with currentPage 2 the request carries page=2 and q=keyword.
			map.put("page", "" + currentPage);
			map.put("q", keyword);
	
			CommonRequest.getSearchedRadios(map, new IDataCallBack<RadioList>() {
				@Override
				public void onSuccess(RadioList object) {
					AppLog.d(logTag, "getRadios ok,object=" + object);
					
					if (object != null)
					{
						// 获取总页数
						totalPage = object.getTotalPage();
					}
					
					if (object != null && object.getRadios() != null) {
						AppLog.d(logTag, "getRadios ok,object.getRadios()=" + object.getRadios());
						// Pages accumulate here, and the whole list is passed on, so
						// updateRadioList rebuilds items for every page loaded so far.
						radios.addAll(object.getRadios());
						currentPage = object.getCurrentPage() + 1;
	
						// The response may arrive after the view is destroyed, so UI updates are
						// skipped then.
						if (!isViewDestroyed())
						{
							updateRadioList(radios);
						}
					}
					loading = false;

					if (!isViewDestroyed())
						pullListView.onRefreshComplete();
				}
	
				@Override
				public void onError(int code, String message) {
					AppLog.d(logTag, "getRadios error,code=" + code + ",message=" + message);
					// On error currentPage is unchanged, so the next end-of-list event requests
					// the same page again.
					loading = false;
					if (!isViewDestroyed())
						pullListView.onRefreshComplete();
						
				}
			});
		}

	}
	
	public void updateRadioList(List<Radio> radios) {
		AppLog.d(logTag, "updateAlbumListUi");
		// Items are rebuilt as new objects each time, so they start without cover images and
		// tryDownloadCover fetches covers for visible rows again.
		items.clear();

		for (Radio radio : radios) {
			items.add(new AllSearchRadioListItemInfo(radio.getRadioName(), null, radio.getRadioPlayCount(),
					radio.getProgramName(), 
					radio.getCoverUrlLarge(),
					radio.getRate24AacUrl(), 
					R.drawable.icon_xmly, radio.getDataId(), radio.getScheduleID()));
			AppLog.d(logTag, "radio.getCoverUrlLarge() = " + radio.getCoverUrlLarge()
					+ " radio.getRate24AacUrl()="
					+ radio.getRate24AacUrl());
		}
		
		// An empty result shows the no-result page and adds no extra trailing item.
		if (items.isEmpty())
		{
			this.noResultPage.setVisibility(View.VISIBLE);
			TextView noResultTv = (TextView)this.noResultPage.findViewById(R.id.no_result_tv);
			noResultTv.setText(getActivity().getString(R.string.no_radio_found));
		}
		else
		{
			this.noResultPage.setVisibility(View.INVISIBLE);
			// An extra item built from the current count goes after the radios, e.g. 20 radios
			// give one built from 20; playAll and countContentBefore consider only items whose
			// type is CONTENT.
			items.add(new AllSearchRadioListItemInfo(items.size()));
		}
		

		
		// The first update creates and attaches the adapter; later updates refresh it with the
		// rebuilt list.
		if (adapter == null)
		{
			adapter = new RadioListAdapter(getActivity(), items);
			adapter.SetTextColor(R.color.yellow);
			adapter.setOnButtonClickListener(adapterListener);
			adapter.setDefaultCoverDrawable(this.getDefaultCoverDrawable());
			this.listView.setAdapter(adapter);
		}
		else
		{
			adapter.refresh(items);
			
		}
		
		if (firstUpdate)
		{
			firstUpdate = false;
			// Example: a first response with totalPage 1 leaves currentPage at 2, so the
			// no-more-content label is set at once.
			if (currentPage > totalPage)
			{
				this.setLoadingLabels(getActivity().getString(R.string.no_more_content));
			}
		}
		
		// Posted to the handler rather than called directly, so the cover check runs after this
		// update has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				tryDownloadCover();
			}
		});

		
	}
	
	
	/**
	 * All three pull states show the same text and no drawable, so the end loader shows only this
	 * message.
	 */
	public final void setLoadingLabels(String loadingLabel)
	{
		this.pullListView.getLoadingLayoutProxy().setPullLabel(loadingLabel);
		this.pullListView.getLoadingLayoutProxy().setRefreshingLabel(loadingLabel);
		this.pullListView.getLoadingLayoutProxy().setReleaseLabel(loadingLabel);
		this.pullListView.getLoadingLayoutProxy().setLoadingDrawable(null);
		this.pullListView.setShowViewWhileRefreshing(false);  //是否显示正在刷新的提示
	}
	
	
	public void showFavoriteDialog(int position) {
		// Only one dialog at a time; the dismiss listener nulls the field so a later tap can open
		// a new one, and taps while it is shown are ignored.
		if (editNetworkDialog == null) {
			editNetworkDialog = new EditNetworkDialog();
			editNetworkDialog.setDismissListener(new DialogDismissListener() {
				@Override
				public void onDismiss() {
					editNetworkDialog = null;
				}
			});
			editNetworkDialog.setListener(new EditNetworkDialog.EditNetworkListener(){

				@Override
				public void onDownload() {
				}

				@Override
				public void onFavorite() {
					// Toggles the favourite (remove if present, otherwise add), saves, then
					// re-reads membership so the dialog shows the resulting state.
					FavoriteTrack favItem = new FavoriteTrack(
							null, null, selectedItem.name, selectedItem.playUrl, selectedItem.coverUrl, 3, selectedItem.dataId);
					favItem.setScheduleId(selectedItem.scheduleId);
					
					
					if (favoriteManager
							.containsFavorite(favItem))
					{
						favoriteManager.removeFavorite(favItem, favoriteListener);
					}
					else
					{
						favoriteManager.addFavorite(favItem, favoriteListener);
					}
					
					favoriteManager.saveFavorites();
					
					if (favoriteManager
							.containsFavorite(favItem))
					{
						editNetworkDialog.setFavorite(true);
					}
					else
					{
						editNetworkDialog.setFavorite(false);
					}
				}
				
			});
			editNetworkDialog.setDownloadEnabled(false);
			// The position indexes items directly, and the item is kept in selectedItem for the
			// onFavorite callback.
			AllSearchRadioListItemInfo radioItem = items.get(position);
			
			selectedItem = radioItem;

			
			
			FavoriteTrack favItem = new FavoriteTrack(
					null, null, selectedItem.name, selectedItem.playUrl, selectedItem.coverUrl, 3, selectedItem.dataId);
			favItem.setScheduleId(radioItem.scheduleId);
			
			if (favoriteManager.containsFavorite(favItem))
			{
				editNetworkDialog.setFavorite(true);
			}
			else
			{
				editNetworkDialog.setFavorite(false);
			}
			

			
			editNetworkDialog.showDialog(getFragmentManager());
		}
	}
	
	/**
	 * Runs playAll 300 ms later through PlaybackSwitchGuard, carrying the position in the
	 * ValueRunnable value.
	 */
	public void playAfterDelay(final int position)
	{		
		PlaybackSwitchGuard loading = new PlaybackSwitchGuard(getActivity());
		loading.setFragmentManager(getFragmentManager());
		loading.runGuardedWithDelay(new ValueRunnable(position) {
			@Override
			public void run() {
				int initPos = (Integer)value;
				playAll(initPos);
			}
		}, 300);
	}

	public void playAll(int position) {
		
		
		// With no CONTENT item a toast is shown and nothing is queued.
		boolean contentFound = false;
		for (AllSearchRadioListItemInfo item : items)
		{
			if (item.type == ListItemType.CONTENT)
			{
				contentFound = true;
				break;
			}
		}
		
		if (!contentFound)
		{
			showToast(appContext.getString(R.string.no_tracks));
			return;
		}
		
		// Pending line-in tasks are cancelled and clear-pending and clear-queue steps are queued
		// before the request, so the new list replaces what was queued before.
		appContext.mPendingAfterLineinManager.cancelAll();
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
		PendingPlayRequest request = new PendingPlayRequest();
		request.resolveUrl = true;
		request.addToQueue = true;
		request.addTags = true;
		request.updatePlaylist = true;
		// The offset is the tapped row's index among content items only, matching the entries
		// built below.
		request.offset = this.countContentBefore(position);
		request.request = new SwitchState();		
		// This local list shadows the items field; it is request.entries and is filled in place.
		ArrayList<PlaybackInfo> items = request.entries;
		for(AllSearchRadioListItemInfo radioItem : this.items)
		{
			
			if (radioItem.type == ListItemType.CONTENT)
			{
				PlaybackInfo item = new PlaybackInfo();
				item.playUrl = radioItem.playUrl;
				item.title = radioItem.name;
				item.artworkUrl = radioItem.coverUrl;
				item.netSongId = radioItem.dataId;
				item.type = 3;
				item.extra = new XimalayaExtra("radio", radioItem.scheduleId);
								
				items.add(item);
			}
		}
		
		appContext.mPendingPlayManager.enqueueRequest(request);
	}
	
	/**
	 * Counts CONTENT items at indices below position, e.g. types [C, C, other, C] with position 3
	 * give 2; the loop stops once it passes position.
	 */
	public int countContentBefore(int position) {
		int result = 0;
		int i = 0;
		for (AllSearchRadioListItemInfo radioItem : items)
		{
			if (i > position)
			{
				break;
			}
			if (radioItem.type == ListItemType.CONTENT)
			{
				if (i < position)
				{
					result++;
				}
			}
			i++;
		}
		return result;
	}
	
	
	
	
	/**
	 * Edit opens the favourite dialog; a row drawn without a cover triggers another cover download
	 * attempt; play-all and add do nothing here.
	 */
	public AllSearchRadioListAdapter.OnButtonClickListener adapterListener = new AllSearchRadioListAdapter.OnButtonClickListener() {
		@Override
		public void onClickEdit(int index) {
			showFavoriteDialog(index);
		}

		@Override
		public void onClickPlayAll(int index) {
			
		}

		@Override
		public void onClickAdd(int index) {
			
		}
		
		@Override
		public void onCoverDrawableNull(int index) {
			tryDownloadCover();
		}
	
		
	};
	


	
	/**
	 * Only stores the keyword; it neither resets paging nor starts a search.
	 */
	public void setKeyword(String keyword)
	{
		AppLog.d(logTag, "setKeyWord = " + keyword);
		this.keyword = keyword;
	}
	
	/**
	 * 收藏夹变更
	 */
	public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
		@Override
		public void onFavoritesChanged() {
			// Changes are only recorded while the fragment is hidden.
			if (!isFragmentVisible())
			{
				needsRefresh = true;
			}
		}
	};

}
