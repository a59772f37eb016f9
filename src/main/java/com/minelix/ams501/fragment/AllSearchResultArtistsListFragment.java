/*
 * Searches for artists matching a keyword in three sources and shows them merged in one
 * pull-to-refresh list: the device's MediaStore artist table plus unindexed files,
 * MpdCommonRequest.search, and the paged HifiApi. loadNextPage starts every source that is still
 * live. Each source reports through checkLoadComplete, which marks it done, ends the refresh once
 * all three are done, and posts updateArtistListUi to rebuild the merged list. The three index
 * fields are both merge cursors and per-source state, with -1 meaning empty, failed or used up.
 * Covers are fetched one at a time: loadVisibleCovers requests one missing cover, and the handler
 * applies each result and then asks for the next.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;
import app.tracklist.AlbumItem2;
import app.tracklist.SearchResultListAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.SearchResultItem;
import com.minelix.ams501.hifi.data.SearchResults;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

/*
search artists list only
 */
public class AllSearchResultArtistsListFragment extends BaseSupportFragment {
    /**
     * Adapter for the merged rows. getBottomText always returns an empty string, so this method
     * gives rows no second line of text.
     */
    public class ArtistAdapter extends SearchResultListAdapter {
        public ArtistAdapter(Context context, List <? extends AlbumItem2 > albums) {
            super(context, albums);
        }
        @Override
        public String getBottomText(int position) {
            String sArtist="";

            return sArtist;
        }
    }
    /**
     * Created lazily by updateArtistListUi and set to null in onDestroyView, so a recreated view
     * gets a new adapter bound to its new ListView.
     */
    public SearchResultListAdapter adapter;
    /**
     * Set and cleared inside loadVisibleCovers itself, so it only blocks re-entry while that call
     * runs, not while a requested download is still pending.
     */
    public boolean coverLoading;
    /**
     * Merged rows in display order. Each updateArtistListUi rebuilds it from scratch, and item
     * clicks and cover lookups index it by list position minus the header.
     */
    public List<AlbumItem2> displayItems;

    /**
     * Local rows with displayMode 0, filled by queryLocalArtists.
     */
    public List<AlbumItem2> deviceArtists;

    /**
     * Rows from MpdCommonRequest.search with displayMode 1, one row per distinct artist name.
     */
    public List<AlbumItem2> searchArtists;
    /**
     * Raw HifiApi results, appended page after page; they become displayMode 4 rows only when
     * updateArtistListUi merges them.
     */
    public List<SearchResultItem> hifiArtists;

