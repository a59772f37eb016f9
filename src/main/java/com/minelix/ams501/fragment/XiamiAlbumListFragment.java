/*
 * Shows a pageable list of Xiami albums inside a pull-to-refresh list, either one artist's albums
 * or the search results for a keyword. searchAlbums and loadAlbumsByArtist request one page at a
 * time and append it to albums. updateAlbumList then rebuilds the rows from all loaded pages, may
 * add a trailer row, and hands the rows to the adapter. Pulling down restarts from page 1, and
 * reaching the last row fetches the next page while hasMore is set. Covers load one at a time for
 * visible rows: loadNextCover asks CoverManager, the listener posts the outcome to handler, and
 * handler stores the image and calls loadNextCover again. The setters are read when the view is
 * built or on the first resume, so they belong before the fragment is shown.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.XiamiAlbumListAdapter;
import com.minelix.ams501.adapter.XiamiAlbumListItemInfo;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.Album;
import com.minelix.ams501.xiami.data.AlbumList;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.util.ActivityHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiAlbumListFragment extends BaseSupportFragment {

    protected ListView albumListView;
    protected List<XiamiAlbumListItemInfo> albumItems;
    protected XiamiAlbumListAdapter adapter;
    /**
     * Sent as artist_id by loadAlbumsByArtist, so it must be set before the first resume.
     */
    int artistId;
    private String keyword;
    /**
     * Set only by setShowSearchResult and never cleared. It chooses search or artist requests, the
     * trailer rule, and whether onViewCreated keeps albums.
     */
    private boolean searchMode;
    private String selectedPath;
    /**
     * Number of search matches from setOriAlbumLists; it reaches the screen only through the
     * search trailer row once hasMore is false.
     */
    private int totalCount;
    /**
     * True for each new view, so the first visible onResume issues one initial request; later
     * resumes only refresh the bars and covers.
     */
    private boolean firstLoad;
    /**
     * True while a page request is in flight. Both request methods return at once while it is set,
     * so at most one page request runs at a time.
     */
    private boolean loading;
    /**
     * Read in initViews to show this fragment's own sub title bar, so it must be set before the
     * view is created. It also hides the shared title bar and is forwarded to opened track lists.
     */
    private boolean showTitleBar;
    private LinearLayout subTitleBar;
    private String title;
    /**
     * When true, onResume puts selectedPath into the shared title bar before showing it.
     */
    private boolean autoPlay;

    @Override
    public String getFragmentName() {
        return "XiamiAlbumListFragment";
    }

    /**
     * 虾米分页查询
     */
    int currentPage;
    /**
     * Holds every page fetched so far; albumItems is rebuilt from it after each response. In
     * search mode onViewInit leaves it untouched, and the first search of each view starts it
     * afresh from page 1.
     */
    List<Album> albums;
    private PullToRefreshListView pullListView;
    /**
     * Copied from the last successful reply's isMore. It is false until the first reply arrives,
     * so reaching the end before then only shows the no-more toast.
     */
    boolean hasMore = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(intent.getAction())) {
            intent.getIntExtra("CMD", 0);
        }
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    /**
     * Resets paging, loading and cover state for a new view. adapter is nulled so the next
     * updateAlbumList builds an adapter for the new list view instead of refreshing the one set on
     * the old view.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        currentPage = 1;
        hasMore = false;
        loading = false;
        firstLoad = true;
        coverLoading = false;
        albumItems = new ArrayList<XiamiAlbumListItemInfo>();
        if (!searchMode)
            albums = new ArrayList<Album>();
        adapter = null;
        imageLoader = new ActivityHelper(getActivity(), handler);
        coverManager = CoverManager.getInstance();
        initViews(view);
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    View emptyView, errorView;

    /**
     * Builds a path-only cover request sized to collect_image_size and passes small as the
     * download flag. If isValid rejects the request, it goes straight to onCoverFailed, which
     * marks rows with that URL as not found so loadNextCover skips them.
     */
    public void loadAlbumCover(String logoUrl, boolean small) {
        AlbumInfo info = new AlbumInfo(logoUrl, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo c = new CoverInfo(info);
        c.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
        c.setDownload(small);
        c.setListener(coverListener);
        coverListener.onAlbumRequested(info);
        com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "album =" + info);
        if (info.isValid()) {
            com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "album valid");
            coverManager.requestCover(c);
        } else {
            com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "album invalid");
            coverListener.onCoverFailed(c);
        }
    }

    /**
     * Rebuilds every row from newAlbums. Callers pass either the whole accumulated albums list or
     * an empty list, so earlier pages stay on screen after each new page. An empty list leaves no
     * rows and no trailer, and the list then shows its empty view.
     */
    protected void updateAlbumList(List<Album> newAlbums) {
        com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "updateAlbumListUi");
        albumItems.clear();
        for (Album album : newAlbums) {
            XiamiAlbumListItemInfo item = new XiamiAlbumListItemInfo(album.getAlbumName(), null, album.getAlbumId(), album.getArtistName(), album.getGrade(), album.getAlbumCategory(),
                    album.getGmtPublish(), album.getAlbumLogo());
            albumItems.add(item);
        }
        // The trailer only follows real rows. In search mode it carries totalCount and appears
        // only after the last page. In artist mode it always appears and carries the album count.
        // Example: 25 albums give 25 rows plus a trailer built from 25, because size() is read
        // before the trailer is added.
        if (!albumItems.isEmpty()) {
            if (searchMode) {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "hasMore = " + hasMore);
                if (hasMore)
                {
                    //no more label here
                } else {
                    albumItems.add(new XiamiAlbumListItemInfo(totalCount));
                }
            } else {
                albumItems.add(new XiamiAlbumListItemInfo(albumItems.size()));
            }
        }
        // Created once per view, because onViewCreated nulls it; after that, refresh receives the
        // same rebuilt albumItems list.
        if (adapter == null) {
            adapter = new AlbumListAdapter(getActivity(), albumItems);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(adapterListener);
            adapter.setDefaultCoverDrawable(getDefaultCover());
            albumListView.setAdapter(adapter);
        } else {
            adapter.refresh(albumItems);
        }
        // Cover loading is queued on handler instead of being called directly, so the visible-row
        // scan runs after this call has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadNextCover();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xiami_album_list;
    }

    protected void initViews(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        errorView = view.findViewById(R.id.list_error_view);
        subTitleBar = (LinearLayout) view.findViewById(R.id.sub_title_bar);
        // The sub title bar and back button are set up only when showTitleBar was set before the
        // view was created; otherwise the bar keeps the visibility from the layout.
        if (showTitleBar) {
            subTitleBar.setVisibility(View.VISIBLE);
            ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainController().popFragment();
                }
            });
            ((TextView) view.findViewById(R.id.text_title)).setText(title);
        }
        pullListView = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // While a request is in flight, nothing is reset and the call below returns at its
                // loading guard; the pending reply then ends the refresh animation. Otherwise page
                // 1 is fetched into an emptied albums list, so the reply replaces all rows.
                if (!loading) {
                    albums.clear();
                    currentPage = 1;
                }
                if (searchMode)
                    searchAlbums();
                else
                    loadAlbumsByArtist();
            }
        });
        // currentPage already points past the last loaded page, so this fetches the next page only
        // while hasMore is set; otherwise it shows the no-more toast.
        pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "mCurrentPage=" + currentPage + ",mHasMore=" + hasMore);
                if (searchMode) {
                    if (hasMore)
                        searchAlbums();
                } else {
                    if (hasMore)
                        loadAlbumsByArtist();
                }
                if (!hasMore) {
                    showToast(getActivity()
                            .getString(R.string.no_more_content));
                }

            }
        });
        albumListView = pullListView.getRefreshableView();
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh list has a header row
                int pos = position - 1;
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "list_album position = " + pos);
                // Example: position 3 maps to albumItems index 2. Only positions inside albumItems
                // open a track list.
                if (pos < albumItems.size()) {
                    XiamiTrackListFragment frgTrackList = new XiamiTrackListFragment();
                    frgTrackList.setTrackType(XiamiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderAlbum);
                    com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "albumId = " + albumItems.get(pos).id);
                    // The play tag and the track list's own title bar are passed on only when this
                    // fragment shows its own title bar; the title text and album id are always
                    // passed.
                    if (showTitleBar) {
                        frgTrackList.setPlayTag(albumItems.get(pos).name);
                        frgTrackList.setShowTitleBar(true);
                    }
                    frgTrackList.setTitleText(albumItems.get(pos).name);
                    frgTrackList.setAlbumId(albumItems.get(pos).id);
                    getMainController().pushFragment(frgTrackList);
                }
            }
        });
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowSearchResult() {
        this.searchMode = true;
    }

    public void setKeyWord(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Takes the first albums of a search and the total number of matches.
     */
    public void setOriAlbumLists(List<Album> albums, int totalCount) {
        this.albums = albums;
        this.totalCount = totalCount;
    }

    /**
     * Adapter subclass that returns empty bottom text for every row.
     */
    class AlbumListAdapter extends XiamiAlbumListAdapter {

        public AlbumListAdapter(Context context, List<? extends XiamiAlbumListItemInfo> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int item) {
            return "";
        }
    }

    ActivityHelper imageLoader;
    boolean coverLoading;
    CoverManager coverManager;
    boolean paused;
    /**
     * Receives cover outcomes posted by CoverLoadListener: what 1 is a download and what 2 is a
     * failure. Each outcome clears coverLoading and normally calls loadNextCover, so covers load
     * one after another. Messages that arrive after viewDestroyed is set are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (viewDestroyed)
                return;
            Bitmap bitmap;
            switch (msg.what) {
                default:
                    break;
                case 1:
                    final CoverInfo o = (CoverInfo) msg.obj;
                    bitmap = o.getBitmaps()[0];
                    coverLoading = false;
                    // A missing bitmap or a detached activity ends the chain here without
                    // requesting another cover. coverLoading is already cleared, so the next
                    // loadNextCover call from elsewhere can start again.
                    if (bitmap == null || getActivity() == null)
                        return;

                    // Several rows can share one cover URL, and every matching row receives the
                    // image.
                    for (XiamiAlbumListItemInfo c :
                            albumItems) {
                        if (o.getPath().equals(c.coverUrl)) {
                            c.setCoverImage(new BitmapDrawable(getActivity().getResources(), bitmap));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (getActivity() == null)
                        return;
                    loadNextCover();
                    break;
                case 2:
                    coverLoading = false;
                    final CoverInfo fail = (CoverInfo) msg.obj;
                    for (XiamiAlbumListItemInfo c :
                            albumItems) {
                        if (fail.getPath().equals(c.coverUrl)) {
                            // loadNextCover's scan skips marked rows, so this URL is not requested
                            // again until updateAlbumList rebuilds albumItems.
                            c.isCoverNotFound = true;
                        }
                    }
                    loadNextCover();
                    break;
            }
        }
    };
    XiamiAlbumListAdapter.OnButtonClickListener adapterListener = new XiamiAlbumListAdapter.OnButtonClickListener() {
        @Override
        public void onClickAdd(int position) {

        }

        @Override
        public void onClickPlayAll(int position) {

        }

        @Override
        public void onClickEdit(int position) {

        }

        // Restarts the cover chain; loadNextCover returns at once while a cover request is pending
        // or the fragment is paused.
        @Override
        public void onCoverDrawableNull(int position) {
            loadNextCover();
        }
    };

    /**
     * Requests at most one cover. It scans the visible rows from the top for the first item with
     * no image, a non-null coverUrl and no not-found mark. coverLoading stays true until handler
     * receives the outcome; if no candidate is found, it is reset so a later call can scan again.
     */
    void loadNextCover() {
        if (coverLoading) {
            return;
        }
        if (paused)
            return;
        coverLoading = true;
        String logoUrl = null;
        if (albumListView != null) {
            int first = albumListView.getFirstVisiblePosition();
            int last = albumListView.getLastVisiblePosition();
            // Visible positions count the header row, so the index is position minus one. Example:
            // visible positions 0 to 5 scan i from -1 to 4; -1 is skipped, leaving albumItems 0 to
            // 4.
            for (int i = first - 1; i <= last - 1; i++) {
                if (i < 0 || i >= albumItems.size())
                    continue;
                if (albumItems.get(i).getCoverImage() == null && albumItems.get(i).coverUrl != null && !albumItems.get(i).isCoverNotFound) {
                    logoUrl = albumItems.get(i).coverUrl;
                    break;
                }
            }
        }

        if (logoUrl != null) {
            loadAlbumCover(logoUrl, true);
        } else
            coverLoading = false;
    }

    CoverLoadListener coverListener = new CoverLoadListener();

    /**
     * Forwards CoverManager outcomes to handler as messages, so the row updates run in
     * handleMessage rather than inside the callback.
     */
    class CoverLoadListener implements com.minelix.dms500.cover.CoverListener {

        @Override
        public void onAlbumRequested(AlbumInfo albumInfo) {

        }

        @Override
        public void onCoverDownloaded(CoverInfo albumInfo) {
            com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = albumInfo;
            handler.sendMessage(msg);
        }

        @Override
        public void onCoverStart(CoverInfo albumInfo) {

        }

        @Override
        public void onCoverFailed(CoverInfo albumInfo) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = albumInfo;
            handler.sendMessage(msg);
        }

    };


    Drawable getDefaultCover() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Requests page currentPage of the search for keyword. The reply appends to albums, so albums
     * must be non-null by then; in search mode onResume creates it before the first search.
     */
    public void searchAlbums() {
        com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "loadAlbumsFromSearch");
        if (loading) {
            return;
        }
        loading = true;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", keyword);
        map.put("page", currentPage);
        XiamiCommonRequest.getSearchAlbums(map, new  IXiamiDataCallback<AlbumList>() {

            // A reply for a destroyed view is dropped and loading stays true until onViewCreated
            // resets it. Otherwise the rows are cleared and errorView becomes the empty view.
            // albums and currentPage are kept, so a later request asks for the same page again.
            @Override
            public void onError(int errorCode, String message) {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "errorCode=" + errorCode + ",message=" + message);
                boolean invalid = isViewDestroyed();
                if (invalid)
                    return;

                loading = false;
                albumListView.setEmptyView(errorView);
                updateAlbumList(new ArrayList<Album>());
                pullListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(AlbumList albumList) {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "albumList=" + albumList);
                boolean invalid = isViewDestroyed();
                if (invalid)
                    return;

                // albums grows across pages, and currentPage advances only after a successful
                // reply.
                albums.addAll(albumList.getAlbums());
                albumListView.setEmptyView(emptyView);
                // Set before updateAlbumList, so the trailer decision uses this reply's flag.
                hasMore = albumList.isMore();
                updateAlbumList(albums);
                ++currentPage;
                loading = false;
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * Follows the same flow as searchAlbums but sends artist_id instead of key. Here albums is
     * created in onViewCreated.
     */
    public void loadAlbumsByArtist() {
        if (loading) {
            return;
        }
        loading = true;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("artist_id", artistId);
        map.put("page", currentPage);
        XiamiCommonRequest.getArtistAlbum(map, new  IXiamiDataCallback<AlbumList>() {

            @Override
            public void onError(int errorCode, String message) {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "errorCode=" + errorCode + ",message=" + message);
                boolean invalid = isViewDestroyed();
                if (invalid)
                    return;

                loading = false;
                albumListView.setEmptyView(errorView);
                updateAlbumList(new ArrayList<Album>());
                pullListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(AlbumList albumList) {
                com.minelix.ams501.util.AppLog.debug("XiamiAlbumListFragment", "albumList=" + albumList);
                boolean invalid = isViewDestroyed();
                if (invalid)
                    return;

                albums.addAll(albumList.getAlbums());
                albumListView.setEmptyView(emptyView);
                updateAlbumList(albums);
                ++currentPage;
                // Set after updateAlbumList, unlike in the search path; the artist trailer does
                // not read hasMore, so this order does not change the rows.
                hasMore = albumList.isMore();
                loading = false;
                pullListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops loadNextCover from starting new cover requests until onResume. A request already sent
     * still reports through handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that isFragmentVisible reports as hidden skips everything below, including
        // the first load and cover loading.
        if (!isFragmentVisible())
            return;
        if (firstLoad) {
            firstLoad = false;
            if (searchMode)
            {
                albums = new ArrayList<Album>();
                searchAlbums();
            }else
                loadAlbumsByArtist();
        }
        // The shared title bar is hidden in search mode or when this fragment shows its own.
        // Otherwise it is shown, with selectedPath as its title only when autoPlay is set.
        if (getTitleBarFragment() != null) {
            if (searchMode || showTitleBar)
                getTitleBarFragment().setParentVisible(false);
            else {
                if (autoPlay)
                    getTitleBarFragment().setTitleAndIcon(selectedPath, 0);
                getTitleBarFragment().setParentVisible(true);
            }
        }
        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
        // paused must be cleared before loadNextCover, which would otherwise return at once.
        paused = false;
        loadNextCover();
    }
}
