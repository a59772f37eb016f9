/*
 * Shows a paged, pull-to-refresh list of collects, either recommended ones or search results for a
 * keyword, and fills in their cover and avatar images one at a time. A load method sends a request
 * for the current page tagged with the current requestId. Its callback drops stale answers,
 * appends to collects, rebuilds collectItems through updateCollectList and advances page.
 * updateCollectList then starts the cover chain: loadNextCover picks a visible item without an
 * image, and loadAlbumCover asks CoverManager for it. The result comes back through
 * messageHandler, which stores the bitmap or marks the miss and calls loadNextCover again. The
 * flags loading and coverLoading mark a pending page request and a pending cover request, so new
 * ones are skipped while they are set.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.XiamiCollectListAdapter;
import com.minelix.ams501.adapter.XiamiCollectListItemInfo;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.Collect;
import com.minelix.ams501.xiami.data.CollectList;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.library.util.ActivityHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiCollectListFragment extends BaseSupportFragment{
	private String tag = XiamiCollectListFragment.class.getSimpleName();
	private PullToRefreshListView pullListView;
	protected ListView collectListView;
	protected XiamiCollectListAdapter adapter;
	View emptyView;
	View errorView;

	protected List<XiamiCollectListItemInfo> collectItems;
	List<Collect> collects;
	private String keyWord;
	/**
	 * Set while a page request is pending; both load methods return at once while it is true, and
	 * refresh clears it.
	 */
	private boolean loading;
	ActivityHelper loader;
	/**
	 * When true, the next onResume that finds the fragment visible starts a load and clears it;
	 * onViewCreated and refresh set it.
	 */
	private boolean needsReload;
	/**
	 * Incremented by refresh; each request captures its value and its callbacks ignore the answer
	 * if it has changed, so results for an earlier type or keyword are not mixed into the new
	 * list.
	 */
	private int requestId;
	/**
	 * True from onPause until the next visible onResume; loadNextCover does nothing while it is
	 * set.
	 */
	boolean paused;
	/**
	 * Page number sent with the next request; reset to 1 by onViewCreated, refresh and a pull, and
	 * incremented after each successful page.
	 */
	int page;
	/**
	 * Total match count given to setOriCollectLists; in search mode it is the value carried by the
	 * trailing item added while more pages remain.
	 */
	private int totalCount;
	private long pendingId = -1;
	CoverManager coverManager;
	boolean coverLoading;
	String collectType;
	/**
	 * Copied from the last successful response; the last-item listener only requests another page
	 * while it is true.
	 */
	boolean hasMore = false;
	private boolean isSearch = false;

	@Override
	public String getFragmentName() {
		return "XiamiCollectListFragment";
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
		page = 1;
		hasMore = false;
		loading = false;
		needsReload = true;
		coverLoading = false;
		collectType = "hot";
		collectItems = new ArrayList<XiamiCollectListItemInfo>();
		// In search mode collects keeps the list passed to setOriCollectLists, so that call must
		// come before the view is created.
		if(!isSearch){
			collects = new ArrayList<Collect>();
		}
		adapter = null;
		loader = new ActivityHelper(this.getActivity(),messageHandler);
		coverManager = CoverManager.getInstance();
		initViews(view);
	}

	public void setKeyWord(String keyValue) {
		com.minelix.ams501.util.AppLog.d(this.tag,"setKeyWord = "+keyValue);
		this.keyWord = keyValue;
	}
	
	/**
	 * Builds a path-only cover request sized to collect_image_size. An invalid AlbumInfo is
	 * reported straight to onCoverFailed, so the failure still reaches messageHandler, which marks
	 * the item and clears coverLoading, and the chain moves on.
	 */
	public void loadAlbumCover(String path,boolean losslessFirst) {
		AlbumInfo ai = new AlbumInfo(path, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
    	final CoverInfo ci  = new CoverInfo(ai);
    	ci.setSize(this.getResources().getDimensionPixelSize(R.dimen.collect_image_size));
    	ci.setDownload(losslessFirst);
    	ci.setListener(coverListener);
    	coverListener.onAlbumRequested(ai);
    	com.minelix.ams501.util.AppLog.d(this.tag,"album ="+ai);
    	if(!ai.isValid()) {
    		com.minelix.ams501.util.AppLog.d(this.tag,"album invalid");
			coverListener.onCoverFailed(ci);
    	} else {
    		com.minelix.ams501.util.AppLog.d(this.tag,"album valid");
        	coverManager.requestCover(ci);
    	}
	}
	
	/**
	 * Rebuilds collectItems from the whole collects list on every call, creating each item with a
	 * null album image.
	 */
	protected void updateCollectList(final List<Collect> collects) {
		com.minelix.ams501.util.AppLog.d(this.tag,"updateCollectListUi");
		collectItems.clear();
		for(Collect c : collects) {
			collectItems.add(new XiamiCollectListItemInfo(c.getCollectName(),
					null,//albumimage
					c.getListId(),
					c.getPlayCount(),
					c.getDescription(),
					c.getTagArray(),
					c.getCollectLogo(),
					c.getUser_name(),
					null,
					c.getAuthorAvatar()));
		}
		// A trailing count item is added only when there is at least one collect. In search mode
		// it is added only while more pages remain and carries totalCount. Otherwise it is always
		// added and carries the number of real items, so 20 collects give an extra item holding
		// 20.
		if(!collectItems.isEmpty()) {
			if(isSearch){
				if(hasMore) collectItems.add(new XiamiCollectListItemInfo(totalCount));
			} else {
				collectItems.add(new XiamiCollectListItemInfo(collectItems.size()));
			}
		}
		// The adapter is created on the first call and reused after that; onViewCreated resets it
		// to null, so a new view gets a new adapter bound to its list view.
		if(adapter == null) {
			adapter = new CollectListAdapter(this.getActivity(),collectItems);
			adapter.SetTextColor(R.color.yellow);
			adapter.setOnButtonClickListener(adapterListener);
			adapter.setDefaultCoverDrawable(getDefaultCover());
			collectListView.setAdapter(adapter);
		} else {
			adapter.refresh(collectItems);
		}
		// Posted to messageHandler, so the cover search runs on the handler's thread after this
		// update returns.
		messageHandler.post(new Runnable(){
			@Override
			public void run()
			{
				loadNextCover();
			}
		});
	}

	/**
	 * Adapter variant whose bottom text is always empty.
	 */
	class CollectListAdapter extends XiamiCollectListAdapter {
		public CollectListAdapter(Context context, List<? extends XiamiCollectListItemInfo> collects)
		{
			super(context, collects);
		}
		
		@Override
		public String getBottomText(int position) {
			return "";
		}

	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xiami_collect_list;
	}

	protected void initViews(View view) {
		emptyView = view.findViewById(R.id.list_empty_view);
		errorView = view.findViewById(R.id.list_error_view);
		pullListView = (PullToRefreshListView)view.findViewById(R.id.list_pullList);
		// A pull starts again from page 1 with an empty collects list, but only when no request is
		// pending. If one is pending, the load call below returns at once and the pull indicator
		// waits for that request's onRefreshComplete.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = CommonUtils.getDateTimeString();
				
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				if (!loading) {
					collects.clear();
					page = 1;
				}
				if(isSearch){
					loadSearchCollects();
				}else{
					loadCollects();
				}
			}
		});
		// Reaching the last row asks for the next page only while hasMore is true; otherwise a
		// no-more-content toast is shown.
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible(){
				com.minelix.ams501.util.AppLog.d(tag,"mCurrentPage=" + page+",mHasMore="+hasMore);
				if(isSearch){
					if (hasMore) {
						loadSearchCollects();
					}
				} else {
					if (hasMore) {
						loadCollects();
					}
				}
				if(!hasMore){
					showToast(getActivity().getString(R.string.no_more_content));
				}
			}
		});
		collectListView = pullListView.getRefreshableView();
		collectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list view's first position is the pull-to-refresh header
				int index = position - 1;
				com.minelix.ams501.util.AppLog.d(tag, "list_album position = " + index);
				// Clicks on rows at or past collectItems.size() are ignored; a valid row opens a
				// track list for that collect's id and name.
				if (index < collectItems.size()) {
					XiamiTrackListFragment trackList = new XiamiTrackListFragment();
					trackList.setTrackType(XiamiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderList);
					com.minelix.ams501.util.AppLog.d(tag,"listId = "+ collectItems.get(index).id);
					trackList.setListId(collectItems.get(index).id);
					trackList.setTitleText(collectItems.get(index).name);
					getMainController().pushFragment(trackList);
				}
			}
		});
	}

	/**
	 * Chooses which load method refresh, pull, scroll and resume use. It also decides whether
	 * onViewCreated keeps collects and how the trailing item is built.
	 */
	public void setSearchMode(boolean isSearch) {
		this.isSearch = isSearch;
	}

	/**
	 * Sort type sent as the type parameter of search requests; onViewCreated resets it to hot.
	 */
	public void setCollectType(String tempType) {
		this.collectType = tempType;
	}

	/**
	 * Takes the first collects of a search and the total number of matches.
	 */
	public void setOriCollectLists(List<Collect> collects, int totalCount) {
		// Keeps the caller's list by reference: later pages are appended to this same list, and
		// refresh or a pull clears it.
		this.collects = collects;
		this.totalCount = totalCount;
	}

	/**
	 * Drops the current results and invalidates any pending request through requestId. Page 1 then
	 * loads at once through onResume, or on the next resume if paused; onResume still loads only
	 * while the fragment is visible.
	 */
	public void refresh() {
		page = 1;
		collects.clear();
		requestId++;
		loading = false;
		if (paused) {
			needsReload = true;
		} else {
			needsReload = true;
			this.onResume();
		}
	}
	
	/**
	 * Forwards CoverManager results to messageHandler as message 1 (downloaded) or 2 (failed), so
	 * items and the adapter are changed on the handler's thread.
	 */
	CollectCoverCallback coverListener = new CollectCoverCallback();
	class CollectCoverCallback implements CoverListener {

		public void onAlbumRequested(AlbumInfo ui) {

		}

		public void onCoverDownloaded(CoverInfo cover) {
			com.minelix.ams501.util.AppLog.d(tag,String.format("onCoverDownloaded"));
			Message msg = new Message();
	        msg.what = 1;
	        msg.obj = cover;
	        messageHandler.sendMessage(msg);
		}

		public void onCoverStart(CoverInfo cover) {

		}

		public void onCoverFailed(CoverInfo cover) {
			Message msg = new Message();
	        msg.what = 2;
	        msg.obj = cover;
	        messageHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Starts one cover download unless one is pending or the fragment is paused. It scans visible
	 * rows for an item with a coverUrl, no image and no earlier failure, then, if none is found,
	 * does the same for author avatars. List positions are shifted by one for the header: with
	 * first visible position 0 and last 5, the scan skips -1 and checks items 0 to 4. If nothing
	 * is found, coverLoading is cleared and the chain stops until the next update, resume or
	 * adapter callback.
	 */
	void loadNextCover() {
		if(coverLoading) return;
		if(paused) return;
		coverLoading = true;
		String path = null;
		boolean losslessFirst = true;
		if(this.collectListView != null){
			for(int i = collectListView.getFirstVisiblePosition()-1;i<=collectListView.getLastVisiblePosition()-1;i++) {
				if(i < 0 ) continue;
				if(i >= collectItems.size()) break;
				if(collectItems.get(i).getCoverImage() != null || collectItems.get(i).coverUrl == null || collectItems.get(i).isCoverNotFound) continue; 
				path = collectItems.get(i).coverUrl;
				break;
			}
		}
		if(path == null && this.collectListView != null) {
			for(int i = collectListView.getFirstVisiblePosition()-1;i<=collectListView.getLastVisiblePosition()-1;i++) {
				if(i < 0 ) continue;
				if(i >= collectItems.size()) break;
				if(collectItems.get(i).getCoverAvatarImage() != null || collectItems.get(i).coverAvatarUrl == null || collectItems.get(i).isCoverAvatarNotFound) continue; 
				path = collectItems.get(i).coverAvatarUrl;
				break;
			}
		}
		
		if(path != null) {
			loadAlbumCover(path, losslessFirst);
		} else {
			coverLoading = false;
		}
	}
	
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment. Messages do
	 * nothing once the view is destroyed. A bitmap is applied to every item whose cover or avatar
	 * URL equals the request path, so items with the same URL share one download. A failure marks
	 * those items so loadNextCover skips them. Both cases clear coverLoading and continue the
	 * chain.
	 */
	private Handler messageHandler = new Handler()
    {
     	@Override
        public void handleMessage(Message msg)
     	{
     		if(viewDestroyed) return;
    		Bitmap bmp;
    		switch(msg.what)
    		{
                case 1:        //歌曲封面
                    CoverInfo ci = (CoverInfo)msg.obj;
                    bmp = ci.getBitmaps()[0];
                    coverLoading = false;
                    if(bmp != null && getActivity() != null){
                    	for(XiamiCollectListItemInfo track: collectItems) {
                    		if(ci.getPath().equals(track.coverUrl)) {
                                track.setCoverImage(new BitmapDrawable(
                                		getActivity().getResources(), bmp));
                                adapter.notifyDataSetChanged();
                    		}
                    	}
                    	for(XiamiCollectListItemInfo track: collectItems) {
                    		if(ci.getPath().equals(track.coverAvatarUrl)) {
                                track.setCoverAvatarImage(new BitmapDrawable(
                                		getActivity().getResources(), bmp));
                                adapter.notifyDataSetChanged();
                    		}
                    	}
                    }
                    // Without an activity the chain stops here, and loadNextCover is not called.
                    if(getActivity() == null){
                    	return;
                    }
                    break;
                case 2:  //获取封面失败
                	coverLoading = false;
                    CoverInfo ci2 = (CoverInfo)msg.obj;
                    for(XiamiCollectListItemInfo track: collectItems) {
                		if(ci2.getPath().equals(track.coverUrl)) {
                			track.isCoverNotFound = true;
                		}
                	}
                	for(XiamiCollectListItemInfo track: collectItems) {
                		if(ci2.getPath().equals(track.coverAvatarUrl)) {
                			track.isCoverAvatarNotFound = true;
                		}
                	}
                    break;

                // Other message codes end without continuing the cover chain.
                default:
                    return;
    		}
    		loadNextCover();
     	}
    };
    
    /**
     * Only onCoverDrawableNull acts: it restarts the cover chain, which returns at once if a cover
     * request is already pending.
     */
    XiamiCollectListAdapter.OnButtonClickListener adapterListener = new XiamiCollectListAdapter.OnButtonClickListener() {
		public void onClickPlayAll(int position) {
		}

		public void onCoverDrawableNull(int position) {
			loadNextCover();
		}

		public void onClickEdit(int position) {
		}

		public void onClickAdd(int position) {
		}
	};
	
    Drawable getDefaultCover() {
    	return this.getResources().getDrawable(R.drawable.icon_music);
    }

	/**
	 * Requests one page of search results for keyWord, page and collectType. Both callbacks ignore
	 * answers that come after the view is destroyed or after refresh changed requestId. In that
	 * case loading stays true until refresh or a new view resets it.
	 */
	public void loadSearchCollects() {
		com.minelix.ams501.util.AppLog.d(tag, "loadCollectsFromSearch");
		if(loading) return;
		loading = true;
		final int id = requestId;
		HashMap<String, Object>  params = new HashMap<String, Object>();
		params.put("key", keyWord);
		params.put("page", page);// 当前页数
		params.put("type", collectType);
		XiamiCommonRequest.getSearchCollects(params, new IXiamiDataCallback<CollectList>() {
			// collectItems is emptied and errorView shown, but collects and page are kept. The
			// next pull or scroll asks for the same page, and a later success shows the earlier
			// pages again with the new one.
			public void onError(int errorCode, final String message) {
				com.minelix.ams501.util.AppLog.d(tag, "errorCode=" + errorCode + ",message=" + message);
				if(isViewDestroyed() || id != requestId) return;
				loading = false;
				collectListView.setEmptyView(errorView);
				updateCollectList(new ArrayList<Collect>());
				pullListView.onRefreshComplete();
			}
			public void onSuccess(final CollectList collectList) {
				com.minelix.ams501.util.AppLog.d(tag, "collectList=" + collectList);
				if(isViewDestroyed() || id != requestId) return;
				// Page 1 replaces collects, later pages are appended, and the whole list is rebuilt
				// from it. page advances only on success, so after an error the same page number is
				// requested again.
				if(page == 1) collects.clear();
				collects.addAll(collectList.getCollects());

				hasMore = collectList.isMore();
				collectListView.setEmptyView(emptyView);
				updateCollectList(collects);

				page ++;
				loading = false;
				pullListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Same flow as loadSearchCollects for recommended collects, sending only page. It never clears
	 * collects on page 1 itself; refresh and the pull listener do that before page 1 is requested.
	 */
	public void loadCollects() {
		if(loading) return;
		loading = true;
		final int id = requestId;
		HashMap<String, Object>  params = new HashMap<String, Object>();
		params.put("page", page);// 当前页数
		XiamiCommonRequest.getCollectRecommend(params, new IXiamiDataCallback<CollectList>() {
			public void onError(int errorCode, final String message) {
				com.minelix.ams501.util.AppLog.d(tag, "errorCode=" + errorCode + ",message=" + message);
				if(isViewDestroyed() || id != requestId) return;
				loading = false;
				collectListView.setEmptyView(errorView);
				updateCollectList(new ArrayList<Collect>());
				pullListView.onRefreshComplete();
			}
			public void onSuccess(final CollectList collectList) {
				com.minelix.ams501.util.AppLog.d(tag, "collectList=" + collectList);
				if(isViewDestroyed() || id != requestId) return;
				collects.addAll(collectList.getCollects());

				collectListView.setEmptyView(emptyView);
				updateCollectList(collects);
				
				page ++;
				hasMore = collectList.isMore();
				loading = false;
				pullListView.onRefreshComplete();
			}
		});
	}

	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Does nothing while the fragment is not visible, so needsReload stays set and paused is not
	 * cleared. A visible resume runs a pending load and shows the title bar's back button only
	 * outside search mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!isFragmentVisible()) return;
		if (needsReload) {
			needsReload = false;
			if(isSearch){
				loadSearchCollects();
			} else {
				loadCollects();
			}
		}
		if(getTitleBarFragment() != null && !isSearch){
			getTitleBarFragment().setBackVisible(true);
		}
		if(getBottomBarFragment() != null){
			getBottomBarFragment().setBottomBarVisible(true);
		}
		// Cleared before loadNextCover, which returns while paused is set.
		paused = false;
		loadNextCover();
	}

}
