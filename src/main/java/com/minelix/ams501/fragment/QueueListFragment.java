/*
 * Shows the player's queue as a filterable, pull-to-refresh list and keeps it in step with the
 * player. loadPage fetches the queue in pages of up to 100 songs. It starts at the current playing
 * position, runs to the end of the queue, then wraps from the start back to that position, so the
 * list begins with the current track. Songs are kept in songs, their titles and ids in items, and
 * an optional filtered subset in shownItems, which position lookups go through. Idle playlist
 * events, status resets and pull-to-refresh restart loading through reloadQueue, status polling
 * moves the highlight, and the list's remove, play and clear controls pass through
 * PlaybackSwitchGuard before requests are sent.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.tracklist.QueueListAdapter;
import app.tracklist.SongCountItem;
import app.tracklist.TrackListItem;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.FavoriteTrackList;
import com.minelix.ams501.util.MediaUrl;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.sortlistview.ClearEditText;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.library.util.ValueRunnable;

import api.DeviceCallback;
import api.DeviceClient;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import app.toast.ToastHelper;

import com.minelix.library.mpd.util.MpdResponse;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueueListFragment extends BaseSupportFragment {
    public ViewGroup container;
    /**
     * One entry per loaded song, holding its title and queue id, in the same order as songs; this
     * full list is what the filter searches.
     */
    public List<SongCountItem> items;// 数据集合
    public PullToRefreshListView pullToRefreshList;
    public ListView listView;

    /**
     * Replaced by a copy on each setSongListInternal call and extended by appendSongs.
     */
    public List<Song> songs;
    public QueueListAdapter adapter;
    public PopupWindow filterPopup;
    public PopupWindow menuPopup;
    /**
     * Cleared when the view is created and set on the first onResume after that, so the first page
     * loads once per view.
     */
    public boolean loaded = false;
    /**
     * The subset shown after filtering, or null when the full items list is shown; positions from
     * the list view index into whichever list is active.
     */
    private List<SongCountItem> shownItems;
    /**
     * Bumped by reloadQueue; each page request captures it, and its callbacks return early if it
     * has changed, so answers to an abandoned request cannot move the paging state.
     */
    private int loadGeneration = 0;

    /**
     * Falls back to items when no filter is active; a position outside the active list throws
     * IndexOutOfBoundsException.
     */
    private SongCountItem shownItemAt(int position) {
        return shownItems != null ? shownItems.get(position) : items.get(position);
    }

    public Handler handler = new Handler();
    /**
     * Adds a later page after the songs already loaded; null adds nothing but still refreshes the
     * adapter. Resetting shownItems and handing items to the adapter shows the full, unfiltered
     * list, and the highlight is reapplied because the new rows may include the playing song.
     */
    public void appendSongs(List<Song> songs2){
        if (songs2 !=null) {
            for(Song song : songs2){
                items.add(new SongCountItem(song.getTitle(), song.id));
            }
            songs.addAll(songs2);
        }
        shownItems = null;
        adapter.setItems(items);
        highlightSong(appContext.statusFromManager.songid);
    }


    public QueueListAdapter.ItemClickListener adapterListener = new QueueListAdapter.ItemClickListener() {
        @Override
        public void onPlayAllClick(int position) {
            // do nothing
        }
        @Override
        public void onEditClick(final int position) {
            PlaybackSwitchGuard guard=new PlaybackSwitchGuard(getActivity());
            guard.setFragmentManager(getFragmentManager());
            guard.runGuardedWithDelay(new ValueRunnable<Integer>(position) {
                @Override
                public void run() {
                    int delpos = value;
                    removeSongAt(delpos);
                }
            },300);
        }
    };
    
    /**
     * Only a successful clear empties the local songs and items and redraws the adapter; an error
     * leaves the list as it was. Both callbacks stop once the view is destroyed, because the lists
     * and adapter belong to that view.
     */
    public void clearQueue() {
        MpdCommonRequest.clear(null, new ResponseCallback<MpdResponse>() {
            @Override
            public void onError(int errorCode, String message) {
                if (QueueListFragment.this.isViewDestroyed()) return;
            }
            @Override
            public void onSuccess(MpdResponse data) {
                if (QueueListFragment.this.isViewDestroyed()) return;
                getItems(QueueListFragment.this).clear();
                getSongs(QueueListFragment.this).clear();
                if (getAdapter(QueueListFragment.this) != null) {
                    getAdapter(QueueListFragment.this).setItems(getItems(QueueListFragment.this));
                    getAdapter(QueueListFragment.this).notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Deletes by queue id rather than by position: the shown item's id is sent in the request and
     * also carried as the callback's value, so the success handler knows which song to drop even
     * if the list has changed meanwhile. On success it rebuilds the list from the remaining songs
     * and then rewrites the favorite track list from them.
     */
    public void removeSongAt(final int position) {
        long startTime = System.currentTimeMillis();
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", shownItemAt(position).index);
        MpdCommonRequest.deleteId(data, new DataCallback<MpdResponse>(shownItemAt(position).index) {

            @Override
            public void onError(int errorCode, String message) {
                if (QueueListFragment.this.isViewDestroyed()) return;
            }

            @Override
            public void onSuccess(MpdResponse data) {
                if (QueueListFragment.this.isViewDestroyed()) return;
                suppressUntil = System.currentTimeMillis() + 1000;
                int id = (Integer) value;
                // Removes only the first song with that id; the break right after the removal ends
                // the for-each before its iterator is used again, which would otherwise throw
                // ConcurrentModificationException.
                for (Song song : getSongs(QueueListFragment.this)) {
                    if (song.id == id) {
                        getSongs(QueueListFragment.this).remove(song);
                        break;
                    }
                }
                // setSongList copies the remaining songs into a new list, rebuilds items and drops
                // any filter.
                setSongList(QueueListFragment.this, getSongs(QueueListFragment.this));

                // One favorite entry per remaining song, in queue order; songs whose URL gives a
                // source id of -1 are skipped, and the net song id is set only when the song's
                // comment is valid.
                ArrayList<FavoriteTrack> favoriteTrackList = new ArrayList<>();
                for (Song o : getSongs(QueueListFragment.this)) {
                    FavoriteTrack item = new FavoriteTrack();
                    item.setArtist(o.artist);
                    item.setAlbum(o.album);
                    item.setTrack(o.getTitle());
                    MediaUrl mediaUrl=MediaUrl.parse(o.file);
                    int sourceId = MediaUrl.toSourceId(mediaUrl);
                    if(sourceId==-1) continue;
                    item.setPlayUrl(mediaUrl.path);
                    item.setSourceType(sourceId);
                    if(o.isSongCommentValid())
                        item.setNetSongId(o.songComment.getNetSongId());
                    item.setCoverUrl(o.AlbumUri);
                    favoriteTrackList.add(item);
                }
                new FavoriteTrackList().setFavorites(favoriteTrackList);
            }
        });
    }
    
    /**
     * Sends a play request for the shown item's queue id. It uses the MPD playId request or the
     * device client's playById, depending on whether the device reports the newer play id. Neither
     * callback does more than the destroyed-view check; the highlight follows from the next status
     * change.
     */
    public void deleteTrackAt(final int position) {
        AppLog.debug("QueueListFragment", "position = " + position);
        HashMap<String, Object> data = new HashMap<>();
        data.put("ID", shownItemAt(position).index);
        if (!appContext.isDeviceHasNewPlayId()) {
            MpdCommonRequest.playId(data, new ResponseCallback<MpdResponse>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (QueueListFragment.this.isViewDestroyed()) return;
                }
                @Override
                public void onSuccess(MpdResponse data) {
                    if (QueueListFragment.this.isViewDestroyed()) return;
                }
            });
        } else {
            DeviceClient.playById(data, new DeviceCallback<DeviceResultInfo>() {
                @Override
                public void onFailure(int errorCode, String message) {
                    if (QueueListFragment.this.isViewDestroyed()) return;
                }
                @Override
                public void onSuccess(DeviceResultInfo data) {
                    if (QueueListFragment.this.isViewDestroyed()) return;
                }
            });
        }
    }
    
    /**
     * Case-insensitive substring match on each item's name: key "love" keeps "Lovely Day" and
     * drops "Hello". An empty or null key makes items itself the shown list, not a copy. The
     * result becomes shownItems so later clicks index the filtered rows; before the adapter exists
     * only shownItems is set.
     */
    public final void filterList(String key) {
        List<SongCountItem> filterList = new ArrayList<SongCountItem>();
        if (TextUtils.isEmpty(key)) {
            filterList = items;
        } else {
            filterList.clear();
            for (SongCountItem item : items) {
                if (item.getName().toLowerCase().indexOf(key.toLowerCase()) != -1) {
                    filterList.add(item);
                }
            }
        }
        shownItems = filterList;
        if (adapter != null)
            adapter.setItems(filterList);
    }

    /**
     * The most songs asked for per page, and also the queue length below which the whole queue
     * loads as one page.
     */
    public static final int nPageSize = 100;
    /**
     * The next page starts at mStartIndex, where the previous one ended. mCurrentPos is the
     * playing position the first page began at, and mPlaylistLength is the queue length read from
     * status, -1 until read.
     */
    public int mStartIndex = 0;
    public int mEndIndex = -1;
    public int mCurrentPos = 0;
    public int mPlaylistLength = -1;
    /**
     * Set once paging has passed the end of the queue and wrapped to 0; after that, pages stop at
     * mCurrentPos.
     */
    public boolean mEndReached = false;
    /**
     * True while a page request is in flight; loadPage returns without sending anything while it
     * is set.
     */
    public boolean loading = false;
    public long suppressUntil;
    /**
     * Consecutive failed page requests, reset on success.
     */
    public int retryCount = 0;
    /**
     * The first successful page replaces the list and later ones append.
     */
    public boolean initialLoad = true;
    /**
     * lastPage marks the request in flight as the final one; completed is set when that page
     * succeeds and stops further loads until reloadQueue.
     */
    public boolean lastPage = false;
    public boolean completed = false;

    /**
     * Worked example with a queue of 250 and position 180. The first page is 180 to 250, capped at
     * the length, after which the start reaches the length and wraps to 0. The next page is 0 to
     * 100, and the one after is 100 to 200, cut to 180 and marked last. The list then holds 180 to
     * 249 followed by 0 to 179.
     */
    public void loadPage() {
        // Position and length are read only while the length is unknown, that is on the first load
        // of a view or after reloadQueue; without a status the length stays -1.
        if (mPlaylistLength == -1) {
            Status status = appContext.statusFromManager;
            if (status != null) {
                mStartIndex = mCurrentPos = status.pos;
                mPlaylistLength = status.playlistlength;
            }
        }

        if(completed){
            AppLog.debug("QueueListFragment", "already completed");
            return;
        }
        if (loading) {
            AppLog.debug("QueueListFragment", "already in getData");
            return;
        }
        loading = true;
        lastPage = false;
        // Also catches an unknown length of -1: the end becomes -1 and the end-before-start check
        // below returns without sending a request.
        if ( mPlaylistLength<nPageSize){
            mStartIndex = 0;
            mEndIndex = mPlaylistLength;
            lastPage = true;
            AppLog.debug("QueueListFragment", "OnePage mStartIndex="+mStartIndex+",mEndIndex="+mEndIndex);
        }else if(mEndReached){
            // After the wrap, pages run from 0 up to the starting position, and the page that
            // reaches it is the last.
            mEndIndex = mStartIndex + nPageSize;
            if (mEndIndex >= mCurrentPos) {
                mEndIndex = mCurrentPos;
                lastPage = true;
            }
            AppLog.debug("QueueListFragment", "WorkAround mStartIndex="+mStartIndex+",mEndIndex="+mEndIndex);
        }
        else {
            // Before the wrap, pages run forward and the end is capped at the queue length.
            mEndIndex = mStartIndex + nPageSize;
            if (mEndIndex > mPlaylistLength) {
                mEndIndex = mPlaylistLength;
            }
            AppLog.debug("QueueListFragment", "Normal mStartIndex="+mStartIndex+",mEndIndex="+mEndIndex);
        }
        if (mEndIndex < mStartIndex) {
            loading = false;
            AppLog.debug("QueueListFragment", "getData finished");
            return;
        }
        // Captured so the callbacks can tell whether reloadQueue has started a newer load since
        // this request was sent.
        final int generation = loadGeneration;
        HashMap<String, Object> data = new HashMap<>();
        data.put("start", mStartIndex);
        data.put("end", mEndIndex);
        MpdCommonRequest.getPlaylistInfo(data, new ResponseCallback<SongList>() {
            @Override
            public void onError(int errorCode, String message) {
                if (generation != loadGeneration) return;
                // loading is cleared before the destroyed-view check, so a closed view cannot
                // leave later loads blocked.
                loading = false;
                if (QueueListFragment.this.isViewDestroyed()) return;
                AppLog.debug("QueueListFragment", "getData errorCode=" + errorCode + ",message=" + message);
                // Retries after 100 while fewer than three failures have been counted; the third
                // failure in a row stops retrying and ends the refresh indicator.
                retryCount++;
                if (retryCount < 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPage();
                        }
                    }, 100);
                } else {
                    AppLog.error("QueueListFragment", "failed to getData");
                    pullToRefreshList.onRefreshComplete();
                }
            }
            @Override
            public void onSuccess(SongList data) {
                if (generation != loadGeneration) return;
                loading = false;
                if (QueueListFragment.this.isViewDestroyed()) return;
                retryCount = 0;
                if(lastPage){
                    completed = true;
                }
                // The next page starts where this one ended; reaching the queue length wraps the
                // start to 0 and switches loadPage to its wrapped branch.
                mStartIndex = mEndIndex;
                if(mStartIndex >= mPlaylistLength){
                    mEndReached = true;
                    mStartIndex = 0;
                }
                // The first page after creation or a reload replaces whatever an earlier load
                // left; later pages append.
                if(initialLoad){
                    initialLoad = false;
                    setSongList(QueueListFragment.this, data.list);
                }
                else{
                    appendSongs(data.list);
                }
                pullToRefreshList.onRefreshComplete();
            }
        });
    }
    
    /**
     * Resetting the length makes the next load read the position and length again from status. A
     * request still in flight is abandoned and a new one starts here.
     */
    public void reloadQueue() {
        loadGeneration++;
        // Clearing loading lets loadPage send at once instead of waiting for the abandoned request
        // to answer.
        loading = false;
        initialLoad = true;
        mEndReached = false;
        mPlaylistLength = -1;
        completed = false;
        loadPage();
    }

    /**
     * Replaces songs with a copy of list, or an empty list for null, and rebuilds items from it.
     * The first call creates the adapter and attaches it to the list view with the click listener;
     * later calls only hand it the new items. Either way any filter is dropped and the highlight
     * is reapplied from the latest status.
     */
    public final void setSongListInternal(List<Song> list) {
        items.clear();
        songs = list != null ? new ArrayList<>(list) : new ArrayList<Song>();
        if (list != null) {
            for (Song song : list) {
                items.add(new SongCountItem(song.getTitle(), song.id));
            }
        }

        shownItems = null;
        if (adapter == null) {
            adapter = new QueueListAdapter(getActivity(), items);
            adapter.setTextColor(R.color.earthyyellow);
            listView.setAdapter(adapter);
            adapter.setListener(adapterListener);
        } else
            adapter.setItems(items);
        highlightSong(appContext.statusFromManager.songid);
    }

    /**
     * Last song id highlighted from status, -1 when nothing is playing or paused.
     */
    public int highlightedSongId = -1;
    /**
     * Play and pause both keep the current song highlighted, and any other state clears the
     * highlight to -1. The adapter is redrawn only when the id differs from the last one, so
     * repeated polls of the same song do not redraw.
     */
    public void onStatusChanged(Status status) {
        if (status.getPlayState() == Status.PlayState.MPD_STATE_PLAY //播放
                ||status.getPlayState() == Status.PlayState.MPD_STATE_PAUSE){
            if (highlightedSongId != status.songid) {
                highlightedSongId = status.songid;
                highlightSong(highlightedSongId);
            }
        }
        else{
            if (highlightedSongId != -1) {
                highlightedSongId = -1;
                highlightSong(highlightedSongId);
            }
        }

    }

    /**
     * Hands the song id to the adapter and redraws; it does nothing until setSongListInternal has
     * created the adapter.
     */
    public void highlightSong(int id) {
        if (adapter == null) return;
        adapter.setSelectedPosition(id);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only status changes are used; the start of a poll and poll errors are ignored.
     */
    public MpdStatusManager.StatusListener statusCallback = new MpdStatusManager.StatusListener() {
        @Override
        public void onPollStart() {
        }

        @Override
        public void onStatusChanged(Status status) {
            QueueListFragment.this.onStatusChanged(status);
        }

        @Override
        public void onPollError() {
        }};


    @Override
    public String getFragmentName() {
        return "QueueListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_queuelist;
    }

    /**
     * initViews runs first because the listeners added next can call reloadQueue, whose callbacks
     * use the lists and views it creates. Each listener added here is removed in onDestroyView.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        ToastHelper toastHelper = new ToastHelper(getActivity());
        loaded = false;
        initViews(view);
        appContext.mMpdStatusManager.addStatusListener(statusCallback);
        appContext.mMpdIdleManager.addListener(idleListener);
        appContext.mMpdStatusManager.addResetListener(fragmentStatusListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the header for the new configuration, replacing the views inflated before.
        super.onConfigurationChanged(newConfig);
        setupHeader(getView());
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appContext.mMpdIdleManager.removeListener(idleListener);
        appContext.mMpdStatusManager.removeStatusListener(statusCallback);
        appContext.mMpdStatusManager.removeResetListener(fragmentStatusListener);
    }

    /**
     * An idle event that lists the playlist subsystem triggers a full reload; events for other
     * subsystems are ignored, and nothing happens once the view is destroyed.
     */
    public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener() {
        @Override
        public void onIdle(Idle idle) {
            if(QueueListFragment.this.viewDestroyed) return;
            boolean playListChanged = false;
            for (Idle.SUBSYSTEM sub : idle.mSubSystemList) {
                if (sub == Idle.SUBSYSTEM.playlist) {
                    playListChanged = true;
                    break;
                }
            }
            if (playListChanged) {
                reloadQueue();
            }
        }
    };

    public QueueListFragment() {
        new Handler() {};
    }

    /**
     * Reloads the queue after the status manager resets, unless the view is gone.
     */
    public MpdStatusManager.ResetListener fragmentStatusListener = new MpdStatusManager.ResetListener() {
        @Override
        public void onReset() {
            if(QueueListFragment.this.viewDestroyed) return;
            reloadQueue();
        }
    };


    /**
     * Dismisses any open popups so they are not left showing over the paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (filterPopup != null) {
            filterPopup.dismiss();
        }
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isViewDestroyed())
            return;

       // Only the first resume after view creation loads a page; later resumes rely on idle, reset
       // and refresh events to update the queue.
       if(!loaded){
           loaded = true;
           loadPage();
       }

        if (getTitleBarFragment() != null) {
            getTitleBarFragment().setBackVisible(true);
            getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.music_playlist), 0);
        }

        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }

    }
    /**
     * Maps the URL type parsed from the song's file to a source type through four fixed cases.
     * Type 6 maps to -1 but still yields a track; any other type is logged and returns null, which
     * the batch edit builder skips. The net song id stays 0 unless the song comment is valid.
     */
    public FavoriteTrack toFavoriteTrack(Song song){
        MediaUrl parse = MediaUrl.parse(song.file);
        int sourceType;
        switch (parse.type) {
            case 8:
                sourceType = 4;
                break;
            case 2:
                sourceType = 1;
                break;
            case 1:
                sourceType = 0;
                break;
            case 6:
                sourceType = -1;
                break;
            default:
                AppLog.warn("QueueListFragment", "error :url=" + song.file);
                AppLog.warn("QueueListFragment", "error :parse.type=" + parse.type);
                return null;
        }
        String playUrl = parse.path;
        long netSongId = 0;
        if (song.isSongCommentValid()) {
            netSongId = song.songComment.getNetSongId();
        }
        return new FavoriteTrack(song.artist, song.album, song.getTitle(), playUrl, song.AlbumUri, sourceType, netSongId);
    }

    /**
     * Empties container before inflating a fresh header into it, so repeated calls do not stack
     * headers. The buttons are then looked up from view, the fragment's root, which contains
     * container. Clear runs clearQueue through the guard after a delay of 300.
     */
    public void setupHeader(View view){
        CommonUtils.isLandscape(getActivity());
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.queue_replace_1, container, false);
        container.addView(header);

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackSwitchGuard guard=new PlaybackSwitchGuard(getActivity());
                guard.setFragmentManager(getFragmentManager());
                guard.runGuardedWithDelay(new ValueRunnable() {
                    @Override
                    public void run() {
                        clearQueue();
                    }
                },300);
            }
        });

        view.findViewById(R.id.btn_multi_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a null songs list shows the toast; an empty queue still opens the editor
                // with no tracks.
                if (getSongs(QueueListFragment.this) == null) {
                    showToast(appContext.getString(R.string.playlist_is_empty));
                    return;
                }
                final CommonBatchEditFragment editFragment = new CommonBatchEditFragment();
                // An editor already registered under the same tag is removed before the new one is
                // pushed, with adding hidden and deleting shown. Songs that toFavoriteTrack cannot
                // convert are left out, and each kept track carries its queue id.
                getMainController().removeFragmentByTag(editFragment.getFragmentName());

                List<TrackListItem> tracks = new ArrayList<>();
                for (Song song : getSongs(QueueListFragment.this)) {
                    FavoriteTrack value = toFavoriteTrack(song);
                    if (value == null) continue;
                    tracks.add(new TrackListItem(value.getTrack(), value.getArtist(), value.getAlbum(), value.getPlayUrl(), value.getCoverUrl(), value.getSourceType(),
                            song.id, value.getNetSongId(), value.getScheduleId()));
                }
                editFragment.setSourceItems(tracks);
                editFragment.setAddVisible(false);
                editFragment.setDeleteVisible(true);
                getMainController().pushFragment(editFragment);
            }
        });
    }

    public final void initViews(final View view) {
        // container must be found before setupHeader fills it; items and songs are created below,
        // replacing any lists left from an earlier view.
        container = (ViewGroup) view.findViewById(R.id.parent_replace_1);

        setupHeader(view);
        ClearEditText edittext_filter = (ClearEditText) view.findViewById(R.id.edit_filter);
        edittext_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter(QueueListFragment.this, s.toString());
            }
        });
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();

        songs = new ArrayList<Song>();
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
        // Stamps the last-updated label with the current date and time, then reloads from the
        // current playing position.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                final String label = CommonUtils.getDateTimeString();
                // 更新显示上次刷新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                reloadQueue();
            }
        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Posting through the handler runs loadPage after the list's own callback returns;
                // loadPage ignores the call while a page is loading or after the last page.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPage();
                    }
                },1);
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PlaybackSwitchGuard guard=new PlaybackSwitchGuard(getActivity());
                guard.setFragmentManager(getFragmentManager());
                guard.runGuardedWithDelay(new ValueRunnable<Integer>(position) {
                    @Override
                    public void run() {
                        // The clicked list position is lowered by one before indexing the shown
                        // items, so list position 3 plays shown item 2.
                        int deletePos = value;
                        deletePos--;
                        deleteTrackAt(deletePos);
                    }
                },300);
            }
        });
        // Forwards selection changes, such as those from key navigation, to the adapter and
        // redraws.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                AppLog.debug("QueueListFragment", "list_alltracks onItemSelected = " + position);
                if (getAdapter(QueueListFragment.this) != null) {
                    getAdapter(QueueListFragment.this).onItemSelected(position);
                    getAdapter(QueueListFragment.this).notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Static pass-throughs to the fragment's fields and methods, called from the inner callbacks
     * with the fragment passed in.
     */
    public static void applyFilter(QueueListFragment fragment, String filterText){
        fragment.filterList(filterText);
    }

    public static QueueListAdapter getAdapter(QueueListFragment fragment) {
        return fragment.adapter;
    }

    public static List<SongCountItem> getItems(QueueListFragment fragment) {
        return fragment.items;
    }

    public static List<Song> getSongs(QueueListFragment fragment) {
        return fragment.songs;
    }

    public static void setSongList(QueueListFragment fragment, List<Song> list) {
        fragment.setSongListInternal(list);
    }

}
