/*
 * Shows a paged, pull-to-refresh list of albums, fetched either by category and tag or by a search
 * keyword through CommonRequest, and loads their cover images one at a time. Each page of results
 * is appended to albums, and updateAlbumList then rebuilds every list item from that list. Cover
 * loading is a chain: loadVisibleCovers picks one visible item that still needs a cover,
 * loadAlbumCover asks CoverManager for it, and CoverCallback sends the result to handler, which
 * stores it and calls loadVisibleCovers again. The flags requesting, coverLoading, paused,
 * userHidden and destroyed gate these paths so that only one list request and one cover request
 * run at a time.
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
import android.widget.ListView;

import com.minelix.ams501.adapter.XmCoverListAdapter;
import com.minelix.ams501.adapter.XmCoverListItemInfo;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;

import com.minelix.library.util.ActivityHelper;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmAlbumListFragment extends BaseSupportFragment {

    /**
     * currentPage is the next page to request and starts at 1; pageOffset is only reset to 0 on
     * refresh.
     */
    public int currentPage, pageOffset;
    public int totalPages;
    /**
     * Set while a list or search request is in flight; while it is set, loadAlbumList and
     * searchAlbums return at once.
     */
    public boolean requesting;
    public boolean firstLoad;
    /**
     * Stays -1 unless setCategoryId is called before the list loads.
     */
    public long categoryId = -1;
    public List<Album> albums;
    public boolean destroyed;
    /**
     * Counts consecutive failed requests; it is reset on success and after the third failure.
     */
    public int retryCount = 0;
    public long requestStartTime = 0;
    public String tagName;

    public PullToRefreshListView pullList;
    public View emptyView, errorView;
    public View loadingView;

    public ListView listView;

    public XmCoverListAdapter adapter;
    public List<XmCoverListItemInfo> albumItems;

    /**
     * coverLoading is set while one cover request is outstanding, so that at most one runs at a
     * time; paused is set between onPause and onResume.
     */
    public boolean coverLoading, paused;
    /**
     * Set by setEmbedded; when true, onResume does not start the first load or touch the title
     * bar.
     */
    public boolean userHidden;
    public CoverManager coverManager;

    //检索
    public boolean searching = false;
    public String searchKeyword;

    /**
     * Handles cover results on the handler's thread: what 1 is a downloaded cover and what 2 is a
     * failed one, as sent by CoverCallback.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onDestroy sets this flag, so messages still queued after destruction are dropped.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1:
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    Bitmap bitmap = coverInfo.getBitmaps()[0];
                    // Cleared before anything else so that the next loadVisibleCovers call is not
                    // blocked; a null bitmap ends the chain here without starting another load.
                    coverLoading = false;
                    if (bitmap == null) {
                        break;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // Several items can share one cover URL, so every matching item gets the
                    // bitmap, not just the first.
                    for (XmCoverListItemInfo item : albumItems) {
                        if (coverInfo.getKey().equals(item.coverUrl)) {
                            item.setCoverImage(new BitmapDrawable(getActivity()
                                    .getResources(), bitmap));
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if (getActivity() == null) {
                        return;
                    }

                    // Continues the chain by requesting the next visible cover that is still
                    // missing.
                    loadVisibleCovers();
                    break;
                case 2:
                    coverLoading = false;
                    coverInfo = (CoverInfo) msg.obj;
                    for (XmCoverListItemInfo item : albumItems) {
                        if (coverInfo.getKey().equals(item.coverUrl)) {
                            // Marks the item so that loadVisibleCovers skips it instead of asking
                            // for the same cover again.
                            item.isCoverNotFound = true;
                        }
                    }
                    loadVisibleCovers();
                    break;
            }

        }
    };


    public XmCoverListAdapter.OnButtonClickListener adapterListener = new XmCoverListAdapter.OnButtonClickListener() {
        @Override
        public void onClickPlayAll(int position) {

        }

        @Override
        public void onClickEdit(int position) {
        }

        @Override
        public void onClickAdd(int position) {
        }

        @Override
        public void onCoverDrawableNull(int position) {
            // The adapter reports an item shown without a cover, which restarts the cover chain.
            loadVisibleCovers();
        }
    };

    /**
     * Receives CoverManager events and turns downloads and failures into handler messages, so that
     * item and adapter updates run on the handler's thread.
     */
    public class CoverCallback implements CoverListener {

        @Override
        public void onCoverStart(CoverInfo info) {

        }

        @Override
        public void onCoverFailed(CoverInfo info) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = info;
            // onDestroy sets handler to null, so results that arrive after destruction are dropped
            // here.
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onAlbumRequested(AlbumInfo info) {

        }

        @Override
        public void onCoverDownloaded(CoverInfo info) {
            AppLog.d(getFragmentName(), String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = info;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    public CoverCallback coverCallback = new CoverCallback();

    /**
     * Requests one cover keyed by its URL; loadVisibleCovers always passes true for onlyCache, and
     * that value goes to setDownload as it is.
     */
    public void loadAlbumCover(String key, boolean onlyCache) {

        CoverInfo coverInfo;
        AlbumInfo albumInfo;

        albumInfo = new AlbumInfo(key, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        coverInfo = new CoverInfo(albumInfo);

        // Asks for a cover sized to the cover_image_size dimension, converted to pixels.
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(onlyCache);
        coverInfo.setListener(coverCallback);
        coverCallback.onAlbumRequested(albumInfo);
        AppLog.d(getFragmentName(), "album =" + albumInfo);
        if (albumInfo.isValid()) {
            AppLog.d(getFragmentName(), "album valid");
            coverManager.requestCover(coverInfo);
        } else {
            AppLog.d(getFragmentName(), "album invalid");
            // An invalid album never reaches CoverManager; it fails at once, so the item is marked
            // not found and the chain moves on.
            coverCallback.onCoverFailed(coverInfo);
        }
    }

    /**
     * Default cover that the adapter shows for items whose image is not loaded yet.
     */
    public Drawable getPlaceholderDrawable() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Fetches page currentPage of the albums for a category and tag, and appends the results to
     * albums.
     */
    public void loadAlbumList(long categoryId, String tagName) {

        if (requesting) {
            return;
        }

        requesting = true;
        requestStartTime = System.currentTimeMillis();
        // The short HTTP config applies only to this request; both callbacks restore the default
        // config before they check the view.
        CommonRequest.getInstanse().setHttpConfig(appContext.getXmShortConfig());

        AppLog.d(getFragmentName(), "getAlbumList start");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category_id", "" + categoryId);
        // Concatenation turns a null tagName into the text "null" in the request.
        map.put("tag_name", "" + tagName);
        map.put("calc_dimension", "" + 1);
        map.put("page", "" + currentPage);
        CommonRequest.getAlbumList(map, new IDataCallBack<AlbumList>() {

            @Override
            public void onSuccess(AlbumList object) {
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()) {
                    return;
                }
                AppLog.d(getFragmentName(), "getAlbums ok,object=" + object);
                AppLog.d(getFragmentName(), "getAlbums t=" + (System.currentTimeMillis() - requestStartTime));
                if (object != null) {
                    // totalPages drives onLastItemVisible: for example, with totalPages 3, loading
                    // page 3 sets currentPage to 4, and the next scroll to the end shows the
                    // no-more-content toast.
                    totalPages = object.getTotalPage();
                }
                if (object != null && object.getAlbums() != null) {
                    AppLog.d(getFragmentName(), "getAlbums ok,object.getAlbums()=" + object.getAlbums());

                    albums.addAll(object.getAlbums());
                    listView.setEmptyView(emptyView);
                    updateAlbumList(albums);
                    // The next page is taken from the page the server reports, not from a local
                    // counter.
                    currentPage = object.getCurrentPage() + 1;
                }
                requesting = false;
                retryCount = 0;
                // Ends the pull-to-refresh spinner whether or not the response held any albums.
                pullList.onRefreshComplete();
            }

            @Override
            public void onError(int code, String message) {
                AppLog.d(getFragmentName(), "getAlbums error,code=" + code + ",message=" + message);
                AppLog.d(getFragmentName(), "getAlbums t=" + (System.currentTimeMillis() - requestStartTime));
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()) {
                    return;
                }
                requesting = false;
                retryCount++;
                if (retryCount < 3) {
                    // A retry reuses the fields categoryId and tagName, not this call's arguments;
                    // requesting was cleared just above, so the retry is not blocked. With a limit
                    // of 3, there are three attempts in all before the error view shows.
                    loadAlbumList(XmAlbumListFragment.this.categoryId, XmAlbumListFragment.this.tagName);
                } else {
                    retryCount = 0;
                    //出现错误页面
                    listView.setEmptyView(errorView);
                    // An empty list with errorView set as the empty view shows the error page
                    // instead of stale items.
                    updateAlbumList(new ArrayList<Album>());
                }

                pullList.onRefreshComplete();
            }

        });
    }

    /**
     * Same paging and retry scheme as loadAlbumList, but it searches by searchKeyword and counts
     * pages locally.
     */
    public void searchAlbums() {
        if (requesting) {
            return;
        }

        requesting = true;
        CommonRequest.getInstanse().setHttpConfig(appContext.getXmShortConfig());

        Map<String, String> map = new HashMap<String, String>();
        map.put("page", "" + currentPage);
        map.put("q", searchKeyword);

        CommonRequest.getSearchedAlbums(map, new IDataCallBack<SearchAlbumList>() {

            @Override
            public void onSuccess(SearchAlbumList object) {
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()) {
                    return;
                }
                AppLog.d(getFragmentName(), "getRadios ok,object=" + object);

                if (object != null) {
                    totalPages = object.getTotalPage();
                }

                if (object != null && object.getAlbums() != null) {
                    AppLog.d(getFragmentName(), "getRadios ok,object.getAlbums()=" + object.getAlbums());

                    albums.addAll(object.getAlbums());
                    listView.setEmptyView(emptyView);
                    updateAlbumList(albums);
                    // Search pages advance by one from the local counter, unlike loadAlbumList,
                    // which uses the page the server reports.
                    currentPage++;
                }
                requesting = false;
                retryCount = 0;
                pullList.onRefreshComplete();
            }

            @Override
            public void onError(int code, String message) {
                AppLog.d(getFragmentName(), "getRadios error,code=" + code + ",message=" + message);

                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()) {
                    return;
                }
                requesting = false;
                retryCount++;
                if (retryCount < 3) {
                    // Retries with the same keyword and page until the third consecutive failure.
                    searchAlbums();
                } else {
                    retryCount = 0;
                    //出现错误页面
                    listView.setEmptyView(errorView);
                    updateAlbumList(new ArrayList<Album>());
                }

                pullList.onRefreshComplete();
            }

        });
    }

    public void setCategoryId(long category) {
        categoryId = category;
    }

    public void setTagName(String tag) {
        tagName = tag;
    }

    /**
     * Starts a cover load for the first visible item that has no image, has a cover URL and is not
     * marked not found, or does nothing if a load is running, the fragment is hidden while
     * embedded, or it is paused.
     */
    public void loadVisibleCovers() {
        if (coverLoading) {
            return;
        }

        if (userHidden && !isFragmentVisible()) {
            return;
        }

        if (paused) {
            return;
        }

        coverLoading = true;
        String gutenberg_number = null;
        if (listView != null) {
            // list positions are shifted by one for the pull-to-refresh header
            int top = listView.getFirstVisiblePosition() - 1;
            int bottom = listView.getLastVisiblePosition() - 1;
            // With the header at position 0 and the last visible position at 5, the range is -1 to
            // 4; -1 fails the index >= 0 test and is skipped.
            for (int index = top; index <= bottom; index++) {
                if (index >= 0 && index < albumItems.size()
                        && albumItems.get(index).getCoverImage() == null
                        && albumItems.get(index).coverUrl != null
                        && !albumItems.get(index).isCoverNotFound) {
                    gutenberg_number = albumItems.get(index).coverUrl;
                    break;
                }
            }
        }


        if (gutenberg_number != null) {
            loadAlbumCover(gutenberg_number, true);
        } else {
            // Nothing left to load, so the flag is released and the chain stops until something
            // calls this method again.
            coverLoading = false;
        }
    }

    /**
     * Rebuilds every item from the given albums, so items from earlier pages are recreated without
     * covers and load them again through the chain.
     */
    public void updateAlbumList(List<Album> albums) {
        AppLog.d(getFragmentName(), "updateAlbumListUi");
        albumItems.clear();
        for (Album album : albums) {
            albumItems.add(new XmCoverListItemInfo(album.getAlbumTitle(), null,
                    album.getId(), album.getPlayCount(), album.getAlbumIntro(), album.getIncludeTrackCount(), album.getCoverUrlLarge()));
        }
        loadingView.setVisibility(View.GONE);
        pullList.setVisibility(View.VISIBLE);

        if (!albumItems.isEmpty()) {
            // After a non-empty list, one more item built from the album count is appended: 20
            // albums give 21 items.
            albumItems.add(new XmCoverListItemInfo(albumItems.size()));
        }

        // onViewCreated and onDestroyView set adapter to null, so after either one a new
        // AlbumAdapter is attached to listView.
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity(), albumItems);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(adapterListener);
            adapter.setDefaultCoverDrawable(getPlaceholderDrawable());
            listView.setAdapter(adapter);
        } else {
            adapter.refresh(albumItems);
        }

        // Posted rather than called directly so that the list can lay out its new rows before
        // visible positions are read.
        handler.post(new Runnable() {

            @Override
            public void run() {
                loadVisibleCovers();
            }

        });
    }

    /**
     * Adapter that shows an empty bottom text for every row.
     */
    public class AlbumAdapter extends XmCoverListAdapter {

        public AlbumAdapter(Context context, List<? extends XmCoverListItemInfo> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }

    @Override
    public String getFragmentName() {
        return "XmAlbumListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_album_list;
    }

    @Override
    public void onViewCreated(View parentView) {
        super.onViewCreated(parentView);
        currentPage = 1;
        totalPages = 0;
        requesting = false;
        firstLoad = true;
        coverLoading = false;
        destroyed = false;
        retryCount = 0;
        albumItems = new ArrayList<XmCoverListItemInfo>();
        albums = new ArrayList<Album>();
        adapter = null;

        // The helper is given the fragment's handler; what it does with it is not defined here.
        new ActivityHelper(getActivity(), handler);
        coverManager = CoverManager.getInstance();

        bindViews(parentView);
    }

    /**
     * Once an adapter exists, becoming visible only resumes cover loading; before that, it starts
     * the first list load.
     */
    @Override
    public void onVisible() {
        AppLog.d(getFragmentName(), getFragmentName() + " onVisible ");
        if (adapter != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    loadVisibleCovers();
                }
            });
        }
        if (adapter != null) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                loadAlbumList(categoryId, tagName);
            }
        });
    }

    @Override
    public void setEmbedded(boolean embedded) {
        // Used as userHidden, which gates the first load, title bar changes and cover loading.
        userHidden = embedded;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Nulling handler makes CoverCallback drop later results, and destroyed makes
        // handleMessage ignore messages already queued.
        handler = null;
        destroyed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching and dropping the adapter makes the next updateAlbumList build a new adapter
        // for the new view.
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When hidden, the item images and the adapter's covers are dropped; when shown again, the
        // chain reloads the visible covers, since their images are now null.
        if (hidden) {
            if (albumItems != null) {
                for (XmCoverListItemInfo item : albumItems) {
                    item.coverImage = null;
                }
            }
            if (adapter != null) {
                adapter.releaseCovers();
            }
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    loadVisibleCovers();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isViewDestroyed()) {
            return;
        }
        // The first list or search load starts only on the first resume after the view is created,
        // and only when not embedded.
        if (firstLoad) {
            firstLoad = false;

            if (!userHidden) {
                if (searching) {
                    //应该调用搜索
                    searchAlbums();
                } else {
                    loadAlbumList(categoryId, tagName);
                }
            }
        }

        if (!userHidden) {
            if (getTitleBarFragment() != null) {
                if (searching) {
                    // The title bar's search control is hidden while search results are shown.
                    getTitleBarFragment().setSearchVisible(false);
                } else {
                    getTitleBarFragment().setSearchVisible(true);
                }
            }

            if (getMainController() != null && getTitleBarFragment() != null) {
                getTitleBarFragment().setBackVisible(true);
            }
        }
        // Cleared before loadVisibleCovers, which returns at once while paused is set.
        paused = false;
        loadVisibleCovers();
    }

    /**
     * Finds the state views and the pull list, and wires refresh, load-more at the end of the
     * list, and item clicks.
     */
    public void bindViews(View parentView) {
        emptyView = parentView.findViewById(R.id.list_empty_view);
        errorView = parentView.findViewById(R.id.list_error_view);
        loadingView = parentView.findViewById(R.id.list_loading_view);
        pullList = (PullToRefreshListView) parentView.findViewById(R.id.list_pullList);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                // Update the LastUpdatedLabel
                refreshView
                        .getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                //刷新则清空列表然后从头加载
                if (!requesting) {
                    // The old results are cleared only when no request is running; otherwise the
                    // load call below returns at once and the running request finishes normally.
                    albums.clear();
                    pageOffset = 0;
                    currentPage = 1;
                }
                if (searching) {
                    searchAlbums();
                } else {
                    loadAlbumList(categoryId, tagName);
                }
            }
        });

        pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {

                AppLog.d(getFragmentName(), "mCurrentPage=" + currentPage + ",mTotalPage=" + totalPages);

                // Loads another page only while currentPage has not passed totalPages; totalPages
                // stays 0 until the first response arrives.
                if (currentPage <= totalPages) {
                    if (searching) {
                        searchAlbums();
                    } else {
                        loadAlbumList(categoryId, tagName);
                    }
                } else {
                    //没有更多内容
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }

        });

        listView = pullList.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Click positions include the pull-to-refresh header at 0, so position 1 maps to
                // item 0.
                position -= 1;
                AppLog.d(getFragmentName(), "list_album position = " + position);

                if (position < albumItems.size()) {
                    // Opens the chosen album's track list with autoplay, passing its name as both
                    // source id and album name, and its cover URL to setEmptyText.
                    XmCoverListItemInfo currEntry = albumItems.get(position);
                    // replace fragment
                    BaseSupportFragment trackListFragment = new XmTrackListFragment();
                    ((XmTrackListFragment) trackListFragment).setAlbumId(albumItems.get(position).id);
                    ((XmTrackListFragment) trackListFragment).setSourceId(currEntry.name);
                    ((XmTrackListFragment) trackListFragment).setAlbumName(currEntry.name);
                    ((XmTrackListFragment) trackListFragment).setAutoPlay(true);
                    ((XmTrackListFragment) trackListFragment).setEmptyText(currEntry.coverUrl);
                    getMainController().pushFragment(trackListFragment);
                }
            }

        });
    }
}
