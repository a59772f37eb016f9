/*
 * Shows the artists of one category in a pull-to-refresh list with a letter side bar, fetched from
 * HifiApi in pages of 100. Each successful page is appended to artistData. updateArtistListUi then
 * rebuilds the whole list into sorted ArtistItem rows, and the next page is requested at once
 * while the server's total says more remain. Covers are fetched one at a time: loadVisibleCovers
 * picks the first visible row lacking one, and requestCover hands it to CoverManager.
 * CoverListener posts the result to handler, which stores it and calls loadVisibleCovers again.
 * The searching, loadingCover and paused flags gate these chains, and list positions run one ahead
 * of artistItems indices.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.ArtistItem;
import app.tracklist.ArtistListAdapter;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.ArtistList;
import com.minelix.ams501.hifi.data.ArtistListItem;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.minelix.dms500.cover.CoverListener;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

public class HifiArtistListFragment extends BaseSupportFragment {

    private static final String TAG = "HifiArtistListFragment";

    /**
     * Sent as the "id" parameter of every artist page request; set through setCategoryId before
     * the view loads.
     */
    public long categoryId = 0;
    public PullToRefreshListView pullToRefreshList;
    public ListView listView;
    public ArtistListAdapter artistAdapter;
    public List<ArtistItem> artistItems;
    public List<ArtistListItem> artistData;
    /**
     * Zero-based page index. The next request starts at currentPage * 100, and the index only
     * advances on success.
     */
    public int currentPage;
    /**
     * True while the items fetched so far are fewer than the total the server reported.
     */
    public boolean hasMore = false;
    public View emptyView;
    public View busyView;
    public boolean searchMode = false;
    public AlbumComparator artistComparator;
    public boolean landscape = false;
    /**
     * Set while an artist request is in flight. loadArtistPage returns at once while it is true,
     * and pull to refresh keeps the gathered data while it is set.
     */
    public boolean searching;
    public CoverManager coverManager;
    public boolean firstResume;
    /**
     * True while one cover request is outstanding. handler clears it when the result arrives, so
     * only one cover is fetched at a time.
     */
    public boolean loadingCover;
    /**
     * Set through setEmbedded. A deferred fragment skips its first load in onResume and leaves
     * loading to onVisible, and it loads covers only while visible.
     */
    public boolean deferred;
    /**
     * While set, loadVisibleCovers does nothing; onResume clears it.
     */
    public boolean paused;
    public int footerType;

    /**
     * Created without a looper argument, so it runs on the thread that built the fragment. It
     * receives cover results posted by CoverListener: what 1 is a downloaded cover, what 2 a
     * failed one. Both cases clear loadingCover before calling loadVisibleCovers, which would
     * otherwise return at once and stop the chain.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the view is torn down are dropped, since the list and
            // adapter belong to the old view.
            if (viewDestroyed) {
                return;
            }
            switch (msg.what) {
                case 1:
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    Bitmap bmp = coverInfo.getBitmaps()[0];
                    loadingCover = false;
                    if (bmp != null) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Every row whose genre equals the cover path gets the bitmap, so rows
                        // sharing a path are all filled by one download.
                        for (ArtistItem item : artistItems) {
                            if (coverInfo.getPath().equals(item.genre)) {
                                item.setCover(new BitmapDrawable(getActivity().getResources(), bmp));
                                artistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    loadVisibleCovers();
                    break;
                case 2:
                    loadingCover = false;
                    CoverInfo failedCoverInfo = (CoverInfo) msg.obj;
                    // Marking matching rows checked makes loadVisibleCovers skip them, so a failed
                    // path is not requested again on each pass.
                    for (ArtistItem item : artistItems) {
                        if (failedCoverInfo.getPath().equals(item.genre)) {
                            item.checked = true;
                        }
                    }
                    loadVisibleCovers();
                    break;
            }
        }
    };

    /**
     * Static accessors used by the anonymous callbacks below to reach this fragment's state.
     */
    public static Handler getHandler(HifiArtistListFragment fragment) {
        return fragment.handler;
    }

    public static PullToRefreshListView getRefreshList(HifiArtistListFragment fragment) {
        return fragment.pullToRefreshList;
    }

    public static boolean isSearching(HifiArtistListFragment fragment) {
        return fragment.searching;
    }

    public static boolean setSearching(HifiArtistListFragment fragment, boolean searching) {
        fragment.searching = searching;
        return fragment.searching;
    }

    public static boolean isSearchMode(HifiArtistListFragment fragment) {
        return fragment.searchMode;
    }

    /**
     * Adapter whose rows show an empty bottom text.
     */
    public class HifiArtistAdapter extends ArtistListAdapter {

        public HifiArtistAdapter(Context context, List<? extends ArtistItem> objects) {
            super(context, objects);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }

    /**
     * Only onCoverMissing acts: a row drawn without a cover restarts the cover chain, which
     * returns at once if a request is already out.
     */
    public ArtistListAdapter.ActionListener adapterListener = new ArtistListAdapter.ActionListener() {

        @Override
        public void onPlayAll(int position) {

        }

        @Override
        public void onEdit(int position) {

        }

        @Override
        public void onCoverMissing(int position) {
            loadVisibleCovers();
        }
    };

    /**
     * Turns CoverManager callbacks into handler messages, so row updates happen on the handler's
     * thread and never inside loadVisibleCovers itself.
     */
    public class CoverListener implements com.minelix.dms500.cover.CoverListener {

        @Override
        public void onCoverStart(CoverInfo info) {

        }

        @Override
        public void onCoverFailed(CoverInfo coverInfo) {
            Message m = new Message();
            m.what = 2;
            m.obj = coverInfo;
            getHandler(HifiArtistListFragment.this).sendMessage(m);
        }

        @Override
        public void onAlbumRequested(AlbumInfo albumInfo) {

        }

        @Override
        public void onCoverDownloaded(CoverInfo coverInfo) {
            AppLog.debug(TAG, String.format("onCoverDownloaded"));
            Message m = new Message();
            m.what = 1;
            m.obj = coverInfo;
            getHandler(HifiArtistListFragment.this).sendMessage(m);
        }
    }

    public CoverListener coverListener = new CoverListener();

    /**
     * Builds a path-only cover request sized to cover_image_size. An invalid path goes through
     * onCoverFailed, which still posts message 2, so the row is marked checked and the chain moves
     * on to the next row.
     */
    public void requestCover(String genre, boolean rightNow) {
        AlbumInfo ai = new AlbumInfo(genre,AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(ai);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(rightNow);
        coverInfo.setListener(coverListener);

        coverListener.onAlbumRequested(ai);

        AppLog.debug(TAG,"album =" + ai);
        if (!ai.isValid()) {
            AppLog.debug(TAG,"album invalid");
            coverListener.onCoverFailed(coverInfo);
            return;
        } else {
            AppLog.debug(TAG,"album valid");
            coverManager.requestCover(coverInfo);
        }
    }

    public Drawable getDefaultIcon() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    //load data from api.
    public void loadArtistPage(){
        AppLog.debug(TAG,"loadArtistFromSearch");
        if (searching) {
            return;
        }
        searching = true;
        AppLog.debug(TAG, "SearchArtists Now!!! mCurrentPage = " + currentPage);
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("id", categoryId);
        // With pages of 100, currentPage 2 asks for items starting at 200.
        parameters.put("startitem", currentPage * 100);
        parameters.put("maxitems", 100);
        HifiApi.getArtistDetails(parameters, new ResultCallback<ArtistList>() {
            @Override
            public void onError(int errorCode, String message) {
                AppLog.debug(TAG, "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed()) {
                    return;
                }
                // `searching` must be cleared, or the guard at the top would return at once on the
                // next request. `currentPage` is not advanced, so a later pull to refresh or
                // scroll requests the same page again.
                setSearching(HifiArtistListFragment.this, false);
                getRefreshList(HifiArtistListFragment.this).onRefreshComplete();
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ArtistList data) {
                AppLog.debug(TAG, "artistList=" + data);
                if (isViewDestroyed()) {
                    return;
                }
                // Pages accumulate in artistData, and updateArtistListUi rebuilds every row from
                // the whole list, not only from the new page.
                artistData.addAll(data.getList());
                listView.setEmptyView(emptyView);
                updateArtistListUi(artistData);
                // Example with a total of 250: page 0 gives 0 + 100 < 250 and page 1 gives 100 +
                // 100 < 250. Page 2 gives 200 + 50, which is not below 250, so hasMore turns
                // false.
                hasMore = (currentPage * 100 + data.getList().size()) < (data.getTotal());
                currentPage++;
                // Cleared before the chained call below, or the guard in loadArtistPage would stop
                // it. This chaining fetches every page in turn without the user scrolling.
                setSearching(HifiArtistListFragment.this, false);
                getRefreshList(HifiArtistListFragment.this).onRefreshComplete();
                if (hasMore) {
                    loadArtistPage();
                }
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
            }
        });
    }

    public void loadMore() {

    }

    public void setCategoryId(long id) {
        categoryId = id;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_hifi_artist_list;
    }

    /**
     * Resets the paging and cover state each time a view is made, so a recreated view starts again
     * from page 0 with a new adapter.
     */
    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        currentPage = 0;
        hasMore = false;
        searching = false;
        firstResume = true;
        loadingCover = false;
        artistItems = new ArrayList<>();
        artistData = new ArrayList<>();
        artistAdapter = null;
        new ToastHelper(getActivity(),handler);
        coverManager = CoverManager.getInstance();
        initViews(rootView);
    }

    /**
     * If rows already exist, only the covers are resumed. Otherwise, outside search mode, the
     * first load is posted so it runs after the current message.
     */
    @Override
    public void onVisible() {
        AppLog.debug(TAG, getFragmentName() + " onVisible ");
        if (artistAdapter != null) {
            handler.post(new Runnable() {
                public void run() {
                    loadVisibleCovers();
                }
            });
        }
        if (artistAdapter != null) {
            return;
        }
        if (!searchMode) {
            handler.post(new Runnable() {

                public void run() {
                    loadArtistPage();
                }
            });
        }
    }

    @Override
    public void setEmbedded(boolean embedded) {
        this.deferred = embedded;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSideBarTextSize(getView());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The adapter is dropped with the view, so the next updateArtistListUi builds a fresh one for
     * the new list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setAdapter(null);
        artistAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only the first resume starts loading, and only for a fragment that is not embedded. paused
     * is cleared before loadVisibleCovers, whose guard would otherwise stop it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            AppLog.debug(TAG, "onResume first");
            firstResume = false;
            if (searchMode) {
                loadMore();
            } else if (!deferred) {
                loadArtistPage();
            }
        }
        paused = false;

        loadVisibleCovers();
    }

    public void initViews(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        view.findViewById(R.id.list_error_view);

        AppInitializer.init();
        artistComparator = new AlbumComparator();

        SideBar sb = (SideBar) view.findViewById(R.id.sidrbar);
        sb.setTextView((TextView) view.findViewById(R.id.dialog));
        sb.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter gives the first row for the letter, or -1 if there is none. One is
                // added because list positions run one ahead of row indices.
                if (artistAdapter == null)
                    return;
                // 该字母首次出现的位置
                int position = artistAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position + 1);
                }
            }
        });

        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
        //handle the pull refresh
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // When no request is in flight, the list restarts from page 0. Otherwise the
                // running request is left alone, and the loadArtistPage call below returns at
                // once.
                if (!isSearching(HifiArtistListFragment.this)) {
                    artistData.clear();
                    currentPage = 0;
                }
                if (isSearchMode(HifiArtistListFragment.this)) {
                    if (hasMore) {
                        loadMore();
                    }
                } else {
                    loadArtistPage();
                }
            }
        });

        //handle the loadMore.
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                AppLog.debug(TAG,"mCurrentPage=" + currentPage + ",mHasMore=" + hasMore);
                if (isSearchMode(HifiArtistListFragment.this)) {
                    if (hasMore) {
                        loadMore();
                    }
                } else {
                    if (hasMore) {
                        loadArtistPage();
                    }
                }
                // The toast shows whenever the end is reached with nothing left, including after
                // the chained loads have already fetched every page.
                if (!hasMore) {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });


        listView = pullToRefreshList.getRefreshableView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions run one ahead of artistItems indices, so one is subtracted before
                // indexing.
                position = position - 1;
                AppLog.debug(TAG, "list_album position = " + position);
                if(position < artistItems.size()) {
                    // Opens the artist's albums as list type 3, with the artist name as keyword.
                    HifiAlbumListFragment fragment = new HifiAlbumListFragment();
                    fragment.setHasKeyword(true);
                    fragment.setKeyword(artistItems.get(position).name);
                    fragment.setCategoryId(artistItems.get(position).albumCount);
                    fragment.setListType(3);
                    getMainController().pushFragment(fragment);
                }
            }
        });

        // The busy spinner runs until the first artist request succeeds or fails.
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyView = view.findViewById(R.id.img_busy);
        busyView.startAnimation(hyperspaceJumpAnimation);
        busyView.setVisibility(View.VISIBLE);

        updateSideBarTextSize(view);
    }

    /**
     * Picks the side bar letter size for the current orientation; onConfigurationChanged calls it
     * again so the size follows rotation.
     */
    public void updateSideBarTextSize(View view) {
        SideBar sb = (SideBar) view.findViewById(R.id.sidrbar);
        landscape = CommonUtils.isLandscape(getActivity());
        if (!landscape) {
            sb.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_side_bar));
        } else {
            sb.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_side_bar_landscape));
        }
    }

    /**
     * Requests at most one cover per call. The handler calls back here after each result, so
     * visible rows are filled one after another until none lack a cover.
     */
    public void loadVisibleCovers() {
        if (loadingCover) {
            return;
        }
        if (deferred && !isFragmentVisible()) {
            return;
        }
        if (paused) {
            return;
        }
        loadingCover = true;
        String genre = null;

        if (listView != null) {
            // Example: first visible position 0 and last 5 scan indices -1 to 4, and -1 is skipped
            // by the bounds check below.
            for (int i = listView.getFirstVisiblePosition() - 1; i <= listView.getLastVisiblePosition() - 1; i++) {
                if ((i < 0) || (i >= artistItems.size())) {
                    continue;
                }
                ArtistItem item = artistItems.get(i);
                if ((item.getCover() == null) && (item.genre != null)) {
                    if (!item.checked) {
                        genre = item.genre;
                        break;
                    }
                }
            }
        }
        // With nothing to fetch, the flag is released so a later scroll, resume or missing-cover
        // callback can start the chain.
        if (genre != null) {
            requestCover(genre, true);
        } else {
            loadingCover = false;
        }
    }

    /**
     * Rebuilds all rows from list, sorts them with the comparator, then may append one footer row.
     */
    public void updateArtistListUi(List<ArtistListItem> list){
        AppLog.debug(TAG, "updateArtistListUi,list.count = " + list.size());
        artistItems.clear();
        for (ArtistListItem tmp : list) {
            ArtistItem songItem = new ArtistItem(tmp.getName(), null,tmp.getId(), MusicUrls.appendSuffix150(tmp.getSmallimg()));
            artistItems.add(songItem);
        }

        if (!artistItems.isEmpty()) {
            Collections.sort(artistItems, artistComparator);
            if (searchMode) {
                AppLog.debug(TAG, "hasMore = " + hasMore);
                if (!hasMore) {
                    artistItems.add(new ArtistItem(footerType));
                }
            } else {
                // Outside search mode, the footer is built from the artist count, so 250 artists
                // give a footer made with 250. In search mode, a footer of footerType is added
                // only once nothing more remains.
                artistItems.add(new ArtistItem(artistItems.size()));
            }
        }

        // The adapter is made once per view and afterwards only given the new items.
        if (artistAdapter == null) {
            artistAdapter = new HifiArtistAdapter(getActivity(), artistItems);
            artistAdapter.setTextColorRes(R.color.yellow);
            artistAdapter.setListener(adapterListener);
            artistAdapter.setDefaultCover(getDefaultIcon());
            listView.setAdapter(artistAdapter);
        } else {
            artistAdapter.setItems(artistItems);
        }
        // Posted rather than called, so the scan of visible positions runs in a later message than
        // the adapter change.
        handler.post(new Runnable() {
            public void run() {
                loadVisibleCovers();
            }
        });
    }
}
