/*
 * Shows a pull-to-refresh list of hifi tracks for an album, a music list, a first-page selection
 * or a search, and lets the user play, batch-edit, download or favorite them. onResume picks the
 * first load by trackType. The resulting Music entries go through updateTrackList, which rebuilds
 * trackItems with a leading header row and a trailing row, and queues each track with no cached
 * song detail in pendingUrls. loadPlayUrls then fetches details one track at a time, filling in
 * cover paths and play URLs. tryDownloadCover requests one missing cover at a time for visible
 * rows; the request is guarded by downloadLocked and restarted from coverHandler. Taps run
 * playFrom through showItemMenu's delayed guard.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.hifi.api.HifiApi;
import app.hifi.api.MusicUrls;
import app.hifi.api.ResultCallback;
import app.tracklist.HifiTrackItem;
import app.tracklist.HifiTrackListAdapter;
import app.tracklist.TrackListItem;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.hifi.data.AlbumDetails;
import com.minelix.ams501.hifi.data.Disk;
import com.minelix.ams501.hifi.data.Music;
import com.minelix.ams501.hifi.data.MusicListDetails;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DownloadRequest;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.library.util.TimeUtils;
import com.minelix.library.util.ValueRunnable;

import com.minelix.dms500.cover.CoverListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lists and managers are created in onViewCreated and views in initViews, so methods that read
 * trackItems, listView or adapter assume the view exists.
 */
public class HifiTrackListFragment extends BaseSupportFragment{
	private static final String TAG = "HifiTrackListFragment";

	public PullToRefreshListView pullToRefreshList;
	public ListView listView;
	public View emptyView;

	public View busyView;

	public HifiTrackListAdapter adapter;
	public CoverManager coverManager;
	/**
	 * Set true in onViewCreated and cleared by the first onResume, so the initial load runs once
	 * per view.
	 */
	public boolean needsLoad;
	/**
	 * Row model shared with the adapter: index 0 is a header row, then content rows, then possibly
	 * a trailing total or search row. List positions are one ahead of these indices.
	 */
	public List<HifiTrackItem> trackItems;
	public EditNetworkDialog editNetworkDialog;
	public DownloadSongManager downloadSongManager;
	public FavoriteManager favoriteManager;
	/**
	 * The row the edit dialog's download and favorite actions act on; it is set on every
	 * showEditNetworkDialog call.
	 */
	public HifiTrackItem selectedItem;
	/**
	 * True while a cover request from tryDownloadCover is in flight; coverHandler clears it on
	 * success or failure, so only one such request runs at a time.
	 */
	public boolean downloadLocked = false;
	/**
	 * Sent as the "id" option for both album and music-list loads; it stays -1 until setAlbumId is
	 * called.
	 */
	public long albumId = -1;
	/**
	 * Loaders append to this list; a pull refresh empties it only when no load is running.
	 */
	public List<Music> musicList;
	public boolean searchEnd = false;

	public List<Music> firstPageMusics;
	public TRACK_TYPE trackType;
	/**
	 * In search mode this is passed to the trailing row's constructor instead of a track count.
	 */
	public int firstPageIndex;

	/**
	 * One entry per kept track whose SongDetail was not cached. A null playUrl means not fetched
	 * yet, "" means the fetch failed, and anything else is the fetched URL.
	 */
	public List<TrackUrl> pendingUrls = new ArrayList<TrackUrl>();
	public TrackUrl pendingTrack;
	/**
	 * Keeps a second getSongDetail chain from starting while one is running.
	 */
	public boolean loadingUrls;

	/**
	 * Guards loadAlbumTracks and loadMusicListTracks against overlapping requests.
	 */
	public boolean loading;

	public LinearLayout subTitleBar;

	public boolean showTitleBar;

	public String sourceName;
	public String title;
	/**
	 * Set in onPause and cleared in onResume; tryDownloadCover requests nothing while it is set.
	 */
	public boolean paused;
	public boolean pendingRefresh;

	public HifiTrackListFragment() {
		new ReentrantLock();
	}

