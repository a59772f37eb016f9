/*
 * Shows ranking categories from XiamiCommonRequest.getRankList as one flat, sectioned list. Each
 * RankList adds a category row followed by its RankItem rows, and a final summary row is added
 * last. requestRankList lets only one request run at a time. Both its callbacks rebuild the rows
 * through updateRankList and end the pull-to-refresh animation. Covers load one at a time:
 * refreshCovers picks the first visible row that needs an image and loadAlbumCover asks
 * CoverManager for it. CoverLoadListener then posts the result to coverHandler, which updates the
 * row and calls refreshCovers again. This chain stops when no visible row is left or the fragment
 * is paused.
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

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.XiamiRankListAdapter;
import com.minelix.ams501.adapter.XiamiRankListItemInfo;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.data.RankItem;
import com.minelix.ams501.xiami.data.RankList;
import com.minelix.ams501.xiami.data.RankListList;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.util.ActivityHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiRankListFragment extends BaseSupportFragment {
    private static final String TAG = "XiamiRankListFragment";

    private PullToRefreshListView pullList;
    protected ListView listView;
    protected List<XiamiRankListItemInfo> items;
    protected XiamiRankListAdapter adapter;
    CoverManager coverManager;
    /**
     * Set through setLogoPending; when true, onResume shows headerTitle with the logo icon in the
     * title bar.
     */
    private boolean logoPending;
    View emptyView;
    View errorView;
    int currentPage;
    private String headerTitle;
    private boolean firstLoad;
    /**
     * True from the moment requestRankList sends a request until a callback runs on a live view;
     * any call in between returns without sending.
     */
    private boolean requesting;
    private long lastLoadTime = -1;
    List<RankItem> rankItems;
    /**
     * Set in onPause and cleared near the end of onResume; while it is true, refreshCovers starts
     * no new cover load.
     */
    boolean paused;
    /**
     * Keeps cover requests to one at a time. refreshCovers sets it before asking for a cover, and
     * clears it itself when no row needs one. coverHandler clears it when a result arrives.
     */
    boolean coverLoading;
    ActivityHelper imageLoader;

    @Override
    public String getFragmentName() {
        return "XiamiRankListFragment";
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
        // All per-view state is reset here because the fragment can outlive its view. bindViews
        // runs last because its listeners read items and these flags.
        currentPage = 1;
        hasMore = false;
        requesting = false;
        firstLoad = true;
        coverLoading = false;
        items = new ArrayList<XiamiRankListItemInfo>();
        rankItems = new ArrayList<RankItem>();
        adapter = null;
        imageLoader = new ActivityHelper(getActivity(), coverHandler);
        coverManager = CoverManager.getInstance();
        bindViews(view);
    }
    public void setHeaderTitle(String title) {
        headerTitle = title;
    }

    /**
     * Builds a path-only AlbumInfo and sizes the CoverInfo from the collect_image_size dimension.
     * The load flag is passed to setDownload. Results come back through coverListener as message 1
     * or 2 on coverHandler.
     */
    public void loadAlbumCover(String path, boolean load) {
        AlbumInfo albumInfo = new AlbumInfo(path, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);

        CoverInfo cover = new CoverInfo(albumInfo);
        int coverSize = getResources().getDimensionPixelSize(R.dimen.collect_image_size);
        cover.setSize(coverSize);
        cover.setDownload(load);
        cover.setListener(coverListener);
        coverListener.onAlbumRequested(albumInfo);

        AppLog.debug(TAG, "album ="+  albumInfo);

        // An invalid path is reported as a failure right away. That posts message 2, so the row is
        // marked not found and the chain moves to the next row instead of stalling.
        if (!albumInfo.isValid()) {
            AppLog.debug(TAG, "album invalid");
            coverListener.onCoverFailed(cover);
        } else {
            AppLog.debug(TAG, "album valid");
            coverManager.requestCover(cover);
        }
    }

    // 1: cover loaded, 2: cover failed
    private Handler coverHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Results can arrive after the view is torn down; returning here keeps items and
            // adapter from being touched then.
            if (viewDestroyed) {
                return;
            }

            switch(msg.what) {
                case 1:
                {
                    CoverInfo info = (CoverInfo)msg.obj;
                    Bitmap coverBitmap = info.getBitmaps()[0];
                    coverLoading = false;
                    if (null != coverBitmap && null != getActivity()) {
                        for (XiamiRankListItemInfo album : items) {
                            // Rows are matched by cover path, so every row with the same URL gets
                            // the bitmap. The adapter is notified once for each matching row.
                            if (info.getPath().equals(album.coverUrl)) {
                                album.setCoverImage(new BitmapDrawable(getActivity().getResources(), coverBitmap));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // With no activity the chain stops here. Otherwise the switch falls through to
                    // refreshCovers, which loads the next missing cover.
                    if (null == getActivity()) {
                        return;
                    }
                    break;
                }

                case 2:
                {
                    coverLoading = false;
                    CoverInfo info = (CoverInfo)msg.obj;
                    for (XiamiRankListItemInfo album : items) {
                        if (info.getPath().equals(album.coverUrl)) {
                            // Once flagged, refreshCovers never chooses this row again, so a
                            // failed cover does not block the rows after it.
                            album.isCoverNotFound = true;
                        }
                    }
                    break;
                }

                // Unknown message codes neither clear coverLoading nor continue the chain.
                default:
                    return;
            }
            refreshCovers();
        }
    };

    /**
     * Rebuilds items from scratch. For example, two categories with three entries each give
     * header, 3 rows, header, 3 rows (8 rows), then a summary row built with the count 8.
     */
    protected void updateRankList(final List<RankList> rankLists) {
        AppLog.debug(TAG, "updateAlbumListUi");
        items.clear();
        for (RankList rankList : rankLists) {
            items.add(new XiamiRankListItemInfo(rankList.getCategory()));
            for (RankItem rankItem : rankList.getItems()) {
                items.add(new XiamiRankListItemInfo(rankItem.getTitle(), null, rankItem.getType(), rankItem.getUpdateDate(), rankItem.getSongs(), rankItem.getLogo()));
            }
        }
        // The summary row is skipped when nothing came back, so an error or an empty result leaves
        // items empty and the empty or error view shows.
        if(!items.isEmpty()) {
            items.add(new XiamiRankListItemInfo(items.size()));
        }
        // The adapter is created and attached once per view; later loads only pass it the rebuilt
        // list.
        if (adapter == null) {
            adapter = new SectionAdapter(getActivity(), items);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(adapterListener);
            adapter.setDefaultCoverDrawable(getDefaultIcon());
            listView.setAdapter(adapter);
        } else {
            adapter.refresh(items);
        }

        // Posted instead of called directly, so the cover scan runs on a later pass of the main
        // looper, after this update returns.
        coverHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshCovers();
            }
        });
    }

    /**
     * Same as XiamiRankListAdapter except that every row's bottom text is empty.
     */
    class SectionAdapter extends XiamiRankListAdapter {
        public SectionAdapter(Context context, List<? extends XiamiRankListItemInfo> items) {
            super(context, items);
        }
        @Override
        public String getBottomText(int pos) {
            return "";
        }
    }

    XiamiRankListAdapter.OnButtonClickListener adapterListener = new XiamiRankListAdapter.OnButtonClickListener() {
        @Override
        public void onClickPlayAll(int column) {
        }
        @Override
        public void onClickEdit(int pos) {
        }
        @Override
        public void onClickAdd(int pos) {
        }

        // The adapter reports a row drawn without a cover; refreshCovers decides whether a load is
        // needed and returns at once if one is already running.
        @Override
        public void onCoverDrawableNull(int top) {
            refreshCovers();
        }
    };

    boolean hasMore = false;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xiami_album_list;
    }

    protected void bindViews(View v) {
        emptyView = v.findViewById(R.id.list_empty_view);
        errorView = v.findViewById(R.id.list_error_view);

        pullList = (PullToRefreshListView) v.findViewById(R.id.list_pullList);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The page and the collected rank items are reset only when no request is in
                // flight. requestRankList then returns without sending a second one.
                if (!requesting) {
                    rankItems.clear();
                    currentPage = 1;
                }
                requestRankList();
            }
        });

        pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

            @Override
            public void onLastItemVisible() {
                AppLog.debug(TAG, "mCurrentPage="+currentPage+",mHasMore="+hasMore);
                // Loads more only while hasMore is true; otherwise a no-more-content toast is
                // shown.
                if (hasMore) {
                    requestRankList();
                } else {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });
        listView  = pullList.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug(TAG, "list_album position = " + (position-1));
                // ListView positions include the pull-to-refresh header, so position 1 is
                // items[0]. The tapped row's strType and name are passed to the track list that is
                // pushed.
                if (position-1 < items.size()) {
                    XiamiTrackListFragment fragment = new XiamiTrackListFragment();
                    fragment.setTrackType(XiamiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderRank);
                    AppLog.debug(TAG, "strType = " + items.get(position-1).strType);
                    fragment.setRankType(items.get(position-1).strType);
                    fragment.setTitleText(items.get(position-1).name);
                    getMainController().pushFragment(fragment);
                }
            }
        });
    }

    public void setLogoPending(boolean pending) {
        logoPending = pending;
    }

    class CoverLoadListener implements CoverListener {
        @Override
        public void onAlbumRequested(AlbumInfo albumInfo) {
        }

        @Override
        public void onCoverDownloaded(CoverInfo info) {
            AppLog.debug(TAG, String.format("onCoverDownloaded"));
            Message msg  = new Message();
            msg.what = 1;
            msg.obj = info;
            coverHandler.sendMessage(msg);
        }

        @Override
        public void onCoverStart(CoverInfo info) {
        }

        @Override
        public void onCoverFailed(CoverInfo info) {
            Message msg  = new Message();
            msg.what = 2;
            msg.obj = info;
            coverHandler.sendMessage(msg);
        }
    }
    /**
     * A single listener shared by every CoverInfo; all results go through coverHandler on the main
     * thread.
     */
    CoverLoadListener coverListener = new CoverLoadListener();

    void refreshCovers() {
        if (coverLoading) {
            return;
        }

        if (paused) {
            return;
        }

        coverLoading = true;
        String path = null;

        if (null != listView) {
            // list positions are shifted by one for the pull-to-refresh header
            for (int i = listView.getFirstVisiblePosition() - 1; i <= listView.getLastVisiblePosition() - 1; i++) {

                // With first visible position 0 and last visible 5, i runs from -1 to 4. Here -1,
                // the header, is skipped, as is any index past the end of items.
                if (i < 0 || i >= items.size())  {
                    continue;
                }

                // Takes the first visible row with a URL, no image and no earlier failure, and
                // stops there, so only one cover is requested per call.
                if (items.get(i).getCoverImage() == null && items.get(i).coverUrl != null && !items.get(i).isCoverNotFound) {
                    path = items.get(i).coverUrl;
                    break;
                }
            }
        }

        if (null != path) {
            loadAlbumCover(path, true);
        } else {
            coverLoading = false;
        }
    }

    Drawable getDefaultIcon() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Sends an empty condition map. Both callbacks stop early if the view is gone, which leaves
     * requesting true until onViewCreated resets it.
     */
    public void requestRankList() {
        if (requesting) {
            return;
        }
        requesting = true;

        HashMap<String, Object> condition = new HashMap<String, Object>();
        XiamiCommonRequest.getRankList(condition, new IXiamiDataCallback<RankListList>() {
            @Override
            public void onSuccess(RankListList itemListList) {
                AppLog.debug(TAG, "itemListList=" + itemListList);
                if (isViewDestroyed()) {
                    return;
                }
                listView.setEmptyView(emptyView);
                updateRankList(itemListList.getItemList());
                requesting = false;
                pullList.onRefreshComplete();
            }

            @Override
            public void onError(int errorCode, String message) {
                AppLog.debug(TAG, "errorCode="+errorCode+",message="+message);
                if (isViewDestroyed()) {
                    return;
                }
                requesting = false;

                // On failure the error view becomes the list's empty view and the list is rebuilt
                // with no rows.
                listView.setEmptyView(errorView);
                updateRankList(new ArrayList<RankList>());
                pullList.onRefreshComplete();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops new cover loads; a load already running still finishes in coverHandler, but its
        // refreshCovers call returns right away.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning here skips clearing paused, so a fragment that is not visible loads no covers.
        if (! isFragmentVisible()) {
            return;
        }

        // The first rank list request waits for the first visible resume, not view creation;
        // firstLoad makes it run only once per view.
        if (firstLoad) {
            firstLoad = false;
            requestRankList();
        }

        if (getTitleBarFragment() != null) {
            if (logoPending) {
                getTitleBarFragment().setTitleAndIcon(headerTitle, R.drawable.icon_xiami_logo);
            }
            getTitleBarFragment().setParentVisible(true);
        }

        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }

        paused = false;

        refreshCovers();
    }
}
