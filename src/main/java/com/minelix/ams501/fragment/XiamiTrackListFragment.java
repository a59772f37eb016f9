/*
 * Shows a list of songs from an online music service for an album, a collection, a rank, a radio
 * or a search, and turns taps on rows into playback requests. It also fills in play URLs and cover
 * images in the background. On the first visible resume, or on pull-to-refresh, one load method
 * chosen by trackType runs; each appends songs to allSongs, rebuilds trackItems through
 * updateTrackListUi and then starts fetchPlayUrls. Play URLs are fetched one song at a time,
 * guarded by fetchingPlayUrls and driven by playUrlEntries, and covers one at a time under
 * downloadLocked, with results coming back through handler. trackItems holds a head row at index
 * 0, one CONTENT row per song and usually a tail count row, and list view click positions are one
 * ahead of trackItems indexes.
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
import android.widget.Toast;

import com.minelix.ams501.R;
import app.tracklist.TrackListItem;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.adapter.XiamiTrackListAdapter;
import com.minelix.ams501.adapter.XiamiTrackListItemInfo;
import com.minelix.ams501.MainActivityInterface;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.DownloadedFile;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.util.XiamiImageUtil;
import com.minelix.ams501.xiami.data.AlbumDetail;
import com.minelix.ams501.xiami.data.CollectDetail;
import com.minelix.ams501.xiami.data.RadioDetail;
import com.minelix.ams501.xiami.data.RankDetail;
import com.minelix.ams501.xiami.data.Song;
import com.minelix.ams501.xiami.data.SongDetail;
import com.minelix.ams501.xiami.data.SongList;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.util.ActivityHelper;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.library.util.ValueRunnable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XiamiTrackListFragment extends BaseSupportFragment
{
    /**
     * Chooses which request a load makes; onResume and the pull-to-refresh listener both branch on
     * it. Only UnderSearch pages through results, keeps the songs passed to setOriTrackLists and
     * hides the shared title bar.
     */
    public static enum TRACK_TYPE
    {
        TRACK_TYPE_UnderAlbum,
        TRACK_TYPE_UnderList,
        TRACK_TYPE_UnderRank,
        TRACK_TYPE_UnderRadio,
        TRACK_TYPE_UnderSearch
    }

    CoverManager coverManager;
    TRACK_TYPE trackType;

    /**
     * Songs collected across loads and search pages. Only a pull-to-refresh that finds no load
     * running clears it, and every updateTrackListUi call rebuilds all rows from the whole list.
     */
    List<Song> allSongs;

    boolean paused;
    /**
     * Song whose play URL is being requested, or -1 when no entry is left; fetchPlayUrls sets it
     * and its callbacks match their results against it.
     */
    int currentSongId;

    /**
     * Each id starts at -1 and is sent unchanged as the request parameter, so a load whose setter
     * was never called sends -1.
     */
    private long albumId = -1;
    private long listId = -1;
    private long radioId = -1;

    private LinearLayout subTitleBar;
    private PullToRefreshListView pullToRefreshList;
    protected ListView trackListView;

    private String searchKey;
    private int searchTotal;
    /**
     * Last search page requested. Starting at 1 makes the first loadSearchTracks ask for page 2
     * and append it after the songs from setOriTrackLists; a pull-to-refresh sets it to 0 so the
     * next request is page 1.
     */
    private int searchPage =1;
    /**
     * Taken from each search response; while true, reaching the end of the list loads the next
     * page and updateTrackListUi adds no tail row.
     */
    private boolean searchHasMore = false;

    private boolean showTitleBar;
    private String titleText;

    private String rankType = null;
    private String playTag;
    private boolean loading;      //is loading now

    protected List<XiamiTrackListItemInfo> trackItems;
    protected XiamiTrackListAdapter songListAdapter;
    /**
     * True while one song-detail request is outstanding, so a second call to fetchPlayUrls can't
     * start a parallel chain.
     */
    boolean fetchingPlayUrls;

    /**
     * Lets onResume start the initial load only once per view; onViewCreated sets it again.
     */
    private boolean firstResume;

    View emptyView;
    View errorView;

    private boolean pendingReloadFlag;
    ActivityHelper activityHelper;
    EditNetworkDialog networkDialog;
    FavoriteManager favoriteManager;
    DownloadedFileManager downloadedFileManager;
    boolean pendingRefresh;
    DownloadSongManager downloadSongManager;
    /**
     * Row the network dialog acts on. It is replaced on every showNetworkDialog call, and the
     * dialog callbacks read it when tapped, not when the dialog was built.
     */
    XiamiTrackListItemInfo selectedItem;

    int index = 0;
    String text = "";

    @Override
    public String getFragmentName()
    {
        return "XiamiTrackListFragment";
    }

    /**
     * Configuration setters; they only take effect when called before onViewCreated and the first
     * resume, which read trackType, allSongs, the ids and the title settings.
     */
    public void setPlayTag( String tag) {playTag = tag;}
    public void setShowTitleBar(boolean showTitleBar)
    {
        this.showTitleBar = showTitleBar;
    }
    public void setTitleText(String titleText)
    {
        this.titleText = titleText;
    }
    public void setTrackType(TRACK_TYPE trackType) {this.trackType = trackType;}
    public void setAlbumId( long albumId) {this.albumId = albumId;}
    public void setRankType( String rankType) {this.rankType = rankType;}
    public void setListId( long listId){this.listId  = listId;}
    public void setRadioId( long radioId){this.radioId = radioId;}
    public void setSearchTrackType() {this.trackType = TRACK_TYPE.TRACK_TYPE_UnderSearch;}
    public void setKeyWord(String keyWord) {this.searchKey = keyWord;}
    /**
     * Takes the first songs of a search and the total number of matches.
     */
    public void setOriTrackLists(List<Song> songs, int total)
    {
        this.allSongs = songs;
        this.searchTotal = total;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action))
        {
            intent.getIntExtra("CMD", 0);
        }
    }

    @Override
    public void onViewCreated(View view)
    {
        super.onViewCreated(view);
        // Every flag is reset because a stale loading or fetchingPlayUrls value would make every
        // later load or URL fetch return at its guard.
        loading = false;
        firstResume = true;
        pendingReloadFlag = false;
        fetchingPlayUrls = false;
        downloadLocked = false;
        trackItems = new ArrayList<>();
        // Only a search keeps the songs given by setOriTrackLists, copied into a new list so later
        // addAll and clear calls leave the caller's list alone; every other type starts empty.
        allSongs = (allSongs != null && trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch) ? new ArrayList<Song>(allSongs) : new ArrayList<Song>();
        songListAdapter = null;
        // init status monitor manager
        favoriteManager = appContext.mFavoriteManager;
        // Both listeners added here are removed in onDestroyView, so registrations pair with the
        // view's lifetime.
        favoriteManager.addListener(favoriteListener);
        downloadedFileManager = appContext.mDownloadedFileManager;
        activityHelper = new ActivityHelper(getActivity());
        downloadSongManager = appContext.mDownloadSongManager;
        downloadSongManager.addListener(downloadListener);
        coverManager = CoverManager.getInstance();

        // setup views
        initViews(view);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_xm_track_list;
    }

    @Override
    protected boolean isPersistent(){return false;};

    /**
     * Opens the per-song menu for trackItems[wichitem], building the dialog only when none is
     * open; its dismiss listener clears networkDialog so the next call builds a fresh one. With
     * the dialog already open, the call just retargets selectedItem and refreshes its favorite
     * state.
     */
    public void showNetworkDialog(int wichitem)
    {
        if (networkDialog == null) {
            networkDialog = new EditNetworkDialog();
            networkDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    networkDialog = null;
                }
            });
            networkDialog.setListener(new EditNetworkDialog.EditNetworkListener() {
                @Override
                public void onFavorite()
                {
                    XiamiTrackListItemInfo item = selectedItem;
                    // Source type 2 matches the type given to queued tracks in playTrackAt. Each
                    // tap toggles the favorite, re-reads the state from the manager for the dialog
                    // and saves the list.
                    FavoriteTrack track = new FavoriteTrack(item.name, item.artistName, item.albumName,
                            item.playUrl, item.coverUrl, 2, item.id);
                    if (favoriteManager.containsFavorite(track)) {
                        favoriteManager.removeFavorite(track, favoriteListener);
                    } else {
                        favoriteManager.addFavorite(track, favoriteListener);
                    }
                    networkDialog.setFavorite(favoriteManager.containsFavorite(track)?true : false );
                    favoriteManager.saveFavorites();
                }

                @Override
                public void onDownload()
                {
                    XiamiTrackListItemInfo item = selectedItem;
                    DownloadedFile downloadedFile = new DownloadedFile(item.name, item.artistName, item.albumName,
                            item.playUrl, item.coverUrl, null, 2, item.id);
                    // When removeExisting returns true the song is reported as already downloaded;
                    // only otherwise is a task built, and isDuplicate keeps the same song from
                    // entering the queue twice.
                    if (downloadedFileManager.removeExisting(downloadedFile)){
                        showToast(getString(R.string.already_download));
                    } else {
                        DownloadSongInfo task = new DownloadSongInfo(item.name, item.artistName, item.albumName,
                                item.playUrl, item.coverUrl, 2, item.id);
                        if (downloadSongManager.isDuplicate(task)) {
                            showToast(getString(R.string.alreadyin_download_queue));
                        } else {
                            downloadSongManager.enqueue(task);
                        }
                    }
                }
            });
            networkDialog.showDialog(getFragmentManager());
        }
        // Set after the dialog is built and on every call; wichitem indexes trackItems directly.
        selectedItem = trackItems.get(wichitem);
        XiamiTrackListItemInfo item = selectedItem;
        FavoriteTrack favoriteTrack = new FavoriteTrack(item.name, item.artistName, item.albumName,
                item.playUrl, item.coverUrl, 2, item.id);
        networkDialog.setFavorite(favoriteManager.containsFavorite(favoriteTrack)? true : false);
    }
    /**
     * Finds the empty and error views that the load callbacks swap in, shows the sub title bar
     * only if showTitleBar was set before the view existed, and wires refresh, paging and row
     * taps.
     */
    protected void initViews(View rootView)
    {
        emptyView = rootView.findViewById(R.id.list_empty_view);
        errorView = rootView.findViewById(R.id.list_error_view);
        //for sub title bar layout
        subTitleBar = (LinearLayout)rootView.findViewById(R.id.sub_title_bar);
        if (showTitleBar)
        {
            subTitleBar.setVisibility(View.VISIBLE);
            ((ImageButton)rootView.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainController().popFragment();
                }
            });
            ((TextView)rootView.findViewById(R.id.text_title)).setText(titleText);
        }

        pullToRefreshList = (PullToRefreshListView)rootView.findViewById(R.id.list_track);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase)
            {
                String label = CommonUtils.getDateTimeString();
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A refresh during a load leaves allSongs and the page alone, and the load call
                // below then returns at its loading check. Otherwise the list is emptied and
                // searchPage set to 0, so loadSearchTracks, which increments first, requests page
                // 1.
                if (!loading)
                {
                    allSongs.clear();
                    searchPage = 0;
                }

                if (trackType == TRACK_TYPE.TRACK_TYPE_UnderAlbum)
                {
                    loadAlbumTracks();
                }
                else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderList)
                {
                    loadListTracks();
                }
                else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderRank)
                {
                    loadRankTracks();
                }
                else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderRadio)
                {
                    loadRadioTracks();
                }
                else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch)
                {
                    loadSearchTracks();
                }
            }
        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging applies only to search. For any other type, or once searchHasMore is
                // false, reaching the end only shows a toast.
                if ((trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch) && searchHasMore)
                {
                    loadSearchTracks();
                }
                else
                {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });
        trackListView = pullToRefreshList.getRefreshableView();
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id)
            {
                // convert to 0 based position
                int position = index -1;
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "list_album position = " + position);
                // Only CONTENT rows react, plus the head row at 0 outside off-car mode, which
                // plays from the first song because getContentIndex(0) is 0. Example: rows [head,
                // A, B, tail] and a tap at list position 3 give position 2, row B.
                if (position < trackItems.size() && (trackItems.get(position).type == ListItemType.CONTENT
                        || (position == 0 && !appContext.mInOffCarMode)))
                {
                    // In off-car mode a tap opens an audition dialog for that one song instead of
                    // replacing the play queue.
                    if (appContext.mInOffCarMode)
                    {
                        XiamiTrackListItemInfo item = trackItems.get(position);
                        PlaybackInfo onlineTrack = new PlaybackInfo();
                        onlineTrack.title = item.name;
                        onlineTrack.artist =item.artistName;
                        onlineTrack.album = item.albumName;
                        onlineTrack.artworkUrl = XiamiImageUtil.buildCoverUrl(item.coverUrl);
                        onlineTrack.netSongId = item.id;
                        onlineTrack.type = 2;
                        AuditionDialogFragment dlg = new AuditionDialogFragment();
                        dlg.setTrack(onlineTrack);
                        dlg.showDialog(getFragmentManager());
                    }
                    else
                    {
                        scheduleTrackPlay(position);
                    }
                }
            }
        });
    }

    /**
     * Requests the album with full descriptions and appends its songs. The loading flag stops a
     * second call from overlapping; either callback clears it unless the view is gone by then. On
     * error the list shows errorView with no rows, while allSongs keeps what it had.
     */
    public void loadAlbumTracks()
    {
        if (loading) return;
        loading = true;

        HashMap<String, Object> params = new HashMap<String, Object>();
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "loadTracksUnderAlbum mAlbumId="+ this.albumId);
        params.put("album_id", this.albumId);
        params.put("full_des", true);
        com.minelix.ams501.xiami.XiamiCommonRequest.getAlbumDetail(params, new IXiamiDataCallback<AlbumDetail>()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed())
                    return;

                loading = false;
                trackListView.setEmptyView(errorView);
                updateTrackListUi(new ArrayList<Song>());
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(AlbumDetail albumDetail)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "songList=" + albumDetail);
                if (isViewDestroyed())
                    return;

                // Appends rather than replaces, since the refresh listener is what empties
                // allSongs. fetchPlayUrls comes after updateTrackListUi because it walks the
                // playUrlEntries that call rebuilds.
                allSongs.addAll(albumDetail.getSongs());
                trackListView.setEmptyView(emptyView);
                updateTrackListUi(allSongs);
                fetchPlayUrls();
                loading = false;
                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    /**
     * Same flow as loadAlbumTracks, using listId with the collection request.
     */
    public void loadListTracks()
    {
        if (loading) return;
        loading = true;

        HashMap<String, Object> params = new HashMap<String, Object>();
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "loadTracksUnderList listId="+ this.listId);
        params.put("list_id", listId);
        params.put("full_des", true);
        com.minelix.ams501.xiami.XiamiCommonRequest.getCollectDetail(params, new IXiamiDataCallback<CollectDetail>()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed())
                    return;

                loading = false;
                trackListView.setEmptyView(errorView);
                updateTrackListUi(new ArrayList<Song>());
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(CollectDetail collectDetail)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "listList=" + collectDetail);
                if (isViewDestroyed())
                    return;
                allSongs.addAll(collectDetail.getSongs());
                trackListView.setEmptyView(emptyView);
                updateTrackListUi(allSongs);
                fetchPlayUrls();
                loading = false;
                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    /**
     * Same flow for a rank chart; rankType is sent as given, null if never set, with time fixed at
     * 0.
     */
    public void loadRankTracks()
    {
        if (loading) return;
        loading = true;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", rankType);
        params.put("time", 0);
        com.minelix.ams501.xiami.XiamiCommonRequest.getRankDetail(params, new IXiamiDataCallback<RankDetail>()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed())
                    return;

                loading = false;
                trackListView.setEmptyView(errorView);
                updateTrackListUi(new ArrayList<Song>());
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(RankDetail rankDetail)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "object2=" + rankDetail);
                if (isViewDestroyed())
                    return;
                allSongs.addAll(rankDetail.getSongs());
                trackListView.setEmptyView(emptyView);
                updateTrackListUi(allSongs);
                fetchPlayUrls();
                loading = false;
                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    /**
     * Same flow for a radio, keyed by radioId under the "id" parameter.
     */
    public void loadRadioTracks()
    {
        if (loading) return;
        loading = true;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", radioId);
        com.minelix.ams501.xiami.XiamiCommonRequest.getRadioDetail(params, new IXiamiDataCallback<RadioDetail>()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed())
                    return;

                loading = false;
                trackListView.setEmptyView(errorView);
                updateTrackListUi(new ArrayList<Song>());
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(RadioDetail radioDetail)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "radioDetail=" + radioDetail);
                if (isViewDestroyed())
                    return;

                allSongs.addAll(radioDetail.getSongs());
                trackListView.setEmptyView(emptyView);
                updateTrackListUi(allSongs);
                fetchPlayUrls();
                loading = false;
                pullToRefreshList.onRefreshComplete();
            }
        });
    }
    /**
     * Rebuilds every row, and the list of songs still lacking a play URL, from songs. URLs come
     * from the shared cache when present; each other song gets a PlayUrlEntry with a null URL for
     * fetchPlayUrls to fill.
     */
    protected void updateTrackListUi(List<Song> songs)
    {
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "updateTrackListUi");
        trackItems.clear();
        playUrlEntries.clear();
        // The head row is added only when there is at least one song, so an empty result leaves
        // trackItems empty and the list shows its empty or error view.
        if (songs.size() > 0)
        {
            XiamiTrackListItemInfo item = new XiamiTrackListItemInfo() ;
            trackItems.add(item);
        }
        for (Song song : songs)
        {
            String playUrl = appContext.mXiamiPlayUrlCache.get(song.getSongId());
            if (playUrl == null)
            {
                playUrlEntries.add(new PlayUrlEntry(song.getSongId()));
            }
            XiamiTrackListItemInfo item = new XiamiTrackListItemInfo(song.getSongName(),song.getSongId(), null,
                    song.getLength(), song.getArtistName(),playUrl,
                    song.getAlbumName(), song.getAlbumLogo());
            trackItems.add(item);
        }
        // The tail row holds a count. For search it is the server total, shown only once no more
        // pages remain; otherwise it is trackItems.size()-1, the song count, since the head is the
        // only other row so far. Example: 3 songs give head plus 3 rows, size 4, tail count 3.
        if (!trackItems.isEmpty())
        {
            XiamiTrackListItemInfo tailItem = null;
            if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch)
            {
                if (!searchHasMore)
                {
                    tailItem = new XiamiTrackListItemInfo(searchTotal);
                    trackItems.add(tailItem);
                }
            }
            else
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "listTrack.size() = " + trackItems.size());
                tailItem = new XiamiTrackListItemInfo(trackItems.size()-1);
                trackItems.add(tailItem);
            }

        }

        // The adapter is created on the first call and reused after that, with refresh given the
        // same trackItems list.
        if (songListAdapter == null)
        {
            songListAdapter = new TrackListAdapter(getActivity(), trackItems);
            songListAdapter.SetTextColor(R.color.yellow);
            songListAdapter.setOnButtonClickListener(itemListener);
            songListAdapter.setDefaultCoverDrawable(getDefaultCover());
            trackListView.setAdapter(songListAdapter);
        }
        else
        {
            songListAdapter.refresh(trackItems);
        }
        // Posted so the cover scan runs in a later message on the handler's thread, after this
        // rebuild has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tryDownloadCover();
            }
        });
    }

    /**
     * Requests the next page for searchKey. searchPage advances before the request and stays
     * advanced whatever the result.
     */
    public void loadSearchTracks()
    {
        if (loading) return;
        loading = true;
        searchPage++;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("key", searchKey);
        params.put("page", searchPage);
        com.minelix.ams501.xiami.XiamiCommonRequest.getSearchSongs(params, new IXiamiDataCallback<SongList>()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                if (isViewDestroyed())
                    return;

                loading = false;
                trackListView.setEmptyView(errorView);
                // The error view replaces the rows, while allSongs and searchHasMore keep their
                // earlier values.
                updateTrackListUi(new ArrayList<Song>());
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(SongList songList)
            {
                if (isViewDestroyed())
                    return;
                allSongs.addAll(songList.getSongs());
                // Set before the rows are built, so the tail-row decision in updateTrackListUi uses
                // the value from this page.
                searchHasMore = songList.isMore();
                trackListView.setEmptyView(emptyView);
                updateTrackListUi(allSongs);
                fetchPlayUrls();
                loading = false;
                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Removes the listeners added in onViewCreated so the managers stop calling into a fragment
     * whose view is gone.
     */
    public void onDestroyView()
    {
        super.onDestroyView();
        downloadSongManager.removeListener(downloadListener);
        favoriteManager.removeListener(favoriteListener);
    }

    /**
     * paused stops tryDownloadCover from starting downloads and makes favorite changes be recorded
     * in pendingRefresh.
     */
    public void onPause()
    {
        super.onPause();
        paused = true;
    }
    public void onResume()
    {
        super.onResume();
        // While the fragment is not visible nothing happens, so the initial load waits for the
        // first visible resume.
        if(!isFragmentVisible())
        {
            return;
        }
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "XiamiTrackList onResume ");

        if (firstResume) {
            firstResume = false;
            if (trackType == TRACK_TYPE.TRACK_TYPE_UnderAlbum)
            {
                loadAlbumTracks();
            }
            else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderList)
            {
                loadListTracks();
            }
            else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderRank)
            {
                loadRankTracks();
            }
            else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderRadio)
            {
                loadRadioTracks();
            }
            else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch)
            {
                loadSearchTracks();
            }
        }

        paused = false;

        if (getTitleBarFragment() != null)
        {
            // Search and fragments with their own sub title bar hide the shared title bar; the
            // others show playTag in it.
            if (showTitleBar || (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch))
            {
                getTitleBarFragment().setParentVisible(false);
            }
            else
            {
                getTitleBarFragment().setTitleAndIcon( playTag, 0);
                getTitleBarFragment().setParentVisible(true);
            }
        }
        if (getBottomBarFragment() !=null)
            getBottomBarFragment().setBottomBarVisible(true);

        // Restarts the cover scan that pausing held back.
        tryDownloadCover();
    }

    /**
     * Fetches play URLs one song at a time: it picks the first entry still null, requests that
     * song's details, stores the result and calls itself again until no null entry is left.
     * Example: entries [7:null, 9:null] request 7, then 9, then stop. A failure stores an empty
     * string, which counts as done, so one bad song doesn't stall the chain.
     */
    public void fetchPlayUrls()
    {
        if (fetchingPlayUrls) return;
        fetchingPlayUrls = true;
        currentSongId = -1;
        for (PlayUrlEntry entry : playUrlEntries)
        {
            if (entry.playUrl == null)
            {
                currentSongId = entry.songId;
                break;
            }
        }

        if (currentSongId != -1)
        {
            HashMap<String, Object> params = new HashMap<String, Object>();
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "loadTracksUnderAlbum mAlbumId="+ this.albumId);
            params.put("song_id", currentSongId);
            params.put("lyric_type", 2);
            params.put("quality", "h");
            com.minelix.ams501.xiami.XiamiCommonRequest.getSongDetail(params, new IXiamiDataCallback<SongDetail>()
            {
                @Override
                public void onError(int errorCode, String message)
                {
                    com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "errorCode=" + errorCode + ",message=" + message);
                    // Returning here leaves fetchingPlayUrls true; onViewCreated sets it back to
                    // false for a new view.
                    if (isViewDestroyed())
                        return;
                    // find the index which has the current id, set to ""
                    for (PlayUrlEntry entry : playUrlEntries )
                    {
                        if (entry.songId == currentSongId)
                        {
                            entry.playUrl = "";
                            break;
                        }
                    }

                    // Every row with this id is updated, while the entry loop above stops at its
                    // first match.
                    for (XiamiTrackListItemInfo item : trackItems )
                    {
                        if (item.id == currentSongId)
                        {
                            item.playUrl = "";
                        }
                    }

                    fetchingPlayUrls = false;
                    fetchPlayUrls();
                }

                @Override
                public void onSuccess(SongDetail songDetail)
                {
                    com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "songDetail=" + songDetail);
                    if (isViewDestroyed())
                        return;

                    // The cache keeps the URL with its expiry, so later rebuilds in
                    // updateTrackListUi reuse it instead of adding an entry.
                    appContext.mXiamiPlayUrlCache.put(songDetail.getSongId(), songDetail.getListenFile(), songDetail.getExpire());
                    // find the index which has the current id, set to the fetched play url
                    for (PlayUrlEntry entry : playUrlEntries)
                    {
                        if (entry.songId == currentSongId)
                        {
                            entry.playUrl = songDetail.getListenFile();
                            break;
                        }
                    }

                    for (XiamiTrackListItemInfo item : trackItems )
                    {
                        if (item.id == songDetail.getSongId())
                        {
                            item.playUrl = songDetail.getListenFile();
                        }
                    }

                    // Cleared before recursing, otherwise the guard at the top would stop the next
                    // fetch.
                    fetchingPlayUrls = false;
                    fetchPlayUrls();
                }
            });

        }
        else
        {
            fetchingPlayUrls = false;
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "loading whole track playUrl list complete");
            if (isViewDestroyed())
                return;
        }
    }
    /**
     * Handles buttons inside the rows; the positions it receives are used as trackItems indexes.
     */
    XiamiTrackListAdapter.OnButtonClickListener itemListener = new XiamiTrackListAdapter.OnButtonClickListener()
    {
        @Override
        public void onClickPlayAll(int position)
        {
            if (appContext.mInOffCarMode)
            {
                showToast(getResources().getString(R.string.off_car_mode_warning));
            }
            else
            {
                // findFirstContentIndex is normally 1, the row after the head, and
                // getContentIndex(1) is 0, so playback starts at the first song. With no songs it
                // is -1, and playTrackAt shows the no-tracks toast before using it.
                scheduleTrackPlay(findFirstContentIndex());
            }
        }

        @Override
        public void onClickEdit(int position)
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "onClickEdit=" + position);
            // Position 0 is the head row and opens batch edit over all songs; any other row opens
            // the per-song network dialog.
            if (position == 0)
            {
                boolean hasOnlyHead = true;
                for (XiamiTrackListItemInfo item : trackItems) {
                    if (item.type == ListItemType.CONTENT) {
                        hasOnlyHead = false;
                        break;
                    }
                }

                if (hasOnlyHead)
                {
                    showToast(appContext.getString(R.string.no_tracks));
                    return;
                }

                final CommonBatchEditFragment fragment = new CommonBatchEditFragment();
                // Any fragment already registered under the batch edit tag is removed before the
                // new one is pushed.
                getMainController().removeFragmentByTag(fragment.getFragmentName());
                List<TrackListItem> items = new ArrayList<TrackListItem>();
                for (XiamiTrackListItemInfo item : trackItems) {
                    if (item.type == ListItemType.CONTENT) {
                        TrackListItem editItem = new TrackListItem(item.name, item.name,
                                item.artistName, item.playUrl, item.coverUrl, 2, 0, item.id, 0);
                        editItem.id = item.id;
                        items.add(editItem);
                    }
                }

                fragment.setSourceItems(items);
                if (appContext.mInOffCarMode){
                    fragment.setAddVisible(false);
                    fragment.setAddVisible(false);
                }
                getMainController().pushFragment(fragment);

            }
            else
            {
                showNetworkDialog(position);
            }
        }

        @Override
        public void onClickAdd(int position) {
        }

        // The adapter reports rows drawn without a cover; the scan this starts returns at once if
        // a download is already running.
        @Override
        public void onCoverDrawableNull(int position) {
            tryDownloadCover();
        }

    };
    /**
     * Counts the CONTENT rows before index target, turning a trackItems index into a position in
     * the play queue, which holds only songs. Example: rows [head, A, B, C, tail] and target 3
     * count A and B, giving 2, so C plays first. A non-content target gives the number of songs
     * before it.
     */
    int getContentIndex(int target)
    {
        int result = 0;
        for (int i = 0; i < trackItems.size() && i <= target; i++) {
            if (trackItems.get(i).type != ListItemType.CONTENT) {
                continue;
            }
            if (i >= target) {
                break;
            }
            else {
                result += 1;
            }
        }

        return result;
    }
    /**
     * Hands playTrackAt to PlaybackSwitchGuard to run after 300 ms instead of playing at once;
     * position travels in ValueRunnable's value and is cast back in run.
     */
    public void scheduleTrackPlay(final int position)
    {
        PlaybackSwitchGuard delayedTaskDialog = new PlaybackSwitchGuard(getActivity());
        delayedTaskDialog.setFragmentManager(getFragmentManager());
        delayedTaskDialog.runGuardedWithDelay(new ValueRunnable(position) {
            @Override
            public void run()
            {
                final int position = (int)value;
                playTrackAt(position);
            }
        }, 300);
    }
    /**
     * Replaces the play queue with every song in the list and starts at the chosen row. Pending
     * line-in work is cancelled and CLEAR_PENDING and CLEAR_PLAY_QUEUE are enqueued before the new
     * request, so they sit ahead of it in the pending play manager.
     */
    public void playTrackAt(int position)
    {
        boolean hasOnlyHead = true;
        for (XiamiTrackListItemInfo item : trackItems) {
            if (item.type == ListItemType.CONTENT) {
                hasOnlyHead = false;
                break;
            }
        }

        if (hasOnlyHead)
        {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }

        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));

        PendingPlayRequest queueRequest = new PendingPlayRequest();
        queueRequest.resolveUrl = true;
        queueRequest.addToQueue = true;
        queueRequest.addTags = true;
        queueRequest.updatePlaylist = true;
        queueRequest.offset = getContentIndex(position);
        queueRequest.request = new SwitchState();
         ArrayList<PlaybackInfo> tracks = queueRequest.entries;
        // build queue request
        for (XiamiTrackListItemInfo item : trackItems) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            PlaybackInfo audioItem = new PlaybackInfo();
            audioItem.title = item.name;
            audioItem.artist = item.artistName;
            audioItem.album = item.albumName;
            audioItem.artworkUrl = XiamiImageUtil.buildCoverUrl(item.coverUrl);
            audioItem.netSongId = item.id;
            audioItem.playUrl = item.playUrl;
            audioItem.type = 2;    //xiami
            tracks.add(audioItem);
        }

        appContext.mPendingPlayManager.enqueueRequest(queueRequest);
    }
    /**
     * Adapter used by updateTrackListUi; only the bottom count text changes, so a count of 12
     * becomes "12" followed by the songs_unit string.
     */
    class TrackListAdapter extends XiamiTrackListAdapter
    {

        public TrackListAdapter(Context context, List<? extends XiamiTrackListItemInfo> items)
        {
            super(context, items);
        }

        @Override
        public String getBottomText(int count)
        {
            return count + getResources().getString(R.string.songs_unit);
        }
    }

    /**
     * Serves both as the adapter's placeholder and as the image for rows whose cover failed; on
     * those rows it stops tryDownloadCover from picking them again, because their image is no
     * longer null.
     */
    Drawable getDefaultCover()
    {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Registered so the download manager reports to this fragment; the callbacks do nothing but
     * log.
     */
    DownloadSongListener downloadListener = new DownloadSongListener() {
        @Override
        public void onDownloadStart(DownloadSongInfo task)
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "onDownloadStart " +task);
        }

        @Override
        public void onDownloadPaused(DownloadSongInfo task)
        {
        }

        @Override
        public void onDownloadFinished(DownloadSongInfo task)
        {
        }

        @Override
        public void onDownloadResumed(DownloadSongInfo task)
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "onDownloadNotFound " +task);
        }

        @Override
        public void onDownloadError(DownloadSongInfo task)
        {
        }
    };
    /**
     * Changes that arrive while paused are recorded in pendingRefresh; changes while resumed
     * trigger nothing here.
     */
    FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged()
        {
            if (paused) {
                pendingRefresh = true;
            }
        }
    };

    /**
     * A null playUrl means not fetched yet and an empty string means the fetch failed;
     * fetchPlayUrls picks only null entries.
     */
    class PlayUrlEntry
    {
        public PlayUrlEntry(int songId){this.songId = songId;}
        public int songId;
        public String playUrl;
    }
    /**
     * Rebuilt by each updateTrackListUi call, so it lists only the songs missing from the cache at
     * the last rebuild.
     */
    List<PlayUrlEntry> playUrlEntries = new ArrayList<PlayUrlEntry>();

    /**
     * True from the start of one cover request until the handler gets its result, so only one
     * cover downloads at a time; onViewCreated also resets it.
     */
    boolean downloadLocked = false;

    java.util.concurrent.locks.Lock lock = new ReentrantLock();

    /**
     * Starts a download for the first visible row with a cover URL but no image. List positions
     * are shifted by one to trackItems indexes and out-of-range ones skipped, so first visible 0
     * and last 5 scan rows 0 to 4. With no such row the lock is released at once and the chain
     * ends.
     */
    void tryDownloadCover()
    {
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "tryDownload now!!! mIsDownloadLocked = " + downloadLocked);
        if (downloadLocked)
        {
            return;
        }

        if (paused)
        {
            // no cover downloads while paused
            return;
        }
        downloadLocked = true;
        String coverUrl = null;

        if (trackListView != null)
        {
            int startPos = trackListView.getFirstVisiblePosition() - 1;
            int endPos = trackListView.getLastVisiblePosition() - 1;

            for (int i = startPos; i <= endPos; ++i) {
                if (i < 0 || i >= trackItems.size()) {
                    continue;
                }
                if (trackItems.get(i).getCoverImage() == null
                        && trackItems.get(i).coverUrl != null) {
                    coverUrl = trackItems.get(i).coverUrl;
                    break;
                }
                com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "listTrack.size = " + trackItems.size() + " i=" + i + "listTrack.coverUrl=" + trackItems.get(i).coverUrl);
            }
        }

        if (coverUrl != null)
        {
            downloadCover(coverUrl, true);
        }
        else
        {
            downloadLocked = false;
        }
    }

    /**
     * Builds a path-only cover request sized to collect_image_size. An invalid album never reaches
     * the cover manager; it is reported through onCoverFailed directly, so the handler still
     * releases downloadLocked and sets the default cover.
     */
    public void downloadCover(String coverUrl, boolean load)
    {
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment","downloadCover now!!!" );
        AlbumInfo album = new AlbumInfo(coverUrl, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo cover = new CoverInfo(album);
        cover.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
        cover.setDownload(load);
        cover.setListener(coverDownloadListener);
        coverDownloadListener.onAlbumRequested(album);
        com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "album ="+album);
        if(album.isValid()==false)
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "album invalid");
            coverDownloadListener.onCoverFailed(cover);
        }
        else
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "album valid");
            coverManager.requestCover(cover);
        }
    }
    CoverDownloadListener coverDownloadListener = new CoverDownloadListener();
    /**
     * Forwards results to handler as message 1 for downloaded and 2 for failed, so row updates run
     * on the handler's thread instead of the caller's.
     */
    class CoverDownloadListener implements CoverListener
    {
        public CoverDownloadListener()
        {
        }
        @Override
        public void onAlbumRequested(AlbumInfo albumInfo)
        {
        }

        @Override
        public void onCoverDownloaded(CoverInfo coverInfo)
        {
            com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", String.format("onCoverDownloaded"));

            Message msg = new Message();
            msg.what = 1;//MSG_DOWNLOADED;
            msg.obj = coverInfo;
            handler.sendMessage(msg);
        }

        @Override
        public void onCoverFailed(CoverInfo coverInfo)
        {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = coverInfo;
            handler.sendMessage(msg);
        }
        @Override
        public void onCoverStart(CoverInfo coverInfo)
        {
        }
    }
    /**
     * A Handler built without arguments uses the looper of the thread that creates it, here the
     * thread that created the fragment. Both messages release downloadLocked and then go on to the
     * next cover.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Results after the view is gone are dropped without touching downloadLocked, which
            // onViewCreated resets for a new view.
            if (viewDestroyed)
            {
                return;
            }
            switch (msg.what)
            {
                case 1:
                {
                    CoverInfo cover = (CoverInfo) msg.obj;
                    Bitmap[] b = cover.getBitmaps();
                    downloadLocked = false;
                    com.minelix.ams501.util.AppLog.debug("XiamiTrackListFragment", "MSG_Downloaded now, mIsDownloadLocked  = false");

                    // Every row sharing this cover URL gets the bitmap, so rows with the same
                    // cover need only one download.
                    if (b[0] != null && getActivity() != null)
                    {
                        for (XiamiTrackListItemInfo item : trackItems) {
                            if (cover.getPath().equals(item.coverUrl)) {
                                item.setCoverImage(new BitmapDrawable(getActivity().getResources(), b[0]));
                                songListAdapter.notifyDataSetChanged();
                            }
                        }

                        if (getActivity() != null) {
                            tryDownloadCover();
                        }
                    }
                }
                break;
                case 2:
                {
                    CoverInfo failedCover = (CoverInfo) msg.obj;
                    downloadLocked = false;
                    // Failed rows get the default cover so the scan no longer picks them, which
                    // keeps the chain from requesting the same URL over and over.
                    for (XiamiTrackListItemInfo item : trackItems) {
                        if (failedCover.getPath() != null && failedCover.getPath().equals(item.coverUrl)) {
                            item.setCoverImage(getDefaultCover());
                        }
                    }
                    tryDownloadCover();
                }
                break;

            }
        }
    };

    /**
     * Returns the index of the first CONTENT row in trackItems, or -1 when there is none.
     */
    public int findFirstContentIndex()
    {
        for (int i = 0; i < trackItems.size(); i ++) {
            if (trackItems.get(i).type != ListItemType.CONTENT) {
                continue;
            }
            return i;
        }
        return -1;
    }
}