	public CoverListener coverListener = new CoverListener();
	/**
	 * Turns cover callbacks into coverHandler messages, so row updates and the next request happen
	 * in handleMessage. downloadCover also calls onCoverFailed directly for invalid albums.
	 */
	public class CoverListener implements com.minelix.dms500.cover.CoverListener{
		@Override
		public void onCoverDownloaded(CoverInfo coverInfo) {
			AppLog.log(TAG, String.format("onCoverDownloaded"));
			Message msg = new Message();
			msg.what = MSG_DOWNLOADED;
			msg.obj = coverInfo;
			coverHandler.sendMessage(msg);
		}
		@Override
		public void onAlbumRequested(AlbumInfo album) {

		}
		@Override
		public void onCoverStart(CoverInfo coverInfo) {
		}
		@Override
		public void onCoverFailed(CoverInfo coverInfo) {
			Message msg = new Message();
			msg.what = MSG_DOWNLOAD_FAILED;
			msg.obj = coverInfo;
			coverHandler.sendMessage(msg);
		}
	}

	/**
	 * Message codes that coverHandler dispatches on.
	 */
	private static final int MSG_DOWNLOADED =1;
	private static final int MSG_DOWNLOAD_FAILED =2;

	/**
	 * Chooses the loader used by onResume and pull refresh. UnderSearch also changes the trailing
	 * row and hides the back button.
	 */
	public enum TRACK_TYPE {
		TRACK_TYPE_UnderAlbum,
		TRACK_TYPE_UnderMusicList,
		TRACK_TYPE_UnderFristPageTrack,
		TRACK_TYPE_UnderSearch,
	}

	public HifiTrackListAdapter.HifiActionListener actionListener = new HifiTrackListAdapter.HifiActionListener() {
		@Override
		public void onEditClick(int index) {
			AppLog.log(TAG, "onClickEdit=" + index);
			// Index 0 is the header row, so its edit action opens batch edit over all content
			// rows. Any other index opens the single-track dialog.
			if(0 == index)
			{
				boolean empty = true;
				for(HifiTrackItem item : trackItems){
					if(item.type == ListItemType.CONTENT){
						empty = false;
						break;
					}
				}
				if(empty){
					showToast(appContext.getString(R.string.no_tracks));
					return;
				}
				
				CommonBatchEditFragment f = new CommonBatchEditFragment();
				// Drops any batch edit fragment already registered under the same tag before a
				// fresh one is pushed.
				getMainController().removeFragmentByTag(f.getFragmentName());

				List<TrackListItem> items = new ArrayList<TrackListItem>();
				for(HifiTrackItem item : trackItems){
					if(item.type == ListItemType.CONTENT){
						// 4 is the same type code this class passes to PlaybackInfo,
						// DownloadRequest and FavoriteTrack.
						TrackListItem temp = new TrackListItem(item.getName(), item.artist,
								item.album, item.url, item.path,
								4, 0, item.trackId, 0);
						temp.dateAdded = item.trackId;
						items.add(temp);
					}
				}
				f.setSourceItems(items);		
				//在离车模式，下载和加入按钮显示方式不同
				if(appContext.mInOffCarMode){
					f.setAddVisible(false);
					f.setDownloadVisible(true);
				}
				getMainController().pushFragment(f);
			} else {
				showEditNetworkDialog(index);
			}

		}

		@Override
		public void onPlayAllClick(int index) {
			if(appContext.mInOffCarMode){
				showToast(getResources().getString(R.string.off_car_mode_warning));
				return;
			}
			// With no content rows first is -1, and playFrom then shows the no_tracks toast
			// instead of playing.
			int first = findFirstContentIndex();
			//播放全部默认从第一首歌开始
			showItemMenu(first);
		}

		@Override
		public void onCoverMissing(int pos) {
			// The adapter reports a row drawn without a cover; tryDownloadCover returns at once if
			// a request is already running.
			tryDownloadCover();
		}
	};

		/**
	 * Ui mHandler
	 */
	public Handler coverHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Messages can arrive after the view is gone; the handler then ignores them, because
			// trackItems and adapter belong to the old view.
			if (viewDestroyed) return;

