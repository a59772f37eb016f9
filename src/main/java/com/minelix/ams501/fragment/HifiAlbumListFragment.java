/*
 * Lists the albums of a category that HifiApi returns in pages of 100, leaves some out by name,
 * and loads cover art one item at a time for the rows on screen. loadAlbums appends each page to
 * albumItems and has updateList rebuild the adapter's items from the whole list; while more pages
 * remain, each successful page starts the next request at once. Cover loading is a chain:
 * loadVisibleCovers picks the first visible item lacking a cover and asks CoverManager for it, and
 * CoverDownloadListener posts the result to coverHandler, which updates the item and calls
 * loadVisibleCovers again. The flags isRequesting, isLoading and isPaused stop a second page or
 * cover request from starting while one runs, and halt the chain while paused.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.TrackItem2;
import app.tracklist.TrackListAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.AlbumList;
import com.minelix.ams501.hifi.data.AlbumListItem;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;

import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500.cover.CoverListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HifiAlbumListFragment extends BaseSupportFragment{

    /**
     * True while the server total exceeds the albums fetched so far; it is set only after a page
     * arrives, so it stays false until the first success.
     */
    public boolean hasMore = false;
    public long categoryId;
    /**
     * Sent as the "type" request parameter; setListType must change it before loading starts to
     * take effect.
     */
    public int listType = 3;
    public String searchKeyword;
    public boolean isSearchMode = false;
    public boolean showTitleBar = false;
    public boolean hasKeyword = false;
    public String titleText;

    /**
     * Read only in search mode, as the count carried by the trailing item.
     */
    public int itemCount;
    public LinearLayout subTitleBar;

    public ListView listView;
    public PullToRefreshListView pullToRefreshList;
    public List<TrackItem2> items;
    public TrackListAdapter adapter;

    //数据列表，保存所有数据
    public List<AlbumListItem> albumItems;

    public boolean isLoading;
    public View emptyView;
    public View busyView;
    public CoverManager coverManager;

    /**
     * While set, loadVisibleCovers starts nothing, so the cover chain stops once the request in
     * flight returns.
     */
    public boolean isPaused;

    /**
     * Index of the next page to request; startitem is currentPage * 100. onViewCreated resets it
     * to 0, and so does a refresh made while no request is running.
     */
    public int currentPage;
    public boolean isRequesting;
    /**
     * Lets onResume start loading only once per created view instead of on every resume.
     */
    public boolean needsInitialLoad;
    /**
     * Receives CoverManager results as messages (what 1 means downloaded, 2 means failed) and
     * touches the list and adapter only from this handler. Results that arrive after the view is
     * destroyed are dropped.
     */
    public Handler coverHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(HifiAlbumListFragment.this.viewDestroyed){
                return;
            }
            switch (msg.what) {
                case 1: {
                    CoverInfo coverInfo = (CoverInfo)msg.obj;
                    Bitmap bm = coverInfo.getBitmaps()[0];
                    isLoading = false;
                    // A null bitmap ends the chain here with isLoading cleared; the item gets no
                    // cover and is not marked checked, so a later trigger such as onCoverMissing
                    // or onResume can pick it again.
                    if(null == bm){
                        return;
                    }
                    if(getActivity() == null){
                        return;
                    }

                    // Every item whose cover URL in extraInfo matches the path gets the bitmap, so
                    // one download fills all rows that share a URL.
                    for(TrackItem2 item:items){

                        if ((coverInfo.getPath().equals(item.extraInfo))) {
                            item.setCover(new BitmapDrawable(getActivity().getResources(), bm));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    if(getActivity() == null){
                        return;
                    }
                    loadVisibleCovers();
                    break;
                }

                case 2: {
                    CoverInfo coverInfo = (CoverInfo)msg.obj;
                    isLoading = false;
                    for(TrackItem2 item:items){
                        if ((coverInfo.getPath().equals(item.extraInfo))) {
                            // A checked item is skipped by loadVisibleCovers, so a failing cover
                            // is not requested again and the chain moves on to the next visible
                            // item.
                            item.checked = true;
                        }
                    }
                    loadVisibleCovers();
                    break;
                }
            }
        }
    };

    /**
     * Only posts messages, so list and adapter updates happen in coverHandler whichever thread
     * reports the result. requestCover also calls onCoverFailed itself for invalid album info,
     * which takes the same path.
     */
    public class CoverDownloadListener implements CoverListener{

        @Override
        public void onCoverStart(CoverInfo coverInfo) {

        }

        @Override
        public void onCoverFailed(CoverInfo coverInfo) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = coverInfo;

            coverHandler.sendMessage(msg);
        }

        @Override
        public void onAlbumRequested(AlbumInfo albumInfo) {
        }

        @Override
        public void onCoverDownloaded(CoverInfo coverInfo) {
            AppLog.debug("HifiAlbumListFragment", String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = coverInfo;

            coverHandler.sendMessage(msg);
        }
    }

    public TrackListAdapter.ActionListener itemListener = new TrackListAdapter.ActionListener() {
        @Override
        public void onEdit(int position) {

        }

        @Override
        public void onPlayAll(int position) {

        }

        // loadVisibleCovers returns at once while a cover request is running, so repeated reports
        // from the adapter start at most one request.
        @Override
        public void onCoverMissing(int position) {
            loadVisibleCovers();
        }
    };

    public CoverDownloadListener coverDownloadListener = new CoverDownloadListener();
    public class AlbumAdapter extends TrackListAdapter {

        public AlbumAdapter(Context context, List<? extends TrackItem2> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }

    }

    /**
     * Builds a path-only cover request sized to collect_image_size, with host passed to
     * setDownload; the result comes back only through coverDownloadListener.
     */
    public void requestCover(String path, boolean host) {
        final int dimension = getResources().getDimensionPixelSize(R.dimen.collect_image_size);

        AlbumInfo albumInfo = new AlbumInfo(path,AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(albumInfo);
        coverInfo.setSize(dimension);
        coverInfo.setDownload(host);
        coverInfo.setListener(coverDownloadListener);
        coverDownloadListener.onAlbumRequested(albumInfo);
        AppLog.debug("HifiAlbumListFragment", "AlbumListItem =" + albumInfo);
        // Invalid album info is reported as failed right away, so the handler marks the item
        // checked and moves on to the next one.
        if (!albumInfo.isValid()) {
            AppLog.debug("HifiAlbumListFragment", "AlbumListItem invalid");
            coverDownloadListener.onCoverFailed(coverInfo);
            return;
        } else {
            AppLog.debug("HifiAlbumListFragment", "AlbumListItem valid");
            coverManager.requestCover(coverInfo);
        }
    }

    public Drawable getDefaultCover() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Requests one page of 100 albums starting at currentPage * 100 and returns at once while a
     * request is still running.
     */
    public void loadAlbums() {

        if (isRequesting) {
            return;
        }
        isRequesting = true;

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", categoryId);
        params.put("startitem", currentPage * 100);
        params.put("maxitems", 100);
        params.put("type", listType);

        ResultCallback<AlbumList> resultCallback = new ResultCallback<AlbumList>() {
            @Override
            public void onSuccess(AlbumList albumList) {
                AppLog.debug("HifiAlbumListFragment", "albumList=" + albumList);
                if(isViewDestroyed()){
                    return;
                }
                // albumItems holds every album fetched since the last reset, and updateList
                // rebuilds the visible items from all of it.
                albumItems.addAll(albumList.getAlbum());
                listView.setEmptyView(emptyView);
                updateList(albumItems);
                // Uses currentPage before the increment. Example: with a total of 250 and pages of
                // 100, 100 and 50, the checks are 100 >= 250, 200 >= 250, then 200 + 50 >= 250, so
                // hasMore turns false after the third page.
                hasMore = !(((currentPage * 100 + albumList.getAlbum().size()) >= albumList
                        .getTotal()));
                currentPage++;
                // Cleared before the chained call below, which would otherwise return at once on
                // its own isRequesting check.
                isRequesting = false;
                pullToRefreshList.onRefreshComplete();
                if (hasMore) {
                    // Auto fetches next page.
                    loadAlbums();
                }
                // The busy indicator is hidden after a page arrives or a request fails.
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                AppLog.debug("HifiAlbumListFragment", "errorCode=" + errorCode + ",message=" + errorMessage);
                if(isViewDestroyed()){
                    return;
                }
                isRequesting = false;
                pullToRefreshList.onRefreshComplete();
                if(isViewDestroyed()){
                    return;
                }
                // currentPage has not advanced, so a later pull to refresh or last-item request
                // asks for the list again instead of retrying here at once.
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
            }
        };

        HifiApi.getAlbumList(params, resultCallback);
    }

    public void loadSearchResults() {
        AppLog.debug("HifiAlbumListFragment", "loadAlbumsFromSearch");

    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setKeyword(String keywordText) {
        this.searchKeyword = keywordText;
    }

    public void setHasKeyword(boolean hasKeyword) {
        this.hasKeyword = hasKeyword;
    }

    /**
     * Scans the visible rows for the first item that has no cover, has a non-null extraInfo and is
     * not checked, then requests that URL. If no item qualifies, isLoading is cleared and the
     * chain ends until the next trigger.
     */
    public void loadVisibleCovers() {
        if (isLoading){
            return;
        }
        if(isPaused){
            return;
        }        
        isLoading = true;
        String uri = null;

        if(listView != null){
            // List positions run one ahead of items, the same offset onItemClick removes with
            // position - 1, so rows 1 to 5 map to items 0 to 4; indexes that fall below 0 or past
            // the end are skipped.
            for(int i=listView.getFirstVisiblePosition() - 1;i<=listView.getLastVisiblePosition() - 1;i++){
                if(i < 0){
                    continue;
                }
                if(i >= items.size()){
                    continue;
                }
                if(null != items.get(i).getCover()){
                    continue;
                }
                if(items.get(i).extraInfo == null){
                    continue;
                }
                if(items.get(i).checked == true){
                    continue;
                }
                uri = items.get(i).extraInfo ;
                break;
            }
        }

        if(uri != null){
            requestCover(uri, true);
        }else{
            isLoading = false;
        }
    }


    /**
     * Rebuilds this.items from scratch, so it needs the full accumulated album list rather than
     * only the newest page.
     */
    public void updateList(List<AlbumListItem> items) {

        AppLog.debug("HifiAlbumListFragment", "updateAlbumListUi");
        this.items.clear();
        boolean needFilter;
        // Albums whose name mentions DTS or 24bit are left out
        for (AlbumListItem item:items) {
            needFilter = false;
            String name = item.getName();
            // String.matches must match the whole name, hence the ".*" on both sides. The check is
            // case sensitive apart from the b in bit, so names with "dts" or "24BIT" stay in the
            // list.
            if ((name != null) && name.matches(".*(DTS).*")) {
                needFilter = true;
            }
            if (name != null && name.matches(".*(24[bB]it).*")){
                needFilter = true;
            }
            if (!needFilter){
                // The small image URL, after MusicUrls.appendSuffix150, is stored in extraInfo,
                // which the cover chain uses as its lookup key.
                this.items.add(new TrackItem2(item.getName(), null, item
                        .getId(),item.getArtist(),item.getKwid(),item.getCnName(),
                        MusicUrls.appendSuffix150(item.getSmallimg())));
            }

        }

        // Trailing item carrying the item count
        if(!this.items.isEmpty()){
            // In search mode the item carries itemCount and is added only when no pages remain;
            // when called from loadAlbums, hasMore still holds its value from before that page.
            // Otherwise it carries the number of kept albums, so 3 kept albums get a fourth item
            // built with 3.
            if(isSearchMode){
                AppLog.debug("HifiAlbumListFragment", "hasMore = " + hasMore);
                if(!hasMore){
                    this.items.add(new TrackItem2(itemCount));
                }

            }else{
                this.items.add(new TrackItem2(this.items.size()));
            }
        }

        // onViewCreated sets adapter to null, so it is built once per view; later calls hand it
        // the rebuilt list.
        if(this.adapter == null){
            this.adapter = new AlbumAdapter(getActivity(), this.items);
            adapter.setTextColorRes(R.color.yellow);
            this.adapter.setListener(itemListener);
            this.adapter.setDefaultCover(getDefaultCover());
            listView.setAdapter(adapter);

        }else{
            this.adapter.setItems(this.items);
        }

        // Posted so that cover loading runs on a later turn of coverHandler's queue instead of
        // inside updateList.
        coverHandler.post(new Runnable (){
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }

    @Override
	public String getFragmentName() {
		return "HifiAlbumListFragment";
	}

    @Override
	public int getLayoutId() {
		return R.layout.fragment_xiami_album_list;
	}


    /**
     * Resets paging and loading state each time the view is created, so loading starts again from
     * the first page; in search mode albumItems is left as it is.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        currentPage = 0;
        hasMore = false;
        isRequesting = false;
        needsInitialLoad = true;
        isLoading = false;
        items = new ArrayList<TrackItem2>();
        if(!isSearchMode){
            albumItems = new ArrayList<AlbumListItem>();
        }

        adapter = null;

        new ToastHelper(getActivity(), coverHandler);
        this.coverManager = CoverManager.getInstance();
        initViews(view);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if(isViewDestroyed()){
            return;
        }
      
        // Only the first resume after view creation starts loading; later resumes just restore the
        // bars and restart the cover chain.
        if(needsInitialLoad){
            needsInitialLoad = false;
            if (isSearchMode) {
                loadSearchResults();
            } else {
                loadAlbums();
            }
        }
        
        if(getTitleBarFragment() != null){
            // The shared title bar is shown only outside search mode when this fragment has no sub
            // title bar of its own, and it takes searchKeyword as its title when hasKeyword is
            // set; in every other case it is hidden.
            if (!isSearchMode && !showTitleBar) {
                if (hasKeyword) {
                    getTitleBarFragment().setTitleAndIcon(searchKeyword, 0);
                }
                getTitleBarFragment().setParentVisible(true);
            } else {
                getTitleBarFragment().setParentVisible(false);
            }       	
        }

        if(getBottomBarFragment() != null){
        	getBottomBarFragment().setBottomBarVisible(true);
        }
        
        // Cleared before loadVisibleCovers, which returns at once while isPaused is set.
        isPaused = false;
        loadVisibleCovers();
    }

    public void initViews(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        view.findViewById(R.id.list_error_view);
        subTitleBar = (LinearLayout)view.findViewById(R.id.sub_title_bar);
        if (showTitleBar) {
            subTitleBar.setVisibility(View.VISIBLE);

            ImageButton btnBack = (ImageButton)view.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getMainController().popFragment();
                }
            });

            TextView textTitle = (TextView)view.findViewById(R.id.text_title);
            textTitle.setText(titleText);
        }
        

        pullToRefreshList = (PullToRefreshListView) view
                .findViewById(R.id.list_pullList);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                final String lastUpdatedWithDateTime = CommonUtils
                        .getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        lastUpdatedWithDateTime);
                // A refresh during a running request keeps albumItems and currentPage, and the
                // loadAlbums call below then returns at once because isRequesting is still set.
                if (!isRequesting) {
                    albumItems.clear();
                    currentPage = 0;
                }

                if (isSearchMode) {
                    loadSearchResults();
                } else {
                    loadAlbums();
                }
            }
        });

        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {

                // do work to pull more data for you adapter
                AppLog.debug("HifiAlbumListFragment", "mCurrentPage=" + currentPage + ",mHasMore=" + hasMore);
                if (isSearchMode) {
                    if (hasMore) {
                        // Auto fetches next page.
                        loadSearchResults();
                    }
                } else {
                    if (hasMore) {
                        // Auto fetches next page.
                        loadAlbums();
                    }
                }

                // hasMore is false until a page arrives, so reaching the end before the first page
                // loads also shows the no-more-content toast.
                if (!hasMore) {
                    showToast(getActivity().getString(
                            R.string.no_more_content));
                }
            }
        });

        listView = pullToRefreshList.getRefreshableView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The track list gets the item's durationMs as its album id and the item's name as
                // its source name; the title and title bar are passed on only when this fragment
                // shows its own sub title bar.
                int pos = position - 1;
                AppLog.debug("HifiAlbumListFragment", "list_album position = " + pos);

                if (pos < items.size()) {
                    HifiTrackListFragment fragment = new HifiTrackListFragment();
                    fragment.setTrackType(HifiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderAlbum);
                    AppLog.debug("HifiAlbumListFragment", "albumId = " + items.get(pos).durationMs);
                    if (showTitleBar) {
                        fragment.setTitle(items.get(pos).name);
                        fragment.setShowTitleBar(true);
                    }
                    fragment.setSourceName(items.get(pos).name);
                    fragment.setAlbumId(items.get(pos).durationMs);

                    getMainController().pushFragment(fragment);
                }
            }

        });
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyView = view.findViewById(R.id.img_busy);
        // The animation keeps running until the first page arrives or a request fails.
        busyView.startAnimation(anim);
        busyView.setVisibility(View.VISIBLE);
    }

  
}
