/*
 * Searches albums matching a keyword in three sources and shows them merged in one pull-to-refresh
 * list: the phone's MediaStore (source type 0), the player device over MPD (type 1) and the online
 * hifi catalogue (type 4). startSearch fires each loader, and each loader reports through
 * onSourceFinished, which posts updateAlbumListUi to rebuild displayItems by taking up to five
 * entries from each source in turn. The per-source index fields also serve as exhaustion flags,
 * where -1 means there is nothing more to show or fetch. Covers load one at a time: loadNextCover
 * asks CoverManager for the first visible item without a cover, and CoverCallback relays the
 * outcome through uiHandler, which stores the cover or marks the failure and then asks for the
 * next one.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;
import app.tracklist.AlbumItem;
import app.tracklist.TrackAdapter;
import com.minelix.dms500.cover.CoverListener;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.SearchResultItem;
import com.minelix.ams501.hifi.data.SearchResults;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllSearchResultAlbumsListFragment extends BaseSupportFragment {

	public PullToRefreshListView pullListView;
	public ListView listView;
	public String tag = AllSearchResultAlbumsListFragment.class.getSimpleName();
	public LinearLayout emptyLayout;
	//Cache
	public String keyWord;
	/**
	 * Set by setKeyWord and cleared by onVisible, so a new keyword is searched the next time the
	 * fragment becomes visible.
	 */
	public boolean needsSearch = true;
	/**
	 * True while one cover request is in flight; loadNextCover refuses to start another until the
	 * handler or the no-candidate path clears it.
	 */
	public boolean coverLoading;
	/**
	 * Keeps startSearch from overlapping itself; only onSourceFinished clears it, once all three
	 * done flags are true.
	 */
	public boolean searching;
	/**
	 * Lets updateAlbumListUi set the end-of-list label on the first rebuild only.
	 */
	public boolean firstUiUpdate = true;
	/**
	 * Merged list handed to the adapter; rebuilt from scratch in updateAlbumListUi each time a
	 * source finishes.
	 */
	public List<AlbumItem> displayItems;
	public TrackAdapter adapter;
	public CoverManager coverManager;
	
	//Phone Album
	public int phoneAlbumIndex;
	/**
	 * phoneAlbumIndex is the read position in this list during a rebuild, or -1 once the list is
	 * empty or fully shown; loadPhoneAlbums skips its query while it is -1.
	 */
	public List<AlbumItem> phoneItems;
		
	//Device Album
	public int deviceAlbumIndex; // from devuce by mpd
	/**
	 * deviceAlbumIndex follows the same rule for this list, and loadDeviceAlbums skips its request
	 * while it is -1.
	 */
	public List<AlbumItem> deviceItems;
	
	//Hifi Album
	public List<SearchResultItem> hifiItems;
	/**
	 * Read position in hifiItems, or -1 when hifi has nothing further; unlike the other two, a
	 * rebuild can leave it at hifiItems.size() when more pages exist, and that lets the next
	 * startSearch fetch them.
	 */
	public int hifiIndex;
	/**
	 * Zero-based page of ten results to fetch next from the hifi service.
	 */
	public int hifiPage;
	/**
	 * True while the service reports more matches than the pages fetched so far.
	 */
	public boolean hifiHasMore = false;
	
	/**
	 * Set per source by onSourceFinished; the refresh indicator is released only when all three
	 * are true.
	 */
	public boolean phoneDone = false;
	public boolean deviceDone = false;
	public boolean hifiDone = false;
	
	@Override
	public String getFragmentName() {
		return "AllSearchResultAlbumsListFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_allsearch_album_list;
	}
	
	/**
	 * Resets search and paging state and allocates fresh lists each time the view is built, then
	 * wires the list views; the adapter is created lazily on the first rebuild.
	 */
	@Override
	public void onViewCreated(View mRoot) {
		super.onViewCreated(mRoot);
		
		hifiPage = 0;
		hifiHasMore = false;
		searching = false;
		needsSearch = true;
		coverLoading = false;
		
		phoneAlbumIndex = 0;
		deviceAlbumIndex = 0;
		hifiIndex = 0;
		
		displayItems = new ArrayList<AlbumItem>();
		deviceItems = new ArrayList<AlbumItem>();
		phoneItems = new ArrayList<AlbumItem>();
		hifiItems = new ArrayList<SearchResultItem>();
		adapter = null;
		
		new ToastHelper(getActivity(), uiHandler);
		coverManager = CoverManager.getInstance();
		emptyLayout = (LinearLayout)mRoot.findViewById(R.id.no_result_page);
		initViews(mRoot);
	}
	
	/**
	 * Runs a pending search on becoming visible, adjusts the surrounding bars when the fragment is
	 * not embedded, and resumes the cover loading that loadNextCover refused while the fragment
	 * was hidden.
	 */
	@Override
	public void onVisible() {
		super.onVisible();
		if(needsSearch){
			needsSearch = false;
			startSearch();
		}
		if (!isEmbedded()) {
			if (getTitleBarFragment() != null) {
				getTitleBarFragment().setParentVisible(false);
			}
			
			if (getBottomBarFragment() != null) {
				getBottomBarFragment().setBottomBarVisible(true);
			}
		}
		loadNextCover();
	}
	
	/**
	 * Detaching and nulling the adapter makes the next updateAlbumListUi build a new one for the
	 * new view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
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
		checkVisibility();
	}
	
	public void initViews(View rootView) {
		//PullToRefreshList Init
		pullListView = (PullToRefreshListView) rootView.findViewById(R.id.list_pullList);
		// Only pulling from the bottom is enabled; reaching the last item asks for more results.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// When both the phone and hifi sources are exhausted only the end label is shown;
				// otherwise another search round runs, in which exhausted sources skip their
				// loaders.
				if(getPhoneIndex(AllSearchResultAlbumsListFragment.this) == -1
						&& getHifiIndex(AllSearchResultAlbumsListFragment.this) == -1){
					setListLabel(getActivity().getString(R.string.no_more_content));
				}else{
					startSearch();
				}
			 }
		});
		
		listView = pullListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions run one ahead of displayItems, so position 1 maps to item 0;
				// loadNextCover applies the same shift.
				int index = position - 1;
				AppLog.debug(tag, "list_album position = " + index);
				if(index >= 0 && index < displayItems.size()){
					final AlbumItem item = displayItems.get(index);
					BaseSupportFragment fragment;
					// The source type picks the track list page: device albums by name, phone
					// albums by name, hifi albums by content id; any other type ignores the tap.
					switch (item.sourceType) {
					case 1:
						String albumName = item.name;
						// The placeholder no-album label is turned back into an empty album name
						// before the device track list uses it.
						if(StringUtils.isEqual(albumName, getResources().getString(R.string.noalbum))){
							albumName = "";
						}
						DeviceTrackListFragment tDeviceTrackListFragment = new DeviceTrackListFragment();
						fragment = tDeviceTrackListFragment;
						tDeviceTrackListFragment.setAlbum(albumName);
						tDeviceTrackListFragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM);
						tDeviceTrackListFragment.setSubPage(true);
						tDeviceTrackListFragment.setInitialTitle(albumName);
						break;
					case 0:
						PhoneTrackListFragment tPhoneTrackListFragment = new PhoneTrackListFragment();
						fragment = tPhoneTrackListFragment;
						tPhoneTrackListFragment.setAlbum(item.name);
						tPhoneTrackListFragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM);
						tPhoneTrackListFragment.setTotalDuration(item.id);
						tPhoneTrackListFragment.setHasSubTitle(true);
						tPhoneTrackListFragment.setTitle(item.name);
						break;
					case 4:
						HifiTrackListFragment tHifiTrackListFragment = new HifiTrackListFragment();
						fragment = tHifiTrackListFragment;
						tHifiTrackListFragment.setTrackType(HifiTrackListFragment.TRACK_TYPE.TRACK_TYPE_UnderAlbum);
						AppLog.debug(tag, "albumId = " + item.id);
						tHifiTrackListFragment.setTitle(item.name);
						tHifiTrackListFragment.setShowTitleBar(true);
						tHifiTrackListFragment.setSourceName(item.name);
						tHifiTrackListFragment.setAlbumId(item.id);
						break;
					default:
						return;
					}
					getMainController().pushFragment(fragment);
				}		
			};
		});
	}
 
	/**
	 * Puts the same text in every loading state and removes the loading image, so the bottom pull
	 * view acts as a static end-of-list notice.
	 */
	public final void setListLabel(String label){
		pullListView.getLoadingLayoutProxy().setPullLabel(label);
		pullListView.getLoadingLayoutProxy().setRefreshingLabel(label);
		pullListView.getLoadingLayoutProxy().setReleaseLabel(label);
		pullListView.getLoadingLayoutProxy().setLoadingDrawable(null);
		pullListView.setShowViewWhileRefreshing(false);
	}
	
	/**
	 * Only cover misses matter here: when the adapter reports one, the sequential cover loader
	 * restarts.
	 */
	public TrackAdapter.ActionListener adapterListener = new TrackAdapter.ActionListener() {
		
		@Override
		public void onPlayAllClick(int index) {
			
		}
		
		@Override
		public void onEditClick(int index) {
			
		}

		@Override
		public void onCoverMissing(int index) {
			loadNextCover();
		}
	};
	
	/**
	 * Receives cover outcomes from CoverCallback, with what 1 carrying a downloaded cover and what
	 * 2 a failure; messages that arrive after the view is destroyed are dropped.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(viewDestroyed){
				return;
			}
			switch (msg.what) {
			case 1:
				CoverInfo coverInfo = (CoverInfo) msg.obj;
				// Only the first bitmap of the result is used; coverLoading is cleared before the
				// null check so a later loadNextCover can still start even if this result is
				// discarded.
				Bitmap cover = coverInfo.getBitmaps()[0];
				coverLoading = false;
				if(cover == null || getActivity() == null){
					return;
				}
				// Local items match on album name and hifi items on image URL, because those are
				// the keys given to loadAlbumCover and loadAlbumPathCover; every matching row gets
				// the cover.
				for (AlbumItem item: displayItems) {
					if (item.sourceType == 1 || item.sourceType == 0) {
						if(coverInfo.getAlbum().equals(item.name)){
							Drawable drawable = new BitmapDrawable((getActivity().getResources()), cover);
							item.setCover(drawable);
							adapter.notifyDataSetChanged();
						}
					} else {
						if(coverInfo.getPath().equals(item.imageUrl)){
							Drawable drawable = new BitmapDrawable((getActivity().getResources()), cover);
							item.setCover(drawable);
							adapter.notifyDataSetChanged();
						}
					}
				}
				if(getActivity() == null){
					return;
				}
				loadNextCover();
			
				break;
			case 2:
				coverLoading = false;
		        CoverInfo task = (CoverInfo) msg.obj;
		        // Marking coverFailed keeps loadNextCover from picking the same item again, which
		        // would otherwise repeat the failing request endlessly.
		        for(AlbumItem item : displayItems){
		        	if (item.sourceType == 1 || item.sourceType == 0) {
		        		if(task.getAlbum().equals(item.name)){
		        			item.coverFailed = true;
		        			
		        		}
		        	} else {
		        		if(task.getPath().equals(item.imageUrl)){
		        			item.coverFailed = true;
		        			
		        		}
					}
		        }
		        loadNextCover();
		        
				break;
			}
			
		}
	};
	
	public CoverCallback coverCallback = new CoverCallback();
	/**
	 * Turns CoverManager results into uiHandler messages, so displayItems and the adapter are
	 * touched only on the handler's thread.
	 */
	public class CoverCallback implements CoverListener{

		@Override
		public void onCoverStart(CoverInfo task) {}
		@Override
		public void onAlbumRequested(AlbumInfo albumInfo) {}

		@Override
		public void onCoverDownloaded(CoverInfo task) {
			AppLog.debug(tag, String.format("onCoverDownloaded"));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = task;
	        uiHandler.sendMessage(msg);
			
		}

		@Override
		public void onCoverFailed(CoverInfo task) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = task;
	        uiHandler.sendMessage(msg);
			
		}
	}
	
	/**
	 * Builds a cover task keyed by album name, sized to collect_image_size and allowed to download
	 * when isOnline; if AlbumInfo reports the album invalid, the task fails at once through the
	 * same callback, so the handler still clears coverLoading and moves on.
	 */
	public void loadAlbumCover(String albumName, boolean isOnline) {
		AlbumInfo album = new AlbumInfo(albumName, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY);
		CoverInfo task = new CoverInfo(album);
		task.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
		task.setDownload(isOnline);
		task.setListener(coverCallback);
		coverCallback.onAlbumRequested(album);
		AppLog.debug(tag, "album =" + album);
		if(album.isValid()){
			AppLog.debug(tag, "album valid");
			coverManager.requestCover(task);
		}else{
			AppLog.debug(tag, "album invalid");
			coverCallback.onCoverFailed(task);
		}
	}
	
	/**
	 * Same as loadAlbumCover but keyed by path; loadNextCover passes a hifi item's image URL here,
	 * and the handler later matches it against imageUrl.
	 */
	public void loadAlbumPathCover(String albumName, boolean isOnline) {
		AlbumInfo album = new AlbumInfo(albumName, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
		CoverInfo task = new CoverInfo(album);
		task.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
		task.setDownload(isOnline);
		task.setListener(coverCallback);
		coverCallback.onAlbumRequested(album);
		AppLog.debug(tag, "album =" + album);
		if(album.isValid()){
			AppLog.debug(tag, "album valid");
			coverManager.requestCover(task);
		}else{
			AppLog.debug(tag, "album invalid");
			coverCallback.onCoverFailed(task);
		}
	}
	
	public Drawable getDefaultDrawable() {
		return getResources().getDrawable(R.drawable.icon_music);
	}
	
	public class AlbumListAdapter extends TrackAdapter{
		
		public AlbumListAdapter(Context context, List<? extends AlbumItem> items) {
			super(context, items);
		}
		
		/**
		 * Returns an empty label for every row.
		 */
		@Override
		public String formatLabel(int index) {
			return "";
		}
	}
	
	/**
	 * Called once per source per search round with type 0, 1 or 4; other values only trigger a
	 * rebuild. The list is rebuilt after each source rather than after all of them, so results
	 * appear as soon as any source answers, while the refresh indicator and the searching flag are
	 * released only when the last source reports.
	 */
	public void onSourceFinished(int type){
		switch (type) {
		case 0:
			phoneDone = true;
			break;
		case 1:
			deviceDone = true;
			break;
		case 4:
			hifiDone = true;
			break;
		default:
			break;
		}
		
		if(phoneDone && deviceDone && hifiDone){
			searching = false;
			pullListView.onRefreshComplete();
			if(isViewDestroyed()){
				return;
			}
		}
		if(!isViewDestroyed()){
			// Posting runs the rebuild on the handler's thread, whichever thread the reporting
			// source called from.
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					updateAlbumListUi();
				}
			});
		}
	};
	
	/**
	 * Static accessors that let the anonymous callbacks read and write this fragment's fields.
	 */
	public static String getTag(AllSearchResultAlbumsListFragment fragment) {
		return fragment.tag;
	}

	public static Handler getUiHandler(AllSearchResultAlbumsListFragment fragment) {
		return fragment.uiHandler;
	}

	/**
	 * Returns the value just stored.
	 */
	public static int setDeviceIndex(AllSearchResultAlbumsListFragment fragment, int index) {
		return fragment.deviceAlbumIndex = index;
	}

	public static int getHifiPage(AllSearchResultAlbumsListFragment fragment) {
		return fragment.hifiPage;
	}

	/**
	 * Post-increment, so it returns the page before it is advanced: 0 on the first call, leaving
	 * hifiPage at 1.
	 */
	public static int incrementHifiPage(AllSearchResultAlbumsListFragment fragment) {
		return fragment.hifiPage++;
	}

	public static PullToRefreshListView getPullListView(AllSearchResultAlbumsListFragment fragment) {
		return fragment.pullListView;
	}

	public static int getPhoneIndex(AllSearchResultAlbumsListFragment fragment) {
		return fragment.phoneAlbumIndex;
	}

	public static int getHifiIndex(AllSearchResultAlbumsListFragment fragment) {
		return fragment.hifiIndex;
	}

	public static int setHifiIndex(AllSearchResultAlbumsListFragment fragment, int index) {
		return fragment.hifiIndex = index;
	}

	public static void setListLabel(AllSearchResultAlbumsListFragment fragment, String label) {
		fragment.setListLabel(label);
	}
	
	/**
	 * Asks the device over MPD for songs whose album matches keyWord and collapses them into one
	 * AlbumItem per distinct album name, keeping the artist of the first song seen for it. Empty
	 * names become the localized no-artist and no-album labels, and an empty answer or an error
	 * marks the device source exhausted before it reports finished.
	 */
	public void loadDeviceAlbums() {
		if(deviceAlbumIndex == -1){
			return;
		}
		
		// Cleared before the request so a repeated search does not accumulate duplicates.
		deviceItems.clear();
		AppLog.debug(tag, "get Artist from device");
		HashMap<String, Object> option = new HashMap<String, Object>();
		option.put("KEY_WORD", keyWord);
		option.put("TYPE", "Album");
	    MpdCommonRequest.search(option, new ResponseCallback<SongList>() {
	    	@Override
	    	public void onSuccess(SongList t) {
	    		AppLog.debug(tag, "Search success ,get " + t.list.size() + " songs");
	    		if(isViewDestroyed()){
	    			return;
	    		}
	    		ArrayList<Song> songlList = t.list;
	    		String noArtist = getResources().getString(R.string.noartist);
	    		String noAblum = getResources().getString(R.string.noalbum);
	    		for(Song song : songlList){
	    			String artistName = song.artist;
	    			String albumName = song.album;
	    			if (TextUtils.isEmpty(artistName)) {
	    				artistName = noArtist;
					}
	    			if (TextUtils.isEmpty(albumName)) {
	    				albumName = noAblum;
					}  
	    			boolean contains = false;
	    			// Linear-scan dedupe: songs by artists A, B and C on albums X, X and Y yield
	    			// albums X and Y, with X attributed to A.
	    			for (AlbumItem item : deviceItems) {
	    				if (StringUtils.isEqual(item.getName(), albumName)) {
							contains = true;
							break;
						} 
					}
	    			if (!contains) {
	        			deviceItems.add(new AlbumItem(albumName, null, -1, artistName, null, null, -1,
	    						null, R.drawable.icon_sb, 1));
					}
				}
	    		if(songlList.size() == 0){
	    			setDeviceIndex(AllSearchResultAlbumsListFragment.this, -1);
	    		}
	    		onSourceFinished(1);
	    	}
	    	
	    	@Override
	    	public void onError(int errorCode, String message) {
	    		AppLog.debug(tag, "can't get artistlist,"
	    				+ "errorCode=" + errorCode + ",message=" + message);
	    		if(isViewDestroyed()){
	    			return;
	    		}
	    		setDeviceIndex(AllSearchResultAlbumsListFragment.this, -1);
	    		onSourceFinished(1);
	    	}
		});
	}
	
	/**
	 * Fetches one page of ten hifi album results and appends it to hifiItems; without a logged-in
	 * account the source reports finished at once but keeps its index, so the next search tries it
	 * again.
	 */
	public void loadHifiAlbums() {
		if(hifiIndex == -1){
			return;
		}
		if(!appContext.mHifiAccountState.isLoggedIn()){
			onSourceFinished(4);
			return;
		}
		AppLog.debug(tag, "getHifiAlbums ,mKeyWord = " + keyWord);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("searchtype", 1);
		// Page 2, for example, asks for items starting at 20.
		params.put("startitem", hifiPage*10);
		params.put("maxitem", 10);
		
		HashMap<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put("key", keyWord);
		
		HifiApi.searchProducts(params, keyMap, new ResultCallback<SearchResults>() {

			@Override
			public void onError(int errorCode, String message) {
				AppLog.debug(tag, "errorCode=" + errorCode + ",message=" + message);
				if(isViewDestroyed()){
					return;
				}
				getPullListView(AllSearchResultAlbumsListFragment.this).onRefreshComplete();
				// A failed request marks hifi exhausted for this keyword.
				setHifiIndex(AllSearchResultAlbumsListFragment.this, -1);
				onSourceFinished(4);
			}

			@Override
			public void onSuccess(SearchResults result) {
				if(isViewDestroyed()){
					return;
				}
				hifiItems.addAll(result.getList());
				// Counts the items fetched so far: on page 1 with 10 returned and a total of 25,
				// 20 < 25 keeps hifiHasMore true; a page 2 returning 5 gives 25, which ends
				// paging.
				int total = getHifiPage(AllSearchResultAlbumsListFragment.this)*10+result.getList().size();
				hifiHasMore = total < result.getTotal();
				getPullListView(AllSearchResultAlbumsListFragment.this).onRefreshComplete();
				// The page is advanced before the rebuild so the next call requests the following
				// page.
				incrementHifiPage(AllSearchResultAlbumsListFragment.this);
				// An empty page marks the source exhausted.
				if(result.getList().size() == 0){
					setHifiIndex(AllSearchResultAlbumsListFragment.this, -1);
				}
				onSourceFinished(4);
				AppLog.debug(tag, "get Hifi result success,"
						+ "mCurrentHifiIndex =  " + getHifiIndex(AllSearchResultAlbumsListFragment.this));
			}
				
		});
	}
	
	/**
	 * Queries MediaStore albums whose name contains keyWord, synchronously on the calling thread,
	 * and reports finished before returning; empty album or artist names get the localized
	 * placeholders.
	 */
	public void loadPhoneAlbums() {
		if(phoneAlbumIndex == -1){
			return;
		}
		String where = "album like ?";
		List<String> selectValues = new ArrayList<String>();
		// The keyword goes in as a bound argument wrapped in % so it matches anywhere in the name,
		// e.g. rock becomes %rock%.
		selectValues.add("%" + keyWord + "%");
		String[] prjs = null;
		String[] selectValuesArrays = selectValues.toArray(new String[1]);
		phoneItems.clear();
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, prjs, where,
				selectValuesArrays, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long albumId = cursor.getLong(cursor
							.getColumnIndexOrThrow(BaseColumns._ID));
					String artist = cursor.getString(cursor
							.getColumnIndexOrThrow(Albums.ARTIST));
					String album = cursor.getString(cursor
							.getColumnIndexOrThrow(Albums.ALBUM));
					if (TextUtils.isEmpty(album)) {
						album = getResources().getString(R.string.noalbum);
					}
					if (TextUtils.isEmpty(artist)) {
						artist = getResources().getString(R.string.noartist);
					}
					phoneItems.add(new AlbumItem(album, null, albumId,
							artist, null, null, -1, null,
							R.drawable.icon_bd, 0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		// Files the scanner has not indexed have no album entry, so they are offered as one extra
		// no-album row with id 0, but only when the localized no-album label itself contains the
		// keyword.
		List<String> searchList = appContext.mMusicScanManager.findUnindexedFiles();
		String album = getResources().getString(R.string.noalbum);
		if (searchList.size() > 0 && album.contains(keyWord)) {
			phoneItems.add(new AlbumItem(album, null, 0, getResources()
					.getString(R.string.noartist), null, null, -1, null,
					R.drawable.icon_bd, 0));
		}
		
		if(phoneItems.size() == 0){
			phoneAlbumIndex = -1;
		}
		onSourceFinished(0);
	}
	
	/**
	 * Starts one search round over all sources; a null keyword or a round already running makes it
	 * a no-op.
	 */
	public void startSearch() {
		if(keyWord == null){
			return;
		}
		//just search once at the same time.
		if(searching){
			return;
		}
		searching = true;
		// Done flags are reset only for sources that are not exhausted; an exhausted source keeps
		// its true flag from the earlier round and its loader returns at once, so the all-done
		// check in onSourceFinished can still be met.
		if(phoneAlbumIndex != -1){
			phoneDone = false;
		}
		if(deviceAlbumIndex != -1){
			deviceDone = false;
		}
		if(hifiIndex != -1){
			hifiDone = false;
		}
		// All indices at zero means a fresh keyword, so earlier results are dropped; a follow-up
		// round keeps them until the rebuild.
		if(hifiIndex == 0 && deviceAlbumIndex == 0 && phoneAlbumIndex == 0){
			displayItems.clear();
		}
		// In off-car mode the device is not queried and counts as already done.
		if(appContext.mInOffCarMode){
			deviceDone = true;
		}else{
			loadDeviceAlbums();
		}
		loadPhoneAlbums();
		// Without internet, or when autoStart is off, hifi reports finished straight away so the
		// round can complete.
		if (!appContext.mIsNoInternet) {
			if (GlobalConfig.autoStart) {
				loadHifiAlbums();
			} else {
				onSourceFinished(4);
			}
		}else {
			AppLog.debug(tag, "In No Internet Mode,So Not to search xm and ximalay");	
			onSourceFinished(4);
		}
	}

	/**
	 * Resets paging for a new keyword and flags a search for the next onVisible; cached results
	 * are cleared only when needsSearch was false, that is, after a search has already been
	 * started.
	 */
	public void setKeyWord(String keyWord) {
		AppLog.debug(tag, "setKeyWord = " + keyWord);
		this.keyWord = keyWord;
		phoneAlbumIndex = 0;
		hifiIndex = 0;
		deviceAlbumIndex = 0;
		hifiPage = 0;
		hifiHasMore = false;
		if(!needsSearch){
			hifiItems.clear();
			deviceItems.clear();
			phoneItems.clear();
			needsSearch = true;
		}	
	}
	
	/**
	 * Requests at most one cover at a time, and only while the fragment is visible. When nothing
	 * qualifies it clears coverLoading; otherwise the handler clears it when the result arrives
	 * and calls back here, so covers load one after another.
	 */
	public void loadNextCover() {
		if(coverLoading){
			return;
		}
		if(!isFragmentVisible()){
			return;
		}
		coverLoading = true;
		
		String albumToLoad = null;
		String artistToLoad = null;
		if(listView != null){
	    	// Visible positions are shifted by one to index displayItems; out-of-range values such
	    	// as -1 are skipped in the loop.
	    	int first = listView.getFirstVisiblePosition()-1; 
	    	int last = listView.getLastVisiblePosition()-1;
        	for(int i=first, len=last; i<=len; i++){
        		if(i < 0 || i >= displayItems.size()){
        			continue;
        		}
        		if(displayItems.get(i).sourceType == 4 && displayItems.get(i).getCover() == null 
        				&& displayItems.get(i).imageUrl!= null  && !displayItems.get(i).coverFailed ){
        			artistToLoad = displayItems.get(i).imageUrl;
        			break;
        		}
        		// Phone and device rows qualify only with a real album name, so rows under the
        		// no-album placeholder are never requested; hifi rows above need an image URL
        		// instead.
        		if((displayItems.get(i).sourceType == 1 || displayItems.get(i).sourceType == 0)
        				&& displayItems.get(i).getCover() == null 
        				&& displayItems.get(i).name!= null && !StringUtils.isEqual(displayItems.get(i).name,
        						getResources().getString(R.string.noalbum))&& !displayItems.get(i).coverFailed ){
        			albumToLoad = displayItems.get(i).name;
        			break;
        		}
        	}
		}
  
		// At most one of the two is set, since the scan stops at the first qualifying row.
		if(artistToLoad != null){
			loadAlbumPathCover(artistToLoad, true);
		}else if(albumToLoad != null){
			loadAlbumCover(albumToLoad, true);
		}else{
			coverLoading = false;
		}
	}
	
	/**
	 * Rebuilds displayItems from all cached results, round-robin in blocks of five: phone, device,
	 * then hifi, repeating until each source is used up. With 7 phone, 3 device and 12 hifi items
	 * the order is phone 1-5, device 1-3, hifi 1-5, phone 6-7, hifi 6-10, then hifi 11-12.
	 */
	public void updateAlbumListUi(){
		AppLog.debug(tag, "updateAlbumListUi,mPhoneAlbumIndex = " + phoneAlbumIndex + "mDeviceAlubumIndex= " + deviceAlbumIndex);
		AppLog.debug(tag, "mPhoneAlbumsize= " + phoneItems.size() + " mdeviceAlbumSize =" + deviceItems.size());
		// Indices restart on each rebuild and empty sources start at -1; the loop sets each to -1
		// as its source runs out.
		phoneAlbumIndex = 0;
		deviceAlbumIndex = 0;
		hifiIndex = 0;
		
		if(phoneItems.size() <= 0) phoneAlbumIndex = -1;
		
		if(deviceAlbumIndex >= deviceItems.size()) deviceAlbumIndex = -1;
		
		if(hifiIndex >=  hifiItems.size()) hifiIndex = -1;

		displayItems.clear();
		boolean done = false;
		while (!done) {
			// When every index is -1 the flag is set, but the body still runs once, adding
			// nothing, before the loop exits.
			if(phoneAlbumIndex == -1 && deviceAlbumIndex == -1 && hifiIndex==-1){
				done = true;
			};
			if(phoneAlbumIndex >= 0){
				for (int i = 0; i < 5; i++) {// Each turn get 5
				displayItems.add(phoneItems.get(phoneAlbumIndex));
				phoneAlbumIndex ++;
				if (phoneAlbumIndex == phoneItems.size()){// 取完了
					phoneAlbumIndex = -1;// 标记取完
					break;
				}
				}
			}
			if(deviceAlbumIndex >= 0){
				for (int i = 0; i < 5; i++) {
				displayItems.add(deviceItems.get(deviceAlbumIndex));
				deviceAlbumIndex ++;
				if (deviceAlbumIndex == deviceItems.size()){
					deviceAlbumIndex = -1;
					break;
				}
				}
			}		
			if(hifiIndex >= 0){
				for (int i = 0; i < 5; i++) {
				SearchResultItem resultItem = hifiItems.get(hifiIndex);
				String name = resultItem.getName();
				//24bit DTS filter 
				boolean bDelete = false;
				// Hifi entries whose names contain DTS or 24bit/24Bit are left out, but the index
				// still advances past them.
				if(name != null && name.matches(".*(DTS).*")){
					bDelete = true;
				}
				
				if(name != null && name.matches(".*(24[bB]it).*")){
					bDelete = true;
				}
				if(!bDelete){
					AlbumItem hifiItem = new AlbumItem(resultItem.getName(), null,
							resultItem.getContentid(), resultItem.getArtistname(), 
							0, null, -1, MusicUrls.appendSuffix150(resultItem.getImgurl()),	R.drawable.icon_hifi, 4);
					displayItems.add(hifiItem);
				}
				
				hifiIndex ++;
				// When hifi runs out but more pages exist, the whole rebuild stops here and
				// hifiIndex stays at hifiItems.size() rather than -1; onLastItemVisible then
				// treats hifi as not exhausted and starts the round that fetches the next page,
				// and phone or device rows not yet placed wait for that later rebuild.
				if (hifiIndex == hifiItems.size()) {
					if(hifiHasMore){
						done = true;
						break;
					}
					hifiIndex = -1;
					break;
				}
				}
			}

			
		}
        
		if(displayItems.isEmpty()){
			emptyLayout.setVisibility(View.VISIBLE);
			TextView tv = (TextView)emptyLayout.findViewById(R.id.no_result_tv);
			tv.setText(getActivity().getString(R.string.no_album_found));
		}else{
			emptyLayout.setVisibility(View.INVISIBLE);
		}
		//ListView
		if(adapter == null){
			// Created on the first rebuild after each view creation, then reused with the new
			// list.
			adapter = new AlbumListAdapter(getActivity(), displayItems);
			adapter.setTintColor(R.color.yellow);
			adapter.setItemListener(adapterListener);
			adapter.setPlaceholderDrawable(getDefaultDrawable());
			listView.setAdapter(adapter);
		}else{
			adapter.setItems(displayItems);
		}	
		if(firstUiUpdate){
			firstUiUpdate = false;
			// The end-of-list label is set only on the first rebuild; later rebuilds rely on
			// onLastItemVisible to show it.
			if(phoneAlbumIndex == -1 && hifiIndex == -1){
				setListLabel(getActivity().getString(R.string.no_more_content));
			}
		}
		// Cover loading resumes once the adapter has the new rows, posted so it runs after this
		// rebuild returns.
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				loadNextCover();
			}
		});
	}
}
