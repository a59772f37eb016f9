package com.minelix.ams501.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.DeviceFolderListAdapter;
import app.tracklist.DeviceListItem;
import app.tracklist.PhoneListItem;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.MpdStatusWatcher;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.QueuedTask;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.AllList;
import com.minelix.library.mpd.data.Directory;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.Stat;
import com.minelix.library.mpd.data.Status;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;
import app.fileops.FileOperationProgressListener;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.BackKeyHandler;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.ValueRunnable;
import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceFolderListFragment extends BaseSupportFragment {
	/**
	 * The folder the back key returns to. A forward load that succeeds sets it to the old
	 * currentDirectory, and each back press cuts it back to its parent, or to "/" when no parent
	 * remains.
	 */
	public String previousDirectory;
	/**
	 * The folder whose contents are shown. It is "/" for the root; otherwise it holds the
	 * directory string from the listing reply, and the path text, pasting and moving put a "/" in
	 * front of it.
	 */
	public String currentDirectory;
	/**
	 * The folder of the latest request. A listing reply for any other folder is dropped, so this
	 * must be set before loadFolder is called.
	 */
	public String tempDirectory = null;
	public ListView listView;
	/**
	 * The rows behind the adapter. refreshDirectoryList always puts a header row at index 0, then
	 * folders, then tracks, then playlists, so a folder at list index i matches songList directory
	 * i - 1.
	 */
	public List<DeviceListItem> items;
	/**
	 * The last accepted listing. Click and edit handlers compare a row index against its directory
	 * count to tell folder rows from track rows.
	 */
	public SongList songList;
	public DeviceFolderListAdapter adapter;
	public TextView pathText;
	public String logTag = "DeviceFolderListFragment";
    /**
     * True until the first onResume, which then loads the root.
     */
    public boolean mFirstFresh = true;
	/**
	 * While true, the back handler returns false and leaves the key to others. Resume, visibility
	 * and showPasteDialogIfNeeded set it back to false.
	 */
	public boolean mSuspended = false;
	/**
	 * Posts the delayed end of the pull-to-refresh state and the coalesced database refreshes.
	 */
	public Handler handler = new Handler();
	public PullToRefreshListView pullToRefreshList;
	public Context mContext;
	/**
	 * Top-level folders whose name starts with this prefix get the USB storage icon.
	 */
	public String usb = "usb";
    /**
     * Remembers whether the adapter was told a database update is running, so setUpdating is
     * called only when that state flips.
     */
    public boolean isRotating;

	/**
	 * 当前目录的层次，每深入一层增加1，退回一层减少1，
	 * 深入的时候记录当前的滚动位置，退回的时候滚动到记录的位置，如果没有，则从头开始
	 */
	public int mDirDepth = 0;
	/**
	 * Size of selectionPerDepth. Forward navigation stops at depth 99, so indexing by mDirDepth
	 * stays inside the array.
	 */
	private int MAXDIRDEPTH = 100;
	/**
	 * The list index clicked at each depth. A back navigation scrolls to the entry saved for the
	 * depth it returns to.
	 */
	public int[] selectionPerDepth = new int[MAXDIRDEPTH];
	/**
	 * Set by the back handler. refreshDirectoryList uses it to scroll to the saved row, and clears
	 * it when the saved row cannot be used.
	 */
	public boolean needRestoreSelection = false;

	/**
	 * Created by the first progress callback of a copy or move. It is cleared when the progress
	 * reaches 100 or -1, or when the progress broadcast arrives while the dialog is paused.
	 */
	public Progress_dialog_fragment progressDialog;

    /**
     * Read from appContext when the view is created. filterDirectories keeps this folder listed
     * inside internal storage, and the automatic skip never descends into it.
     */
    public String deviceMusicDir;
    /**
     * Becomes 1 when the root held a single folder and the load skipped straight into it.
     * updatePathText then hides that level, and the back key stops above it.
     */
    public int mDirDepth0size = 0;//根目录下的目录数
    public int mDirDepth1size = 0;//次级目录下的目录数
    /**
     * Set by lockFolderLoad while a listing request is pending. In this class it only makes a
     * repeated lock log a message; it does not stop a load.
     */
    public boolean locked = false;
    /**
     * Tracks whether backKeyHandler is registered with the main controller, so each add and remove
     * happens once.
     */
    public boolean registerd = false;

    /**
     * Folder names hidden from the list, compared without regard to case. Names starting with "."
     * are hidden as well.
     */
    public final String [] NOT_SHOW_FOLDER = {"lost+found","System Volume Information"};

    /**
     * Title for the progress dialog and the background notification. startCopyOperation and
     * startMove set it before the file operation starts.
     */
    public String mOperationHint;

	/**
	 * Set by setEmbedded. When it is false, onResume shows the bottom bar again.
	 */
	public boolean mUserVisible;
	/**
	 * The paste prompt shown while a copy or move waits for a target folder. Each place that
	 * dismisses it also sets it to null, so other code can test for an open prompt.
	 */
	public TrackEditDialogFragment mPasteDialog = null;

	/**
	 * Reloads the view. With no folder shown it loads the root with direction 1, a forward step
	 * that raises mDirDepth. Otherwise it reloads the current folder with direction 2, which
	 * loadFolder treats like "keep": depth and directories stay unchanged.
	 */
	public Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			if(isViewDestroyed()) {
				return;
			}

			if(currentDirectory == null) {
				tempDirectory = "/";
				resetItems();
				loadFolder(tempDirectory, 1);
			} else {
				tempDirectory = currentDirectory;
				resetItems();
				loadFolder(currentDirectory, 2);
			}
		}
	};

	public boolean mNeedRefresh = false;


	/**
	 * Reacts to USB insert and removal reported by the device. Work is done only while the shared
	 * mUsbStateChange flag is set; clearing it means a later report without a new state change
	 * reloads nothing.
	 */
	public DeviceIdleWatcher.IdleListener mBcsIdleListener = new DeviceIdleWatcher.IdleListener() {
        @Override
		public void onIdleInfo(DeviceIdleInfoList idleInfoList) {
            for (DeviceIdleInfo idleInfo : idleInfoList.mIdleList) {
            	if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbInsert) {

					AppLog.debug(logTag,"find usb insert now,AppContext.getInstance().mUsbStateChange = "+AppContext.getInstance().mUsbStateChange);
            		// Both USB branches jump back to the root. They reset the depth and both skip
            		// markers, so the automatic skip can run again against the new set of storage
            		// folders.
            		if(!isViewDestroyed() && AppContext.getInstance().mUsbStateChange) {
            			AppContext.getInstance().mUsbStateChange = false;
						// 刷新目录
            			tempDirectory = "/";
            			mDirDepth = 0;
            			AppLog.debug(logTag, "usbinsert,mDirDepth=" + mDirDepth);
	            		mDirDepth0size = 0;
	            		mDirDepth1size = 0;
	 					currentDirectory = "/";
	 					resetItems();
	 					loadFolder(tempDirectory, 1);

            			showToast(appContext.getString(R.string.usb_insert_str));
            		}

            	} else if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_UsbPop) {

					AppLog.debug(logTag, "find usb pop now,AppContext.getInstance().mUsbStateChange ="+AppContext.getInstance().mUsbStateChange);

            		if(!isViewDestroyed() && AppContext.getInstance().mUsbStateChange) {
						AppContext.getInstance().mUsbStateChange = false;
						// 刷新目录
            			tempDirectory = "/";
            			mDirDepth = 0;
            			AppLog.debug(logTag, "usbpop,mDirDepth=" + mDirDepth);
						mDirDepth0size = 0;
	            		mDirDepth1size = 0;
	 					currentDirectory = "/";
	 					resetItems();
	 					loadFolder(tempDirectory, 1);

	 					showToast(appContext.getString(R.string.usb_unplug_str));
            		}
            	}
            }
		}
    };

	/**
	 * Drives the adapter's database-update indicator from player status. Any updating-db id other
	 * than -1 counts as an update in progress.
	 */
	public MpdStatusManager.StatusListener mMpdStatusListener = new MpdStatusManager.StatusListener() {
		@Override
		public void onPollStart() {
		}

		@Override
		public void onPollError() {
		}

		@Override
		public void onStatusChanged(Status status) {
            if(isViewDestroyed()) {
                return;
            }

			if(adapter == null) {
				return;
			}

            // Example: ids 5, 5, -1 in a row call setUpdating(true) once and setUpdating(false)
            // once, because isRotating hides the repeated 5.
            if(status.getUpdatingDbId() != -1  && !isRotating) {
                isRotating = true;
				AppLog.debug(logTag,"start rotate");
				adapter.setUpdating(true);
            } else if(status.getUpdatingDbId() == -1 && isRotating) {
                isRotating = false;
				AppLog.debug(logTag,"stop rotate");
				adapter.setUpdating(false);
            }
        }
    };

    /**
     * Passes database statistics to the adapter. It is registered only when
     * GlobalConfig.useNewPlayFlow is set.
     */
    public MpdStatusWatcher.StatusListener dbStatListener = new MpdStatusWatcher.StatusListener() {
		@Override
		public void onStatsUpdated(Stat stat) {
			if(isViewDestroyed()) {
				return;
			}

			if(adapter == null) {
				return;
			}

			adapter.setStat(stat);
		}
	};

	/**
	 * A direct subclass of DeviceFolderListAdapter with no changes. refreshDirectoryList creates
	 * it the first time it has rows to show.
	 */
	public class FolderListAdapter extends DeviceFolderListAdapter {

		public FolderListAdapter(Context context, List<? extends DeviceListItem> items) {
			super(context, items);
		}
	}

    /**
     * Swaps in a new empty list. The next refreshDirectoryList fills that list and gives it to the
     * adapter.
     */
    public void resetItems() {
        items = new ArrayList<>();
    }

	/**
	 * Rebuilds the rows from a listing: a header row, then folders, then tracks, then playlists.
	 * It then creates the adapter or updates it, and scrolls back to a saved row when going back.
	 * It reads currentDirectory and mDirDepth, so loadFolder must update navigation first.
	 */
	public final void refreshDirectoryList(SongList songList) {
			AppLog.debug(logTag,"updateDirectoryListUi");

			updatePathText();
			// The paste prompt is offered inside folders or when the root was skipped. At the true
			// root, which lists only storage folders, it is dismissed instead.
			if(!pathText.getText().toString().equals("/") || mDirDepth0size != 0) {
				showPasteDialogIfActive();
			} else {
				dismissPasteDialog();
			}

			//clear items
			items.clear();
			// At the root with depth 1, the header row is built with false; everywhere else it
			// uses the default constructor.
			if(currentDirectory.equals("/") && (mDirDepth == 1)){
				items.add(new DeviceListItem(false));
			} else {
				items.add(new DeviceListItem());
			}

			// A null listing still leaves the header row, so the adapter always gets at least one
			// row.
			if(songList!=null) {

				//add directory to Items
				if(songList.getDirectorylist().size() > 0) {
					// Folder rows keep a path with "/" in front. Folders at the top level, depth 0
					// or 1 at "/", get a storage-specific icon and the extra false flag; deeper
					// folders use the plain folder icon.
					for (int i = 0; i < songList.getDirectorylist().size(); i++) {
						String path="/"+songList.getDirectorylist().get(i).directory;
						if(currentDirectory.equals("/") && (mDirDepth == 1 || mDirDepth == 0)){
							if(songList.getDirectorylist().get(i).directoryName.equals(appContext.getString(R.string.device_internal))){
								items.add(new DeviceListItem(1, songList.getDirectorylist().get(i).directoryName,
										R.drawable.icon_internalstorage , path ,false));
							} else if(songList.getDirectorylist().get(i).directoryName.startsWith(usb)){
								items.add(new DeviceListItem(1, songList.getDirectorylist().get(i).directoryName,
										R.drawable.icon_usb_storage , path ,false));
							}else {
								items.add(new DeviceListItem(1, songList.getDirectorylist().get(i).directoryName,
										R.drawable.icon_list_folder , path ,false));
							}
						}else{
							items.add(new DeviceListItem(1, songList.getDirectorylist().get(i).directoryName,
									R.drawable.icon_list_folder , path));
						}
					}
				}

				//add track to Items
				if (songList.list.size() > 0) {
					// Each song becomes a row with its file name and a path with "/" in front.
					for (int i = 0; i < songList.list.size(); i++) {

						String path="/"+songList.list.get(i).file;

							// A missing artist or album is replaced by a placeholder string, so
							// the row never shows null.
							String artist = songList.list.get(i).artist;
							if (artist == null) {
								artist = appContext.getString(R.string.no_artist);
							}
							String album = songList.list.get(i).album;
							if (album == null) {
								album = appContext.getString(R.string.no_album);
							}
							items.add(new DeviceListItem(0,songList.list.get(i).fileName,
									artist, album, R.drawable.icon_list_music, path));
					}
				}
				// Playlists show only their file name. Entries for which getFileName returns null
				// are skipped, and the path is kept without an extra leading slash.
				if (songList.playlists.size() > 0) {
					for (String playlist : songList.playlists) {
						String title = StringUtils.getFileName(playlist);
						if (title != null) {
							items.add(new DeviceListItem(0, title, R.drawable.icon_list_music, playlist));
						}
					}
				}
			}

			if(items.isEmpty()) {
				if(adapter != null) {
					adapter.setItems(items);
				}
			} else if(adapter == null) {
				// The first fill creates the adapter, attaches it to the list and hooks up the
				// edit and play-all callbacks. Later fills reuse it through setItems.
				adapter = new FolderListAdapter(getActivity(), items);
				listView.setAdapter(adapter);
				adapter.setActionListener(itemEditListener);
			} else {
				adapter.setItems(items);
			}

			AppLog.debug(logTag, "prefolder = "+ needRestoreSelection +" DirDepth ="+mDirDepth+" preSelection = " + selectionPerDepth[mDirDepth] +" size = "+songList.getDirectorylist().size());
			// Only a saved row between 1 and the directory count is restored, meaning a folder
			// row. Example: with 3 folders, saved row 2 scrolls to row 2 at 10 px from the top;
			// saved row 4 or 0 clears the restore flag instead.
			if(needRestoreSelection && mDirDepth < MAXDIRDEPTH && selectionPerDepth[mDirDepth] >0
					&& selectionPerDepth[mDirDepth] < songList.getDirectorylist().size()+1) {
				listView.setSelectionFromTop(selectionPerDepth[mDirDepth], 10);
				AppLog.debug(logTag, "setselection = " +  selectionPerDepth[mDirDepth]);
			} else {
				needRestoreSelection = false;
			}
	}

    public void filterDirectories(ArrayList<Directory> directories) {
	    // Changes the list in place. It hides system folders and dot-folders, then pins special
	    // entries when deviceMusicDir is known.
	    final String EXCLUDE_PREFIX = ".";
		ArrayList<Directory> directoriesRemove = new ArrayList<>();
		// One pass runs per hidden name. Each pass also collects dot-prefixed names, and the loop
		// stops early once nothing remains.
		for (String filterDirectory : NOT_SHOW_FOLDER) {
			for (Directory directory : directories) {
				if (directory.directoryName.equalsIgnoreCase(filterDirectory)) {
					AppLog.debug(logTag, "find direcoty \"" + directory.directoryName + "\" need to exclude ");
					directoriesRemove.add(directory);
				} else if (directory.directoryName.startsWith(EXCLUDE_PREFIX)) {
					AppLog.debug(logTag, "find direcoty \"" + directory.directoryName + "\" need to exclude ");
					directoriesRemove.add(directory);
				}
			}

			directories.removeAll(directoriesRemove);
			if (directories.size() == 0) {
				break;
			}
		}

		// Inside internal storage, the music folder is added at the front when the listing lacks
		// it. At the root, the internal-storage entry is made first.
		if(null != deviceMusicDir) {
			if(tempDirectory.equals(appContext.getString(R.string.device_internal))) {
				boolean isHas = false;
				for (Directory directoryr : directories){
					if(directoryr.directory.equals(deviceMusicDir)){
						isHas = true;
						break;
					}
				}
				if(!isHas){
					// The display name is the text after the last "/". For example, "x/y/z"
					// becomes "z", and a path with no slash is used whole.
					Directory directory = new Directory(deviceMusicDir,deviceMusicDir.substring(deviceMusicDir.lastIndexOf("/")+1,deviceMusicDir.length()));
					directories.add(0 ,directory);
				}
			} else if(tempDirectory.equals("/")) {
				// it counts the entries before the internal-storage entry, giving its index when
				// one is found.
				boolean isHas = false;
				int it = 0;
				for (Directory directory : directories){
					if(directory.directory.equals(appContext.getString(R.string.device_internal))){
						isHas = true;
						break;
					}
					it++;
				}
				// Missing: an entry is added whose path and name are both the internal-storage
				// string. Found at index 0: the list is left unchanged. Found later: it is removed
				// and a fresh entry is put first, so [usb1, internal] becomes [internal, usb1].
				if(!isHas){
					Directory directory = new Directory(appContext.getString(R.string.device_internal),appContext.getString(R.string.device_internal));
					directories.add(0 ,directory);
				}else {
					if(it == 0) {
						return;
					}
					directories.remove(it);
					Directory directory = new Directory(appContext.getString(R.string.device_internal),appContext.getString(R.string.device_internal));
					directories.add(0 ,directory);
				}
			}
		}
		return;
	}

	@Override
	public String getFragmentName() {
		return "DeviceFolderListFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_device_forderlist;
	}

	/**
	 * Closes the paste prompt and unregisters the back handler if it is registered.
	 */
	public void releaseDialogAndListener() {
		if(mPasteDialog != null) {
			mPasteDialog.dismissAllowingStateLoss();
			mPasteDialog = null;
		}

		if(registerd) {
			registerd = false;
			getMainController().removeBackKeyHandler(backKeyHandler);
		}
	}

	@Override
	public void onViewCreated(View view) {
		// The adapter is set to null so the next refresh builds one for this new list view instead
		// of reusing the one from a destroyed view.
		super.onViewCreated(view);

		mContext = getActivity();
		adapter = null;
		isRotating = false;

		// Depth and skip markers are reset only at the root, so a recreated view inside a
		// subfolder keeps its navigation.
		if(null == currentDirectory || currentDirectory.equals("/")){
			mDirDepth = 0;
			mDirDepth0size = 0;
			mDirDepth1size = 0;
		}

		deviceMusicDir = appContext.getDeviceMusicDirectory();

		// These registrations are undone in onDestroyView; each added listener must be removed
		// there to keep events from reaching a destroyed view.
		appContext.mMpdIdleManager.addListener(mIdleListener);
		appContext.mBcsIdleManager.addListener(mBcsIdleListener);
		appContext.mMpdStatusManager.addStatusListener(mMpdStatusListener);
		if (GlobalConfig.useNewPlayFlow) {
			appContext.mMpdDatabaseStatManager.addListener(dbStatListener);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");
		// From Android 14, a receiver registered at runtime must say whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			getContext().registerReceiver(fileProgressReceiver,filter,Context.RECEIVER_NOT_EXPORTED);//android 14 适配
		} else {
			getContext().registerReceiver(fileProgressReceiver,filter);
		}

		// Other screens use this local action to ask for the paste prompt to be shown or hidden.
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("track_edit_dialog_receive");
		appContext.mLocalBroadcastManager.registerReceiver(trackEditReceiver, localFilter);
		initViews(view);
	}

	/**
	 * Shows the paste prompt when the mode code is 104 or 106 and the mode is 101 or 102. In every
	 * case it then re-enables back handling and registers the back handler if needed.
	 */
	public void showPasteDialogIfNeeded() {
		if((MainApplication.getAppModeCode() == 104
				|| MainApplication.getAppModeCode() == 106)
				&&
				(MainApplication.getAppMode() == 101|| MainApplication.getAppMode() == 102)) {
			mPasteDialog = new TrackEditDialogFragment();
			mPasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
			mPasteDialog.setClickListener(pasteClickListener);
			mPasteDialog.showDialog(getFragmentManager());
		}

		mSuspended = false;
		if(!registerd) {
			registerd = true;
			getMainController().addBackKeyHandler(backKeyHandler);
		}
	}

    public final void lockFolderLoad() {
		// A second lock while already locked is only logged. The caller goes on and loads anyway.
		if(!locked) {
			locked = true;
		} else {
			AppLog.debug(logTag, "lock failed!");
		}
	}

	/**
	 * Handles the paste prompt's buttons. The prompt is always closed first; any button other than
	 * paste cancels the pending copy or move by going back to mode 100.
	 */
	public View.OnClickListener pasteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
				int id = view.getId();

				if(mPasteDialog != null) {
					mPasteDialog.dismissAllowingStateLoss();
					mPasteDialog = null;
				}

                if (id == R.id.paste_btn) {
					// 粘贴到当前文件夹中
					ArrayList<FileItem> tmpList = MainApplication.getTrackList();
					// The source folder is the part before the last "/" of the first selected
					// path. "/usb1/a/s.mp3" gives "/usb1/a", and a path without "/" is used whole.
					String text = tmpList.get(0).path;
					int index = text.lastIndexOf('/');
					String srcPath;
					if (index == -1) {
						srcPath = text.substring(0, text.length());
					} else {
						srcPath = text.substring(0, index);
					}

					// currentDirectory has no leading slash, so one is added before comparing.
					// Pasting into the folder the items came from is reported as a success and
					// nothing is copied.
					String currentPath = "/"+currentDirectory;
					if(srcPath.equals(currentPath)) {
						showToast(appContext.getString(R.string.copy_file_success));
						MainApplication.setAppMode(100);
                        return;
					}

					// If the target is one of the selected folders or lies inside one, that folder
					// is taken out of the track list and a warning names it. Its confirm button
					// then carries on with whatever is left.
					String duplicateName = findDuplicateName(tmpList, currentDirectory);
                    if (duplicateName != null) {
                        final Dialog moveDialog = new Dialog(mContext, R.style.NoFrameDialog);
                        moveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View dialog_view = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_warning, null);
                        moveDialog.setContentView(dialog_view);
                        TextView textView = (TextView) dialog_view.findViewById(R.id.content_text);
                        String name_noty = String.format(appContext.getString(R.string.in_same_dir_warn), duplicateName);
                        textView.setText(name_noty);
                        final ArrayList<FileItem> tracklists = tmpList;
                        Button dialog_btn = (Button) dialog_view.findViewById(R.id.dialog_warning_confirm_btn);
                        TextView title = (TextView) dialog_view.findViewById(R.id.title);
                        title.setText(appContext.getString(R.string.hint));
                        dialog_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moveDialog.dismiss();
                                // When the warning's removal emptied the selection, the pending
                                // operation is dropped.
                                if (tracklists.size() == 0) {
                                    AppLog.debug(logTag, "没有需要复制的内容");
                                    MainApplication.setAppMode(100);
                                    return;
                                }
                                // Mode 101 was set by the copy button and 102 by the move button
                                // in actionClickListener.
                                if (MainApplication.getAppMode() == 101) {
                                    startCopyOperation();
                                } else if (MainApplication.getAppMode() == 102) {
                                    startMove();
                                }
                            }
                        });
                        Button cancle = (Button) dialog_view.findViewById(R.id.dialog_warning_cancle_btn);
                        // The warning has no cancel choice; confirming is the only way out, since
                        // a touch outside does not close it.
                        cancle.setVisibility(View.GONE);
                        moveDialog.setCanceledOnTouchOutside(false);
                        moveDialog.show();
                    } else {
                        if (MainApplication.getAppMode() == 101) {
                            startCopyOperation();
                        } else if (MainApplication.getAppMode() == 102) {
                            startMove();
                        }
                    }
                }else{
					MainApplication.setAppMode(100);
				}
		}
	};

    // 返回与目标路径重名的目录名，并从列表中移除该项
    public final String findDuplicateName(ArrayList<FileItem> selectedItems, String targetPath) {
        // The target is made absolute so it can be compared with the selected paths, which begin
        // with "/".
        String absoluteTarget;
        if (targetPath.indexOf("/") != 0) {
            absoluteTarget = "/" + targetPath;
        } else {
            absoluteTarget = "" + targetPath;
        }
        for (FileItem item : selectedItems) {
            // Only folder items (type 1) are checked. A file cannot contain the target folder.
            if (item.type != 1) {
                continue;
            }
            String folderPath = item.path;
            AppLog.debug(logTag, "tempPath = " + absoluteTarget + " srcPath = " + folderPath);
            // Matches when the target equals the folder or lies below it. The "/" added to the
            // folder keeps "/usb1/ab" from matching folder "/usb1/a".
            if (absoluteTarget.equals(folderPath) || absoluteTarget.startsWith(folderPath + "/")) {
                selectedItems.remove(item);
                // Example: target "usb1/a/b" and folder "/usb1/a" give "a". The item is removed
                // and the loop returns straight away, so only the first match is reported.
                int startIndex = folderPath.lastIndexOf("/");
                startIndex = startIndex == -1 ? 0 : startIndex + 1;
                return folderPath.substring(startIndex, folderPath.length());
            }
        }
        return null;
    }

    public final void startCopyOperation() {
		// With no file-operation manager, nothing starts and the app mode is left as it is.
		FileOperationManager fileOperation = appContext.mFileOperation;
		if (fileOperation == null) {
			return;
		}

        // The track list was filled by the edit or batch-edit screen. Its items are copied into
        // currentDirectory, which is passed without a leading slash, unlike startMove.
        ArrayList<FileItem> tracklists = MainApplication.getTrackList();
        mOperationHint = appContext.getString(R.string.copying_str);

		if (GlobalConfig.useNewPlayFlow) {
			appContext.mPendingPlayManager.resetRootUrl();
		}
		// Mode 103 marks an operation in progress. The edit dialog locks its buttons while this
		// mode is set.
		MainApplication.setAppMode(103);


		// Every outcome returns to mode 100. Whatever path list the manager returns is passed to
		// the music scanner so the library catches up, even after a cancel or a failure partway
		// through.
		if (!fileOperation.copyFiles(tracklists, currentDirectory, fileProgressListener, new FileOperationCallback<String>() {

			@Override
			public void onCancelled(Object data) {
				AppLog.debug(logTag,"Operation is canlced");

				MainApplication.setAppMode(100);
				showToast(appContext.getString(R.string.cancle_success));

				// data is cast to a list of path strings; a null or empty list submits nothing
				// here.
				ArrayList<String> updateNames = (ArrayList<String>) data;
				if (updateNames != null && updateNames.size() > 0) {
					ArrayList<String> files = new ArrayList<>();

					files.addAll(updateNames);

					appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
						@Override
						public void onFinish() {
						}

						@Override
						public void onError(int code, String message) {
						}
					});
				}
			}
			@Override
			public void onError(int errorCode, String message, Object data) {
				MainApplication.setAppMode(100);
				final ArrayList<String> updateNames = (ArrayList<String>) data;
				if (updateNames != null && updateNames.size() > 0) {
					ArrayList<String> files = new ArrayList<>();
					files.addAll(updateNames);
					appContext.mMusicScanManager.submitSongUrls(files, null);
				}
                // Known error codes are replaced with local text: 1003 busy, 1002 open failed,
                // 1005 time-out, and 451 or 1004 no space. Any other code keeps the manager's
                // message.
                switch (errorCode) {
                    case 1003:
                        message = mContext.getResources().getString(R.string.error_busy_state);
                        break;
                    case 1002:
                        message = mContext.getResources().getString(R.string.error_open_failed);
                        break;
                    case 1005:
                        message = mContext.getResources().getString(R.string.error_time_out);
                        break;
                    case 451:
                    case 1004:
                        message = mContext.getResources().getString(R.string.no_device_space);
                        break;
                }
				// The toast is skipped once the view is gone, since the callback can arrive after
				// the user left this screen.
				if (getActivity() == null || isViewDestroyed())
					return;
				showToast(appContext.getString(R.string.copy_file_failed) + " " + message);
			}

			@Override
			public void onSuccess(String operation, Object data) {
				final ArrayList<String> updateNames = (ArrayList<String>) data;
				showToast(appContext.getString(R.string.copy_file_success));

				MainApplication.setAppMode(100);

				// On success the scanner is always called, with an empty list when no paths came
				// back.
				ArrayList<String> files = new ArrayList<>();
				if (updateNames != null && updateNames.size() > 0) {
					files.addAll(updateNames);
				}
				appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
					@Override
					public void onFinish() {
						AppLog.debug(logTag,"updateSuccess ,so try to getFileList");
					}

					@Override
					public void onError(int code, String message) {
						AppLog.debug(logTag,"update failed, errorCode = "+code + "message = " + (message ==null ? "":message));
					}
				});

				AppLog.debug(logTag,appContext.getString(R.string.copy_file_success));
			}
		})) {
			// When copyFiles returns false, the mode 103 set above goes straight back to 100.
			MainApplication.setAppMode(100);
		}
    }

	public final void dismissPasteDialog() {
		// Only closes the prompt while a copy or move is still pending. In mode 100 the prompt is
		// left open.
		if(MainApplication.getAppMode() != 100 && mPasteDialog != null) {
			mPasteDialog.dismissAllowingStateLoss();
			mPasteDialog = null;
		}
	}

	/**
	 * The edit dialog for a single row, opened by itemEditListener and closed first thing in
	 * actionClickListener.
	 */
	public TrackEditDialogFragment actioDialog = null;

	/**
	 * The back key cancels the running file task. Returning false lets the dialog still handle the
	 * key itself.
	 */
	DialogInterface.OnKeyListener editOnKeyListener = new DialogInterface.OnKeyListener(){
		   @Override
		   public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
			   if(i == KeyEvent.KEYCODE_BACK) {
				appContext.mFileOperation.cancelCurrentTask();
			   }
			return false;

		   }
		};

	public void playFolder(int position) {
		// Older play path: it refuses when no row is of type CONTENT, otherwise it replaces the
		// queue with every row whose trackNumber is 0.
		boolean haveSong = false;
		for (DeviceListItem item : items) {
			if(item.type == ListItemType.CONTENT){
				haveSong = true;
				break;
			}
		}
        if(!haveSong) {
			showToast(appContext.getString(R.string.no_tracks));
			return;
		}
		// Playback jobs waiting for line-in to end are dropped, so they cannot override this
		// selection.
		appContext.mPendingAfterLineinManager.cancelAll();

		// Clearing pending jobs and then the play queue, in that order, makes the new request
		// start from an empty queue.
		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));

		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));

		PendingPlayRequest request = new PendingPlayRequest();
		request.resolveUrl = true;
		request.addToQueue = true;
		request.addTags = true;
		request.updatePlaylist = true;
		// The offset is the number of trackNumber-0 rows before the clicked row, which is where
		// the clicked item falls in the entry list built below.
		request.offset = countDirectoriesBefore(position);
		request.request = new SwitchState();
		ArrayList<PlaybackInfo> playbackInfos = request.entries;

		for (DeviceListItem item : items) {
			if(item.type != ListItemType.CONTENT) {
				continue;
			}

			PlaybackInfo info = new PlaybackInfo();
			if (item.trackNumber == 0) {
				String path = item.path;
				// Entries are stored without a leading slash, the form used in the listing reply.
				if (item.path.startsWith("/")) {
					path = path.substring(1, item.path.length());
				}
				info.playUrl = path;
				info.artist = null;
				info.title = null;
				info.album = null;
				info.artworkUrl = null;
				info.type = 1;
				playbackInfos.add(info);
			}
		}
		appContext.mPendingPlayManager.enqueueRequest(request);
	}

	public void playTrack(int position) {
		// New play path: only the clicked row is sent, and the queue is kept when the manager's
		// current root already matches.
		boolean haveSong = false;
		for (DeviceListItem item : items) {
			if(item.type == ListItemType.CONTENT) {
				haveSong = true;
				break;
			}
		}
		if(!haveSong) {
			showToast(appContext.getString(R.string.no_tracks));
			return;
		}

		// find current track
		DeviceListItem item = items.get(position);
		// The clicked row is read by its index in items; onItemClick has already adjusted it for
		// the header.
		String path = item.path;
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}

		// When the track lies outside the root the manager is playing from, the root is reset and
		// the play queue cleared before the request.
		boolean clearPlayQueue = !appContext.mPendingPlayManager.isRootPathMatch(path);

		appContext.mPendingAfterLineinManager.cancelAll();

		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
		if(clearPlayQueue) {
			appContext.mPendingPlayManager.resetRootUrl();
			appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
		}

		PendingPlayRequest request = new PendingPlayRequest();
		request.resolveUrl = true;
		request.addToQueue = true;
		request.addTags = false;
		request.updatePlaylist = true;
		request.offset = countDirectoriesBefore(position);

		// rootPath is set, and addTags stays false, unlike playFolder.
		request.rootPath = true;
		request.request = new SwitchState();
		ArrayList<PlaybackInfo> playbackInfos = request.entries;

		PlaybackInfo info1 = new PlaybackInfo();
		if (item.trackNumber == 0) {
			info1.playUrl = path;
			info1.artist = null;
			info1.title = null;
			info1.album = null;
			info1.artworkUrl = null;
			info1.type = 1;
			playbackInfos.add(info1);
		}
		appContext.mPendingPlayManager.enqueueRequest(request);
	}

	public void addDirectoryToPlaylist(String directory, final boolean force) {
		// Lists every file and playlist under the folder, then queues them. With force set, it
		// first clears the pending jobs and the play queue and asks for a switch.
		HashMap<String, Object> param = new HashMap<>();

		// replaceFirst removes only the first "/", so "/usb1/a" becomes "usb1/a".
		if(directory.startsWith("/")) {
			directory = directory.replaceFirst("/", "");
		}

		param.put("URL", directory);
		MpdCommonRequest.listAll(param, new ResponseCallback<AllList>() {
			@Override
			public void onSuccess(AllList response) {
				// A folder with no files and no playlists queues nothing and shows no toast.
				if ((response.files.size() > 0) || (response.playlists.size() > 0)) {
					appContext.mPendingAfterLineinManager.cancelAll();

					if(force) {
						appContext.mPendingPlayManager
								.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
						appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
					}

					PendingPlayRequest request = new PendingPlayRequest();
					request.resolveUrl = true;
					request.addToQueue = true;
					request.addTags = true;
					request.updatePlaylist = true;
					request.offset = 0;

					// Without force, no SwitchState is attached, so entries are only added to the
					// existing queue.
					if(force) {
						request.request = new SwitchState();
					}

					ArrayList<PlaybackInfo> playbackInfos = request.entries;

					// Files come first and playlists after, each as a bare URL with no tags.
					for(String file : response.files) {
						PlaybackInfo info = new PlaybackInfo();
						info.playUrl = file;
						info.artist = null;
						info.title = null;
						info.album = null;
						info.artworkUrl = null;
						info.type = 1;
						playbackInfos.add(info);
					}

					for(String playlist : response.playlists) {
						PlaybackInfo info = new PlaybackInfo();
						info.playUrl = playlist;
						info.artist = null;
						info.title = null;
						info.album = null;
						info.artworkUrl = null;
						info.type = 1;
						playbackInfos.add(info);
					}
					appContext.mPendingPlayManager.enqueueRequest(request);
					showToast(appContext.getString(R.string.addto_playlist_success));
				}
			}

            @Override
            public void onError(int i, String s) {
                AppLog.debug(logTag,"adddirecotry to playlist failed. errorCode = " +i +" msg = "+s);
            }
        });
	}

	public void playDirectoryItem(String directory, final boolean isPlay) {
		// Adding without playing goes through addDirectoryToPlaylist with force off.
		if (!isPlay) {
			addDirectoryToPlaylist(directory, false);
			return;
		}
		final String dir = directory;
        // The root match is tested on the folder path as passed in, before its leading slash is
        // removed.
        boolean clearPlayQueue = !appContext.mPendingPlayManager.isRootPathMatch(dir);
		if(directory.startsWith("/")) {
			directory = directory.replaceFirst("/", "");
		}

		appContext.mPendingAfterLineinManager.cancelAll();

		appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        if(clearPlayQueue) {
			appContext.mPendingPlayManager.resetRootUrl();
            appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        }

        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        // The request carries the folder as a single entry and does not add it to the queue
        // itself; the rootPath flag below does that.
        request.addToQueue = false;
        request.addTags = false;
        request.updatePlaylist = true;
        request.offset = 0;

        request.rootPath = true;
        // The root path put the folder in the queue; its first song is looked up there.
        request.firstSong = true;
        request.request = new SwitchState();
        ArrayList<PlaybackInfo> playbackInfos = request.entries;

        PlaybackInfo info = new PlaybackInfo();
        info.playUrl = directory;
        info.artist = null;
        info.title = null;
        info.album = null;
        info.artworkUrl = null;
        info.type = 1;
        playbackInfos.add(info);
        appContext.mPendingPlayManager.enqueueRequest(request);
	}


	public int countDirectoriesBefore(int position) {
		// Counts the CONTENT rows with trackNumber 0 above position and stops at the row itself.
		// Example: with row 1 having trackNumber 1 and rows 2 and 3 having 0, position 3 counts
		// only row 2 and returns 1.
		int count = 0;
		int size = items.size();
        for(int i=0;i<size;i++) {
			if(i > position) {
				break;
			}

			DeviceListItem item = items.get(i);

			if(item.type == ListItemType.CONTENT) {
				// Reaching the CONTENT row at position ends the loop. Rows of other types never
				// add to the count.
				if(i < position) {
					if(item.trackNumber == 0) {
						count++;
					}
				} else {
					break;
				}
			}
		}
		return count;
	}

	public final void unlockFolderLoad() {
		// Called on every exit path of the listing callbacks, except the early return for an
		// incomplete listing, and again in onResume.
		locked = false;
	}

	/**
	 *
	 * @param direction 0:keep, 1:to child, 2:backto parent
	 */
	public void loadFolder(final String folderPath, final int direction) {
		// direction 1 moves one level deeper when the reply is accepted. Any other value leaves
		// depth and directories alone, except for the automatic skip below.
		lockFolderLoad();
		AppLog.debug(logTag,"start get folder="+folderPath);
		HashMap<String, Object> param = new HashMap<>();
		// A null path is sent as "/".
		param.put("URL", (folderPath == null) ? "/" : folderPath);
		MpdCommonRequest.listDirectory(param, new DataCallback<SongList>(folderPath, direction) {
			@Override
			public void onSuccess(SongList songList) {
				// The callback copies the request's own folder and direction, so it can be matched
				// against tempDirectory as it is when the reply arrives.
				String loadedFolder = folderPath;
				int loadedDirection = direction;

				AppLog.debug(logTag,"after get folder="+loadedFolder);
				AppLog.debug(logTag,"getDirectorylist size="+songList.getDirectorylist().size());
				AppLog.debug(logTag,"getFilelist size="+songList.list.size());

				// Replies arriving after the view is destroyed only release the lock.
				if(isViewDestroyed()) {
					unlockFolderLoad();
					return;
				}

				// A reply for a folder the user has already left is dropped, but the
				// pull-to-refresh indicator is still stopped after 700 ms.
				if(!StringUtils.isEqual(loadedFolder, tempDirectory)) {
					AppLog.debug(logTag,"now folder="+tempDirectory);
					AppLog.warn(logTag,"folder unmatch,drop it");
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullToRefreshList.onRefreshComplete();
						}
					}, 700);
					unlockFolderLoad();
					return;
				}

				DeviceFolderListFragment.this.songList = songList;
				// A partial listing is shown unfiltered and the callback returns. The lock and the
				// refresh indicator are left for the reply that completes it.
				if(!songList.isComplete()) {
					refreshDirectoryList(songList);
					return;
				}

				// Filtering runs before the skip checks, so hidden folders do not stop a root from
				// counting as single-folder.
				filterDirectories(DeviceFolderListFragment.this.songList.getDirectorylist());

				// At depth 0, a root holding one folder that is not deviceMusicDir is skipped. The
				// depth becomes 1, mDirDepth0size is set to 1, and that folder is loaded at once
				// with the same direction.
				if(DeviceFolderListFragment.this.mDirDepth==0 && songList.getDirectorylist().size()==1 && !songList.getDirectorylist().get(0).directory.equals(deviceMusicDir)) {
					DeviceFolderListFragment.this.mDirDepth++;
					AppLog.debug(logTag, "getlist,0,mDirDepth=" + mDirDepth);
					DeviceFolderListFragment.this.mDirDepth0size = 1;
					DeviceFolderListFragment.this.currentDirectory = DeviceFolderListFragment.this.tempDirectory;
					DeviceFolderListFragment.this.tempDirectory = songList.getDirectorylist().get(0).directory;

					unlockFolderLoad();
					loadFolder(songList.getDirectorylist().get(0).directory, loadedDirection);
				}else if(DeviceFolderListFragment.this.mDirDepth == 1 && DeviceFolderListFragment.this.mDirDepth0size == 1 && songList.getDirectorylist().size()==1 && !songList.getDirectorylist().get(0).directory.equals(deviceMusicDir)){
					DeviceFolderListFragment.this.mDirDepth++;
					AppLog.debug(logTag, "getlist,1,mDirDepth=" + mDirDepth);
					DeviceFolderListFragment.this.mDirDepth1size = 1;
					DeviceFolderListFragment.this.previousDirectory = DeviceFolderListFragment.this.currentDirectory;
					DeviceFolderListFragment.this.currentDirectory = DeviceFolderListFragment.this.tempDirectory;
					DeviceFolderListFragment.this.tempDirectory = songList.getDirectorylist().get(0).directory;

					unlockFolderLoad();
					loadFolder(songList.getDirectorylist().get(0).directory, loadedDirection);
				}else {
					// A forward load moves currentDirectory to previousDirectory and tempDirectory
					// to currentDirectory. Depth is raised only while it is below 99, which keeps
					// selectionPerDepth in range.
					if (loadedDirection == 1) {
						if (DeviceFolderListFragment.this.mDirDepth < 99) {
							DeviceFolderListFragment.this.mDirDepth++;
							AppLog.debug(logTag, "getlist,forward,mDirDepth=" + mDirDepth);
						}
						DeviceFolderListFragment.this.previousDirectory = DeviceFolderListFragment.this.currentDirectory;
						DeviceFolderListFragment.this.currentDirectory = DeviceFolderListFragment.this.tempDirectory;
					}

					if (DeviceFolderListFragment.this.currentDirectory == null) {
						DeviceFolderListFragment.this.currentDirectory = "/";
					}

					AppLog.debug(logTag, "receive dir");
					// Playlists are not listed at the root.
					if (DeviceFolderListFragment.this.currentDirectory.equals("/")) {
						DeviceFolderListFragment.this.songList.playlists.clear();
					}
					refreshDirectoryList(DeviceFolderListFragment.this.songList);

					List<Directory> lists = DeviceFolderListFragment.this.songList.getDirectorylist();
					List<Song> songs = DeviceFolderListFragment.this.songList.list;
					for (Directory list : lists) {
						AppLog.debug(logTag, "dir  = " + list.directoryName);
					}
					for (Song list : songs) {
						AppLog.debug(logTag, "song = " + list.fileName);
					}
				}

				// The 700 ms delay keeps the pull-to-refresh animation visible before it closes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshList.onRefreshComplete();
					}
				}, 700);
				unlockFolderLoad();
			}
			@Override
			public void onError(int errorCode, String message) {
                AppLog.debug(logTag,"can't get trackList,errorCode=" + errorCode +",message=" + message);
				String loadedFolder = folderPath;
				int loadedDirection = direction;

				// A failed request for a folder the user has left only stops the refresh
				// indicator.
				if(!isViewDestroyed()) {
					if(!StringUtils.isEqual(loadedFolder, tempDirectory)) {
						AppLog.debug(logTag,"now folder="+tempDirectory);
						AppLog.warn(logTag,"folder unmatch,drop it");
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshList.onRefreshComplete();
							}
						}, 700);
					}else {
						// A failed listing becomes an empty, complete list, so the screen still
						// shows the header row.
						songList = new SongList();
						songList.setIsComplete(true);
						// Internal storage and the music folder stay usable after a failure:
						// internal storage shows the music folder as its only entry, and a forward
						// request still moves navigation into the failed folder.
						if(tempDirectory.equals(appContext.getString(R.string.device_internal)) || tempDirectory.equals(deviceMusicDir)){
							if (tempDirectory.equals(appContext.getString(R.string.device_internal))){
								String directory = deviceMusicDir;
								songList.getDirectorylist().add(0 , new Directory(directory, directory.substring(directory.lastIndexOf("/")+1,directory.length())));
							}

							if (loadedDirection == 1) {
								DeviceFolderListFragment.this.mDirDepth++;
								AppLog.debug(logTag, "getlistError,forward,mDirDepth=" + mDirDepth);

								DeviceFolderListFragment.this.previousDirectory = DeviceFolderListFragment.this.currentDirectory;
								DeviceFolderListFragment.this.currentDirectory = DeviceFolderListFragment.this.tempDirectory;
							}
						}else if(tempDirectory.equals("/")){
						}

						// The rebuild only happens when isValid reports true, and it is posted to
						// the UI thread through the activity.
						if(null != songList){
							if(songList.isValid()){
								((Activity)mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshDirectoryList(songList);
									}
								});
							}
						}
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshList.onRefreshComplete();
							}
						}, 700);
					}
				}
				// The lock is released even when the view is gone or the reply was dropped.
				unlockFolderLoad();
			}
		});
	}

	public final void showPasteDialogIfActive() {
        // Only while a copy (101) or move (102) waits, and only when the fragment is visible and
        // no prompt is already shown.
        if (MainApplication.getAppMode() == 101 || MainApplication.getAppMode() == 102) {
			if(isFragmentVisible() && mPasteDialog == null){
				mPasteDialog = new TrackEditDialogFragment();
				mPasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
				mPasteDialog.setClickListener(pasteClickListener);
				mPasteDialog.showDialog(getFragmentManager());
			}
        }
	}

	public final void startMove() {
		// With no file-operation manager, nothing starts and the app mode is left as it is.
		FileOperationManager fileOperation = appContext.mFileOperation;

		if (fileOperation == null) {
			return;
		}
		ArrayList<FileItem> tracklists = MainApplication.getTrackList();
		mOperationHint = appContext.getString(R.string.moving_str);
		// Mode 103 marks an operation in progress, like startCopyOperation.
		MainApplication.setAppMode(103);

		// Unlike copying, the target is passed with a leading slash.
		if (!fileOperation.moveFiles(tracklists, "/"+currentDirectory, fileProgressListener, new FileOperationCallback<String>() {
			@Override
			public void onCancelled(Object data) {
				AppLog.debug(logTag,"Operation is canlced!");

				MainApplication.setAppMode(100);
				showToast(appContext.getString(R.string.cancle_success));

				ArrayList<String> updateNames = (ArrayList<String>) data;
				if (updateNames != null && updateNames.size() > 0) {
					ArrayList<String> files = new ArrayList<>();

					// When the first selected item has type 2, the last returned path is taken as
					// the moved folder. It is sent to the scanner alone, and the remaining paths
					// go to scanFilesAndRefresh. Example: [a, b, dir] submits [dir] and then scans
					// [a, b].
					if (tracklists.get(0).type == 2) {
						String dir = updateNames.get(updateNames.size() - 1);
						updateNames.remove(updateNames.size() - 1);
						files.add(dir);
					} else {
						files.addAll(updateNames);
					}

					appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
						@Override
						public void onFinish() {
						}

						@Override
						public void onError(int code, String message) {
						}
					});

					if (tracklists.get(0).type == 2) {
						appContext.mMusicScanManager.scanFilesAndRefresh(updateNames, null, null);
					}
				}
			}

			@Override
			public void onError(int errorCode, String message, Object data) {
				// Errors are handled like cancels for rescanning, then mapped to the same texts as
				// in startCopyOperation.
				final ArrayList<String> updateNames = (ArrayList<String>) data;
				if (updateNames != null && updateNames.size() > 0) {
					ArrayList<String> files = new ArrayList<>();
					if (tracklists.get(0).type == 2) {
						String dir = updateNames.get(updateNames.size() - 1);
						updateNames.remove(updateNames.size() - 1);
						files.add(dir);
					} else {
						files.addAll(updateNames);
					}

					appContext.mMusicScanManager.submitSongUrls(files, null);

					if (tracklists.get(0).type == 2) {
						appContext.mMusicScanManager.scanFilesAndRefresh(updateNames, null, null);
					}
				}

				MainApplication.setAppMode(100);
				switch (errorCode) {
					case 1003:
						message = mContext.getResources().getString(R.string.error_busy_state);
						break;
					case 1002:
						message = mContext.getResources().getString(R.string.error_open_failed);
						break;
					case 1005:
						message = mContext.getResources().getString(R.string.error_time_out);
						break;
					case 451:
					case 1004:
						message = mContext.getResources().getString(R.string.no_device_space);
						break;
				}

				if (getActivity() == null || isViewDestroyed())
					return;
				showToast(appContext.getString(R.string.move_file_failed) + "\n" + message);
				AppLog.debug(logTag,appContext.getString(R.string.move_file_failed) + " " + message);
			}

			@Override
			public void onSuccess(String operation, Object data) {
				showToast(appContext.getString(R.string.move_file_success));
				if (GlobalConfig.useNewPlayFlow) {
					appContext.mPendingPlayManager.resetRootUrl();
				}
				// updateNames is the same list object as data, so the removal below also shortens
				// the list later passed to scanFilesAndRefresh.
				final ArrayList<String> updateNames = (ArrayList<String>) data;

				ArrayList<String> files = new ArrayList<>();

				if (updateNames != null && updateNames.size() > 0) {
					if (tracklists.get(0).type == 2) {
						String dir = updateNames.get(updateNames.size() - 1);
						updateNames.remove(updateNames.size() - 1);
						files.add(dir);
					} else {
						files.addAll(updateNames);
					}
				}

				appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
					@Override
					public void onFinish() {
					}

					@Override
					public void onError(int code, String message) {
						AppLog.debug(logTag, "update failed,");
					}
				});

				// For type 2 on success, the remaining paths are also rescanned; the folder entry
				// was already removed above.
				if (tracklists.get(0).type == 2) {
					if (data != null) {
						appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>) data, null, null);
					}
				}

				// The mode goes back to 100 only after the scanner calls have been made.
				MainApplication.setAppMode(100);
			}
		})) {
			// When moveFiles returns false, the mode goes back to 100 straight away.
			MainApplication.setAppMode(100);
		}
	}

	// 单个条目的编辑操作：复制、移动、删除、下一首播放
	public View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The edit dialog is closed before any action, so it is never left open behind the
			// next dialog.
			if (actioDialog != null) {
				actioDialog.dismissAllowingStateLoss();
				actioDialog = null;
			}

			switch (id) {
				// Copy and move both open the paste prompt. The matching mode is set after the
				// switch, once the prompt is shown.
				case R.id.move_btn:
				case R.id.copy_btn: {
					mPasteDialog = new TrackEditDialogFragment();
					mPasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
					mPasteDialog.setClickListener(pasteClickListener);
					mPasteDialog.showDialog(getFragmentManager());
					break;
				}

				case R.id.delete_btn: {
					final Dialog delete = new Dialog(mContext, R.style.NoFrameDialog);
					delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
					View dialog_view = LayoutInflater.from(mContext)
							.inflate(R.layout.dialog_delete_warning, null);
					delete.setContentView(dialog_view);
					TextView contentText = (TextView) dialog_view.findViewById(R.id.content_text);
					String content = "";
					// The warning uses the first selected item: type 0 is named as a track, type 1
					// as a folder, and any other type gets an empty name.
					ArrayList<FileItem> arrayList = MainApplication.getTrackList();
					FileItem info = arrayList.get(0);
					if(info.type == 0){
						content = String.format(appContext.getString(R.string.deleteFileWarningStr),
								appContext.getString(R.string.track_str)+"\""+info.title+"\"");
						contentText.setText(content);
					}else if(info.type == 1){
						content = String.format(appContext.getString(R.string.deleteFileWarningStr),
								appContext.getString(R.string.folder_str)+"\""+info.title+"\"");
						contentText.setText(content);
					}else {
						contentText.setText(String.format(appContext.getString(R.string.deleteFileWarningStr),""));
					}

					Button determineBtn = (Button)dialog_view.findViewById(R.id.dialog_warning_confirm_btn);
					determineBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Deletion uses the whole stored track list, but only when a manager
							// exists and the first item has a path; otherwise the dialog just
							// closes.
							FileOperationManager fileOperation = appContext.mFileOperation;
							ArrayList<FileItem> list = MainApplication.getTrackList();
							final String srcPath = list.get(0).path;

							if (fileOperation != null && srcPath != null) {
								final ArrayList<String> deleteNames = new ArrayList<>();
								fileOperation.deleteFiles(MainApplication.getTrackList(), new FileOperationCallback<String>() {
									@Override
									public void onCancelled(Object data) {
										AppLog.debug(logTag,"Operation is canlced!");
									}

									@Override
									public void onError(int errorCode, String message, Object data) {
										showToast(mContext.getString(R.string.delete_failed_str));

										final ArrayList<String> updateNames = (ArrayList<String>) data;
										if (updateNames != null && updateNames.size() > 0) {
											ArrayList<String> files = new ArrayList<>();

											// Only the first returned path is rescanned, with a
											// leading "//" or "/" removed. Example: "//usb1/a"
											// becomes "usb1/a".
											String file = updateNames.get(0);
											if (file.startsWith("//")) {
												file = file.replaceFirst("//", "");
											} else if (file.startsWith("/")) {
												file = file.replaceFirst("/", "");
											}

											files.add(file);

											appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
												@Override
												public void onFinish() {
												}

												@Override
												public void onError(int code, String message) {
													AppLog.debug(logTag,"DeviceTrackFolder failed,errorCode = " + code + "message = " + (message == null ? "" : message));
												}
											});
										}
									}

									@Override
									public void onSuccess(String operation, Object data) {
										showToast(appContext.getString(R.string.delete_success_str));
										if (GlobalConfig.useNewPlayFlow) {
											appContext.mPendingPlayManager.resetRootUrl();
										}

										// Success also resets the pending-play root when the new
										// flow is active, then rescans the same way as the failure
										// path.
										final ArrayList<String> updateNames = (ArrayList<String>) data;
										if (updateNames != null && updateNames.size() > 0) {
											ArrayList<String> files = new ArrayList<>();

											String file = updateNames.get(0);
											if (file.startsWith("//")) {
												file = file.replaceFirst("//", "");
											} else if (file.startsWith("/")) {
												file = file.replaceFirst("/", "");
											}

											files.add(file);

											appContext.mMusicScanManager.submitSongUrls(files, new MusicScanManager.ScanListener() {
												@Override
												public void onFinish() {
												}

												@Override
												public void onError(int code, String message) {
													AppLog.debug(logTag,"DeviceTrackFolder failed,errorCode = " + code + "message = " + (message == null ? "" : message));
												}
											});
										}
									}
								});
							}

							delete.dismiss();
						}
					});

					Button cancleBtn = (Button)dialog_view.findViewById(R.id.dialog_warning_cancle_btn);
					cancleBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delete.dismiss();
						}
					});

					delete.setCanceledOnTouchOutside(false);
					delete.show();
					break;
				}

				case R.id.next_play_btn: {
					final HashMap<String, Object> param = new HashMap<>();

					// A folder (type 1) is added to the end of the queue through
					// playOrAddDirectory without playing. A track is added once and then moved up
					// to play next.
					ArrayList<FileItem> list = MainApplication.getTrackList();
					String srcPath = list.get(0).path;
					String path = srcPath;
					if(srcPath.startsWith("/")) {
						path = srcPath.substring(1,srcPath.length());
					}

					if(list.get(0).type == 1){
						playOrAddDirectory(path, false);
					} else {
						// The queue length is read before adding. It is used both to detect an
						// empty queue and as the new song's position if the reply lacks one.
						final int prePos = appContext.statusFromManager.playlistlength;
						param.put("URL", path);
						MpdCommonRequest.addOnce(param, new ResponseCallback<SongId>() {
							@Override
							public void onSuccess(SongId response) {
								if (isViewDestroyed())
									return;

								showToast(appContext.getString(R.string.addto_playlist_success));
								// In an empty queue the added song is already next, so no move is
								// needed.
								if (prePos == 0) {
									AppLog.debug(logTag,
											"Current Playlist is Empty,So return");
									return;
								}

								// In shuffle mode positions do not decide order, so the song gets
								// priority 2 instead of being moved.
								if (appContext.statusFromManager.playmode == Status.Playmode.shuffle) {
									HashMap<String, Object> param = new HashMap<>();
									param.put("ID", response.getSongId());
									param.put("PRIORITY", 2);
									MpdCommonRequest.setPriority(param, null);
									return;
								}

								// 移动到当前播放曲目之后
								int newPos = response.getPos();
								int songId = response.getSongId();
								int curPos = appContext.statusFromManager.pos;

								// A position of -1 falls back to the old queue length, the index
								// an appended song takes.
								if (newPos == -1) {
									if (prePos > 0) {
										newPos = prePos;
										AppLog.debug(logTag,"SongPos = " + newPos);
									}
								}
								// Example: current at 3 and new at 4 is already next. New at 10 is
								// moved to 4. Current at 5 and new at 2 is moved to 5: the songs
								// in between shift down, so it lands right after the current song.
								// New equal to current is left alone.
								if (curPos == newPos - 1) {
									return;
								}

								HashMap<String, Object> param = new HashMap<>();
								if (curPos > newPos) {
									param.put("ID", songId);
								} else if (newPos - curPos >= 2) {
									param.put("ID", songId);
									curPos = curPos + 1;
								} else {
									return;
								}
								param.put("POS", curPos);
								MpdCommonRequest.moveId(param, null);
							}

							@Override
							public void onError(int i, String s) {
								AppLog.debug(logTag,"addonce onError");
								if (isViewDestroyed())
									return;
							}
						});
					}
					break;
				}
				default:
					break;
			}
			// The mode is set after the paste prompt opens. The paste click handler reads it to
			// choose copy or move.
			if (id == R.id.copy_btn) {
				MainApplication.setAppMode(101);
			} else if (id == R.id.move_btn) {
				MainApplication.setAppMode(102);
			}
		}
	};

	public FileOperationProgressListener fileProgressListener = new FileOperationProgressListener(){
		// These fields keep the latest progress so the dismiss listener can post a background
		// notification with current numbers.
		int percent = 0;
		long downloadSize = 0;
		long totalSize = 0 ;
		double speed = 0;
		boolean isNotify = false;
		int count = 0;
		String name;
		@Override
		public void onProgress(int rate, long downloadedSize, long fileSize,String fileName,String fromPath, String toPath,double currentSpeed) {
			// Name and sizes are stored on every call, including calls that do not redraw.
			name = fileName;
			this.downloadSize = downloadedSize;
			this.totalSize = fileSize;

			// The first callback of an operation builds and shows the dialog. Later calls only
			// update it.
			if (progressDialog == null) {
				progressDialog = new Progress_dialog_fragment();
				progressDialog.setTitle(mOperationHint);
				progressDialog.setContentTo(mContext.getString(R.string.to_str) + toPath);
				progressDialog.setContentFrom(mContext.getString(R.string.from_str) + fromPath);
				progressDialog.setContentTitle(mContext.getString(R.string.name) + fileName);
				progressDialog.updateSpeed(currentSpeed);
				progressDialog.updateProgress(0, 0, fileSize);
				// Cancel removes the dismiss listener first, so cancelling does not post a
				// "running in background" notification, then stops the task.
				progressDialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.setDismissListener(null);
						if (progressDialog.getFragmentManager() != null) {
							progressDialog.dismissAllowingStateLoss();
						}
						appContext.mFileOperation.cancelCurrentTask();
					}
				});
				progressDialog.showDialog(getFragmentManager());
				// Any other dismissal, while the task runs, leaves it going in the background: a
				// toast is shown and the notification takes over.
				progressDialog.setDismissListener(new DialogDismissListener() {
					@Override
					public void onDismiss() {
						AppLog.debug(logTag,"progress dialog is destoryed !!!zed");
						showToast(appContext.getString(R.string.doinbackground));
						FileProgressNotifier.ProgressInfo info = FileProgressNotifier.getInstance().new ProgressInfo();
						info.setName(name);
						info.setFileName(mOperationHint);
						info.setPercent(percent);
						info.setCompleted(false);
						info.setDownloadedSize(downloadSize);
						info.setTotalSize(totalSize);
						FileProgressNotifier.getInstance().updateNotification(info);
					}
				});
			}
			if (progressDialog == null) {
				return;
			}
			// Only progress strictly between 0 and 99 updates the display, and only when the
			// percent or the speed changed.
			if (rate > 0 && rate < 100) {
				if(percent != rate || speed != currentSpeed) {
					//如果处于暂停状态，降低刷新的频率
					if (progressDialog.isPaused()&&!progressDialog.isCancelled()) {
						// By Java precedence this reads percent changed OR (speed changed AND
						// count >= 3). A new percent always updates the notification; a speed-only
						// change does so once every three calls.
						if(percent != rate || speed != currentSpeed &&  count >= 3) {
							FileProgressNotifier.ProgressInfo info = FileProgressNotifier.getInstance().new ProgressInfo();
							info.setName(fileName);
							info.setFileName(mOperationHint);
							info.setPercent(rate);
							info.setCompleted(false);
							info.setSpeed(currentSpeed);
							info.setDownloadedSize(downloadedSize);
							info.setTotalSize(fileSize);
							FileProgressNotifier.getInstance().updateNotification(info);
							isNotify = true;
							count = 0;
						}
							count++;
					} else {
						// When the dialog is active again, any background notification is removed
						// and the dialog shows the current numbers.
						if (isNotify) {
							FileProgressNotifier.getInstance().cancel();
							isNotify = false;
						}
						progressDialog.setContentTitle(mContext.getString(R.string.name) + fileName);
						progressDialog.setContentTo(mContext.getString(R.string.to_str) + toPath);
						progressDialog.updateSpeed(currentSpeed);
						progressDialog.updateProgress(rate, downloadedSize, fileSize);
					}
				}

				 // The last values are recorded after each in-range call, so the next call
				 // compares against them.
				 percent = rate;
				speed = currentSpeed;
			}
			// 100 or -1 closes the dialog without triggering the background notice, and nulls it
			// so the next operation builds a new one.
			if (rate == 100 || rate == -1) {
			if (progressDialog.isPaused()) {
				FileProgressNotifier.getInstance().cancel();
			}
			progressDialog.setDismissListener(null);
				if (progressDialog.getFragmentManager() != null) {
					progressDialog.dismissAllowingStateLoss();
				}
			progressDialog = null;
			}
		}
	};

	public DeviceFolderListAdapter.ActionListener itemEditListener = new DeviceFolderListAdapter.ActionListener() {
		@Override
		public void onEditClick(int i) {
			AppLog.debug(logTag, "onClickEdit position = " + i);
			// Row 0 is the header. Its edit button opens batch editing of all listed items.
			if (i == 0) {
				List<PhoneListItem> items_phone = new ArrayList<>();
				// The first rows, up to the number of folders in songList, are marked type 1 and
				// the rest type 0. This relies on folders being listed before tracks.
				int size = songList.getDirectorylist().size(), index = 0;
				for (DeviceListItem item : DeviceFolderListFragment.this.items) {
					if (item.type == ListItemType.CONTENT) {
						PhoneListItem item_phone;
						if (size > 0 && index < size) {
							index++;
							item_phone = new PhoneListItem(1, item.getName(), item.artist, item.album, item.coverRes, item.path);
						} else {
							item_phone = new PhoneListItem(0, item.getName(), item.artist, item.album, item.coverRes, item.path);
						}
						items_phone.add(item_phone);
					}
				}

				// The paste prompt is closed before the batch screen is pushed. The title and
				// bottom bars are hidden for that screen.
				if (mPasteDialog != null) {
					mPasteDialog.dismissAllowingStateLoss();
					mPasteDialog = null;
				}

				DeviceBatchEditFragment fragment = new DeviceBatchEditFragment();
				fragment.setItems(items_phone);
				fragment.setCurrentPath(currentDirectory);

				getMainController().pushFragment(fragment);
				getBottomBarFragment().setBottomBarVisible(false);
				getTitleBarFragment().setParentVisible(false);
			} else {
				int mode = MainApplication.getAppMode();
				int modeCode = MainApplication.getAppModeCode();

				// Other rows open the single-item edit dialog, but only for CONTENT rows and only
				// in mode 100 or 103.
				if (i < items.size()) {
					DeviceListItem item = items.get(i);
					if (item.type == ListItemType.CONTENT) {
						if (actioDialog != null) {
							actioDialog.dismiss();
							actioDialog = null;
						}
						if (mode == 100 || mode == 103) {
							if (actioDialog == null) {
								actioDialog = new TrackEditDialogFragment();
							} else {
								if(!actioDialog.isAdded()){
									actioDialog.dismissAllowingStateLoss();
									actioDialog = new TrackEditDialogFragment();
								}
							}

                            boolean flag = false;

							// Rows 1 to the folder count are folders. Example: with 2 folders,
							// rows 1 and 2 get "add to playlist" and row 3 gets "play next".
							if (songList.getDirectorylist().size() > 0 && i <= songList.getDirectorylist().size()) {
								actioDialog.setNextPlayLabel(appContext.getString(R.string.addto_playlist));
								flag = true;
							} else {
								actioDialog.setNextPlayLabel(appContext.getString(R.string.next_play_str));
							}

							// During a running operation (103) the buttons are locked and the
							// stored selection is not replaced.
							if (MainApplication.getAppMode() == 103) {
								actioDialog.setButtonsLocked(true);
							} else {
								// The row is stored as the single shared selection, a folder (1)
								// or a track (0), with mode code 106. The action handlers read it
								// from MainApplication.
								DeviceListItem item_special = items.get(i);
								ArrayList<FileItem> list = new ArrayList<>();
								list.add(new FileItem((flag ? 1 : 0), item_special.path, item_special.getName()));
								MainApplication.setTrackList(list);
								MainApplication.setAppModeCode(106);

								actioDialog.setButtonsLocked(false);
							}

							actioDialog.setClickListener(actionClickListener);
							actioDialog.setMode(TrackEditDialogFragment.MODE_EDIT);
							actioDialog.showDialog(getFragmentManager());
						}
					}
				}
			}
		}

		@Override
		public void onPlayAllClick(int position) {
			// Only the header's play-all button does anything. It plays the shown folder, or at
			// the root with depth 0 the first listed folder.
			if(position == 0) {
				String playDir = "";
				if (!TextUtils.isEmpty(currentDirectory)) {
					playDir = currentDirectory;
				} else {
					if (mDirDepth==0 && songList.getDirectorylist().size()>0) {
						autoOpenPending = true;
						autoOpenIndex = 0;
						playDir = songList.getDirectorylist().get(0).directory;
					} else {
						return;
					}
				}

				playOrAddDirectory(playDir, true);
			}
		}
	};

	public void playOrAddDirectory(final String dir,final boolean isPlay) {
		// Without line-in playback, the folder is played or added at once. During line-in, the
		// user is asked first.
		if(!appContext.mLineinPlay) {
			if (GlobalConfig.useNewPlayFlow) {
				playDirectoryItem(dir, isPlay);
			} else {
				addDirectoryToPlaylist(dir, isPlay);
			}
		}
		else {
			final LineinDialogFragment dialog = new LineinDialogFragment();
			HashMap<String, Object> primary = new HashMap<>();
			primary.put("directory", dir);
			primary.put("needPlay_track", isPlay);

			// Confirming queues a task that runs after line-in switches away. It always plays the
			// folder, whatever isPlay was, and cancel does nothing.
			dialog.setButtonListener(new LineinDialogFragment.DeviceModeDialogBase(primary) {
				@Override
				public void onCancel() {

				}

				@Override
				public void sendDeviceMode() {
					super.sendDeviceMode();

					HashMap<String, Object> params = primary;
					String directory = (String)params.get("directory");

					QueuedTask task = new QueuedTask() {
						@Override
						public void execute(HashMap<String, Object> params) {
							String directory = (String)params.get("directory");
							if (GlobalConfig.useNewPlayFlow) {
								playDirectoryItem(directory, true);
							} else {
								addDirectoryToPlaylist(directory, true);
							}
						}
					};

					task.params.put("directory", directory);

					appContext.mPendingAfterLineinManager.enqueue(task);
				}
			});

			dialog.setTitle(getString(R.string.switch_while_in_lineinplay));
			dialog.showDialog(getFragmentManager());
		}
	}

	public BroadcastReceiver fileProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress broadcast drops a paused dialog reference and removes the background
			// notification, so the next progress callback builds a fresh dialog.
			String action = intent.getAction();
			if ("com.minelix.ams501phone.ACTION_FILE_PROGRESS".compareTo(action) == 0) {
				if(progressDialog !=null && progressDialog.isPaused()) {//进度已经脱离管理
					progressDialog = null;
				}
				FileProgressNotifier.getInstance().cancel();
			}
		}
	};

    public BackKeyHandler backKeyHandler = new BackKeyHandler() {
        @Override
        public boolean onBackPressed() {
            // Returning false leaves the back key to other handlers.
            if(mSuspended) {
                return false;
            }

            AppLog.debug(logTag, "mTempDir = " + tempDirectory
                    + " mCurrentDIR = " + currentDirectory
                    + " DirDepth = " + mDirDepth
                    + " DirDepth0size = " + mDirDepth0size
                    + " DirDepth1size = " + mDirDepth1size);
            // The key is not taken at the root (depth 0 or 1 with "/" requested), or at a level
            // reached only by the automatic skip. Example: depth 2 with mDirDepth0size 1 means the
            // root was skipped, so there is nothing to go back to here.
            if(((mDirDepth==0 || mDirDepth==1) && tempDirectory.equals("/"))
					|| (mDirDepth == 2 && mDirDepth0size == 1) || (mDirDepth == 3 && mDirDepth1size == 1 && mDirDepth0size == 1)) {
                return false;
            }

			AppLog.debug(logTag, "BACK now ,mCurrentDir = " + currentDirectory +" PreDirectory = "+ previousDirectory);
            // Both the request and the shown folder move to the saved parent before the new parent
            // is worked out.
            tempDirectory = previousDirectory;
            currentDirectory = previousDirectory;

            // The new parent is the text before the last "/". "usb1/a/b" gives "usb1/a", while
            // "usb1" or "/" gives "/". Depth drops by one but never below 0.
            int tmep = previousDirectory.lastIndexOf("/");
            if ((tmep > 0) && !previousDirectory.equals("/")) {
                previousDirectory = previousDirectory.substring(0, tmep);

				mDirDepth = (mDirDepth > 0) ? mDirDepth - 1 : mDirDepth;
                AppLog.debug(logTag, "backkey,mDirDepth=" + mDirDepth);

            } else {
                previousDirectory = "/";
				mDirDepth = (mDirDepth > 0) ? mDirDepth - 1 : mDirDepth;
                AppLog.debug(logTag, "backkey2,mDirDepth=" + mDirDepth);

            }

            resetItems();
            updatePathText();
            needRestoreSelection = true;
            // Direction 0 reloads without changing depth again, and needRestoreSelection scrolls
            // to the row saved at the new depth.
            loadFolder(tempDirectory, 0);

            return true;
        }
    };

	/**
	 * 当前可视的路径
	 */
	public final void updatePathText() {
		AppLog.debug(logTag, "mTempDirecotry = " + tempDirectory + " mCurDirectory = " + currentDirectory + " DirDepth = " + mDirDepth+" "+mDirDepth1size + " "+ mDirDepth0size);
		// Leading levels the automatic skip passed over are hidden from the path shown.
		String substring = "";
		// Both levels skipped: the first two segments are dropped. Example: "x/y/z" becomes "y/z",
		// then "/z". With no second "/", it falls through to "/".
		if(mDirDepth1size == 1 && mDirDepth0size == 1) {
			AppLog.debug(logTag, "2");
			String zeroStr = currentDirectory;
			int index1 = zeroStr.indexOf("/");
			AppLog.debug(logTag,"index1 = "+ index1);
			String oneStr = zeroStr.substring(index1+1, zeroStr.length());
			int index2 = oneStr.indexOf("/");
			if (index2 != -1) {
				substring = oneStr.substring(index2, oneStr.length());
				pathText.setText(substring);
				return;
			}
		} else if(mDirDepth0size != 1) {
			AppLog.debug(logTag, "0");
			if(!TextUtils.isEmpty(currentDirectory) && mDirDepth!= 0){
				pathText.setText(currentDirectory.equals("/")?currentDirectory:"/"+currentDirectory);
				return;
			}
		} else {
			AppLog.debug(logTag, "1");
			String zeroStr = currentDirectory;
			int index1 = zeroStr.indexOf("/");
			AppLog.debug(logTag,"index1 = "+ index1);
			if (index1 != -1) {
				substring = zeroStr.substring(index1, zeroStr.length());
				pathText.setText(substring);
				return;
			}
		}
		pathText.setText("/");
	}

	@Override
	public void setEmbedded(boolean embedded) {
		// Stores the embedded flag that onResume checks before showing the bottom bar.
		mUserVisible = embedded;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes each registration made in onViewCreated. Missing one would keep sending events to
		// a destroyed view.
		getContext().unregisterReceiver(fileProgressReceiver);
		appContext.mLocalBroadcastManager.unregisterReceiver(trackEditReceiver);
		if (GlobalConfig.useNewPlayFlow) {
			appContext.mMpdDatabaseStatManager.removeListener(dbStatListener);
		}
		appContext.mMpdIdleManager.removeListener(mIdleListener);
		appContext.mBcsIdleManager.removeListener(mBcsIdleListener);

		appContext.mMpdStatusManager.removeStatusListener(mMpdStatusListener);
	}

	@Override
	public void onPause() {
		super.onPause();
        // The back handler is removed while paused, and a pending paste prompt is closed.
        if(registerd) {
            registerd = false;
			getMainController().removeBackKeyHandler(backKeyHandler);
        }
		dismissPasteDialog();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(isViewDestroyed()) {
			return;
		}

        // The handler is registered again on resume. mFirstFresh makes the very first resume load
        // the root.
        if(!registerd) {
            registerd = true;
			getMainController().addBackKeyHandler(backKeyHandler);
        }

        if(mFirstFresh){
            mFirstFresh = false;
            tempDirectory = "/";
            currentDirectory = "/";
            resetItems();
            loadFolder(tempDirectory, 1);
        }

		mSuspended = false;
		// Clears any lock left by a request whose reply never came.
		unlockFolderLoad();
		if(!mUserVisible) {
			getBottomBarFragment().setBottomBarVisible(true);
		}
	}

	public void initViews(View rootView) {
		// Builds the list, pull-to-refresh, path label and click handlers. Called at the end of
		// onViewCreated, after the listeners are registered.
		items = new ArrayList<>();

		pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list_folder);
		// Pull-to-refresh reloads the view like mRefreshRunnable, then for a folder below the root
		// also asks the player to rescan it. Any changes it finds arrive later as a database idle
		// event.
		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = CommonUtils.getDateTimeString();
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				String loadedFolder = currentDirectory;
				AppLog.debug(logTag,"receive Idle update DataBase now");
				{

					if (currentDirectory == null) {
						tempDirectory = "/";
						resetItems();
						loadFolder(tempDirectory, 1);
					} else {
						resetItems();
						loadFolder(currentDirectory, 2);

					}
				}

				if(loadedFolder != null && !StringUtils.isEqual(loadedFolder, "/")) {

					AppLog.debug(logTag,"update database dir=" + loadedFolder);
					HashMap<String, Object> param = new HashMap<>();
					param.put("dir", loadedFolder);
					MpdCommonRequest.update(param, new ResponseCallback<MpdResponse>() {
						@Override
						public void onSuccess(MpdResponse response) {

						}

						@Override
						public void onError(int i, String s) {

						}
					});
				}
			}
		});
		// Add an end-of-list listener
		pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		listView = pullToRefreshList.getRefreshableView();

		pathText = (TextView) rootView.findViewById(R.id.text_dir);
		pathText.setText("/");


		// Clicks turn into folder navigation or playback. A click while a listing is incomplete,
		// or on a non-CONTENT row, only shows a busy toast.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AppLog.debug(logTag,"position = " + position);
				// The click position is moved down by one before indexing items, while 0 stays 0.
				// Example: position 3 reads items[2].
				int index = (position > 0) ? position - 1 : position;

				if(items.size() > index && items.get(index).type == ListItemType.CONTENT) {
					// Rows after the folders, or any row when there are no folders, are tracks and
					// are played after the switch guard's delay.
					if(songList.getDirectorylist().size() <= 0 || index > songList.getDirectorylist().size()) {
						playItemDelayed(index);
						return;
					}

                    //点击目录项请求数据库
                    SongList arry = songList;
                    if (null==arry || arry.isComplete()) {
                        if( DeviceFolderListFragment.this.mDirDepth < 99) {
                            // The clicked row is saved for this depth so going back can scroll to
                            // it. Folder row i maps to directory i - 1 because of the header row.
                            DeviceFolderListFragment.this.selectionPerDepth[DeviceFolderListFragment.this.mDirDepth] = index;
                            tempDirectory = songList.getDirectorylist().get(index - 1).directory;
							resetItems();
							loadFolder(tempDirectory, 1);
                        }else{
                            showToast(appContext.getString(R.string.dir_path_too_deep));
                        }
                        return;
                    }
                }
				showToast(appContext.getString(R.string.busy));
			}
		});

		// Keeps the adapter's highlighted row in step with key or focus selection.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				AppLog.debug(logTag,"list_alltracks onItemSelected = " + i);
				if (adapter != null) {
					adapter.setSelectedPosition(i);
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Reloads the view when the player reports a database change. While hidden it only sets
	 * mNeedRefresh, which onVisible acts on.
	 */
	public MpdIdleWatcher.MpdIdleListener mIdleListener = new MpdIdleWatcher.MpdIdleListener() {
		@Override
		public void onIdle(Idle idle) {
			if(isViewDestroyed()) {
				return;
			}

			for(Idle.SUBSYSTEM subsystem : idle.mSubSystemList) {
				switch (subsystem) {
					case database:
					if(!isFragmentVisible()) {
						mNeedRefresh = true;
						return;
					}

					AppLog.debug(logTag,"try refresh now");
					// Removing before posting merges a burst of database events into one reload.
					handler.removeCallbacks(mRefreshRunnable);
					handler.post(mRefreshRunnable);
					return;
				}
			}
		}
	};

	/**
	 * The same deferred or merged reload, driven by database-update counts.
	 */
	DbUpdateStatusManager.DbUpdateListener mDbUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
		@Override public void onDbUpdateState(int count)
		{
			if(isViewDestroyed()) {
				return;
			}

			if(!isFragmentVisible()) {
				mNeedRefresh = true;
				return;
			}

			AppLog.debug(logTag,"try refresh now");
			handler.removeCallbacks(mRefreshRunnable);
			handler.post(mRefreshRunnable);
		}
	};

	@Override
	public void onInvisible() {
		super.onInvisible();
		// Leaving view marks the list stale, closes the paste prompt and gives up the back key.
		if(adapter != null) {
			mNeedRefresh = true;
		}

		if(mPasteDialog != null) {
			mPasteDialog.dismissAllowingStateLoss();
			mPasteDialog = null;
		}

		if(registerd) {
			registerd = false;
			getMainController().removeBackKeyHandler(backKeyHandler);
		}
	}

	@Override
	public void onVisible() {
		AppLog.debug(logTag, getFragmentName() + " onVisible ");
		mSuspended = false;
		if(!registerd) {
			registerd = true;
			getMainController().addBackKeyHandler(backKeyHandler);
		}

		// Coming back inside a subfolder while a copy or move waits reopens the paste prompt. In
		// all other cases the old reference is just dropped.
		if(null != currentDirectory && !currentDirectory.equals("/")
				&& (MainApplication.getAppMode() == 101 || MainApplication.getAppMode() == 102)) {

			mPasteDialog = new TrackEditDialogFragment();
			mPasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
			mPasteDialog.setClickListener(pasteClickListener);
			mPasteDialog.showDialog(getFragmentManager());
		} else {
			mPasteDialog = null;
		}

		if(!mNeedRefresh) {
			return;
		}

		// A stale list is reloaded once, on a posted task, with the same root-or-current choice as
		// mRefreshRunnable.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mNeedRefresh = false;
				if(currentDirectory == null) {
					tempDirectory = "/";

					resetItems();
					loadFolder(tempDirectory, 1);
				} else {
					resetItems();
					loadFolder(currentDirectory, 2);
				}
			}
		});
	}

	public BroadcastReceiver trackEditReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("track_edit_dialog_receive".compareTo(action) == 0) {
				AppLog.debug(logTag,"receive TrackEditDialogFragment action");
				// A true extra asks for the paste prompt, but only when this fragment is visible
				// and not hidden, and only for mode codes 104, 105 or 106 with mode 101 or 102.
				boolean state = intent.getBooleanExtra("track_edit_dialog_show_state",false);
				if(state) {
					if (!isFragmentVisible() || isHidden()) {
						AppLog.debug(logTag,"DeviceFolder tag not show\n");
						return;
					}
					if ((MainApplication.getAppModeCode() == 105
							|| MainApplication.getAppModeCode() == 106
							|| MainApplication.getAppModeCode() == 104)
							&& (MainApplication.getAppMode() == 101
							|| MainApplication.getAppMode() == 102)) {
						mPasteDialog = new TrackEditDialogFragment();
						mPasteDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
						mPasteDialog.setClickListener(pasteClickListener);
						mPasteDialog.showDialog(getFragmentManager());
					}
				} else {
					// Any other value closes an open paste prompt.
					if(!state) {
						if(mPasteDialog != null) {
							mPasteDialog.dismissAllowingStateLoss();
							mPasteDialog = null;
						}
					}
				}
			}
		}
	};

	/**
	 * Set by onPlayAllClick when it plays the first root folder because no folder is shown.
	 */
	public int autoOpenIndex;
	public boolean autoOpenPending;
	/**
	 * Plays a track row through PlaybackSwitchGuard with a 300 ms delay, using playTrack for the
	 * new flow and playFolder otherwise.
	 */
	public void playItemDelayed(final int index) {
		PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
		guard.setFragmentManager(getFragmentManager());
		guard.runGuardedWithDelay(new ValueRunnable(index) {
			@Override
			public void run() {
				int inde = (int)value;

				if(GlobalConfig.useNewPlayFlow) {
					playTrack(inde);
				} else {
					playFolder(inde);
				}
			}
		}, 300);
	}
}
