/*
 * Shows a paged list of live radio stations fetched through the Ximalaya open SDK, either by radio
 * type and province or by a search keyword, and turns taps into playback requests. Each fetched
 * page is appended to `radios`, and `updateRadioList` rebuilds `items` from all of them: a header
 * row, one CONTENT row per station, then a trailing row. Covers load one at a time:
 * `loadVisibleCovers` picks the first visible row still lacking one, and `CoverCallback` posts the
 * result to `handler`, which updates the row and asks for the next. Playback clears the pending
 * queues and enqueues every CONTENT row, starting at the chosen one.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.tracklist.TrackListItem;
import com.minelix.ams501.adapter.XmRadioListAdapter;
import com.minelix.ams501.adapter.XmRadioListItemInfo;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.XimalayaExtra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;

import com.minelix.dms500.cover.CoverListener;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.library.util.ActivityHelper;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.ValueRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmRadioListFragment extends BaseSupportFragment {

    public View emptyView, errorView;
    public PullToRefreshListView pullListView;
    public ListView listView;
    /**
     * Next 1-based page to request; set from the server's current page plus one after each
     * successful load.
     */
    public int currentPage;
    /**
     * Page count reported by the last response; the last-item listener compares `currentPage`
     * against it to decide whether another page exists.
     */
    public int totalPage;
    /**
     * Guard that keeps `loadRadios` and `searchRadios` to one request in flight; cleared in every
     * callback that gets past the destroyed-view check.
     */
    public boolean loading;
    public CoverManager coverManager;
    public boolean firstLoad;
    public XmRadioListAdapter adapter;
    public List<XmRadioListItemInfo> items;
    public EditNetworkDialog editNetworkDialog;
    /**
     * True while one cover request is outstanding, so `loadVisibleCovers` never starts a second
     * until the handler has processed the first.
     */
    public boolean coverLoading;
    public FavoriteManager favoriteManager;
    public XmRadioListItemInfo selectedItem;
    public boolean pendingRefresh;
    public boolean paused;
    /**
     * Sent as the province_code parameter, and only when `radioType` is 2.
     */
    public int provinceCode=-1;
    public int radioType=-1;
    /**
     * Counts failed fetches since `onViewCreated`; a failure retries until this reaches 3, then
     * the error view is shown.
     */
    public int retryCount;
    public int offset;
    /**
     * All stations fetched so far, across pages; `items` is rebuilt from this list.
     */
    public List<Radio> radios;
    public boolean searchMode=false;
    public String searchKeyword;
    public boolean restoreScroll;
    public String selectedTitle;
    /**
     * Set through `setEmbedded`; when true the first load waits for `onVisible`, and covers load
     * only while the fragment is visible.
     */
    public boolean visibleOnly;


    public static PullToRefreshListView getPullListView(XmRadioListFragment cc) {
        return cc.pullListView;
    }

    public static boolean isLoading(XmRadioListFragment cc) {
        return cc.loading;
    }

    public static boolean setLoading(XmRadioListFragment cc, boolean b) {
        cc.loading = b;
        return b;
    }

    public static boolean isSearchMode(XmRadioListFragment cc) {
        return cc.searchMode;
    }

    public static Handler getHandler(XmRadioListFragment cc) {
        return cc.handler;
    }

    /**
     * Runs cover results on the thread whose looper this handler was built on. what 1 is a
     * downloaded cover and what 2 is a failed one; both clear `coverLoading` and chain to the next
     * visible cover.
     */
    public Handler handler = new Handler() { // handle
        public void handleMessage(Message msg) { // handle message
            // Messages can still arrive after the view is gone, when `items` and `adapter` no
            // longer belong to a live list.
            if(viewDestroyed){
                return;
            }
            switch (msg.what) {
                //set the cover on matching items and refresh list view
                case 1:
                    CoverInfo info0 = (CoverInfo) msg.obj;
                    // Only the first bitmap is used; if it is null the chain stops here with
                    // `coverLoading` already cleared, and it resumes on the next call to
                    // `loadVisibleCovers`.
                    Bitmap b = info0.getBitmaps()[0];
                    coverLoading = false;
                    if(b == null || getActivity()==null) {
                        break;
                    }
                    // Matches by URL, so every row sharing the same cover URL gets the image.
                    for (XmRadioListItemInfo item:items){
                        if(info0.getPath().equals(item.coverUrl)){
                            item.setCoverImage(new BitmapDrawable(getActivity().getResources(),b));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if(getActivity() == null) {
                        break;
                    }
                    loadVisibleCovers();
                    break;
                case 2:
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    coverLoading = false;
                    for (XmRadioListItemInfo item:items){
                        if(coverInfo.getPath().equals(item.coverUrl)){
                            // Marking the row stops `loadVisibleCovers` from picking the same URL
                            // again, which would otherwise retry it without end.
                            item.isCoverNotFound = true;
                        }
                    }
                    loadVisibleCovers();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaces the current play queue with all CONTENT rows and starts at `position`, which is an
     * index into `items`. Header and trailing rows are never enqueued, so the start offset is
     * recounted over CONTENT rows only.
     */
    public void playFromPosition(final int position) {
        //check hasContent
        boolean hasContent = false;
        for (XmRadioListItemInfo item:items){
            if(item.type == ListItemType.CONTENT){
                hasContent = true;
                break;
            }
        }
        if (!hasContent){
            showToast("\u6ca1\u6709\u66f2\u76ee");
            return;
        }
        //clear all queue
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        // For items [header, A, B, C, trailer] and position 2, this gives offset 1, so playback
        // starts at B.
        request.offset = countContentBefore(position);
        request.request = new SwitchState();
        ArrayList<PlaybackInfo> playItems = request.entries;
        for (XmRadioListItemInfo item:items){
            if(item.type != ListItemType.CONTENT){
                continue;
            }
            PlaybackInfo playItem = new PlaybackInfo();
            playItem.playUrl = item.playUrl;
            playItem.album = null;
            playItem.artist = null;
            playItem.title = item.name;
            playItem.artworkUrl = item.coverUrl;
            playItem.netSongId = 0;
            // Type 3 is the same track type used for favorites and batch-edit items built from
            // these rows.
            playItem.type = 3;
            // The zero written just above is overwritten here with the station's data id.
            playItem.netSongId = item.dataId;
            playItem.extra = new XimalayaExtra("radio",item.scheduleId);
            playItems.add(playItem);
        }
        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    public CoverCallback coverCallback = new CoverCallback();

    /**
     * Requests one cover by URL at the list's cover size; `force` is passed as the download flag.
     * An invalid album is reported at once through `onCoverFailed`, so the row is marked not found
     * and the chain goes on.
     */
    public void loadCover(String coverUrl,boolean force){
        AlbumInfo album = new AlbumInfo(coverUrl, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(album);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
        coverInfo.setDownload(force);
        coverInfo.setListener(coverCallback);
        coverCallback.onAlbumRequested(album);
        AppLog.log("XmRadioListFragment","album ="+album);
        if (!album.isValid()) {
            AppLog.log("XmRadioListFragment","album invalid");
            coverCallback.onCoverFailed(coverInfo);
            return;
        }else{
            AppLog.log("XmRadioListFragment","album valid");
        }
        coverManager.requestCover(coverInfo);
    }

    /**
     * Returns null while detached, because reading resources needs an attached activity.
     */
    public Drawable getDefaultCover(){
        if(getActivity()==null){
            return null;
        }
        return getResources().getDrawable(R.drawable.icon_music);
    }

    /**
     * Returns -1 when the list has no CONTENT rows, for example before the first page arrives.
     */
    public int findFirstContentIndex(){
        for (int i=0;i < items.size();i++){
            if(items.get(i).type==ListItemType.CONTENT){
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts CONTENT rows strictly before `position`. With [header, A, B, C, trailer]: position 0
     * gives 0, position 3 gives 2 (A and B). A negative position never enters the loop and gives
     * 0.
     */
    public int countContentBefore(int position){
        int count=0;
        for (int i=0;i < items.size() && i<=position;i++){
            if(items.get(i).type==ListItemType.CONTENT){
                if(i>=position){
                    return count;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Fetches the next page of stations for `radioType`, using the short HTTP config for this call
     * only. Both callbacks restore the default config before anything else, including when the
     * view is already destroyed.
     */
    public void loadRadios(){
        if(loading){
            return;
        }
        loading = true;
        CommonRequest.getInstanse().setHttpConfig(appContext.getXmShortConfig());
        Map<String, String> param = new HashMap<String, String>();
        param.put("radio_type", radioType+"");
        // Type 2 is the only type that is sent with a province code.
        if(radioType==2) {
            param.put("province_code", provinceCode + "");
        }
        param.put("page", currentPage+"");
        CommonRequest.getRadios(param, new IDataCallBack<RadioList>() {
            @Override
            public void onSuccess(final RadioList object) {
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if(isViewDestroyed()){
                    return;
                }
                String text = "RadioList[totalCount:"+object.getTotalCount();
                text += ",totalPage:" + object.getTotalPage();
                text += ",currentPage:" + object.getCurrentPage() ;
                AppLog.log("XmRadioListFragment",  text + "]\n");
                if (object.getRadios()!=null) {
                    for (Radio b : object.getRadios()) {
                        text = "Radio[radioName:"+b.getRadioName();
                        text += ",progress:" + b.getProgramName();
                        text += ",playurl:" + b.getRate24AacUrl();
                        text += "  ,coverLarge:" + b.getCoverUrlLarge();
                        text += ",desc:" + b.getRadioDesc();
                        text += ",playcount:" + b.getRadioPlayCount();
                        AppLog.log("XmRadioListFragment",  text + "]\n");
                    }
                }
                // `totalPage` is updated even when the page holds no stations. `currentPage` only
                // advances when stations arrive, so a null list leaves the same page to be
                // requested again.
                totalPage=object.getTotalPage();
                if (object.getRadios()!=null) {
                    AppLog.log("XmRadioListFragment","getRadios ok,object.getRadios()=" + object.getRadios());
                    radios.addAll(object.getRadios());//获取电台列表
                    listView.setEmptyView(emptyView);
                    // Rebuilds every row from the accumulated list, not only the new page.
                    updateRadioList(radios);
                    currentPage = object.getCurrentPage()+1;
                }
                setLoading(XmRadioListFragment.this,false);
                getPullListView(XmRadioListFragment.this).onRefreshComplete();
            }
            @Override
            public void onError(int code, String message) {
                AppLog.log("XmRadioListFragment","getRadios error,code="+code+",message="+message);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if(isViewDestroyed()){
                    return;
                }
                // Loading is cleared before the retry, otherwise the guard at the top would reject
                // the retried call.
                setLoading(XmRadioListFragment.this,false);
                retryCount++;
                // With `retryCount` starting at 0, the first two failures retry and the third
                // shows the error view with an empty list.
                if(retryCount<3){
                    loadRadios();
                }else {
                    listView.setEmptyView(errorView);
                    updateRadioList(new ArrayList<Radio>());
                }
                getPullListView(XmRadioListFragment.this).onRefreshComplete();
            }
        });
    }

    /**
     * Same paging, retry and config handling as `loadRadios`, but queries by `searchKeyword`, and
     * also tolerates a null response object.
     */
    public void searchRadios(){
        if(loading){
            return;
        }
        loading = true;
        CommonRequest.getInstanse().setHttpConfig(appContext.getXmShortConfig());
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", currentPage+"");
        param.put("q", searchKeyword);
        CommonRequest.getSearchedRadios(param, new IDataCallBack<RadioList>() {
            @Override
            public void onSuccess(final RadioList object) {
                AppLog.log("XmRadioListFragment","getRadios ok,object="+object);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if(isViewDestroyed()){
                    return;
                }
                if (object != null) {
                    totalPage = object.getTotalPage();
                }
                if (object != null && object.getRadios()!=null) {
                    AppLog.log("XmRadioListFragment","getRadios ok,object.getRadios()=" + object.getRadios());
                    radios.addAll(object.getRadios());//获取电台列表
                    listView.setEmptyView(emptyView);
                    updateRadioList(radios);
                    currentPage = object.getCurrentPage() + 1;
                }
                setLoading(XmRadioListFragment.this,false);
                getPullListView(XmRadioListFragment.this).onRefreshComplete();
            }
            @Override
            public void onError(int code, String message) {
                AppLog.log("XmRadioListFragment","getRadios error,code="+code+",message="+message);
                CommonRequest.getInstanse().setHttpConfig(appContext.getXmDefaultConfig());
                if(isViewDestroyed()){
                    return;
                }
                setLoading(XmRadioListFragment.this,false);
                retryCount++;
                if(retryCount<3){
                    searchRadios();
                }else {
                    listView.setEmptyView(errorView);
                    updateRadioList(new ArrayList<Radio>());
                }
                getPullListView(XmRadioListFragment.this).onRefreshComplete();
            }
        });
    }

    /**
     * Runs `playFromPosition` through a `PlaybackSwitchGuard`, with 300 passed as the delay. The
     * position travels boxed inside the `ValueRunnable`.
     */
    public void scheduleRadioPlay(final int position){
        PlaybackSwitchGuard loadingDialog = new PlaybackSwitchGuard(getActivity());
        loadingDialog.setFragmentManager(getFragmentManager());
        loadingDialog.runGuardedWithDelay(new ValueRunnable(Integer.valueOf(position)) {
                            @Override
                            public void run() {
                                int position = (Integer) value;
                                playFromPosition(position);
                            }
                        }
        ,300);
    }

    /**
     * Opens the per-row menu for `items[position]` unless one is already open; dismissing it
     * clears the field so the next call can open a new one. `selectedItem` records the row that
     * the favorite toggle acts on.
     */
    public void showEditNetworkDialog(int position){
        if(editNetworkDialog==null) {
            editNetworkDialog = new EditNetworkDialog();
            editNetworkDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    editNetworkDialog = null;
                }
            });
            editNetworkDialog.setListener(new EditNetworkDialog.EditNetworkListener() {

                @Override
                public void onDownload() {

                }

                @Override
                public void onFavorite() {
                    // The track is built from the same fields as below, so `containsFavorite`
                    // matches the state that was shown when the dialog opened.
                    FavoriteTrack track = new FavoriteTrack(null,null,selectedItem.name,selectedItem.playUrl,selectedItem.coverUrl,3,selectedItem.dataId);
                    track.setScheduleId(selectedItem.scheduleId);
                    if (favoriteManager.containsFavorite(track)) {
                        favoriteManager.removeFavorite(track, favoriteListener);
                    } else {
                        favoriteManager.addFavorite(track, favoriteListener);
                    }
                    // The list is saved after each toggle. The check is then made again, so the
                    // dialog reflects the actual result rather than the intended one.
                    favoriteManager.saveFavorites();
                    if (favoriteManager.containsFavorite(track)) {
                        editNetworkDialog.setFavorite(true);
                    } else {
                        editNetworkDialog.setFavorite(false);
                    }
                }

            });
            editNetworkDialog.setDownloadVisible(false);
            XmRadioListItemInfo item = items.get(position);
            selectedItem = item;
            FavoriteTrack track = new FavoriteTrack(null,null,item.name,item.playUrl,item.coverUrl,3,item.dataId);
            track.setScheduleId(item.scheduleId);
            if (favoriteManager.containsFavorite(track)) {
                editNetworkDialog.setFavorite(true);
            } else {
                editNetworkDialog.setFavorite(false);
            }
            editNetworkDialog.showDialog(getFragmentManager());
        }
    }

    @Override
    public String getFragmentName() {
        return "XmRadioListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_radio_list;
    }

    /**
     * Resets all paging and cover state for a new view. `items` and `radios` start empty and
     * `adapter` starts null, so the first `updateRadioList` builds a fresh adapter.
     */
    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        currentPage = 1;
        totalPage = 0;
        loading = false;
        firstLoad = true;
        coverLoading = false;
        retryCount = 0;
        items = new ArrayList<>();
        radios = new ArrayList<>();
        adapter = null;
        favoriteManager = appContext.mFavoriteManager;
        favoriteManager.addListener(favoriteListener);
        new ActivityHelper(getActivity(),handler);
        coverManager = CoverManager.getInstance();
        initViews(rootView);
    }

    /**
     * Once an adapter exists, only covers are refreshed. Before that, the first page is fetched;
     * this is the load path used when embedded, since `onResume` skips it then.
     */
    @Override
    public void onVisible() {
        AppLog.log("XmRadioListFragment",getFragmentName()+" onVisible ");
        if(adapter!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadVisibleCovers();
                }
            });
        }
        if(adapter!=null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadRadios();
            }
        });
    }

    @Override
    public void setEmbedded(boolean embedded) {
        this.visibleOnly = embedded;
    }

    /**
     * The adapter is detached and nulled so the next view builds its own. The favorite listener is
     * removed here to pair with the one added in `onViewCreated`.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setAdapter(null);
        favoriteManager.removeListener(favoriteListener);
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * The first resume starts the initial fetch unless the fragment is embedded. The title bar is
     * hidden in search mode, and the title is restored when `restoreScroll` is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isViewDestroyed()){
            return;
        }
        if(firstLoad) {
            firstLoad = false;
            if(!visibleOnly) {
                if (searchMode){
                    searchRadios();
                }else {
                    loadRadios();
                }
            }
        }
        // Cleared before `loadVisibleCovers` below, which returns early while `paused` is true.
        paused = false;
        if(getTitleBarFragment()!=null) {
            if (searchMode) {
                getTitleBarFragment().setParentVisible(false);
            } else {
                if (restoreScroll){
                    getTitleBarFragment().setTitleAndIcon(selectedTitle,0);
                }
                getTitleBarFragment().setParentVisible(true);
            }
        }
        if(getBottomBarFragment()!=null)getBottomBarFragment().setBottomBarVisible(true);
        loadVisibleCovers();
    }

    /**
     * Wires pull-to-refresh, paging when the last row is visible, and item taps; all three go
     * through the same fetch methods and their shared loading guard.
     */
    public void initViews(View rootView){
        emptyView = rootView.findViewById(R.id.list_empty_view);
        errorView = rootView.findViewById(R.id.list_error_view);
        pullListView = (PullToRefreshListView) rootView.findViewById(R.id.list_pullList);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Paging state is reset only when no fetch is running; otherwise the call below
                // returns at the loading guard and the refresh is dropped.
                if (!isLoading(XmRadioListFragment.this)) {
                    radios.clear();
                    offset =0;
                    currentPage =1;
                }

                if (isSearchMode(XmRadioListFragment.this)){
                    searchRadios();
                }else {
                    loadRadios();
                }
            }
        });

        pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                AppLog.log("XmRadioListFragment",
                        "mCurrentPage=" + currentPage+",mTotalPage="+totalPage);
                // For example, with `totalPage` 3, after page 3 loads `currentPage` becomes 4, and
                // the toast is shown instead of another fetch.
                if(currentPage<=totalPage) {
                    if (isSearchMode(XmRadioListFragment.this)){
                        searchRadios();
                    }else {
                        loadRadios();
                    }
                }else{
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });

        //init listview
        listView = pullListView.getRefreshableView();

        //set item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView positions are one higher than `items` indexes here;
                    // `loadVisibleCovers` applies the same shift to the visible range.
                    int pos = position-1;
                    AppLog.log("XmRadioListFragment", "list_radio" + " position = " + pos);
                    // In off-car mode the row opens an audition dialog for that one station
                    // instead of replacing the play queue.
                    if(appContext.mInOffCarMode) {
                        XmRadioListItemInfo item = items.get(pos);
                        PlaybackInfo playItem = new PlaybackInfo();
                        playItem.playUrl = item.playUrl;
                        playItem.album = null;
                        playItem.artist = null;
                        playItem.title = item.name;
                        playItem.artworkUrl = item.coverUrl;
                        playItem.netSongId = 0;
                        playItem.type = 3;
                        playItem.netSongId = item.dataId;
                        playItem.extra = new XimalayaExtra("radio",item.scheduleId);
                        AuditionDialogFragment fragment = new AuditionDialogFragment();
                        fragment.setTrack(playItem);
                        fragment.showDialog(getFragmentManager());
                        return;
                    }
                    scheduleRadioPlay(pos);
                }
            });
    }

    /**
     * Receives row button events from the adapter. Position 0 is the header row, whose edit button
     * opens batch edit over all CONTENT rows; any other position opens the single-row menu.
     */
    public XmRadioListAdapter.OnButtonClickListener batchEditListener = new XmRadioListAdapter.OnButtonClickListener(){

        @Override
        public void onClickEdit(int position) {
            if (position == 0) { //batch edit
                CommonBatchEditFragment playlistEditFragment = new CommonBatchEditFragment();
                // Any batch-edit fragment already registered under this name is removed before a
                // new one is pushed.
                getMainController().removeFragmentByTag(playlistEditFragment.getFragmentName());
                List<TrackListItem> list = new ArrayList<>();
                for (XmRadioListItemInfo item : items) {
                    if (item.type == ListItemType.CONTENT) {
                        TrackListItem playlistItem = new TrackListItem(item.getName(), null,
                                null, item.playUrl, item.coverUrl, 3, 0, item.dataId,item.scheduleId);
                        list.add(playlistItem);
                    }
                }
                playlistEditFragment.setSourceItems(list);
                if (appContext.mInOffCarMode){
                    playlistEditFragment.setAddVisible(false);
                }
                getMainController().pushFragment(playlistEditFragment);
            }else{
                showEditNetworkDialog(position);
            }
        }
        @Override
        public void onClickPlayAll(int position) {
            if(appContext.mInOffCarMode) {
                showToast(getResources().getString(R.string.off_car_mode_warning));
                return;
            }
            // When there is no content this passes -1; `playFromPosition` then only shows its
            // no-content toast.
            scheduleRadioPlay(findFirstContentIndex());

        }
        @Override
        public void onClickAdd(int position) {
        }

        @Override
        public void onCoverDrawableNull(int position) {
            loadVisibleCovers();
        }
    };

    public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener(){
        // Only records that a refresh is due when the change arrives while paused.
        @Override
        public void onFavoritesChanged() {
            if(paused){
                pendingRefresh = true;
            }
        }
    };

    /**
     * cover download callback
     *
     */
    public class CoverCallback implements CoverListener {
        @Override
        public void onAlbumRequested(AlbumInfo album) {
        }
        @Override
        public void onCoverStart(CoverInfo cover) {
        }
        /**
         * Both results are posted as messages rather than handled here, so rows and the adapter
         * are only changed inside `handler`.
         */
        @Override
        public void onCoverDownloaded(CoverInfo cover) {
            AppLog.log("XmRadioListFragment",  String.format("onCoverDownloaded"));
            // hand the result to the handler
                Message message = new Message();
                message.what = 1;
                message.obj = cover;
                getHandler(XmRadioListFragment.this).sendMessage(message);
        }
        @Override
        public void onCoverFailed(CoverInfo cover) {
            // hand the result to the handler
            Message message = new Message();
            message.what = 2;
            message.obj = cover;
            getHandler(XmRadioListFragment.this).sendMessage(message);
        }
    }
    /**
     * Same as the base adapter except that the bottom text of every row is empty.
     */
    public class RadioListAdapter extends XmRadioListAdapter {
        public RadioListAdapter(Context context, List<? extends XmRadioListItemInfo> list) {
            super(context, list);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }

    /**
     * Rebuilds `items` from `list`. A non-empty list gives a header row, one row per station using
     * the large cover and the 64 AAC URL, and a trailing row built from the count so far; for 3
     * stations that count is 4. An empty list leaves no rows, so the list view falls back to its
     * empty view.
     */
    public void updateRadioList(List<Radio> list){
        AppLog.log("XmRadioListFragment","updateRadioListUi");
        items.clear();
        //header item
        if(list.size() > 0) {
            XmRadioListItemInfo content = new XmRadioListItemInfo();
            items.add(content);
        }
        for (Radio radio:list) {
            XmRadioListItemInfo item = new XmRadioListItemInfo(
                    radio.getRadioName(),
                    null,
                    radio.getRadioPlayCount(),
                    radio.getProgramName(),
                    radio.getCoverUrlLarge(),
                    radio.getRate64AacUrl(),
                    radio.getDataId(),
                    radio.getScheduleID());
            items.add(item);
        }
        if(!items.isEmpty()){
            items.add(new XmRadioListItemInfo(items.size()));
        }
        // The adapter is created once per view; later rebuilds reuse it through `refresh`.
        if (adapter == null) {
            adapter = new RadioListAdapter(getActivity(),items);
            adapter.SetTextColor(R.color.yellow);
            adapter.setOnButtonClickListener(batchEditListener);
            adapter.setDefaultCoverDrawable(getDefaultCover());
            listView.setAdapter(adapter);
        }else {
            adapter.refresh(items);
        }

        // Covers are requested after a post, so the first and last visible positions reflect the
        // new rows.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }


    public void setRestoreScroll(boolean restoreScroll) {
        this.restoreScroll = restoreScroll;
    }

    public void setSelectedTitle(String selectedTitle) {
        this.selectedTitle = selectedTitle;
    }

    public void setProvinceCode(int provinceCode) {
        this.provinceCode = provinceCode;
    }

    public void setRadioType(int radioType) {
        this.radioType = radioType;
    }

    /**
     * Starts at most one cover download: the first visible row that has a URL, has no image and is
     * not marked not found. It does nothing while a request is outstanding, while paused, or while
     * embedded and hidden. The handler calls it again after each result until no visible row
     * qualifies.
     */
    public void loadVisibleCovers() {
        if(coverLoading) {
            return;
        }
        if(visibleOnly && !isFragmentVisible()){
            return;
        }

        if (paused) {
            return;
        }

        coverLoading = true;
        String url = null;
        if(listView!=null) {
            // Visible positions are shifted down by one to match `items`; a start of -1 is skipped
            // by the bounds check below.
            int start = listView.getFirstVisiblePosition() - 1;
            int end = listView.getLastVisiblePosition() - 1;
            for (int i = start; i <= end; i++) {
                if (i >= 0 && i < items.size() && items.get(i).getCoverImage() == null && items.get(i).coverUrl != null && items.get(i).isCoverNotFound == false) {
                    url = items.get(i).coverUrl;
                    break;
                }
            }
        }
        if(url != null){
            loadCover(url,true);
        } else {
            // No row needs a cover, so the flag is released and the chain stops until something
            // calls this again.
            coverLoading = false;
        }
    }
}
