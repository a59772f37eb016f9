/*
 * Shows a paged list of tracks for one album or for a search keyword, fetched through the SDK's
 * CommonRequest, with pull-to-refresh and load-more when the last row comes into view.
 * loadAlbumTracks or searchTracks appends each page to tracks, then updateTrackList rebuilds
 * mItems and the adapter from the whole list; both request paths share mLoading, mCurrentPage,
 * mTotalPage and retryCount. Covers are fetched one at a time: loadVisibleCovers asks CoverManager
 * for the first visible row lacking an image, CoverCallback posts the result to handler, and
 * handler stores it and asks for the next. Tapping a row replaces the play queue with every
 * content row, starting at the tapped one, or opens an audition dialog in off-car mode. The album
 * id or search fields must be set before the fragment resumes, because the first request is sent
 * from onResume.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.TrackListItem;
import com.minelix.ams501.adapter.XmTrackListAdapter;
import com.minelix.ams501.adapter.XmTrackListItemInfo;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadedFile;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.XimalayaExtra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.ActivityHelper;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.library.util.ValueRunnable;
import com.minelix.dms500.cover.CoverListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmTrackListFragment extends BaseSupportFragment {
    // what == 1: 封面下载完成；what == 2: 封面加载失败
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cover results can arrive after the view is gone; returning here keeps the loop below
            // away from a released list.
            if (isViewDestroyed()){
                return;
            }

            switch (msg.what) {
                case 1:
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    Bitmap bitmap = coverInfo.getBitmaps()[0];
                    // The flag is cleared before any early return so loadVisibleCovers can start
                    // another request later; when the bitmap is null, this message ends without
                    // asking for the next cover, so the chain resumes only when something else
                    // calls loadVisibleCovers, such as onCoverDrawableNull or updateTrackList.
                    mCoverLoading = false;
                    if (bitmap == null || getActivity() == null) {
                        return;
                    } else {
                        // Every row whose coverUrl equals the downloaded path gets the image, so
                        // rows sharing one cover URL are filled by a single download.
                        for (XmTrackListItemInfo trackItem : mItems) {
                            if (coverInfo.getPath().equals(trackItem.coverUrl)) {
                                trackItem.setCoverImage(new BitmapDrawable(
                                        getActivity().getResources(), bitmap));
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    break;
                case 2:
                    coverInfo = (CoverInfo) msg.obj;
                    mCoverLoading = false;
                    for (XmTrackListItemInfo trackItem : mItems) {
                        // The mark makes loadVisibleCovers skip these rows, so the same failing
                        // URL is not picked again on every pass.
                        if (coverInfo.getPath().equals(trackItem.coverUrl)) trackItem.isCoverNotFound = true;
                    }
                    break;
                default:
                    return;
            }

            // Chains the next request: each handled result asks for the next visible row without
            // an image, so covers load one after another until none is left.
            loadVisibleCovers();
        }
    };

    public LinearLayout subTitleBar;

    public ListView listView;
    public PullToRefreshListView pullRefreshListView;

    /**
     * 当前页
     */
    public int mCurrentPage;
    /**
     * 总页数
     */
    public int mTotalPage;
    /**
     * 是否正在加载数据
     */
    public boolean mLoading;

    /**
     * Makes first load, pull-to-refresh and load-more call searchTracks instead of
     * loadAlbumTracks, and hides the shared title bar in onResume.
     */
    public boolean mSearchMode = false;

    /**
     * Sent as the q parameter on every search page.
     */
    public String mSearchKeyword;
    /**
     * Stays -1 until setAlbumId is called; loadAlbumTracks sends whatever value it holds as
     * album_id.
     */
    public long mAlbumId = -1;

    /**
     * When true, the fragment shows its own sub title bar with a back button, and onResume hides
     * the shared title bar.
     */
    public boolean showTitleBar = false;
    /**
     * Read only in onResume, where it puts mAlbumName on the shared title bar.
     */
    public boolean autoPlay = false;

    /**
     * Accumulates every page fetched since the last refresh; updateTrackList is given this whole
     * list, not the latest page alone.
     */
    public List<Track> tracks;
    public View emptyView;
    public View errorView;

    public String mAlbumName;
    public String mAlbumTitle;
    public String mTitleText;
    /**
     * Source tag copied onto every playback, download, favorite and batch item built from this
     * list.
     */
    public String mSourceId;
    
    public XmTrackListAdapter adapter;
    /**
     * Adapter rows: a leading item, one item per track and a trailing item, or nothing when there
     * are no tracks; click positions and cover lookups index this list.
     */
    public List<XmTrackListItemInfo> mItems;
    /**
     * Row the download dialog acts on; set when the dialog is built.
     */
    public XmTrackListItemInfo mSelectedItem;

    public FavoriteManager favoriteManager;
    public DownloadedFileManager downloadedFileManager;
    public DownloadSongManager downloadSongManager;

    /**
     * Non-null while the download dialog exists; the dismiss listener clears it.
     */
    public EditNetworkDialog editNetworkDialog;
    
    public CoverManager coverManager;

    /**
     * Set in onPause and cleared in onResume; while set, loadVisibleCovers starts no request and
     * favoriteListener records changes.
     */
    public boolean paused;
    public boolean favoritesChanged;
    /**
     * True from onViewCreated until the next onResume, so a recreated view sends its first request
     * again.
     */
    public boolean mFirstLoad;
    /**
     * Keeps to one CoverManager request at a time; handler clears it when a result arrives.
     */
    public boolean mCoverLoading;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_track_list;
    }

    @Override
    public String getFragmentName() {
        return "XmTrackListFragment";
    }

    /**
     * 初始化布局
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Paging restarts here, so every new view begins again at page 1 with an empty tracks
        // list.
        mCurrentPage = 1;
        mTotalPage = 0;

        mLoading = false;
        mFirstLoad = true;
        mCoverLoading = false;

        mItems = new ArrayList<>();

        tracks = new ArrayList<Track>();
        // A null adapter makes the first updateTrackList build and attach a new TrackListAdapter.
        adapter = null;
        favoriteManager = appContext.mFavoriteManager;
        // These listeners are removed in onDestroyView, so each created view registers them once.
        favoriteManager.addListener(favoriteListener);

        downloadedFileManager = appContext.mDownloadedFileManager;
        downloadSongManager = appContext.mDownloadSongManager;
        downloadSongManager.addListener(downloadListener);

        coverManager = CoverManager.getInstance();

        new ActivityHelper(this.getActivity());

        initViews(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registrations in onViewCreated so the managers stop calling into a
        // destroyed view.
        downloadSongManager.removeListener(downloadListener);
        favoriteManager.removeListener(favoriteListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isViewDestroyed()) return;

        // The first request is sent here rather than in onViewCreated, so setters called after the
        // view is built but before resume, such as setAlbumId, still take effect.
        if (mFirstLoad) {
            mFirstLoad = false;
            if (mSearchMode) {
                searchTracks();
            } else {
                loadAlbumTracks(mAlbumId);
            }
        }

        paused = false;

        if (getTitleBarFragment() != null) {
            // The shared title bar is shown only for an album list without its own sub title bar;
            // search mode or showTitleBar hides it.
            if (!mSearchMode && !showTitleBar) {
                if (autoPlay) {
                    getTitleBarFragment().setTitleAndIcon(mAlbumName, 0);
                }
                getTitleBarFragment().setParentVisible(true);
            } else {
                getTitleBarFragment().setParentVisible(false);
            }
        }

        // Keeps the bottom bar visible whenever this list resumes while a main host exists.
        if (getMainHost() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
    }

    public void initViews(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        errorView = view.findViewById(R.id.list_error_view);

        // 标题部分
        subTitleBar = (LinearLayout) view.findViewById(R.id.sub_title_bar);
        // The back button and title are wired only when the sub title bar is shown; mTitleText
        // must be set before the view is created to appear here.
        if (showTitleBar) {
            subTitleBar.setVisibility(View.VISIBLE);
            ImageButton back = (ImageButton) view.findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getMainController().popFragment();
                }
            });
            TextView textView = (TextView) view.findViewById(R.id.text_title);
            textView.setText(mTitleText);
        }

        pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_track);
        // 设置下拉刷新监听事件
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // While a request is in flight, the list and page are left alone and the call
                // below returns at its mLoading guard; the spinner then stops when that earlier
                // request completes.
                if (!isLoading(XmTrackListFragment.this)) {
                    tracks.clear();
                    mCurrentPage = 1;
                }
                if (isSearchMode(XmTrackListFragment.this)) {
                    searchTracks();
                } else {
                    loadAlbumTracks(getAlbumId(XmTrackListFragment.this));
                }
            }
        });
        pullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                AppLog.log("XmTrackListFragment",
                        "mCurrentPage=" + mCurrentPage + ",mTotalPage=" + mTotalPage);
                // mCurrentPage is the next page to ask for, since each success increments it. With
                // mTotalPage 3, after pages 1 and 2 it is 3 and page 3 loads; after that it is 4
                // and the no-more-content toast shows.
                if (mCurrentPage <= mTotalPage) {
                    if (isSearchMode(XmTrackListFragment.this)) {
                        searchTracks();
                    } else {
                        loadAlbumTracks(getAlbumId(XmTrackListFragment.this));
                    }
                } else {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });
        listView = pullRefreshListView.getRefreshableView();

        // 点击行处理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions are one ahead of mItems indexes; loadVisibleCovers applies the
                // same one-row shift to visible positions.
                position--;
                AppLog.log("XmTrackListFragment", "list_album position = " + position);

                // In off-car mode a tap only opens an audition dialog for that one track instead
                // of replacing the play queue.
                if (appContext.mInOffCarMode) {
                    XmTrackListItemInfo trackItem = mItems.get(position);
                    PlaybackInfo playItem = new PlaybackInfo();
                    playItem.playUrl = trackItem.playUrl;
                    playItem.source = mSourceId;
                    playItem.artist = null;
                    playItem.title = trackItem.name;
                    playItem.artworkUrl = trackItem.coverUrl;
                    playItem.netSongId = 0L;
                    playItem.type = 3;
                    playItem.netSongId = trackItem.id;
                    playItem.extra = new XimalayaExtra("track", 0L);

                    AuditionDialogFragment dialogFragment = new AuditionDialogFragment();
                    dialogFragment.setTrack(playItem);
                    dialogFragment.showDialog(getFragmentManager());
                } else {
                    showItemMenu(position);
                }
            }
        });
    }

    public void setAlbumId(long albumId) {
        mAlbumId = albumId;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public void setAlbumName(String name) {
        mAlbumName = name;
    }

    public void setTitleText(String text) {
        mTitleText = text;
    }
    
    public void setSourceId(String sourceId) {
        mSourceId = sourceId;
    }

    public void setEmptyText(String text) {
    }

    /**
     * 加载专辑曲目列表
     */
    public void loadAlbumTracks(long id) {
        // Shared guard with searchTracks: while any request is pending, a second call returns at
        // once, so two pages are not requested together.
        if (mLoading) {
            return;
        }
        mLoading = true;
        CommonRequest mXimalaya = CommonRequest.getInstanse();
        // Switches the shared CommonRequest to the short HTTP config for this call; both callbacks
        // switch it back to the default config before any other check, even when the view is gone.
        mXimalaya.setHttpConfig(appContext.getXmShortConfig());

        Map<String, String> map = new HashMap<String, String>();
        map.put("album_id", id + "");
        map.put("sort", "asc");
        // Pages are 1-based; mCurrentPage starts at 1 and advances only on success.
        map.put("page", mCurrentPage + "");

        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {

            @Override
            public void onSuccess(TrackList object) {
                AppLog.log("XmTrackListFragment", "getTracks ok,object=" + object);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()){
                    return;
                }
                if (object != null) {
                    // The total page count drives the load-more check in onLastItemVisible.
                    mTotalPage = object.getTotalPage();
                    mAlbumTitle = object.getAlbumTitle();
                }
                if (object != null && object.getTracks() != null) {
                    String msg = "TrackList[totalCount:" + object.getTotalCount();
                    msg += ",totalPage:" + object.getTotalPage();
                    AppLog.log("XmTrackListFragment", msg + "]\n");
                    AppLog.log("XmTrackListFragment", "curtime=" + System.currentTimeMillis());
                    for (Track album : object.getTracks()) {
                        msg = "Track[trackName:" + album.getTrackTitle();
                        msg += ",updatedAt:" + album.getUpdatedAt();
                        msg += ",album:" + album.getAlbum().getAlbumTitle();
                        msg += ",playurl:" + album.getPlayUrl64();
                        msg += "  ,coverLarge:" + album.getCoverUrlLarge();
                        AppLog.log("XmTrackListFragment", msg + "]\n");
                    }
                    // The empty view is attached only once a response arrives, so no empty message
                    // shows while the first page is loading.
                    listView.setEmptyView(emptyView);
                    tracks.addAll(object.getTracks());
                } else {
                    listView.setEmptyView(emptyView);
                }
                // Passes the accumulated list, so mItems is rebuilt from page 1 onward each time.
                updateTrackList(tracks);
                mCurrentPage++;
                mLoading = false;
                // A success resets the failure count shared with searchTracks.
                retryCount = 0;
                // Stops the pull-to-refresh spinner whether the request came from a pull, a
                // load-more or the first load.
                getRefreshList(XmTrackListFragment.this).onRefreshComplete();
            }

            @Override
            public void onError(int code, String message) {
                AppLog.log("XmTrackListFragment", "getRadios error,code=" + code + ",message=" + message);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());

                if (isViewDestroyed()){
                    return;
                }

                // mLoading is cleared before retrying so the recursive call passes its guard; the
                // retry asks for the same page because mCurrentPage has not changed.
                mLoading = false;
                ++retryCount;
                // Three failed requests in a row are allowed: counts 1 and 2 retry, and the third
                // failure (count 3) resets the count, attaches the error view and clears the rows.
                if (retryCount < 3) {
                    loadAlbumTracks(getAlbumId(XmTrackListFragment.this));
                } else {
                    retryCount = 0;
                    listView.setEmptyView(errorView);

                    // An empty list makes updateTrackList clear mItems, replacing any pages
                    // already shown.
                    List<Track> emptyList = new ArrayList<Track>();
                    updateTrackList(emptyList);
                }
                getRefreshList(XmTrackListFragment.this).onRefreshComplete();
            }
        });
    }

    /**
     * 加载失败后的重试次数
     */
    public int retryCount = 0;

    /**
     * 搜索曲目
     */
    public void searchTracks() {
        // Follows loadAlbumTracks with the keyword request: the same mLoading guard, HTTP config
        // switch, page advance and three-failure retry.
        if (mLoading) {
            return;
        }
        mLoading = true;
        CommonRequest mXimalaya = CommonRequest.getInstanse();
        mXimalaya.setHttpConfig(appContext.getXmShortConfig());

        Map<String, String> map = new HashMap<String, String>();
        map.put("q", mSearchKeyword);
        map.put("page", mCurrentPage + "");
        CommonRequest.getSearchedTracks(map, new IDataCallBack<SearchTrackList>() {

            @Override
            public void onSuccess(SearchTrackList object) {
                AppLog.log("XmTrackListFragment", "getRadios ok,object=" + object);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()){
                    return;
                }

                if (object != null) {
                    mTotalPage = object.getTotalPage();
                    mAlbumTitle = object.getTagName();
                }
                if (object != null && object.getTracks() != null) {
                    AppLog.log("XmTrackListFragment", "getRadios ok,object.getTracks()=" + object.getTracks());
                    tracks.addAll(object.getTracks());
                }
                listView.setEmptyView(emptyView);
                updateTrackList(tracks);
                mCurrentPage++;
                retryCount = 0;
                mLoading = false;
                getRefreshList(XmTrackListFragment.this).onRefreshComplete();
            }

            @Override
            public void onError(int code, String message) {
                AppLog.log("XmTrackListFragment", "getRadios error,code=" + code + ",message="
                        + message);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if (isViewDestroyed()){
                    return;
                }
                mLoading = false;
                ++retryCount;
                if (retryCount < 3) {
                    searchTracks();
                } else {
                    retryCount = 0;
                    listView.setEmptyView(errorView);

                    List<Track> emptyList = new ArrayList<Track>();
                    updateTrackList(emptyList);
                }
                getRefreshList(XmTrackListFragment.this).onRefreshComplete();
            }
        });
    }

    /**
     * No menu is shown: playFromPosition runs through a PlaybackSwitchGuard with a delay argument
     * of 300, and the position travels boxed in the ValueRunnable's value.
     */
    public void showItemMenu(final int position) {
        PlaybackSwitchGuard loadingDialog = new PlaybackSwitchGuard(getActivity());
        loadingDialog.setFragmentManager(getFragmentManager());
        loadingDialog.runGuardedWithDelay(new ValueRunnable(Integer.valueOf(position)) {
            @Override
            public void run() {
                int position = (Integer) value;
                playFromPosition(position);
            }
        }, 300);
    }

    /**
     * Builds and shows the dialog only when none exists, so taps while it is open do nothing;
     * position is an mItems index, arriving as the menu id from onClickEdit.
     */
    public void showDownloadDialog(final int position) {
        if (editNetworkDialog == null) {
            editNetworkDialog = new EditNetworkDialog();
            // Clearing the field on dismiss lets the next call build a fresh dialog.
            editNetworkDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    editNetworkDialog = null;
                }
            });
            editNetworkDialog.setListener(new EditNetworkDialog.EditNetworkListener() {
                @Override
                public void onDownload() {
                    // Acts on mSelectedItem, fixed when the dialog was built.
                    final XmTrackListItemInfo trackItem = mSelectedItem;
                    DownloadedFile mDownloadFile = new DownloadedFile(null, mSourceId,
                            trackItem.name, trackItem.playUrl, trackItem.coverUrl, null,
                            3, 0L);
                    // When removeExisting returns true, the already-downloaded toast is shown and
                    // nothing is queued; otherwise isDuplicate checks the download queue first, so
                    // a track already queued is not enqueued again.
                    boolean bResult = downloadedFileManager.removeExisting(mDownloadFile);
                    if (bResult) {
                        showToast(appContext.getString(R.string.already_download));
                    } else {
                        DownloadSongInfo downloadTask = new DownloadSongInfo(null, mSourceId,
                                trackItem.name, trackItem.playUrl, trackItem.coverUrl,
                                3, 0L);
                        bResult = downloadSongManager.isDuplicate(downloadTask);
                        if (bResult) {
                            showToast(appContext.getString(R.string.alreadyin_download_queue));
                        } else {
                            downloadSongManager.enqueue(downloadTask);
                        }
                    }
                }

                @Override
                public void onFavorite() {
                    final XmTrackListItemInfo trackItem = mSelectedItem;
                    FavoriteTrack favoriteTrack = new FavoriteTrack(null, mSourceId,
                            trackItem.name, trackItem.playUrl, trackItem.coverUrl,
                            3, trackItem.id);
                    favoriteTrack.setScheduleId(0L);
                    // Toggles the favorite: a present track is removed, an absent one added, and
                    // the list is saved either way.
                    if (favoriteManager.containsFavorite(favoriteTrack)) {
                        favoriteManager.removeFavorite(favoriteTrack, favoriteListener);
                    } else {
                        favoriteManager.addFavorite(favoriteTrack, favoriteListener);
                    }

                    favoriteManager.containsFavorite(favoriteTrack);
                    favoriteManager.saveFavorites();

                    // The dialog's favorite state is read back from the manager after saving, so
                    // it reflects what the manager holds.
                    if (favoriteManager.containsFavorite(favoriteTrack)) {
                        editNetworkDialog.setFavorite(true);
                    } else {
                        editNetworkDialog.setFavorite(false);
                    }
                }
            });

            // The initial favorite state is set before the dialog is shown, so its toggle starts
            // from the manager's current answer.
            mSelectedItem = mItems.get(position);
            XmTrackListItemInfo trackItem = mSelectedItem;
            FavoriteTrack favoriteTrack = new FavoriteTrack(null, mSourceId,
                    trackItem.name, trackItem.playUrl, trackItem.coverUrl,
                    3, trackItem.id);
            favoriteTrack.setScheduleId(0L);
            if (favoriteManager.containsFavorite(favoriteTrack)) {
                editNetworkDialog.setFavorite(true);
            } else {
                editNetworkDialog.setFavorite(false);
            }

            editNetworkDialog.showDialog(getFragmentManager());
        }
    }

    /**
     * Replaces the play queue with every content row of the list and starts playback at the row at
     * position.
     */
    public void playFromPosition(int position) {
        boolean found = false;
        for (XmTrackListItemInfo trackItem : mItems) {
            if (trackItem.type == ListItemType.CONTENT) {
                found = true;
                break;
            }
        }

        // Also covers findFirstContent returning -1: with no content rows, nothing is queued and a
        // toast is shown.
        if (!found) {
            showToast("没有曲目");
            return;
        }

        // Pending after-line-in work is cancelled, and clear-pending and clear-queue objects are
        // enqueued before the play request is.
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));

        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;

        // offset counts content rows only, matching entries below, which also skip other rows;
        // tapping the third content row gives offset 2.
        int playIndex = countContentBefore(position);
        request.offset = playIndex;

        request.request = (new SwitchState());

        // Fills the request's own entries list in mItems order.
        ArrayList<PlaybackInfo> items = request.entries;
        for (XmTrackListItemInfo trackItem : mItems) {
            if (trackItem.type != ListItemType.CONTENT) continue;
            PlaybackInfo playItem = new PlaybackInfo();
            playItem.playUrl = trackItem.playUrl;
            playItem.source = mSourceId;
            playItem.artist = null;
            playItem.title = trackItem.name;
            playItem.artworkUrl = trackItem.coverUrl;
            playItem.netSongId = 0L;
            playItem.type = 3;
            playItem.netSongId = trackItem.id;
            XimalayaExtra extra = new XimalayaExtra("track", 0L);
            playItem.extra = extra;
            items.add(playItem);
        }

        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    /**
     * Placeholder passed to the adapter for rows whose cover has not loaded.
     */
    public Drawable getDefaultCover() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Returns the mItems index of the first content row, or -1 when there is none; play-all passes
     * it on so playback starts at the first track.
     */
    public int findFirstContent() {
        for (int i = 0; i < mItems.size(); ++i) {
            if (mItems.get(i).type == ListItemType.CONTENT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts content rows strictly before position and stops there. Example: with types other,
     * content, content, content, other at indexes 0 to 4, position 3 counts indexes 1 and 2 and
     * returns 2. A negative position returns 0, because the loop breaks at index 0.
     */
    public int countContentBefore(int position) {
        int count = 0;
        for (int i = 0; i < mItems.size(); ++i) {
            if (i > position) break;
            if (mItems.get(i).type == ListItemType.CONTENT) {
                if (i < position) {
                    ++count;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Requests one cover by URL at the cover_image_size dimension, with doLoad allowing a
     * download. An invalid album never reaches CoverManager; it is reported through onCoverFailed
     * at once, which marks matching rows as not found through the handler.
     */
    public void loadCover(String url, boolean doLoad) {
        AlbumInfo albumInfo = new AlbumInfo(url, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(albumInfo);
        coverInfo.setSize(getResources().getDimensionPixelSize(
                R.dimen.cover_image_size));
        coverInfo.setDownload(doLoad);
        coverInfo.setListener(coverListener);

        // onAlbumRequested is empty in CoverCallback, so this call has no effect here.
        coverListener.onAlbumRequested(albumInfo);

        AppLog.debug("XmTrackListFragment", "album =" + albumInfo);
        if (!albumInfo.isValid()) {
            AppLog.debug("XmTrackListFragment", "album invalid");
            coverListener.onCoverFailed(coverInfo);
        } else {
            AppLog.debug("XmTrackListFragment", "album valid");
            coverManager.requestCover(coverInfo);
        }
    }

    /**
     * Picks the first visible row with no image, a cover URL and no not-found mark, and requests
     * that single cover; handler calls back here after each result.
     */
    public void loadVisibleCovers() {
        if (mCoverLoading) {
            return;
        }

        // While paused, mCoverLoading is left unchanged and no request starts.
        if (paused) return;

        mCoverLoading = true;
        String path = null;
        if (listView != null) {
            // Visible positions are shifted down by one to mItems indexes; the bounds check below
            // drops indexes outside mItems, such as -1 for the list's first row.
            for (int i = listView.getFirstVisiblePosition() - 1; i <= listView
                    .getLastVisiblePosition() - 1; ++i) {
                if (i < 0 || i >= mItems.size())
                    continue;
                if ((mItems.get(i).getCoverImage() == null)
                        && mItems.get(i).coverUrl != null && !mItems.get(i).isCoverNotFound) {
                    path = mItems.get(i).coverUrl;
                    break;
                }
            }
        }

        if (path != null) {
            loadCover(path, true);
        } else {
            // No candidate was found, so the flag is cleared to let a later call start a request.
            mCoverLoading = false;
        }
    }

    public void updateTrackList(List<Track> tracks) {
        AppLog.log("XmTrackListFragment", "updateTrackListUi");

        // mItems is cleared and refilled in place, so the adapter keeps the same list object.
        mItems.clear();

        // The leading and trailing items are added only when there is at least one track, so an
        // empty list leaves mItems empty.
        if (tracks != null && tracks.size() > 0) {
            XmTrackListItemInfo emptyHeader = new XmTrackListItemInfo();
            mItems.add(emptyHeader);
        }

        for (Track track : tracks) {
            XmTrackListItemInfo trackItem = new XmTrackListItemInfo(track.getTrackTitle(), track.getDuration(),
                    track.getPlayCount(), track.getCommentCount(),
                    track.getPlayUrl64(), track.getCoverUrlLarge(), track.getCreatedAt(),
                    null, track.getDataId());
            mItems.add(trackItem);
        }

        if (!mItems.isEmpty()) {
            // The trailing item gets the size at this point, one plus the track count; ten tracks
            // give 11.
            XmTrackListItemInfo emptyFooter = new XmTrackListItemInfo(mItems.size());
            mItems.add(emptyFooter);
        }

        // The adapter is created once per view, because onViewCreated resets it to null; later
        // calls refresh it with mItems.
        if (adapter != null) {
            adapter.refresh(mItems);
        } else {
            adapter = new TrackListAdapter(getActivity(), mItems);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(itemListener);
            adapter.setDefaultCoverDrawable(getDefaultCover());
            listView.setAdapter(adapter);
        }

        // Posted rather than called, so it runs after this call returns, once the list has taken
        // the new rows.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }

    /**
     * Adapter whose only change is an empty bottom text for every row.
     */
    public class TrackListAdapter extends XmTrackListAdapter {

        public TrackListAdapter(Context context, List<? extends XmTrackListItemInfo> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int pos) {
            return "";
        }
    }

    public XmTrackListAdapter.OnButtonClickListener itemListener = new XmTrackListAdapter.OnButtonClickListener() {
        @Override
        public void onClickEdit(int menuId) {
            // Menu id 0 opens batch edit over all content rows; any other id is used as an mItems
            // index for the download dialog.
            if (menuId == 0) {
                final CommonBatchEditFragment fragment = new CommonBatchEditFragment();
                // Any batch edit fragment already registered under the same tag is removed before
                // the new one is pushed, so a previous one is not left behind.
                getMainController().removeFragmentByTag(fragment.getFragmentName());
                List<TrackListItem> batchItem = new ArrayList<>();
                for (XmTrackListItemInfo trackItem : mItems) {
                    if (trackItem.type == ListItemType.CONTENT) {
                        batchItem.add(new TrackListItem(trackItem.getName(), null,
                                mSourceId, trackItem.playUrl, trackItem.coverUrl,
                                3, 0L, trackItem.id, 0L));
                    }
                }
                fragment.setSourceItems(batchItem);
                // In off-car mode the batch editor's add action is hidden.
                if (appContext.mInOffCarMode) {
                    fragment.setAddVisible(false);
                    fragment.setAddVisible(false);
                }
                getMainController().pushFragment(fragment);
            } else {
                showDownloadDialog(menuId);
            }
        }

        @Override
        public void onClickPlayAll(int position) {
            // Play-all is blocked in off-car mode; otherwise it plays from the first content row.
            if (appContext.mInOffCarMode) {
                showToast(getResources().getString(R.string.off_car_mode_warning));
            } else {
                int playIndex = findFirstContent();
                showItemMenu(playIndex);
            }
        }

        @Override
        public void onClickAdd(int position) {
        }

        // The adapter reports rows drawn without a cover; this restarts the cover chain, which
        // returns at once if a request is already running.
        @Override
        public void onCoverDrawableNull(int position) {
            loadVisibleCovers();
        }
    };

    /**
     * Turns CoverManager results into handler messages, 2 for failure and 1 for a download, so
     * they are handled on the handler's thread.
     */
    public class CoverCallback implements CoverListener {

        @Override
        public void onCoverStart(CoverInfo obj) {
        }

        @Override
        public void onCoverFailed(CoverInfo obj) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = obj;
            if (getHandler(XmTrackListFragment.this) != null) getHandler(XmTrackListFragment.this).sendMessage(msg);
        }

        @Override
        public void onAlbumRequested(AlbumInfo obj) {

        }

        @Override
        public void onCoverDownloaded(CoverInfo obj) {
            AppLog.debug("XmTrackListFragment", String.format("onCoverDownloaded"));

            Message msg = new Message();
            msg.what = 1;
            msg.obj = obj;
            if (getHandler(XmTrackListFragment.this) != null)  getHandler(XmTrackListFragment.this).sendMessage(msg);
        }

    }

    /**
     * Single listener attached to every CoverInfo built by loadCover.
     */
    public CoverCallback coverListener = new CoverCallback();

    /**
     * Only start and error events are logged; the other events do nothing here.
     */
    public DownloadSongListener downloadListener = new DownloadSongListener() {
        @Override
        public void onDownloadPaused(DownloadSongInfo task) {

        }

        @Override
        public void onDownloadResumed(DownloadSongInfo task) {

        }

        @Override
        public void onDownloadStart(DownloadSongInfo task) {
            AppLog.log("XmTrackListFragment", "onDownloadStart " + task);

        }

        @Override
        public void onDownloadFinished(DownloadSongInfo task) {

        }

        @Override
        public void onDownloadError(DownloadSongInfo task) {
            AppLog.log("XmTrackListFragment", "onDownloadNotFound " + task);
        }
    };

    public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged() {
            // Changes are recorded only while the fragment is paused.
            if (paused) {
                favoritesChanged = true;
            }
        }
    };

    /**
     * Static accessors that the anonymous listeners use to reach this fragment's fields.
     */
    public static PullToRefreshListView getRefreshList(XmTrackListFragment fragment) {
        return fragment.pullRefreshListView;
    }

    public static boolean isLoading(XmTrackListFragment fragment) {
        return fragment.mLoading;
    }

    public static boolean setLoading(XmTrackListFragment fragment, boolean loading) {
        fragment.mLoading = loading;
        return loading;
    }

    public static boolean isSearchMode(XmTrackListFragment fragment) {
        return fragment.mSearchMode;
    }

    public static long getAlbumId(XmTrackListFragment fragment) {
        return fragment.mAlbumId;
    }

    public static Handler getHandler(XmTrackListFragment fragment) {
        return fragment.handler;
    }

}
