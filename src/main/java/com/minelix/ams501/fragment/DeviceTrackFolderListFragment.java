/*
 * Shows the device's music as a folder list and drives copy, move and delete of a folder's tracks.
 * A reload fetches every song over MPD and groups the songs by parent path into FolderEntry
 * records. Those records become adapter rows, with playlist names and a USB placeholder sometimes
 * added along the way. Database updates, USB insert or removal, resume, visibility and
 * pull-to-refresh all lead to refreshFolderList. Editing takes two steps that share
 * MainApplication's static mode values: the edit chooser stores the track list and a copy or move
 * mode, and the paste dialog later reads them to start the transfer, whose progress feeds a dialog
 * or a notification.
 */
package com.minelix.ams501.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.util.AppLog;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;
import app.fileops.FileOperationProgressListener;
import com.minelix.library.util.DialogDismissListener;
import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.tracklist.FolderListAdapter;
import app.tracklist.FolderListItem;
import app.transfer.FtpDirectoryTask;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PlaylistNames;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.library.mpd.data.AllList;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceTrackFolderListFragment extends BaseSupportFragment {
	/**
	 * Prefix for every AppLog call in this class; the leading space is part of the tag.
	 */
	public String logTag = " DeviceTrackFolderListFragment";
	private Context hostContext;
	/**
	 * Orders every folder row except the first in updateFolderListUi; it is created in initViews.
	 */
	public AlbumComparator folderComparator;

	// 列表功能适配器
	public FolderListAdapter adapter;
	// 列表中文件夹项目
	public List<FolderListItem> folderItems;
	/**
	 * Grouped songs from the last reload; collectSongEntries and findSongsForPath search it by
	 * path, so it has to match the rows in folderItems.
	 */
	public List<FolderEntry> folderEntries;

	// PullToRefreshListView,刷新和显示文件夹列表的控件
	private PullToRefreshListView pullToRefreshList;
	// UI主线程 Handler
	public Handler handler = new Handler();
	// ListView
	public ListView listView;
	// 服务器端的全部列表
	public AllList allList;
	// 文件复制和拷贝dialog
	private TrackEditDialogFragment selectDialog;
	/**
	 * The paste dialog currently shown, if any; it is replaced on each show and dismissed when the
	 * fragment goes invisible or a folder is opened.
	 */
	private TrackEditDialogFragment pasteDialog;

	/**
	 * Device-root label from resources, passed as the destination to copyFiles and moveFiles.
	 */
	public String rootName;

	/**
	 * The entry with this path is pinned first in the list, and it is added empty when no song
	 * lives there.
	 */
	public String musicDirectory;
	/**
	 * Prefix that marks USB folders, and also the path of the USB placeholder entry.
	 */
	public String usbRootPath = "usb1";

	// 文件夹项的编辑按钮:弹出复制/移动/删除选择框
	public FolderListAdapter.ItemClickListener itemEditListener = new FolderListAdapter.ItemClickListener() {
		// Opens the copy, move or delete chooser for one folder, only while the app mode is 100;
		// the folder's songs become the shared track list and the mode code becomes 104, which
		// onVisible and showPasteDialogIfNeeded test later.
		@Override
		public void onEditClick(int position) {
			if (folderItems.get(position).songCount == 0) {
				return;
			}
			// Any previous chooser is dismissed so only one is on screen.
			if (selectDialog != null) {
				selectDialog.dismiss();
			}
			if (MainApplication.getAppMode() == 100) {
				ArrayList<FileItem> fileList = collectSongEntries(folderItems.get(position).path);
				// A path not found in folderEntries yields an empty list, so nothing is shown.
				if (fileList.size() == 0) {
					return;
				}
				selectDialog = new TrackEditDialogFragment();
				MainApplication.setTrackList(fileList);
				MainApplication.setAppModeCode(104);
				selectDialog.setButtonsLocked(false);
				selectDialog.setMode(TrackEditDialogFragment.MODE_EDIT);
				selectDialog.setClickListener(copyMoveClickListener);
				selectDialog.setNextPlayVisible(false);
				selectDialog.showDialog(getFragmentManager());
			}
		}

		// Play-all has no action on this screen.
		@Override
		public void onPlayAllClick(int position) {
		}
	};

	// 加载在线的所有歌曲列表
	private void loadSongList() {
		// Requests the song list with searchFile and builds rows from it straight away; only when
		// isComplete is true does a listAll request follow, and its result adds playlist names and
		// rebuilds the rows a second time.
		MpdCommonRequest.searchFile(null, new ResponseCallback<SongList>() {
			@Override
			public void onError(int errorCode, String message) {
				AppLog.log(logTag, "can't get trackList," + "errorCode="
						+ errorCode + ",message=" + message);
				// Callbacks can arrive after the view is gone; touching pullToRefreshList then
				// would act on a destroyed view.
				if (isViewDestroyed()) {
					return;
				}
                pullToRefreshList.onRefreshComplete();
			}

			@Override
			public void onSuccess(final SongList songs) {
				if (isViewDestroyed()) {
					return;
				}
				if (songs.isComplete()) {
					// The song list is handed to DataCallback so the inner callback can read it
					// back as value.
					MpdCommonRequest.listAll(null, new DataCallback<AllList>(songs) {
						@Override
						public void onError(int errorCode, String message) {
                            AppLog.log(logTag, "can't get trackList," + "errorCode="
                                    + errorCode + ",message=" + message);
                            if (isViewDestroyed()) {
                                return;
                            }
							// 获取播放列表等信息失败
                            allList = null;

						}
						
						@Override
						public void onSuccess(AllList allPlayList) {
							// The song list passed to the DataCallback constructor comes back
							// through value; this local shadows the outer parameter.
							SongList songs = (SongList) value;
							// allList is stored before the view check, so it is kept even when the
							// view is already gone.
							allList = allPlayList;
							if (isViewDestroyed()) {
								return;
							}
							// Each playlist name becomes a Song whose file is that name, so
							// groupSongsByFolder files it under the name's parent path like any
							// track; a name whose parent path comes back null is dropped.
							List<String> playlists = PlaylistNames
									.getPlaylistNames(allList);
							for (String playlist : playlists) {
								Song song = new Song();
								song.setFile(playlist);
								songs.list.add(song);
							}

							// Builds the entries from scratch, replacing the ones made from the
							// bare song list.
							folderEntries = groupSongsByFolder(songs.list);
						
							// 更新ListView界面
							updateFolderListUi(folderEntries);
						}
					});
				}
				// This runs right after listAll is sent, not after it returns, so the first rows
				// never include playlists.
				AppLog.log(logTag, "getTrackList success,data size = "
						+ songs.list.size());
				folderEntries = groupSongsByFolder(songs.list);
				// 更新ListView界面
				updateFolderListUi(folderEntries);
				// Ends the pull-to-refresh spinner after the first rebuild; the listAll round trip
				// does not hold it open.
				pullToRefreshList.onRefreshComplete();
			}
		});
	}

	/**
	 * On the file-progress broadcast, forgets a paused progress dialog so the next progress call
	 * builds a fresh one, and cancels the progress notification.
	 */
	public BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.minelix.ams501phone.ACTION_FILE_PROGRESS".compareTo(intent.getAction()) == 0) {
				if (progressDialog != null && progressDialog.isPaused()) {
					progressDialog = null;
				}
				FileProgressNotifier.getInstance().cancel();
			}
		}

	};
	/**
	 * Shows or hides the paste dialog. A true show state opens it only when the mode code is 105
	 * and the app mode is 101 or 102, the values set for copy and move. A false state dismisses
	 * any open paste dialog.
	 */
	public BroadcastReceiver trackEditReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("track_edit_dialog_receive".compareTo(intent.getAction()) == 0) {
				AppLog.log(logTag, "receive TrackEditDialogFragment action");
				boolean showState = intent.getBooleanExtra(
						"track_edit_dialog_show_state", false);
				if (showState) {
					if ((MainApplication.getAppModeCode() == 105)
							&& ((MainApplication.getAppMode() == 101) || (MainApplication
									.getAppMode() == 102))) {

						pasteDialog = new TrackEditDialogFragment();
						pasteDialog
								.setMode(TrackEditDialogFragment.MODE_PASTE);
						pasteDialog.setClickListener(pasteClickListener);
						pasteDialog.showDialog(getFragmentManager());

					}
				} else {
					if (!showState && (pasteDialog != null)) {
						pasteDialog.dismiss();
					}
				}
			}
		}
	};

	/**
	 * Converts the songs of the first entry whose path matches into FileItems built from each
	 * song's file and title; an unknown path gives an empty list, never null.
	 */
	private ArrayList<FileItem> collectSongEntries(String path) {
		List<Song> songList = null;
		for (FolderEntry item : folderEntries) {
			if (item.path.equals(path)) {
				songList = item.songs;
				break;
			}
		}
		ArrayList<FileItem> trackList = new ArrayList<FileItem>();
		if (songList != null) {
			AppLog.log(logTag, "songList size = " + songList.size());
			for (Song song : songList) {
				trackList.add(new FileItem(0, song.file,
						song.getTitle()));
			}
		}
		return trackList;
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The list position is one more than the folderItems index: position 1 opens
			// folderItems[0].
			int itemPosition = position;
			itemPosition = itemPosition - 1;
			AppLog.log(logTag, "position = " + itemPosition);
			FolderListItem info = folderItems.get(itemPosition);
			{
				// Opens the folder in a DeviceTrackListFragment that receives the cached songs and
				// is asked to scroll to the selected track.
				DeviceTrackListFragment fragment = new DeviceTrackListFragment();
				fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
				fragment.setFolderPath(info.path);
				fragment.setScrollToSelected(true);
				AppLog.log(logTag, "info.path = " + info.path);
				fragment.setSongList(findSongsForPath(info.path));

				// The title is the text after the last slash, so "music/rock" gives "rock"; a path
				// without a slash stays whole because lastIndexOf returns -1 and the start becomes
				// 0.
				String subDirName = info.path;
				try {
					subDirName = subDirName.substring(
							subDirName.lastIndexOf("/") + 1,
							info.path.length());
				} catch (Exception e) {
				}
				fragment.setPlaylistName(subDirName);

				// An open paste dialog is closed before leaving so it does not stay over the next
				// screen.
				if (pasteDialog != null) {
					pasteDialog.dismiss();
				}

				getMainController().pushFragment(fragment);
			}
		}
	};

	/**
	 * Returns null for an unknown path and also for entries with subCount 0. Those are the
	 * placeholders, whose song list holds only the null that the FolderEntry constructor added.
	 */
	private List<Song> findSongsForPath(String path) {
		for (FolderEntry item : folderEntries) {
			if (item.path.equals(path)) {
				AppLog.log(logTag, "find path = " + item.path + " subCounts = "
						+ item.subCount);
				if (item.subCount == 0) {
					return null;
				}
				return item.songs;
			}
		}

		return null;
	}

	/**
	 * Passes the selected position to the adapter and redraws so its highlight follows the
	 * selection.
	 */
	private OnItemSelectedListener onSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			AppLog.log(logTag, "list_alltracks onItemSelected = " + pos);
			if (adapter != null) {
				adapter.onItemSelected(pos);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Kept as one field so mpdUpdateListener can remove a queued copy before posting it again.
	 */
	public Runnable refreshRunnable = new Runnable() {
		public void run() {
			if (isViewDestroyed()){
				return;
			}
			refreshFolderList();
		}
	};

	public DbUpdateStatusManager.DbUpdateListener mpdUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
		@Override
		public void onDbUpdateState(int status) {
			if (isViewDestroyed()) {
				return;
			}
			
			// While hidden, the reload is deferred by setting pendingRefresh, which onVisible acts
			// on.
			if (!isFragmentVisible()) {
                pendingRefresh = true;
				return;
			}
			else {
				AppLog.log(logTag, "try refresh now");
				// Removing first collapses a burst of database updates into a single queued
				// reload.
				handler.removeCallbacks(refreshRunnable);
				handler.post(refreshRunnable);
			}

		}
	};
	public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener() {
		@Override
		public void onIdleInfo(DeviceIdleInfoList info) {
			// Each USB insert or removal entry starts its own reload, so a batch holding two such
			// entries reloads twice.
			for (DeviceIdleInfo idleInfo : info.mIdleList) {
				if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbInsert) {
					AppLog.log(logTag, "find usb insert now");
					if (isViewDestroyed()) {
						continue;
					}
					refreshFolderList();
				} else if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbPop) {
					AppLog.log(logTag, "find usb pop now");
					if (isViewDestroyed()) {
						continue;
					}
					refreshFolderList();
				}
			}
		}
	};

	/**
	 * Every reload path ends here; it does nothing once the view is destroyed.
	 */
	public void refreshFolderList() {
		if (isViewDestroyed()) {
			return;
		}
		loadSongList();

	}

	/**
	 * Reopens the paste dialog when a copy or move was chosen (mode code 104, app mode 101 or 102)
	 * but not yet pasted, since pasting moves the app mode to 103 or 100.
	 */
	public void showPasteDialogIfNeeded() {
		if (MainApplication.getAppModeCode() == 104
				&& ((MainApplication.getAppMode() == 101) || (MainApplication
						.getAppMode() == 102))) {
			pasteDialog = new TrackEditDialogFragment();
			pasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
			pasteDialog.setClickListener(pasteClickListener);
			pasteDialog.showDialog(getFragmentManager());
		}
	}
	/**
	 * Starts true so the first onVisible loads; mpdUpdateListener sets it again while the fragment
	 * is hidden.
	 */
	public boolean pendingRefresh = true;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_device_forderlist_2;
	}
	
	@Override
	public String getFragmentName() {
		return "DeviceTrackFolderListFragment";
	}
	
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// A null adapter makes updateFolderListUi build a new one for this view's ListView.
		this.adapter = null;
		folderEntries = new ArrayList<FolderEntry>();
		// Each listener and receiver registered here is removed again in onDestroyView.
		appContext.mMpdUpdateDatabaseManager.addListener(mpdUpdateListener);
		hostContext = getActivity();
		rootName = hostContext.getString(R.string.device_root);
		musicDirectory = appContext.getDeviceMusicDirectory();

		appContext.mBcsIdleManager.addListener(idleListener);
		IntentFilter fil = new IntentFilter();
		fil.addAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");

		if (Build.VERSION.SDK_INT >= 34) { // 34为Android14
			// From API 34, a receiver registered on a context must state whether it is exported;
			// NOT_EXPORTED limits it to broadcasts from this app.
			getContext().registerReceiver(progressReceiver,fil, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(progressReceiver,fil);
		}

		IntentFilter filter = new IntentFilter();

		filter.addAction("track_edit_dialog_receive");
		// This receiver goes to appContext.mLocalBroadcastManager, separate from the context
		// receiver above, and is unregistered there too.
		appContext.mLocalBroadcastManager.registerReceiver(trackEditReceiver,filter);
		
		// folderItems and listView, which updateFolderListUi needs, are only created inside
		// initViews.
		initViews(view);
		
	}
	
	@Override
	public void onInvisible() {
		super.onInvisible();
		// The paste dialog is closed while hidden; onVisible reopens it if the copy or move is
		// still pending.
		if (pasteDialog != null) {
			pasteDialog.dismiss();
		}
	}


	@Override
	public void onVisible() {
		AppLog.log(logTag, getFragmentName() + " onVisible ");
		
		// Same condition as showPasteDialogIfNeeded: a chosen copy or move still waiting for
		// paste.
		if (MainApplication.getAppModeCode() == 104
				&& ((MainApplication.getAppMode() == 101) || (MainApplication
						.getAppMode() == 102))) {
			pasteDialog = new TrackEditDialogFragment();
			pasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
			pasteDialog.setClickListener(pasteClickListener);
			pasteDialog.showDialog(getFragmentManager());
		}
		// Skips the reload when rows exist and nothing changed while the fragment was hidden.
		if ((this.adapter != null) && (!pendingRefresh)) {
			return;
		}
	    // Posted so the reload runs after onVisible returns; the flag is cleared only when it
	    // runs.
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	        	pendingRefresh = false;
	    		refreshFolderList();
	        }
	      }					
	    );
	}

	/**
	 * Set through setEmbedded; when true, onResume skips its reload.
	 */
	public boolean hidden;

	@Override
	public void setEmbedded(boolean embedded) {
		this.hidden = embedded;
	}

	// 生命周期:视图销毁,在此主动清除引用
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes each registration from onViewCreated so no callback reaches this view after it is
		// gone; clearing adapter makes the next view start fresh.
		getContext().unregisterReceiver(progressReceiver);
		appContext.mLocalBroadcastManager.unregisterReceiver(trackEditReceiver);
		appContext.mMpdUpdateDatabaseManager.removeListener(mpdUpdateListener);
		appContext.mBcsIdleManager.removeListener(idleListener);
		this.listView.setAdapter(null);
		this.adapter = null;

	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// A resume reloads unless the fragment was marked embedded.
		if (!hidden) {
			refreshFolderList();
		}
	}
	/**
	 * One folder row's data. For grouped entries subCount equals songs.size(), because both grow
	 * together. The constructor always stores the given song, even null, so placeholders hold one
	 * null song with subCount 0.
	 */
	public class FolderEntry {
		public FolderEntry(String path, int subCount, Song song) {
			this.path = path;
			this.subCount = subCount;
			songs = new ArrayList<Song>();
			songs.add(song);
		}

		public String path;
		public List<Song> songs;
		public int subCount;

	}

	/**
	 * Groups songs by parent path in first-seen order, searching the entries linearly for each
	 * song. Example: parents P, Q, P with Q equal to musicDirectory give [Q(1), P(2)], since the
	 * music folder goes in at index 0. Afterwards the music folder is added empty if it is absent.
	 * A USB placeholder goes in front when mHasUsbInsert is set but no parent path starts with
	 * usbRootPath.
	 */
	private List<FolderEntry> groupSongsByFolder(List<Song> songs) {
		List<FolderEntry> entries = new ArrayList<FolderEntry>();
		boolean mountAdded = false;
		boolean usbAdded = false;
		for (int j = 0; j < songs.size(); j++) {
			Song song = songs.get(j);
			String path = song.file;
			String parentPath = StringUtils.getParentPath(path);
			if (parentPath != null) {
				boolean added = false;
				for (FolderEntry entry : entries) {
					if (parentPath.equals(entry.path)) {
						entry.subCount++;
						entry.songs.add(song);
						added = true;
						break;
					}
				}
				if (!added) {
					if (parentPath.equals(musicDirectory)) {
						entries.add(0, new FolderEntry(parentPath, 1, song));
						mountAdded = true;
					} else {
						entries.add(new FolderEntry(parentPath, 1, song));
					}
					
					// Only parents that start a new entry are tested, which still covers every
					// distinct parent.
					if(!usbAdded && parentPath.startsWith(usbRootPath))
					{
						usbAdded = true;
					}
				}
			}
		}

		if (!mountAdded) {
			// 没有音乐目录时，这里手动添加音乐目录
			entries.add(0, new FolderEntry(musicDirectory, 0, null));
		}
		
		
		// The placeholder sits at index 0, ahead of the music folder, and is checked against the
		// device asynchronously.
		if(!usbAdded && appContext.mHasUsbInsert){
			entries.add(0, new FolderEntry(usbRootPath, 0, null));
			AppLog.log(logTag, "check usb dir now!!");

			appContext.getUsbDirectorys(new FtpDirectoryTask.ResultListener() {
				@Override
				public void onResult(boolean hasError, Object data) {
					// The placeholder is removed unless hasError is true and data is a non-empty
					// list; hasValue can only be true when hasError is.
					boolean hasValue = hasError && ((ArrayList)data).size() > 0;
					if (!hasError || !hasValue) {
						if (DeviceTrackFolderListFragment.this.isViewDestroyed()) {
							return;
						}
						AppLog.log(logTag, "Usb direcotry not exists, so refresh folder");
						// Reads the folderEntries field rather than the local list, and removes
						// index 0 only while it is still the USB placeholder.
						if (folderEntries.get(0).path.equals(usbRootPath)) {
							folderEntries.remove(0);
						}
						// Clearing the flag stops later groupings from adding the placeholder
						// again.
						appContext.mHasUsbInsert = false;
						updateFolderListUi(folderEntries);
					}
				}
			});
		}

		return entries;
	}

	/**
	 * Rebuilds folderItems from the entries, naming each row by StringUtils.getFileName or by the
	 * full path when that is null. The first row stays on top, the rest are sorted with
	 * folderComparator, and one more row built from the count is appended. Three entries give
	 * [first, sorted two, FolderListItem(3)].
	 */
	private void updateFolderListUi(List<FolderEntry> folderEntries) {
		AppLog.log(logTag, "updateFolderListUi");
		folderItems.clear();
		for (FolderEntry entry : folderEntries) {
			String name = StringUtils.getFileName(entry.path);
			folderItems
					.add(new FolderListItem(name == null ? entry.path : name,
							R.drawable.icon_list_folder, entry.subCount,
							entry.path));
		}
		// An empty list skips sorting and gets no trailing count row.
		if (!folderItems.isEmpty()) {
			FolderListItem allItem = folderItems.remove(0);
			Collections.sort(folderItems, folderComparator);
			folderItems.add(0, allItem);
			folderItems.add(new FolderListItem(folderItems.size()));
		}

		// The adapter is built once per view and given new items afterwards.
		if (adapter == null) {
			adapter = new FolderListAdapter(getActivity(), folderItems);
			listView.setAdapter(adapter);
			adapter.setListener(itemEditListener);
		} else {
			adapter.setItems(folderItems);
		}
	}

	/**
	 * Wires the pull-to-refresh list. A pull asks MPD to update and reloads 100 ms after that
	 * request succeeds. A failure only stops the spinner.
	 */
	public void initViews(View view) {
		folderComparator = new AlbumComparator();

		pullToRefreshList = (PullToRefreshListView) view
				.findViewById(R.id.list_folder);
		pullToRefreshList
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The current date and time becomes the pull header's last-updated label.
						String label = CommonUtils.getDateTimeString();
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						MpdCommonRequest.update(null, new ResponseCallback<MpdResponse>() {
							@Override
							public void onError(int errorCode, String message) {
								pullToRefreshList.onRefreshComplete();
							}
							@Override
							public void onSuccess(MpdResponse response) {
								
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshFolderList();
									}
								}, 100);
							}
						});
					}
				});

		pullToRefreshList
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

					}

				});
		// folderItems is created here, so updateFolderListUi cannot run before initViews.
		folderItems = new ArrayList<FolderListItem>();
		listView = pullToRefreshList.getRefreshableView();
		TextView folderTextView = (TextView) view
				.findViewById(R.id.text_dir);
		// 文件夹列表项目点击响应
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemSelectedListener(onSelectedListener);

	}

	/**
	 * Created on the first progress callback of a transfer. It is set to null when the transfer
	 * ends or is cancelled, or when the dialog is paused and the progress broadcast arrives.
	 */
	private Progress_dialog_fragment progressDialog = null;

	/**
	 * Title of the progress dialog and name in the notification; it is set to the copying or
	 * moving text before a transfer starts.
	 */
	private String targetPath = null;
	/**
	 * 实现FileOperationProgressListener接口，返回操作进度信息
	 */
	public FileOperationProgressListener fileProgressListener = new FileOperationProgressListener() {
		// Last values seen, kept so the dismiss listener can post a notification with them.
		private int lastPercent = 0;
		private String fileName;
		private long downloadedSize = 0;
		private long totalSize = 0;
		private double lastSpeed = 0;
		@Override
		public void onProgress(int percent, long downloadedBytes,
				long totalBytes, String fileNameArg, String fromPath,
				String toPath, double speed) {
			fileName = fileNameArg;
			downloadedSize = downloadedBytes;
			totalSize = totalBytes;
			// The first callback of a transfer builds and shows the dialog with the from path, to
			// path and file name.
			if (progressDialog == null) {
				progressDialog = new Progress_dialog_fragment();
				progressDialog.setTitle(targetPath);
				progressDialog.setContentTo(hostContext
						.getString(R.string.to_str) + toPath);
				progressDialog.setContentFrom(hostContext
						.getString(R.string.from_str) + fromPath);
				progressDialog.setContentTitle(hostContext
						.getString(R.string.name) + fileNameArg);
				progressDialog.updateProgress(0, 0, totalBytes); // 初始化进度条
				progressDialog.updateSpeed(speed);
				progressDialog.setCancelListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dismiss listener is cleared first so cancelling does not also post
						// the background notification.
						progressDialog.setDismissListener(null);
						progressDialog.dismissAllowingStateLoss();
						appContext.mFileOperation.cancelCurrentTask();
						progressDialog = null;
					}
				}); // 添加取消操作按钮的监听器
				progressDialog.showDialog(getFragmentManager()); // 显示弹出窗口
				// Any other dismissal moves the transfer to the background: a toast, plus a
				// notification built from the last recorded values.
				progressDialog.setDismissListener(new DialogDismissListener() {
					@Override
					public void onDismiss() {
						AppLog.log(logTag, "progress dialog is destoryed !!!tmk");
						showToast(appContext
								.getString(R.string.doinbackground));
						FileProgressNotifier.ProgressInfo info = FileProgressNotifier.getInstance().new ProgressInfo();
						info.setName(fileName);
						info.setFileName(targetPath);
						info.setPercent(lastPercent);
						info.setCompleted(false);
						info.setDownloadedSize(downloadedSize);
						info.setTotalSize(totalSize);
						FileProgressNotifier.getInstance().updateNotification(info);
					}

				});
			}

			if (progressDialog == null) {
				return;
			}
			// Updates only for 0 to 99, and only when percent or speed changed; a repeated 42 at
			// the same speed is ignored.
			if (percent >= 0 && percent < 100 && (lastPercent != percent || lastSpeed != speed)) {
				lastPercent = percent;
				lastSpeed = speed;
				// A paused dialog that was not cancelled forwards progress to the notification
				// instead of drawing itself.
				if(progressDialog.isPaused() 
						&& !progressDialog.isCancelled()) {
					// 转发到后台提示
					FileProgressNotifier.ProgressInfo info = FileProgressNotifier.getInstance().new ProgressInfo();
					info.setName(fileNameArg);
					info.setFileName(targetPath);
					info.setPercent(percent);
					info.setCompleted(false);
					info.setSpeed(speed);
					info.setDownloadedSize(downloadedBytes);
					info.setTotalSize(totalBytes);
					FileProgressNotifier.getInstance().updateNotification(info);
				}
				else {
					progressDialog.setContentTitle(hostContext
							.getString(R.string.name) + fileNameArg);
					progressDialog.setContentTo(hostContext
							.getString(R.string.to_str) + toPath);
					progressDialog.updateSpeed(speed);
					progressDialog.updateProgress(percent, downloadedBytes, totalBytes);
				}
			}
			
			// Both 100 and -1 end the transfer: the dialog closes without its background listener,
			// and the reference is dropped so the next transfer builds a new one.
			if (percent == 100 || percent == -1) {
				if(progressDialog.isPaused()) {
					FileProgressNotifier.getInstance().cancel();
				}
				progressDialog.setDismissListener(null);					
				// dismissAllowingStateLoss is skipped when the dialog has no fragment manager.
				if(progressDialog.getFragmentManager()!=null){
					progressDialog.dismissAllowingStateLoss();
				}
				progressDialog = null;
			}
		}
	};
	/**
	 * “复制/移动到此处”按钮的处理
	 */
	private OnClickListener pasteClickListener = new OnClickListener() {

		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			final int id = v.getId();
			pasteDialog.dismiss();
			if (id == R.id.paste_btn) {
				FileOperationManager fileService = appContext.mFileOperation;
				ArrayList<FileItem> fileList = MainApplication.getTrackList();// 取出待操作的歌曲列表
				if (fileService == null) {
					return;
				}							
				if (MainApplication.getAppMode() == 101) {					
					// A list whose first item has type 0 ends here with a success toast and no
					// transfer.
					if (fileList.get(0).type == 0) {
						showToast(appContext.getString(R.string.copy_file_success));
						MainApplication.setAppMode(100);
						return;
					}
					// 103 marks a transfer in progress; each callback below sets 100 again.
					MainApplication.setAppMode(103);
					targetPath = appContext.getString(R.string.copying_str);
					// A true result leaves the outcome to the callbacks, and the mode stays 103
					// until one runs; false falls through to the reset at the end.
					if (fileService.copyFiles(fileList, rootName,fileProgressListener, 
							new FileOperationCallback<String>() {
								
								@Override
								public void onSuccess(String result, Object userParam) {									
									showToast(appContext.getString(R.string.copy_file_success));
									MainApplication.setAppMode(100);
									if(GlobalConfig.useNewPlayFlow){
										appContext.mPendingPlayManager.resetRootUrl();
									}
									// A successful copy asks the music scan manager to resubmit
									// song URLs; its result is only logged.
									appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
										
										@Override
										public void onFinish() {
											AppLog.log(logTag,
													"updateSuccess ,so try to getFileList");  
										}
										
										@Override
										public void onError(int errorCode, String message) {
											AppLog.log(
													logTag,
													"update failed, errorCode = "
															+ errorCode + "message = "
															+ (message == null ? "" : message));
										}
									});
									AppLog.log(logTag, "文件复制成功！！");
								}
								
								@Override
								public void onError(int errorCode, String message, Object userParam) {
									MainApplication.setAppMode(100);
									showToast(appContext
											.getString(R.string.copy_file_failed));
									AppLog.log(logTag, "文件复制失败！！");
								
								}
								
								@Override
								public void onCancelled(Object userParam) {
									AppLog.log(logTag, "Operation is canlced");
									MainApplication.setAppMode(100);
									showToast(appContext.getString(R.string.cancle_success));
									// userParam is cast to a list of strings; a null or empty list
									// skips the rescan.
									ArrayList<String> list = (ArrayList<String>)userParam;
									if(list==null || list.size()<=0)
									{
										return;
									}
									appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
										
										@Override
										public void onFinish() {
										}
										
										@Override
										public void onError(int errorCode, String message) {
											
										}
									});
								}
							}
							)) {
						return;
					}
														
					
				}
				else if (MainApplication.getAppMode() == 102) {
					// Same shortcut as for copy: type 0 reports a move success without a transfer.
					if (fileList.get(0).type == 0) {
						showToast(appContext.getString(R.string.move_file_success));
						MainApplication.setAppMode(100);
						return;
					}
					MainApplication.setAppMode(103);
					targetPath = appContext.getString(R.string.moving_str);
					if (fileService.moveFiles(fileList, rootName,fileProgressListener, 
							new FileOperationCallback<String>() {
								
								@Override
								public void onSuccess(String result, Object userParam) {
									showToast(appContext.getString(R.string.move_file_success));
									if(GlobalConfig.useNewPlayFlow){
										appContext.mPendingPlayManager.resetRootUrl();
									}
	
									MainApplication.setAppMode(100);
									// After a move, the paths in userParam are rescanned when the
									// first item has type 2, and then song URLs are resubmitted.
									if (userParam != null) {
										if (fileList.get(0).type == 2) {
											appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>)userParam, null, null);	
										}	
										appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
											
											@Override
											public void onFinish() {
												
											}
											
											@Override
											public void onError(int errorCode, String message) {
						
											}
										});
									
									}
								
								}
								
								@Override
								public void onError(int errorCode, String message, Object userParam) {
										MainApplication.setAppMode(100);
										showToast(appContext
												.getString(R.string.move_file_failed)
												+ " "
												+ (message == null ? "" : message));
								}
								
								@Override
								public void onCancelled(Object userParam) {
									AppLog.log(logTag, "operation is canlced");
									MainApplication.setAppMode(100);
									showToast(appContext.getString(R.string.cancle_success));
									ArrayList<String> list = (ArrayList<String>)userParam;
									if(list==null || list.size()<=0)
									{
										return;
									}
									appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
										
										@Override
										public void onFinish() {
										}
										
										@Override
										public void onError(int errorCode, String message) {
											
										}
									});
									if (fileList.get(0).type == 2) {
										appContext.mMusicScanManager.scanFilesAndRefresh(list, null, null);	
									}	
								}
							}
							)) {
						return;
					}

				}
				else {
					// Any other app mode returns without touching the mode.
					return;
				}
			}
				
			// Reached when the button was not paste_btn, or when copyFiles or moveFiles returned
			// false.
			MainApplication.setAppMode(100);
		}
	};
	/**
	 * Handles the chooser opened by onEditClick. Delete asks for confirmation and then deletes the
	 * shared track list. Copy or move opens the paste dialog and stores 101 or 102 as the app
	 * mode, which the paste click reads later. Delete leaves the app mode unchanged through the
	 * switch default.
	 */
	private OnClickListener copyMoveClickListener = new OnClickListener() {

		public void onClick(final View v) {
			int id = v.getId ();			
			selectDialog.dismiss();
			if (id == R.id.delete_btn) {
				final Dialog dialog = new Dialog(hostContext, R.style.NoFrameDialog);
				dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
				View view = LayoutInflater.from(hostContext).inflate(R.layout.dialog_delete_warning, null);
				dialog.setContentView(view);

				//确定
		        Button btn_confirm = (Button) view.findViewById(R.id.dialog_warning_confirm_btn);
		       
		        btn_confirm.setOnClickListener(new OnClickListener() {

		        	@Override
		        	public void onClick(View v) {
						FileOperationManager fileService = appContext.mFileOperation;
						// 从全局变量TrackList中取出文件列表

						ArrayList<FileItem> fileList = MainApplication.getTrackList();
						// Deletes only when a file service exists and the shared list is
						// non-empty; the warning closes either way.
						if ((fileService != null) && (fileList != null) && (fileList.size() > 0)) {
							fileService.deleteFiles(fileList, new FileOperationCallback<String>() {
										@Override
										public void onSuccess(String result, Object userParam) {
											showToast(hostContext
													.getString(R.string.delete_success_str));
											if(GlobalConfig.useNewPlayFlow){
												appContext.mPendingPlayManager.resetRootUrl();
											}
											appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
												
												@Override
												public void onFinish() {
													// The folder list reloads only after the rescan
													// reports completion.
													refreshFolderList();
												}
												
												@Override
												public void onError(int errorCode, String message) {
													AppLog.log(
															logTag,
															"DeviceTrackFolder failed,"
																	+ "errorCode = "
																	+ errorCode
																	+ "message = "
																	+ (message == null ? ""
																			: message));
												}
											});
										}

										@Override
										public void onError(int errorCode, String message, Object userParams) {
											showToast(hostContext
													.getString(R.string.delete_failed_str) + (message == null ? "" : message));													
										}

										@Override
										public void onCancelled(Object userParams) {
											AppLog.log(logTag, "Operation is canlced");
										}
									});
						}
		        		dialog.dismiss();	        		
		        	}
		        });
		        //取消
		        Button btn_cancle = (Button) view.findViewById(R.id.dialog_warning_cancle_btn);
		        btn_cancle.setOnClickListener(new OnClickListener() {
		        	
		        	@Override
		        	public void onClick(View v) {
		        		dialog.dismiss();
		        	}
		        });
				// Touching outside does not dismiss the warning.
				dialog.setCanceledOnTouchOutside (false);
				dialog.show();
				
			} else if ((id == R.id.copy_btn) || (id == R.id.move_btn)) {
				// Any earlier paste dialog is dismissed so a second one is not stacked on it.
				if (pasteDialog != null) {
					pasteDialog.dismiss();
				}
				pasteDialog = new TrackEditDialogFragment ();
				pasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
				pasteDialog.setClickListener(pasteClickListener);
				pasteDialog.showDialog(getFragmentManager());			
			}

			// The mode is stored after the paste dialog is shown; it is read only when the paste
			// button is clicked.
			int mode;
			switch (id) {
			case R.id.copy_btn:
				mode = 101;
				break;
			case R.id.move_btn:
				mode = 102;
				break;

			default:
				return;
			}
			MainApplication.setAppMode(mode);

		}
	};
}
