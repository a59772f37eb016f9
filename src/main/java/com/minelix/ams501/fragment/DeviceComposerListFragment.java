/*
 * Lists the composer names returned by MpdCommonRequest.listComposer in a pull-to-refresh list
 * with an A–Z side bar, a text filter and lazily loaded covers, and opens a track list for the
 * tapped composer. requestComposers fetches the names, and showComposers turns them into sorted
 * CoverItem rows with a trailing count row bound to a single adapter. Cover loading runs one
 * request at a time, guarded by coverLoading: loadVisibleCovers requests one visible row,
 * CoverLoadCallback posts the result to uiHandler, and handleMessage updates the row and asks for
 * the next one. Database-update events and onVisible trigger reloads, deferred through
 * needsRefresh while the fragment is not resumed.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.ComposerList;
import com.minelix.library.sortlistview.ClearEditText;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.tracklist.CoverItem;
import app.tracklist.TrackListAdapter4;
import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class DeviceComposerListFragment extends BaseSupportFragment {
    /**
     * Set on the first onResume so that its load runs only once per view; onViewCreated resets it.
     */
    public boolean dataLoaded = false;
    public PullToRefreshListView pullToRefreshList;
    public AlbumComparator sortComparator;
    public View emptyView;
    /**
     * Holds the flag passed to setEmbedded; when true, onResume does not request composers and
     * leaves the first load to onVisible.
     */
    public boolean userVisible;
    public ListView composerListView;
    /**
     * Backing list shared with the adapter: rows in sort order, then one count row. ListView
     * positions are one greater than indices here, which is why clicks subtract 1 and the side bar
     * adds 1.
     */
    public List<CoverItem> composers;
    public TrackListAdapter4 adapter;
    /**
     * True while one cover request is outstanding, so loadVisibleCovers starts at most one at a
     * time; it is cleared when the result message arrives.
     */
    public boolean coverLoading;
    /**
     * CoverLoadCallback hands results here as messages: what 1 carries a downloaded cover, what 2
     * a failure, and both end by asking for the next cover.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignores results that arrive once the view is destroyed, when the list and adapter
            // are gone.
            if(viewDestroyed) {
                return;
            }

            switch (msg.what) {
                case 1: {
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    // Only the first bitmap is used; a null one leaves the row without a cover and
                    // returns before loadVisibleCovers, so the chain waits for the next call from
                    // elsewhere.
                    Bitmap bmp = coverInfo.getBitmaps()[0];
                    coverLoading = false;
                    if (null == bmp) {
                        return;
                    }
                    // Every row whose name equals the artist gets the cover, so duplicate names
                    // are all filled from one download.
                    for (CoverItem item : composers) {
                        if (coverInfo.getArtist().equals(item.name)) {
                            item.setCover(new BitmapDrawable(getActivity().getResources(), bmp));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if(null == getActivity())
                    {
                        return;
                    }
                }
                break;

                case 2: {
                    coverLoading = false;
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    // Marking the row checked excludes it from later picks in loadVisibleCovers,
                    // so a failed name is not requested again and the chain moves on to the next
                    // row.
                    for (CoverItem item : composers) {
                        if (coverInfo.getArtist().equals(item.name)) {
                            item.checked = true;
                        }
                    }
                }
                break;

                default:
                    return;
            }

            // Both message kinds reach here, chaining to the next visible row without a cover
            // until none is left.
            loadVisibleCovers();
        }
    };
    public TrackListAdapter4.ItemActionListener adapterListener = new TrackListAdapter4.ItemActionListener() {
        @Override
        public void onEditClick(int position) {

        }

        @Override
        public void onCoverMissing(int position) {
            loadVisibleCovers();
        }

        @Override
        public void onPlayAllClick(int position) {

        }
    };
    public boolean paused;
    public CoverLoadCallback coverListener = new CoverLoadCallback();
    public CoverManager coverManager;
    /**
     * Reloads only while the view exists, since the posted runnable may run after the view is torn
     * down.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isViewDestroyed()) {
                requestComposers();
            }
        }
    };
    public DbUpdateStatusManager.DbUpdateListener dbUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
        @Override
        public void onDbUpdateState(int updateState) {
            if (isViewDestroyed()) {
                return;
            }

            // While the fragment is not resumed, the reload is deferred: needsRefresh makes the
            // next onVisible load instead.
            if (!isResumed()) {
                needsRefresh = true;
                return;
            }

            AppLog.debug("DeviceComposerList", "try refresh now");
            // Removing first collapses several update events in a row into one pending reload.
            uiHandler.removeCallbacks(refreshRunnable);
            uiHandler.post(refreshRunnable);
        }
    };

    /**
     * Starts true so the first onVisible always loads; it is cleared inside the posted runnable,
     * not when posting.
     */
    public boolean needsRefresh = true;

    public class ComposerListAdapter extends TrackListAdapter4 {
        public ComposerListAdapter(Context context, List<? extends CoverItem> items) {
            super(context, items);
        }

        @Override
        public String formatCount(int count) {
            // Appends the composers_unit string to the count, e.g. 12 followed by that unit text.
            return count + DeviceComposerListFragment.this.appContext.getString(R.string.composers_unit);
        }
    }

    @Override
    public String getFragmentName() {
        return "DeviceComposerListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_composerlist;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        getActivity();

        dataLoaded = false;
        adapter = null;
        coverLoading = false;

        new ToastHelper(getActivity());
        coverManager = CoverManager.getInstance();

        // Registered here and removed in onDestroyView, so the listener is paired with the view's
        // lifetime.
        appContext.mMpdUpdateDatabaseManager.addListener(dbUpdateListener);
        setupViews(view);
    }

    @Override
    public void onVisible() {
        AppLog.debug("DeviceComposerList", getFragmentName() + " onVisible ");
        // Loads when no adapter exists yet (first show or after onDestroyView) or a database
        // update was deferred; posting runs the request after the current callback returns.
        if (adapter == null || needsRefresh) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    needsRefresh = false;
                    requestComposers();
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
        AppLog.debug("DeviceComposerList", "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching and nulling the adapter makes the next showComposers build a fresh adapter for
        // the new list view.
        composerListView.setAdapter(null);
        adapter = null;

        appContext.mMpdUpdateDatabaseManager.removeListener(dbUpdateListener);
    }

    @Override
    public void onPause() {
        AppLog.debug("DeviceComposerList", "onPause");
        super.onPause();
        // Blocks new cover requests until onResume.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume after onViewCreated can load; later loads come from onVisible,
        // pull-to-refresh and update events.
        if (!dataLoaded) {
            dataLoaded = true;

            if (!userVisible) {
                requestComposers();
            }
        }

        paused = false;
        // Restarts the cover chain that the paused flag stopped.
        loadVisibleCovers();
    }

    public final void setupViews(View rootView) {
        AppInitializer.init();
        sortComparator = new AlbumComparator();

        emptyView = rootView.findViewById(R.id.no_item_page);

        SideBar sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        //设置触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // Gives the index of the first row for the touched letter, or -1; adding 1 turns
                // it into a ListView position.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    composerListView.setSelection(position + 1);
                }
            }
        });

        // 搜索框
        ClearEditText mClearEditText = (ClearEditText) rootView.findViewById(R.id.edit_filter);
        //根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterComposers(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // init listview
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list_pullList);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                String label = CommonUtils.getDateTimeString();
                // 显示最后更新的时间
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestComposers();
            }
        });

        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });

        composers = new ArrayList<>();

        composerListView = pullToRefreshList.getRefreshableView();

        composerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns the ListView position into an index in the adapter's rows, e.g. position 1
                // is row 0.
                int newPos = position - 1;
                AppLog.debug("DeviceComposerList", "list_artist position = " + newPos);
                adapter.onItemClick2(newPos);
                String composer = ((CoverItem) adapter.getItem(newPos)).name;
                // The no-composer label stands for an empty name from the server, so the empty
                // string is passed on to query tracks that have no composer.
                if (StringUtils.isEqual(composer, getResources().getString(R.string.nocomposer))) {
                    composer = "";
                }

                DeviceTrackListFragment fragment = new DeviceTrackListFragment();
                fragment.setComposer(composer);
                fragment.setScrollToSelected(true);
                fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_COMPOSER);
                fragment.setPlaylistName(composer);

                getMainController().pushFragment(fragment);
            }
        });

        composerListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("DeviceComposerList", "list_artist onItemSelected = " + position);
                if (adapter != null) {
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
     * An empty query restores the full list. Otherwise a row matches when the query is a substring
     * of its name or alias, ignoring case; the count row, which has no name, is left out. The
     * result is sorted (the full list already is, with the count row last), and it is only shown
     * once an adapter exists.
     */
    public final void filterComposers(String s) {
        List<CoverItem> filteredList = new ArrayList<>();

        if (TextUtils.isEmpty(s)) {
            // The unfiltered case gives the adapter the composers list itself rather than a copy.
            filteredList = composers;
        } else {
            filteredList.clear();
            for (CoverItem composer : composers) {
                if (composer.getName() == null) continue;
                //根据名称和别名将数据筛选出来
                String name = composer.getName();
                String alias = composer.getName();
                // Both sides are lowercased, so the query "ba" matches "Bach".
                if (name.toLowerCase().indexOf(s.toLowerCase()) != -1 ||
                        alias.toLowerCase().indexOf(s.toLowerCase()) != -1) {
                    filteredList.add(composer);
                }
            }
            //根据a-z进行排序
            Collections.sort(filteredList, sortComparator);
        }

        // Before the first showComposers there is no adapter, so typed text has no visible effect
        // until data loads.
        if (adapter != null) {
            adapter.setItems(filteredList);
        }
    }

    public void requestComposers() {
        // Both callbacks return early once the view is destroyed; otherwise they end the
        // pull-to-refresh spinner whether or not data came back.
        MpdCommonRequest.listComposer(null, new ResponseCallback<ComposerList>() {
            @Override
            public void onSuccess(ComposerList composerList) {
                if (isViewDestroyed()) {
                    return;
                }

                if (composerList.isValid()) {
                    showComposers(composerList.list);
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

    public Drawable getDefaultCoverDrawable() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    public void loadCover(String name, boolean force) {
        // Wraps the composer name as an artist-only AlbumInfo; handleMessage later matches results
        // by getArtist() against row names.
        AlbumInfo albumInfo = new AlbumInfo(name, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY);
        CoverInfo coverInfo = new CoverInfo(albumInfo);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        // force becomes the download flag; loadVisibleCovers always passes true.
        coverInfo.setDownload(force);
        coverInfo.setListener(coverListener);

        coverListener.onAlbumRequested(albumInfo);
        AppLog.debug("DeviceComposerList", "album =" + albumInfo);
        // An invalid album skips CoverManager and reports failure at once, which posts message 2
        // so the row is marked checked and the chain goes on.
        if (!albumInfo.isValid()) {
            AppLog.debug("DeviceComposerList", "album invalid");
            coverListener.onCoverFailed(coverInfo);
        } else {
            AppLog.debug("DeviceComposerList", "album valid");
            coverManager.requestCover(coverInfo);
        }
    }

    /**
     * 加载可见列表项的封面
     */
    public void loadVisibleCovers() {
        // Also prevents re-entry: handleMessage clears the flag before calling back here.
        if (coverLoading) {
            return;
        }

        if (paused) {
            return;
        }

        coverLoading = true;
        String name = null;
        if (composerListView != null) {
            // Starts one before the first visible position to turn positions into indices; the i
            // >= 0 test drops the -1 this gives at the top. Example: visible positions 0 to 6 scan
            // indices -1 to 6, skipping -1 and anything at or past composers.size().
            int first = composerListView.getFirstVisiblePosition() - 1;
            for (int i = first; i <= composerListView.getLastVisiblePosition(); i++) {
                // The first visible row is chosen that has no cover, has a name, is not the "no
                // album" or "no composer" label and has not already failed.
                if ((i >= 0) && (i < composers.size())
                        && (null == composers.get(i).getCover())
                        && (null != composers.get(i).name)
                        && (!StringUtils.isEqual(composers.get(i).name, getResources().getString(R.string.noalbum))
                        && !StringUtils.isEqual(composers.get(i).name, getResources().getString(R.string.nocomposer))
                        && !composers.get(i).checked)) {
                    name = composers.get(i).name;
                    break;
                }
            }
        }

        // With no candidate the flag is released, so a later trigger can start a new chain.
        if (null != name) {
            loadCover(name, true);
        } else {
            coverLoading = false;
        }
    }

    public final void showComposers(List<String> list) {
        AppLog.debug("DeviceComposerList", "updateComposerListUi");
        composers.clear();
        // Empty names become the no-composer label so they sort and display like the other rows.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.isEmpty(list.get(i))) {
                    String noComposer = getResources().getString(R.string.nocomposer);
                    composers.add(new CoverItem(noComposer, null));
                } else {
                    composers.add(new CoverItem(list.get(i), null));
                }
            }
        }

        // Example: 3 names are sorted, then a count row built from 3 is appended, giving 4 rows;
        // it stays last because it is added after the sort.
        if (!composers.isEmpty()) {
            Collections.sort(composers, sortComparator);
            if (null != emptyView) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            // add placeholder
            composers.add(new CoverItem(composers.size()));
        } else {
            if (null != emptyView) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // The adapter is created once per view; later loads pass the same list to it again.
        if (adapter == null) {
            adapter = new ComposerListAdapter(getActivity(), composers);
            adapter.setTextColor(R.color.offwhite);
            composerListView.setAdapter(adapter);
            adapter.setListener(adapterListener);
            adapter.setDefaultCover(getDefaultCoverDrawable());
        } else {
            adapter.setItems(composers);
        }

        // Starts fetching covers for the rows now on screen.
        loadVisibleCovers();
    }

    /**
     * Turns CoverManager callbacks into uiHandler messages, so all row and flag changes happen in
     * handleMessage.
     */
    public class CoverLoadCallback implements CoverListener {

        @Override
        public void onCoverDownloaded(CoverInfo coverInfo) {
            AppLog.debug("DeviceComposerList", String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = coverInfo;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onCoverStart(CoverInfo coverInfo) {

        }

        @Override
        public void onCoverFailed(CoverInfo coverInfo) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = coverInfo;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onAlbumRequested(AlbumInfo album) {

        }
    }
}
