/*
 * Lists tracks from the player's music database and lets the user play, favorite and edit them.
 * trackType picks the source: artist, genre, composer, album, folder or the whole library. Reloads
 * run through refreshTask, which calls loadTrackList or refreshFolder, and successful loads end in
 * updateTrackList, which sorts the rows, inserts letter headers and feeds TracklistAdapter.
 * onViewCreated registers favorite, database-update, status and stats listeners plus folder-mode
 * receivers, and onDestroyView removes them under the same conditions; callbacks return early once
 * the view is destroyed. Folder-mode delete, copy, move and next-play share an app-wide mode held
 * by MainApplication: copy and move set 101 and 102, a paste runs under 103, and finishing sets
 * 100. Taps that start playback go through playGuarded, which picks queueTracks or
 * playFromPosition.
 */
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DbUpdateStatusManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.MpdStatusWatcher;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.PlaylistNames;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.library.mpd.data.AllList;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.Stat;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.library.util.DialogDismissListener;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;
import app.fileops.FileOperationProgressListener;

import com.minelix.ams501.util.AppLog;

import app.mpd.DataCallback;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

import com.minelix.library.util.ValueRunnable;

import app.toast.ToastHelper;

import app.tracklist.PhoneListItem;
import app.tracklist.TrackListItem;
import app.tracklist.TrackListItem4;
import app.tracklist.TracklistAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DeviceTrackListFragment extends BaseSupportFragment {
    private static final String TAG = "DeviceTrackListFragment";

    /**
     * Edit menu dialog for folder rows; created on the first edit click and then reused, and
     * menuClickListener dismisses it before acting on any of its buttons.
     */
    public TrackEditDialogFragment trackEditDialog = null;
    /**
     * The hosting activity, captured in onViewCreated; callbacks cast it to Activity to reach
     * runOnUiThread and read strings through it.
     */
    public Context hostContext = null;
    /**
     * Cleared on each view creation, so the first onResume after it starts the initial load and
     * calls onInitData exactly once.
     */
    public boolean initialized = false;
    /**
     * Refresh runs and the delayed onRefreshComplete calls are posted here, and removeCallbacks on
     * it collapses queued refreshes into one.
     */
    public Handler handler = new Handler();
    /**
     * Starts true so the first onVisible loads; set again when a database update arrives while the
     * fragment is hidden, and cleared just before the posted reload runs.
     */
    public boolean needsReload = true;
    /**
     * The no-items page; shown when a load yields no songs and hidden again when updateTrackList
     * has rows. The null checks cover a layout without it.
     */
    public View emptyView;
    /**
     * Filter values for the find requests in loadTrackList; only the one matching trackType is
     * read.
     */
    public String album;
    public String artist;
    public String composer;
    public String genre;
    public String playlistName;
    /**
     * Folder shown in folder mode. It is passed as-is to listAll, copyFiles and the batch edit
     * page, and with a leading "/" added to moveFiles.
     */
    public String folderPath;
    /**
     * Read only in onResume, where true makes the title bar show playlistName.
     */
    public boolean scrollToSelected;
    /**
     * Text for the sub-page title bar, applied in setupViews only when isSubPage is set.
     */
    public String titleText;
    /**
     * True shows the in-page sub title bar with its own back button and hides the main title bar's
     * back button in onResume.
     */
    public boolean isSubPage;
    /**
     * Song list for folder mode: set from outside through setSongList or replaced by
     * refreshFolder, trimmed in place after a delete, and drawn by updateTrackList. Other modes
     * draw the lists from their own requests instead.
     */
    public List<Song> songList;
    /**
     * Set by setEmbedded. When true, onResume neither starts the first load nor touches the title
     * bar, leaving loading to onVisible.
     */
    public boolean isUserVisible;
    /**
     * Last listAll result, used to append playlist names as extra rows; set to null when listAll
     * fails in refreshFolder.
     */
    public AllList allList;

    /**
     * Chooses the data source in loadTrackList and which editing features exist. Folder mode alone
     * registers the progress and edit-dialog receivers, and onDestroyView checks it again to
     * unregister them, so it must be set before the view is created and stay fixed while the view
     * lives.
     */
    public TRACK_TYPE trackType = TRACK_TYPE.TRACK_TYPE_ALL;

    /**
     * Handles the folder edit menu buttons. The file acted on is the first entry of
     * MainApplication's shared track list, which onEditClick fills with the chosen row before
     * showing this menu.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            int mode;

            // The menu is closed before branching, so it is gone whichever button was hit,
            // including delete, where a confirm dialog replaces it.
            trackEditDialog.dismiss();

            switch (id) {
                case R.id.delete_btn: {
                    // Delete asks for confirmation in a frameless dialog; the file is only removed
                    // from the confirm button's handler.
                    final Dialog dialog = new Dialog(hostContext, R.style.NoFrameDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(hostContext);
                    final View dialogView = inflater.inflate(R.layout.dialog_delete_warning, null);
                    dialog.setContentView(dialogView);
                    Button confirmButton = (Button) dialogView.findViewById(R.id.dialog_warning_confirm_btn);
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first track-list entry is deleted; if the file operation
                            // manager or that entry is missing, the dialog closes with nothing
                            // done.
                            FileOperationManager fom = appContext.mFileOperation;
                            ArrayList<FileItem> list = MainApplication.getTrackList();
                            FileItem fitem = list.get(0);

                            if (fom == null || fitem == null) {
                                dialog.dismiss();
                                return;
                            }

                            ArrayList<FileItem> list2 = new ArrayList<>();

                            list2.add(fitem);
                            // deleteFiles takes a list, so the single entry is wrapped in a fresh
                            // one.
                            fom.deleteFiles(list2, new FileOperationCallback<String>() {
                                @Override
                                public void onSuccess(String result, Object data) {
                                    showToast(appContext.getString(R.string.delete_success_str));
                                    // With the new play flow the pending-play root URL is reset
                                    // before the rescan, as in the copy and move success paths.
                                    if (GlobalConfig.useNewPlayFlow) {
                                        appContext.mPendingPlayManager.resetRootUrl();
                                    }
                                    // A rescan is submitted after the delete, and the visible list
                                    // is trimmed only once that scan finishes.
                                    appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
                                        @Override
                                        public void onFinish() {

                                            // With one song left the list is simply emptied.
                                            // Otherwise data is read as the deleted paths, and
                                            // each path removes the first song whose file equals
                                            // it; e.g. data ["a/x.mp3"] over songs a/x.mp3 and
                                            // a/y.mp3 leaves a/y.mp3.
                                            if (songList.size() == 1) {
                                                songList.clear();
                                            } else {
                                                if (data != null) {
                                                    ArrayList<String> srcArray = (ArrayList<String>) data;

                                                    for (String path : srcArray) {
                                                        AppLog.log(TAG, "despath = " + path);
                                                        for (Song song : songList) {
                                                            if (song.file.equals(path)) {
                                                                songList.remove(song);
                                                                // Breaking right after remove ends the for-each
                                                                // before its iterator moves on over the changed
                                                                // list, which would throw
                                                                // ConcurrentModificationException.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            ((Activity) hostContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // updateTrackList touches the list view and adapter,
                                                    // so the rebuild is handed to the UI thread.
                                                    updateTrackList(songList);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onError(int errorCode, String detail) {
                                            AppLog.log(TAG, "update onError: " + errorCode + " " + ((detail != null) ? detail : ""));
                                        }
                                    });

                                }

                                @Override
                                public void onError(int errorCode, String message, Object data) {
                                    // On delete failure the user is told and a rescan without a
                                    // listener is still submitted; the visible list is left as it
                                    // was.
                                    showToast(appContext.getString(R.string.delete_failed_str));
                                    AppLog.log(TAG, "update onError: " + errorCode + " " + ((message != null) ? message : ""));

                                    appContext.mMusicScanManager.submitSongUrls(null, null);
                                }

                                @Override
                                public void onCancelled(Object data) {
                                    AppLog.log(TAG, "Operation is canlced!");
                                }
                            });

                            // The confirm dialog closes as soon as the delete is started, before
                            // its callbacks arrive.
                            dialog.dismiss();
                        }
                    });

                    Button cancelButton = (Button) dialogView.findViewById(R.id.dialog_warning_cancle_btn);
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Touching outside does not close the warning, so only the two buttons end it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    break;
                }
                // Copy and move open the paste dialog now; the mode set after the switch tells the
                // paste handler which operation to run.
                case R.id.copy_btn:
                case R.id.move_btn: {
                    copyMoveDialog = new TrackEditDialogFragment();
                    copyMoveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                    copyMoveDialog.setClickListener(editDialogClickListener);
                    copyMoveDialog.showDialog(getFragmentManager());
                    break;
                }
                // Next play queues only the first track-list entry, as a single request with
                // moveSong set.
                case R.id.next_play_btn : {
                    ArrayList<FileItem> list = MainApplication.getTrackList();
                    FileItem item = list.get(0);

                    String path = item.path;

                    // A leading slash is dropped before the path becomes the play URL, e.g.
                    // "/music/a.mp3" becomes "music/a.mp3".
                    if (path.startsWith("/")) {
                        path = path.substring(1, path.length());
                    }

                    PendingPlayRequest request = new PendingPlayRequest();

                    request.resolveUrl = true;
                    request.addToQueue = true;
                    request.addTags = true;
                    request.updatePlaylist = true;
                    request.moveSong = true;

                    ArrayList<PlaybackInfo> items = request.entries;
                    // Only the URL and type are filled in; artist, title, album and artwork stay
                    // null while the request has addTags set.
                    PlaybackInfo info = new PlaybackInfo();

                    info.playUrl = path;
                    info.artist = null;
                    info.title = null;
                    info.album = null;
                    info.artworkUrl = null;
                    info.type = 1;

                    items.add(info);
                    appContext.mPendingPlayManager.enqueueRequest(request);
                    break;
                }
            }

            // Only copy and move change the app mode, 101 for copy and 102 for move. Every other
            // button returns here and leaves the mode as it was.
            if (id == R.id.copy_btn) {
                mode = 101;
            } else if (id == R.id.move_btn) {
                mode = 102;
            } else {
                return;
            }

            MainApplication.setAppMode(mode);
        }
    };

    /**
     * Attached to the progress dialog. Back cancels the running file task, and returning false
     * leaves the key unconsumed, so the dialog's own back handling still runs.
     */
    public DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                appContext.mFileOperation.cancelCurrentTask();
            }
            return false;
        }
    };
    /**
     * Inner list of pullListView. The code treats its positions as one ahead of indexes into
     * items, hence the -1 in item clicks and the +1 in side-bar jumps.
     */
    public ListView listView;
    /**
     * Rows in display order after updateTrackList: a leading header, letter headers, content rows
     * and a trailing row. The indexes used by onEditClick, showFavoriteDialog, queueTracks and
     * countContentBefore refer to this list.
     */
    public List<TrackListItem4> items;
    public TracklistAdapter.TracklistActionListener itemEditListener = new TracklistAdapter.TracklistActionListener() {
        @Override
        public void onEditClick(int position) {
            AppLog.log(TAG, "onClickEdit pos = " + position);

            // Position 0 is the blank header row that updateTrackList always puts first, so an
            // edit tap there opens batch editing for the whole list instead of one row.
            if (position == 0) {

                // Folder mode builds phone rows from songList, prefixing each file with "/" and
                // replacing a missing artist or album with placeholder strings, then opens the
                // device batch editor on folderPath.
                if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    List<PhoneListItem> phoneItems = new ArrayList<>();

                    for (Song song : songList) {
                        String artist = (song.artist != null) ? song.artist : getActivity().getResources().getString(R.string.noartist);
                        String album = (song.album != null) ? song.album : getActivity().getResources().getString(R.string.noalbum);

                        PhoneListItem pItem = new PhoneListItem(song.fileName, artist, album, 0, "/" + song.file);
                        phoneItems.add(pItem);
                    }

                    // A paste dialog still open from a pending copy or move is closed and
                    // forgotten before the batch editor takes over.
                    if (copyMoveDialog != null) {
                        copyMoveDialog.dismiss();
                        copyMoveDialog = null;
                    }

                    DeviceBatchEditFragment deviceBatchEditFragment = new DeviceBatchEditFragment();
                    deviceBatchEditFragment.setItems(phoneItems);
                    deviceBatchEditFragment.setCurrentPath(folderPath);
                    deviceBatchEditFragment.onSelectionChanged(true);

                    // After the editor is pushed, the bottom bar and the title bar back button are
                    // hidden; onResume shows the bottom bar again for non-ALL types when this page
                    // returns.
                    getMainController().pushFragment(deviceBatchEditFragment);
                    getBottomBarFragment().setBottomBarVisible(false);
                    getTitleBarFragment().setBackVisible(false);
                } else {
                    // Other modes send every CONTENT row to the common batch editor, first
                    // removing any fragment registered under the same name.
                    CommonBatchEditFragment fragment = new CommonBatchEditFragment();

                    getMainController().removeFragmentByTag(fragment.getFragmentName());

                    List<TrackListItem> list = new ArrayList<>();

                    for (TrackListItem4 item : items) {

                        if (item.type != ListItemType.CONTENT) {
                            continue;
                        }

                        TrackListItem item2 = new TrackListItem(item.getName(), item.artist, item.album, item.genre, null, 1, 0L, 0L, 0L);
                        list.add(item2);
                    }

                    fragment.setSourceItems(list);
                    getMainController().pushFragment(fragment);
                }
            } else {
                AppLog.log(TAG, "mTrackType == " + trackType);
                // A single-row edit in folder mode is allowed only when the mode code is 104 or
                // the mode is 100 or 103; any other state ignores the tap.
                if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    int mode = MainApplication.getAppMode();
                    int modeCode = MainApplication.getAppModeCode();

                    if ((modeCode != 104) && (mode != 100) && (mode != 103)) {
                        return;
                    }

                    if (trackEditDialog == null) {
                        trackEditDialog = new TrackEditDialogFragment();
                    }

                    // While a copy or move runs under mode 103, the menu opens with its buttons
                    // locked. Otherwise the row becomes the only shared track-list entry, with its
                    // genre field as the path, and the mode code becomes 105, which onResume
                    // checks before restoring the paste dialog.
                    if (MainApplication.getAppMode() == 103) {
                        trackEditDialog.setButtonsLocked(true);
                    } else {
                        TrackListItem4 dfitemInfo = items.get(position);

                        ArrayList<FileItem> list = new ArrayList<>();

                        list.add(new FileItem(0, dfitemInfo.genre, dfitemInfo.name));
                        AppLog.log(TAG, "setSrcFileUrlArray dfitemInfo.mUrl = " + dfitemInfo.genre);
                        MainApplication.setTrackList(list);
                        MainApplication.setAppModeCode(105);

                        trackEditDialog.setButtonsLocked(false);
                    }

                    // The same menuClickListener handles delete, copy, move and next play for that
                    // entry.
                    trackEditDialog.setClickListener(menuClickListener);
                    trackEditDialog.setMode(TrackEditDialogFragment.MODE_EDIT);
                    trackEditDialog.showDialog(getFragmentManager());


                } else {
                    // Outside folder mode, an edit tap on a row opens the favorite dialog for it.
                    showFavoriteDialog(position);
                }
            }
        }

        @Override
        public void onPlayAllClick(int position) {
            // Play all is refused in off-car mode, with a warning toast.
            if (appContext.mInOffCarMode) {
                showToast(getResources().getString(R.string.off_car_mode_warning));
                return;
            }

            // Starts at the first CONTENT row; if there is none, -1 is passed on, and the
            // no-tracks check in the play methods returns before that index is used.
            playGuarded(findFirstContentIndex());
        }
    };

    /**
     * Sort order for rows in updateTrackList; after sorting, the first char of each row's sort key
     * decides its letter section.
     */
    public AlbumComparator pinyinComparator;
    /**
     * Load callbacks call onRefreshComplete on it after a 700 ms delay on the handler to end the
     * pull indicator.
     */
    public PullToRefreshListView pullListView;
    /**
     * Built by the first updateTrackList and set to null in onDestroyView; the listeners check it
     * for null and skip their work when no list is showing.
     */
    public TracklistAdapter adapter;
    public LinearLayout subTitleBar;

    /**
     * Registered in folder mode only. On the file-progress action it drops a paused progress
     * dialog, so the next progress callback builds a new one, and cancels the progress
     * notification.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.minelix.ams501phone.ACTION_FILE_PROGRESS".compareTo(action) == 0) {
                if (progressDialog != null && progressDialog.isPaused()) {
                    progressDialog = null;
                }
                FileProgressNotifier.getInstance().cancel();
            }
        }
    };

    /**
     * Drives the progress UI for copies and moves. The fields keep the last reported name, sizes,
     * percent and speed so the dismiss listener can move that state into a notification.
     */
    public FileOperationProgressListener fileProgressListener = new FileOperationProgressListener() {
        String fileName;
        int lastPercent = 0;
        long downLoaded = 0;
        long totalFileSize = 0;
        double lastSpeed = 0;

        @Override
        public void onProgress(int percent, long done, long total, String srcName, String srcPath, String targetPath, double KB_peerSecond) {

            fileName = srcName;
            downLoaded = done;
            totalFileSize = total;

            // The dialog is built on the first callback of an operation, with progressPath as its
            // title and the from, to and name lines taken from that callback.
            if (progressDialog == null) {
                progressDialog = new Progress_dialog_fragment();
                progressDialog.setTitle(progressPath);
                progressDialog.setContentTo(hostContext.getString(R.string.to_str) + targetPath);
                progressDialog.setContentFrom(hostContext.getString(R.string.from_str) + srcPath);
                progressDialog.setContentTitle(hostContext.getString(R.string.name) + srcName);

                progressDialog.updateProgress(0, 0, total);
                progressDialog.updateSpeed(KB_peerSecond);
                progressDialog.setKeyListener(dialogKeyListener);
                // Cancel clears the dismiss listener before dismissing, so a user cancel skips the
                // background toast and notification, and then cancels the task.
                progressDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.setDismissListener(null);
                        progressDialog.dismissAllowingStateLoss();
                        appContext.mFileOperation.cancelCurrentTask();
                    }
                });
                progressDialog.showDialog(getFragmentManager());
                // Once the dialog is closed, progress continues in a notification
                progressDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        AppLog.log(TAG, "progress dialog is destoryed !!!lyx");
                        showToast(appContext.getString(R.string.doinbackground));

                        FileProgressNotifier an = FileProgressNotifier.getInstance();

                        FileProgressNotifier.ProgressInfo progressInfo = an.new ProgressInfo();

                        progressInfo.setName(fileName);
                        progressInfo.setFileName(progressPath);
                        progressInfo.setPercent(lastPercent);
                        progressInfo.setCompleted(false);
                        progressInfo.setDownloadedSize(downLoaded);
                        progressInfo.setTotalSize(totalFileSize);
                        FileProgressNotifier.getInstance().updateNotification(progressInfo);
                    }
                });
            }

            // Values from 1 to 99 update the UI only when the percent or the speed changed; e.g.
            // two callbacks at 42% with the same speed cause a single update.
            if (percent > 0 && percent < 100) {

                if (lastPercent != percent || lastSpeed != KB_peerSecond) {
                    lastPercent = percent;
                    lastSpeed = KB_peerSecond;

                    // A paused, not cancelled dialog means progress now lives in the notification,
                    // which gets the new values; otherwise the dialog's texts, speed and bar are
                    // updated.
                    if (progressDialog.isPaused() && !progressDialog.isCancelled()) {
                        FileProgressNotifier an = FileProgressNotifier.getInstance();

                        FileProgressNotifier.ProgressInfo progressInfo = an.new ProgressInfo();

                        progressInfo.setName(srcName);
                        progressInfo.setFileName(progressPath);
                        progressInfo.setPercent(percent);
                        progressInfo.setCompleted(false);
                        progressInfo.setSpeed(KB_peerSecond);
                        progressInfo.setDownloadedSize(done);
                        progressInfo.setTotalSize(total);
                        FileProgressNotifier.getInstance().updateNotification(progressInfo);
                    } else {
                        progressDialog.setContentTitle(hostContext.getString(R.string.name) + srcName);
                        progressDialog.setContentTo(hostContext.getString(R.string.to_str) + targetPath);

                        progressDialog.updateSpeed(KB_peerSecond);
                        progressDialog.updateProgress(percent, done, total);
                    }
                }
            }

            // 100 and -1 both end the operation: a paused dialog's notification is cancelled, the
            // dismiss listener is cleared so closing starts no notification, and the dialog is
            // dismissed only while it still has a fragment manager.
            if (percent == 100 || percent == -1) {
                if (progressDialog.isPaused()) {
                    FileProgressNotifier.getInstance().cancel();
                }

                progressDialog.setDismissListener(null);

                if (progressDialog.getFragmentManager() != null) {
                    progressDialog.dismissAllowingStateLoss();
                }

                // Clearing the reference makes the next operation build a fresh dialog.
                progressDialog = null;
            }
        }
    };
    /**
     * Favorite dialog now shown, or null; showFavoriteDialog opens no second one while it is set,
     * and its dismiss listener clears it.
     */
    public EditNetworkDialog networkDialog;
    /**
     * Registered with the favorite manager and also passed to addFavorite and removeFavorite;
     * while the fragment is resumed it only sets needsRefresh.
     */
    public FavoriteManager.FavoriteChangeListener favoriteListener = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged() {
            if (isResumed()) {
                needsRefresh = true;
            }
        }
    };
    public FavoriteManager favoriteManager;
    public boolean needsRefresh;
    /**
     * Handles the paste dialog. Cancel closes it and falls through to resetting the mode to 100;
     * paste runs the operation that the current mode selects, on the shared track list.
     */
    public View.OnClickListener editDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == R.id.cancle_btn) {
                copyMoveDialog.dismiss();
            } else if (id == R.id.paste_btn) {

                final ArrayList<FileItem> sources = MainApplication.getTrackList();
                copyMoveDialog.dismiss();

                // Without a file operation manager the handler returns before the reset, leaving
                // the mode unchanged.
                FileOperationManager fom = appContext.mFileOperation;

                if (fom == null) {
                    return;
                }

                // Mode 101 copies into folderPath. The mode becomes 103 before the call, which
                // locks the edit menu buttons until a callback sets 100 again.
                if (MainApplication.getAppMode() == 101) {
                    MainApplication.setAppMode(103);
                    // progressPath becomes the progress dialog title and the notification's file
                    // name.
                    progressPath = appContext.getString(R.string.copying_str);

                    boolean result = fom.copyFiles(sources, folderPath, fileProgressListener,
                            new FileOperationCallback<String>() {

                                @Override
                                public void onSuccess(String result, Object data) {
                                    // Success returns the mode to 100 first, then resets the root
                                    // URL in the new play flow and submits a rescan before the
                                    // success toast.
                                    MainApplication.setAppMode(100);

                                    if (GlobalConfig.useNewPlayFlow) {
                                        appContext.mPendingPlayManager.resetRootUrl();
                                    }
                                    appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
                                        @Override
                                        public void onFinish() {

                                        }

                                        @Override
                                        public void onError(int errorCode, String detail) {
                                            AppLog.log(TAG, "update onError: " + errorCode + " " + ((detail != null) ? detail : ""));
                                        }
                                    });

                                    showToast(appContext.getString(R.string.copy_file_success));
                                }

                                @Override
                                public void onError(int errorCode, String detail, Object data) {
                                    // Errors reset the mode first, then submit a rescan if data
                                    // lists failed entries and the first source has type 0.
                                    MainApplication.setAppMode(100);

                                    ArrayList errorList = (ArrayList) data;

                                    if (errorList != null && errorList.size() > 0) {

                                        if (sources.get(0).type == 0) {
                                            appContext.mMusicScanManager.submitSongUrls(null, null);
                                        }
                                    }

                                    String desc = "";

                                    // Known error codes pick a detail line: 1004 no device space,
                                    // 1002 open failed, 1003 busy, 1005 time out; other codes
                                    // leave it empty.
                                    if (errorCode == 1004) {
                                        desc = hostContext.getResources().getString(R.string.no_device_space);
                                    } else if (errorCode == 1002) {
                                        desc = hostContext.getResources().getString(R.string.error_open_failed);
                                    } else if (errorCode == 1003) {
                                        desc = hostContext.getResources().getString(R.string.error_busy_state);
                                    } else if (errorCode == 1005) {
                                        desc = hostContext.getResources().getString(R.string.error_time_out);
                                    }

                                    // The toast is skipped once the view or activity is gone, but
                                    // the mode reset and rescan above have already run.
                                    if (getActivity() == null || isViewDestroyed()) {
                                        return;
                                    }

                                    showToast(appContext.getString(R.string.copy_file_failed) + "\n" + desc);
                                }

                                @Override
                                public void onCancelled(Object data) {
                                    AppLog.log(TAG, "Operation is canlced!");
                                    MainApplication.setAppMode(100);
                                    showToast(appContext.getString(R.string.cancle_success));

                                    // On cancel, a rescan is submitted only when data lists
                                    // entries.
                                    ArrayList errorList = (ArrayList) data;

                                    if (errorList != null && errorList.size() > 0) {
                                        appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
                                            @Override
                                            public void onFinish() {

                                            }

                                            @Override
                                            public void onError(int errorCode, String detail) {

                                            }
                                        });
                                    }
                                }
                            });

                    // On true the callbacks are left to reset the mode; false falls through to the
                    // reset to 100 at the end of onClick.
                    if (result) {
                        return;
                    }
                } else if (MainApplication.getAppMode() == 102) {
                    MainApplication.setAppMode(103);

                    AppLog.log(TAG, "srcPath = " + sources);

                    progressPath = appContext.getString(R.string.moving_str);
                    boolean result = fom.moveFiles(sources, "/" + folderPath, fileProgressListener,
                            new FileOperationCallback<String>() {

                                @Override
                                public void onSuccess(String result, Object data) {
                                    showToast(appContext.getString(R.string.move_file_success));

                                    if (GlobalConfig.useNewPlayFlow) {
                                        appContext.mPendingPlayManager.resetRootUrl();
                                    }
                                    appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
                                        @Override
                                        public void onFinish() {

                                        }

                                        @Override
                                        public void onError(int errorCode, String detail) {
                                            AppLog.log(TAG, "update failed,");
                                        }
                                    });

                                    // When the first source has type 2, the destination paths
                                    // returned in data are also scanned and refreshed.
                                    if (sources.get(0).type == 2) {
                                        if (data != null) {
                                            ArrayList destPathList = (ArrayList) data;

                                            appContext.mMusicScanManager.scanFilesAndRefresh(destPathList, null, null);
                                        }
                                    }

                                    // The mode goes back to 100 only after the rescans are
                                    // submitted.
                                    MainApplication.setAppMode(100);
                                }

                                @Override
                                public void onError(int errorCode, String detail, Object data) {
                                    StringBuilder sb = new StringBuilder();
                                    String desc = "";

                                    sb.append(appContext.getString(R.string.move_file_failed));
                                    AppLog.log(TAG, sb.append((detail != null) ? detail : "").toString());

                                    ArrayList errorList = (ArrayList) data;

                                    if (errorList != null && errorList.size() > 0) {
                                        if (sources.get(0).type == 0) {
                                            appContext.mMusicScanManager.submitSongUrls(null, null);
                                        } else if (sources.get(0).type == 2) {
                                            appContext.mMusicScanManager.scanFilesAndRefresh(errorList, null, null);
                                        }
                                    }

                                    MainApplication.setAppMode(100);

                                    // Move maps the same codes as copy, except that 451 also reads
                                    // as no device space.
                                    if (errorCode == 1004 || errorCode == 451) {
                                        desc = hostContext.getResources().getString(R.string.no_device_space);
                                    } else if (errorCode == 1002) {
                                        desc = hostContext.getResources().getString(R.string.error_open_failed);
                                    } else if (errorCode == 1003) {
                                        desc = hostContext.getResources().getString(R.string.error_busy_state);
                                    } else if (errorCode == 1005) {
                                        desc = hostContext.getResources().getString(R.string.error_time_out);
                                    }

                                    if (getActivity() == null || isViewDestroyed()) {
                                        return;
                                    }

                                    showToast(appContext.getString(R.string.move_file_failed) + "\n" + desc);
                                }

                                @Override
                                public void onCancelled(Object data) {
                                    AppLog.log(TAG, "Operation is canlced!");
                                    MainApplication.setAppMode(100);
                                    showToast(appContext.getString(R.string.cancle_success));

                                    ArrayList errorList = (ArrayList) data;

                                    if (errorList != null && errorList.size() > 0) {
                                        appContext.mMusicScanManager.submitSongUrls(null, new MusicScanManager.ScanListener() {
                                            @Override
                                            public void onFinish() {

                                            }

                                            @Override
                                            public void onError(int errorCode, String detail) {

                                            }
                                        });

                                        // Type 2 sources also have the entries in data scanned
                                        // after a cancel.
                                        if (sources.get(0).type == 2) {
                                            appContext.mMusicScanManager.scanFilesAndRefresh(errorList, null, null);
                                        }
                                    }
                                }
                            });

                    if (result) {
                        return;
                    }
                } else {
                    // Any other mode leaves without the reset, so the current mode stays.
                    return;
                }
            }

            // Reached by cancel and by a copy or move call that returned false.
            MainApplication.setAppMode(100);
        }
    };
    /**
     * Whether the adapter was last told that a database update is running; it limits setUpdating
     * calls to state changes.
     */
    public boolean isRotating;
    public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener() {
        @Override
        public void onPollStart() {

        }

        @Override
        public void onStatusChanged(Status status) {

            if (isViewDestroyed()) {
                return;
            }

            if (adapter == null) {
                return;
            }

            // A database update id other than -1 counts as updating. Repeats of the same state
            // return early, so e.g. ids 7, 7, -1 give one setUpdating(true) and then one
            // setUpdating(false).
            boolean stat = status.getUpdatingDbId() != -1;
            String info = null;

            if (stat) {
                if (isRotating) {
                    return;
                }

                isRotating = true;
                info = "start rotate";
            } else {
                if (!isRotating) {
                    return;
                }

                isRotating = false;
                info = "stop rotate";
            }

            AppLog.log(TAG, info);
            adapter.setUpdating(stat);
        }

        @Override
        public void onPollError() {
        }
    };
    /**
     * Registered, and forwarding stats to the adapter, only when the new play flow is on.
     */
    public MpdStatusWatcher.StatusListener statListener = new MpdStatusWatcher.StatusListener() {
        @Override
        public void onStatsUpdated(Stat stat) {

            if (isViewDestroyed()) {
                return;
            }

            TracklistAdapter trackAdapter = adapter;

            if (trackAdapter == null) {
                return;
            }

            if (GlobalConfig.useNewPlayFlow) {
                trackAdapter.setStat(stat);
            }
        }
    };
    /**
     * While hidden, a database update only marks needsReload for the next onVisible. While
     * visible, the update type goes to pendingRefreshMode and refreshTask is reposted; removing
     * queued runs first turns a burst of updates into one refresh.
     */
    public DbUpdateStatusManager.DbUpdateListener dbUpdateListener = new DbUpdateStatusManager.DbUpdateListener() {
        @Override
        public void onDbUpdateState(int type) {
            if (isViewDestroyed()) {
                return;
            }

            if (!isFragmentVisible()) {
                needsReload = true;
                return;
            }

            AppLog.log(TAG, "try refresh now");
            pendingRefreshMode = type;
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
    };

    /**
     * Single entry point for reloads, posted by refreshTracks and by dbUpdateListener.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A destroyed view ends the task and clears awaitingResult, so a later refresh is not
            // held back by the retry below.
            if (isViewDestroyed()) {
                awaitingResult = false;
                return;
            }

            if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                AppLog.log(TAG, "receive Idle update DataBase now");
                refreshFolder(folderPath);
            } else {
                // While a whole-library search is still out, the task re-posts itself every 1000
                // ms instead of starting a second search.
                if (awaitingResult) {
                    handler.postDelayed(refreshTask, 1000);
                    return;
                }

                loadTrackList();
            }
        }
    };

    /**
     * Update type from the last database update, read by the whole-library load: at 1 any valid
     * search result is drawn, at other values only a complete one, and 0 turns back into 1 after
     * one search.
     */
    public int pendingRefreshMode = 1;
    /**
     * Set when a whole-library searchFile starts; the listAll callbacks and the search error clear
     * it.
     */
    public boolean awaitingResult = false;

    /**
     * Local broadcast receiver for folder mode that shows or hides the paste dialog based on the
     * show-state extra.
     */
    public BroadcastReceiver trackEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("track_edit_dialog_receive".equals(action)) {
                AppLog.log(TAG, "receive TrackEditDialogFragment action");
                if (folderPath != null && !TextUtils.isEmpty(folderPath)) {

                    boolean stat = intent.getBooleanExtra("track_edit_dialog_show_state", false);

                    // True shows a new paste dialog only while the mode is copy (101) or move
                    // (102); false closes the current one.
                    if (stat) {

                        if (MainApplication.getAppMode() == 101 || MainApplication.getAppMode() == 102) {
                            copyMoveDialog = new TrackEditDialogFragment();
                            copyMoveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                            copyMoveDialog.setClickListener(editDialogClickListener);
                            copyMoveDialog.showDialog(getFragmentManager());
                        }
                    } else if (!stat) {
                        if (copyMoveDialog != null) {
                            copyMoveDialog.dismiss();
                        }
                    }
                }
            }
        }
    };

    /**
     * Paste dialog for a pending copy or move. Several paths create a new one and store it here;
     * dismissCopyMoveDialog and the batch-edit branch clear it.
     */
    public TrackEditDialogFragment copyMoveDialog;

    /**
     * Progress dialog of the running file operation, or null; created by fileProgressListener and
     * dropped at 100 or -1, or when progressReceiver finds it paused.
     */
    public Progress_dialog_fragment progressDialog;
    public String progressPath;

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public void setScrollToSelected(boolean scrollToSelected) {
        this.scrollToSelected = scrollToSelected;
    }

    public void setSubPage(boolean isSubPage) {
        this.isSubPage = isSubPage;
    }

    public void setPlaylistName(String name) {
        this.playlistName = name;
    }

    /**
     * Stores the list as given; folder mode draws it in loadTrackList, and the delete flow edits
     * it in place.
     */
    public void setSongList(List<Song> value) {

        AppLog.log(TAG, "set SongList NOW");

        this.songList = value;
    }

    @Override
    public String getFragmentName() {
        return "DeviceTrackListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_track_list;
    }

    /**
     * Each new view resets initialized, adapter and isRotating so no state carries over from an
     * earlier view, then registers the listeners that onDestroyView removes under the same
     * conditions.
     */
    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);

        hostContext = getActivity();

        initialized = false;
        adapter = null;
        isRotating = false;

        new ToastHelper(getActivity(), handler);

        AppLog.log(TAG, "initViews mStrGenre=" + genre);

        favoriteManager = appContext.mFavoriteManager;
        favoriteManager.addListener(favoriteListener);

        appContext.mMpdUpdateDatabaseManager.addListener(dbUpdateListener);

        appContext.mMpdStatusManager.addStatusListener(statusListener);

        // The stats listener exists only in the new play flow; onDestroyView checks the same flag
        // before removing it, so the flag must not change while the view lives.
        if (GlobalConfig.useNewPlayFlow) {
            appContext.mMpdDatabaseStatManager.addListener(statListener);
        }

        // Folder mode alone listens for the file-progress and edit-dialog broadcasts.
        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            IntentFilter progressReceiverIntentFilter = new IntentFilter();

            progressReceiverIntentFilter.addAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");

            // From Android 14 a runtime-registered receiver needs an export flag;
            // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                getContext().registerReceiver(progressReceiver, progressReceiverIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(progressReceiver, progressReceiverIntentFilter);
            }

            IntentFilter inf = new IntentFilter();

            inf.addAction("track_edit_dialog_receive");
            appContext.mLocalBroadcastManager.registerReceiver(trackEditReceiver, inf);
        }
        // setupViews creates pullListView, listView and items, which the load callbacks use.
        setupViews(rootView);
    }

    /**
     * Hook called once from the first onResume after each view creation; empty here.
     */
    public void onInitData() {
    }

    public void setInitialTitle(String text) {
        titleText = text;
    }

    @Override
    public void setEmbedded(boolean embedded) {
        this.isUserVisible = embedded;
    }

    public void setTrackType(TRACK_TYPE type) {
        trackType = type;
    }

    /**
     * Replaces any queued refreshTask with one new post, so several calls in a row lead to a
     * single reload.
     */
    public void refreshTracks() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Loads when no adapter exists yet or a hidden-time update set needsReload; the flag is
     * cleared inside the posted run, just before the reload is queued.
     */
    @Override
    public void onVisible() {
        AppLog.log(TAG, getFragmentName() + " onVisible ");

        if (adapter == null || needsReload) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    needsReload = false;
                    refreshTracks();
                }
            });
        }
    }

    /**
     * Reloads folder mode in two requests: listAll for the folder, kept for its playlist names,
     * then listAllInfo for the songs. The song request is only issued from listAll's success.
     */
    public final void refreshFolder(final String srcUrl) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // MpdCommonRequest quotes the URL, so paths with spaces stay one argument.
        params.put("URL", srcUrl);

        final String folder = srcUrl;

        MpdCommonRequest.listAll(params, new ResponseCallback<AllList>() {
            @Override
            public void onSuccess(AllList allList) {
                // allList is stored before the view check, so it is kept even when the view is
                // gone; the song callback checks the view itself.
                DeviceTrackListFragment.this.allList = allList;

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("URL", srcUrl);

                MpdCommonRequest.listAllInfo(params, new ResponseCallback<SongList>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.log(TAG, "can't get trackList,errorCode=" + errorCode + ",message=" + message);

                        if (isViewDestroyed()) {
                            return;
                        }

                        // On a song-list error the current list is emptied in place and drawn as
                        // empty on the UI thread.
                        if (songList != null) {
                            songList.clear();
                            ((Activity) hostContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.log(TAG, "folder = " + folder + " mSongList size = " + songList.size());
                                    updateTrackList(songList);
                                }
                            });
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pullListView.onRefreshComplete();
                            }
                        }, 700);
                    }

                    @Override
                    public void onSuccess(SongList songList2) {
                        // A new list is built and assigned to the field only after filtering, so
                        // songList is replaced here rather than edited.
                        List<Song> songList = new ArrayList<>();

                        if (isViewDestroyed()) {
                            return;
                        }

                        // Only songs whose parent path equals srcUrl are kept; e.g. with srcUrl
                        // "music", a file whose parent comes back as "music/sub" is skipped.
                        if (songList2.isValid()) {
                            for (Song song : songList2.list) {
                                String parent = StringUtils.getParentPath(song.file);
                                if (parent == null || !parent.equals(srcUrl)) {
                                    continue;
                                }

                                songList.add(song);
                            }

                            // Playlist names from the stored listAll result follow the songs, as
                            // rows whose Song has only its file set.
                            List<String> playlistNames = PlaylistNames.getPlaylistNames(DeviceTrackListFragment.this.allList);

                            for (String name : playlistNames) {
                                Song song = new Song();
                                song.setFile(name);

                                songList.add(song);
                            }

                            DeviceTrackListFragment.this.songList = songList;
                            ((Activity) hostContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.log(TAG, "folder = " + folder + " mSongList size = " + DeviceTrackListFragment.this.songList.size());
                                    updateTrackList(DeviceTrackListFragment.this.songList);
                                }
                            });

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pullListView.onRefreshComplete();
                                }
                            }, 700);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed listAll clears allList and skips the song request, so the rows on
                // screen stay as they were.
                DeviceTrackListFragment.this.allList = null;

                if (isViewDestroyed()) {
                    return;
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullListView.onRefreshComplete();
                    }
                }, 700);
            }
        });
    }

    /**
     * Starts the load for the current trackType. Artist, genre, composer and album each run one
     * find request on their filter field; the whole library uses searchFile plus listAll; folder
     * mode draws songList without any request.
     */
    public void loadTrackList() {

        AppLog.log(TAG, "onFirstInit ,mTrackType ==  " + trackType);

        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("artist", artist);

            MpdCommonRequest.findArtist(params, new ResponseCallback<SongList>() {
                @Override
                public void onError(int errorCode, String message) {


                    if (isViewDestroyed()) {
                        return;
                    }

                    // Errors leave the rows as they are and only end the pull indicator, 700 ms
                    // later on the handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }

                @Override
                public void onSuccess(SongList songList) {

                    if (isViewDestroyed()) {
                        return;
                    }

                    // An invalid result shows the empty page.
                    if (songList.isValid()) {

                        List<Song> list = songList.list;

                        updateTrackList(list);
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }
            });
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_GENRE) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            AppLog.log(TAG, "mStrGenre=" + genre);
            params.put("genre", genre);

            MpdCommonRequest.findGenre(params, new ResponseCallback<SongList>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (isViewDestroyed()) {
                        return;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }

                @Override
                public void onSuccess(SongList songList) {
                    if (isViewDestroyed()) {
                        return;
                    }

                    if (songList.isValid()) {
                        List<Song> list = songList.list;

                        updateTrackList(list);
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }
            });
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_COMPOSER) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            AppLog.log(TAG, "mStrGenre=" + composer);
            params.put("composer", composer);

            MpdCommonRequest.findComposer(params, new ResponseCallback<SongList>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (isViewDestroyed()) {
                        return;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }

                @Override
                public void onSuccess(SongList songList) {
                    if (isViewDestroyed()) {
                        return;
                    }

                    if (songList.isValid()) {
                        List<Song> list = songList.list;

                        updateTrackList(list);
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }
            });
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            AppLog.log(TAG, "mStrAlbum=" + album);
            params.put("album", album);

            MpdCommonRequest.findAlbum(params, new ResponseCallback<SongList>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (isViewDestroyed()) {
                        return;
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pullListView.onRefreshComplete();
                            }
                        }, 700);
                    }
                }

                @Override
                public void onSuccess(SongList songList) {
                    if (isViewDestroyed()) {
                        return;
                    }

                    if (songList.isValid()) {
                        List<Song> list = songList.list;

                        updateTrackList(list);
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }
            });
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_ALL) {
            // Set before the search so refreshTask waits rather than overlapping it.
            awaitingResult = true;
            MpdCommonRequest.searchFile(null, new ResponseCallback<SongList>() {
                @Override
                public void onSuccess(final SongList songList) {

                    if (isViewDestroyed()) {
                        return;
                    }

                    if (songList.isValid()) {
                        // A complete result also fetches listAll; its success stores allList and
                        // draws the same list again with playlist-name rows appended.
                        if (songList.isComplete()) {
                            // The song list travels in the callback's `value`, because listAll is
                            // called with a separate callback object.
                            MpdCommonRequest.listAll(null, new DataCallback<AllList>(songList) {
                                @Override
                                public void onError(int errorCode, String message) {
                                    awaitingResult = false;

                                    if (isViewDestroyed()) {
                                        return;
                                    }

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pullListView.onRefreshComplete();
                                        }
                                    }, 700);
                                }

                                @Override
                                public void onSuccess(AllList allList) {
                                    awaitingResult = false;
                                    DeviceTrackListFragment.this.allList = allList;

                                    if (isViewDestroyed()) {
                                        return;
                                    }

                                    // The cast recovers that search result; playlist rows are
                                    // added to its own list, and the whole list is then drawn
                                    // again.
                                    SongList songList2 = (SongList) value;
                                    List<String> playlistNames = PlaylistNames.getPlaylistNames(DeviceTrackListFragment.this.allList);

                                    for (String name : playlistNames) {
                                        Song song = new Song();
                                        song.setFile(name);

                                        songList2.list.add(song);
                                    }

                                    updateTrackList(songList2.list);
                                }
                            });
                        }

                        // The first draw depends on pendingRefreshMode: at 1 any valid result is
                        // drawn, at other values only a complete one, e.g. mode 0 with a partial
                        // result draws nothing yet.
                        if (pendingRefreshMode == 1 || (pendingRefreshMode != 1 && songList.isComplete())) {
                            updateTrackList(songList.list);
                        }

                        // Mode 0 applies to a single search only.
                        if (pendingRefreshMode == 0) {
                            pendingRefreshMode = 1;
                        }
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }

                @Override
                public void onError(int errorCode, String message) {
                    awaitingResult = false;
                    if (isViewDestroyed()) {
                        return;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 700);
                }
            });
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {

            AppLog.log(TAG, (songList != null) ? "mSongList.size = " + songList.size() : "mSongList.size =  Null");

            // Folder mode draws the list handed in by setSongList or by the last refreshFolder;
            // without one only the empty page is shown.
            if (songList == null) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                updateTrackList(songList);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullListView.onRefreshComplete();
                }
            }, 700);
        }
    }

    /**
     * Row the favorite dialog was opened for; onFavorite reads it because the dialog callback
     * carries no position.
     */
    public TrackListItem4 selectedItem;

    public void showFavoriteDialog(final int position) {

        if (networkDialog != null) {
            return;
        }

        networkDialog = new EditNetworkDialog();

        networkDialog.setDismissListener(new DialogDismissListener() {
            @Override
            public void onDismiss() {
                networkDialog = null;
            }
        });

        networkDialog.setListener(new EditNetworkDialog.EditNetworkListener() {
            @Override
            public void onDownload() {

            }

            @Override
            public void onFavorite() {
                // The FavoriteTrack is built from the same fields as when the dialog opened, so
                // containsFavorite matches that entry; the tap toggles it, saves, and then updates
                // the dialog's favorite state.
                FavoriteTrack ft = new FavoriteTrack(selectedItem.artist, selectedItem.album, selectedItem.name, selectedItem.genre, selectedItem.path, 1, 0);
                if (favoriteManager.containsFavorite(ft)) {
                    favoriteManager.removeFavorite(ft, favoriteListener);
                } else {
                    favoriteManager.addFavorite(ft, favoriteListener);
                }

                favoriteManager.saveFavorites();
                networkDialog.setFavorite(favoriteManager.containsFavorite(ft));
            }
        });

        // Download stays hidden, so only the favorite action is offered.
        networkDialog.setDownloadVisible(false);

        // position is an index into items, as given by item clicks or edit taps.
        TrackListItem4 item = items.get(position);

        selectedItem = item;
        FavoriteTrack ft = new FavoriteTrack(item.artist, item.album, item.name, item.genre, item.path, 1, 0);
        if (favoriteManager.containsFavorite(ft)) {
            networkDialog.setFavorite(true);
        } else {
            networkDialog.setFavorite(false);
        }

        networkDialog.showDialog(getFragmentManager());
    }

    /**
     * Closes the paste dialog when leaving while the mode is not 100; onResume can show it again.
     */
    @Override
    public void onPause() {
        AppLog.log(TAG, "onPause");
        super.onPause();

        dismissCopyMoveDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isViewDestroyed()) {
            return;
        }
        AppLog.log(TAG, "onResume");

        // The first resume after view creation starts the load unless embedded, where onVisible
        // does it instead.
        if (!initialized) {
            initialized = true;
            if (!isUserVisible) {
                refreshTracks();
            }
            onInitData();
        }

        // Title bar changes are skipped when embedded or when no title bar fragment is available.
        if (!isUserVisible && getTitleBarFragment() != null) {
            if (isSubPage) {
                getTitleBarFragment().setBackVisible(false);
            } else {

                if (scrollToSelected) {
                    getTitleBarFragment().setTitleAndIcon(playlistName, 0);
                }

                getTitleBarFragment().setBackVisible(true);
            }
        }

        // Returning to a folder page with mode code 105 and mode 101 or 102 shows the paste dialog
        // again, so the user can paste into this folder.
        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            if (folderPath != null && !TextUtils.isEmpty(folderPath) && MainApplication.getAppModeCode() == 105
                    && (MainApplication.getAppMode() == 101 || MainApplication.getAppMode() == 102)) {
                copyMoveDialog = new TrackEditDialogFragment();
                copyMoveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                copyMoveDialog.setClickListener(editDialogClickListener);
                copyMoveDialog.showDialog(getFragmentManager());
            }
        }

        // Non-ALL pages show the bottom bar on each resume, undoing the hide done when the batch
        // editor was pushed.
        if (trackType != TRACK_TYPE.TRACK_TYPE_ALL) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
    }

    /**
     * Removes what onViewCreated registered, under the same conditions, then detaches and drops
     * the adapter so the next view builds its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            getContext().unregisterReceiver(progressReceiver);
            appContext.mLocalBroadcastManager.unregisterReceiver(trackEditReceiver);
        }

        favoriteManager.removeListener(favoriteListener);

        if (GlobalConfig.useNewPlayFlow) {
            appContext.mMpdDatabaseStatManager.removeListener(statListener);
        }

        appContext.mMpdUpdateDatabaseManager.removeListener(dbUpdateListener);
        appContext.mMpdStatusManager.removeStatusListener(statusListener);

        listView.setAdapter(null);
        // With adapter null, the status listeners and side-bar jumps stop touching the old list.
        adapter = null;
    }

    /**
     * Wires the side bar, pull-to-refresh and click handlers and creates an empty items list; the
     * adapter is created later by the first updateTrackList.
     */
    public void setupViews(View parentView) {

        AppInitializer.initialize();
        pinyinComparator = new AlbumComparator();

        emptyView = parentView.findViewById(R.id.no_item_page);
        SideBar sideBar = (SideBar) parentView.findViewById(R.id.sidrbar);
        TextView dialogView = (TextView) parentView.findViewById(R.id.dialog);

        subTitleBar = (LinearLayout) parentView.findViewById(R.id.sub_title_bar);
        if (isSubPage) {
            subTitleBar.setVisibility(View.VISIBLE);

            ImageButton backButton = (ImageButton) parentView.findViewById(R.id.btn_back);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getMainController().popFragment();
                }
            });

            TextView titleTextView = (TextView) parentView.findViewById(R.id.text_title);
            titleTextView.setText(titleText);
        }
        sideBar.setTextView(dialogView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Letter jumps are ignored until rows exist. A section found at items index p is
                // selected at list position p + 1, and -1 means that letter has no section.
                if (adapter == null) {
                    return;
                }
                int position = adapter.getPositionForSection(s
                        .charAt(0));
                if (position != -1) {
                    listView.setSelection(position + 1);
                }

            }
        });

        pullListView = (PullToRefreshListView) parentView.findViewById(R.id.list_tracks);

        // A pull stamps the current date and time as the last-updated label, then calls
        // refreshFolder directly in folder mode, bypassing refreshTask; other modes go through
        // refreshTracks.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();

                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    AppLog.log(TAG, "receive Idle update DataBase now");
                    refreshFolder(folderPath);
                } else {
                    refreshTracks();
                }
            }
        });

        pullListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                    }
                });

        items = new ArrayList<>();

        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // The adapter gets the raw list position, and the position is then lowered by one
                // to index items.
                adapter.setPosition(position);
                --position;
                AppLog.log(TAG, "onItemClick = " + position);
                TrackListItem4 rowItem = items.get(position);

                // Non-CONTENT rows ignore taps; in off-car mode a tap opens the favorite dialog
                // instead of starting playback.
                if (rowItem.type != ListItemType.CONTENT) {
                    return;
                }

                if (appContext.mInOffCarMode) {
                    showFavoriteDialog(position);
                } else {
                    playGuarded(position);
                }
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                       long arg3) {
                // Selection changes only move the adapter's highlight.
                AppLog.log(TAG, "list_track onItemSelected = " + position);

                if (adapter != null) {
                    adapter.setPosition(position);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Runs playback through PlaybackSwitchGuard after 300 ms; the index rides in the
     * ValueRunnable's value, and the new play flow flag picks queueTracks or playFromPosition.
     */
    public void playGuarded(final int position) {
        PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
        guard.setFragmentManager(getFragmentManager());
        guard.runGuardedWithDelay(new ValueRunnable(position) {
            @Override
            public void run() {
                int intent = (Integer) value;

                if (GlobalConfig.useNewPlayFlow) {
                    queueTracks(intent);
                } else {
                    playFromPosition(intent);
                }
            }
        }, 300);
    }

    /**
     * Rebuilds items from the songs and hands them to the adapter. A row's name is the title, the
     * file name in folder mode, or a no-title placeholder when the title is empty; a missing
     * artist or album gets a placeholder string.
     */
    public void updateTrackList(List<Song> list) {

        items.clear();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {

                TrackListItem4 item;
                Song song = list.get(i);

                // An empty title is checked before folder mode, so such rows show the placeholder
                // even when a file name exists.
                if (TextUtils.isEmpty(song.getTitle())) {
                    item = new TrackListItem4(getResources().getString(R.string.notitle),
                            song.duration,
                            song.file,
                            song.artist != null ? song.artist : appContext.getString(R.string.noartist),
                            song.album != null ? song.album : appContext.getString(R.string.noalbum),
                            song.AlbumUri);
                } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    item = new TrackListItem4(song.fileName,
                            song.duration,
                            song.file,
                            song.artist != null ? song.artist : appContext.getString(R.string.noartist),
                            song.album != null ? song.album : appContext.getString(R.string.noalbum),
                            song.AlbumUri);
                } else {
                    item = new TrackListItem4(song.getTitle(),
                            song.duration,
                            song.file,
                            song.artist != null ? song.artist : appContext.getString(R.string.noartist),
                            song.album != null ? song.album : appContext.getString(R.string.noalbum),
                            song.AlbumUri);
                }

                items.add(item);
            }
        }

        AppLog.log(TAG, "updateTrackListUi list " + list.size());

        // When rows exist they are sorted and wrapped into the display layout; otherwise only the
        // empty page shows and items stays empty.
        if (items.isEmpty()) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }

            Collections.sort(items, pinyinComparator);

            List<TrackListItem4> list2 = new ArrayList<>();

            // prev starts at 0xFFFF, so any row whose key begins with another char opens the first
            // section.
            char prev = 0xFFFF;

            // Index 0 is always a blank header row; the edit tap at position 0 relies on it.
            TrackListItem4 header = new TrackListItem4();
            list2.add(header);

            // Insert a section header whenever the first letter of the sort key changes
            for (int i = 0; i < items.size(); ++i) {
                TrackListItem4 album = items.get(i);

                // Example: sorted keys "Ant", "Axe", "Bee" give header, A, Ant, Axe, B, Bee, then
                // the trailing row. Each sort key needs at least one char.
                if (prev != album.getSortKey().charAt(0)) {
                    prev = album.getSortKey().charAt(0);
                    header = new TrackListItem4(String.format("%c", prev));
                    list2.add(header);
                }

                list2.add(album);
            }

            // The trailing row is built from the number of content rows.
            list2.add(new TrackListItem4(items.size()));
            // items is replaced by the new list rather than filled in place, so the adapter must
            // be given it again below.
            items = list2;
        }

        if (adapter == null) {
            adapter = new TracklistAdapter(getActivity(), items);
            adapter.setTextColorRes(R.color.sandybeige);
            listView.setAdapter(adapter);
            adapter.setActionListener(itemEditListener);
        } else {
            // Later loads keep the adapter and pass it the new list.
            adapter.setItems(items);
        }
    }

    /**
     * Builds the playback request for the MPD path. In TRACK_TYPE_ALL only the clicked track is
     * sent, with `fullLibrary` set. Every other type sends every CONTENT row in list order, with
     * `offset` pointing at the clicked one.
     */
    public void queueTracks(int clickIndex) {

        // With no CONTENT row the user gets a no-tracks toast and nothing is queued; this also
        // keeps the -1 index from findFirstContentIndex away from items.get.
        boolean hasContent = false;

        for (TrackListItem4 item : items) {
            if (item.type == ListItemType.CONTENT) {
                hasContent = true;
                break;
            }
        }

        if (!hasContent) {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }

        // The whole library keeps the current queue when the pending-play manager reports a full
        // library match; every other case resets the root URL and clears the play queue.
        boolean needStop = (trackType == TRACK_TYPE.TRACK_TYPE_ALL) ? !appContext.mPendingPlayManager.isFullLibraryMatch() : true;

        // Linein follow-ups are cancelled and the pending clear, plus the optional queue clear,
        // are enqueued before the request itself.
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(
                new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));

        if (needStop) {
            appContext.mPendingPlayManager.resetRootUrl();
            appContext.mPendingPlayManager.enqueue(
                    new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        }

        PendingPlayRequest request = new PendingPlayRequest();

        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = false;
        request.updatePlaylist = true;

        if (trackType == TRACK_TYPE.TRACK_TYPE_ALL) {
            request.fullLibrary = true;
        }

        // offset counts the CONTENT rows before the click; e.g. with non-content rows at indexes
        // 0, 1 and 4 and a click at 5, rows 2 and 3 give offset 2.
        request.offset = countContentBefore(clickIndex);
        request.request = new SwitchState();

        ArrayList<PlaybackInfo> list = request.entries;
        PlaybackInfo mediaItem;

        // Each entry carries only the row's genre field as its URL and type 1; tags stay null, and
        // addTags is false here.
        if (trackType == TRACK_TYPE.TRACK_TYPE_ALL) {
            final TrackListItem4 item = items.get(clickIndex);

            mediaItem = new PlaybackInfo();
            mediaItem.playUrl = item.genre;
            mediaItem.artist = null;
            mediaItem.title = null;
            mediaItem.album = null;
            mediaItem.artworkUrl = null;
            mediaItem.type = 1;
            list.add(mediaItem);
        } else {
            for (TrackListItem4 item : items) {
                if (item.type != ListItemType.CONTENT) {
                    continue;
                }

                mediaItem = new PlaybackInfo();
                mediaItem.playUrl = item.genre;
                mediaItem.artist = null;
                mediaItem.title = null;
                mediaItem.album = null;
                mediaItem.artworkUrl = null;
                mediaItem.type = 1;
                list.add(mediaItem);
            }
        }

        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    /**
     * Non-MPD counterpart of queueTracks. It always clears the play queue and always sends every
     * CONTENT row, with `addTags` set on the request.
     */
    public void playFromPosition(int clickIndex) {
        boolean hasContent = false;

        for (TrackListItem4 item : items) {
            if (item.type == ListItemType.CONTENT) {
                hasContent = true;
                break;
            }
        }

        if (!hasContent) {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }

        // Unlike queueTracks, the root URL is not reset here.
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(
                new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        appContext.mPendingPlayManager.enqueue(
                new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));

        PendingPlayRequest request = new PendingPlayRequest();

        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        // Same offset rule as queueTracks, counted over the same rows that are sent below.
        request.offset = countContentBefore(clickIndex);
        request.request = new SwitchState();

        ArrayList<PlaybackInfo> list = request.entries;
        PlaybackInfo mediaItem;

        for (TrackListItem4 item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }

            mediaItem = new PlaybackInfo();
            mediaItem.playUrl = item.genre;
            mediaItem.artist = null;
            mediaItem.title = null;
            mediaItem.album = null;
            mediaItem.artworkUrl = null;
            mediaItem.type = 1;
            list.add(mediaItem);
        }

        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    /**
     * Used by play all; returns -1 when items has no CONTENT row.
     */
    public int findFirstContentIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == ListItemType.CONTENT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the CONTENT rows whose index is below playIndex. The loop stops at playIndex, so a
     * negative index yields 0 and an index past the end counts every CONTENT row.
     */
    public int countContentBefore(int playIndex) {
        int result = 0;
        for (int i = 0; i < items.size() && i <= playIndex; i++) {
            if (items.get(i).type != ListItemType.CONTENT) {
                continue;
            }
            if (i >= playIndex) {
                break;
            }
            result++;
        }
        return result;
    }

    /**
     * Closes the paste dialog only while the mode differs from 100, then clears the reference.
     */
    public final void dismissCopyMoveDialog() {
        if (MainApplication.getAppMode() != 100 && copyMoveDialog != null) {
            copyMoveDialog.dismiss();
            copyMoveDialog = null;
        }
    }
}
