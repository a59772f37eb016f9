/*
 * Shows a pull-to-refresh list of hifi entries, with preset sliders first and then albums fetched
 * page by page from HifiApi, and opens a detail fragment when an entry is tapped. loadAlbumPage
 * requests up to 15 albums at startItem, drops titles containing DTS or 24bit, adds the rest to
 * albumItems and calls refreshList, which rebuilds the rows through updateAlbumList. Covers are
 * fetched one row at a time: loadVisibleCovers picks a visible row without a cover and
 * requestCover passes it to CoverManager. AlbumCoverCallback then posts the result to
 * coverHandler, which stores the bitmap or marks the row checked and asks for the next one.
 * loadVisibleCovers and loadAlbumPage each return early while their loading flag is set.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.TaggedItem;
import app.tracklist.TrackItem2;
import app.tracklist.TrackListAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.AlbumList;
import com.minelix.ams501.hifi.data.AlbumListItem;
import com.minelix.ams501.hifi.data.Music;
import com.minelix.ams501.hifi.data.SliderContent;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.dms500.cover.CoverListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HifiFirstPageListFragment extends BaseSupportFragment {
    /**
     * Reset to 0 in onViewCreated and only written to the log; paging is driven by startItem.
     */
    public int currentPage;

    /**
     * True while startItem is still below totalItems after the last page. With loadMoreEnabled,
     * updateAlbumList adds a footer row only while this is false.
     */
    public boolean hasMore = false;
    public boolean loadingAlbums = false;
    public PullToRefreshListView pullToRefreshList;
    /**
     * Total reported by the last successful page. A value of 0 means no page has arrived yet, and
     * onLastItemVisible treats that as a reason to load.
     */
    public int totalItems;
    /**
     * Set in onViewCreated so that the first visible onResume builds the list once.
     */
    public boolean firstLoad;
    public ListView albumListView;

    public View busyView;
    /**
     * Set through setEmbedded. When true, onResume skips the first build and the title bar
     * changes, and loadVisibleCovers runs only while isFragmentVisible is true.
     */
    public boolean hidden;

    /**
     * Offset for the next page request. Each page advances it by the number of albums returned,
     * and pull to refresh resets it to 0.
     */
    public int startItem;
    /**
     * Preset entries from setSliders, always placed before albumItems. refreshList calls addAll on
     * this list, so it must be set before the list is first built.
     */
    public List<SliderContent> sliders;
    public List<SliderContent> albumItems;

    /**
     * Display rows rebuilt by updateAlbumList. The list code maps ListView position p to index p -
     * 1 because of the pull-to-refresh header row.
     */
    public List<TaggedItem> items;
    public TrackListAdapter adapter;




    public AlbumCoverCallback coverCallback = new AlbumCoverCallback();
    public boolean loadingCover;
    /**
     * Set in onPause and cleared in onResume; loadVisibleCovers does nothing while it is true.
     */
    public boolean paused;


    public CoverManager coverManager;
    /**
     * Sent as the id parameter of every page request.
     */
    public int albumId;

    /**
     * When false, onVisible builds the list the first time the fragment is shown. The flag also
     * chooses which footer updateAlbumList appends and hides the back button in onResume.
     */
    public boolean loadMoreEnabled = false;
    public int totalCount;
    public String sourceKey;
    /**
     * A sub page shows its own title bar with a back button, and it passes the row name as a title
     * to the detail fragments it opens.
     */
    public boolean isSubPage = false;



    public LinearLayout subTitleBar;
    public String title;
    /**
     * Read only in onResume, where it makes the title bar show sourceKey.
     */
    public boolean pendingScroll = false;



    /**
     * The no-argument Handler runs on the looper of the thread that builds the fragment. Message 1
     * carries a downloaded CoverInfo and message 2 a failed one. Both clear loadingCover and call
     * loadVisibleCovers again, so covers load in a chain.
     */
    public Handler coverHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Cover replies can arrive after the view is destroyed, so they are dropped here
            // before any row or adapter is touched.
            if (viewDestroyed) {
                return;
            }
            switch (msg.what) {
                case 1:
                    CoverInfo coverInfo = (CoverInfo) msg.obj;
                    Bitmap[] images = coverInfo.getBitmaps();
                    // Only the first bitmap of the result is used.
                    final Bitmap bm = images[0];
                    loadingCover = false;
                    // Returning here stops the chain with loadingCover already cleared. A later
                    // loadVisibleCovers call, from onResume, onVisible or onCoverMissing, starts
                    // it again.
                    if (null == bm || getActivity() == null) {
                        return;
                    }
                    for (TrackItem2 item : items) {
                        // Every row with the same cover path gets the bitmap, so duplicate entries
                        // share one download.
                        if (coverInfo.getPath().equals(item.extraInfo)) {

                            item.setCover(new BitmapDrawable(getActivity().getResources(), bm));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if(getActivity() == null) {
                        return;
                    }
                    loadVisibleCovers();
                    break;
                case 2:
                    loadingCover = false;
                    CoverInfo coverInfo2 = (CoverInfo) msg.obj;
                    for (TrackItem2 item : items) {
                        if (coverInfo2.getPath().equals(item.extraInfo)) {
                            // A checked row is skipped by loadVisibleCovers, so a failed path is
                            // not requested again and the next missing cover is chosen.
                            item.checked = true;
                        }
                    }
                    loadVisibleCovers();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    public Drawable getDefaultDrawable() {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    @Override
    public String getFragmentName() {
        return "HifiFirstPageListFragment";
    }

    /**
     * Only onCoverMissing acts: it lets the adapter restart cover loading when it draws a row that
     * has no cover.
     */
    public TrackListAdapter.ActionListener adapterListener = new TrackListAdapter.ActionListener() {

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

    /**
     * Builds a path-only request sized to collect_image_size. isDoubleCover goes to setDownload,
     * and loadVisibleCovers always passes true. An invalid AlbumInfo is reported through
     * onCoverFailed, which marks the row checked so the chain moves on.
     */
    public void requestCover(String path, boolean isDoubleCover) {
        AlbumInfo albumInfo = new AlbumInfo(path, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
        CoverInfo coverInfo = new CoverInfo(albumInfo);
        coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
        coverInfo.setDownload(isDoubleCover);
        coverInfo.setListener(coverCallback);
        coverCallback.onAlbumRequested(albumInfo);
        AppLog.debug("HifiFirstPageListFragment", "AlbumListItem =" + albumInfo);
        if (albumInfo.isValid()) {
            AppLog.debug("HifiFirstPageListFragment", "AlbumListItem valid");
            coverManager.requestCover(coverInfo);
        } else {
            AppLog.debug("HifiFirstPageListFragment", "AlbumListItem invalid");
            coverCallback.onCoverFailed(coverInfo);
        }
    }

    /**
     * Requests the cover of at most one row per call. It skips the call while a request is in
     * flight, while hidden and not visible, or while paused.
     */
    public void loadVisibleCovers() {
        if(loadingCover) {
            return;
        }
        if((hidden && !isFragmentVisible())) {
            return;
        }
        if(paused) {
            return;
        }
        loadingCover = true;
        String coverPath = null;
        boolean isDoubleCover = true;
        if(albumListView != null) {
            // View positions are shifted by one for the header. For example, visible positions 0
            // to 6 scan index -1, which is skipped, then indexes 0 to 5. The first row with no
            // cover, a non-null extraInfo and checked still false is chosen.
            for (int i=(albumListView.getFirstVisiblePosition() - 1);i<=(albumListView.getLastVisiblePosition() - 1); ++i) {
                if(i < 0) {
                    continue;
                }
                if(i >= items.size()) {
                    break;
                }
                if(items.get(i).getCover() == null) {
                    if(items.get(i).extraInfo != null && !items.get(i).checked) {
                        coverPath = items.get(i).extraInfo;
                        break;
                    }
                }
            }
        }
        if(coverPath != null) {
            requestCover(coverPath, isDoubleCover);
        } else {
            // With nothing to load, the flag is cleared so the next call can scan again.
            loadingCover = false;
        }
    }

    /**
     * These static accessors read and write the fragment's fields through an instance reference;
     * the item click listener uses isSubPage this way.
     */
    public static boolean isSubPage(HifiFirstPageListFragment hifiFirstPageListFragment) {
        return hifiFirstPageListFragment.isSubPage;
    }

    public static Handler getCoverHandler(HifiFirstPageListFragment hifiFirstPageListFragment) {
        return hifiFirstPageListFragment.coverHandler;
    }

    public static boolean setLoadingAlbums(HifiFirstPageListFragment hifiFirstPageListFragment, boolean loadingAlbums) {
        hifiFirstPageListFragment.loadingAlbums = loadingAlbums;
        return loadingAlbums;
    }

    public static PullToRefreshListView getPullToRefreshList(HifiFirstPageListFragment hifiFirstPageListFragment) {
        return hifiFirstPageListFragment.pullToRefreshList;
    }

    /**
     * Sliders always come first, followed by the fetched albums in arrival order. The whole row
     * list is rebuilt on every call rather than appended to.
     */
    public void refreshList() {
        List<SliderContent> list = new ArrayList<SliderContent>();
        list.addAll(sliders);
        list.addAll(albumItems);

        updateAlbumList(list);



    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xiami_album_list;
    }

    /**
     * Paging and cover state are reset each time a view is created, because the fragment can
     * outlive its view. The adapter is cleared so that updateAlbumList builds a fresh one for the
     * new ListView.
     */
    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        currentPage = 0;
        startItem = 0;
        totalItems =0;
        hasMore = false;
        loadingAlbums = false;
        firstLoad = true;
        loadingCover = false;
        albumItems =new ArrayList<SliderContent>();
        items = new ArrayList<TaggedItem>();
        adapter = null;
        new ToastHelper(getActivity(), coverHandler);
        coverManager = CoverManager.getInstance();
        initViews(rootView);

    }

    /**
     * If the adapter exists, only cover loading is resumed. Otherwise, when loadMoreEnabled is
     * false, the list is built from sliders, and albums are fetched only when fewer than 5 sliders
     * exist: 3 sliders trigger a fetch and 5 do not. The work is posted, so it runs after this
     * call returns.
     */
    @Override
    public void onVisible() {
        AppLog.debug("HifiFirstPageListFragment", getFragmentName() + " onVisible ");
        if(adapter != null) {
            coverHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadVisibleCovers();
                }
            });
        }
        if (adapter != null) {
            return;
        }
        if (!loadMoreEnabled) {
            coverHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                    if (sliders != null && sliders.size() < 5) {
                        loadAlbumPage();
                    }
                }
            });
        }
    }

    @Override
    public void setEmbedded(boolean embedded) {
        this.hidden = embedded;
    }

    /**
     * Detaching the adapter drops the old ListView's link to the rows. With adapter set to null,
     * the next updateAlbumList creates a new adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        albumListView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only a visible fragment continues past the first check. The first visible resume builds the
     * list unless hidden. The back button is hidden for load-more or sub pages and shown
     * otherwise, with sourceKey as the title when pendingScroll is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if(!isFragmentVisible()) {
            return;
        }
        if (firstLoad) {
            firstLoad = false;
            if (!hidden) {
                refreshList();
            }
        }
        if(!hidden) {
            if (getTitleBarFragment() != null) {
                if (loadMoreEnabled || isSubPage) {
                    getTitleBarFragment().setBackVisible(false);
                } else {
                    if (pendingScroll) {
                        getTitleBarFragment().setTitleAndIcon(sourceKey, 0);
                    }
                    getTitleBarFragment().setBackVisible(true);
                }
            }
            if (getBottomBarFragment() != null) {
                getBottomBarFragment().setBottomBarVisible(true);
            }
        }
        paused = false;
        loadVisibleCovers();
    }

    public void initViews(View rootView) {
        rootView.findViewById(R.id.list_empty_view);
        rootView.findViewById(R.id.list_error_view);
        subTitleBar = (LinearLayout)rootView.findViewById(R.id.sub_title_bar);

        // A sub page shows its own title bar, whose back button pops this fragment through the
        // main controller.
        if(isSubPage) {
            subTitleBar.setVisibility(View.VISIBLE);
            ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.btn_back);
            backBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getMainController().popFragment();
                        }
                    }
            );
            TextView titleText = (TextView) rootView.findViewById(R.id.text_title);
            titleText.setText(title);
        }
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list_pullList);
        // Pull to refresh restarts from offset 0 and clears the fetched albums, but sliders stay.
        // The old rows remain on screen until the first page returns and refreshList rebuilds
        // them.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                startItem = 0;
                albumItems.clear();
                hasMore = false;
                loadAlbumPage();
            }
        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                AppLog.debug("HifiFirstPageListFragment", "mCurrentPage=" + currentPage
                        + ",mHasMore=" + hasMore);
                // Loads when no page has arrived yet (totalItems is 0) or when more albums remain;
                // otherwise it tells the user the end was reached.
                if (totalItems == 0 || hasMore) {
                    loadAlbumPage();
                } else {
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }

        });
        albumListView = pullToRefreshList.getRefreshableView();
        albumListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the pull-to-refresh header, so view position p maps to
                        // items index p - 1.
                        position =position -1;
                        AppLog.debug("HifiFirstPageListFragment","list_album position = "+position);
                        if(position < items.size()) {
                            // The tag is the SliderContent that updateAlbumList built this row
                            // from.
                            SliderContent content  = (SliderContent) items.get(position).tag;

                            BaseSupportFragment fragment = null;
                            // The content type picks the destination. A track opens a one-song
                            // track list, and album and musiclist open track lists keyed by the
                            // value read from durationMs. A broadcast opens an album list searched
                            // by the row name, and any other type shows a toast and opens nothing.
                            if (StringUtils.isEqual(content.getType(), "track")) {
                                AppLog.debug("HifiFirstPageListFragment","trackId = "+items.get(position).durationMs);

                                // A single Music built from the slider fields becomes the first
                                // page of the track list.
                                List<Music>  list = new ArrayList<>();
                                Music music = new Music();
                                music.setId(content.getContentId());
                                music.setName(content.getContentTitle());
                                music.setArtist(content.getArtistName());
                                music.setAlbumimg(content.getImgUrl());
                                music.setAlbumname(content.getAlbumName());
                                music.setPrice(content.getPrice());
                                list.add(music);
                                HifiTrackListFragment trackListFragment = new HifiTrackListFragment();

                                fragment = trackListFragment;
                                trackListFragment.setTrackType(HifiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderFristPageTrack);
                                trackListFragment.setFirstPage(list,1);

                                // On a sub page, the detail fragment is asked to show its own
                                // title bar with the row name.
                                if(isSubPage(HifiFirstPageListFragment.this)) {
                                    trackListFragment.setTitle(items.get(position).name);
                                    trackListFragment.setShowTitleBar(true);
                                }
                                trackListFragment.setSourceName(items.get(position).name);
                                trackListFragment.setAlbumId(items.get(position).durationMs);

                            } else if (StringUtils.isEqual(content.getType(), "album")) {

                                HifiTrackListFragment trackListFragment = new HifiTrackListFragment();

                                fragment = trackListFragment;
                                trackListFragment.setTrackType(HifiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderAlbum);
                                AppLog.debug("HifiFirstPageListFragment","albumId = "+items.get(position).durationMs);

                                if(isSubPage(HifiFirstPageListFragment.this)) {
                                    trackListFragment.setTitle(items.get(position).name);
                                    trackListFragment.setShowTitleBar(true);
                                }
                                trackListFragment.setSourceName(items.get(position).name);
                                trackListFragment.setAlbumId(items.get(position).durationMs);
                            } else if (StringUtils.isEqual(content.getType(), "broadcast")) {
                                AppLog.debug("HifiFirstPageListFragment","radioId = "+items.get(position).durationMs);


                                HifiAlbumListFragment albumListFragment = new HifiAlbumListFragment();
                                fragment = albumListFragment;
                                albumListFragment.setHasKeyword(true);
                                albumListFragment.setKeyword(items.get(position).name);

                                albumListFragment.setCategoryId(items.get(position).durationMs);
                                albumListFragment.setListType(2);
                            } else if (StringUtils.isEqual(content.getType(), "musiclist")) {
                                AppLog.debug("HifiFirstPageListFragment","musicListId = "+items.get(position).durationMs);

                                HifiTrackListFragment trackListFragment = new HifiTrackListFragment();
                                fragment = trackListFragment;
                                trackListFragment.setTrackType(HifiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderMusicList);

                                if(isSubPage(HifiFirstPageListFragment.this)) {
                                    trackListFragment.setTitle(items.get(position).name);
                                    trackListFragment.setShowTitleBar(true);
                                }
                                trackListFragment.setSourceName(items.get(position).name);
                                trackListFragment.setAlbumId(items.get(position).durationMs);
                            } else {
                                AppLog.warn("HifiFirstPageListFragment", "unknown type = " + content.getType());
                                showToast(appContext.getString(R.string.unknown_type) + ":" + content.getType());
                                return;
                            }
                            getMainController().pushFragment(fragment);
                        }
                    }
                }
        );
        initBusyView(rootView);
    }
    private void initBusyView(View rootView){
        AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);

        busyView = rootView.findViewById(R.id.img_busy);
    }

    /**
     * Rebuilds items from the given contents. Each content is stored as its row's tag, and its
     * image URL is passed through MusicUrls.appendSuffix150.
     */
    public void updateAlbumList(List<SliderContent> sliderContents) {
        AppLog.debug("HifiFirstPageListFragment","updateAlbumListUi");
        items.clear();
        for (SliderContent content: sliderContents) {
            items.add(new TaggedItem(content.getContentTitle(),null,content.getContentId(), content.getArtistName(),0L, null, MusicUrls.appendSuffix150(content.getImgUrl()),content));
        }
        if (!items.isEmpty()) {
            // A non-empty list gets one footer row. With loadMoreEnabled, the footer is added only
            // once hasMore is false and it carries totalCount. Without it, the footer always
            // carries the number of content rows.
            if (loadMoreEnabled) {
                AppLog.debug("HifiFirstPageListFragment","hasMore = "+hasMore);
                if(!hasMore) {
                    items.add(new TaggedItem(totalCount));
                }
            } else {
                // items.size() is read before the footer is added, so 12 content rows produce a
                // footer carrying 12.
                items.add(new TaggedItem(items.size()));
            }
        }
        // The adapter is created once per view and reused; later calls only hand it the rebuilt
        // rows.
        if (adapter == null) {
            adapter = new AlbumListAdapter(getActivity(), items);
            adapter.setTextColorRes(R.color.yellow);
            adapter.setListener(adapterListener);
            adapter.setDefaultCover(getDefaultDrawable());
            albumListView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
        // Cover loading is posted so that it runs after this update returns rather than in the
        // middle of it.
        coverHandler.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });

    }

    /**
     * A TrackListAdapter subclass whose only change is an empty bottom text for every position.
     */
    public class AlbumListAdapter extends TrackListAdapter {

        public AlbumListAdapter(Context context, List<? extends TrackItem2> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }

    /**
     * Requests one page of up to 15 albums starting at startItem, and returns at once if a page is
     * already loading. Both callbacks check isViewDestroyed first, because the reply can come
     * after the view is gone.
     */
    public void loadAlbumPage() {
        if (loadingAlbums) {
            return;
        }
        loadingAlbums = true;

        HashMap<String, Object> param = new HashMap<String,Object>();
        param.put("id", albumId);
        param.put("startitem", startItem);
        param.put("maxitems",15);
        param.put("type", 2);
        HifiApi.getAlbumList(param, new ResultCallback<AlbumList>() {
            @Override
            public void onError(int errCode, String errMsg) {
                if(isViewDestroyed()) {
                    return;
                }
                loadingAlbums = false;
                pullToRefreshList.onRefreshComplete();
                if(isViewDestroyed()) {
                    return;
                }
                // On error, a later pull to refresh or last-item request asks again.
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(AlbumList result) {
                if(isViewDestroyed()) {
                    return;
                }
                if(result != null) {
                    // The offset advances by the number of albums actually returned, not by the
                    // page size. For example, 0 plus 15 gives 15 for the next request.
                    startItem = startItem + result.getNum();
                    totalItems = result.getTotal();
                    // For example, startItem 15 with total 16 keeps hasMore true.
                    if (startItem >= totalItems) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    // Albums whose title contains DTS, 24bit or 24Bit are skipped but still
                    // counted in startItem, so the list can hold fewer rows than the reported
                    // total.
                    for (AlbumListItem item: result.getAlbum()) {
                        SliderContent content = new SliderContent();
                        content.setContentTitle(item.getName());
                        content.setContentId(item.getId());
                        content.setArtistName(item.getArtist());
                        content.setImgUrl(item.getSmallimg());
                        content.setType("album");
                        String titleStr = content.getContentTitle();
                        boolean dtsFlag = false;
                        if (titleStr != null && titleStr.matches(".*(DTS).*")) {
                            dtsFlag = true;
                        }
                        boolean bitFlag = false;
                        if (titleStr != null && titleStr.matches(".*(24[bB]it).*")) {
                            bitFlag = true;
                        }
                        if (!dtsFlag && !bitFlag) {
                            albumItems.add(content);
                        }
                    }
                    // Rebuilds the whole list from the sliders plus every album fetched so far.
                    refreshList();
                }
                // The busy view is hidden and the loading flag reset whether or not result was
                // null.
                busyView.clearAnimation();
                busyView .setVisibility(View.GONE);
                loadingAlbums = false;
                pullToRefreshList.onRefreshComplete();
            }
        });


    }
    /**
     * Turns CoverManager callbacks into coverHandler messages, 1 for downloaded and 2 for failed,
     * so row updates run on the handler's thread. onAlbumRequested and onCoverStart do nothing.
     */
    public class AlbumCoverCallback implements CoverListener {

        @Override
        public void onCoverFailed(CoverInfo coverInfo) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = coverInfo;
            coverHandler.sendMessage(msg);
        }

        @Override
        public void onAlbumRequested(AlbumInfo albumInfo) {

        }

        @Override
        public void onCoverStart(CoverInfo coverInfo) {

        }

        @Override
        public void onCoverDownloaded(CoverInfo coverInfo) {
            AppLog.debug("HifiFirstPageListFragment", String.format("onCoverDownloaded"));
            Message msg = new Message();
            msg.what = 1;
            msg.obj = coverInfo;
            coverHandler.sendMessage(msg);
        }
    }



    /**
     * The id is sent with each page request and takes effect from the next loadAlbumPage call.
     */
    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    /**
     * The list is stored as given. refreshList copies its elements into a new list on every
     * rebuild.
     */
    public void setSliders(List<SliderContent> sliders) {
        this.sliders = sliders;
    }
}
