/*
 * Lists the genre names returned by MpdCommonRequest.getGenreList in a pull-to-refresh list and
 * opens a track list for the tapped genre. requestGenres fetches the names, updateGenreList builds
 * sorted SongCountItem rows plus a trailing count row bound to a single adapter, and the click
 * listener maps the ListView position back to an index for openGenreTracks. Reloads come from
 * pull-to-refresh, the first onResume, onVisible and database-update events; an update that
 * arrives while the fragment is not visible is deferred through needsRefresh.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.tracklist.SongCountItem;
import app.tracklist.TrackListAdapter5;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.library.mpd.data.GenreList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class DeviceGenreListFragment extends BaseSupportFragment {
    public boolean dataLoaded = false;
    public PullToRefreshListView pullToRefreshList;
    public AlbumComparator sortComparator;
    /**
     * Holds the setEmbedded flag; when true, onResume leaves the first load to onVisible.
     */
    public boolean userVisible;
    public ListView genreListView;
    public View emptyView;
    /**
     * Used only to post reload runnables so they run after the current callback.
     */
    public Handler handler = new Handler();
    public TrackListAdapter5.ItemClickListener adapterListener = new TrackListAdapter5.ItemClickListener() {
        @Override
        public void onEditClick(int position) {
            // Forwarded to onAdapterSelected, which does nothing in this class.
            onAdapterSelected(position);
        }

        @Override
        public void onPlayAllClick(int position) {

        }
    };
    public TrackListAdapter5 adapter;
    /**
     * Sorted rows followed by one count row; ListView positions are one greater than these
     * indices.
     */
    public List<SongCountItem> genres;
    /**
     * Starts true so the first onVisible loads; deferred database updates set it again, and the
     * posted runnable clears it.
     */
    public boolean needsRefresh = true;
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isViewDestroyed()) {
                requestGenres();
            }
        }
    };
    public DbUpdateStatusManager.DbUpdateListener dbUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
        @Override
        public void onDbUpdateState(int updateState) {
            if (isViewDestroyed()) {
                return;
            }

            // The deferral here depends on isFragmentVisible rather than on resume state; a
            // deferred update makes the next onVisible reload.
            if (!isFragmentVisible()) {
                needsRefresh = true;
                return;
            }

            AppLog.debug("DeviceGenreList", "try refresh now");
            // Removing first collapses a burst of update events into one pending reload.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    };

    public class GenreListAdapter extends TrackListAdapter5 {
        public GenreListAdapter(Context context, List<? extends SongCountItem> items) {
            super(context, items);
        }

        @Override
        public String formatCount(int count) {
            // Appends the genres_uint string to the count.
            return count + DeviceGenreListFragment.this.appContext.getString(R.string.genres_uint);
        }
    }

    @Override
    public String getFragmentName() {
        return "DeviceGenreListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_genrelist;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        getActivity();

        dataLoaded = false;
        adapter = null;

        // Paired with removeListener in onDestroyView.
        appContext.mMpdUpdateDatabaseManager.addListener(dbUpdateListener);
        setupViews(view);
    }

    @Override
    public void onVisible() {
        AppLog.debug("DeviceGenreList", getFragmentName() + " onVisible ");
        // Loads when there is no adapter yet or an update was deferred; the request runs after
        // this callback returns.
        if (adapter == null || needsRefresh) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    needsRefresh = false;
                    requestGenres();
                }
            });

            return;
        }
    }

    @Override
    public void setEmbedded(boolean embedded) {
        this.userVisible = embedded;
    }

    @Override
    public void onDestroy() {
        AppLog.debug("DeviceGenreList", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the adapter makes the next updateGenreList build a new one for the new list
        // view.
        genreListView.setAdapter(null);
        adapter = null;

        appContext.mMpdUpdateDatabaseManager.removeListener(dbUpdateListener);
    }

    @Override
    public void onPause() {
        AppLog.debug("DeviceGenreList", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume after onViewCreated loads, and only when the fragment is not
        // embedded.
        if (!dataLoaded) {
            dataLoaded = true;

            if (!userVisible) {
                requestGenres();
            }
        }
    }

    public final void setupViews(View rootView) {
        new ToastHelper(getActivity());
        sortComparator = new AlbumComparator();

        // init list view
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list_genre);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                String label = CommonUtils.getDateTimeString();
                // 显示最后更新的时间
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestGenres();
            }
        });

        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });

        genres = new ArrayList<>();
        genreListView = pullToRefreshList.getRefreshableView();
        emptyView = rootView.findViewById(R.id.no_item_page);
        genreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one to turn the ListView position into an index in genres, e.g.
                // position 1 opens genres[0].
                openGenreTracks(position - 1);
            }
        });
        genreListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("DeviceGenreList", "list_genre onItemSelected = " + position);
                if (adapter != null) {
                    adapter.onItemSelected(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void onAdapterSelected(int position) {

    }

    public void openGenreTracks(int position) {
        AppLog.debug("DeviceGenreList", "list_genre position = " + position);
        adapter.onItemSelected(position);

        // The no-genre label stands for an empty genre name from the server, so the empty string
        // is passed on to query tracks without a genre.
        String noGenreStr = getResources().getString(R.string.nogenre);
        String genre = genres.get(position).getName();
        AppLog.debug("DeviceGenreList", "genre = " + genre);
        AppLog.debug("DeviceGenreList", "Str.isEqual(nogenre, genre) = " + StringUtils.isEqual(noGenreStr, genre));
        if (StringUtils.isEqual(noGenreStr, genre)) {
            genre = "";
        }

        DeviceTrackListFragment fragment = new DeviceTrackListFragment();
        fragment.setGenre(genre);
        fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_GENRE);
        fragment.setPlaylistName(genre);

        getMainController().pushFragment(fragment);
    }

    public void requestGenres() {
        // Both callbacks stop if the view is destroyed; otherwise the spinner is ended whether or
        // not data arrived.
        MpdCommonRequest.getGenreList(null, new ResponseCallback<GenreList>() {
            @Override
            public void onSuccess(GenreList genreList) {
                AppLog.debug("DeviceGenreList", "GenreList=" + genreList);
                if (isViewDestroyed()) {
                    return;
                }

                if (genreList.isValid()) {
                    updateGenreList(genreList.list);
                } else {
                    if (null != emptyView) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                pullToRefreshList.onRefreshComplete();
            }

            @Override
            public void onError(int i, String s) {
                if (isViewDestroyed()) {
                    return;
                }

                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    public final void updateGenreList(List<String> list) {
        genres.clear();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Empty names become the no-genre label; each row also keeps i, its position in
                // the server's unsorted list.
                if (TextUtils.isEmpty(list.get(i))) {
                    String noGenre = getResources().getString(R.string.nogenre);
                    genres.add(new SongCountItem(noGenre, i));
                } else {
                    genres.add(new SongCountItem(list.get(i), i));
                }
            }
        }

        // Example: 5 genres are sorted, then a count row built from 5 is appended last, giving 6
        // rows.
        if (!genres.isEmpty()) {
            Collections.sort(genres, sortComparator);
            if (null != emptyView) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            // add placeholder
            genres.add(new SongCountItem(genres.size()));
        } else {
            if (null != emptyView) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // The adapter is made once per view; later loads pass the same list to it again through
        // setItems.
        if (adapter == null) {
            adapter = new GenreListAdapter(getActivity(), genres);
            adapter.setTextColor(R.color.green);
            genreListView.setAdapter(adapter);
            adapter.setListener(adapterListener);
        } else {
            adapter.setItems(genres);
        }
    }
}
