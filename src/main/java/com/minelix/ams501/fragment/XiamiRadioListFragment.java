/*
 * Shows one category's radio stations in a pull-to-refresh list that is fetched a page at a time,
 * and turns a tapped station into a shuffled play queue. loadRadios appends each page to radios
 * and rebuilds radioItems, which backs the adapter. Covers are then fetched one at a time for
 * visible rows: each CoverManager callback posts to handler, which stores the image and calls
 * loadVisibleCovers for the next row. A tap calls loadRadioDetail, which retries empty answers,
 * and playRadioSongs passes the songs to addSongsToQueue through a PlaybackSwitchGuard. The
 * loading, requesting and loadingRadios flags each keep one cover, detail or page request in
 * flight.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.XiamiRadioListAdapter;
import com.minelix.ams501.adapter.XiamiRadioListItemInfo;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.library.mpd.data.Status;
import com.minelix.ams501.xiami.EasyXiamiDataCallback;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.Radio;
import com.minelix.ams501.xiami.data.RadioDetail;
import com.minelix.ams501.xiami.data.RadioList;
import com.minelix.ams501.xiami.data.Song;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverListener;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.library.util.ActivityHelper;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.ValueRunnable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//电台列表fragment
public class XiamiRadioListFragment extends BaseSupportFragment
{
	private PullToRefreshListView pullList;
	protected ListView listView;
	protected List<XiamiRadioListItemInfo> radioItems;
	protected XiamiRadioListAdapter adapter;
	/**
	 * Sent as category_id with every page request; it stays -1 unless setCategoryId is called
	 * before loading starts.
	 */
	private long categoryId=-1;//选中的tab 电台分类 id
	String categoryKey = "chinese_B";
	public void setCategoryId(int categoryId)
	{
		this.categoryId=categoryId;
	}

	/**
	 * Set by loadVisibleCovers when it starts a cover request and cleared in handler, so covers
	 * are fetched strictly one after another.
	 */
	boolean loading; // are we currently loading covers
	/**
	 * Set through setEmbedded. When true, cover loading also waits for isFragmentVisible, and
	 * onResume leaves the first load to onVisible and does not touch the title or bottom bar.
	 */
	boolean visibleToUser;
	View emptyView;
	View errorView;
	CoverManager coverManager;
	boolean paused; // are we currently paused
	ActivityHelper loadingHelper;
	@Override
	public String getFragmentName()
	{
		return "XiamiRadioListFragment";
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action))
		{
			intent.getIntExtra("CMD", 0);
		}
	}

	@Override
	public void onViewCreated(View view)
	{
		// Resets all paging, request and cover state, so a recreated view starts again at page 1
		// with empty lists; needsLoad lets the next onResume run the first load.
		super.onViewCreated(view);
		page =1;
		hasMore = false;
		loadingRadios = false;
		needsLoad = true;
		loading = false;
		requesting = false;
		radioItems = new ArrayList<XiamiRadioListItemInfo>();
		radios=new ArrayList<Radio>();
		adapter = null;
		loadingHelper = new ActivityHelper(getActivity(), handler);
		coverManager = CoverManager.getInstance();
		initViews(view);
	}
	// 获取专辑封面
	public void loadCover(String picUrl, boolean removeInvalid)
	{
		AlbumInfo album = new AlbumInfo(picUrl,AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
		CoverInfo cover = new CoverInfo(album);
		cover.setSize(this.getResources().getDimensionPixelSize(R.dimen.cover_image_size));
		cover.setDownload(removeInvalid);
		cover.setListener(coverCallback);
		coverCallback.onAlbumRequested(album);
		AppLog.debug("XiamiRadioListFragment", "album =" + album);
		if (!album.isValid())
		{
			AppLog.debug("XiamiRadioListFragment", "album invalid");
			coverCallback.onCoverFailed(cover);
		}
		else
		{
			AppLog.debug("XiamiRadioListFragment", "album valid");
			coverManager.requestCover(cover);
		}
	}
	CoverCallback coverCallback = new CoverCallback();

	/**
	 * Moves cover results onto handler as message 1 (downloaded) or message 2 (failed), with the
	 * CoverInfo as obj; the other two callbacks do nothing.
	 */
	class CoverCallback implements CoverListener
	{
		@Override
		public void onCoverDownloaded(CoverInfo cover)
		{
			AppLog.debug("XiamiRadioListFragment", String.format("onCoverDownloaded"));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = cover;
			handler.sendMessage(msg);
		}

		@Override
		public void onAlbumRequested(AlbumInfo album)
		{

		}

		@Override
		public void onCoverStart(CoverInfo cover)
		{

		}

		@Override
		public void onCoverFailed(CoverInfo cover)
		{
			Message msg = new Message();
			msg.what = 2;
			msg.obj = cover;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Finishes one cover request and starts the next. Both handled cases clear loading and fall
	 * through to loadVisibleCovers, while unknown codes return without continuing the chain.
	 * Messages that arrive after the view is destroyed are dropped.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (viewDestroyed)
			{
				return;
			}
			switch (msg.what)
			{
			case 1:
			{
				CoverInfo cover = (CoverInfo) msg.obj;
				Bitmap[] bitmaps = cover.getBitmaps();
				loading = false;
				// Every row whose coverUrl equals the cover's path receives the bitmap, so rows
				// that share a logo need only one download.
				if (bitmaps[0] != null && getActivity() != null)
				{
					for (XiamiRadioListItemInfo item : radioItems)
					{
						if (cover.getPath().equals(item.coverUrl))
						{
							item.setCoverImage(new BitmapDrawable(getActivity().getResources(),
									bitmaps[0]));
							adapter.notifyDataSetChanged();
						}
					}
				}
				if (getActivity() == null)
				{
					return;
				}
				break;
			}
			case 2:
			{
				loading = false;
				CoverInfo cover = (CoverInfo) msg.obj;
				for (XiamiRadioListItemInfo item : radioItems)
				{
					if (cover.getPath().equals(item.coverUrl))
					{
						// loadVisibleCovers skips marked rows, so a failed cover is not requested
						// again for these items.
						item.isCoverNotFound = true;
					}
				}
				break;
			}
			default:
				return;
			}
			loadVisibleCovers();
		}
	};
	
	XiamiRadioListAdapter.OnButtonClickListener adapterListener = new XiamiRadioListAdapter.OnButtonClickListener()
	{
		
		@Override
		public void onCoverDrawableNull(int firstVisibleItem)
		{
			loadVisibleCovers();
			
		}
		
		@Override
		public void onClickPlayAll(int totalItemCount)
		{
			
		}
		
		@Override
		public void onClickEdit(int scrollState)
		{
			
		}

		@Override
		public void onClickAdd(int position)
		{
			
		}
	};
	
	@SuppressWarnings("hiding")
	class RadioItemAdapter extends XiamiRadioListAdapter
	{
		public RadioItemAdapter(Context context, List<? extends XiamiRadioListItemInfo> albumItems)
		{
			super(context, albumItems);
		}

		@Override
		public String getBottomText(int position)
		{
			return "";
		}
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_xiami_radio_list;
	}
	
	
	/**
	 * Fetches one station's songs and plays them. Only one detail request runs at a time, and a
	 * tap during it gets a busy toast. A null or empty answer is retried while retryCount stays at
	 * or below 2. Because the tap resets retryCount to 0, a station gets at most three attempts:
	 * counts 1 and 2 retry, and count 3 shows the no-data toast. Errors are not retried.
	 */
	public void loadRadioDetail(int radioId)
	{
		if(requesting)
		{
			showToast(this.appContext.getString(R.string.busy));
			return;
		}
		requesting=true;
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("id", radioId);
		XiamiCommonRequest.getRadioDetail(params, new EasyXiamiDataCallback<RadioDetail>(Integer.valueOf(radioId))
		{
			
			@Override
			public void onError(int errorCode, String message)
			{
				AppLog.debug("XiamiRadioListFragment", "errorCode=" + errorCode + ",message=" + message);
				if(isViewDestroyed())
				{
					return;
				}
				requesting=false;
				showToastDetail(appContext.getString(R.string.load_failed) , errorCode, message);
			}
			
			@Override
			public void onSuccess(RadioDetail object)
			{
				AppLog.debug("XiamiRadioListFragment", "radioDetail=" + object);
				if(isViewDestroyed())
				{
					return;
				}
				// cleared before a retry so the retry is not rejected as busy
				requesting=false;
				// The station id for a retry is read back from the callback's mObject1 as an
				// Integer.
				int callbackParam=((Integer) mObject1).intValue();
				if(object==null||object.getSongs().size()==0)
				{
					retryCount++;
					if(retryCount<=2)
					{
						loadRadioDetail(callbackParam);
					}
					else
					{
						showToast(appContext.getString(R.string.did_not_get_the_data));
					}
				}
				else
				{
					playRadioSongs(object.getSongs());
					retryCount=0;
				}
			}
		});
	}
	
	/**
	 * Wires the pull list: pulling down restarts from page 1, reaching the last row fetches the
	 * next page if the server reported more, and a tap plays the station.
	 */
	protected void initViews(View view)
	{
		emptyView = view.findViewById(R.id.list_empty_view);
		errorView = view.findViewById(R.id.list_error_view);
		pullList = (PullToRefreshListView) view.findViewById(R.id.list_pullList);
		pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(CommonUtils.getDateTimeString());
				// A refresh during a running load keeps the current list and page, and loadRadios
				// then returns at once because of its own guard.
				if(!loadingRadios)
				{
					radios.clear();
					page = 1;
				}
				loadRadios();
			}
		});

		// Add an end-of-list listener
		pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
				AppLog.debug("XiamiRadioListFragment", "mCurrentPage=" + page + ",mHasMore="+hasMore);
				if (hasMore)
				{
					loadRadios();
				}else{
					showToast(getActivity().getString(R.string.no_more_content));
				}
			}
		});

		listView = pullList.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Row positions are one ahead of radioItems indices, so tapping list position 3
				// opens radioItems[2]. loadVisibleCovers applies the same shift.
				int position = pos - 1;
				AppLog.debug("XiamiRadioListFragment", "list_album position = " + position);
				retryCount=0;
				loadRadioDetail((int)radioItems.get(position).id);
			}
		});
	}

	/**
	 * True while a detail request is in flight; either callback clears it once the view is still
	 * alive.
	 */
	boolean requesting=false;
	int retryCount=0;
	/**
	 * Ignores empty lists. Otherwise it hands the songs to a PlaybackSwitchGuard that uses this
	 * fragment's manager and runs addSongsToQueue under the guard with a delay of 300.
	 */
	public void playRadioSongs(List<Song> songs)
	{
		if (songs==null||songs.size()==0)
		{
			return;	
		}
				
		PlaybackSwitchGuard playTask = new PlaybackSwitchGuard(getActivity());
		playTask.setFragmentManager(getFragmentManager());
		playTask.runGuardedWithDelay(new ValueRunnable(songs)
		{
			
			@Override
			public void run()
			{
				List<Song> list=(List<Song>) value;
				addSongsToQueue(list);
			}
		}, 300);
		
	}
	
	/**
	 * Replaces what is playing. Pending after-line-in work is cancelled, then a clear of pending
	 * items and a clear of the play queue are queued, in that order, ahead of the new request. In
	 * off-car mode the call is refused with a toast.
	 */
	public void addSongsToQueue(final List<Song> songs)
	{
		if (songs==null||songs.size()==0)
		{
			return;	
		}
		if (appContext.mInOffCarMode)
		{
			showToast(getResources().getString(R.string.off_car_mode_warning));
			return;
		}
		
		appContext.mPendingAfterLineinManager.cancelAll();
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
		PendingPlayRequest request = new PendingPlayRequest();
		request.addToQueue = true;

		request.updatePlaylist = true;
		request.setPlayMode = true;
		request.playMode = Status.Playmode.shuffle;
		
		
		// Random start index in [0, size), because Math.random() is below 1. With 5 songs and a
		// random value of 0.73, the product 3.65 truncates to 3, the fourth song.
		request.offset = (int) (Math.random() * (double) songs.size());

		request.request = new SwitchState();
		
		ArrayList<PlaybackInfo> playList= request.entries;
		// Each song becomes a PlaybackInfo that carries its net song id and artwork URL, appended
		// to the request's own entries list through the playList reference.
		for(Song s:songs)
		{
			PlaybackInfo track = new PlaybackInfo();
			track.artist = s.getArtistName();
			track.album = s.getAlbumName();
			track.title = s.getSongName();
			track.artworkUrl = s.getAlbumLogo();
			track.netSongId = s.getSongId();
			track.type = 2;
			playList.add(track);
		}
		
		appContext.mPendingPlayManager.enqueueRequest(request);
	}

	@Override
	protected void onVisible()
	{
		AppLog.debug("XiamiRadioListFragment", getFragmentName()+" onVisible ");
		if (adapter != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadVisibleCovers();
				}
			});
		}
		if (adapter != null)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				loadRadios();
			}
		});
	}

	@Override
	public void setEmbedded(boolean embedded)
	{
		visibleToUser = embedded;
	}

	// 加载当前可见的电台封面
	void loadVisibleCovers()
	{
		if (loading)
		{
			return;
		}
		if (visibleToUser)
		{
			if (!isFragmentVisible())
			{
				return;
			}
		}
		if (paused)
		{
			return;
		}
		loading = true;
		String albumPath = null;
		if (listView != null)
		{
			// Visible positions 1 to 6 map to items 0 to 5; the bounds check drops position 0 and
			// any position past radioItems.
			for (int i = listView.getFirstVisiblePosition() - 1; i <= listView
					.getLastVisiblePosition() - 1; i++)
			{
				if (i >= 0 && i < radioItems.size())
				{
					if (radioItems.get(i).getCoverImage() == null && radioItems.get(i).coverUrl != null
							&& radioItems.get(i).isCoverNotFound == false)
					{
						albumPath = radioItems.get(i).coverUrl;
						break;
					}
				}
			}
		}
		if (albumPath != null)
		{
			loadCover(albumPath, true);
		}
		else
		{
			loading = false;
		}
	}

	/**
	 * True from onViewCreated until the first onResume consumes it; onDestroyView clears it.
	 */
	boolean needsLoad;
	
	@SuppressWarnings("deprecation")
	Drawable getDefaultIcon()
	{
		return getResources().getDrawable(R.drawable.icon_music);
	}

	/**
	 * Guards loadRadios so one page request runs at a time. page is the next page to ask for, and
	 * hasMore is the server's flag from the last page received.
	 */
	private boolean loadingRadios=false;
	List<Radio> radios;
	int page=1;
	boolean hasMore=false;
	/**
	 * Requests the current page for categoryId. On success the page is appended to radios, the
	 * list is rebuilt from all pages so far, and page advances. On error the error view becomes
	 * the empty view and the shown list is emptied, while radios and page stay as they were.
	 */
	public void loadRadios()
	{
		if(loadingRadios)
		{
			return;
		}
		loadingRadios = true;
		AppLog.debug("XiamiRadioListFragment", "try loadRadios,mCategoryId="+categoryId);
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("category_id", categoryId);
		params.put("page", page);
		XiamiCommonRequest.getRadioList(params, new IXiamiDataCallback<RadioList>()
		{
			
			@Override
			public void onError(int errorCode, String message)
			{
				AppLog.debug("XiamiRadioListFragment", "errorCode=" + errorCode + ",message=" + message);
				if(isViewDestroyed())
				{
					return;
				}
				loadingRadios = false;
				listView.setEmptyView(errorView);
				updateRadioList(new ArrayList<Radio>());
				pullList.onRefreshComplete();
			}
			
			@Override
			public void onSuccess(RadioList object)
			{
				AppLog.debug("XiamiRadioListFragment", "radioList=" + object);
				if(isViewDestroyed())
				{
					return;
				}
				radios.addAll(object.getRadios());
				listView.setEmptyView(emptyView);
				updateRadioList(radios);
				page=page+1;
				hasMore=object.isMore();
				loadingRadios = false;
				pullList.onRefreshComplete();
			}
		});

	}
	/**
	 * Rebuilds radioItems from the given radios and gives any name that StringUtils.isEqual
	 * matches to null the unknown-station string, which also changes the Radio itself. A non-empty
	 * list gets one trailing item built from the row count. The first call creates and attaches
	 * the adapter, and later calls refresh it. A cover pass is then posted.
	 */
	protected void updateRadioList(List<Radio> radios)
	{
		AppLog.debug("XiamiRadioListFragment", "updateAlbumListUi");
		radioItems.clear();
		for (Radio radio : radios)
		{
			if (StringUtils.isEqual(radio.getRadioName(), null))
			{
				radio.setRadioName(appContext.getString(R.string.unknown_radio_station));
			}
			radioItems.add(new XiamiRadioListItemInfo(radio.getRadioName(), null,radio.getRadioId(),radio.getPlayCount(),radio.getRadioLogo()));
		}
		if (!radioItems.isEmpty())
		{
			radioItems.add(new XiamiRadioListItemInfo(radioItems.size()));
		}
		if (adapter == null)
		{
			adapter = new RadioItemAdapter(getActivity(), radioItems);
			adapter.SetTextColor(R.color.yellow);
			adapter.setOnButtonClickListener(adapterListener);
			adapter.setDefaultCoverDrawable(getDefaultIcon());
			listView.setAdapter(adapter);
		}
		else
		{
			adapter.refresh(radioItems);
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				loadVisibleCovers();
			}
		});


	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Detaching the adapter means the next onVisible finds none and loads the list again.
		super.onDestroyView();
		listView.setAdapter(null);
		adapter = null;
		needsLoad = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cover loading stops until onResume clears this.
		paused = true;
	}

	private boolean hasTitle;
	private String title;
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (isViewDestroyed())
		{
			return;
		}

		if (needsLoad)
		{
			needsLoad = false;
			if (!visibleToUser)
			{
				loadRadios();
			}
		}
		if (!visibleToUser)
		{
			if (getTitleBarFragment() != null)
			{
				if (hasTitle)
				{
					getTitleBarFragment().setTitleAndIcon(title, 0);
				}
				getTitleBarFragment().setParentVisible(true);
			}
			if (getBottomBarFragment() != null)
			{
				getBottomBarFragment().setBottomBarVisible(true);
			}
		}
		paused = false;
		loadVisibleCovers();
	}
}