			switch (msg.what)
			{
				case MSG_DOWNLOADED:
				{
					CoverInfo coverInfo = (CoverInfo) msg.obj;
					// Only the first bitmap of the result is used.
					Bitmap bitmap = coverInfo.getBitmaps()[0];
					// The lock is cleared before the null check. A null bitmap therefore ends the
					// chain without leaving it locked, and a later tryDownloadCover call can start
					// it again.
					downloadLocked = false;
					AppLog.log(TAG, "MSG_Downloaded now, mIsDownloadLocked  = false");
					if (null == bitmap || getActivity() == null)
					{
						return;
					}
					for (HifiTrackItem track : trackItems)
					{
						// Every row whose path matches gets the cover, since several tracks can
						// share one cover path.
						if (coverInfo.getPath().equals(track.path))
						{
							track.setCover(new BitmapDrawable(getActivity().getResources(), bitmap));
							adapter.notifyDataSetChanged();
						}
					}
					if(getActivity() == null)
						return;

					//继续下载其他缺少封面的歌曲
					tryDownloadCover();
				}
				break;
				case MSG_DOWNLOAD_FAILED:
				{
					downloadLocked = false;
					CoverInfo coverInfo = (CoverInfo) msg.obj;
					// Marking the rows checked makes tryDownloadCover skip this path; without it
					// the same failing cover would be requested again at once.
					for (HifiTrackItem item : trackItems)
						if (coverInfo.getPath().equals(item.path))
							item.checked = true;

					//继续下载其他缺少封面的歌曲
					tryDownloadCover();
				}
				break;
				default:
					break;

			}
		}
	};

	/**
	 * Every callback here either logs or does nothing; list rows are not updated from download
	 * progress.
	 */
	public DownloadSongListener downloadListener = new DownloadSongListener() {
		@Override
		public void onDownloadStart(DownloadSongInfo downloadSongInfo) {

		}

		@Override
		public void onDownloadResumed(DownloadSongInfo downloadSongInfo) {
			AppLog.log(TAG, "onDownloadStart " + downloadSongInfo);
		}

		@Override
		public void onDownloadPaused(DownloadSongInfo downloadSongInfo) {

		}

		@Override
		public void onDownloadFinished(DownloadSongInfo downloadSongInfo) {

		}

		@Override
		public void onDownloadError(DownloadSongInfo downloadSongInfo) {
			AppLog.log(TAG, "onDownloadNotFound " + downloadSongInfo);
		}
	};
	
	/**
	 * A favorites change while paused only sets pendingRefresh.
	 */
	public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
		@Override
		public void onFavoritesChanged() {
			if(paused){
				pendingRefresh = true;
			}
		}
	};

	/**
	 * Builds one play request from all content rows. Example: rows [header, A, B, C, total] with
	 * startIndex 2 give offset countContentBefore(2) = 1, so playback starts at B within entries
	 * [A, B, C].
	 */
	public void playFrom(int startIndex)
	{
		
		int first = findFirstContentIndex();
		if(-1 == first)
		{
			showToast(appContext.getString(R.string.no_tracks));
			return;
		}
		
		// Pending line-in actions are cancelled, and the two clear objects are enqueued ahead of
		// the request so they come before it in the queue.
		appContext.mPendingAfterLineinManager.cancelAll();

		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(
				PendingPlayObject.TYPE.CLEAR_PENDING));
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(
				PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
		PendingPlayRequest request = new PendingPlayRequest();
		// Entries carry netSongId but no stream URL, so the request asks for URLs to be resolved.
		request.resolveUrl = true;
		request.addToQueue = true;
		request.addTags = true;
		request.updatePlaylist = true;
		//因为歌曲列表头为标题项需要跳过
		int newStart = countContentBefore(startIndex);
		request.offset = newStart;

		request.request = new SwitchState();
		ArrayList<PlaybackInfo> items = request.entries;
		for(HifiTrackItem item : trackItems){
			if(item.type != ListItemType.CONTENT)
				continue;
			PlaybackInfo track = new PlaybackInfo();
			track.artist = item.artist;
			track.album = item.album;
			track.title = item.name;
			// subtitle holds the large album image URL built in updateTrackList or loadPlayUrls.
			track.artworkUrl =item.subtitle;
			track.netSongId = item.trackId;
			track.type = 4;
			track.streamQuality =appContext.getHifiDefaultQuality();

			items.add(track);
		}
		
		appContext.mPendingPlayManager.enqueueRequest(request);
	}
	
	/**
	 * Builds a path-only cover request at the collect_image_size size. An invalid album is
	 * reported through coverListener as a failure, which still releases downloadLocked and marks
	 * the path checked.
	 */
	public void downloadCover(String path, boolean forceDownload)
	{
		AppLog.log(TAG, "downloadCover now!!!" );
		AlbumInfo album = new AlbumInfo(path, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
		CoverInfo coverInfo = new CoverInfo(album);
		coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
		coverInfo.setDownload(forceDownload);
		coverInfo.setListener(coverListener);
		coverListener.onAlbumRequested(album);
		AppLog.log(TAG, "album =" + album);
		if (!album.isValid())
		{
			AppLog.log(TAG, "album invalid");
			coverListener.onCoverFailed(coverInfo);
		}
		else
		{
			AppLog.log(TAG, "album valid");
			coverManager.requestCover(coverInfo);
		}

	}
	
	/**
	 * Returns null once the fragment is detached, because getResources needs an activity.
	 */
	public Drawable getDefaultCover()
	{
		if(getActivity() == null)
			return null;
		return getResources().getDrawable(R.drawable.icon_music);
	}
	
	/**
	 * Requests the cover of the first visible row that has no cover, has a path and was not marked
	 * as failed. Each success or failure message calls this again, so covers load one by one until
	 * no candidate is left.
	 */
	public void tryDownloadCover()
	{
		AppLog.log(TAG, "tryDownload now!!! mIsDownloadLocked = " + downloadLocked);

		if (downloadLocked)
			return;

		// Nothing is requested while paused; onResume calls this again after clearing paused.
		if (!paused)
		{
			downloadLocked = true;

			String path = null;

			if (listView != null)
			{
				// Visible positions are shifted down by one to get trackItems indices. Example:
				// positions 0 to 6 map to indices -1 to 5, and the bounds check skips -1.
				int start = listView.getFirstVisiblePosition() - 1;
				int end = listView.getLastVisiblePosition() - 1;

				for (int i = start; i <= end; ++i)
				{
					if ((i < 0) || (i >= trackItems.size()))
						continue;
					if ((trackItems.get(i).getCover() == null)
							&& (trackItems.get(i).path != null) && (trackItems.get(i).checked == false))
					{
						path = trackItems.get(i).path;
						break;
					}
				}
			}

			if (path != null)
			{
				downloadCover(path, true);
			}
			else
			{
				// With no candidate the lock is released right away; otherwise it stays set until
				// coverHandler gets a result.
				downloadLocked = false;
			}

		}
	}

	//逐首获取尚未取得播放地址的歌曲的url
	public void loadPlayUrls(){
		// Works as a chain: it fetches the first pending entry with a null playUrl, and each
		// callback sets playUrl (a URL or "") so that entry is not picked again, clears
		// loadingUrls and calls this again. The chain ends when no entry is left.
		if(loadingUrls)
			return;

		loadingUrls = true;
		pendingTrack = null;
		
		for(TrackUrl url : pendingUrls){
			if(null == url.playUrl){
				pendingTrack = url;
				break;
			}
		}
		
		if(null != pendingTrack){
			final HashMap<String, Object> option = new HashMap<String, Object>();
			AppLog.log(TAG, "loadTracksUnderAlbum" + " mAlbumId=" + albumId);

			option.put("id", pendingTrack.trackId);
			HifiApi.getSongDetail(option, new ResultCallback<SongDetail>() {
				@Override
				public void onError(int errorCode, String errorMsg) {
					AppLog.log(TAG, "errorCode=" + errorCode + ",message="
							+ errorMsg );
					if(isViewDestroyed())
						return;
					// "" marks the entry as done so the chain moves on instead of retrying it.
					pendingTrack.playUrl = "";
					for(HifiTrackItem track : trackItems){
						if(track.trackId == pendingTrack.trackId){
							track.url = "";
						}
					}
					loadingUrls = false;
					loadPlayUrls();
				}

				@Override
				public void onSuccess(SongDetail response) {
					AppLog.log(TAG, "songDetail=" + response);
					if(isViewDestroyed())
						return;
					//字符串播放时间->00:04:26 to毫秒 299000->5分钟
					for(HifiTrackItem track : trackItems){
						if(track.trackId == response.getId()){
							String smallimg = response.getSmallimg();
							String albumimg = response.getAlbumimg();
							if(null == albumimg){
								albumimg = smallimg;
							}
							
							// path holds the small image and acts as the cover key for
							// tryDownloadCover; subtitle holds the large one used as playback
							// artwork.
							track.path = MusicUrls.appendSuffix150(smallimg);
							track.subtitle = MusicUrls.appendSuffix520(albumimg);

							// Only first-page tracks take duration, artist and album from the
							// detail; the other types already got them from Music.
							if(trackType == TRACK_TYPE.TRACK_TYPE_UnderFristPageTrack){
								track.durationMs = TimeUtils.parseDuration(response.getPlaytimes());
								track.artist = response.getArtistname();
								track.album = response.getAlbumname();
							}
						}
					}

					// Newly filled paths can make visible rows eligible for cover download.
					tryDownloadCover();

					HashMap<String, Object> option1 = new HashMap<String, Object>();
					option1.put("url", response.getListenurl());
					option1.put("accountNo", appContext.mHifiAccountNo);

					// requestRaw returns its result directly, so this call completes inside
					// onSuccess before the chain continues.
					String raw = HifiApi.requestRaw(option1);

						long id = response.getId();

					if (raw != null) {

						String path = response.getSmallimg();
							// Caching the detail by id lets later updateTrackList rebuilds take
							// the URL and images straight from the cache and skip queueing the
							// track.
							appContext.mHifiPlayUrlCache.put(id, response);
							
							pendingTrack.playUrl = raw;
							for(HifiTrackItem track : trackItems){
								if(track.trackId == id){
									track.url = raw;
								}
							}
					} else {
						pendingTrack.playUrl = "";
						for(HifiTrackItem track : trackItems){
							if(track.trackId == id){
								track.url = "";
							}
						}
					}

					// Cleared before recursing; otherwise the guard at the top of loadPlayUrls
					// would return at once.
					loadingUrls = false;
					loadPlayUrls();
				}

			});
		}else{
			loadingUrls = false;
			AppLog.log(TAG, "loading whole track playUrl list complete");
			if(isViewDestroyed())
				return;
		}
	}
	
	//下载专辑专辑每首歌曲
	public void loadAlbumTracks(){
		// Appends the musics of every disk of the album to musicList, rebuilds the rows and starts
		// URL loading.
		if(loading)
			return;

		loading = true;

		final HashMap<String, Object> option = new HashMap<String, Object>();
		AppLog.log(TAG, "loadTracksUnderAlbum" + " mAlbumId=" + albumId);

		option.put("id", albumId);
		HifiApi.getAlbumDetails(option, new ResultCallback<AlbumDetails>() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				AppLog.log(TAG, "errorCode=" + errorCode + ",message="
						+ errorMsg );
				
				if(isViewDestroyed())
					return;
				
				// On failure the spinner stops and the empty view is attached, so an empty list
				// shows the empty state.
				loading = false;
				pullToRefreshList.onRefreshComplete();
				listView.setEmptyView(emptyView);
				busyView.clearAnimation();
				busyView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(AlbumDetails response) {
				AppLog.log(TAG, "albumDetails=" + response);
				
				if(isViewDestroyed())
					return;
				
				List<Disk> disks = response.getDisks();
				
				for(Disk d : disks){
					musicList.addAll(d.getMusics());
				}

				listView.setEmptyView(emptyView);
				// updateTrackList must run first because it refills pendingUrls, which
				// loadPlayUrls reads.
				updateTrackList(musicList);
				loadPlayUrls();
				
				busyView.clearAnimation();
				busyView.setVisibility(View.GONE);

				loading = false;
				pullToRefreshList.onRefreshComplete();
			}
		});
	}

	//下载歌单每首歌曲
	public void loadMusicListTracks(){
		if(loading)
			return;

		loading = true;

		final HashMap<String, Object> option = new HashMap<String, Object>();
		AppLog.log(TAG, "loadTracksUnderMusicList" + " mAlbumId=" + albumId);

		option.put("id", albumId);
		// Same flow as loadAlbumTracks, except the response gives one flat list with no disks.
		HifiApi.getMusicListDetails(option, new ResultCallback<MusicListDetails>() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				AppLog.log(TAG, "errorCode=" + errorCode + ",message="
						+ errorMsg );
				
				if(isViewDestroyed())
					return;
				
				loading = false;
				pullToRefreshList.onRefreshComplete();
				listView.setEmptyView(emptyView);
				busyView.clearAnimation();
				busyView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(MusicListDetails response) {
				AppLog.log(TAG, "musicListDetails=" + response);
				
				if(isViewDestroyed())
					return;

				musicList.addAll(response.getMusicListItems());
				listView.setEmptyView(emptyView);
				updateTrackList(musicList);
				loadPlayUrls();
				
		        busyView.clearAnimation();
		        busyView.setVisibility(View.GONE);

				loading = false;
				pullToRefreshList.onRefreshComplete();
			}
		});
	}

	public void loadSearchMore()
	{
		
	}

	/**
	 * Returns -1 when there are no content rows, for example when trackItems is empty.
	 */
	public int findFirstContentIndex(){
		for(int x = 0; x < trackItems.size(); ++x){
			if(trackItems.get(x).type == ListItemType.CONTENT){
				return x;
			}
		}
		return -1;
	}
	
	/**
	 * Counts content rows before index x and stops at the first content row at or after x.
	 * Example: [header, A, B, total] with x = 2 returns 1.
	 */
	public int countContentBefore(int x){
		int count = 0;
		for(int y = 0; y < trackItems.size(); ++y){
			if(trackItems.get(y).type == ListItemType.CONTENT){
				if(y < x){
					++count;
				}else{
					break;
				}
			}
		}
		return count;
	}
	
	/**
	 * Runs playFrom(position) through PlaybackSwitchGuard after a 300 ms delay; the position
	 * travels boxed in the ValueRunnable's value.
	 */
	public void showItemMenu(final int position){
		PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
		guard.setFragmentManager(getFragmentManager());
		guard.runGuardedWithDelay(new ValueRunnable(position) {
			@Override
			public void run() {
				int x = (Integer) value;
				playFrom(x);
			}
		}, 300);
		
	}

	public void showEditNetworkDialog(int index)
	{
		// The dialog is created only when none is showing; its dismiss listener nulls the field so
		// the next call builds a new one.
		if(null == editNetworkDialog)
		{
			editNetworkDialog = new EditNetworkDialog();
			editNetworkDialog.setDismissListener(new DialogDismissListener()
			{
				@Override
				public void onDismiss()
				{
					editNetworkDialog = null;
				}
			});

			editNetworkDialog.setListener(new EditNetworkDialog.EditNetworkListener()
			{

				@Override
				public void onDownload()
				{
					DownloadRequest request = new DownloadRequest(selectedItem.artist,
							selectedItem.album, selectedItem.name, selectedItem.url,
							selectedItem.path, 4, selectedItem.trackId);

					request.setFragmentManager(getFragmentManager());
					request.showDownloadTypeDialog();
				}
				
				@Override
				public void onFavorite()
				{
					FavoriteTrack track = new FavoriteTrack(selectedItem.artist, selectedItem.album, 
							selectedItem.name, null, selectedItem.path, 4, selectedItem.trackId);
					// Toggles the favorite, then reads the state again so the dialog's favorite
					// mark matches what the manager now holds.
					if(favoriteManager.containsFavorite(track))
					{
						favoriteManager.removeFavorite(track, favoriteListener);
					}
					else
					{
						favoriteManager.addFavorite(track, favoriteListener);
					}
					
					if(favoriteManager.containsFavorite(track)) editNetworkDialog.setFavorite(true);
					else editNetworkDialog.setFavorite(false);
					
					// Favorites are saved after each toggle.
					favoriteManager.saveFavorites();
				}

			});
			editNetworkDialog.showDialog(getChildFragmentManager());
		}

		// Set even when the dialog already exists, so its actions always use the latest index.
		selectedItem = trackItems.get(index);
		FavoriteTrack track = new FavoriteTrack(selectedItem.artist, selectedItem.album, 
				selectedItem.name, null, selectedItem.path, 4, selectedItem.trackId);
		if(favoriteManager.containsFavorite(track)) editNetworkDialog.setFavorite(true);
		else editNetworkDialog.setFavorite(false);

		// With no internet the download action is disabled.
		if(appContext.mIsNoInternet){
			editNetworkDialog.setDownloadEnabled(false);
		}
	}
	
	public void setAlbumId(long albumId)
	{
		this.albumId = albumId;
	}
	
	public void setShowTitleBar(boolean showTitleBar)
	{
		this.showTitleBar = showTitleBar;
	}
	
	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setFirstPage(List<Music> firstPage, int pageIndex)
	{
			this.firstPageMusics = firstPage;
		this.firstPageIndex = pageIndex;
	}
	
	public void setTrackType(TRACK_TYPE type)
	{
		this.trackType = type;
	}

	/**
	 * Rebuilds every row from music: a header row, one row per free non-DTS track, then a trailing
	 * row. Example: three musics with one priced give [header, A, C, total], and the total row
	 * gets size - 1 = 2 content rows.
	 */
	public void updateTrackList(List<Music> music)
	{
		AppLog.log(TAG, "updateTrackListUi");

		trackItems.clear();
		pendingUrls.clear();;

		if (music.size() > 0)
		{
			trackItems.add(new HifiTrackItem());
		}

		for (Music m : music)
		{
			//跳过DTS歌曲和收费歌曲
			if(0 == m.getPrice() &&
					!MusicUrls.isDtsMusic(m)){
				SongDetail detail = appContext.mHifiPlayUrlCache.get(m.getId());
				String url = null;
				String smallimg = null;
				String albumimg = null;
				// With no cached detail the track is queued for loadPlayUrls, and its URL and
				// images stay null for now.
				if(detail == null){
					pendingUrls.add(new TrackUrl(m.getId()));
				}else{
					url = detail.getListenurl();
					smallimg = detail.getSmallimg();
					albumimg = detail.getAlbumimg();
					// Without albumimg, both image fields end up holding smallimg.
					if(null == albumimg){
						albumimg = smallimg;
						smallimg = albumimg;
					}
					
				}
				
				trackItems.add(new HifiTrackItem(m.getName(), m.getId(), null,
						m.getTotaltime() != null ? TimeUtils.parseDuration(m.getTotaltime()) : 0,
						m.getArtist(), url,m.getAlbumname(), 
						MusicUrls.appendSuffix150(smallimg), MusicUrls.appendSuffix520(albumimg)));
			}
		}

		if(!trackItems.isEmpty()){
			if(trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch)
			{
				// In search mode the trailing row is added only while searchEnd is false.
				if(!searchEnd) trackItems.add(new HifiTrackItem(this.firstPageIndex));
			}
			else
			{
				AppLog.log(TAG, "listTrack.size() = " + trackItems.size());
				//播放全部|选择的尾部添加"共x首歌曲"
				trackItems.add(new HifiTrackItem(trackItems.size() - 1));
			}
		}
		
		// adapter is reset to null in onViewCreated, so each new view builds and attaches it once;
		// later rebuilds only swap the items.
		if(adapter == null)
		{
			adapter = new TrackListAdapter(getActivity(), trackItems);
			adapter.setTextColorResId(R.color.yellow);
			adapter.setActionListener(actionListener);
			adapter.setDefaultCover(getDefaultCover());
			listView.setAdapter(adapter);
		}
		else
		{
			adapter.setItems(trackItems);
		}

		// The cover scan goes through coverHandler instead of running inline; it reads listView's
		// visible positions.
		coverHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				tryDownloadCover();
			}
		});
	}

	/**
	 * Shows the trailing row's total as the count followed by the songs_unit string.
	 */
	public class TrackListAdapter extends HifiTrackListAdapter{
		public TrackListAdapter(Context c, List<? extends HifiTrackItem> items) {
			super(c, items);
		}

		@Override
		public String getTotalText(int count) {
			return count + HifiTrackListFragment.this.getResources().getString(R.string.songs_unit);
		}
	}
	
	/**
	 * Tracks the play URL fetch for one track id; see pendingUrls for the values playUrl can hold.
	 */
	public class TrackUrl{
		public TrackUrl(long id){
			trackId = id;
		}
		public long trackId;
		public String playUrl;
	}

	@Override
	public String getFragmentName() {
		return "HifiTrackListFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_track_list;
	}

	/**
	 * Resets per-view state and registers the download and favorite listeners, which onDestroyView
	 * removes.
	 */
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);
		loading = false;
		needsLoad = true;
		musicList = new ArrayList<Music>();
		trackItems = new ArrayList<HifiTrackItem>();
		adapter = null;
		favoriteManager = appContext.mFavoriteManager;
		favoriteManager.addListener(favoriteListener);
		DownloadedFileManager downloadManager = appContext.mDownloadedFileManager;
		downloadSongManager = appContext.mDownloadSongManager;
		downloadSongManager.addListener(downloadListener);
		coverManager = CoverManager.getInstance();
		initViews(v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		downloadSongManager.removeListener(downloadListener);
		favoriteManager.removeListener(favoriteListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Runs the first load for the chosen type, then clears paused, sets the title and bottom bars
	 * and restarts cover loading.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(isViewDestroyed())
			return;

		AppLog.log(TAG, "XiamiTrackList onResume ");
		if (needsLoad) {
			needsLoad = false;

			if (trackType == TRACK_TYPE.TRACK_TYPE_UnderAlbum) {
				loadAlbumTracks();
			}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderMusicList) {
				loadMusicListTracks();
			}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderFristPageTrack) {
				if (this.firstPageMusics!=null && this.firstPageMusics.size()>0) {
					// For first-page tracks only the first music's detail is fetched, to copy its
					// price; either way the list is built from firstPageMusics. The price decides
					// whether updateTrackList keeps that track.
					appContext.getHifiSongDetail(this.firstPageMusics.get(0).getId(),new ResultCallback<SongDetail>() {
						@Override
						public void onSuccess(SongDetail response) {
							if (firstPageMusics!=null&&firstPageMusics.size()>0) {
								firstPageMusics.get(0).setPrice(response.getPrice());
							}
							listView.setEmptyView(emptyView);
							updateTrackList(firstPageMusics);
							loadPlayUrls();
							busyView.clearAnimation();
							busyView.setVisibility(View.GONE);
						}

						@Override
						public void onError(int code, String message) {
							if (isViewDestroyed())
								return;
							listView.setEmptyView(emptyView);
							updateTrackList(firstPageMusics);
							loadPlayUrls();
							busyView.clearAnimation();
							busyView.setVisibility(View.GONE);

						}
					});
				}
			}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch) {
				loadSearchMore();
			}

		}

		// paused must be cleared before the tryDownloadCover call below, which otherwise returns
		// without requesting.
		paused = false;

		if(null != getTitleBarFragment()){
			// An embedded sub title bar or search mode hides the back button; otherwise the title
			// bar shows sourceName with a back button.
			if(showTitleBar || trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch){
				getTitleBarFragment().setBackVisible(false);
			}else{
				getTitleBarFragment().setTitleAndIcon(sourceName, 0);
				getTitleBarFragment().setBackVisible(true);
			}
		}

		if(null != getBottomBarFragment()){
			getBottomBarFragment().setBottomBarVisible(true);
		}

		tryDownloadCover();
	}

	/**
	 * Binds the views and the refresh, scroll-end and click handlers, and starts the busy spinner.
	 */
	public void initViews(View root){	
        emptyView = root.findViewById(R.id.list_empty_view);
        View errorView = root.findViewById(R.id.list_error_view);
		
		subTitleBar = (LinearLayout) root
				.findViewById(R.id.sub_title_bar);
		if (showTitleBar) {
			subTitleBar.setVisibility(View.VISIBLE);
			ImageButton back = (ImageButton) root
					.findViewById(R.id.btn_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainController().popFragment();
				}
			});
			TextView title_text = (TextView) root
					.findViewById(R.id.text_title);
			title_text.setText(title);
		}
		
		pullToRefreshList = (PullToRefreshListView) root
				.findViewById(R.id.list_track);

		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = CommonUtils
						.getDateTimeString();
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// When a load is already running the list is left alone, and the loader called
				// below returns at once.
				if (!loading) {
					musicList.clear();
				}
				
				if (trackType == TRACK_TYPE.TRACK_TYPE_UnderAlbum) {
					loadAlbumTracks();
				}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderMusicList) {
					loadMusicListTracks();
				}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderFristPageTrack) {
					// First-page tracks are not fetched again: the rows are rebuilt from
					// firstPageMusics and the refresh indicator is dismissed after 700 ms.
					updateTrackList(firstPageMusics);
					loadPlayUrls();
					coverHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullToRefreshList.onRefreshComplete();
						}
					}, 700);
				}else if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch) {
					loadSearchMore();
				}

			}
		});
		
		pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Only search mode with searchEnd set calls loadSearchMore; every other case shows
				// the no_more_content toast.
				if (trackType == TRACK_TYPE.TRACK_TYPE_UnderSearch)
				{
					if (searchEnd)
					{
						loadSearchMore();
						return;
					}
				}
				showToast(getActivity().getString(R.string.no_more_content));
			}
		});

		listView = pullToRefreshList.getRefreshableView();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long id) {
				// Shifted by one to a trackItems index, matching the offset used in
				// tryDownloadCover.
				int position = i - 1;
				AppLog.log(TAG, "list_album position = " + position);
				if(position < trackItems.size()){
					// In off-car mode a tap opens an audition dialog at "normal" quality instead
					// of starting playback.
					if(appContext.mInOffCarMode){
						HifiTrackItem item = trackItems.get(position);
						//离车模式下点击列表项时显示试听对话框
						PlaybackInfo track = new PlaybackInfo();
						track.artist = item.artist;
						track.album = item.album;
						track.title = item.name;
						track.artworkUrl =item.subtitle;
						track.netSongId = item.trackId;
						track.type = 4;
						track.streamQuality ="normal";
						AuditionDialogFragment f = new AuditionDialogFragment();
						f.setTrack(track);
						f.showDialog(getFragmentManager());
						
					}else{
						showItemMenu(position);
					}
				}
			}
		});
		// The spinner keeps running until a load callback clears its animation and hides it.
		Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyView = root.findViewById(R.id.img_busy);
        busyView.startAnimation(loadingAnimation);
        busyView.setVisibility(View.VISIBLE);
	}
}
