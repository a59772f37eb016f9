/*
 * Shows the tracks of one folder as a checkable list split into alphabetical sections, and lets
 * the user copy, move, delete or queue the checked tracks. The list is first filled from tracks
 * passed in through setPendingTracks. Whenever the music scan manager reports an update, it is
 * rebuilt from MediaStore plus unindexed scan results, filtered by folderPath. Row clicks, the
 * select-all button and the adapter's check callback all go through refreshSelectionState or
 * updateSelectAllButton, which feed setButtonsEnabled; hasSelection keeps that state so bindViews
 * can restore it after a configuration change. Copy and move hand the checked items to
 * MainApplication and leave the screen, delete asks for confirmation before calling the file
 * operation manager, and add-to-playlist builds a PendingPlayRequest, which is deferred through a
 * queued task while line-in playback is active.
 */
package com.minelix.ams501.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.TrackListItem2;
import app.tracklist.BatchEditListAdapter;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.QueuedTask;
import com.minelix.library.sortlistview.SideBar;

import com.minelix.ams501.util.AppLog;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

/**
 * setPendingTracks must be called before the view is created, because initViews renders
 * pendingTracks only once; folderPath is read only when a scan update triggers a reload.
 */
public class PhoneBatchEditFragment extends BaseSupportFragment {
	public ListView trackListView;
	/**
	 * Holds the rows the adapter shows. After updateTrackListUi it is a new list with letter
	 * header rows and a trailing count row mixed in, not the list that was passed in.
	 */
	public List<TrackListItem2> trackList;
	public BatchEditListAdapter trackAdapter;
	/**
	 * Tracks supplied by the previous screen; only initViews shows them, and later refreshes
	 * reload from the media store instead.
	 */
	public List<TrackListItem2> pendingTracks;
	
	public AlbumComparator trackComparator;
	public Context context;
	public Button selectAllButton;
	public ViewGroup replaceContainer;

	/**
	 * Folder whose direct children loadLocalTracks keeps, compared by exact string equality with
	 * each file's parent path.
	 */
	public String folderPath;
	
	public TextView copyTv,deleteTv,moveTv,addToPlayListTv;
	public Button copyButton,moveButton,deleteButton,addToPlayListButton;
	
