/*
 * Shows the albums found in the device's media store in a pull-to-refresh list. It groups audio
 * tracks by album name, folds files that the scan manager reports as unindexed into a no-album
 * entry, sorts the entries and appends one trailing item. Cover art is fetched one album at a
 * time: loadVisibleCovers picks the first visible row without a cover and asks CoverManager for
 * it. The CoverListener callbacks post messages to uiHandler, which stores the bitmap or marks the
 * album local, clears the loading flag and calls loadVisibleCovers again, so requests chain until
 * no visible row qualifies. A finished download, a scan update, pull-to-refresh, first resume and
 * first visibility each rebuild the list through updateAlbumList; listeners registered in
 * onViewCreated are removed in onDestroyView.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.PhoneCoverListAdapter;
import app.tracklist.AlbumItem3;

import com.minelix.ams501.R;
import com.minelix.ams501.util.ALBUM_TYPE;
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

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.dms500.cover.CoverListener;

public class PhoneAlbumListFragment extends BaseSupportFragment {
	
	/**
	 * When true, loadCover requests a fixed album name instead of the one it is given.
	 */
	public boolean testMode = false;
	public ListView albumList;
	public PullToRefreshListView pullList;
	public PhoneCoverListAdapter adapter;
	/**
	 * Refilled in place by updateAlbumList; the same list object is given to the adapter.
	 */
	public List<AlbumItem3> albums;
	public boolean dataLoaded;
	/**
	 * Set by setEmbedded; when true the first onResume skips building the list.
	 */
	public boolean hidden;
	public boolean paused;
	/**
	 * True while one cover request is outstanding; loadVisibleCovers returns early while it is
	 * set, so at most one request runs at a time.
	 */
	public boolean loading;
	public CoverManager coverManager;
	public Context context;
	public ALBUM_TYPE albumType = ALBUM_TYPE.ALBUM_TYPE_ALL;

	public AlbumComparator albumComparator;
	public View emptyView;
	/**
	 * Message 1 carries a downloaded cover and message 2 a failed one; both clear loading and then
	 * request the next visible cover, while any other code returns without doing so.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the view is torn down, when albums and adapter are no
			// longer usable.
			if (isViewDestroyed()) {
				return;
			}
			
			switch (msg.what) {
			case 1: {
				CoverInfo cover = (CoverInfo) msg.obj;
				Bitmap bmp = cover.getBitmaps()[0];
				loading = false;
					
				// A null bitmap ends the chain here, but loading is already false, so a later
				// scroll, resume or missing-cover callback can restart it.
				if (bmp == null) {
					return;
				}
				
				// Matching is by display name, so every item with that name gets its own drawable
				// and the adapter is refreshed once per match.
				for (AlbumItem3 item : albums) {
					if (cover.getAlbum().equals(item.name)) {
						item.setCover(new BitmapDrawable(getActivity().getResources(), bmp));
						adapter.notifyDataSetChanged();
					}
				}
				if (getActivity() == null) {
					return;
				}
				break;
			}
			case 2: {
				loading = false;
				CoverInfo cover = (CoverInfo) msg.obj;
				for (AlbumItem3 item : albums) {
					if (cover.getAlbum().equals(item.name)) {
						// Marking the item local makes loadVisibleCovers skip it, so a failed
						// album is not requested again in a loop.
						item.local = true;
					}
				}
				break;
			}
			default:
				return;
			}
			loadVisibleCovers();
		};
	};
	public void onFirstResume() {

	}
	public void loadVisibleCovers()
	{
		if (loading) {
			return;
		}
		if (paused) {
			return;
		}
		loading = true;
		String load = null;
		if (albumList != null)
		{
			// list positions are shifted by one for the pull-to-refresh header
			int _first_item_to_update = albumList.getFirstVisiblePosition() - 1;
			int _last_item_to_update = albumList.getLastVisiblePosition() - 1;
			
			// Example: first visible position 0 (the header) and last 5 give i from -1 to 4; -1
			// fails the i >= 0 test. Only the first eligible row is taken; the others follow
			// through the handler chain.
			for (int i = _first_item_to_update; i <= _last_item_to_update; i++)
			{
				// Eligible rows have no cover yet, a non-null name, are not the no-album
				// placeholder and have not failed before.
				if (i >= 0 && i < albums.size() &&
					albums.get(i).getCover() == null &&
					albums.get(i).name != null &&
					!StringUtils.isEqual(albums.get(i).name, this.getResources().getString(R.string.noalbum)) &&
					!albums.get(i).local)
				{
					load = albums.get(i).name;
					break;
				}
			}	
		}
		// Resetting loading when nothing qualifies lets the next trigger scan the visible rows
		// again.
		if (load != null) {
			loadCover(load, true);
		}
		else
			loading = false;
	}
	
	public DownloadSongListener downloadListener = new DownloadSongListener() {
		@Override
		public void onDownloadFinished(DownloadSongInfo info) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLog.info("PhoneAlbumListFragment", "outSide Media Change,So update Album");
					updateAlbumList(null);					
				}
			});
		}

		@Override
		public void onDownloadStart(DownloadSongInfo info) {
		}

		@Override
		public void onDownloadPaused(DownloadSongInfo info) {

		}

		@Override
		public void onDownloadError(DownloadSongInfo info) {

		}

		@Override
		public void onDownloadResumed(DownloadSongInfo info) {

		}
	};

	/**
	 * Turns cover results into uiHandler messages so item and adapter updates run on the handler's
	 * thread.
	 */
	public class CoverListener implements com.minelix.dms500.cover.CoverListener {

		@Override
		public void onCoverStart(CoverInfo response) {

		}

		@Override
		public void onCoverDownloaded(CoverInfo response) {
			AppLog.info("PhoneAlbumListFragment",
					String.format("onCoverDownloaded"));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = response;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void onCoverFailed(CoverInfo response) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = response;
			uiHandler.sendMessage(msg);			
		}

		@Override
		public void onAlbumRequested(AlbumInfo response) {

		}
	}

	public CoverListener coverListener = new CoverListener();

	/**
	 * The argument is not read. Without media read permission it returns right after clearing,
	 * leaving albums empty.
	 */
	public void updateAlbumList(List<String> list)
	{
		AppLog.info("PhoneAlbumListFragment", "updateAlbumListUi");

		albums.clear();
		if (!appContext.mHasPermissionReadMedia) {
			return;
		}
		/**专辑信息*/
		class AlbumGroup {
			String albumName;
			int trackCount;
			AlbumGroup(String n) {
				albumName = n;
				trackCount = 1;
			}
		}
		/**所有专辑的信息*/
		ArrayList<AlbumGroup> mAlbumGroups = new ArrayList<AlbumGroup>();
		Cursor alboms_cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (alboms_cursor != null && alboms_cursor.moveToFirst()) {
			do {
				//get track info
				String trackTitle = alboms_cursor.getString(alboms_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String albumName = alboms_cursor.getString(alboms_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String artistName = alboms_cursor.getString(alboms_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String data = alboms_cursor.getString(alboms_cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String dsp = alboms_cursor
						.getString(alboms_cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
				int duration = alboms_cursor.getInt(alboms_cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                
				//check if album group conation this album
				boolean album_containned = false;
				// Linear search per row; example: rows with albums A, B, A give groups A with 2
				// tracks and B with 1.
				for (AlbumGroup a : mAlbumGroups) {
					if (StringUtils.isEqual(albumName, a.albumName)) {
                        album_containned = true;
                        a.trackCount ++ ;
                        break; 
                    }
                }
				if (!album_containned) {
					mAlbumGroups.add(new AlbumGroup(albumName));
				}
				
            } while (alboms_cursor.moveToNext());
		}
		if (null != alboms_cursor) {
			alboms_cursor.close();
		}
		
		for (AlbumGroup a : mAlbumGroups) {
			AlbumItem3 item = null;
			// TextUtils.isEmpty treats null and empty alike, so both show under the no-album
			// label.
			if (TextUtils.isEmpty(a.albumName)) {
				String os = this.getResources().getString(R.string.noalbum);
				item = new AlbumItem3(os, null, 0, a.trackCount);
			} else {
				item = new AlbumItem3(a.albumName, null, 0, a.trackCount);
			}
			albums.add(item);
			// artistName keeps the raw album name (null or empty for the placeholder); the click
			// handler passes it as the album filter while name is the display label.
			item.artistName = a.albumName;
		}
		
		// Example: an existing no-album entry with 3 tracks and 2 unindexed files becomes 5;
		// without that entry a new one with 2 is added.
		ArrayList<String> unindexed = appContext.mMusicScanManager.findUnindexedFiles();
		if (unindexed.size() > 0) {
			AlbumItem3 noalbum = null;
			boolean album_exists = false;
			for (AlbumItem3 a : albums) {
				if (StringUtils.isEqual(this.getResources().getString(R.string.noalbum), a.name))
				{
					album_exists = true;
					noalbum = a;
					break;
				}
			}
			if (albums.size() > 0 && album_exists) {
				noalbum.songCount += unindexed.size();
			}
			else
				albums.add(new AlbumItem3(this.getResources().getString(R.string.noalbum),
					null, 0,  unindexed.size()));
		}
		if (albums.isEmpty())
		{
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (emptyView != null) {
				emptyView.setVisibility(View.INVISIBLE);
			}
			// The trailing item is added after sorting so it stays last; it is built from the
			// count of album entries, e.g. 12 albums give an item made with 12 and a list of 13.
			Collections.sort(albums, albumComparator);
			albums.add(new AlbumItem3(albums.size()));
		}
		// The first build creates and binds the adapter; later builds hand the refilled list to
		// setItems.
		if (this.adapter == null) {
			adapter = new AlbumAdapter(getActivity(), albums);
			adapter.setTextColor(R.color.yellow);
			adapter.setListener(adapterListener);
			adapter.setDefaultCover(getDefaultIcon());
			albumList.setAdapter(adapter);
		} else {
			adapter.setItems(albums);
		}
		// Posted rather than called directly so it runs after the current message, once the list
		// has had a chance to lay out its new rows.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					loadVisibleCovers();
				}
			}
		});		
	}
	
	
	/**
	 * Scan updates rebuild the list on the handler's thread.
	 */
	public MusicScanManager.ScanUpdateListener scanListener = new MusicScanManager.ScanUpdateListener() {

		@Override
		public void onUpdate() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateAlbumList(null);									
				}
			});
		}
	};

	
	public PhoneCoverListAdapter.ItemActionListener adapterListener = new PhoneCoverListAdapter.ItemActionListener() {
		@Override
		public void onEditClick(int position) {
		}
		@Override
		public void onPlayAllClick(int position)
		{
		}
		// The adapter reports a row drawn without a cover; this restarts the chain, and does
		// nothing while a request is in flight or the fragment is paused.
		@Override
		public void onCoverMissing(int position) {
			loadVisibleCovers();	
		}
	}; 
	@Override
	public String getFragmentName() {
		return "PhoneAlbumListFragment";
	}
	@Override
	public int getLayoutId() {
		return R.layout.fragment_phone_album_list;
	}
	/**
	 * Resets per-view state on each view creation; setupViews runs last because it reads
	 * appContext and fills albumList, which later calls need.
	 */
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		albums = new ArrayList<AlbumItem3>();
		dataLoaded = false;
		adapter = null;
		loading = false;
		coverManager = CoverManager.getInstance();
		context = (Context)getActivity();
		appContext.mDownloadSongManager.addListener(downloadListener);
		appContext.mMusicScanManager.addOnUpdateListener(scanListener);
        setupViews(view);
	}
	
	public PhoneAlbumListFragment() {
		
	}
	/**
	 * Builds only when no adapter exists yet, i.e. the list has not been built for this view.
	 */
	@Override
	public void onVisible() {
		AppLog.info("PhoneAlbumListFragment", getFragmentName()
				+ " onVisible ,mAlbumAdapter == null ?" + (adapter == null));
		if (adapter != null) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateAlbumList(null);
			}
		});
	}

	@Override
	public void setEmbedded(boolean embedded) {
		this.hidden = embedded;
	}
	
	@Override
	public void onDestroy() {
		AppLog.info("PhoneAlbumListFragment", "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Detaches the adapter and unregisters the listeners added in onViewCreated so no rebuild
	 * reaches a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		albumList.setAdapter(null);
		adapter = null;
		appContext.mDownloadSongManager.removeListener(downloadListener);
		appContext.mMusicScanManager.removeOnUpdateListener(scanListener);
		this.albums.clear();
	};
	
	@Override
	public void onPause() {
		AppLog.info("PhoneAlbumListFragment", "onPause");
		super.onPause();
		paused = true;
	}
	
	/**
	 * The first resume after view creation builds the list unless hidden; every resume clears
	 * paused and restarts cover loading that onPause had blocked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.info("PhoneAlbumListFragment", "onResume");
		if (!dataLoaded) {
			dataLoaded = true;
			if (!hidden)
			{
				updateAlbumList(null);
			}
			onFirstResume();
		}
		paused = false;
		loadVisibleCovers();
	}
	
    public void setupViews(View view) {
		emptyView = view.findViewById(R.id.no_item_page);
		AppInitializer.init();
		this.albumComparator = new AlbumComparator();
		SideBar sideBar = (SideBar) view.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) view.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				char cc = s.charAt(0);
				if (adapter == null) {
					return;
				}
				// The sidebar's letter maps to the first row of that section; -1 means none, and
				// +1 skips the pull-to-refresh header.
				int position = adapter.getPositionForSection(cc);
				if (position != -1) {
					albumList.setSelection(position + 1);
				}
			}
		});

		pullList = (PullToRefreshListView) view.findViewById(R.id.list_pullList);

		pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						CommonUtils.getDateTimeString());
				// Starts a rescan and rebuilds at once from the current media store; scanListener
				// rebuilds again when the scan reports. The refresh indicator is dismissed after
				// 700 ms whatever the scan's state.
				appContext.mMusicScanManager.rescanAll(null, scanListener);
				updateAlbumList(null);
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isViewDestroyed()) {
							return;
						}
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

		albumList = pullList.getRefreshableView();
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// ListView positions include the header row, so subtract 1 to index albums.
				position = position-1;
				AppLog.info("PhoneAlbumListFragment", "list_album position = " + position);
				adapter.onItemClick3(position);
				AlbumItem3 item =  albums.get(position);
				if (albumType == ALBUM_TYPE.ALBUM_TYPE_UNDER_ARTIST) {
				} else if (albumType == ALBUM_TYPE.ALBUM_TYPE_ALL) {
					PhoneTrackListFragment fragment = new PhoneTrackListFragment();
					// Opens the track list filtered by the raw album name, titled with the display
					// name.
					fragment.setAlbum(albums.get(position).artistName);
					fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM);
					fragment.setPlaylistName(albums.get(position).name);
					fragment.setTotalDuration(item.albumId);
					getMainController().pushFragment(fragment);	
				}
			}
		});

		albumList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				AppLog.info("PhoneAlbumListFragment", "list_album onItemSelected = " + pos);
				if (adapter != null) {
					adapter.onItemClick3(pos);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	/**
	 * Builds a cover request sized from the cover_image_size dimension; an invalid album goes
	 * straight to onCoverFailed, which becomes message 2 and marks the album local.
	 */
	public void loadCover(final String album, boolean immediate) {
		AlbumInfo ai;
		if (testMode) {
			// 测试模式
			ai = new AlbumInfo("A-Teens", AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY);
		}
		else
		{
			ai = new AlbumInfo(album, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY);
		}

		CoverInfo response = new CoverInfo(ai);
		response.setSize(getResources().getDimensionPixelSize(R.dimen.cover_image_size));
		response.setDownload(immediate);
		response.setListener(coverListener);
		coverListener.onAlbumRequested(ai);
		AppLog.info("PhoneAlbumListFragment", "album =" + ai);
		if (!ai.isValid()) {
			AppLog.info("PhoneAlbumListFragment", "album invalid");
			coverListener.onCoverFailed(response);
		} else {
			AppLog.info("PhoneAlbumListFragment", "album valid");
			coverManager.requestCover(response);
		}
	}

	public Drawable getDefaultIcon() {
		return getResources().getDrawable(R.drawable.icon_music);
	}

	/**
	 * formatCount appends the albums_unit string to the count, e.g. 12 gives "12" followed by that
	 * unit.
	 */
	public class AlbumAdapter extends PhoneCoverListAdapter {

		public AlbumAdapter(Context context, List<? extends AlbumItem3> items) {
			super(context, items);
		}

		@Override
		public String formatCount(int tc) {
			return tc + PhoneAlbumListFragment.this.getResources().getString(R.string.albums_unit);
		}

	}
	

}
