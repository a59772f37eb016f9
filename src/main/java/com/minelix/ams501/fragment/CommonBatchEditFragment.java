/*
 * Shows a caller-supplied track list as a sorted, letter-grouped checklist and runs batch actions
 * on the checked tracks: queueing them for playback, deleting them by id through an MPD request,
 * adding or removing favorites, and enqueuing downloads. A caller hands the list in with
 * setSourceItems, and refreshList copies it into items, sorts it, inserts letter headers and a
 * trailing count item, and feeds the adapter. Check state lives on the TrackListItem objects
 * themselves, so sourceItems and items see the same flags. Every check change recomputes the
 * choose-all label and the enabled state of the five action buttons.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.TripleHolder;
import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.toast.ToastHelper;
import app.tracklist.TrackListAdapter3;
import app.tracklist.TrackListItem;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadedFile;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.library.sortlistview.SideBar;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.library.util.ValueRunnable;

import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

public class CommonBatchEditFragment extends BaseSupportFragment {
    // 界面
    public ViewGroup parentReplace;//不同的layout的替换父layout
    /**
     * Each parent* view wraps one action button and is what the matching set*Visible method shows
     * or hides, so a hidden action takes no layout space.
     */
    public View parentAdd;
    public View parentDelete;
    public View parentDownload;
    public View parentFavorite;
    public View parentUnfavorite;
    public View btnAdd;
    public View btnDelete;
    public View btnDownload;
    public View btnFavorite;
    public View btnUnfavorite;
    public TextView chooseAllText;
    /**
     * The *Visible flags are remembered separately from the views so that bindViews can reapply
     * them after a rotation rebuilds the button row; callers may set them before the views exist.
     */
    public boolean addVisible = true;
    public boolean deleteVisible = false;
    public boolean downloadVisible = false;
    public boolean favoriteVisible = true;
    public boolean unfavoriteVisible = true;

    // 变量
    public boolean pendingRefresh;
    public TrackListAdapter3 adapter;
    public ListView listView;
    /**
     * The displayed rows: after refreshList, holds the sorted tracks plus header and footer rows,
     * so its indexes match ListView positions, not sourceItems indexes.
     */
    public List<TrackListItem> items;
    public FavoriteManager favoriteManager;
    public DownloadedFileManager downloadedFileManager;
    public DownloadSongManager downloadSongManager;
    public AlbumComparator comparator;
    public Handler handler = new Handler();
    public boolean hasFavoriteChange;

    /**
     * Both callbacks are empty, so edit and play-all actions from the adapter rows do nothing on
     * this screen.
     */
    public TrackListAdapter3.TrackActionListener adapterListener = new TrackListAdapter3.TrackActionListener() {

        @Override
        public void onEditClick(int position) {

        }

        @Override
        public void onPlayAllClick(final int position2) {

        }
    };

    /**
     * Registered with FavoriteManager in onViewCreated and removed in onDestroyView; also passed
     * to addFavorite and removeFavorite in the batch favorite actions.
     */
    public FavoriteManager.FavoriteChangeListener favoriteCallback = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged() {
            // Changes arriving while the fragment is not visible leave hasFavoriteChange
            // untouched.
            if (isFragmentVisible() == true) {
                hasFavoriteChange = true;
            }
        }
    };

    /**
     * The caller's list; refreshList reads from it, deletions remove from it, and the choose-all
     * logic walks it, so it must be set before those buttons are used.
     */
    public List<TrackListItem> sourceItems;

    @Override
    public String getFragmentName() {
        return "CommonBatchEditFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_common_batch_edit;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // With the adapter reset to null, the first refreshList creates a fresh adapter and
        // attaches it to the new ListView instead of reusing one bound to a destroyed view.
        pendingRefresh = true;
        adapter = null;
        favoriteManager = appContext.mFavoriteManager;
        favoriteManager.addListener(favoriteCallback);

        new ToastHelper(getActivity(), handler);
        downloadedFileManager = appContext.mDownloadedFileManager;
        downloadSongManager = appContext.mDownloadSongManager;

        // setupViews needs the managers above already assigned only indirectly, but must run after
        // them so click handlers see non-null managers.
        setupViews(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The button row is inflated into parentReplace at runtime, so after a configuration
        // change the old buttons are removed and new ones are found and wired again.
        super.onConfigurationChanged(newConfig);

        //方向改变重新绑定按钮
        bindViews(getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the addListener in onViewCreated, so the manager stops
        // calling into a fragment with no view; detaching and dropping the adapter lets the next
        // onViewCreated build a new one.
        favoriteManager.removeListener(favoriteCallback);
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
        // Resume can arrive without a view, in which case listView and the title bars must not be
        // touched.
        if (isViewDestroyed()) {
            return;
        }

        // This is where a list handed over by setSourceItems before the adapter existed is finally
        // built.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (sourceItems != null) {
                refreshList(sourceItems);
            }
        }

        if(getTitleBarFragment() != null)
        {
            getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.batch_edit_title), 0);
            getTitleBarFragment().setBackVisible(true);
        }
        if(getBottomBarFragment() != null)
        {
            // The batch edit screen hides the shared bottom bar and shows a back button in the
            // title bar.
            getBottomBarFragment().setBottomBarVisible(false);
        }
    }

    /**
     * Rebuilds the action button row: clears parentReplace, inflates the button layout into it,
     * then looks up every parent and button view from the root and attaches click handlers,
     * because the old views are gone. The lookups go through the root view, which now contains the
     * freshly inflated row. Finally the stored visible flags are reapplied so rotation does not
     * reset which actions are shown. parentReplace must be assigned before this runs, as
     * setupViews does.
     */
    public void bindViews(View view){
        //如果横屏的话，对应横屏布局
        CommonUtils.isLandscape(getActivity());
        {
            //清除旧界面
            parentReplace.removeAllViews();
            //加载新的适合横屏的按钮
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added explicitly, so the subview gets
            // layout params from parentReplace.
            View subView = inflater.inflate(R.layout.common_batch_edit_replace_1, parentReplace, false);
            parentReplace.addView(subView);
        }

        parentAdd = view.findViewById(R.id.parent_add);
        parentDelete = view.findViewById(R.id.parent_delete);
        parentDownload = view.findViewById(R.id.parent_download);
        parentFavorite = view.findViewById(R.id.parent_favorite);
        parentUnfavorite = view.findViewById(R.id.parent_unfavorite);

        btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        btnAdd = view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button goes through the guarded dialog path, which ends in playSelected.
                showPlayDialog();
            }
        });
        btnDownload = view.findViewById(R.id.btn_download);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadSelected();
            }
        });
        btnFavorite = view.findViewById(R.id.btn_favorite);

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteSelected();
            }
        });

        btnUnfavorite = view.findViewById(R.id.btn_unfavorite);
        btnUnfavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unfavoriteSelected();
            }
        });

        // Setting each flag to its own current value only refreshes the visibility of the newly
        // found parent views.
        setAddVisible(addVisible);
        setDeleteVisible(deleteVisible);
        setDownloadVisible(downloadVisible);
        setFavoriteVisible(favoriteVisible);
        setUnfavoriteVisible(unfavoriteVisible);
    }

    /**
     * Wires every view of the screen once per view creation: the button row via bindViews, the
     * side letter bar, choose-all and complete buttons, and the list click and selection
     * listeners. It creates the comparator used by refreshList and the items list the list
     * listeners index into.
     */
    public void setupViews(View view) {
        parentReplace = (ViewGroup) view.findViewById(R.id.parent_replace_1);
        bindViews(view);

        AppInitializer.init();
        comparator = new AlbumComparator();

        // view
        SideBar sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        TextView dialogText = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);
        View btnChooseAll = view.findViewById(R.id.btn_choose_all);
        chooseAllText = (TextView) btnChooseAll;
        btnChooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choose-all toggles: if every source item is already checked, all are unchecked,
                // otherwise all are checked. Example: three items with one unchecked gives
                // chooseAll false, so newChecked is true and all three become checked.
                boolean chooseAll = true;
                for (TrackListItem item : sourceItems) {
                    if (!item.checked) {
                        chooseAll = false;
                        break;
                    }
                }
                boolean newChecked = !chooseAll;
                for(TrackListItem item: sourceItems){
                    item.checked = newChecked;
                }
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                // After checking everything newChecked is true, so false is passed and the label
                // switches to deselect-all; the buttons are enabled exactly when everything is now
                // checked. An empty sourceItems counts as all checked, so a click unchecks nothing
                // and disables the buttons.
                updateChooseAllText(!newChecked);
                setDeleteEnabled(newChecked);
                setAddEnabled(newChecked);
                setDownloadEnabled(newChecked);
                setFavoriteEnabled(newChecked);
                setUnfavoriteEnabled(newChecked);
            }
        });
        View btnComplete = view.findViewById(R.id.btn_complete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the screen only pops this fragment; checked state stays on the items the
                // caller passed in.
                getMainController().popFragment();
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Touches before the first refreshList are ignored since there is no adapter to
                // map letters to positions.
                if (adapter == null) {
                    return;
                }
                // Only the first character of the touched letter is used; the adapter answers -1
                // when no section starts with it, and the list is left where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        view.findViewById(R.id.text_title);

        // Starts empty so list clicks and the batch actions have a list to walk even before the
        // first refreshList.
        items = new ArrayList<TrackListItem>();

        listView = (ListView) view.findViewById(R.id.list_tracks);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppLog.debug("CommonBatchEditFragment","onItemClick = " + position);
                // Positions index into items, which includes header and footer rows; only CONTENT
                // rows can be checked.
                if (items.get(position).type != ListItemType.CONTENT) {
                    return;
                }
                items.get(position).checked = !items.get(position).checked;
                adapter.notifyDataSetChanged();

                // Both scans walk sourceItems, which shares the row objects with items, so the
                // toggle above is visible here. chooseAll picks the label, anyChecked enables the
                // five buttons: one checked row of three gives label choose-all and enabled
                // buttons.
                boolean chooseAll = true;
                for (TrackListItem item : sourceItems) {
                    if (!item.checked) {
                        chooseAll = false;
                        break;
                    }
                }

                boolean anyChecked = false;
                for (TrackListItem item: sourceItems) {
                    if (item.checked) {
                        anyChecked = true;
                        break;
                    }
                }

                updateChooseAllText(!chooseAll);
                setDeleteEnabled(anyChecked);
                setAddEnabled(anyChecked);
                setDownloadEnabled(anyChecked);
                setFavoriteEnabled(anyChecked);
                setUnfavoriteEnabled(anyChecked);
            }

        });
        // Tracks focus movement, such as from a D-pad, separately from the checked state, by
        // telling the adapter which row is highlighted.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                AppLog.debug("CommonBatchEditFragment", "list_track onItemSelected = " + position);
                if (adapter != null) {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * A true argument shows the choose-all text and false shows deselect-all, so callers pass the
     * negation of whether everything is currently checked.
     */
    public void updateChooseAllText(boolean chooseAll) {
        if(chooseAll){
            chooseAllText.setText(getActivity().getResources().getString(R.string.choose_all));
        }else{
            chooseAllText.setText(getActivity().getResources().getString(R.string.diselect_all));
        }
    }

    /**
     * The set*Enabled methods use the button fields directly and assume bindViews has run.
     */
    public void setAddEnabled(boolean enabled) {
        btnAdd.setEnabled(enabled);
    }

    /**
     * Stores the flag first so a later bindViews reapplies it; the view update is skipped while
     * the parent view has not been bound yet.
     */
    public void setAddVisible(boolean visible) {
        addVisible = visible;
        if (parentAdd != null) {
            parentAdd.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDeleteEnabled(boolean enabled) {
        btnDelete.setEnabled(enabled);
    }

    public void setDeleteVisible(boolean visible) {
        deleteVisible = visible;
        if (parentDelete != null) {
            parentDelete.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDownloadEnabled(boolean enabled) {
        btnDownload.setEnabled(enabled);
    }

    public void setDownloadVisible(boolean visible) {
        downloadVisible = visible;
        if (parentDownload != null) {
            parentDownload.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFavoriteEnabled(boolean enabled) {
        btnFavorite.setEnabled(enabled);
    }

    public void setFavoriteVisible(boolean visible) {
        favoriteVisible = visible;
        if (parentFavorite != null) {
            parentFavorite.setVisibility(visible ? View.VISIBLE : View.GONE);

        }
    }

    public void setUnfavoriteEnabled(boolean enabled) {
        btnUnfavorite.setEnabled(enabled);
    }

    public void setUnfavoriteVisible(boolean visible) {
        unfavoriteVisible = visible;
        if (parentUnfavorite != null) {
            parentUnfavorite.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only stores the list while no adapter exists; the build then happens in onResume through
     * pendingRefresh. Once an adapter exists, the list is rebuilt right away.
     */
    public void setSourceItems(List<TrackListItem> items) {
        this.sourceItems = items;
        if (adapter != null) {
            refreshList(items);
        }
    }

    /**
     * Copies the given items, sorts them with AlbumComparator, and starts a new header row each
     * time the first character of the sort key changes, ending with a row built from the track
     * count. Example: keys Apple, Avocado, Banana give rows A, Apple, Avocado, B, Banana, then a
     * footer built with 3. Every sort key must be non-empty because charAt(0) is read. An empty
     * input leaves items empty with no header or footer.
     */
    public void refreshList(List<TrackListItem> items) {
        this.items.clear();
        for (int i = 0; i < items.size(); ++i) {
            TrackListItem item = items.get(i);
            this.items.add(item);
        }

        if (!this.items.isEmpty()) {
            Collections.sort(this.items, comparator);
            ArrayList<TrackListItem> tmpItems = new ArrayList<TrackListItem>();
            // The sentinel U+FFFF differs from the first key character in practice, so the first
            // item opens a header unless its key itself starts with U+FFFF.
            char c = 0xffff;
            for (int i = 0; i < this.items.size(); ++i) {
                TrackListItem item = this.items.get(i);
                if (c != item.getSortKey().charAt(0)) {
                    c = item.getSortKey().charAt(0);
                    tmpItems.add(new TrackListItem(String.format("%c", c)));
                }
                tmpItems.add(item);
            }
            tmpItems.add(new TrackListItem(this.items.size()));
            // items is replaced by the new list, so the adapter must be handed this new reference
            // below rather than relying on the old one.
            this.items = tmpItems;
        }

        // The first call creates the adapter with its text color and action listener and attaches
        // it; later calls only swap the rows.
        if (adapter == null) {
            adapter = new TrackListAdapter3(getActivity(), this.items);
            adapter.setTextColorResId(R.color.sandybeige);
            adapter.setActionListener(adapterListener);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(this.items);
        }
    }

    /**
     * Builds one PendingPlayRequest with add-to-queue options and passes it to the pending play
     * manager once per checked CONTENT row, its entries holding only that row's PlaybackInfo at
     * each call and being cleared right after. A toast is shown and nothing is queued when no row
     * is checked.
     */
    public void playSelected() {
        boolean hasSelect = false;
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked) {
                hasSelect = true;
                break;
            }
        }
        if (hasSelect == false) {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }

        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        request.moveSong = true;
        request.offset = 0;

        // A SwitchState is attached only when the MPD queue is null or empty.
        if (appContext.mMpdQueueList == null || appContext.mMpdQueueList.size() == 0) {
            request.request = new SwitchState();
        }

        ArrayList<PlaybackInfo> playbackList = request.entries;
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            {
                PlaybackInfo playbackInfo = new PlaybackInfo();

                // trackCount acts as a type code here: 0 turns the album field into a file URL
                // with CommonUtils.buildFileUrl, any other value uses it as the URL directly.
                playbackInfo.playUrl = item.trackCount == 0 ? CommonUtils.buildFileUrl(item.album) : item.album;
                // For type 1 the descriptive fields are cleared; for every other type title,
                // artist, name and genre are copied, with genre becoming the artwork URL.
                if (item.trackCount != 1) {
                    playbackInfo.artist = item.artist;
                    playbackInfo.title = item.title;
                    playbackInfo.album = item.name;
                    // For type 4 the artwork URL gets MusicUrls.appendSuffix520 applied and,
                    // below, the stream quality comes from the app's hifi default.
                    playbackInfo.artworkUrl = item.trackCount == 4 ? MusicUrls.appendSuffix520(item.genre) : item.genre;
                    playbackInfo.netSongId = item.dateAdded;
                } else if (item.trackCount == 1) {
                    playbackInfo.artist = null;
                    playbackInfo.title = null;
                    playbackInfo.album = null;
                    playbackInfo.artworkUrl = null;
                }
                playbackInfo.type = item.trackCount;
                if (item.trackCount == 4) {
                    playbackInfo.streamQuality = appContext.getHifiDefaultQuality();
                }
                playbackList.add(playbackInfo);
            }
            appContext.mPendingPlayManager.enqueueRequest(request);
            playbackList.clear();
        }
    }

    /**
     * Runs playSelected through PlaybackSwitchGuard, passing 300 as the delay, with the fragment
     * manager set so the guard can show a dialog.
     */
    public void showPlayDialog() {
        PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
        guard.setFragmentManager(getFragmentManager());
        guard.runGuardedWithDelay(new ValueRunnable() {

            @Override
            public void run() {
                playSelected();
            }

        }, 300);
    }

    /**
     * Collects the ids of checked CONTENT rows and sends them as the list entry of the request
     * map; nothing is sent when none are checked.
     */
    public void deleteSelected() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            ids.add(item.id);
        }
        if (ids.size() == 0) {
            return;
        }

        HashMap<String, Object> map = new HashMap();
        map.put("list", ids);
        // The ids are handed to the callback and read back as value in onSuccess, so removal uses
        // exactly the ids that were sent.
        MpdCommonRequest.deleteIds(map, new DataCallback<MpdResponse>(ids) {

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The reply can arrive after the view is destroyed, so both callbacks stop before
                // touching toasts or the list.
                if (isViewDestroyed()) {
                    return;
                }

                // toast
                showToastDetail(appContext.getString(R.string.delete) + appContext.getString(R.string.failed), errorCode, errorMsg);
            }

            @Override
            public void onSuccess(MpdResponse mpdResponse) {
                if (isViewDestroyed()) {
                    return;
                }

                // toast
                showToast(appContext.getString(R.string.delete) + appContext.getString(R.string.success));

                // 删除
                ArrayList<Long> resultIds = (ArrayList<Long>) value;
                // For each deleted id, the first source item with that id is removed, then the
                // list is rebuilt and resorted.
                for (Long id : resultIds) {
                    for (int i = 0; i < items.size(); ++i) {
                        TrackListItem item = sourceItems.get(i);
                        if (id == item.id) {
                            sourceItems.remove(item);
                            break;
                        }
                    }
                }
                // 排序
                refreshList(sourceItems);

                ArrayList<FavoriteTrack> items = new ArrayList<FavoriteTrack>();
                // 收藏
                for (TrackListItem item : sourceItems) {
                    FavoriteTrack track = new FavoriteTrack(item.title, item.artist, item.name, item.album, item.genre, item.trackCount, item.dateAdded);
                    items.add(track);
                }


            }
        });
    }

    /**
     * Counts checked CONTENT rows of type 4. The quality choice dialog is shown only when at least
     * one exists, the hifi account is logged in and its state equals 6; otherwise everything goes
     * straight to the normal download list.
     */
    public void downloadSelected() {
        int maxQuailty = 0;
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            if (item.trackCount == 4) {
                ++maxQuailty;
            }
        }
		if(maxQuailty > 0 && appContext.mHifiAccountState.isLoggedIn() && appContext.mHifiAccountState.getState() == 6){
			showDownloadTypeDialog();
        } else {
            addSelectedToDownloadList();
        }
    }

    /**
     * Removes each checked CONTENT row from favorites, keyed by its fields and the schedule id
     * taken from dateModified, then saves once and shows a toast; with nothing checked nothing is
     * saved.
     */
    public void unfavoriteSelected() {
        boolean some = false;
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            FavoriteTrack track = new FavoriteTrack(item.title, item.artist, item.name, item.album, item.genre, item.trackCount, item.dateAdded);
            track.setScheduleId(item.dateModified);
            some = true;
            favoriteManager.removeFavorite(track, favoriteCallback);
        }
        if (some) {
            favoriteManager.saveFavorites();
			showToast(getActivity().getString(R.string.unfavorite_success));
        }
    }

    /**
     * Mirrors unfavoriteSelected but adds each checked row, saving once at the end only if at
     * least one row was processed.
     */
    public void favoriteSelected() {
        boolean some = false;
        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            FavoriteTrack track = new FavoriteTrack(item.title, item.artist, item.name, item.album, item.genre, item.trackCount, item.dateAdded);
            track.setScheduleId(item.dateModified);
            some = true;
            favoriteManager.addFavorite(track, favoriteCallback);
            favoriteManager.containsFavorite(track);
        }
        if (some) {
            favoriteManager.saveFavorites();
			showToast(getActivity().getString(R.string.favorite_success));
        }
    }

    /**
     * Enqueues downloads for checked CONTENT rows, skipping types 0 and 1, and marks type 4 as
     * normal quality. A row is skipped when removeExisting reports true for its DownloadedFile or
     * when the download manager reports a duplicate. The toast reports how many were actually
     * enqueued, which may be 0.
     */
    public void addSelectedToDownloadList() {
        int songCount = 0;

        for (TrackListItem item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            if (item.checked == false) {
                continue;
            }
            if (item.trackCount == 0 || item.trackCount == 1) {
                continue;
            }
            DownloadedFile downloadedFile = new DownloadedFile(item.title, item.artist, item.name, item.album,
                    item.genre, null, item.trackCount, item.dateAdded);

            if (item.trackCount == 4) {
                downloadedFile.setQuality("normal");
            }
            if (downloadedFileManager.removeExisting(downloadedFile)) {
                continue;
            }
            DownloadSongInfo downloadSongInfo = new DownloadSongInfo(item.title, item.artist, item.name, item.album,
                    item.genre, item.trackCount, item.dateAdded);

            if (item.trackCount == 4) {
                downloadSongInfo.setLocalCoverPath("normal");
            }
            if (downloadSongManager.isDuplicate(downloadSongInfo)) {
                continue;
            }
            downloadSongManager.enqueue(downloadSongInfo);
            ++songCount;
        }

        showToast(String.format(appContext.getString(R.string.add_some_song_to_download_list), songCount));
    }

    /**
     * Held only while the dialog is showing; the dismiss listener clears it so the next call
     * builds a new one.
     */
    public ChooseDownloadTypeDialog downloadTypeDialog;

    /**
     * Creates and shows the dialog only if none is showing, then on every call recomputes whether
     * high quality is selectable from the same logged-in and state 6 test used by
     * downloadSelected.
     */
    public void showDownloadTypeDialog() {
        if (downloadTypeDialog == null) {
            downloadTypeDialog = new ChooseDownloadTypeDialog();
            downloadTypeDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    downloadTypeDialog = null;
                }

            });
            downloadTypeDialog.setOnChooseListener(new ChooseDownloadTypeDialog.OnChooseListener() {

                @Override
                public void onChooseNormal() {
                    addSelectedToDownloadList();
                }

                // Counts checked type 4 rows again at choice time and, if any exist, asks the hifi
                // API for the account's set info before enqueuing anything; with none it falls
                // back to the normal path.
                @Override
                public void onChooseHighQuality() {
                    //根据剩余额度，和歌曲数
                    int maxQuailty = 0;
                    for (TrackListItem item : items) {
                        if (item.type != ListItemType.CONTENT) {
                            continue;
                        }
                        if (item.checked == false) {
                            continue;
                        }
                        if (item.trackCount == 4) {
                            ++maxQuailty;
                        }
                    }

                    if (maxQuailty > 0) {
                        final int finalMaxQuailty = maxQuailty;

                        HashMap<String, Object> map = new HashMap();
                        map.put("accountNo", appContext.mHifiAccountNo);
                        // The count travels in the holder and is read back as first in onSuccess,
                        // so the quota test uses the count from the moment of the request.
                        HifiApi.checkSetInfo(map, new TripleHolder<AccountInfo>(Integer.valueOf(finalMaxQuailty)) {

                            @Override
                            public void onError(int errorCode, String error) {
                                showToastDetail(appContext.getString(R.string.failed), errorCode, error);
                            }

                            @Override
                            public void onSuccess(AccountInfo result) {
                                int maxQuailty = (Integer) first;
                                // Proceeds when the remaining count covers the selection or
                                // exactly one track is selected. Example: 3 tracks with 2 left
                                // shows the insufficient toast with 2 and 3; 1 track with 0 left
                                // still proceeds.
                                if (result.getLeftCount() >= maxQuailty || maxQuailty == 1) {
                                    int songCount = 0;
                                    // Same filtering and duplicate checks as
                                    // addSelectedToDownloadList, with type 4 rows marked as high
                                    // quality instead of normal.
                                    for (TrackListItem item : items) {
                                        if (item.type != ListItemType.CONTENT) {
                                            continue;
                                        }
                                        if (item.checked == false) {
                                            continue;
                                        }
                                        if (item.trackCount == 0 || item.trackCount == 1) {
                                            continue;
                                        }
                                        DownloadedFile downloadedFile = new DownloadedFile(item.title, item.artist, item.name, item.album,
                                                item.genre, null, item.trackCount, item.dateAdded);

                                        if (item.trackCount == 4) {
                                            downloadedFile.setQuality("highQuality");
                                        }
                                        if (downloadedFileManager.removeExisting(downloadedFile)) {
                                            continue;
                                        }
                                        DownloadSongInfo downloadSongInfo = new DownloadSongInfo(item.title, item.artist, item.name, item.album,
                                                item.genre, item.trackCount, item.dateAdded);

                                        if (item.trackCount == 4) {
                                            downloadSongInfo.setLocalCoverPath("highQuality");
                                        }
                                        if (downloadSongManager.isDuplicate(downloadSongInfo)) {
                                            continue;
                                        }
                                        downloadSongManager.enqueue(downloadSongInfo);
                                        ++songCount;
                                    }
                                    showToast(String.format(appContext.getString(R.string.add_some_song_to_download_list), songCount));
                                } else {
                                    showToast(String.format(appContext.getString(R.string.download_left_insufficient),
                                            result.getLeftCount(), maxQuailty));
                                }
                            }
                        });
                    } else {
                        addSelectedToDownloadList();
                    }
                }

            });
            downloadTypeDialog.showDialog(getFragmentManager());
        }
        // A dialog that is already showing has its high quality option updated too, since this
        // line runs on every call.
        downloadTypeDialog.setHighQualityEnabled(appContext.mHifiAccountState.isLoggedIn() && appContext.mHifiAccountState.getState() == 6);
    }
}
