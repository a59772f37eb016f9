/*
 * Searches three sources for the keyword in mKeyWord and merges the results into one scrollable
 * list: local audio from MediaStore plus unindexed files, the player device through
 * MpdCommonRequest, and a paged Hifi catalogue when the user is logged in and online. setKeyWord
 * resets the per-source cursors, and loadNextPage then starts every loader that is not yet
 * exhausted. Each loader reports through onLoadDone, which posts updateTrackList to rebuild mItems
 * with up to five items from each source in turn. Hifi items without a cached play url are queued
 * in mPendingUrlFetches and resolved one at a time by loadPlayUrls. Taps either queue playback
 * after a short guarded delay or, in off-car mode, open an audition dialog.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;
import app.hifi.api.TripleHolder;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;
import com.minelix.ams501.PhoneTrackInfo;
import app.tracklist.SearchItem;
import app.tracklist.SearchListAdapter;
import app.tracklist.TrackListItem;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.hifi.data.SearchResultItem;
import com.minelix.ams501.hifi.data.SearchResults;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DownloadRequest;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MediaUrl;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.TimeUtils;
import com.minelix.library.util.ValueRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AllSearchResultTracksListFragment extends BaseSupportFragment
{
    /**
     * Tag passed to every AppLog.debug call in this fragment.
     */
    public String mLogTag = "AllSearchResultTracksListFragment";
    /**
     * The three done flags are set by onLoadDone, and a search counts as finished only when all of
     * them are true; loadNextPage resets only the flags of sources whose index is not -1.
     */
    public boolean mPhoneTrackLoadDone = false;
    public boolean mDeviceTrackLoadDone = false;
    public boolean mHifiTrackLoadDone = false;
    /**
     * Created on the thread that constructs the fragment; onLoadDone posts updateTrackList through
     * it so list rebuilds run on that thread's looper.
     */
    public Handler mHandler = new Handler();
    
    // related to pull list
    public PullToRefreshListView mPullListView;
    public ListView mListView;
    /**
     * True until the first onVisible call, which triggers the first load; setKeyWord also uses it
     * to skip clearing lists that onViewCreated has not created yet.
     */
    public boolean mFirstLoad = true;
    /**
     * Guards loadNextPage against overlapping searches; it is set there and cleared in onLoadDone
     * once all three sources report done.
     */
    public boolean mSearching;

    /**
     * Non-null only while an edit dialog is showing; the dismiss listener resets it, and
     * showEditDialog does nothing while it is set.
     */
    public EditNetworkDialog mEditDialog;
    public FavoriteManager mFavoriteManager; 
    public DownloadSongManager mDownloadSongManager;
    
    /**
     * Per-source read cursors used while updateTrackList interleaves results; -1 marks a source as
     * exhausted, and loadNextPage treats all three at 0 as the start of a new search.
     */
    public int mPhoneTrackIndex;
    public int mDeviceTrackIndex;
    public int mHifiTrackIndex;
    /**
     * The list shown by the adapter; index 0 is always a blank SearchItem used as the top divider
     * while any result is listed.
     */
    public List<SearchItem> mItems;
    /**
     * Hifi results that passed the detail lookup in checkHifiPrice; unlike the phone and device
     * lists it accumulates across pages until setKeyWord clears it.
     */
    public List<OemSearchResultItem> mHifiTracks;
    public List<PhoneTrackInfo> mPhoneTracks;
    public List<Song> mDeviceTracks;
    public boolean mFirstUpdate = true;
    public String mKeyWord;
    /**
     * Number of Hifi pages fetched so far; each request starts at mPageIndex * 10.
     */
    public int mPageIndex;
	/**
	 * True when the last Hifi page reported more items in total than have been fetched so far.
	 */
	public boolean mHasMoreHifi = false;
	public SearchListAdapter mAdapter;
	public LinearLayout mNoResultLayout;
	/**
	 * Item the open edit dialog acts on; set in showEditDialog and read by the dialog's download
	 * and favorite callbacks.
	 */
	public SearchItem mCurrentItem;
	
	/**
	 * One queued play-url lookup: url stays null while pending, becomes "" when the lookup failed
	 * and holds the url once resolved, which is what checkPlayUrl tells apart.
	 */
	public class PendingUrlFetch
	{
		public long songId;
		public String url;
		public int sourceType;
		public PendingUrlFetch (long songId, int sourceType)
		{
			this.songId = songId;
			this.sourceType = sourceType;
		}
	}
	
	/**
	 * Lookups queued by updateTrackList and worked through in order by loadPlayUrls; loadNextPage
	 * clears it at the start of a new search.
	 */
	public List<PendingUrlFetch> mPendingUrlFetches = new ArrayList<PendingUrlFetch>();
	/**
	 * Keeps loadPlayUrls to one lookup in flight; it is cleared before each recursive call so the
	 * next pending entry can start.
	 */
	public boolean mLoadingPlayUrls;
	public PendingUrlFetch mCurrentFetchSong;

	public AllSearchResultTracksListFragment()
	{
		new ReentrantLock();
	}
	
	/**
	 * Name string this fragment reports through getFragmentName.
	 */
	@Override
	public String getFragmentName()
	{
		return "AllSearchResultTrackListFragment";
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_allsearch_track_list;
	}

	/**
	 * Resets all search state for a fresh view and registers the favorite and download listeners,
	 * which onDestroyView removes again.
	 */
	@Override
	public void onViewCreated(View view)
	{
		super.onViewCreated(view);
		
		mSearching = false;
		mFirstLoad = true;
		mPageIndex = 0;
		
		mPhoneTrackIndex = 0;
		mDeviceTrackIndex = 0;
		mHifiTrackIndex = 0;
		mItems = new ArrayList<SearchItem>();
		mHifiTracks = new ArrayList<OemSearchResultItem>();
		mPhoneTracks = new ArrayList<PhoneTrackInfo>();
		mDeviceTracks = new ArrayList<Song>();	
		// Null adapter makes updateTrackList create and attach a new TrackCountAdapter on its next
		// run.
		mAdapter = null;

		mFavoriteManager = appContext.mFavoriteManager;
		mFavoriteManager.addListener(mFavoriteListener);
		DownloadedFileManager downloadedFileManager = appContext.mDownloadedFileManager;
    	ToastHelper toastHelper = new ToastHelper(getActivity()); 
    	mDownloadSongManager = appContext.mDownloadSongManager;
		mDownloadSongManager.addListener(mDownloadListener);
		
		mNoResultLayout = (LinearLayout)view.findViewById(R.id.no_result_page);
		initPullList(view);
	}	
	
    
    /**
     * The first time the fragment becomes visible it starts the initial search; later calls only
     * adjust the title and bottom bars.
     */
    @Override
    public void onVisible()
    {
    	super.onVisible();
		if (mFirstLoad)
		{
			mFirstLoad = false;
			loadNextPage();
		}
		// When isFragmentVisible reports false, the title bar menu is hidden and the bottom bar
		// shown, where those bars exist.
		if (!isFragmentVisible())
		{
	    	if (getTitleBarFragment() != null)
			{
		    	getTitleBarFragment().setMenuVisible(false);
			}
	    	if (getBottomBarFragment() != null)
			{
		    	getBottomBarFragment().setBottomBarVisible(true);
			}
		}
    }    


    /**
     * Unregisters the listeners added in onViewCreated so the managers stop calling back into a
     * fragment whose view is gone.
     */
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
		mDownloadSongManager.removeListener(mDownloadListener);
		mFavoriteManager.removeListener(mFavoriteListener);
    }    

    @Override
    public void onPause()
    {
    	super.onPause();
    }

    
    /**
     * Only logs the first-load state, and only while the view still exists.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	if (isViewDestroyed())
    		return;
    	AppLog.debug(mLogTag, "onResume first =  " + mFirstLoad);
    }
    
    /**
     * Starts a new search: zeroing all three indices and the page makes the next loadNextPage
     * clear mItems and the pending url lookups; mItems itself is left untouched here.
     */
    public void setKeyWord(String keyWord)
    {
    	AppLog.debug(mLogTag, "setKeyWord = " + keyWord);
		mKeyWord = keyWord;		
		mPhoneTrackIndex = 0;
		mHifiTrackIndex = 0;
		mDeviceTrackIndex = 0;
		mPageIndex = 0;
		mHasMoreHifi = false;
		// On the first load the three lists are still empty from onViewCreated, so clearing is
		// needed only for later keywords.
		if (!mFirstLoad)
		{
			mPhoneTracks.clear();
			mDeviceTracks.clear();
			mHifiTracks.clear();
		}
    }
    
    /**
     * Fetches the next batch from every source not yet exhausted; each source ends in onLoadDone,
     * either from its loader or directly when it is skipped.
     */
    public void loadNextPage()
    {
    	// Without a keyword there is nothing to search, and a search already in progress is not
    	// restarted.
    	if (mKeyWord == null)
    		return;
		if (mSearching)
			return;
		
		mSearching = true;		
    	// A source whose index is -1 has no loader run, so its done flag must stay true from the
    	// earlier round or onLoadDone would never see all three done.
    	if (mPhoneTrackIndex != -1)
		{
			mPhoneTrackLoadDone = false;
		}
    	if (mDeviceTrackIndex != -1)
		{
			mDeviceTrackLoadDone = false;
		}
    	if (mHifiTrackIndex != -1)
		{
			mHifiTrackLoadDone = false;
		}
    	if (mHifiTrackIndex != -1)
		{
			mHifiTrackLoadDone = false;
		}
		
		// All indices at zero only after setKeyWord or a fresh view, so this marks a new search
		// rather than a further page.
		if (mHifiTrackIndex == 0 && mDeviceTrackIndex == 0 && mPhoneTrackIndex == 0) // new search
		{
			// init list
			mItems.clear();
			// Drops url lookups from the previous keyword and puts back the blank divider at index
			// 0 that updateTrackList and the click handlers expect.
			mPendingUrlFetches.clear();
			mItems.add(new SearchItem());			
		}
    	// loadPhoneTracks runs its queries synchronously here, while the device and Hifi loaders
    	// finish later through callbacks.
    	loadPhoneTracks();		
    	// Sources skipped by mode are reported done at once so the three-way completion check in
    	// onLoadDone can still pass.
    	if (appContext.mInOffCarMode) // in off car mode, device tracks are not searched
    		onLoadDone(TYPE_DEVICE);
    	else
    		loadDeviceTracks();
    	if (appContext.mIsNoInternet)
		{
    		// in no internet mode, hifi tracks are not searched
			AppLog.debug(mLogTag, "In No Internet Mode,So Not to search xm and ximalay");
	    	onLoadDone(TYPE_HIFI);
		}
    	else
    	{
    		// Hifi search runs only when GlobalConfig.autoStart is set; otherwise that source is
    		// reported done without a request.
    		if(GlobalConfig.autoStart)
    			loadHifiTracks();
    		else
    			onLoadDone(TYPE_HIFI); 		
    	}
    }

	/**
	 * Rebuilds mPhoneTracks from scratch: a MediaStore title match, then a display-name match
	 * skipping files already found, then unindexed files whose name contains the keyword.
	 */
	public void loadPhoneTracks()
	{
		if (mPhoneTrackIndex == -1)
			return;
		
		AppLog.debug(mLogTag, "getPhoneTracks now,mKeyWord = " + mKeyWord);
		// Keyword is bound as a LIKE argument wrapped in %, so it matches anywhere in the title; a
		// % or _ inside the keyword also acts as a LIKE wildcard.
		String conditions = MediaStore.Audio.Media.TITLE + " like ?";
		String[] params = new String[1];
		params[0] = "%" + mKeyWord + "%";			
		// Cleared on every call because the full local result set is fetched again for each page.
		mPhoneTracks.clear();
				
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, conditions,
				params, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// 获取歌曲名
					String title = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					// 获取专辑名
					String album = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					// 获取歌手
					String artist = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					String file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// MediaStore gives the duration in milliseconds; the +999 rounds up to whole
					// seconds, so 1001 ms becomes (1001+999)/1000 = 2 and 0 ms stays 0.
					int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					AppLog.debug(mLogTag, "file=" + file);
					AppLog.debug(mLogTag, "duration=" + duration);

					// Tracks without a title are listed under the localized no-title string.
					if (TextUtils.isEmpty(title))
					{
						mPhoneTracks.add(new PhoneTrackInfo(artist, album, getResources().getString(R.string.notitle), (duration + 999) / 1000, file));							
					}
					else
					{
						mPhoneTracks.add(new PhoneTrackInfo(artist, album, title, (duration + 999) / 1000, file));						
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}	

		AppLog.debug(mLogTag, "search displayName now");
		// Second pass catches files whose display name matches even when the title does not.
		conditions = MediaStore.Audio.Media.DISPLAY_NAME + " like ?";
		params = new String[1];
		params[0] = "%" + mKeyWord + "%";			
				
		cursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, conditions,
				params, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// 获取歌曲名
					String title = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					// 获取专辑名
					String album = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					// 获取歌手
					String artist = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					String file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					AppLog.debug(mLogTag, "file=" + file);
					AppLog.debug(mLogTag, "duration=" + duration);
					// Set false when the file path is already in mPhoneTracks, so a track matching
					// both queries appears once; the scan is linear per row.
					boolean doubleJudge = true;
					for (PhoneTrackInfo scannedTrack : mPhoneTracks)
					{
						if (scannedTrack.file.equals(file))
						{
							doubleJudge = false;
							break;
						}
					}
					if (doubleJudge)
					{			
						if (TextUtils.isEmpty(title))
						{
							mPhoneTracks.add(new PhoneTrackInfo(artist, album, getResources().getString(R.string.notitle), (duration + 999) / 1000, file));						
						}
						else
						{
							mPhoneTracks.add(new PhoneTrackInfo(artist, album, title, (duration + 999) / 1000, file));						
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Files found by the music scanner but absent from MediaStore get placeholder artist and
		// album strings and a zero duration.
		for (String file : appContext.mMusicScanManager.findUnindexedFiles())
		{
			File scanFile = new File(file);
			if (!scanFile.exists() || !scanFile.isFile())
			{
				continue;
			}
			String name = scanFile.getName();
			// Plain String.contains, so this match is case-sensitive, unlike the MediaStore LIKE
			// queries.
			if (name.contains(mKeyWord))
			{
				mPhoneTracks.add(new PhoneTrackInfo(getResources().getString(R.string.noartist), getResources().getString(R.string.noalbum), name, 0, file));
			}
		}
	
		AppLog.debug(mLogTag, "list.size()=" + mPhoneTracks.size());
		// onLoadDone only posts updateTrackList, so the -1 set below is in place before the
		// rebuild runs, and updateTrackList then recomputes the index from the list size anyway.
		onLoadDone(TYPE_PHONE);
		if (mPhoneTracks.size() == 0)
		{
			mPhoneTrackIndex = -1;
		}
	}

    /**
     * Runs two chained device searches, first by keyword and then by filename, merging the second
     * into the first without repeating a file path.
     */
    public void loadDeviceTracks()
	{
		if (mDeviceTrackIndex == -1)
			return;
		
		AppLog.debug(mLogTag, "getDeviceTrack now ," + "mKeyWord= " + mKeyWord);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("KEY_WORD", mKeyWord);
		// Cleared before the request so each page holds only the current results of both searches.
		mDeviceTracks.clear();

		MpdCommonRequest.search(map, new ResponseCallback<SongList>()
		{
			@Override
			public void onError(int errorCode, String msg)
			{
				AppLog.debug(mLogTag, "Search tracks by any error ," + "errorCode = "
				        + errorCode + " msg = " + msg);
				// Callbacks may arrive after the view is gone; returning early leaves state
				// untouched, and no further rebuild is posted.
				if (isViewDestroyed())
					return;
				// An error in either search marks the device source exhausted and reports it done
				// so the search can still complete.
				mDeviceTrackIndex = -1;
				onLoadDone(TYPE_DEVICE);
			}

			@Override
			public void onSuccess(final SongList response)
			{
				AppLog.debug(mLogTag, "getDeviceTrack " + "Search success ," + "get "
				        + response.list.size() + " songs");
				if (isViewDestroyed())
					return;

				final HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("KEY_WORD", mKeyWord);
				map.put("TYPE", "filename");
				final ArrayList<Song> songList = response.list;
				// An empty first result is not treated as exhaustion; only the filename search
				// decides that below.
				if (songList.size() > 0)
				{
					mDeviceTracks.addAll(songList);							
				}
    				MpdCommonRequest.search(map, new ResponseCallback<SongList>() {

	    				@Override
	    				public void onError(int errorCode, String msg)
	    				{
	    					AppLog.debug(mLogTag, "Search tracks by fileName error ," + "errorCode = "
	    					        + errorCode + " msg = " + msg);
	    					if (isViewDestroyed())
	    						return;
	    					mDeviceTrackIndex = -1;
	    					onLoadDone(TYPE_DEVICE);
	    				}

	    				@Override
	    				public void onSuccess(final SongList response)
	    				{
	    					final ArrayList<Song> songList = response.list;
	    					if (songList.size() > 0)
	    					{
	    			        	// With first-search results present, each filename hit is compared
	    			        	// by file path against them and added only if new.
	    			        	if (mDeviceTracks.size() > 0)
	    			        	{
    		    					boolean doubleJudge = false;
	    				        	for (Song song : songList)
	    							{	
	    				        		doubleJudge = false;
		    				        	for (Song rawSong : mDeviceTracks)
	    								{		
	    									if (rawSong.file.equals(song.file))
	    									{
	    										doubleJudge = true;
	    										break;
	    									}
	    								}
	    					        	if (!doubleJudge)
	    					        		mDeviceTracks.add(song);							
	    							}	
	    			        	}
	    			        	else
	    			        	{
	    			        		mDeviceTracks.addAll(songList);							
	    			        	}
	    					}
	    					else
	    					{
	    						// No filename hits marks the device source -1 even if the first
	    						// search found songs; updateTrackList resets the index from the
	    						// list size when it rebuilds.
	    						mDeviceTrackIndex = -1;
	    					}
	    					onLoadDone(TYPE_DEVICE);

	    				}
	    			});
	    			
				}
		});
	}

	/**
	 * Search result copy that also carries a price and an ignore flag; updateTrackList lists an
	 * item only when its price is 0 and it is not ignored.
	 */
	public class OemSearchResultItem extends SearchResultItem
	{
		/**
		 * Stays -1 until a detail lookup sets it; checkHifiPrice sets -2 when that lookup fails.
		 */
		private float price = -1;
		private boolean ignore = false;
		public float getPrice()
		{
			return price;
		}
		public boolean isIgnore()
		{
			return ignore;
		}
		public void setIgnore(boolean ignore)
		{
			this.ignore = ignore;
		}
		public void setPrice(float price)
		{
			this.price = price;
		}
	}

	/**
	 * Requests one Hifi page of up to 10 items starting at mPageIndex * 10, then hands the results
	 * to checkHifiPrice before the source is reported done.
	 */
	public void loadHifiTracks()
	{
		if (mHifiTrackIndex == -1)
			return;

		// When logged out the source is reported done without any request, leaving the index
		// unchanged.
		if (!appContext.mHifiAccountState.isLoggedIn())
		{
			onLoadDone(TYPE_HIFI);
			return;
		}		
		AppLog.debug(mLogTag, "getHifi Tracks now ,mKeyWord = " + mKeyWord);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("searchtype", 5);
		parameters.put("startitem", mPageIndex * 10);
		parameters.put("maxitem", 10);
		HashMap<String, Object> nameValuePairs = new HashMap<String, Object>();
		nameValuePairs.put("key", mKeyWord);
		HifiApi.searchProducts(parameters, nameValuePairs, new ResultCallback<SearchResults>()
		{

			@Override
			public void onError(int errorCode, String message)
			{
				AppLog.debug(mLogTag, "errorCode=" + errorCode + "," + "message=" + message);
				if (isViewDestroyed())
				{
					return;
				}

				mHifiTrackIndex = -1;
				onLoadDone(TYPE_HIFI);
			}

			@Override
			public void onSuccess(SearchResults result)
			{
				if (isViewDestroyed())
				{
					return;
				}

				// Each result is copied field by field into an OemSearchResultItem so price and
				// ignore can be tracked alongside it.
				List<OemSearchResultItem> oemSearchResultItems = new ArrayList<OemSearchResultItem>();
				for (SearchResultItem searchResultItem : result.getList())
				{
					OemSearchResultItem oemSearchResultItem = new OemSearchResultItem();
					oemSearchResultItem.setAlbumname(searchResultItem.getAlbumname());
					oemSearchResultItem.setAlbumid(searchResultItem.getAlbumid());
					oemSearchResultItem.setArtistid(searchResultItem.getArtistid());
					oemSearchResultItem.setArtistname(searchResultItem.getArtistname());
					oemSearchResultItem.setContentid(searchResultItem.getContentid());
					// Uses the item's image url unless StringUtils.isEqual reports it equal to
					// null, in which case the album image is used.
					if (!StringUtils.isEqual(searchResultItem.getImgurl(),null))
						oemSearchResultItem.setImgurl(searchResultItem.getImgurl());
					else
						oemSearchResultItem.setImgurl(searchResultItem.getAlbumimg());
					oemSearchResultItem.setKuwoid(searchResultItem.getKuwoid());
					oemSearchResultItem.setName(searchResultItem.getName());
					oemSearchResultItem.setPrice(-1);
					oemSearchResultItem.setState(searchResultItem.getState());
					oemSearchResultItem.setType(searchResultItem.getType());
					
					// Items that MusicUrls.isDtsSearchItem flags are kept but marked ignored, so
					// they are never listed.
					if (MusicUrls.isDtsSearchItem(searchResultItem))
					{
						oemSearchResultItem.setIgnore(true);
					}
					
					oemSearchResultItems.add(oemSearchResultItem);
				}
				// Example: on the second page (mPageIndex 1) with 10 results and a total of 25,
				// 10+10 = 20 < 25 gives true; a third page of 5 makes 20+5 = 25, giving false.
				mHasMoreHifi = mPageIndex * 10 + result.getList().size() < result.getTotal();
				mPageIndex++;
				// An empty page marks the Hifi source exhausted, so further loadNextPage calls
				// skip it.
				if (result.getList().size() == 0)
				{
					mHifiTrackIndex = -1;
				}
				checkHifiPrice(oemSearchResultItems, 0, oemSearchResultItems.size());
			}
		});
	}

	/**
	 * Looks up song details for the items one by one, chaining each step from the previous
	 * callback; an item whose lookup succeeds gets its price and is appended to mHifiTracks, while
	 * a failed lookup leaves the item out.
	 */
	public void checkHifiPrice(final List<OemSearchResultItem> oemSearchResultItems, final int index, final int total)
	{
	    // get price for each song
		AppLog.debug(mLogTag, "checkHifiPrice index=" + index + ",max=" + total);
	    // Past the end of the list (or of total) the whole page is done; an empty list ends here
	    // at once with index 0.
	    if (oemSearchResultItems.size() <= index || index >= total)
	    {
	    	onLoadDone(TYPE_HIFI);
	    	
	        return;
	    }
	    
	    appContext.getHifiSongDetail(oemSearchResultItems.get(index).getContentid(), new TripleHolder<SongDetail>(oemSearchResultItems, index, total) {
						
	        @Override
	        public void onError(int errorCode, String message)
	        {
	            // -2 marks a failed detail lookup; the item is not added to mHifiTracks and the
	            // chain moves on.
	            oemSearchResultItems.get(index).setPrice(-2);
	            checkNext(oemSearchResultItems, index, total);
	        }

	        @Override
	        public void onSuccess(SongDetail result)
	        {

	            oemSearchResultItems.get(index).setPrice(result.getPrice());

		        // A song that MusicUrls.isDtsSong flags is still added but marked ignored, so
		        // updateTrackList skips it.
		        if (MusicUrls.isDtsSong(result))
				{
					oemSearchResultItems.get(index).setIgnore(true);
				}
	            mHifiTracks.add(oemSearchResultItems.get(index));

	            checkNext(oemSearchResultItems, index, total);
	        }
	        
	        // Advances to index + 1 through the outer method, so the last callback reaches the end
	        // check and reports TYPE_HIFI done.
	        public void checkNext(List<OemSearchResultItem> oemSearchResultItems,
					int index, int total)
			{
				AllSearchResultTracksListFragment.this.checkHifiPrice(oemSearchResultItems, index + 1, total);
			}
					
	    });
	}

	/**
	 * Source codes used as onLoadDone selectors, as SearchItem.sortOrder and as PlaybackInfo.type;
	 * TYPE_HIFI has the same value 4 that loadPlayUrls and the download flow compare against.
	 */
	private final static int TYPE_PHONE = 0;
    private final static int TYPE_DEVICE = 1;
    private final static int TYPE_HIFI = 4;

    /**
     * Runs playFromIndex through a PlaybackSwitchGuard after 300 ms, passing the position boxed in
     * the ValueRunnable.
     */
    public void playAfterDelay(final int position)
	{
		PlaybackSwitchGuard pendingAfterLineinManager = new PlaybackSwitchGuard(this.getActivity());
		pendingAfterLineinManager.setFragmentManager(getFragmentManager());
	    pendingAfterLineinManager.runGuardedWithDelay(new ValueRunnable(Integer.valueOf(position)){
			@Override
			public void run()
			{
				playFromIndex((Integer) value);
			}
		},300);
	}
    
    /**
     * Replaces the play queue with every content item in mItems and starts playback at the tapped
     * one, resolving urls as the request is processed.
     */
    public void playFromIndex(int position)
	{
		// queue all content items and start at the selected one
    	
		boolean doubleJudge = false;
		// With no content items at all, only a toast is shown; this also covers a position of -1
		// from findFirstContentIndex.
		for (SearchItem item : mItems) 
		{
			if (item.type == ListItemType.CONTENT)
			{
				doubleJudge = true;
				break;
			}
		}
		if (!doubleJudge)
		{
			showToast(appContext.getString(R.string.no_tracks));
			return;
		}

		// Pending line-in work is cancelled, then pending items and the play queue are cleared
		// ahead of the new request, which is enqueued last.
		appContext.mPendingAfterLineinManager.cancelAll();
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
		
		PendingPlayRequest pendingPlayRequest = new PendingPlayRequest();	
		pendingPlayRequest.resolveUrl = true;
		pendingPlayRequest.addToQueue = true;
		pendingPlayRequest.addTags = true;
		pendingPlayRequest.updatePlaylist = true;
		// The offset is the tapped item's position among content items only, since divider and
		// other non-content rows are not queued.
		pendingPlayRequest.offset = countContentBefore(position);

        SwitchState switchState = new SwitchState();
        pendingPlayRequest.request = switchState;
      
		ArrayList<PlaybackInfo> playbackInfos = pendingPlayRequest.entries;
		for (SearchItem item : mItems) 
		{
			if (item.type != ListItemType.CONTENT)
			{
				continue;
			}
			PlaybackInfo playbackInfo = new PlaybackInfo();
			int type = item.sortOrder;
			playbackInfo.playUrl = item.subtitle;
			// Device items carry only their url and type; every other source also passes title,
			// artist, album, artwork and its net song id.
			if (type != TYPE_DEVICE)
			{
				playbackInfo.album = item.albumName;
				playbackInfo.artist = item.artistName;
				playbackInfo.title = item.name;
				// Hifi artwork goes through MusicUrls.appendSuffix520; phone artwork is passed as
				// stored.
				if (type == TYPE_HIFI)
				{
		        	String coverUrl = MusicUrls.appendSuffix520(item.coverUrl);
					playbackInfo.artworkUrl = coverUrl;			
				}
				else
				{
					playbackInfo.artworkUrl = item.coverUrl;
				}
				playbackInfo.netSongId = item.trackId;
			}
			else if (type == TYPE_DEVICE)
			{
				playbackInfo.album = null;
				playbackInfo.artist = null;
				playbackInfo.title = null;
				playbackInfo.artworkUrl = null;
			}
			// Hifi entries use the app's default stream quality; the off-car-mode tap handler uses
			// "normal" instead.
			playbackInfo.type = item.sortOrder;
			if (playbackInfo.type == TYPE_HIFI)
			{
				playbackInfo.streamQuality = appContext.getHifiDefaultQuality();
			}
			playbackInfos.add(playbackInfo);
		}
		appContext.mPendingPlayManager.enqueueRequest(pendingPlayRequest);

	}
    
	/**
	 * Counts content items at indices below target. Example: mItems = [divider, c, c, c] with a
	 * non-content divider and target 2: i=1 is content and below target (total 2), i=2 breaks, so
	 * the result is 2 - 1 = 1.
	 */
	public int countContentBefore(int target) // play index to real url item index 
	{
		int totalNumber = 1;
		for (int i = 0; i < mItems.size() && i <= target; ++i)	
		{
			if (mItems.get(i).type == ListItemType.CONTENT)
			{
				if (i >= target)
				{
					break;
				}
				totalNumber++;
			}
		}
		
		return totalNumber - 1;
	}

	/**
	 * Used by play-all; a -1 result leads playFromIndex to its no-tracks toast.
	 */
	public int findFirstContentIndex() // return -1, means not found
	{
		for (int i = 0; i < mItems.size(); ++i)
		{
			if (mItems.get(i).type == ListItemType.CONTENT)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Opens the per-item menu for download and favorite; it is built only when no dialog is
	 * already showing.
	 */
	public void showEditDialog(int position)
	{
		if (mEditDialog == null)
		{
			mEditDialog = new EditNetworkDialog();
			// Clearing the field on dismiss is what lets the next tap open a new dialog.
			mEditDialog.setDismissListener(new DialogDismissListener() {
				
				@Override
				public void onDismiss()
				{
					mEditDialog = null;
				}
			});
			mEditDialog.setListener(new EditNetworkDialog.EditNetworkListener()
			{
				@Override
				public void onDownload()
				{
					final SearchItem searchItem = mCurrentItem;			
					// The source type comes from parsing the item's url; only types 8 and 6 may be
					// downloaded, matching how the download button is enabled below.
					int sourceType = MediaUrl.parse(searchItem.subtitle).type;
					if (sourceType != 8 &&
							sourceType != 6)
					{
						showToast(getActivity().getString(R.string.can_not_download));
					}
					else
					{
						DownloadRequest downloadRequest = new DownloadRequest(searchItem.artistName, searchItem.albumName, 
								searchItem.name, searchItem.subtitle, searchItem.coverUrl, 
								searchItem.sortOrder, searchItem.trackId);
						// A request of type 4 (the TYPE_HIFI value) opens the download-type choice
						// only when it has a non-zero content id; other types download directly.
						downloadRequest.setFragmentManager(getFragmentManager());
						
						// start flow of new download
						if (downloadRequest.getType() == 4)
						{
							if (downloadRequest.getContentId() != 0)
							{
								downloadRequest.showDownloadTypeDialog();
							}
						}
						else
						{
							downloadRequest.downloadNormal();
						}
					}
				}
				@Override
				public void onFavorite()
				{
					 // Toggles the favorite for the item the dialog was opened for, saves the
					 // list, then shows the resulting state in the dialog.
					 final SearchItem searchItem = mCurrentItem;
				        FavoriteTrack favorite = new FavoriteTrack(searchItem.artistName, searchItem.albumName, searchItem.name, searchItem.subtitle, searchItem.coverUrl, searchItem.sortOrder, searchItem.trackId);
				        favorite.setScheduleId(0);
				        if(mFavoriteManager.containsFavorite(favorite))
				        {
				        	mFavoriteManager.removeFavorite(favorite, mFavoriteListener);
				        }
				        else
				        {
				        	mFavoriteManager.addFavorite(favorite, mFavoriteListener);
				        }

						if (mFavoriteManager.containsFavorite(favorite))
						{
							int sourceType = MediaUrl.parse(searchItem.subtitle).type;
						}

						mFavoriteManager.saveFavorites();

				        if (mFavoriteManager.containsFavorite(favorite))
				        {
				        	mEditDialog.setFavorite(true);
				        }
				        else
				        {
				        	mEditDialog.setFavorite(false);
				        }
					
				}
			});
			// The item is looked up only after the callbacks are set up; mCurrentItem holds it for
			// their later use.
			SearchItem item = mItems.get(position);
			mCurrentItem = item;
	        FavoriteTrack favorite = new FavoriteTrack(item.artistName, item.albumName, item.name, item.subtitle, item.coverUrl, item.sortOrder, item.trackId);
	        favorite.setScheduleId(0);
	        
	        // The favorite button reflects whether this item, built with schedule id 0 like in
	        // onFavorite, is already saved.
	        if(mFavoriteManager.containsFavorite(favorite))
	        {
	        	mEditDialog.setFavorite(true);
	        }
	        else
	        {
	        	mEditDialog.setFavorite(false);
	        }
			
	        
	        // Download is offered only for url types 8 and 6, the same test onDownload applies.
	        int sourceType = MediaUrl.parse(item.subtitle).type;
	        if (sourceType != 8 &&
	        		sourceType != 6)
			{
				mEditDialog.setDownloadEnabled(false);
			}
			else
			{
				mEditDialog.setDownloadEnabled(true);
			}			
			mEditDialog.setFullscreen(true);			
			mEditDialog.showDialog(getFragmentManager());
		}
		

	}
	
	/**
	 * Notified by FavoriteManager on any change; it raises mNeedsRefresh only while the fragment
	 * is resumed.
	 */
	public FavoriteManager.FavoriteChangeListener mFavoriteListener = new FavoriteManager.FavoriteChangeListener()
	{
		@Override
		public void onFavoritesChanged()
		{
			if (isResumed())
			{
				mNeedsRefresh = true;
			}
		}
	};
	
	public boolean mNeedsRefresh;

	/**
	 * Download events are only logged here; paused, resumed and finished do nothing.
	 */
	public DownloadSongListener mDownloadListener = new DownloadSongListener()
	{
		
		@Override
		public void onDownloadStart(DownloadSongInfo downloadSongInfo)
    	{
	    	AppLog.debug(mLogTag, "onDownloadStart "
	    			+ downloadSongInfo);
    	}
		@Override
		public void onDownloadPaused(DownloadSongInfo downloadSongInfo)
		{
		}
		@Override
		public void onDownloadResumed(DownloadSongInfo downloadSongInfo)
		{
		}
		@Override
		public void onDownloadFinished(DownloadSongInfo downloadSongInfo)
		{
	    
		}
		@Override
		public void onDownloadError(DownloadSongInfo downloadSongInfo)
		{
	    	AppLog.debug(mLogTag, "onDownloadNotFound "
	    			+ downloadSongInfo);
	    	
		}
		
	};
	
    /**
     * Marks one source done and posts a list rebuild for every call, so results appear source by
     * source; the pull-to-refresh spinner stops only when all three are done.
     */
    public void onLoadDone(int type) 
    {
    	switch (type)
		{
		case TYPE_PHONE:
			mPhoneTrackLoadDone = true;
			break;
		case TYPE_DEVICE:
			mDeviceTrackLoadDone = true;
			break;
		case TYPE_HIFI:
			mHifiTrackLoadDone = true;
			break;
		default:
			break;
		}
    	
        if (mPhoneTrackLoadDone
                && mDeviceTrackLoadDone
                && mHifiTrackLoadDone)
        {
            // 都加载完成之后，更新
        	mSearching = false; // set false before the isFragmentDetached() check
        	// mSearching is cleared before this check, so a view destroyed mid-search does not
        	// block the next loadNextPage.
        	if (isViewDestroyed())
        	{
        		return;
        	}
        	mPullListView.onRefreshComplete();
        }
        
        if (!isViewDestroyed()) 
        {
            // Posting defers the rebuild until the current callback returns, and the check inside
            // skips it if the view was destroyed meanwhile.
            mHandler.post(new Runnable() {
                @Override
                public void run() 
                {
                	// The view may be gone by the time this runs (the screen closed meanwhile).
                	if (!isViewDestroyed()) updateTrackList();
                }
            });
        } 
    }
	
	// fetches the play url of the pending hifi tracks one at a time
	public void loadPlayUrls()
	{
		// Only one lookup runs at a time; a call while one is in flight returns, and the running
		// chain picks up new entries when it recurses.
		if (mLoadingPlayUrls)
			return;
		
		mLoadingPlayUrls = true;
		mCurrentFetchSong = null;
		// The first entry whose url is still null is the next to fetch; none left ends the chain.
		for (PendingUrlFetch fetch : mPendingUrlFetches)
		{
			if (fetch.url == null)
			{
				mCurrentFetchSong = fetch;
				break;
			}
		}
		if (mCurrentFetchSong == null)
		{
			mLoadingPlayUrls = false;
			AppLog.debug(mLogTag, "loading whole track playUrl list complete");
			return;
		}
		// Every entry is queued by updateTrackList with source type 4; any other type throws.
		if (mCurrentFetchSong.sourceType == 4)
		{
			AppLog.debug(mLogTag, "getHifiSongDetail=" + mCurrentFetchSong.songId);
			appContext.getHifiSongDetail(mCurrentFetchSong.songId, new ResultCallback<SongDetail>() {
				
				@Override
				public void onSuccess(SongDetail songDetail)
				{
					AppLog.debug(mLogTag, "songDetail=" + songDetail);
					if (isViewDestroyed())
					{
						mLoadingPlayUrls = false;
						return;
					}
					// Fills in cover, duration, artist and album for every listed item with this
					// song id, then refreshes the adapter.
					for (SearchItem item: mItems)
					{
						if (item.trackId == songDetail.getId())
						{
							item.coverUrl = songDetail.getSmallimg();
							item.createdTime = TimeUtils.parseDuration(songDetail.getPlaytimes());
							item.artistName = songDetail.getArtistname();
							item.albumName = songDetail.getAlbumname();
						}
					}
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();

					// The listen url from the detail is exchanged through HifiApi.requestRaw, with
					// the Hifi account number, for the url actually played.
					HashMap<String, Object> nameValuePairs = new HashMap<String, Object>();
					nameValuePairs.put("url", songDetail.getListenurl());
					nameValuePairs.put("accountNo", appContext.mHifiAccountNo);
					String url = HifiApi.requestRaw(nameValuePairs);
					long id = songDetail.getId();
					// A null result is stored as "", which checkPlayUrl reports as not found
					// instead of still loading.
					if (url != null)
					{
						String coverUrl = songDetail.getSmallimg();
						mCurrentFetchSong.url = url;
						AppLog.debug(mLogTag, "get url of " + songDetail.getName() + ",url = " + url);
						for (SearchItem item: mItems)
						{
							if (item.trackId == id)
							{
								item.subtitle = url;
							}
						}
					}
					else
					{								
						mCurrentFetchSong.url = "";
						for (SearchItem item: mItems)
						{
							if (item.trackId == id)
							{
								item.subtitle = "";
							}
						}
					}

					// Clearing the flag before recursing lets the next call pass the guard and
					// start the next pending entry.
					mLoadingPlayUrls = false;
					loadPlayUrls();
				}
				
				@Override
				public void onError(int errorCode, String message)
				{
					AppLog.debug(mLogTag, "errorCode=" + errorCode + "," + "message=" + message);
					if (isViewDestroyed())
					{
						mLoadingPlayUrls = false;
						return;
					}

					// A failed lookup also stores "" so this entry is not picked again and the
					// chain keeps moving.
					mCurrentFetchSong.url = "";
					for (SearchItem item: mItems)
					{
						if (item.trackId == mCurrentFetchSong.songId)
						{
							item.subtitle = "";
						}
					}
					mLoadingPlayUrls = false;
					loadPlayUrls();
				}
			});				
		}
		else
		{
			throw new RuntimeException("mCurrentFetchSong.sourceType" + appContext.getString(R.string.error));
		}
	}
	
	/**
	 * Rebuilds mItems from all three source lists, taking up to five items per source in each
	 * round until every source is exhausted or a Hifi page runs out with more remaining.
	 */
	public void updateTrackList()
	{
		AppLog.debug(mLogTag, "updateAllSearchResultTrackListUi now,PhoneTrackSize = "
				+ mPhoneTracks.size() + " deviceTrackListSize = "
				+ mDeviceTracks.size());		
		AppLog.debug(mLogTag, "phoneIndex = " + mPhoneTrackIndex + "deviceTrackIndex ="
				+ mDeviceTrackIndex);
		// Indices restart at 0 on every rebuild, and an empty source is marked -1 before the loop.
		mPhoneTrackIndex = 0;
		mDeviceTrackIndex = 0;
		mHifiTrackIndex = 0;
		if (mPhoneTracks.size() <= 0)
			mPhoneTrackIndex = -1;
		if (mDeviceTrackIndex >= mDeviceTracks.size())
			mDeviceTrackIndex = -1;
		if (mHifiTrackIndex >= mHifiTracks.size())
			mHifiTrackIndex = -1;

		// Every rebuild starts from the divider alone; rows from earlier runs are not kept.
		mItems.clear(); // remove transparented top divider 
		mItems.add(new SearchItem()); // add transparented top divider		

		
		boolean finished = false;
		// Example with 7 phone, 3 device and no Hifi tracks: round 1 adds phone 0–4 and device
		// 0–2, round 2 adds phone 5–6, and round 3 finds all indices at -1 and stops.
		while (!finished)
		{
			// Once all three are -1 the flag is set, but the body still runs once more; each
			// branch then only rewrites -1.
			if (mPhoneTrackIndex == -1 && mDeviceTrackIndex == -1 && mHifiTrackIndex == -1)
				finished = true;
			
			if (mPhoneTrackIndex >= 0)
			{
				for (int i = 0; i < 5; ++i)
				{
					PhoneTrackInfo track = mPhoneTracks.get(mPhoneTrackIndex);
					mItems.add(new SearchItem(track.track, -1L, track.duration, track.artist, CommonUtils.buildFileUrl(track.file), track.album, R.drawable.icon_bd, TYPE_PHONE));
					mPhoneTrackIndex++;
					// Reaching the end of the list marks the source -1 and stops its five-item
					// batch early.
					if (mPhoneTrackIndex == mPhoneTracks.size())
					{
                        // 手机的list已经拉完
                        mPhoneTrackIndex = -1;
                        break;
					}
				}
			}
			else
			{
				mPhoneTrackIndex = -1;
			}

			if (mDeviceTrackIndex >= 0)
			{
				for (int i = 0; i < 5; ++i)
				{
					Song song = mDeviceTracks.get(mDeviceTrackIndex);

					mItems.add(new SearchItem(song.fileName, -1L, song.duration, song.artist, song.file, song.album, R.drawable.icon_sb, TYPE_DEVICE));
					mDeviceTrackIndex++;
					if (mDeviceTrackIndex == mDeviceTracks.size())
					{
                        // 设备的list已经拉完
                        mDeviceTrackIndex = -1;
                        break;
					}
				}
			}
			else
			{
				mDeviceTrackIndex = -1;
			}
			
			if (mHifiTrackIndex >= 0)
			{
				for (int i = 0; i < 5; ++i)
				{

					OemSearchResultItem resultItem = mHifiTracks.get(mHifiTrackIndex);
					AppLog.debug(mLogTag, "mHifiTrackIndex=" + mHifiTrackIndex + ",name=" + resultItem.getName());
					String playUrl = null;						
					// Cached details supply the play url at once; otherwise the url stays null and
					// a lookup is queued, so a row can show before it is playable.
					SongDetail songDetail = appContext.mHifiPlayUrlCache.get(resultItem.getContentid());
					if (songDetail == null)
					{
						mPendingUrlFetches.add(new PendingUrlFetch(resultItem.getContentid(), 4));
					}
					else
					{
						playUrl = songDetail.getListenurl();
					}
					SearchItem hifiItem = new SearchItem(resultItem.getName(), resultItem.getContentid(), 0, resultItem.getArtistname(), playUrl, resultItem.getAlbumname(), R.drawable.icon_hifi, TYPE_HIFI);
					hifiItem.coverUrl = resultItem.getImgurl();
					
					// The cached price overrides the stored one, which decides whether the item is
					// listed below.
					if (songDetail != null)
		            	resultItem.setPrice(songDetail.getPrice());

					// only free items that are not ignored are listed
					if (resultItem.getPrice() == 0 && !resultItem.isIgnore())
					{
		                mItems.add(hifiItem);							
		            }
					
					mHifiTrackIndex++;
					// At the end of fetched Hifi items with more pages on the server, the rebuild
					// stops after this round, leaving any remaining phone and device items for
					// later rebuilds.
					if (mHifiTrackIndex == mHifiTracks.size())
					{
						if (mHasMoreHifi)
						{
							finished = true;
						}
						else
						{
							mHifiTrackIndex = -1;
						}
						break;
					}							
				}
			}
			else
			{
				mHifiTrackIndex = -1;
			}

		}
			
		// Starts resolving the urls queued above; it returns at once if a lookup is already
		// running.
		loadPlayUrls();		
		
		
		// Only the divider left means no results: the list is emptied and the no-result page
		// shown.
		if (mItems.size() == 1) // transparented top divider 
		{
			mItems.clear();
			mNoResultLayout.setVisibility(View.VISIBLE);
			TextView textView = (TextView)mNoResultLayout.findViewById(R.id.no_result_tv);
			textView.setText(getActivity().getString(R.string.no_track_found));
		}
		else
		{
			mNoResultLayout.setVisibility(View.INVISIBLE);
		}
		
		// The adapter is created and attached only once per view; later rebuilds just hand it the
		// refreshed list.
		if (mAdapter == null)
		{
			mAdapter = new TrackCountAdapter(getActivity(), mItems);
			mAdapter.setTextColorRes(R.color.yellow);
			mAdapter.setListener(mItemListener );
			mListView.setAdapter(mAdapter);
		}
		mAdapter.setItems(mItems);
		
		// Only on the first rebuild is the end label shown when phone and Hifi are both exhausted.
		if (mFirstUpdate)
		{
			mFirstUpdate = false;			
			if (mPhoneTrackIndex == -1
					&& mHifiTrackIndex == -1)
			{
				setListLabel(getActivity().getString(R.string.no_more_content));
			}

		}		
		
		AppLog.debug(mLogTag, "updateAllTrackLists complete!!");

	}

	/**
	 * Sets up the list so scrolling to its end loads the next page, and wires item taps to
	 * playback.
	 */
	public void initPullList(View view)
	{
		mPullListView = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
		mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Fires when the last row becomes visible; more loading is requested unless both phone and
		// Hifi are exhausted, whatever the device state.
		mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible()
			{
				if (mPhoneTrackIndex == -1
					&& mHifiTrackIndex == -1)
				{
					setListLabel(getActivity().getString(R.string.no_more_content));
				}
				else
				{
					loadNextPage();
				}
						
			}
		});
		mListView = mPullListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 因为多了一个header, 所以position要-1
				position -= 1;
				AppLog.debug(mLogTag, "list_album position = " + position);
				
				// The shift by one accounts for the list header; rejecting 0 and below also skips
				// the divider row at mItems index 0.
				if (position >= mItems.size() || position <= 0)
				{
					return;
				}
		        // In off-car mode a tap builds a single PlaybackInfo the same way playFromIndex
		        // does and opens it in an audition dialog instead of the play queue.
		        if (appContext.mInOffCarMode)
		        {
		        	SearchItem searchResultItem = mItems.get(position);
					PlaybackInfo playbackInfo = new PlaybackInfo();
					int type = searchResultItem.sortOrder;
					playbackInfo.playUrl = searchResultItem.subtitle;
					if (type != TYPE_DEVICE)
					{
						playbackInfo.album = searchResultItem.albumName;
						playbackInfo.artist = searchResultItem.artistName;
						playbackInfo.title = searchResultItem.name;
						if (type == TYPE_HIFI)
						{
				        	String coverUrl = MusicUrls.appendSuffix520(searchResultItem.coverUrl);
							playbackInfo.artworkUrl = coverUrl;			
						}
						else
						{
							playbackInfo.artworkUrl = searchResultItem.coverUrl;
						}
						playbackInfo.netSongId = searchResultItem.trackId;
					}
					else if (type == TYPE_DEVICE)
					{
						playbackInfo.album = null;
						playbackInfo.artist = null;
						playbackInfo.title = null;
						playbackInfo.artworkUrl = null;
					}
					playbackInfo.type = searchResultItem.sortOrder;
					if (playbackInfo.type == TYPE_HIFI)
					{
						playbackInfo.streamQuality = "normal";
					}
					AuditionDialogFragment auditionDialogFragment = new AuditionDialogFragment();
					auditionDialogFragment.setTrack(playbackInfo);					
					auditionDialogFragment.showDialog(getFragmentManager());
		        }
		        else
		        {		        
		        	// Otherwise the whole result list is queued, starting at the tapped item.
		        	playAfterDelay(position);
		        }
			}
		});

	}	
	
	/**
	 * Shows the same fixed text for every pull state and hides the loading drawable, turning the
	 * pull footer into a static label.
	 */
	public final void setListLabel(String label)
	{
		mPullListView.getLoadingLayoutProxy().setPullLabel(label);
		mPullListView.getLoadingLayoutProxy().setRefreshingLabel(label);
		mPullListView.getLoadingLayoutProxy().setReleaseLabel(label);
		mPullListView.getLoadingLayoutProxy().setLoadingDrawable(null);
		mPullListView.setShowViewWhileRefreshing(false);		
	}
	
	/**
	 * Row callbacks from the adapter; position 0 means the divider row's batch-edit action, any
	 * other position edits that one item.
	 */
	public SearchListAdapter.SearchActionListener mItemListener = new SearchListAdapter.SearchActionListener()
	{

		@Override
		public void onEditClick(int position)
		{
			if (position == 0)
			{
				// batch edit, checked against the last content item
				position = -1;
				// Batch edit is gated on the play url of the last content item, found by scanning
				// from the end.
				for (int i = mItems.size() - 1; i >= 0; --i)
				{
					if (mItems.get(i).type == ListItemType.CONTENT)
					{
						position = i;
						break;
					}
				}
				if (position == -1
						|| !checkPlayUrl(position))
				{
					return;
				}				
				CommonBatchEditFragment batchEditFragment = new CommonBatchEditFragment();
				getMainController().removeFragmentByTag(batchEditFragment.getFragmentName());

				// All content items become TrackListItems, keeping each source's sortOrder and
				// track id.
				List<TrackListItem> realTrackListItems = new ArrayList<TrackListItem>();
				for (SearchItem item : mItems) 
				{
					if (item.type == ListItemType.CONTENT)
					{
						TrackListItem trackListItem = new TrackListItem(item.getName(), item.artistName, item.albumName, item.subtitle, item.coverUrl, item.sortOrder, 0, item.trackId, 0);
						realTrackListItems.add(trackListItem);					
					}
				}

				batchEditFragment.setSourceItems(realTrackListItems);
				
				// In off-car mode the batch screen hides add and shows download.
				if (appContext.mInOffCarMode)
				{
					batchEditFragment.setAddVisible(false);
					batchEditFragment.setDownloadVisible(true);
				}

				getMainController().pushFragment(batchEditFragment);
			}
			else
			{
				// check play url				
				AppLog.debug(mLogTag, "onClickEdit=" + position);
				if (!checkPlayUrl(position))
				{
					return;
				}

				showEditDialog(position);							
			}
		}

		@Override
		public void onPlayAllClick(int position)
		{
			// Play-all is refused in off-car mode with a warning toast.
			if (appContext.mInOffCarMode)
			{
				showToast(getResources().getString(R.string.off_car_mode_warning));
				return;
			}	
			
			playAfterDelay(findFirstContentIndex());			
		}
		
	};

	/**
	 * Returns true only when the item at position has a non-empty play url; null means the lookup
	 * is still pending and "" means it failed, each with its own toast.
	 */
	public boolean checkPlayUrl(int position)
	{
		if (mItems.get(position).subtitle == null)
		{
			AppLog.debug(mLogTag, "playUrl not get yet");
        	showToast(appContext.getString(R.string.getplayurl_now));
        	return false;
		}
		else if (mItems.get(position).subtitle.equals(""))
		{
			AppLog.debug(mLogTag, "playUrl not valid");
        	showToast(appContext.getString(R.string.not_found_url));
        	return false;
		}
		return true;
	}

	/**
	 * Adapter whose bottom text is the count followed by the localized unit, e.g. 12 gives "12"
	 * plus the songs-unit string.
	 */
	public class TrackCountAdapter extends SearchListAdapter
	{

		public TrackCountAdapter(Context context, List<? extends SearchItem> items)
		{
			super(context, items);
		}
		
        @Override
        public String getBottomText(int size) 
        {
            return (String.valueOf(size) + getResources().getString(R.string.songs_unit));
        }
	}



}
