/*
 * Shows the device's album list in a pull-to-refresh list and fills in album covers one at a time.
 * Albums come from MpdCommonRequest.listAlbum in loadAlbums, and a successful response goes to
 * updateAlbumList, which rebuilds albumItems and the adapter. Reloads are triggered by
 * pull-to-refresh, the first resume, onVisible and database update events. Cover loading is a
 * single-flight chain: loadNextCover picks one visible item without a cover, loadCover requests
 * it, AlbumCoverCallback posts the outcome to handler, and handler updates the item and calls
 * loadNextCover again. The list's header row shifts every list position one place ahead of its
 * albumItems index.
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
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.ALBUM_TYPE;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.AlbumList;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.toast.ToastHelper;
import app.tracklist.CoverItem;
import app.tracklist.TrackListAdapter4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceAlbumListFragment extends BaseSupportFragment {

    private static final String TAG = "DeviceAlbumListFragment";
    public View emptyView;
	public AlbumComparator albumComparator;
	
	public PullToRefreshListView pullListView;
	public ListView albumListView;
    public TrackListAdapter4 adapter;


	public CoverManager coverManager;
	/**
	 * Set in onPause and cleared in onResume; while it is true, loadNextCover starts no request,
	 * so covers stop loading while the fragment is paused.
	 */
	public boolean paused;
	/**
	 * True while a cover request is in flight; loadNextCover returns early while it is set, and
	 * handler clears it when the result arrives, so the chain runs one request at a time.
	 */
	public boolean coverLoading;
	public boolean useTestAlbum = false;

    /**
     *  当前Fragment所属的类型
     */
    public ALBUM_TYPE albumType = ALBUM_TYPE.ALBUM_TYPE_ALL;

	@Override
    public String getFragmentName() {
		return TAG;
	}
	@Override
    public int getLayoutId() {
		return R.layout.fragment_device_album_list;
	}

	/**
	 * Rows backing the adapter, sorted, with a count item appended last; index i here is list
	 * position i + 1 because of the header row.
	 */
	public List<CoverItem> albumItems;
	
	/**
	 * Cover results from AlbumCoverCallback are posted here, so item and adapter updates run on
	 * this handler's thread. What 1 carries a downloaded cover and what 2 a failed one; both clear
	 * coverLoading.
	 */
	public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (viewDestroyed) {
                return;
            }

            switch (msg.what) {
                case 1:
                    CoverInfo info = (CoverInfo) msg.obj;
                    Bitmap bm[] = info.getBitmaps();
                    Bitmap bitmap = bm[0];

                    coverLoading = false;
                    // With no bitmap, the item gets no cover and is not marked checked, and the
                    // chain stops here. A later onCoverMissing, onResume or list update restarts
                    // it and may request the same album again.
                    if (bitmap == null) {
                        // no cover picture.
                        return;
                    }

                    // Items are matched by name, so every row with this album name receives the
                    // cover.
                    for (CoverItem item : albumItems) {
                        if (info.getAlbum().equals(item.name)) {
                            item.setCover(new BitmapDrawable(getActivity().getResources(),
                                    bitmap));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    if (getActivity() == null) {
                        return;
                    }
                    break;
                case 2:
                    coverLoading = false;
                    info = (CoverInfo) msg.obj;
                    for (CoverItem item : albumItems) {
                        if (info.getAlbum().equals(item.name)) {
                            // Marks the album as tried, so loadNextCover skips it instead of
                            // requesting the failed album again on every pass.
                            item.checked = true;
                        }
                    }
                    break;
                default:
                    return;
            }

            loadNextCover();
        }
    };


    /**
     * Only onCoverMissing acts: it restarts the chain when the adapter meets a row without a
     * cover. The coverLoading guard makes this a no-op while a request is already running.
     */
    public TrackListAdapter4.ItemActionListener adapterListener = new TrackListAdapter4.ItemActionListener() {
        @Override
        public void onCoverMissing(int position) {
            loadNextCover();
        }

        @Override
        public void onPlayAllClick(int position) {
        }

        @Override
        public void onEditClick(int position) {
        }
    };


    /**
     * Picks the first visible row that has no cover, has a name, is not the no-album label and is
     * not checked, then requests its cover. If no row qualifies, it releases coverLoading so the
     * next trigger can try again.
     */
    public void loadNextCover() {
		if (coverLoading) {
			return;
		}
		if (paused) {
			return;
		}
		coverLoading = true;

		String album = null;
		if (albumListView != null) {

			// Visible positions count the header row, so subtracting one gives albumItems indexes.
			// For example, visible positions 0 to 5 scan indexes -1 to 4, and the range check
			// below skips -1.
			int pos0 = albumListView.getFirstVisiblePosition() - 1;
			for (int i = pos0; i <= albumListView.getLastVisiblePosition() - 1; i++) {
				if (i < 0 || i >= albumItems.size()) {
					continue;
				}
				if (albumItems.get(i).getCover() != null) {
					continue;
				}
				if (albumItems.get(i).name == null) {
					continue;
				}

				// The placeholder label stands for an empty album name, so there is no album to
				// request a cover for.
				if (StringUtils.isEqual(albumItems.get(i).name,
						getResources().getString(R.string.noalbum))) {
					continue;
				}

				if (albumItems.get(i).checked) {
					continue;
				}

				album = albumItems.get(i).name;
				break;
			}
		}

		if (album != null) {
			loadCover(album, true);
		} else {
			coverLoading = false;
		}
	}

	// update album list, called when got album list response
	public void updateAlbumList(List<String> albums) {
		AppLog.debug(TAG, "updateAlbumListUi");

		// Clearing and refilling the same list object keeps albumItems identical to the list first
		// handed to the adapter.
		albumItems.clear();

		ALBUM_TYPE type = ALBUM_TYPE.ALBUM_TYPE_ALL;

		for (int i = 0; i < albums.size(); i++) {
			// An empty album name is shown under the noalbum string; the item click handler maps
			// that label back to an empty name.
			if (albums.get(i).isEmpty()) {
                // add special using {@link R.string.noalbum} name.
				String noAlbumName = getResources().getString(R.string.noalbum);
				albumItems.add(new CoverItem(noAlbumName, null));
			} else {
				albumItems.add(new CoverItem(albums.get(i), null));
			}
		}

		if (albumItems.isEmpty()) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
		} else {
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
			// Sorting comes before the count item is added, so that item stays last. size() is
			// read before the add, so three albums give CoverItem(3) and a list of four.
			Collections.sort(albumItems, albumComparator);
			albumItems.add(new CoverItem(albumItems.size()));
		}

		if (adapter == null) {
			// The first call after onViewCreated builds and attaches the adapter. Later calls only
			// replace its items and keep the listener and default cover.
			adapter = new AlbumListAdapter(getActivity(), albumItems);
			adapter.setTextColor(R.color.yellow);
            adapter.setListener(adapterListener);
            adapter.setDefaultCover(defaultCoverDrawable());
			albumListView.setAdapter(adapter);
        } else {
            adapter.setItems(albumItems);
		}

		// Posted, so the cover scan runs on a later handler turn, after this update has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadNextCover();
			}
		});
	}

	public Drawable defaultCoverDrawable() {
		return getResources().getDrawable(R.drawable.icon_music);
	}

	public void onFirstResume() {
	}

	public AlbumCoverCallback coverCallback = new AlbumCoverCallback();
    public class AlbumListAdapter extends TrackListAdapter4 {

		public AlbumListAdapter(Context c, List<? extends CoverItem> items) {
			super(c, items);
		}

		@Override
		public String formatCount(int n) {
			// Count text is the number followed by the albums_unit string, so 12 albums give "12"
			// plus the unit.
			return "" + n + appContext.getString(R.string.albums_unit);
		}
	}

    /**
     * On success, a valid result rebuilds the list and an invalid one shows the empty page. Both
     * success and error stop the pull-to-refresh spinner unless the view is already destroyed.
     */
    public void loadAlbums() {
        MpdCommonRequest.listAlbum(null, new ResponseCallback<AlbumList>() {
            @Override
            public void onSuccess(AlbumList result) {
                // The response can arrive after onDestroyView has detached and dropped the
                // adapter, so it is ignored then.
                if (isViewDestroyed()) {
                    return;
                }
                if (result.isValid()) {
                    updateAlbumList(result.list);
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                pullListView.onRefreshComplete();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (isViewDestroyed()) {
                    return;
                }
                pullListView.onRefreshComplete();
            }
        });
    }


	@Override
	public void onViewCreated(View rootView) {
		super.onViewCreated(rootView);
		// View state is reset because the fragment object can outlive its view. Setting adapter to
		// null makes the next updateAlbumList attach a fresh adapter to the new list view.
		albumItems = new ArrayList<CoverItem>();

		resumedOnce = false;

		adapter = null;

		coverLoading = false;

		new ToastHelper(getActivity(), handler);

        // add db update listener for auto refresh
        appContext.mMpdUpdateDatabaseManager.addListener(mpdUpdateListener);

        coverManager = CoverManager.getInstance();
		getActivity();
		setupViews(rootView);
	}

	public void setupViews(View rootView) {
		AppInitializer.initialize();
		albumComparator = new AlbumComparator();

		SideBar sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
                if (adapter == null) {
                    return;
                }
                // getPositionForSection gives an albumItems index or -1. Adding one skips the
                // header row, so index 4 selects list position 5.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
					albumListView.setSelection(position + 1);
				}
			}
		});
        emptyView = rootView.findViewById(R.id.no_item_page);

		pullListView = (PullToRefreshListView) rootView
				.findViewById(R.id.list_pullList);
		// 设置刷新监听
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = CommonUtils.getDateTimeString();
				// 更新刷新时间
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);

				loadAlbums();
			}
		});
        pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
        albumListView = pullListView.getRefreshableView();
        // for album selected.
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                position -= 1; // compensation for added head.
                AppLog.debug(TAG, "list_album position = " + position);
                adapter.onItemClick2(position);
                String album = albumItems.get(position).name;
                String album1 = albumItems.get(position).name;

                // Turns the placeholder label back into the empty album name, so the track list is
                // opened for the empty album rather than the label text.
                if (StringUtils.isEqual(album1,
                        getResources().getString(R.string.noalbum))) {
                    album = "";
                }

                DeviceTrackListFragment fragment = new DeviceTrackListFragment();
                fragment.setAlbum(album);
                fragment.setScrollToSelected(true);
                fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM);
                fragment.setPlaylistName(album);
                getMainController().pushFragment(fragment);
            }
        });
        // Selection, as opposed to a click, only updates the adapter's highlight and does not open
        // the album.
        albumListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                AppLog.debug(TAG, "list_album onItemSelected = " + position);
                if (adapter != null) {
                    adapter.onItemClick2(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
	}

    @Override
    public void onVisible() {
        AppLog.debug(TAG, getFragmentName() + " onVisible ");
    	// Reloads only when no adapter exists yet or a database update arrived while the fragment
    	// was not resumed; otherwise the current list is kept.
    	if (adapter != null && !needsRefresh) {
    		return;
    	}

        handler.post(new Runnable() {
        	@Override
        	public void run() {
        		// The flag is cleared when the posted load actually runs, just before loadAlbums.
        		needsRefresh = false;
        		loadAlbums();
        	}
        });

    }

    @Override
    public void setEmbedded(boolean embedded) {
        // Records whether the fragment is embedded; onResume reads it to skip its first-time load.
        visibleToUser = embedded;
    }
    
	/**
	 * Checks the view when it runs, because it is posted and can run after the view has been
	 * destroyed.
	 */
	public Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (!isViewDestroyed()) {
				loadAlbums();
			}
		}
	};

    /**
     * Starts true, so the first onVisible loads. Database updates that arrive while the fragment
     * is not resumed set it again.
     */
    public boolean needsRefresh = true;
    
    public DbUpdateStatusManager.DbUpdateListener mpdUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
        @Override
        public void onDbUpdateState(int event) {
            if (isViewDestroyed()) {
                return;
            }
            // refresh only while resumed.
            if (!isResumed()) {
            	needsRefresh = true;
                return;
            }
            AppLog.debug(TAG, "try refresh now");
            // Removing before posting merges a burst of update events into a single pending
            // reload.
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
    };
    
	public boolean visibleToUser;
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes the registration made in onViewCreated, so database updates stop reaching this
		// fragment once its view is gone.
		appContext.mMpdUpdateDatabaseManager.removeListener(mpdUpdateListener);

        // Detaching and dropping the adapter lets onViewCreated and updateAlbumList start again
        // from scratch for the next view.
        albumListView.setAdapter(null);
        adapter = null;
		albumItems.clear();
		
	}
	
	@Override
	public void onPause()
	{
		AppLog.debug(TAG, "onPause");
		super.onPause();
		paused = true;
	}

	public boolean resumedOnce;

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(TAG, "onResume");

		// Only the first resume loads albums, and only when not embedded. Later loads come from
		// onVisible, pull-to-refresh and database events.
		if (!resumedOnce) {
			resumedOnce = true;
			// only for refresh first time.
			if (!visibleToUser) {
				loadAlbums();
			}
			onFirstResume();
		}

		paused = false;
		// Restarts a cover chain that stopped while paused. A result handled during the pause
		// cleared coverLoading, but its loadNextCover returned without starting a request.
		loadNextCover();
	}

	/**
	 * force becomes the request's download flag. An invalid AlbumInfo is reported as failed at
	 * once through the same callback, so the item is marked checked and the chain moves on, just
	 * as after a real failure.
	 */
	public void loadCover(final String album, boolean force) {

		AlbumInfo info;
		if (useTestAlbum) {
			info = new AlbumInfo("A-Teens",
					AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY);
		} else {
			info = new AlbumInfo(album, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY);
		}
		CoverInfo cinfo = new CoverInfo(info);
		// The cover is requested at the pixel size of the cover_image_size dimension.
		cinfo.setSize(getResources().getDimensionPixelSize(
				R.dimen.cover_image_size));
		cinfo.setDownload(force);

		cinfo.setListener(coverCallback);

		coverCallback.onAlbumRequested(info);

		AppLog.debug(TAG, "album =" + info);
		if (!info.isValid()) {
			AppLog.debug(TAG, "album invalid");
			coverCallback.onCoverFailed(cinfo);
		} else {
			AppLog.debug(TAG, "album valid");
			coverManager.requestCover(cinfo);
		}
	}

    /**
     * Turns each cover outcome into a Message for handler, so item and adapter updates run on
     * handler's thread whichever thread the CoverManager callback uses.
     */
    public class AlbumCoverCallback implements CoverListener {

		@Override
		public void onCoverStart(CoverInfo info) {
		}

		
		@Override
		public void onCoverDownloaded(CoverInfo info) {
			AppLog.debug(TAG, String.format("onCoverDownloaded"));
			Message msg = new Message();
			// What 1 is the downloaded case in handleMessage.
			msg.what = 1;
			msg.obj = info;
			handler.sendMessage(msg);
		}

		@Override
		public void onCoverFailed(CoverInfo info) {
			Message msg = new Message();
			// What 2 is the failed case, which marks the album checked.
			msg.what = 2;
			msg.obj = info;
			handler.sendMessage(msg);
		}

		@Override
		public void onAlbumRequested(AlbumInfo info) {
		}
    }
}
