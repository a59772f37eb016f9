/*
 * Shows the user's favorite tracks as a sorted list with one header row per first letter, an
 * action row on top and a count row at the end, and lets the user play from a row, open batch
 * editing or remove a favorite. populateList rebuilds items from FavoriteManager; source-type 4
 * tracks with no cached song detail are queued as PendingSong entries, which loadNextPlayUrl
 * resolves one request at a time through HifiApi. Rows reuse TrackItem fields: album holds the
 * play URL, name the album, trackNumber the source type and createdTime the net song id. initViews
 * must run before populateList because it creates items, comparator and listView. Playback goes
 * playFromPosition, then a guarded delay, then playFromIndex, which queues requests on the pending
 * play manager.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.FavoriteListAdapter;
import app.tracklist.TrackItem;
import app.tracklist.TrackListItem;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.library.sortlistview.SideBar;

import com.minelix.ams501.util.AppLog;

import app.toast.ToastHelper;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;

import com.minelix.library.util.ValueRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

// Favorite track list using FavoriteListAdapter
public class FavoriteTrackListFragment extends BaseSupportFragment {
    private static final String TAG = "FavoriteTrackListF";

    /**
     * Makes loadInitialData run only on the first onResume after each view creation.
     */
    public boolean initialized = false;
    public Handler handler = new Handler();
    public ListView listView;
    public List<TrackItem> items;
    public AlbumComparator comparator;
    public FavoriteManager favoriteManager;
    public FavoriteListAdapter adapter;
    /**
     * Set in onViewCreated so the first onResume fills the list, then set again by
     * favoriteListener while the fragment is resumed.
     */
    public boolean needsReload;

    public FavoriteTrackListFragment() {
        TRACK_TYPE trackType = TRACK_TYPE.TRACK_TYPE_ALL;
    }

    /**
     * Keeps a single song-detail request in flight; loadNextPlayUrl returns at once while it is
     * set.
     */
    public boolean loadingPlayUrls;
    /**
     * Entry whose request is in flight; both callbacks write its result here.
     */
    public PendingSong pendingSong;
    /**
     * A null listenUrl means not fetched yet; an empty string means the fetch failed, so the scan
     * in loadNextPlayUrl moves past it.
     */
    public class PendingSong {
        public long songId;
        public int sourceType;
        public String listenUrl;

        public PendingSong(long id, int sourceType) {
            this.songId = id;
            this.sourceType = sourceType;
        }
    }
    /**
     * Rebuilt by every populateList call, so an earlier run's entries are dropped.
     */
    public List<PendingSong> pendingSongs = new ArrayList<PendingSong>();

    public FavoriteListAdapter.FavoriteActionListener itemListener = new FavoriteListAdapter.FavoriteActionListener() {
        @Override
        public void onPlayAllClick(int position) {
            if (appContext.mInOffCarMode) {
                showToast(getResources().getString(R.string.off_car_mode_warning));
                return;
            }
            // With no content rows the index is -1, but playFromIndex shows a toast and returns
            // before using it.
            playFromPosition(findFirstContentIndex());
        }

        @Override
        public void onEditClick(int position) {
            AppLog.debug(TAG, "position=" + position);
            // Position 0 is the action row that populateList inserts first.
            if (position == 0) {
                // 批量编辑按钮
                FavoriteBatchEditFragment fe = new FavoriteBatchEditFragment();
                getMainController().removeFragmentByTag(fe.getFragmentName());
                // Only CONTENT rows are copied, so header and count rows never reach the batch
                // editor.
                List<TrackListItem> lp = new ArrayList<>();
                for (TrackItem pi : items) {
                    if (pi.type == ListItemType.CONTENT) {
                        TrackListItem p = new TrackListItem(pi.name, pi.title, pi.artist, pi.album, pi.coverUrl, pi.trackNumber, 0, pi.createdTime, pi.sizeBytes);
                        lp.add(p);
                    }
                }
                if (appContext.mInOffCarMode) {
                    fe.setAddVisible(false);
                }
                fe.setFavoriteVisible(false);
                fe.setSourceItems(lp);
                getMainController().pushFragment(fe);
            } else {
                // Any other position removes that row's favorite, mapping the reused TrackItem
                // fields back into a FavoriteTrack, then saves and rebuilds the list at once.
                TrackItem item = items.get(position);
                FavoriteTrack track = new FavoriteTrack(item.title, item.artist, item.name, item.album, item.coverUrl, item.trackNumber, item.createdTime);
                favoriteManager.removeFavorite(track, favoriteListener);
                favoriteManager.saveFavorites();
                List<FavoriteTrack> tracks = getFavoriteTracks();
                populateList(tracks);
            }
        }
    };

    /**
     * While resumed it only raises needsReload, which the next onResume consumes; otherwise it
     * repopulates immediately.
     */
    public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged() {
            if (isResumed()) {
                needsReload = true;
            } else {
                List<FavoriteTrack> tracks = getFavoriteTracks();
                populateList(tracks);
            }
        }
    };

    @Override
    public String getFragmentName() {
        return "FavoriteTrackListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_favorite_track_list;
    }

    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        // Resetting these makes a recreated view build a fresh adapter and reload the list on its
        // next resume.
        initialized = false;
        adapter = null;
        needsReload = true;
        favoriteManager = appContext.mFavoriteManager;
        // Registered here and removed in onDestroyView, so the pair follows the view lifetime.
        favoriteManager.addListener(favoriteListener);
        ToastHelper th = new ToastHelper(getActivity(), handler);
        getActivity();
        // Creates items, comparator and listView before anything can call populateList.
        initViews(rootView);
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "onDestroyView");
        super.onDestroyView();
        favoriteManager.removeListener(favoriteListener);
    }

    @Override
    public void onPause() {
        AppLog.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // populateList touches listView, so nothing runs once the view is gone.
        if (isViewDestroyed()) {
            return;
        }
        AppLog.debug(TAG, "onResume");
        if (getTitleBarFragment() != null) {
            getTitleBarFragment().setBackVisible(true);
            getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.favorite_list), 0);
        }
        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
        if (!initialized) {
            initialized = true;
            loadInitialData();
        }
        // Cleared before reloading so a listener call during the rebuild raises it again.
        if (needsReload) {
            needsReload = false;
            List<FavoriteTrack> tracks = getFavoriteTracks();
            populateList(tracks);
        }
    }

    public void loadInitialData() {
        return;
    }

    public void loadNextPlayUrl() {
        if (loadingPlayUrls) {
            return;
        }
        // The loop picks the first entry with a null URL; each callback marks its entry done,
        // clears the flag and calls this again, so entries are fetched in list order until none is
        // left.
        loadingPlayUrls = true;
        pendingSong = null;
        for (PendingSong song : pendingSongs) {
            if (song.listenUrl == null) {
                pendingSong = song;
                break;
            }
        }
        if (pendingSong != null) {
            if (pendingSong.sourceType == 4) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("id", pendingSong.songId);
                HifiApi.getSongDetail(params, new ResultCallback<SongDetail>() {
                    @Override
                    public void onError(int code, String msg) {
                        // Stops the chain when the view is gone, leaving the remaining entries
                        // unfetched.
                        if (isViewDestroyed()) {
                            return;
                        }
                        // The matching rows get an empty play URL, found by comparing their net
                        // song id.
                        pendingSong.listenUrl = "";
                        for (TrackItem item : items) {
                            if (item.createdTime == pendingSong.songId) {
                                item.album = "";
                            }
                        }
                        loadingPlayUrls = false;
                        loadNextPlayUrl();
                    }
                    @Override
                    public void onSuccess(SongDetail songDetail) {
                        AppLog.debug(TAG, "songDetail=" + songDetail);
                        if (isViewDestroyed()) {
                            return;
                        }
                        // Cached so a later populateList takes the URL straight from the cache
                        // without a request.
                        appContext.mHifiPlayUrlCache.put(songDetail.getId(), songDetail);
                        pendingSong.listenUrl = songDetail.getListenurl();
                        for (TrackItem item : items) {
                            if (item.createdTime == songDetail.getId()) {
                                item.album = songDetail.getListenurl();
                            }
                        }
                        loadingPlayUrls = false;
                        loadNextPlayUrl();
                    }
                });
            }
        } else {
            loadingPlayUrls = false;
            AppLog.debug(TAG, "loading whole track playUrl list complete");
        }
    }

    public void playFromPosition(final int position) {
        // The guard runs the play after a 300 ms delay; ValueRunnable carries the position into
        // run().
        PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
        guard.setFragmentManager(getFragmentManager());
        guard.runGuardedWithDelay(new ValueRunnable(position) {
            @Override
            public void run() {
                int position = (Integer) value;
                playFromIndex(position);
            }
        }, 300);
    }

    public void populateList(List<FavoriteTrack> tracks) {
        // A null list leaves the current rows and adapter unchanged.
        if (tracks == null) {
            return;
        }

        items.clear();
        pendingSongs.clear();
        for (int i = 0; i < tracks.size(); ++i) {
            FavoriteTrack track = tracks.get(i);
            String listenUrl = null;
            // Streamed tracks with a net song id are left out when the account is not logged in;
            // with cached detail the URL is known now, otherwise the row starts with a null URL
            // and is queued for loading.
            if (track.getSourceType() == 4 && track.getNetSongId() != 0) {
                if (!appContext.mHifiAccountState.isLoggedIn()) {
                    continue;
                }
                SongDetail songDetail = appContext.mHifiPlayUrlCache.get(track.getNetSongId());
                if (songDetail == null) {
                    pendingSongs.add(new PendingSong(track.getNetSongId(), track.getSourceType()));
                } else {
                    listenUrl = songDetail.getListenurl();
                }
            } else {
                // All other tracks use the play URL stored with the favorite.
                listenUrl = track.getPlayUrl();
            }
            TrackItem aitem = new TrackItem(track.getTrack(), track.getArtist(), track.getAlbum(), listenUrl, track.getCoverUrl(), track.getSourceType(), track.getLocalFile(), track.getScheduleId());
            if (track.getSourceType() == 4) {
                // Lets the detail callbacks find this row by song id.
                aitem.createdTime = track.getNetSongId();
            }
            items.add(aitem);
        }
        // Example: sorted keys A, A, B give [action row, header "A", a1, a2, header "B", b1, count
        // row 3].
        if (!items.isEmpty()) {
            Collections.sort(items, comparator);
            ArrayList<TrackItem> btnItems = new ArrayList<>();
            // 第一个插入一个按钮
            btnItems.add(new TrackItem());
            // Start value that differs from the first letter of ordinary sort keys, so the first
            // item opens a header.
            char sortKey = 0xffff;
            for (int n = 0; n < items.size(); ++n) {
                TrackItem fi = items.get(n);
                if (sortKey != fi.getSortKey().charAt(0)) {
                    sortKey = fi.getSortKey().charAt(0);
                    btnItems.add(new TrackItem(String.format("%c", sortKey)));
                }
                btnItems.add(fi);
            }
            // items still holds only content rows here, so its size is the track count.
            btnItems.add(new TrackItem(items.size()));
            // items and the adapter share this new list, so a list-view position indexes items
            // directly.
            items = btnItems;
        }
        // The adapter is built once per view; later calls hand it the new list.
        if (adapter == null) {
            adapter = new FavoriteListAdapter(getActivity(), items);
            adapter.setTextColorRes(R.color.sandybeige);
            listView.setAdapter(adapter);
            adapter.setActionListener(itemListener);
        } else {
            adapter.setItems(items);
        }

        // Started after the adapter has the rows, so the callbacks update rows that are already
        // shown.
        if (pendingSongs.size() > 0) {
            loadNextPlayUrl();
        }
    }

    public void initViews(View parentView) {
       AppInitializer.initialize();
        comparator = new AlbumComparator();

        SideBar sideBar = (SideBar) parentView.findViewById(R.id.sidrbar);
        TextView dialog = (TextView) parentView.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // Jumps to the header for the touched letter; -1 means no row starts with it.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        // Must exist before populateList, which clears it rather than creating it.
        items = new ArrayList<>();

        listView = (ListView) parentView.findViewById(R.id.list_tracks);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.setPosition(position);
                AppLog.debug(TAG, "onItemClick = " + position);
                TrackItem item = items.get(position);
                // Action, header and count rows ignore plain clicks.
                if (item.type == ListItemType.CONTENT) {
                    // In off-car mode one track is auditioned in a dialog instead of replacing the
                    // play queue.
                    if (appContext.mInOffCarMode) {
                        // show audition dialog
                        TrackItem trackItem = items.get(position);
                        PlaybackInfo playbackInfo = new PlaybackInfo();
                        int sourceType = trackItem.trackNumber;
                        playbackInfo.playUrl = trackItem.album;
                        // Source type 1 passes only the URL, with metadata nulled.
                        if (sourceType != 1) {
                            playbackInfo.artist = trackItem.artist;
                            playbackInfo.title = trackItem.title;
                            playbackInfo.album = trackItem.name;
                            String coverUrl = trackItem.coverUrl;
                            if (sourceType == 4) {
                                // Streamed covers get the size suffix before use as artwork.
                                coverUrl = MusicUrls.appendSuffix520(coverUrl);
                            }
                            playbackInfo.artworkUrl = coverUrl;
                            playbackInfo.netSongId = trackItem.createdTime;
                        } else if (sourceType == 1) {
                            playbackInfo.artist = null;
                            playbackInfo.title = null;
                            playbackInfo.album = null;
                            playbackInfo.artworkUrl = null;
                        }
                        playbackInfo.type = trackItem.trackNumber;
                        if (playbackInfo.type == 4) {
                            // Audition always uses normal quality, while playFromIndex uses the
                            // account default.
                            playbackInfo.streamQuality = "normal";
                        }
                        AuditionDialogFragment dialog = new AuditionDialogFragment();
                        dialog.setTrack(playbackInfo);
                        dialog.showDialog(getFragmentManager());
                    } else {
                        playFromPosition(position);
                    }
                }
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                AppLog.debug(TAG, "list_track onItemSelected = " + position);
                if (adapter != null) {
                    adapter.setPosition(position);
                    adapter.notifyDataSetChanged();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void playFromIndex(int position) {
        // Without any content row it shows a toast and returns, which also covers the -1 from
        // onPlayAllClick.
        boolean found = false;
        for (TrackItem item : items) {
            if (item.type == ListItemType.CONTENT) {
                found = true;
                break;
            }
        }
        if (!found) {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }
        // Cancels pending after-line-in work and queues clearing of the pending and play queues
        // ahead of the new entries.
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        // Rotates the rows so play starts at position and wraps around; for 6 rows and position 3
        // the order is 3, 4, 5, 0, 1, 2.
        List<TrackItem> playItems = new ArrayList<>();
        for (int i = position; i < items.size(); ++i) {
            TrackItem item = items.get(i);
            playItems.add(item);
        }
        for (int i = 0; i < position && i < items.size(); ++i) {
            TrackItem item = items.get(i);
            playItems.add(item);
        }
        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        request.offset = 0;
        request.syncFavorites = true;
        request.request = new SwitchState();
        ArrayList<PlaybackInfo> newList = request.entries;
        for (TrackItem item : playItems) {
            // Skips the action, header and count rows picked up by the rotation.
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            PlaybackInfo playbackInfo = new PlaybackInfo();
            // Source type 0 stores a file path, turned into a file URL here.
            playbackInfo.playUrl = item.trackNumber == 0 ? CommonUtils.buildFileUrl(item.album) : item.album;
            int sourceType = item.trackNumber;
            if (sourceType != 1) {
                playbackInfo.artist = item.artist;
                playbackInfo.title = item.title;
                playbackInfo.album = item.name;
                String coverUrl = item.coverUrl;
                if (sourceType == 4) {
                    coverUrl = MusicUrls.appendSuffix520(coverUrl);
                }
                playbackInfo.artworkUrl = coverUrl;
                playbackInfo.netSongId = item.createdTime;
            } else if (sourceType == 1) {
                playbackInfo.artist = null;
                playbackInfo.title = null;
                playbackInfo.album = null;
                playbackInfo.artworkUrl = null;
            }
            playbackInfo.type = item.trackNumber;
            if (playbackInfo.type == 4) {
                String quality = appContext.getHifiDefaultQuality();
                playbackInfo.streamQuality = quality;
            }
            newList.add(playbackInfo);
            // The shared request's entry list gets one entry, is queued, then is cleared again,
            // once for each content row.
            appContext.mPendingPlayManager.enqueueRequest(request);
            newList.clear();
        }
    }

    public List<FavoriteTrack> getFavoriteTracks() {
        return favoriteManager.getFavorites();
    }

    /**
     * Returns -1 when the list holds no content rows.
     */
    public int findFirstContentIndex() {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).type == ListItemType.CONTENT) {
                return i;
            }
        }
        return -1;
    }
}
