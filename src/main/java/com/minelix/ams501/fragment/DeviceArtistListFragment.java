/*
 * Shows the MPD library's artists in a pull-to-refresh list with an alphabetic side bar, and opens
 * a DeviceTrackListFragment for the tapped artist. The list is fetched with
 * MpdCommonRequest.listArtist in four cases: on the first resume when not embedded, when the
 * fragment becomes visible with a pending refresh, on pull-down, and when the MPD database update
 * listener fires while visible. Covers are fetched one by one: loadVisibleCovers picks the first
 * visible artist with no cover and calls requestCover, CoverManager reports back through
 * CoverCallback, and the handler stores the bitmap or marks the item checked before scanning
 * again. The isCoverLoading and isPaused flags gate that chain, so loadVisibleCovers starts at
 * most one request at a time.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.ARTIST_TYPE;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.ArtistList;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;
import app.tracklist.CoverItem;
import app.tracklist.TrackListAdapter4;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceArtistListFragment extends BaseSupportFragment {
    public String tag = "DeviceArtistListFragment";
    public boolean debugMode = false;   // 测试

    public TrackListAdapter4 adapter;
    public ListView artistListView;
    /**
     * Backing list shared with the adapter; after a non-empty setArtists its last element is the
     * count item appended after sorting, and ListView positions are one higher than indices here
     * because of the pull-to-refresh header.
     */
    public List<CoverItem> artists;

    public PullToRefreshListView pullToRefreshList;

    public Animation rotateAnimation;
    public CoverManager coverManager;

    public View noItemPage;

    public Context context;

    /**
     * Set through setEmbedded; when true, the first resume skips loading and the list waits for
     * onVisible.
     */
    public boolean isHidden;

    public ARTIST_TYPE  artistType = ARTIST_TYPE.ARTIST_TYPE_ALL;


    public AlbumComparator artistComparator;

    @Override
    public String getFragmentName() {
        return "DeviceArtistListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_artist_list;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        coverManager = CoverManager.getInstance();
        ToastHelper toastHelper = new ToastHelper(getActivity(), handler);
        noItemPage = view.findViewById(R.id.no_item_page);
        context = getActivity();
        // Reset per view, so a recreated view loads again on its next resume and builds a new
        // adapter instead of reusing one bound to the old ListView.
        hasLoadedOnce = false;
        adapter = null;
        isCoverLoading = false;
        // Registered per view and removed in onDestroyView, so database updates never reach a
        // torn-down list.
        appContext.mMpdUpdateDatabaseManager.addListener(mpdUpdateListener);
        initViews(view);
    }

    public boolean hasLoadedOnce = false;
    public boolean isCoverLoading=false;
    public boolean isPaused = true;

    @Override
    public void onVisible() {
        AppLog.debug(tag, getFragmentName() + " onVisible ");
        // A null adapter means this view has no list yet; needsRefresh starts true and is set
        // again by a database update that arrives while the fragment is not visible.
        if (adapter == null ||  needsRefresh) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared inside the posted runnable, just before the reload it stands for.
                    needsRefresh = false;
                    loadArtists();
                }
            });


        }
    }

    @Override
    public void setEmbedded(boolean embedded){
        isHidden = embedded;
    }

    public void onFirstResume() { }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        artistListView.setAdapter(null);
        adapter = null;
        appContext.mMpdUpdateDatabaseManager.removeListener(mpdUpdateListener);
    }

    @Override
    public void onPause(){
        AppLog.debug(tag,"onPause");
        super.onPause();

        isPaused = true;

    }

    @Override
    public void onResume(){
        super.onResume();
        AppLog.debug(tag,"onResume");


        // Only the first resume after view creation loads the list; later resumes rely on
        // onVisible, pull-down or database updates.
        if (!hasLoadedOnce) {
            hasLoadedOnce = true;
            if (!isHidden) {
                loadArtists();
            }
            onFirstResume();
        }

        // Must be cleared before loadVisibleCovers, which returns early while paused.
        isPaused = false;
        loadVisibleCovers();

    }


    /**
     * Finds the first visible artist that has no cover, has a real name other than the noartist
     * placeholder and is not marked checked by an earlier failure, then requests its cover. If
     * none qualifies, it clears isCoverLoading and the chain stops.
     */
    public void loadVisibleCovers() {
        AppLog.debug(tag, "DEVICE ARTIST  list_artist.getFirstVisiblePosition() = " + artistListView.getFirstVisiblePosition() + " list_artist.getLastVisiblePosition() = " + artistListView.getLastVisiblePosition());
        if(isCoverLoading){
            return;
        }
        if (isPaused) {
            return;
        }
        isCoverLoading = true;

        String name = null;
        if(artistListView!=null) {
            // Visible positions count the header row, so each is shifted down by one; first
            // visible 1 and last 8 scan artists indices 0 to 7.
            for (int i = artistListView.getFirstVisiblePosition() - 1; i <= artistListView.getLastVisiblePosition() - 1; i++) {
                // Skips index -1, which occurs when the header row is on screen, and anything past
                // the list.
                if (i < 0 || i >= artists.size()) {
                    continue;
                }
                if (artists.get(i).getCover() == null && artists.get(i).name!=null && !StringUtils.isEqual(artists.get(i).name,getResources().getString(R.string.noartist)) && !artists.get(i).checked) {
                    name = artists.get(i).name;
                    break;
                }
            }

        }
        if(name !=null){
            requestCover(name,true);
        }
        else{
            isCoverLoading = false;
        }
    }

    /**
     * Rebuilds artists from the raw names. Empty names become the noartist placeholder, the list
     * is sorted, and a count item built from the size is appended after sorting so it stays last.
     * The empty page is then toggled, and a cover scan is posted.
     */
    public void setArtists(List<String> artistList) {
        artists.clear();

        ARTIST_TYPE type = ARTIST_TYPE.ARTIST_TYPE_UNDER_GENRE;

        for (int i = 0; i < artistList.size(); i++) {
            if(TextUtils.isEmpty(artistList.get(i))){
                String noArtist = getResources().getString(R.string.noartist);
                artists.add(new CoverItem(noArtist, null));
            }
            else{
                artists.add(new CoverItem(artistList.get(i), null));
            }
        }
        if (!artists.isEmpty()) {

            // Sorting must come before the count item is added, or the comparator would place that
            // item among the artists.
            Collections.sort(artists, artistComparator);
            artists.add(new CoverItem(artists.size()));
            if(noItemPage!=null)
                noItemPage.setVisibility(View.INVISIBLE);
        }
        else {
            if(noItemPage!=null)
                noItemPage.setVisibility(View.VISIBLE);
        }


        // The adapter is created once per view and reused through setItems on later loads.
        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity(), artists);
            adapter.setListener(adapterCallback);
            adapter.setTextColor(R.color.babyblue);
            adapter.setDefaultCover(getDefaultIcon());
            artistListView.setAdapter(adapter);
        }
        else {
            adapter.setItems(artists);
        }

        // Posted rather than called directly, so the scan runs only after the current message
        // finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }

    /**
     * Asynchronous. Both callbacks drop the result if the view is gone and otherwise end the
     * pull-to-refresh spinner. An invalid list shows the empty page but leaves the items already
     * shown in place.
     */
    public void loadArtists() {

        MpdCommonRequest.listArtist(null, new ResponseCallback<ArtistList>() {
            @Override
            public void onError(final int code, final String description) {
                if (isViewDestroyed()) {
                    return;
                }
                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onSuccess(ArtistList list) {

                if (isViewDestroyed()) {
                    return;
                }

                if (!list.isValid()) {
                    if(noItemPage!=null)
                        noItemPage.setVisibility(View.VISIBLE);
                } else {
                    setArtists(list.list);
                }
                pullToRefreshList.onRefreshComplete();
            }
        });
    }


    public void initViews(View view) {
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_right);

        rotateAnimation.setFillAfter(true);

        AppInitializer.initialize();

        artistComparator = new AlbumComparator();


        SideBar indexBar = (SideBar) view.findViewById(R.id.sidrbar);
        TextView textView = (TextView) view.findViewById(R.id.dialog);
        indexBar.setTextView(textView);

        //设置右侧SideBar触摸监听
        indexBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // The section position is an index into the adapter items, so one is added for the
                // header row.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // the pull-to-refresh header takes the first row
                    artistListView.setSelection(position + 1);
                }

            }
        });

        pullToRefreshList = (PullToRefreshListView)view.findViewById(R.id.list_pullList);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {

                String label = CommonUtils.getDateTimeString();
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadArtists();
            }

        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });


        // Created here, before any load can complete, because setArtists and the click handlers
        // use it without a null check.
        artists = new ArrayList<CoverItem>();
        artistListView = pullToRefreshList.getRefreshableView();
        artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // the pull-to-refresh header takes the first row
                position -= 1;
                AppLog.debug(tag, "list_artist position = " + position);
                adapter.onItemClick2(position);


                String artistName =  artists.get(position).getName();
                // The placeholder is turned back into an empty string, matching how setArtists
                // turned empty names into it, so the track list queries the artist-less tracks.
                if(StringUtils.isEqual(artistName, getResources().getString(R.string.noartist))){
                    artistName = "";
                }

                BaseSupportFragment tracklistFragment = new DeviceTrackListFragment();
                ((DeviceTrackListFragment)tracklistFragment).setArtist(artistName);
                ((DeviceTrackListFragment)tracklistFragment).setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST);
                ((DeviceTrackListFragment)tracklistFragment).setScrollToSelected(true);
                ((DeviceTrackListFragment)tracklistFragment).setPlaylistName(artistName);
                getMainController().pushFragment(tracklistFragment);
            }
        });

        artistListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                AppLog.debug(tag, "list_artist onItemSelected = " + position);

                if(adapter !=null) {
                    adapter.onItemClick2(position);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Only onCoverMissing does anything: it restarts the cover scan when the adapter meets a row
     * without a cover.
     */
    public TrackListAdapter4.ItemActionListener adapterCallback = new TrackListAdapter4.ItemActionListener() {
        @Override
        public void onPlayAllClick(int position) {
        }

        @Override
        public void onEditClick(int position) {
        }

        @Override
        public void onCoverMissing(int position) {
            loadVisibleCovers();
        }
    };

    public class ArtistAdapter extends TrackListAdapter4 {
        public ArtistAdapter(Context context, List<? extends CoverItem> items) {
            super(context, items);
        }

        /**
         * Count text is the number followed directly by the artists_unit string.
         */
        @Override
        public String formatCount(int count) {
            return count +  appContext.getString( R.string.artists_unit);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment. It receives cover results from CoverCallback: what 1 is a download and what 2
     * is a failure.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the view is destroyed are dropped.
            if (viewDestroyed) {
                return;
            }
            CoverInfo coverInfo;
            switch(msg.what)
            {
                case 1:
                    coverInfo =(CoverInfo)msg.obj;
                    Bitmap bitmap = coverInfo.getBitmaps()[0];
                    // Cleared before the null check. A null bitmap returns without calling
                    // loadVisibleCovers, so the scan waits for the next trigger, such as
                    // onCoverMissing or onResume.
                    isCoverLoading = false;
                    if(bitmap ==null) {
                        return;
                    }
                    // Every item with the matching name gets the drawable, so duplicate names all
                    // show the cover.
                    for(CoverItem item :artists) {
                        if (coverInfo.getArtist().equals(item.name)) {
                            item.setCover(new BitmapDrawable(getActivity().getResources(), bitmap));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    if (getActivity() == null) {
                        return;
                    }

                    loadVisibleCovers();
                    break;
                case 2:
                    coverInfo =(CoverInfo)msg.obj;
                    isCoverLoading = false;

                    for(CoverItem item :artists) {
                        if (coverInfo.getArtist().equals(item.name)) {
                            // The checked flag makes loadVisibleCovers skip this artist, so a
                            // failed cover is not requested again on every scan.
                            item.checked = true;
                        }
                    }
                    loadVisibleCovers();


                    break;
                default:
                    break;
            }
        }
    };

    public Drawable getDefaultIcon() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Reload used by the database listener; it does nothing if the view has gone before the post
     * runs.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isViewDestroyed()) {
                loadArtists();
            }
        }
    };

    /// mpd数据库更新的回调函数
    public DbUpdateStatusManager.DbUpdateListener mpdUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
        @Override
        public void onDbUpdateState(int state)
        {
            // While not visible, the update only sets needsRefresh and the reload waits for
            // onVisible.
            if(isViewDestroyed()){
                return;
            }
            if (!isFragmentVisible()) {
                needsRefresh = true;
                return;
            }



            AppLog.debug(tag, "try refresh now");
            // Any pending reload is removed before posting, so a burst of database updates results
            // in one reload.
            getHandler(DeviceArtistListFragment.this).removeCallbacks(refreshRunnable);

            getHandler(DeviceArtistListFragment.this).post(refreshRunnable);


        }
    };

    public static Handler getHandler(DeviceArtistListFragment fragment) {
        return fragment.handler;
    }

    public static View getNoItemPage(DeviceArtistListFragment fragment) {
        return fragment.noItemPage;
    }

    public static PullToRefreshListView getPullToRefreshList(DeviceArtistListFragment fragment) {
        return fragment.pullToRefreshList;
    }

    /**
     * Starts true, so the first onVisible loads even if the first resume did not.
     */
    public boolean needsRefresh = true; // Set needsRefresh to true as default.

    public CoverCallback coverCallback = new CoverCallback();

    /**
     * Turns CoverManager callbacks into handler messages, so item updates and the next scan run on
     * the handler's looper and not on the caller's thread.
     */
    public class CoverCallback implements CoverListener {
        @Override
        public void onAlbumRequested(AlbumInfo album)
        {
        }
        @Override
        public void onCoverStart(CoverInfo coverInfo)
        {
        }
        @Override
        public void onCoverFailed(CoverInfo coverInfo)
        {

            Message msg = new Message();
            msg.what = 2;
            msg.obj = coverInfo;
            getHandler(DeviceArtistListFragment.this).sendMessage(msg);

        }
        @Override
        public void onCoverDownloaded(CoverInfo coverInfo)
        {
            AppLog.debug(tag, String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = coverInfo;
            getHandler(DeviceArtistListFragment.this).sendMessage(msg);
        }
    }

    /**
     * Builds an artist-only AlbumInfo sized to cover_image_size pixels; in debugMode the name is
     * replaced with a fixed artist. An invalid album is reported through onCoverFailed right away,
     * which still goes through the handler, so the item is marked checked and isCoverLoading is
     * cleared.
     */
    public void requestCover(String name,boolean update)
    {
        AlbumInfo albumInfo;
        if(debugMode){
            albumInfo = new AlbumInfo("A-Teens", AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        }
        else {
            albumInfo = new AlbumInfo(name, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        }



        CoverInfo coverInfo = new CoverInfo(albumInfo);
        int coverImageSizePx = getResources().getDimensionPixelSize(R.dimen.cover_image_size);

        coverInfo.setSize(coverImageSizePx);
        // The update argument becomes the download flag; the only caller here passes true.
        coverInfo.setDownload(update);
        coverInfo.setListener(coverCallback);
        coverCallback.onAlbumRequested(albumInfo);
        AppLog.debug(tag, "album =" + albumInfo);
        if(!albumInfo.isValid()) {
            AppLog.debug(tag, "album invalid");
            coverCallback.onCoverFailed(coverInfo);
            return;
        }
        AppLog.debug(tag, "album valid");
        coverManager.requestCover(coverInfo);
    }
}
