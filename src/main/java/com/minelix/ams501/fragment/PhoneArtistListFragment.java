/*
 * Builds a list of artists from the device's audio media store, with a track count per artist, and
 * fetches artist cover images for the rows on screen. onViewCreated registers the download and
 * scan listeners, and initViews wires up the side bar, pull-to-refresh and row clicks; initViews
 * must run before loadArtists, because it creates both the list and the list view. loadArtists
 * runs from onVisible, from the first onResume, on refresh, on scan updates and when a download
 * resumes. Covers are fetched as a chain: requestVisibleCovers picks one row, requestCover hands
 * it to CoverManager, ArtistCoverCallback posts the result to handler, and handler updates the row
 * and calls requestVisibleCovers again. The loading flag keeps this chain to one request at a
 * time, and the paused flag stops it.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.AlbumItem3;
import app.tracklist.PhoneCoverListAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

public class PhoneArtistListFragment extends BaseSupportFragment {
    /**
     * When true, requestCover asks for a fixed artist name instead of the row's own name.
     */
    public boolean useTestArtist=false;
    public Context context;
    /**
     * Backing list shared with the adapter. It is created once in initViews and then cleared and
     * refilled in place by loadArtists.
     */
    public List<AlbumItem3> artists;
    public PhoneCoverListAdapter adapter;
    public ListView artistListView;
    public AlbumComparator comparator;
    public View emptyView;
    public Animation rotateAnimation;
    /**
     * Set when requestVisibleCovers starts a request. Cleared by the handler when a result
     * arrives, or when no visible row needs a cover.
     */
    public boolean loading;
    public PullToRefreshListView pullList;
    /**
     * Makes onResume load the list only on the first resume after the view is created. It is reset
     * in onDestroyView.
     */
    public boolean loaded = false;
    /**
     * Starts as true so that no cover request can start before the first onResume.
     */
    public boolean paused = true;
    public CoverManager coverManager;

    @Override
    public String getFragmentName() {
        return "PhoneArtistListFragment";
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_artist_list;
    }

    @Override
    public void onViewCreated(View container) {
        super.onViewCreated(container);

        coverManager = CoverManager.getInstance();

        context = getActivity();
        loaded = false;
        // A null adapter tells onVisible that a load is still needed, and tells loadArtists to
        // build a new adapter.
        adapter = null;


        loading = false;


        // These registrations are undone in onDestroyView, so callbacks stop once the view is
        // gone.
        appContext.mDownloadSongManager.addListener(mediaListener);
        appContext.mMusicScanManager.addOnUpdateListener(scanListener);

        initViews(container);
    }

    @Override
    public void onVisible() {
        AppLog.debug("PhoneArtistListFragment", getFragmentName()+" onVisible ");
        // An existing adapter means the list is already loaded, so becoming visible again does not
        // reload it.
        if (null!=adapter)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadArtists(null);
            }
        });
    }

    @Override
    public void setEmbedded(boolean embedded) {
        // When hidden is true, onResume skips its first load; onVisible still loads while the
        // adapter is null.
        this.hidden = embedded;
    }

    public boolean hidden;

    @Override
    public void onDestroy() {
        AppLog.debug("PhoneArtistListFragment", "onDestroy");
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug("PhoneArtistListFragment", "onDestroyView");

        // Detaching and clearing the adapter makes the next onVisible or loadArtists build a new
        // one for the new view.
        artistListView.setAdapter(null);
        adapter=null;
        appContext.mDownloadSongManager.removeListener(mediaListener);
        appContext.mMusicScanManager.removeOnUpdateListener(scanListener);
        loaded = false;
    }

    @Override
    public void onPause() {
        AppLog.debug("PhoneArtistListFragment", "onPause");
        super.onPause();
        // Stops requestVisibleCovers from starting new requests; a request already sent still
        // delivers its result to the handler.
        paused = true;

    }

    /**
     * Receives cover results from ArtistCoverCallback: what 1 means a cover was downloaded, and
     * what 2 means it failed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after the view has been destroyed.
            if(isViewDestroyed()) {
                return;
            }
            CoverInfo info = null;

            switch (msg.what) {

                case 1: {
                    info = (CoverInfo) msg.obj;
                    final Bitmap bitmap = info.getBitmaps()[0];
                    // loading is cleared before the null check, so a missing bitmap does not block
                    // later requests. The chain is not continued on that path, so another trigger
                    // such as onCoverMissing or onResume has to restart it.
                    loading = false;
                    if (bitmap == null) {
                        return;
                    }
                    // Matches rows by display name. Every row with the same name gets the cover,
                    // and the adapter is notified once for each match.
                    for (AlbumItem3 item : artists) {
                        if (info.getArtist().equals(item.name)) {

                            item.setCover(new BitmapDrawable(getActivity().getResources(), bitmap));

                            adapter.notifyDataSetChanged();

                        }
                    }
                    if(null==getActivity())
                        return;
                    requestVisibleCovers();
                    break;
                }
                // On failure, matching rows are marked local so requestVisibleCovers skips them
                // and moves on to the next row instead of asking for the same artist again.
                case 2: {
                    info = (CoverInfo) msg.obj;
                    loading = false;
                    for (AlbumItem3 item : artists) {
                        if (info.getArtist().equals(item.name)) {
                            item.local = true;
                        }
                    }
                    requestVisibleCovers();
                    break;
                }
            }

        }
    };
    /**
     * Finds the first visible row that still needs a cover and requests it. For example, if the
     * first visible position is 0 (the header) and the last is 5, i runs from -1 to 4: -1 is
     * skipped and artists 0 to 4 are checked.
     */
    public void requestVisibleCovers() {
        if (loading) {
            return;
        }

        if (paused) {
            return;
        }

        loading = true;
        String coverName = null;
        if(null!=artistListView) {
            // list positions are offset by one because of the pull-to-refresh header
            for (int i = artistListView.getFirstVisiblePosition() - 1; i <= artistListView.getLastVisiblePosition() - 1; i++) {
                if (i < 0||i>=artists.size()) {
                    continue;
                }
                AppLog.debug("PhoneArtistListFragment", "i="+i);
                AppLog.debug("PhoneArtistListFragment", "name="+artists.get(i).name);
                AppLog.debug("PhoneArtistListFragment", "noartist="+getResources().getString(R.string.noartist));
                // Skips rows that already have a cover, have a null name, show the no-artist
                // label, or were marked local by an earlier failure.
                if (artists.get(i).getCover() == null && (artists.get(i).name != null) &&!StringUtils.isEqual(artists.get(i).name, getResources().getString(R.string.noartist)) &&
                        !artists.get(i).local) {

                    coverName = artists.get(i).name;
                    break;
                }
            }
        }

        if (coverName != null) {
            requestCover(coverName,true);
        } else {
            // Nothing left to fetch, so the flag is released and later triggers can start a new
            // request.
            loading = false;
        }
    }
    /**
     * Rebuilds artists from the media store. The list is cleared before the permission check, so
     * without permission it returns with an empty list and leaves the adapter and empty view as
     * they were.
     */
    public void loadArtists(List<String> filterList) {

        artists.clear();
        if(!appContext.mHasPermissionReadMedia){
            return;
        }
        //把不同的artist筛选出来,放到arrayList
        class ArtistCount {
            String name;
            int count;

            public ArtistCount(String name) {
                this.name = name;
                this.count = 1;
            }
        }
        ArrayList<ArtistCount> arrayArtist=new ArrayList();
        // Queries every audio row on external storage, with all columns, no filter and no sort
        // order.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String trackName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String aluname = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    String fileMineType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                    boolean needAdd=true;
                    // Linear search over the artists found so far. The first track by an artist
                    // adds an entry with count 1, and each later match adds one: tracks by A, B, A
                    // give A:2 and B:1.
                    for(ArtistCount artistCount:arrayArtist){
                        if(StringUtils.isEqual(artistName, artistCount.name)){
                            artistCount.count++;
                            needAdd=false;
                            break;
                        }
                    }

                    if (needAdd) {
                        arrayArtist.add(new ArtistCount(artistName));
                    }

                }
                while (cursor.moveToNext());//利用一个循环把记录表里所有数据都列出来以被查看
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Iterator<ArtistCount> it = (arrayArtist).iterator();
        while (it.hasNext()) {
            AlbumItem3 albumItem;
            ArtistCount artistCount=it.next();
            String artistName=artistCount.name;

            // Null or empty artist names are shown under the no-artist label.
            if(TextUtils.isEmpty(artistCount.name)) {
                String artistNameNoSpecified = this.getResources().getString(R.string.noartist);
                albumItem = new AlbumItem3(artistNameNoSpecified, null, 0, artistCount.count);
            }else{
                albumItem = new AlbumItem3(artistCount.name, null, 0, artistCount.count);
            }

            AlbumItem3 album;
            artists.add(albumItem);

            album = albumItem;
            // artistName keeps the raw media store value, which may be null or empty; a click
            // passes it to the track list, while name holds the display label.
            album.artistName=artistName;
        }

        // songs that are not indexed yet are counted under the unknown artist
        ArrayList<String> needIndexList=appContext.mMusicScanManager.findUnindexedFiles();
        if(needIndexList.size()>0){
            boolean noartist=false;
            AlbumItem3 noArtistAlbumItem=null;
            Iterator<AlbumItem3> artistIter = (artists).iterator();
            while(artistIter.hasNext()){
                AlbumItem3 albumItem=artistIter.next();
                if(StringUtils.isEqual("<unknown>",albumItem.name)){
                    noartist=true;
                    noArtistAlbumItem=albumItem;
                    break;
                }
            }
            if(noartist){
                noArtistAlbumItem.songCount+=needIndexList.size();
            }else {
                artists.add(new AlbumItem3(getResources().getString(R.string.noartist), null, 0, needIndexList.size()));
            }
        }

        // The list is sorted first, then a trailer item is appended with the row count taken
        // before it is added, so it stays last. For example, 4 artists give a trailer built with 4
        // and a list of size 5.
        if (!artists.isEmpty()) {
            Collections.sort(artists, comparator);
            artists.add(new AlbumItem3(artists.size()));
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }else{
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // The first load creates and configures the adapter; later loads pass the refilled list to
        // setItems.
        if (adapter == null) {
            adapter = new ArtistListAdapter(getActivity(), artists);
            adapter.setListener(adapterListener);
            adapter.setTextColor(R.color.babyblue);
            adapter.setDefaultCover(getPlaceholderIcon());
            artistListView.setAdapter(adapter);
        } else {
            adapter.setItems(artists);
        }
        // The cover scan is posted so it runs after loadArtists returns, instead of inside it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestVisibleCovers();
            }
        });
    }
    /**
     * Empty hook called once, on the first resume after the view is created, right after the load
     * step.
     */
    public void onArtistsLoaded(){

    }
    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("PhoneArtistListFragment", "onResume");
        // Only the first resume after view creation loads the list, and only when the fragment is
        // not hidden.
        if(!loaded) {
            loaded = true;
            if(!hidden) {
                loadArtists(null);
            }
            onArtistsLoaded();
        }
        paused = false;
        // Clears paused before starting the cover chain, because requestVisibleCovers returns at
        // once while paused.
        requestVisibleCovers();
    }
    public void initViews(View container) {

        rotateAnimation = AnimationUtils.loadAnimation(context,
                R.anim.rotate_right);
        rotateAnimation.setFillAfter(true);

        AppInitializer.initialize();
        comparator = new AlbumComparator();

        emptyView = container.findViewById(R.id.no_item_page);

        SideBar sideBar = (SideBar) container.findViewById(R.id.sidrbar);
        TextView dialogTxt = (TextView) container.findViewById(R.id.dialog);
        sideBar.setTextView(dialogTxt);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
            @Override
            public void onTouchingLetterChanged(final String letter) {
                if (adapter == null) {
                    return;
                }
                // Looks up the first row for the touched letter; -1 means no row starts with it,
                // and the list then stays where it is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    // list positions are offset by one because of the pull-to-refresh header
                    artistListView.setSelection(position + 1);
                }
            }

        });


        pullList = (PullToRefreshListView) container.findViewById(R.id.list_pullList);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // The rescan reports back through scanListener, which reloads the list again; the
                // direct loadArtists call shows the current data right away.
                appContext.mMusicScanManager.rescanAll(null, scanListener);

                loadArtists(null);

                // The refresh indicator is hidden after a fixed 700 ms, whether or not the rescan
                // has finished.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pullList.onRefreshComplete();

                    }
                }, 700);
            }

        });

        pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });

        artists = new ArrayList<AlbumItem3>();

        artistListView = pullList.getRefreshableView();

        artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int position, long id) {
                // skip the pull-to-refresh header
                position = position - 1;
                AppLog.debug("PhoneArtistListFragment", "list_artist position = " + position);
                // After the header shift above, list row 1 maps to artists index 0.
                adapter.onItemClick3(position);

                AlbumItem3 albumItem = artists.get(position);
                PhoneTrackListFragment fragment = new PhoneTrackListFragment();
                // Passes the raw artistName rather than the display label; the display label
                // becomes the playlist name, and albumId is passed as the total size.
                fragment.setArtist(artists.get(position).artistName);
                fragment.setTotalSize(albumItem.albumId);
                fragment.setPlaylistName(artists.get(position).getName());
                fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST);
                getMainController().pushFragment(fragment);
            }
        });

        artistListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("PhoneArtistListFragment", "list_artist onItemSelected = " + position);
                if (null != adapter) {
                    // Selection, for example from a key press, marks the row in the adapter and
                    // redraws the list.
                    adapter.onItemClick3(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    public DownloadSongListener mediaListener = new DownloadSongListener() {

        @Override
        public void onDownloadFinished(DownloadSongInfo songInfo) {
        }

        @Override
        public void onDownloadResumed(DownloadSongInfo songInfo) {
            //update Artist
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    AppLog.debug("PhoneArtistListFragment", "outSide Media Change,So update Artist");
                    loadArtists(null);
                }
            });

        }

        @Override
        public void onDownloadStart(DownloadSongInfo songInfo) {

        }

        @Override
        public void onDownloadError(DownloadSongInfo songInfo) {

        }

        @Override
        public void onDownloadPaused(DownloadSongInfo songInfo) {

        }
    };

    public PhoneCoverListAdapter.ItemActionListener adapterListener = new PhoneCoverListAdapter.ItemActionListener(){

        @Override
        public void onPlayAllClick(int position) {
        }

        @Override
        public void onEditClick(int position) {
        }

        // The adapter reports a row shown without a cover. This restarts the chain, and does
        // nothing while a request is in progress or the fragment is paused.
        @Override
        public void onCoverMissing(int position) {
            requestVisibleCovers();
        }



    };
    /**
     * Builds an artist-only cover request sized by cover_image_size, with downloading turned on or
     * off by fromInternet. An invalid album is reported at once through onCoverFailed, which posts
     * message 2, so the chain still goes through the handler and loading is cleared there.
     */
    public void requestCover(String coverName,boolean fromInternet) {

        AlbumInfo album;
        if(useTestArtist){
            album = new AlbumInfo("A-Teens", AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        }else {
            album = new AlbumInfo(coverName, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        }

        CoverInfo info=new CoverInfo(album);
        info.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        info.setDownload(fromInternet);
        info.setListener(coverListener);
        // onAlbumRequested is empty in ArtistCoverCallback, so this call has no effect here.
        coverListener.onAlbumRequested(album);
        AppLog.debug("PhoneArtistListFragment", "album =" + album);

        if (!album.isValid()) {
            AppLog.debug("PhoneArtistListFragment", "album invalid" );
            coverListener.onCoverFailed(info);
            return;
        } else {
            AppLog.debug("PhoneArtistListFragment", "album valid");
        }
        coverManager.requestCover(info);

    }

    public MusicScanManager.ScanUpdateListener scanListener = new MusicScanManager.ScanUpdateListener() {
        @Override
        public void onUpdate() {
            // Posting to handler moves the reload out of the scan callback and onto the handler's
            // looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadArtists(null);
                }
            });
        }
    };

    /**
     * One callback instance is shared by every cover request; it passes each result to handler as
     * a Message.
     */
    public ArtistCoverCallback coverListener = new ArtistCoverCallback();

    public class ArtistListAdapter extends PhoneCoverListAdapter {

        public ArtistListAdapter(Context context, List<? extends AlbumItem3> items) {
            super(context, items);
        }

        @Override
        public String formatCount(int count) {
            // Appends the artists_unit string to the number, for example 12 followed by that
            // resource text.
            return count + getResources().getString(R.string.artists_unit);
        }
    }
    public Drawable getPlaceholderIcon() {
        return (getResources().getDrawable(R.drawable.icon_music));
    }

    public class ArtistCoverCallback implements CoverListener {



        @Override
        public void onCoverDownloaded(CoverInfo info) {

            // Sends what 1 with the CoverInfo, which the handler's case 1 reads back from msg.obj.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = info;
            AppLog.debug("PhoneArtistListFragment", String.format("onCoverDownloaded"));
            handler.sendMessage(msg);


        }

        @Override
        public void onCoverFailed(CoverInfo info) {

            // Sends what 2, which marks matching rows local in the handler and moves the chain on
            // to the next row.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = info;
            handler.sendMessage(msg);
        }

        @Override
        public void onCoverStart(CoverInfo info) {

        }

        @Override
        public void onAlbumRequested(AlbumInfo info) {

        }
    }
}