    /**
     * Applies cover results on the handler's thread. what 1 carries a downloaded CoverInfo and
     * what 2 a failed one, both sent by ArtistCoverCallback. Both cases end by calling
     * loadVisibleCovers, so the next missing cover is requested.
     */
    public Handler handler=new Handler(){
        public void handleMessage(Message msg) {

            // Messages can still arrive after the view is torn down; in that case displayItems and
            // the adapter are left alone.
            if(viewDestroyed)
            {
                return;
            }
            switch (msg.what) {
                case 1: {
                    CoverInfo info = (CoverInfo) msg.obj;
                    Bitmap bm=info.getBitmaps()[0];
                    coverLoading = false;
                    if(bm!=null&&getActivity()!=null)
                    {
                        // Every row that matches gets the bitmap, so rows with the same name share
                        // one download. Rows in modes 0 and 1 were requested by artist name, and
                        // others by the image URL in description, so the match key differs.
                        for (AlbumItem2 album : displayItems) {
                            if(album.displayMode==1 ||album.displayMode==0)
                            {
                                if (info.getAlbum().equals(album.name)) {
                                    Drawable dra=new BitmapDrawable(getActivity().getResources(),bm);
                                    album.setCover(dra);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                if (info.getPath().equals(album.description)) {
                                    Drawable dra=new BitmapDrawable(getActivity().getResources(),bm);
                                    album.setCover(dra);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    // loadVisibleCovers reads resources, which needs an attached activity, so the
                    // chain stops here when there is none.
                    if(getActivity()==null)
                    {
                        break;
                    }
                    loadVisibleCovers();
                }
                break;
                case 2:

                    coverLoading = false;
                    CoverInfo infoFailed=(CoverInfo)msg.obj;

                    // A failed row is flagged checked, so loadVisibleCovers skips it from now on
                    // and does not request the same row again and again.
                    for (AlbumItem2 album : displayItems) {
                        if(album.displayMode==1 ||album.displayMode==0)
                        {
                            if (infoFailed.getAlbum().equals(album.name)) {
                                album.checked = true;
                            }
                        }
                        else
                        {
                            if (infoFailed.getPath().equals(album.description)) {
                                album.checked = true;
                            }
                        }
                    }
                    loadVisibleCovers();
            }
        }
    };

    public ArtistCoverCallback coverListener=new ArtistCoverCallback();
    /**
     * Turns CoverManager callbacks into handler messages, so the list and adapter are changed on
     * the handler's thread and not on whatever thread delivers the callback.
     */
    public class ArtistCoverCallback implements CoverListener {
        @Override
        public void onCoverDownloaded(CoverInfo info) {
            AppLog.debug("AllSearchResultArtistsListFragment", String.format("onCoverDownloaded"));
            Message msg=new Message();
            msg.what=1;
            msg.obj=info;
            handler.sendMessage(msg);
        }
        @Override
        public void onCoverFailed(CoverInfo info) {
            Message msg=new Message();
            msg.what=2;
            msg.obj=info;
            handler.sendMessage(msg);
        }
		@Override
        public void onAlbumRequested(AlbumInfo info) {
        }
		@Override
        public void onCoverStart(CoverInfo info) {
          
        }
    }
    /**
     * Requests a cover for a device or search row by artist name, sized to cover_image_size. An
     * invalid AlbumInfo goes straight to onCoverFailed, which still sends message 2. The row is
     * then marked checked and the request chain moves on.
     */
    public void downloadArtistCover(String artist,boolean bBackground)
    {
        AlbumInfo album=new AlbumInfo(artist, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        CoverInfo coverInfo = new CoverInfo(album);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(bBackground);
        coverInfo.setListener(coverListener);
        coverListener.onAlbumRequested(album);
        AppLog.debug("AllSearchResultArtistsListFragment", "album =" + album);
        if (!album.isValid()) {
            AppLog.debug("AllSearchResultArtistsListFragment", "album invalid");
            coverListener.onCoverFailed(coverInfo);
        } else {
            AppLog.debug("AllSearchResultArtistsListFragment", "downloadCoverFromArtist album valid");
            coverManager.requestCover(coverInfo);
        }
    }
    /**
     * Same flow as downloadArtistCover but keyed by a path. It is used for hifi rows, whose
     * description holds the image URL, and the handler matches the result back by path.
     */
    public void downloadCoverFromUrl(String url,boolean bBackground)
    {
        AlbumInfo album=new AlbumInfo(url, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(album);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(bBackground);
        coverInfo.setListener(coverListener);
        coverListener.onAlbumRequested(album);
        AppLog.debug("AllSearchResultArtistsListFragment", "album =" + album);
        if (!album.isValid()) {
            AppLog.debug("AllSearchResultArtistsListFragment", "album invalid");
            coverListener.onCoverFailed(coverInfo);
        } else {
            AppLog.debug("AllSearchResultArtistsListFragment", "downloadCoverFromUrl album valid");
            coverManager.requestCover(coverInfo);
        }
    }
    public PullToRefreshListView pullToRefreshList;
    public ListView listView;
    public LinearLayout noResultLayout;

    public String keyword;
    /**
     * Each index is a read cursor into its list during updateArtistListUi and a state flag
     * everywhere else. -1 means the source had no results, failed, or was fully merged, and
     * loadNextPage then skips it.
     */
    public int artistIndex;
    public int deviceIndex;
    public boolean firstVisible = true;
    public boolean showEndHint = true;

    public int hifiIndex;
    /**
     * True while the server total is above the number of results fetched so far. It lets
     * updateArtistListUi leave hifiIndex at the list end instead of -1, so the next loadNextPage
     * asks for another page.
     */
    public boolean hifiHasMore=false;
    /**
     * Zero-based number of the next hifi page to request; each page asks for 10 results.
     */
    public int hifiPage;

    /**
     * Prevents overlapping loads. loadNextPage sets it, and only checkLoadComplete clears it, once
     * all three done flags are true.
     */
    public boolean loadingInProgress;
    /**
     * A source skipped because its index is -1 keeps its flag from its last report, which set it
     * true. That is what lets a later round still complete.
     */
    public boolean deviceDone=false;
    public boolean searchDone=false;
    public boolean hifiDone=false;

    /**
     * type 0 is the device source, 1 the search source and 4 the hifi source; any other value sets
     * no flag but still causes a redraw. The list is rebuilt after every report, not only the
     * last, so local rows can appear before network ones arrive.
     */
    public void checkLoadComplete(int type)
    {
        switch(type)
        {
            case 0:
                deviceDone=true;
                break;
            case 1:
                searchDone=true;
                break;
            case 4:
                hifiDone=true;
                break;
        }
        if(deviceDone&&searchDone&&hifiDone)
        {
            // Cleared even when the view is gone, so later setKeyword and loadNextPage calls are
            // not blocked.
            loadingInProgress = false;
            if(isViewDestroyed())
            {
                return;
            }
            pullToRefreshList.onRefreshComplete();
        }
        if(!isViewDestroyed())
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateArtistListUi();
                }
            });
        }
    }
    public CoverManager coverManager;
    
    /**
     * Ignored while a load is running, so a keyword set during a load is lost. It resets every
     * cursor and the hifi paging, so the next loadNextPage starts over and clears displayItems.
     * The lists are cleared only after the first showing; before that they may not exist yet, and
     * onViewCreated creates them empty.
     */
    public void setKeyword(String keyword)
    {
        AppLog.debug("AllSearchResultArtistsListFragment", "setKeyWord = " + keyword);
        if(loadingInProgress)
        {
            return;
        }
        this.keyword=keyword;
        deviceIndex = 0;
        artistIndex = 0;
        hifiIndex = 0;
        hifiPage = 0;
        hifiHasMore=false;
        if(!firstVisible)
        {
            hifiArtists.clear();
            searchArtists.clear();
            deviceArtists.clear();
        }
    }

    /**
     * Runs synchronously on the calling thread. It matches the keyword anywhere in the artist name
     * with SQL LIKE, so % or _ in the keyword act as wildcards. Each artist becomes a row with its
     * track count and its MediaStore id in the albumId slot, and an empty name is shown as the
     * noartist label.
     */
    public void queryLocalArtists() {

        if(deviceIndex==-1)
        {
            return;
        }

        String selection = MediaStore.Audio.Artists.ARTIST + " like ?";
        String[] selectionArgs =new String[1];
        selectionArgs[0]="%" + keyword + "%";

        // Cleared on every call because each call re-reads all matching artists, not one page.
        deviceArtists.clear();
        Cursor cur =getActivity().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null,selection , selectionArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    long album_id = cur.getLong(cur
                            .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                    String artist = cur.getString(cur
                            .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    int count = cur.getInt(cur
                            .getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                    if(TextUtils.isEmpty(artist))
                    {
                        artist=getResources().getString(R.string.noartist);
                        deviceArtists.add(new AlbumItem2(artist, null, album_id, count, null, null, R.drawable.icon_bd,0));
                    }
                    else
                    {
                        deviceArtists.add(new AlbumItem2(artist, null, album_id, count, null, null, R.drawable.icon_bd,0));
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Unindexed files are gathered into one extra noartist row whose count is the number of
        // files. It is added only when the label itself contains the keyword; an empty keyword,
        // for example, always matches.
        ArrayList<String> soundBoxArtists = appContext.mMusicScanManager.findUnindexedFiles();
        String noArtist = getResources().getString(R.string.noartist);
        if (soundBoxArtists.size() > 0 && noArtist.contains(keyword)) {
            deviceArtists.add(new AlbumItem2(noArtist, null, 0, soundBoxArtists.size(), null, null,
                    R.drawable.icon_bd, 0));
        }
        // -1 makes later loadNextPage calls skip this source.
        if(deviceArtists.size()==0)
        {
            deviceIndex=-1;
        }
        checkLoadComplete(0);
    }
    

    /**
     * Starts one round. The device source runs inline and reports at once, while search and hifi
     * report from their callbacks. After a full merge with no hifi pages left, all three indexes
     * are -1, and onLastItemVisible then shows the end label instead of calling here.
     */
    public void loadNextPage() {
        if(keyword==null)
        {
            return;
        }
        if(loadingInProgress)
        {
            return;
        }
        loadingInProgress = true;
        // Only live sources are set back to not done; an exhausted one keeps the true flag from
        // its last report.
        if(deviceIndex!=-1)
        {
            deviceDone=false;
        }
        if(artistIndex!=-1)
        {
            searchDone=false;
        }       
        if(hifiIndex!=-1)
        {
            hifiDone=false;
        }  

        // All cursors at 0 means a fresh search, so rows left from an earlier keyword are dropped.
        if(artistIndex==0&&deviceIndex==0&&hifiIndex==0)
        {
            displayItems.clear();          
        }
        if(appContext.mInOffCarMode) {// 车机断开连接之后，不进行歌手查询
            searchDone = true;
        }
        else
            loadSearchArtists();
        queryLocalArtists();
        // With no network, or with GlobalConfig.autoStart false, the hifi source is marked done at
        // once so the round can still complete.
        if(appContext.mIsNoInternet)
        {
            AppLog.debug("AllSearchResultArtistsListFragment", "In No Internet Mode,So Not to search ximalay");
        }
        else if(!GlobalConfig.autoStart)
        {
        }
        else
        {
            loadHifiArtists();
            // loadHifiArtists reports for itself, so the checkLoadComplete(4) at the end must not
            // run as well.
            return;
        }
        checkLoadComplete(4);
    }

    /**
     * Sends the keyword with TYPE Artist to MpdCommonRequest.search. It keeps one row per distinct
     * artist name, compared with StringUtils.isEqual, and empty names fall into the noartist
     * label. Both callbacks end with checkLoadComplete(1); an error or an empty result sets
     * artistIndex to -1.
     */
    public void loadSearchArtists() {// 从Search中加载演唱歌手

        if(artistIndex==-1)
        {
            return;
        }
        searchArtists.clear();
        AppLog.debug("AllSearchResultArtistsListFragment", "get Artist from device");
        HashMap<String,Object> KV_Map=new HashMap<String, Object>();
        KV_Map.put("KEY_WORD",keyword);
        KV_Map.put("TYPE","Artist");
        final ResponseCallback<SongList> searchCb = new ResponseCallback<SongList>() {
            @Override
            public void onSuccess(final SongList songs) {

                AppLog.debug("AllSearchResultArtistsListFragment", "Search success ,get "+songs.list.size()+" songs");
                if (isViewDestroyed()) {
                    return;
                }
                ArrayList<Song> artists = songs.list;
                String artistName;
                String noArtist = getResources().getString(R.string.noartist);
                for (Song artist : artists) {
                    if (TextUtils.isEmpty(artist.artist))
                        artistName = noArtist;
                    else {
                        artistName = artist.artist;
                    }
                    boolean bFind=false;
                    for(AlbumItem2 item:searchArtists)
                    {
                        if(StringUtils.isEqual(item.getName(), artistName))
                        {
                            bFind=true;
                            break;
                        }
                    }
                    if(!bFind)
                    {
                        // Search rows carry -1 for id and count, since the results give neither.
                        searchArtists.add(new AlbumItem2(artistName, null, -1, -1, null, null,R.drawable.icon_sb,1));
                    }
                    
                }
                if(artists.size()==0)
                {
                    artistIndex=-1;
                }
                checkLoadComplete(1);
            }
            @Override
            public void onError(int errorCode, String message) {
                AppLog.debug("AllSearchResultArtistsListFragment", "can't get artistlist,errorCode=" + errorCode+",message="+message);
                if (isViewDestroyed()) {
                    return;
                }
                artistIndex=-1;
                checkLoadComplete(1);
            }
        };
        MpdCommonRequest.search(KV_Map,searchCb);
    }

    /**
     * Requests page hifiPage of 10 results, with the keyword sent as a header. Results are
     * appended rather than replaced, so hifiArtists grows page by page. A logged-out account marks
     * the source done without sending any request.
     */
    public void loadHifiArtists()
    {
        AppLog.debug("AllSearchResultArtistsListFragment", "loadHifiFromSearch");
        if(hifiIndex==-1)
        {
            return;
        }
        if(!appContext.mHifiAccountState.isLoggedIn())
        {
            checkLoadComplete(4);
            return;
        }

        AppLog.debug("AllSearchResultArtistsListFragment", "SearchArtists Now!!! mCurrentPageHifi = " + hifiPage);
        HashMap<String,Object> params=new HashMap<String, Object>();
        params.put("searchtype", 10);
        params.put("startitem", hifiPage * 10);
        params.put("maxitem", 10);
        HashMap<String,Object> headers=new HashMap<String, Object>();
        headers.put("key",keyword);
        HifiApi.searchProducts(params, headers,new ResultCallback<SearchResults>() {
             @Override
             public void onSuccess(SearchResults artistlists) {
    	        AppLog.debug("AllSearchResultArtistsListFragment", " getHifiArtists success artistListsize ="+artistlists.getTotal());
    	        if (isViewDestroyed()) {
    	            return;
    	        }
                hifiArtists.addAll(artistlists.getList());
                // Example with total 25. Page 0 returns 10 and 0+10 is below 25, so there are
                // more. Page 1 gives 10+10, still below. Page 2 returns 5, and 20+5 is not below
                // 25, so there are no more. It is computed before hifiPage is incremented.
                hifiHasMore=hifiPage*10+artistlists.getList().size()<artistlists.getTotal();
                hifiPage++;
                // The source closes only if no page has yielded anything; an empty later page
                // after earlier results leaves hifiIndex unchanged.
                if(hifiArtists.size()==0)
                {
                    hifiIndex=-1;
                }
                checkLoadComplete(4);
    	            }
    
    	         @Override
    	         public void onError(int errorCode, String message) {
    	            AppLog.debug("AllSearchResultArtistsListFragment", "errorCode="+errorCode+",message="+message);
    	            if (isViewDestroyed()) {
    	                return;
    	            }
    	            hifiIndex=-1;
    	            checkLoadComplete(4);
    	    }
    	    });
		
    }
    @Override
    public String getFragmentName() {
        return "AllSearchResultArtistsListFragment";
    }

    @Override
    public int getLayoutId(){
        return R.layout.fragment_allsearch_artist_list;
    }

    /**
     * Resets loading state and creates fresh lists, because the same fragment instance can get a
     * new view after onDestroyView.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        hifiPage = 0;
        hifiHasMore=false;
        loadingInProgress = false;
        firstVisible = true;
        coverLoading = false;
        deviceIndex = 0;
        artistIndex = 0;
        hifiIndex=0;
        displayItems = new ArrayList<AlbumItem2>();
        deviceArtists = new ArrayList<AlbumItem2>();
        searchArtists = new ArrayList<AlbumItem2>();
        hifiArtists=new ArrayList<SearchResultItem>();
        adapter = null;
        new ToastHelper(getActivity(), handler);
        coverManager = CoverManager.getInstance();

        noResultLayout= (LinearLayout)view.findViewById(R.id.no_result_page);
        initPullList(view);
    }

    /**
     * The first showing triggers the initial load, and every showing retries covers for the rows
     * now visible.
     */
    @Override
    public void onVisible() {
        super.onVisible();
        if(firstVisible) {
            AppLog.debug("AllSearchResultArtistsListFragment", "onVisible first");
            firstVisible = false;
            loadNextPage();
        }
        loadVisibleCovers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the old ListView; the next updateArtistListUi builds a new
        // one.
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkVisibility();
    }

    /**
     * Puts the same text on the pull, refreshing and release states and removes the loading
     * drawable, so pulling at the end shows a fixed message. It is used for the no-more-content
     * hint.
     */
    public final void applyLoadingLabels(String text)
    {
        pullToRefreshList.getLoadingLayoutProxy().setPullLabel(text);
        pullToRefreshList.getLoadingLayoutProxy().setRefreshingLabel(text);
        pullToRefreshList.getLoadingLayoutProxy().setReleaseLabel(text);
        pullToRefreshList.getLoadingLayoutProxy().setLoadingDrawable(null);
        pullToRefreshList.setShowViewWhileRefreshing(false);
    }

    public void initPullList(View rootView) {
        AppInitializer.init();
        new AlbumComparator();
        TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list_pullList);
        // Pulling is allowed only from the end. Reaching the last item loads another round unless
        // all three sources are exhausted.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                if(deviceIndex==-1&&artistIndex==-1&&hifiIndex==-1)
                {
                    applyLoadingLabels(getActivity().getString(R.string.no_more_content));
                }
                else
                {
                    loadNextPage();
                }
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int row, long id) {
                // Row numbers count a leading header view, as in loadVisibleCovers, so subtracting
                // one maps them onto displayItems.
                int position = row - 1;
                AppLog.debug("AllSearchResultArtistsListFragment", "list_album position = " + position);
                if (position < displayItems.size()) {
                    AlbumItem2 item = displayItems.get(position);
                    BaseSupportFragment nextFrg = null;
                    if (item.displayMode == 0) {
                        String artist = item.getName();
                        String noArtist = getResources().getString(R.string.noartist);
                        // The noartist label is turned back into an empty artist before it is
                        // handed to the next page.
                        if (StringUtils.isEqual(artist, noArtist)) {
                            artist = "";
                        }
                        PhoneTrackListFragment frg = new PhoneTrackListFragment();
                        frg.setArtist(artist);
                        // albumId is passed here; for device rows it holds the MediaStore artist
                        // id, and 0 for the unindexed-files row.
                        frg.setTotalSize(item.albumId);
                        frg.setTitle(item.name);
                        frg.setHasSubTitle(true);
                        frg.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST);
                        nextFrg = frg;
                    } else if (item.displayMode == 1)//mpd
                    {
                        DeviceTrackListFragment frg = new DeviceTrackListFragment();
                        String artist = item.getName();
                        String noArtist = getResources().getString(R.string.noartist);
                        if (StringUtils.isEqual(artist, noArtist)) {
                            artist = "";
                        }
                        frg.setArtist(artist);
                        frg.setInitialTitle(item.name);
                        frg.setSubPage(true);
                        frg.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST);
                        nextFrg = frg;
                    }
                    else
                    {
                    	// Only mode 4 (hifi) rows open the album list, using the row name as
                    	// keyword and the content id stored in albumId. Rows of any other mode do
                    	// nothing.
                    	if (item.displayMode != 4){
                    		return;
                    	}
                    	HifiAlbumListFragment frg = new HifiAlbumListFragment();
                    	frg.setHasKeyword(true);
                    	frg.setKeyword(item.name);
                    	frg.setCategoryId(item.albumId);
                    	frg.setListType(3);
                    	nextFrg = frg;
                    }

                    getMainController().pushFragment(nextFrg);
                }
            }
        });
    }

    /**
     * Requests at most one cover per call: the first visible row with no cover, a usable key and
     * no checked flag. Hifi rows use the URL in description; device and search rows use the name
     * and skip the noartist label. The next request waits until the handler gets this one's
     * result, so downloads run one after another.
     */
    public void loadVisibleCovers() {

        if (coverLoading) {
            return;
        }

        if (!isFragmentVisible()) {
            return;
        }

        coverLoading = true;

        String downloadArtist = null;
        String downloadUrl = null;

        if (listView != null) {
            // header and footer included
            int headerExcluded = -1;
            // Example: a first visible position of 0 (the header) and a last of 6 give i from -1
            // to 5. -1 is skipped, and positions past the data, such as a footer, fall outside
            // displayItems.
            int start = listView.getFirstVisiblePosition() + headerExcluded;
            int end = listView.getLastVisiblePosition() + headerExcluded;

            for (int i = start; i <= end; i++) {
                if (i < 0 || i >= displayItems.size()) {
                    continue;
                }

                AlbumItem2 item = displayItems.get(i);

                if (item.displayMode == 4) {
                    if (item.getCover() == null && item.description != null && !item.checked) {
                        downloadUrl = item.description;
                        AppLog.debug("AllSearchResultArtistsListFragment", "url = " + downloadUrl);
                        break;
                    }
                }
                else if (item.displayMode == 0||item.displayMode == 1) {
                    if (item.getCover() == null && item.name != null
                            && !StringUtils.isEqual(item.name, getResources().getString(R.string.noartist))
                            && !item.checked) {
                        downloadArtist = item.name;
                        break;
                    }
                }
            }
        }

        if (downloadUrl != null) {
            downloadCoverFromUrl(downloadUrl,true);
        } else if (downloadArtist != null) {
            downloadArtistCover(downloadArtist,true);
        }
        coverLoading = false;
    }
    /**
     * Rebuilds displayItems from all three lists, taking up to 5 rows from device, then search,
     * then hifi in each round. Example with 7 device, 3 search and 4 hifi rows and no further
     * pages: round one adds D1-D5, S1-S3 and H1-H4, round two adds D6-D7, and round three finds
     * every cursor at -1 and ends.
     */
    public void updateArtistListUi()
    {
        AppLog.debug("AllSearchResultArtistsListFragment", "updateArtistListUi");
        int deviceStart=0;
        int artistStart=0;
        int hifiStart=0;

        // Every cursor restarts at 0 because the whole list is rebuilt, not appended to.
        deviceIndex=deviceStart;
        artistIndex=artistStart;
        hifiIndex=hifiStart;
        
        if(deviceArtists.size()<=0)
        {
            deviceIndex=-1;
        }        
        if(artistIndex>=searchArtists.size())
        {
            artistIndex=-1;
        }
        if(hifiIndex>=hifiArtists.size())
        {
            hifiIndex=-1;
        }

        displayItems.clear();

        boolean finished=false;
        while (!finished) {
            // finished is set at the top, but the body still runs once more; with every cursor at
            // -1 that pass adds nothing.
            if (deviceIndex == -1 && artistIndex == -1 && hifiIndex == -1) {
                finished = true;
            }
            //从手机上读取歌曲
            if (deviceIndex >= 0) {
                for (int i = 0; i < 5; i++) {
                    AlbumItem2 item = deviceArtists.get(deviceIndex);
                    displayItems.add(item);
                    deviceIndex++;
                    if (deviceIndex == deviceArtists.size()) {
                        deviceIndex=-1;
                        break;
                    }
                }
            }
            else
            {
                deviceIndex=-1;
            }
            //从MPD上读取歌曲
            if (artistIndex >= 0) {
                for (int i = 0; i < 5; i++) {
                    AlbumItem2 item = searchArtists.get(artistIndex);
                    displayItems.add(item);
                    artistIndex++;
                    if (artistIndex == searchArtists.size()) {
                        artistIndex=-1;
                        break;
                    }
                }
            }
            else
            {
                artistIndex=-1;
            }
            //从Hifi搜索结果中读取歌手
            if (hifiIndex >= 0)
            {
                for (int i=0;i<5;i++)
                {
                	SearchResultItem item=hifiArtists.get(hifiIndex);
                	hifiIndex++;
                    // Hifi rows are new objects on every rebuild, so their cover and checked flag
                    // start empty again, unlike device and search rows, which are reused. The
                    // content id goes into albumId and the image URL into description.
                    displayItems.add(new AlbumItem2(item.getName(), null, item.getContentid(), 0, null, MusicUrls.appendSuffix150(item.getImgurl()), R.drawable.icon_hifi,4));
                	if(hifiIndex==hifiArtists.size())
                    {
                        // With more server pages, the merge stops at the end of the fetched hifi
                        // rows and leaves hifiIndex at the list size instead of -1. That keeps
                        // onLastItemVisible calling loadNextPage. Device or search rows not yet
                        // taken by the end of this round are left out of this pass.
                        if(hifiHasMore)
                        {
                            // more pages remain on the server: stop here and keep the index
                            finished = true;
                            break;
                        }
                        else
                        {
                            hifiIndex=-1;
                            break;
                        }
                    }                  
                }
            }
            else
            {
                hifiIndex=-1;
            }
        }
        
        if(displayItems.isEmpty()) 
        {
            noResultLayout.setVisibility(View.VISIBLE);
            TextView  tv=(TextView)noResultLayout.findViewById(R.id.no_result_tv);
            tv.setText(getActivity().getString(R.string.no_artist_found));
        }
        else
        {
            noResultLayout.setVisibility(View.INVISIBLE);
        }

        // Created only once per view; after that setItems just swaps in the rebuilt list.
        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity(), displayItems);
            adapter.setTextColorRes(R.color.yellow);
            adapter.setListener(adapterListener);
            adapter.setDefaultCover(getDefaultCoverDrawable());
            listView.setAdapter(adapter);
        }

        adapter.setItems(displayItems);

        // showEndHint is never set back to true, so this label is applied here at most once for
        // this instance.
        if (showEndHint) {
            showEndHint = false;
            if(deviceIndex==-1&&artistIndex==-1&&hifiIndex==-1)
            {
                applyLoadingLabels(getActivity().getString(R.string.no_more_content));
            }
        }

        // Posted rather than called directly, so it runs after this message, once the list has had
        // a chance to lay out the new rows.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }

    /**
     * Placeholder the adapter shows for rows that have no cover yet.
     */
    public Drawable getDefaultCoverDrawable() {
        return getResources().getDrawable(R.drawable.icon_music);
    }
    /**
     * onCoverMissing from the adapter restarts cover loading; edit and play-all do nothing in this
     * list.
     */
    public SearchResultListAdapter.ActionListener adapterListener = new SearchResultListAdapter.ActionListener() {
        @Override
        public void onEdit(int position) {

        }
        @Override
        public void onPlayAll(int position) {

        }
        @Override
        public void onCoverMissing(int position) {
            loadVisibleCovers();
        }
    };
}