	/**
	 * Reset in onViewCreated so onFirstLoad runs once per created view, on the first visible
	 * onResume.
	 */
	public boolean initialized = false;
	public Handler handler = new Handler();
	/**
	 * Mirrors the select-all button's label: true means the next press deselects every row.
	 */
	public boolean allSelected = false;
	/**
	 * Last value passed to setButtonsEnabled; bindViews reapplies it so rebuilt buttons keep their
	 * enabled state.
	 */
	public boolean hasSelection = false;
	@Override
	public String getFragmentName() {
		return "PhoneBatchEditFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_batch_edit_folder;
	}

	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);
		
		initialized = false;
		// Clearing the adapter makes updateTrackListUi build a new one and attach it to the
		// freshly created ListView.
		trackAdapter = null;
		context = getActivity();
		initViews(v);
	}
	
	public void onFirstLoad() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the replaceable button area for the new configuration and binds the buttons
		// again.
		bindViews(getView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// 注册音乐扫描更新监听，收到通知后刷新界面显示。
        appContext.mMusicScanManager.addOnUpdateListener(musicScanListener);
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Undoes the listener registration made in onCreateView, so registrations stay paired with
		// view lifetimes.
		appContext.mMusicScanManager.removeOnUpdateListener(musicScanListener);
	}

	@Override
	public void onPause() {
		AppLog.debug(getFragmentName(), "onPause");
		super.onPause();
		
		
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		// A hidden fragment skips the first-load hook and leaves the title and bottom bars
		// untouched.
		if (!isFragmentVisible()) {
			return;
		}

		AppLog.debug(getFragmentName(), "onResume");
		
		if (!initialized) {
			initialized = true;
			onFirstLoad();
		}
		
		if (getTitleBarFragment() != null) {
			getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.batch_edit_title), 0);
			getTitleBarFragment().setBackVisible(true);
		}
		if (getBottomBarFragment() != null) {
			getBottomBarFragment().setBottomBarVisible(false);
		}
	}
	
	public void bindViews(View v) {
		int replaceLayout = R.layout.batch_edit_folder_replace_1;
		CommonUtils.isLandscape(getActivity());
		
		// Emptying the container first keeps repeated calls, such as after a configuration change,
		// from stacking copies of the inflated layout.
		replaceContainer.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		CommonUtils.isLandscape(getActivity());
		View child = inflater.inflate(replaceLayout, replaceContainer, false);
		replaceContainer.addView(child);
		

		
		copyButton = (Button) v.findViewById(R.id.copy_btn);
		moveButton = (Button) v.findViewById(R.id.move_btn);
		deleteButton = (Button) v.findViewById(R.id.delete_btn);
		addToPlayListButton = (Button) v.findViewById(R.id.addToPlayList_btn);

		// 离车模式下隐藏添加到播放列表按钮。
		View addToPlayListLayout = v.findViewById(R.id.addToPlayList_layout);
		if (addToPlayListLayout != null && appContext.mInOffCarMode) {
			addToPlayListLayout.setVisibility(View.GONE);
		}
		
		
		copyTv = (TextView) v.findViewById(R.id.copy_tv);
		deleteTv = (TextView) v.findViewById(R.id.delete_tv);
		moveTv = (TextView) v.findViewById(R.id.move_tv);
		deleteTv = (TextView) v.findViewById(R.id.delete_tv);
		addToPlayListTv = (TextView) v.findViewById(R.id.addToPlayList_tv);
		
		// All four buttons share one listener, which dispatches on the view id.
		copyButton.setOnClickListener(operationClickListener);
		moveButton.setOnClickListener(operationClickListener);
		deleteButton.setOnClickListener(operationClickListener);
		addToPlayListButton.setOnClickListener(operationClickListener);
		
		// On first creation hasSelection is false, so every operation button starts disabled.
		setButtonsEnabled(hasSelection);
	}
	
	public void initViews(View v) {
		// The container must be found before bindViews, which empties and refills it.
		replaceContainer = (ViewGroup) v.findViewById(R.id.parent_replace_1);
		bindViews(v);
		
		AppInitializer.init();
		
		trackComparator = new AlbumComparator();

		SideBar sideBar = (SideBar) v.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) v.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		selectAllButton = (Button) v.findViewById(R.id.select_all_btn);
		selectAllButton.setOnClickListener(selectAllClickListener);
		
		Button selectComplete = (Button) v.findViewById(R.id.select_complete_btn);
		selectComplete.setOnClickListener(selectCompleteClickListener);

		// 设置右侧[A B C ...]触摸滚动
		sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (trackAdapter == null) {
					return;
				}
				// Jumps to the first row of the touched letter's section; -1 means no section
				// starts with that letter, so the list stays where it is.
				int position = trackAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					trackListView.setSelection(position);
				}
			}
		});

		// trackList and trackListView must exist before updateTrackListUi runs at the end of this
		// method. A null pendingTracks leaves the adapter unset until a scan update reloads the
		// list.
		trackList = new ArrayList<TrackListItem2>();
		trackListView = (ListView) v.findViewById(R.id.list_tracks);
		trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppLog.debug("PhoneBatchEditFragment", "!!!!onItemClick = " + position);
				// Tapping anywhere on a row toggles its check, then the select-all label and the
				// operation buttons are recomputed before the rows are redrawn.
				trackAdapter.toggleChecked(position);
				refreshSelectionState();
				trackAdapter.notifyDataSetChanged();
			}

		});
		trackListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AppLog.debug("PhoneBatchEditFragment", "list_track onItemSelected = " + position);
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 显示上一页传入的歌曲列表。
		updateTrackListUi(pendingTracks);

	}
	
	/**
	 * [全部选择] clk
	 */
	public View.OnClickListener selectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppLog.debug("PhoneBatchEditFragment", "selectAllClkHandler was click");
			if (allSelected) {
				// 当前为已选全部，点击按钮后切换为全部不选的状态
				trackAdapter.deselectAll();
				updateSelectAllButton(false);
			} else {
				// 当前非全部选择的状态（全不选或者部分选择），点击按钮后切换至全部选择的状态
				trackAdapter.selectAll();
				trackAdapter.countChecked();
				// updateSelectAllButton also enables or disables the operation buttons, so
				// select-all enables them and deselect-all disables them without going through
				// refreshSelectionState.
				updateSelectAllButton(true);
			}
			trackAdapter.setItems(trackList);

			
		}
	};
	
	public View.OnClickListener selectCompleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Leaving the screen is the only action; the checked state is not handed on anywhere.
			getMainController().popFragment();
			
		}
	};
	
	// 音乐扫描更新通知，收到后及时更新界面显示。
    public MusicScanManager.ScanUpdateListener musicScanListener = new MusicScanManager.ScanUpdateListener() {
        @Override
        public void onUpdate() {
            AppLog.debug(getFragmentName(), "MusicScanManager update now");
            
            // The view state is checked before posting and again inside the posted task, because
            // the view can be destroyed while the task waits on the handler.
            if(isViewDestroyed()) {
                AppLog.debug(getFragmentName(), "PhoneTrackListFragment not exsit");
                return;
            }
            
            // The no-argument Handler is bound to the looper of the thread that constructed the
            // fragment, so the reload and the view updates run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug(getFragmentName(), " update Music DataBase now");
					
					// 清空已选
                    updateSelectAllButton(false);
                    trackAdapter.deselectAll();
                    
					if (isViewDestroyed()) {
						return;
					}
                    // A null result, returned when the fragment has no activity, makes
                    // updateTrackListUi return without changing anything.
                    List<TrackListItem2> dbtracks = loadLocalTracks();
					updateTrackListUi(dbtracks);
                }
            });
        }
    };
    
	public BatchEditListAdapter.BatchEditListener itemCheckListener = new BatchEditListAdapter.BatchEditListener() {
		@Override
		public void onPlayAllClick(int position) {
		}

		@Override
		public void onEditClick(int position) {
		}

		@Override
		public void onCheckChanged(int position) {
			// Check boxes toggled inside the adapter report here, so the select-all label and the
			// buttons stay in step with the rows.
			refreshSelectionState();
		}
	};
    
	public void setPendingTracks(List<TrackListItem2> pendingTracks) {
		this.pendingTracks = pendingTracks;
	}
	
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	/**
	 * 加载当前文件夹下的本地歌曲列表
	 * 
	 * @return 本地歌曲列表
	 */
	public List<TrackListItem2> loadLocalTracks() {
		List<TrackListItem2> result = new ArrayList<TrackListItem2>();
		if (getActivity() == null) {
			// Returning null instead of the empty list lets updateTrackListUi tell a detached
			// fragment apart from an empty folder, which would otherwise close the screen.
			return null;
		}
		/*
		 * 查询所有歌曲，按文件夹筛选
		 */
		ContentResolver contentResolver = getActivity()
				.getContentResolver();
		// The only query filter drops rows with an empty title. Folder filtering happens per row
		// in Java, because the query returns every external audio file.
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.TITLE + " != ''");
		{
			Cursor cursor = contentResolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					where.toString(), null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String footer = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
						String album = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
						String artist = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
						String data = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
						String displayName = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
						int duration = cursor
								.getInt(cursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
						
						// Only files directly in folderPath match, since files in subfolders have
						// a different parent path. With folderPath /music/a, /music/a/x.mp3 is
						// kept and /music/a/b/y.mp3 is not.
						String parentDir = StringUtils.getParentPath(data);
						if (parentDir != null && parentDir.equals(this.folderPath)) {
							String detail = "";
							if (TextUtils.isEmpty(displayName)) {
								detail = displayName;
							} else {
								detail = displayName;
							}
							result.add(new TrackListItem2(displayName, artist, album, data));
						}
					} while (cursor.moveToNext());
				}
				// The cursor is closed once all of its rows have been read.
				cursor.close();
			}
		}
			
		// Files the scan manager reports as unindexed are added when they sit in the same folder,
		// named by their file name and given placeholder artist and album strings.
		for (String track : appContext.mMusicScanManager.findUnindexedFiles()) {
			String dir = StringUtils.getParentPath(track);
			if (dir != null && dir.equals(this.folderPath)) {
				result.add(new TrackListItem2(StringUtils.getFileName(track), 
						getResources().getString(R.string.noartist),
						getResources().getString(R.string.noalbum),
						track));
			}
		}
		
		return result;
	}
	
	public final void refreshSelectionState() {
		// Order matters here. updateSelectAllButton first sets the buttons from the all-checked
		// flag, and the setButtonsEnabled call below overrides that with whether anything is
		// checked. With two of five rows checked, the first call disables the buttons and the
		// second enables them again.
		boolean isAllChecked = trackAdapter.isAllChecked();
		updateSelectAllButton(isAllChecked);
		
		int count = trackAdapter.countChecked();

		boolean enabled = false;
		if (count > 0) {
			enabled = true;
		} else {
			AppLog.debug("PhoneBatchEditFragment", "checkcount == 0 ,so change button state");
			enabled = false;
		}

		setButtonsEnabled(enabled);
	}
	
	/**
	 * Sets allSelected and the button label, and enables the operation buttons exactly when b is
	 * true.
	 */
	public final void updateSelectAllButton(boolean b) {
		boolean enabled;
		if (b) {
			enabled = true;
			allSelected = true;
			selectAllButton.setText(this.context.getString(R.string.diselect_all));				
		} else {
			enabled = false;
			allSelected = false;
			selectAllButton.setText(this.context.getString(R.string.choose_all));
		}
		setButtonsEnabled(enabled);
	}
	
	public final void setButtonsEnabled(boolean enabled) {
		this.hasSelection = enabled;
		
		// 添加到播放列表的按钮，只要已选中，就高亮显示（即不受模式影响）
		addToPlayListButton.setEnabled(enabled);
		addToPlayListTv.setEnabled(enabled);
		
		if (MainApplication.getAppMode() == 103) {
			// 该模式下复制/移动/删除按钮禁用
			copyButton.setEnabled(false);
			moveButton.setEnabled(false);
			deleteButton.setEnabled(false);
			
			copyTv.setEnabled(false);
			moveTv.setEnabled(false);
			deleteTv.setEnabled(false);
		} else {
			copyButton.setEnabled(enabled);
			moveButton.setEnabled(enabled);
			deleteButton.setEnabled(enabled);
			
			copyTv.setEnabled(enabled);
			moveTv.setEnabled(enabled);
			deleteTv.setEnabled(enabled);
		}
	}
	
	/**
	 * 复制/移动/删除/添加到播放列表 按钮的按下动作
	 */
	public View.OnClickListener operationClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Copy and move take one path: the checked items are published through MainApplication
			// and the screen closes. The specific copy or move mode is set after the switch by
			// comparing the id again.
			int id = v.getId();
			switch (id) {
				case R.id.copy_btn:
				case R.id.move_btn: {
					// 设置选择的歌曲列表, 供目标文件夹界面访问
					MainApplication.setTrackList(trackAdapter.getCheckedSongInfos());
					MainApplication.setAppModeCode(105);
					getMainController().popFragment();
					break;
				}
				case R.id.delete_btn: {
					// The dialog is final so the confirm and cancel listeners can dismiss it.
					final Dialog dialog = new Dialog(context,R.style.NoFrameDialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_delete_warning, null));
					
					// 删除警告
					TextView contentText = (TextView) dialog.findViewById(R.id.content_text);
					contentText.setText(buildDeleteWarningMessage());
					
					Button confirmButton = (Button) dialog.findViewById(R.id.dialog_warning_confirm_btn);
					confirmButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							final FileOperationManager operationManager = appContext.mFileOperation;
							ArrayList<FileItem> selectSongItemInfos = trackAdapter.getCheckedSongInfos();
							// Nothing happens when there is no file operation manager or nothing
							// is checked; otherwise app mode 100 is set before the delete starts.
							if (operationManager != null && selectSongItemInfos.size() > 0) {
								MainApplication.setAppMode(100);
								operationManager.deleteFiles(selectSongItemInfos, new FileOperationCallback<String>() {
									@Override
									public void onCancelled(Object param) {
										AppLog.debug("PhoneBatchEditFragment", "Operation is cancled!!!");
									}

									@Override
									public void onError(int params, String param,
											Object param2) {
										// A non-null param2 is cast to a list and handed to
										// scanFilesAndRefresh along with musicScanListener; the
										// toast appends param to the failure text.
										if (null != param2) {
											PhoneBatchEditFragment.this.showToast(PhoneBatchEditFragment.this.context.getString(R.string.delete_failed_str) + param);
											appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList) param2, musicScanListener, null);
										}
										AppLog.debug("PhoneBatchEditFragment", "file delete failed!");
									}

									@Override
									public void onSuccess(String params, Object param2) {
										// On success the toast waits for the rescan's onFinish, so
										// it is not shown when param2 is null or the rescan
										// reports an error.
										if (null != param2) {
											appContext.mMusicScanManager
													.scanFilesAndRefresh((ArrayList) param2,
															musicScanListener,
															new MusicScanManager.ScanListener() {
																@Override
																public void onFinish() {
																	PhoneBatchEditFragment.this.showToast(
																			PhoneBatchEditFragment.this.appContext.getString(R.string.delete_success_str));
																}

																@Override
																public void onError(int errorcode, String errorMessage) {
																	AppLog.debug("PhoneBatchEditFragment", "Nupdate phone Gallery failed");
																}
															});
										}
										
										AppLog.debug("PhoneBatchEditFragment", "delete succes ,so refresh");
									}
								});
							}
						}
					});
					
					// 取消删除任务
					View cancel = dialog.findViewById(R.id.dialog_warning_cancle_btn);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					
					break;
				}
				case R.id.addToPlayList_btn: {
					// addToPlaylist keeps only the CONTENT items from this list.
					ArrayList<TrackListItem2> fileList = trackAdapter.getCheckedItems();
					// During line-in playback the list is not added straight away. Confirming the
					// dialog queues a QueuedTask on mPendingAfterLineinManager, which calls
					// addToPlaylist with the list stored under fileList; cancelling does nothing.
					if (appContext.mLineinPlay) {
						LineinDialogFragment ld = new LineinDialogFragment();
						ld.setButtonListener(new LineinDialogFragment.DeviceModeDialogBase(fileList) {
							@Override
							public void onCancel() {
								
							}
							
							@Override
							public void sendDeviceMode() {
								super.sendDeviceMode();
								
								final ArrayList<TrackListItem2> fileList = (ArrayList<TrackListItem2>)this.btnPositive;
								QueuedTask task = new QueuedTask() {
										
									@Override
									public void execute(HashMap<String, Object> params) {
										ArrayList<TrackListItem2> fileList = (ArrayList<TrackListItem2>)params.get("fileList");
										addToPlaylist(fileList);
									}
								};
								task.params.put("fileList", fileList);
								appContext.mPendingAfterLineinManager.enqueue(task);
							}
						});
						ld.setTitle(getString(R.string.switch_while_in_lineinplay));
						ld.showDialog(getFragmentManager());
					} else {
						addToPlaylist(fileList);
					}
					
					break;
				}
			}
			
			// This runs after the switch, so for copy and move the mode is set after popFragment
			// has already been called.
			if (R.id.copy_btn == id) {
				MainApplication.setAppMode(101);
			} else if (R.id.move_btn == id) {
				MainApplication.setAppMode(102);
			}
		}
		
	};
	
	public void addToPlaylist(ArrayList<TrackListItem2> fileList) {
		// A first pass looks for at least one CONTENT row, so a selection with no such row shows
		// the no-tracks toast and enqueues nothing.
		boolean added = false;
		for (TrackListItem2 track : fileList) {
			if (track.type == ListItemType.CONTENT) {
				added = true;
				break;
			}
		}
		if (!added) {
			this.showToast(appContext.getString(R.string.no_tracks));
			return;
		}

		PendingPlayRequest request = new PendingPlayRequest();
		request.resolveUrl = true;
		request.addToQueue = true;
		request.addTags = true;
		request.updatePlaylist = true;
		request.syncFavorites = true;
		// Each entry starts at position zero with no duration and no artwork. The request is
		// enqueued as a whole once every entry has been added.
		request.offset = 0;
		ArrayList<PlaybackInfo> playList = request.entries;

		for (TrackListItem2 track : fileList) {
			if (track.type == ListItemType.CONTENT) {
				PlaybackInfo playlistEntry = new PlaybackInfo();
				playlistEntry.playUrl = CommonUtils.buildFileUrl(track.footer);
				playlistEntry.album = track.detail;
				playlistEntry.artist = track.subtitle;
				playlistEntry.title = track.name;
				playlistEntry.artworkUrl = null;
				playlistEntry.duration = 0L;
				playlistEntry.position = 0;
				playList.add(playlistEntry);
			}
		}
		appContext.mPendingPlayManager.enqueueRequest(request);
		// The success toast follows enqueueing, not any result of the request.
		this.showToast(appContext.getString(R.string.addto_playlist_success));
	}
	
	public final String buildDeleteWarningMessage() {
		List<FileItem> tempSelectList = trackAdapter.getCheckedSongInfos();
		// 如果只选中一个文件，若是歌曲，则显示删除哪一首歌
		if (tempSelectList.size() == 1) {
			FileItem item = tempSelectList.get(0);
			if (item.type == 2) {
				return String.format(appContext.getString(R.string.deleteFileWarningStr), appContext.getString(R.string.track_str)+ "\"" + item.title+ "\"");
			}
			return String.format(appContext.getString(R.string.deleteFileWarningStr), "");
			
		} else {
			// 筛选出所选的歌曲名，最多检查前五项
			List<String> tempTitleList = new ArrayList<String>();
			List<FileItem> tempTrackList = new ArrayList<FileItem>();
			// count starts at 4 and drops by one after each item, and the loop breaks once it
			// falls below zero, so at most the first five selected items are examined. With seven
			// selected tracks, five titles are listed and the ellipsis is appended.
			int count = 4;
			for (FileItem item : tempSelectList) {
				if (item.type == 2) {
					tempTitleList.add(item.title);
				}
				--count;
				if (count < 0) {
					break;
				}
			}
			
			// 拼接以顿号分隔的选中歌曲名
			String titlesString = "";
			if (tempTitleList.size() > 0) {
				titlesString = appContext.getString(R.string.track_str);
				for (String title : tempTitleList) {
					titlesString += "\"" + title + "\"、";
				}
			}
			
			// Cuts off the last separator; when no title was added there is none, and the string
			// stays as it is.
			titlesString = titlesString.substring(0, titlesString.lastIndexOf("、") == -1 ? titlesString.length() : titlesString.lastIndexOf("、"));
			// The ellipsis shows that some selected items were not named, either because they lie
			// beyond the first five or because they are not of type 2. With three selected items
			// of which one is not a track, two titles are shown, then the ellipsis. An empty
			// selection reaches this branch with no titles and no ellipsis.
			if (tempTitleList.size() < tempSelectList.size()) {
				titlesString += "....";
			}
			return String.format(appContext.getString(R.string.delete_warining_files), titlesString);
		}
	}
	
	public void updateTrackListUi(List<TrackListItem2> dbTracks) {
		// Null means there is nothing to show or no activity, so the current list is kept.
		if (dbTracks == null) {
			return;
		}
		AppLog.debug(getFragmentName(), "updateTrackListUi list " + dbTracks.size());
		
		// 清空旧数据
		trackList.clear();
		
		// 添加新数据
		for(int i=0; i < dbTracks.size(); ++i) {
			TrackListItem2 t = dbTracks.get(i);
			trackList.add(t);
		}
		
		//排序
		if(trackList.isEmpty()) {
			AppLog.debug(getFragmentName(), "listrack is null");
			getMainController().popFragment();
		} else {
			// After sorting, a header row carrying the first character is inserted wherever that
			// character of the sort key changes, and the 0xFFFF start value makes the first item
			// open a section. Sort keys Apple, Avocado and Banana give header A, Apple, Avocado,
			// header B, Banana, then a count row of 3: six rows in all. Each sort key must be
			// non-empty, since its first character is read.
			Collections.sort(trackList, trackComparator);
			List<TrackListItem2> Temp = new ArrayList<TrackListItem2>();
			char pre_char = (char) 0xFFFF;
			int i;
			TrackListItem2 item;
			for (i = 0; i < trackList.size(); i++) {
				item = trackList.get(i);
				if(pre_char != item.getSortKey().charAt(0))  {
					pre_char = item.getSortKey().charAt(0);
					TrackListItem2 item1 = new TrackListItem2(String.format("%c",pre_char));
					Temp.add(item1);
				}
				Temp.add(item);
			}
			// The trailing row records the number of tracks, taken from the sorted list before any
			// header is added.
			TrackListItem2 itemTime = new TrackListItem2(trackList.size());
			Temp.add(itemTime);
			trackList = Temp;
			AppLog.debug(getFragmentName(), "listrack  = tempListTrack ,size = " + Temp.size() );
		}

		// The adapter is created once per view, together with its colour and listener; later calls
		// only hand it the new list.
		if(trackAdapter==null) {
			trackAdapter = new BatchEditListAdapter(this.getActivity(), trackList);
			trackAdapter.setTextColorResId(R.color.sandybeige);
			trackAdapter.setActionListener(itemCheckListener);
			trackListView.setAdapter(trackAdapter);
		}
		
		trackAdapter.setItems(trackList);
	}
}
