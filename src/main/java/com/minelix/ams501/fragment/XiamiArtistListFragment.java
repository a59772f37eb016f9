/*
 * Shows a scrollable artist list in one of two modes: local database rows with more than 1000
 * likes, or paged results of a keyword search. In database mode, a background thread reads the
 * rows under a shared lock, then posts them to uiHandler, and updateArtistList puts the hot
 * artists first and then sorts everyone by pinyin; in search mode, each page is appended to
 * artists and the whole list is rebuilt. Covers for visible rows are fetched one at a time:
 * loadVisibleCover asks CoverManager for the first missing cover, and CoverCallback posts the
 * result to uiHandler, which stores it and asks for the next one. The loadingArtists,
 * loadingRecommend and coverLoading flags stop overlapping requests. The search setters must be
 * called before the first onResume to affect the first load.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.XiamiArtistListItemInfo;
import com.minelix.ams501.adapter.XiamiArtistListAdapter;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.XiamiArtistUpdateManager;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.Artist;
import com.minelix.ams501.xiami.data.ArtistList;
import com.minelix.ams501.xiami.cache.XiamiArtistEntity;
import com.minelix.ams501.xiami.cache.XiamiArtistDatabase;
import com.minelix.dms500.AppContext;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.util.ActivityHelper;
import com.minelix.library.sortlistview.CharacterParser;
import com.minelix.library.sortlistview.PinyinComparator;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class XiamiArtistListFragment extends BaseSupportFragment {
    protected ListView listView;
    protected List<XiamiArtistListItemInfo> artistItems;
    protected XiamiArtistListAdapter adapter;
    /**
     * True while one cover request is in flight, so loadVisibleCover returns early and covers are
     * fetched one at a time; uiHandler clears it on both success and failure.
     */
    boolean coverLoading;
    View emptyView;
    View errorView;
    /**
     * Search pages build up here, and each search success rebuilds the list from the whole of it;
     * database loads pass their own list instead.
     */
    List<Artist> artists;
    /**
     * Next search page to request: it starts at 1 and goes up after each successful search page.
     * Pull refresh (when no load is running) and loadRecommendArtists set it back to 1.
     */
    int currentPage;
    CoverManager coverManager;
    /**
     * Set by onPause and cleared by onResume; while set, loadVisibleCover starts nothing.
     */
    boolean paused;
    ActivityHelper asyncLoader;
    private CharacterParser characterParser;
    XiamiArtistUpdateManager updateManager;
    XiamiArtistDatabase artistDatabase;
    protected PinyinComparator pinyinComparator;
    private PullToRefreshListView pullListView;
    /**
     * Holds the value given to setEmbedded. When true, covers load only while resumed, and the
     * first onResume leaves the database load to onVisible.
     */
    boolean userVisible;
    private boolean firstResume;
    protected boolean isLandscape = false;
    private long lastRefreshTime = -1;
    private boolean loadingArtists;
    private boolean loadingRecommend;
    /**
     * Each count is -1 until its load completes; compareArtistCounts waits until neither is -1.
     */
    int serverArtistCount = -1;
    int databaseArtistCount = -1;
    /**
     * Only a successful search sets this, from isMore; the last-item listener and the search
     * footer both read it.
     */
    boolean hasMore = false;
    String artistCategory = "chinese_B";
    String areaFilter = "";
    private String searchKey;
    /**
     * Holds the total match count given to setOriArtistLists; the search-mode footer row is built
     * from it.
     */
    private int footerTextRes;

    private boolean searchMode = false;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Cover results and database rows are posted here, so the list and
     * adapter only change on that thread. What 1 means a cover arrived, what 2 means it failed.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the view is destroyed are dropped, because the adapter
            // and list views may already be released.
            if (viewDestroyed) return;
            switch (msg.what) {
                case 1: // cover downloaded
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    // Only the first bitmap of the cover result is used.
                    Bitmap bm = coverInfo.getBitmaps()[0];
                    // Cleared before the loadVisibleCover call below, otherwise that call would
                    // return at once and the chain of cover requests would stop.
                    coverLoading = false;
                    if (bm != null && getActivity() != null) {
                        // Every row whose coverUrl matches gets the drawable, so rows that share
                        // one logo URL are filled by a single download.
                        for (XiamiArtistListItemInfo item : artistItems) {
                            if (coverInfo.getPath().equals(item.coverUrl)) {
                                Drawable d = new BitmapDrawable(getActivity().getResources(),
                                        bm);
                                item.setCoverImage(d);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // Chains the next request: each finished cover starts the next visible row
                    // that still lacks one, until none is left.
                    loadVisibleCover();
                    break;
                case 2: // cover failed
                    coverLoading = false;
                    CoverInfo cover2 = (CoverInfo) msg.obj;
                    for (XiamiArtistListItemInfo item : artistItems) {
                        if (cover2.getPath().equals(item.coverUrl)) {
                            // Marking the row means loadVisibleCover skips it; without this the
                            // same failing URL would be requested again on every pass.
                            item.isCoverNotFound = true;
                        }
                    }
                    loadVisibleCover();
                    break;
            }
        }
    };
    /**
     * Only onCoverDrawableNull does anything: when the adapter meets a row with no drawable, it
     * starts cover loading. The three button callbacks do nothing.
     */
    XiamiArtistListAdapter.OnButtonClickListener adapterListener = new XiamiArtistListAdapter.OnButtonClickListener() {

        @Override
        public void onClickPlayAll(int index) {
        }

        @Override
        public void onClickEdit(int index) {
        }

        @Override
        public void onClickAdd(int index) {
        }

        @Override
        public void onCoverDrawableNull(int index) {
            loadVisibleCover();
        }
    };
    CoverCallback coverCallback = new CoverCallback();

    @Override
    public String getFragmentName() {
        return "XiamiArtistListFragment";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(intent.getAction())) {
            int subCommand = intent.getIntExtra("CMD", 0);
        }
    }

    /**
     * Resets every load flag and both lists each time a view is created, with adapter set to null.
     * This makes the first updateArtistList build a fresh adapter and lets onVisible start a load.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        currentPage = 1;
        hasMore = false;
        loadingArtists = false;
        loadingRecommend = false;
        firstResume = true;
        coverLoading = false;
        artistItems = new ArrayList<>();
        artists = new ArrayList<>();
        // The update manager and the artist database are both shared instances taken from
        // appContext.
        updateManager = appContext.mXiamiArtistUpdateManager;
        adapter = null;
        asyncLoader = new ActivityHelper(getActivity(), uiHandler);
        coverManager = CoverManager.getInstance();
        artistDatabase = appContext.mXiamiArtistDatabase;
        initListView(view);
    }

    public void setArtistCategory(String artistCategory)
    {
        this.artistCategory = artistCategory;
    }

    /**
     * Puts the fragment in search mode: loads go to the search request, rows keep server order,
     * and there is no hot section. Nothing in this class turns it off again.
     */
    public void setShowSearchResult() {
        this.searchMode = true;
    }

    public void setKeyWord(String keyWord) {
        this.searchKey = keyWord;
    }

    /**
     * Takes the first artists of a search and the total number of matches, which the search footer
     * row shows.
     */
    public void setOriArtistLists(List<Artist> artists, int totalCount) {
        this.artists = artists;
        this.footerTextRes = totalCount;
    }

    /**
     * Wraps the URL in a path-only AlbumInfo and asks for a cover sized to cover_image_size, with
     * the result going to coverCallback. An invalid album is reported at once through
     * onCoverFailed, which posts message 2, so the row is marked not found and the chain goes on.
     */
    public void loadAlbumCover(String coverPath, boolean downloadIfInvalidAllowed) {
        AlbumInfo albumInfo = new AlbumInfo(coverPath, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(albumInfo);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(downloadIfInvalidAllowed);
        coverInfo.setListener(coverCallback);
        // Does nothing here, because CoverCallback.onAlbumRequested is empty.
        coverCallback.onAlbumRequested(albumInfo);
        AppLog.debug("XiamiArtistListFragment", "album =" + albumInfo);
        if (!albumInfo.isValid()) {
            AppLog.debug("XiamiArtistListFragment", "album invalid");
            coverCallback.onCoverFailed(coverInfo);
        } else {
            AppLog.debug("XiamiArtistListFragment", "album valid");
            coverManager.requestCover(coverInfo);
        }
    }

    /**
     * Rebuilds artistItems from the list. Outside search mode, artists with more than 20000 likes
     * are copied to a hot section sorted by likes, highest first. All artists, hot ones included,
     * then follow in pinyin order, then a footer row. Example: likes 50000, 30000 and 500 give hot
     * rows 50000 and 30000, then all three artists in pinyin order, then a footer made with 5.
     */
    protected void updateArtistList(List<Artist> list) {
        AppLog.debug("XiamiArtistListFragment", "updateArtistListUi,list.count = " + list.size());
        artistItems.clear();
        final ArrayList<XiamiArtistListItemInfo> hotItems = new ArrayList<>();
        ArrayList<XiamiArtistListItemInfo> items = new ArrayList<>();
        for (Artist artist : list) {
            XiamiArtistListItemInfo item = new XiamiArtistListItemInfo(artist.getArtistName(), null, artist.getArtistId(),
                artist.getCountLikes(),
                artist.getEnglishNameShort(),artist.getRecommends(),
                    artist.getArtistLogo());
            if (!searchMode) {
                // The limit is exclusive: an artist with exactly 20000 likes stays out of the hot
                // section.
                if (item.countLikes > 20000L) {
                    hotItems.add(item);
                }
                items.add(item);
            } else {
                artistItems.add(item);
            }
        }
        if (!searchMode) {
            // Returns 1 when the first artist has fewer likes, so the order is descending; equal
            // counts keep their order because Collections.sort is stable.
            Collections.sort(hotItems, new Comparator() {
                public int compareByLikes(XiamiArtistListItemInfo v1, XiamiArtistListItemInfo v2) {
                    if (v1.countLikes < v2.countLikes) {
                        return 1;
                    }
                    if (v1.countLikes == v2.countLikes) {
                        return 0;
                    }
                    return -1;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByLikes((XiamiArtistListItemInfo) lhs, (XiamiArtistListItemInfo) rhs);
                }
            });
            // pinyinComparator is created in initListView, so this needs initListView to have run
            // first, which onViewCreated makes sure of.
            Collections.sort(items, pinyinComparator);
            for (XiamiArtistListItemInfo item : hotItems) {
                // The hot rows get the "?" sort letter after the pinyin sort has run, so the
                // letter does not change the order.
                item.setSortLetters("?");
            }
            artistItems.addAll(hotItems);
            artistItems.addAll(items);
        }
        // An empty result adds no footer, so the list stays empty and the ListView's empty or
        // error view can show.
        if (!artistItems.isEmpty()) {
            if (searchMode) {
                AppLog.debug("XiamiArtistListFragment", "hasMore = " + hasMore);
                // In search mode the footer, built with the total match count, is added only once
                // the server reports no more pages.
                if (!hasMore) {
                    artistItems.add(new XiamiArtistListItemInfo(footerTextRes)); // footer
                }
            }
            else {
                // The footer is made from the row count before it is added, hot copies included.
                artistItems.add(new XiamiArtistListItemInfo(artistItems.size())); // footer
            }
        }

        // adapter is null after onViewCreated or onDestroyView, so the first update after either
        // one creates and attaches a new adapter with the default cover drawable.
        if (adapter == null) {
            adapter = new ArtistListAdapter(getActivity(), artistItems);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(adapterListener);
            adapter.setDefaultCoverDrawable(getDefaultDrawable());
            listView.setAdapter(adapter);
        } else {
            adapter.refresh(artistItems);
        }
        // Posted rather than called at once, so it runs after the current message, once the
        // ListView has had a chance to take the new rows and the visible positions are current.
        uiHandler.post(new Runnable() {
        @Override
            public void run() {
                loadVisibleCover();
            }
        });
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_xiami_artist_list;
    }

    protected void initListView(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        errorView = view.findViewById(R.id.list_error_view);
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        SideBar sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        TextView dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // Looks up the first row for the touched letter; -1 means no row has that letter.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // Adds 1 for the one header row that the pull list puts before the items, the
                    // same offset used in onItemClick and loadVisibleCover.
                    listView.setSelection(position + 1);
                }
            }
        });

        pullListView = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Paging goes back to page 1 only when no load is running; while one is running,
                // the load call below returns early and that load ends the refresh.
                if (!loadingArtists) {
                    artists.clear();
                    currentPage = 1;
                }
                if (searchMode) {
                    // In search mode a pull refresh requests the search again from the current
                    // page.
                    loadArtistsFromSearch();
                }
                else {
                    loadArtistsFromDatabase();
                }
            }
        });
        pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                AppLog.debug("XiamiArtistListFragment", "mCurrentPage=" + currentPage + ",mHasMore=" + hasMore);
                // A next page is requested only when the last result said there is more; otherwise
                // the user gets the no-more-content toast.
                if (searchMode) {
                    if (hasMore) {
                        loadArtistsFromSearch();
                    }
                }
                else {
                    if (hasMore) {
                        loadArtistsFromDatabase();
                    }
                }
                if (!hasMore) {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });

        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> mAdapterView, View mView, int position, long id) {
                // Takes away the pull list's single header row, so the position becomes an index
                // into artistItems.
                position--; // skip list header
                AppLog.debug("XiamiArtistListFragment", "list_album position = " + position);
                if (position < artistItems.size()) {
                    XiamiAlbumListFragment fragment = new XiamiAlbumListFragment();
                    fragment.setAutoPlay(true);
                    fragment.setSelectedPath(artistItems.get(position).name);
                    // The item id is cast to int for the album fragment.
                    fragment.setArtistId((int) artistItems.get(position).id);
                    getMainController().pushFragment(fragment);
                }
            }
        });
        updateSideBarTextSize(view);
    }

    /**
     * Picks the side bar text size for the current orientation and refreshes isLandscape;
     * onConfigurationChanged calls it again after rotation.
     */
    void updateSideBarTextSize(View view) {
        SideBar sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        isLandscape = CommonUtils.isLandscape(getActivity());
        if (!isLandscape) {
            sideBar.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_side_bar));
        }
        else {
            sideBar.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_side_bar_landscape));
        }
    }

    public void setAreaFilter(String areaFilter) {
        this.areaFilter = areaFilter;
    }

    @Override
    protected void onVisible()
    {
        AppLog.debug("XiamiArtistListFragment", getFragmentName() + " onVisible ");
        if (adapter != null) {
            uiHandler.post(new Runnable() {
            @Override
                public void run() {
                    loadVisibleCover();
                }
            });
        }
        if (adapter != null) {
            return;
        }
        if (!searchMode) {
            uiHandler.post(new Runnable() {
            @Override
                public void run() {
                    loadArtistsFromDatabase();
                    loadRecommendArtists();
                }
            });
        }
    }

    @Override
    public void setEmbedded(boolean embedded) {
        userVisible = embedded;
    }

    /**
     * Walks the visible positions less one for the header, and requests the cover of the first row
     * that has a URL, has no image and was not marked not found. Example: visible positions 0 to 7
     * are checked as indices -1 to 6, and -1 (the header) is skipped. If nothing qualifies, the
     * flag is cleared again.
     */
    void loadVisibleCover() {
        if (coverLoading) return;
        // When the fragment is embedded, covers load only while it is resumed.
        if (userVisible && !isResumed()) return;
        if (paused) return;
        // Set before loadAlbumCover; even an invalid album comes back as a posted message, and
        // that message clears the flag.
        coverLoading = true;
        String downloadPath = null;
        if (listView != null) {
            for (int i = listView.getFirstVisiblePosition() - 1; i <= listView
                    .getLastVisiblePosition() - 1; i++) { // header size is 1
                if (i >= 0 && i < artistItems.size()) {
                    if (artistItems.get(i).getCoverImage() == null
                            && artistItems.get(i).coverUrl != null && !artistItems.get(i
                            ).isCoverNotFound) {
                        downloadPath = artistItems.get(i).coverUrl;
                        break;
                    }
                }
            }
        }
        if (downloadPath != null) {
            loadAlbumCover(downloadPath, true);
        } else {
            coverLoading = false;
        }
    }

    /**
     * Rows that have no cover image yet fall back to the icon_music drawable.
     */
    Drawable getDefaultDrawable() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Requests the current page for searchKey. On success the page is appended to artists, hasMore
     * is updated, the list is rebuilt from every page so far, and the page number goes up by one.
     * On error the error view becomes the empty view and an empty list is shown, while artists is
     * left as it was.
     */
    public void loadArtistsFromSearch() {
        AppLog.debug("XiamiArtistListFragment", "loadArtistFromSearch");
        if (loadingArtists) {
            return;
        }
        loadingArtists = true;
        AppLog.debug("XiamiArtistListFragment", "SearchArtists Now!!! mCurrentPage = " + currentPage);
        HashMap<String, Object> params = new HashMap<>();
        params.put("key", searchKey);
        params.put("page", currentPage);
        XiamiCommonRequest.getSearchArtists(params, new IXiamiDataCallback<ArtistList>() {
            @Override
            public void onError(int errorCode, String msg) {
                AppLog.debug("XiamiArtistListFragment", "errorCode=" + errorCode + ",message=" + msg);
                // If the view is gone, this returns without clearing loadingArtists; onViewCreated
                // resets the flag for the next view.
                if (isViewDestroyed()) {
                    return;
                }
                loadingArtists = false;
                listView.setEmptyView(errorView);
                updateArtistList(new ArrayList<Artist>());
                pullListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(ArtistList artistList) {
                AppLog.debug("XiamiArtistListFragment", "artistList=" + artistList);
                if (isViewDestroyed()) {
                    return;
                }
                artists.addAll(artistList.getArtists());
                listView.setEmptyView(emptyView);
                hasMore = artistList.isMore();
                updateArtistList(artists);
                // Goes up only after the page is shown, so page 1 leads to a request for page 2
                // next.
                currentPage++;
                loadingArtists = false;
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * Reads the database on a new thread and posts the rows to uiHandler, where the list is
     * rebuilt and databaseArtistCount is recorded. loadingArtists stays set from the start until
     * that posted runnable runs.
     */
    public void loadArtistsFromDatabase() {
        if (loadingArtists) {
            return;
        }
        loadingArtists = true;
        new Thread() {
            @Override
            public void run() {
                final List<Artist> list = new ArrayList<>();
                long t = System.currentTimeMillis();
                // Shares AppContext's lock with any other code that takes it, so this query runs
                // apart from that code.
                AppContext.getInstance().mLock.lock();
                Cursor cursor = null;
                try {
                    // The query is filtered by areaFilter and selects only artists with more than
                    // 1000 likes, with the limit passed as a string argument.
                    cursor = artistDatabase.query(areaFilter, XiamiArtistEntity.projections, "countLikes>?", new String[]{"1000"}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            Artist artist = new Artist();
                            // Column errors are caught row by row, so one bad row is logged and
                            // still added with whatever fields were set, and the remaining rows
                            // are still read.
                            try {
                                artist.setArtistId(cursor.getInt(cursor.getColumnIndexOrThrow
                                    ("_id")));
                                artist.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("artistName")));
                                artist.setArtistLogo(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("artistLogo")));
                                artist.setCountLikes(cursor.getInt(cursor.getColumnIndexOrThrow
                                    ("countLikes")));
                                artist.setArea(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("area")));
                                artist.setEnglishName(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("englishName")));
                                artist.setRecommends(cursor.getInt(cursor.getColumnIndexOrThrow
                                    ("recommends")));
                                artist.setGender(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("gender")));
                                artist.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow
                                    ("category")));
                                artist.setDescription(cursor.getString(cursor.getColumnIndexOrThrow
                                    ("description")));
                            } catch (Exception e) {
                                AppLog.error("XiamiArtistListFragment", e.toString());
                            }
                            list.add(artist);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // checkClose runs in the finally block after the cursor is closed, so it is
                    // called even if the query throws.
                    artistDatabase.checkClose();
                }
                AppContext.getInstance().mLock.unlock();
                AppLog.debug("XiamiArtistListFragment", "query t=" + (System.currentTimeMillis() - t));
                // DataRunnable carries the list across to the handler thread in its first field.
                uiHandler.post(new DataRunnable(list) {
                @Override
                    public void run() {
                        if (isViewDestroyed()) {
                            return;
                        }
                        List<Artist> list = (List<Artist>) first;
                        long t = System.currentTimeMillis();
                        listView.setEmptyView(emptyView);
                        updateArtistList(list);
                        AppLog.debug("XiamiArtistListFragment", "update t=" + (System.currentTimeMillis() - t));
                        loadingArtists = false;
                        // Recorded after the update so compareArtistCounts can run once the server
                        // total is known too.
                        databaseArtistCount = list.size();
                        compareArtistCounts();
                        pullListView.onRefreshComplete();
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the wordbook request for artists of artistCategory, page 1, but reads only getTotal
     * from the reply, storing it as serverArtistCount. It also resets currentPage to 1.
     */
    public void loadRecommendArtists() {
        if (loadingRecommend) {
            return;
        }
        loadingRecommend = true;
        currentPage = 1;
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", artistCategory);
        params.put("page", currentPage);
        params.put("limit", 2);
        XiamiCommonRequest.getArtistWordbook(params, new IXiamiDataCallback<ArtistList>() {
            @Override
            public void onError(int errorCode, String msg) {
                AppLog.debug("XiamiArtistListFragment", "errorCode=" + errorCode + ",message=" + msg);
                if (isViewDestroyed()) {
                    return;
                }
                loadingRecommend = false;
            }

            @Override
            public void onSuccess(ArtistList artistList) {
                AppLog.debug("XiamiArtistListFragment", "artistList=" + artistList);
                if (isViewDestroyed()) {
                    return;
                }
                serverArtistCount = artistList.getTotal();
                compareArtistCounts();
                loadingRecommend = false;
            }
        });
    }

    /**
     * Holds up to three values for an anonymous subclass that overrides run; its own run does
     * nothing.
     */
    class DataRunnable implements Runnable {
        public Object first;
        public Object second;
        public Object third;

        public DataRunnable(Object first) {
            this(first, null, null);
        }

        public DataRunnable(Object first, Object second, Object third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Does nothing until both counts are known. Because both loads call it when they finish,
     * whichever completes second logs the pair.
     */
    public void compareArtistCounts() {
        if (serverArtistCount == -1 || databaseArtistCount == -1) {
            return;
        }
        AppLog.debug("XiamiArtistListFragment", "compareNums mNumFromServer=" + serverArtistCount + ",mNumFromDatabase="
            + databaseArtistCount);
    }

    /**
     * Blanks the bottom text of every row.
     */
    class ArtistListAdapter extends XiamiArtistListAdapter {

        public ArtistListAdapter(Context context, List<? extends XiamiArtistListItemInfo> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }

    /**
     * Turns CoverManager callbacks into messages 1 and 2 on uiHandler, so row updates happen on
     * the handler's thread whichever thread calls back. Start and request notices are ignored.
     */
    class CoverCallback implements CoverListener {
        @Override
        public void onAlbumRequested(final AlbumInfo albumInfo)
        {
        }

        @Override
        public void onCoverDownloaded(CoverInfo r) {
            AppLog.debug("XiamiArtistListFragment", String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = r;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onCoverStart(CoverInfo r) {
        }

        @Override
        public void onCoverFailed(CoverInfo r) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = r;
            uiHandler.sendMessage(msg);
        }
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
     * Detaches the adapter and clears it, so the next view gets a new adapter and onVisible loads
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only the first resume starts a load: search mode runs the search, and the non-embedded
     * database mode runs the database load. Every resume clears the paused flag and restarts cover
     * loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            AppLog.debug("XiamiArtistListFragment", "onResume first");
            firstResume = false;
            if (searchMode) {
                loadArtistsFromSearch();
            } else if (!userVisible) {
                loadArtistsFromDatabase();
            }
        }
        paused = false;
        loadVisibleCover();
    }
}
