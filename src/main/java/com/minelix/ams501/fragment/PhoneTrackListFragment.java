/*
 * Shows the phone's local audio tracks as a sorted list with section rows, and lets the user play
 * them, mark favorites and, in folder mode, delete, copy, move or paste files. queryTracks merges
 * MediaStore rows, files the scan manager reports as unindexed and, above SDK 29, a direct
 * directory walk into one path-keyed map; updateTrackList sorts the result, adds section rows and
 * hands it to the adapter. Playback, file operations and media rescans go through managers on
 * appContext, and rescans report back to mediaScanListener, which reloads the list through
 * refreshTrackList. The app mode and mode code on MainApplication, together with its stored track
 * list, carry a chosen copy or move until a paste starts it and its callbacks reset the mode.
 * Listeners and receivers registered in onViewCreated are removed again in onDestroyView.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.minelix.ams501.PhoneTrackInfo;
import app.tracklist.SearchTrackListAdapter;
import app.tracklist.TrackListItem;
import app.tracklist.TrackListItem2;
import app.tracklist.TrackListItem3;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.FavoriteTrack;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501.util.MediaFileTypes;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayObject;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.library.sortlistview.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.ams501.util.AppLog;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;
import app.fileops.FileOperationProgressListener;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueRunnable;

import app.toast.ToastHelper;

import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhoneTrackListFragment extends BaseSupportFragment
{
    /**
     * Rows shown by the adapter: either empty, or the sorted tracks wrapped in section rows plus a
     * leading and a trailing row. Indices into this list are what playTracksFrom,
     * countContentBefore, onEditClick and showFavoriteDialog take.
     */
    public List<TrackListItem3> items;

    //排序
    public AlbumComparator comparator;

    public SearchTrackListAdapter adapter;

    public ListView listView;
    public PullToRefreshListView pullToRefreshList;
    public String title;
    public LinearLayout subTitleBar;
    public boolean hasSubTitle;
    public FavoriteManager favoriteManager;
    public EditNetworkDialog favoriteDialog;
    /**
     * Set by onEditClick and showFavoriteDialog; read by the Next play button and by the favorite
     * toggle.
     */
    public TrackListItem3 selectedItem;
    public boolean pendingRefresh;

    /**
     * Set through setEmbedded; when true, onResume skips the first load and leaves the title and
     * bottom bars alone.
     */
    public boolean suppressLoad;
    public View noItemView;
    public String artist;
    public String album;

    public String playlistName;

    public TRACK_TYPE trackType = TRACK_TYPE.TRACK_TYPE_ALL;

    public Progress_dialog_fragment progressDialog;

    /**
     * Only updated when onEditClick stores a track outside mode 103, so during a running copy or
     * move it keeps its earlier value.
     */
    public int selectedIndex;
    public String folderPath;
    public Context context;
    /**
     * Set to the copying or moving text just before a paste starts; used as the progress dialog
     * title and as the notification's file name.
     */
    public String operationTitle;
    public boolean operationPending;
    public boolean loaded = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment.
     */
    public Handler handler = new Handler();
    public TrackEditDialogFragment editDialog;
    /**
     * The paste dialog; held here so pause, view destruction, batch edit, the receiver and the
     * copy and move buttons can close or replace it.
     */
    public TrackEditDialogFragment fileOpDialog;

    /**
     * Only a resumed download triggers a reload; the other callbacks do nothing. The cast needs
     * context to be an Activity, which onViewCreated sets from getActivity(), and runOnUiThread
     * moves the work to the UI thread whatever thread calls back.
     */
    public DownloadSongListener downloadListener = new DownloadSongListener() {
        @Override
        public void onDownloadResumed(DownloadSongInfo info) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("PhoneTrackListFragment", "outSide Media Change,So update TrackList");
                    // Checked here as well as inside refreshTrackList, so nothing is posted at all
                    // once the view is gone.
                    if (isViewDestroyed()) {
                        return;
                    }
                    refreshTrackList();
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
        public void onDownloadFinished(DownloadSongInfo info) {

        }
    };

    /**
     * Replaces the play queue with every track in list order and gives the tapped track's place
     * among them as the offset; schedulePlay calls this after its guard.
     */
    public void playTracksFrom(int index) { // index is a position in the raw list (with section headers)
        // A list with no CONTENT row, including an empty list, gives a toast and leaves the play
        // queue untouched.
        boolean hasAny = false;
        for (TrackListItem3 item : items) {
            if (item.type == ListItemType.CONTENT) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) {
            showToast(appContext.getString(R.string.no_tracks));
            return;
        }

        // Pending line-in work is cancelled and the two clear objects are enqueued before the
        // request built below, so the manager receives them first.
        appContext.mPendingAfterLineinManager.cancelAll();
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PENDING));
        appContext.mPendingPlayManager.enqueue(new PendingPlayObject(PendingPlayObject.TYPE.CLEAR_PLAY_QUEUE));
        PendingPlayRequest request = new PendingPlayRequest();
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        // offset counts tracks only. Example, with H for any non-CONTENT row: rows [H, t1, t2, H,
        // t3] and index 4 give offset 2, which is t3's place in entries.
        request.offset = countContentBefore(index);
        request.request = new SwitchState();
        ArrayList<PlaybackInfo> listCurrent = request.entries;
        // Every CONTENT row is added in the same order countContentBefore walks, so offset lines
        // up with positions in entries.
        for (TrackListItem3 item : items) {
            if (item.type != ListItemType.CONTENT) {
                continue;
            }
            PlaybackInfo playbackInfo = new PlaybackInfo();
            // The path becomes a URL through CommonUtils.buildFileUrl; artwork, size and duration
            // are left empty or zero.
            playbackInfo.playUrl = CommonUtils.buildFileUrl(item.path);
            playbackInfo.album = item.album;
            playbackInfo.artist = item.artist;
            playbackInfo.title = item.name;
            playbackInfo.artworkUrl = null;
            playbackInfo.size = 0;
            playbackInfo.duration = 0;
            listCurrent.add(playbackInfo);
        }
        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    /**
     * Returns the raw list position of the first track row, or -1 when there is none. For -1,
     * playTracksFrom still stops at its empty-list check before the index is used.
     */
    public int findFirstContentIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == ListItemType.CONTENT) {
                return i;
            }
        }
        return -1;
    }

    // number of content items before the given list position
    public int countContentBefore(int index) {
        // The loop stops at the first CONTENT row at or after index, so non-content rows never
        // count, an index of 0 or below gives 0 and an index past the end counts every track.
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == ListItemType.CONTENT) {
                if (i >= index) {
                    break;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Registered permanently in onViewCreated and also passed to individual scanFilesAndRefresh
     * and scanPaths calls; each update posts a reload of the list.
     */
    public MusicScanManager.ScanUpdateListener mediaScanListener = new MusicScanManager.ScanUpdateListener() {
        @Override
        public void onUpdate() {
            AppLog.debug("PhoneTrackListFragment", "MusicScanManager update now");
            // Updates that arrive after the view is destroyed are dropped instead of posting a
            // reload.
            if (isViewDestroyed()) {
                AppLog.debug("PhoneTrackListFragment", "PhoneTrackListFragment not exsit");
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("PhoneTrackListFragment"," update Music DataBase now");
                    refreshTrackList();
                }
            });
        }
    };

    /**
     * Drives one progress dialog per copy or move: the first callback creates and shows it, later
     * ones update it, and percent 100 or -1 closes it. While the dialog reports paused, values go
     * to the FileProgressNotifier notification instead. The private fields keep the last reported
     * values so the dismiss listener can pass them on.
     */
    public FileOperationProgressListener fileProgressListener = new FileOperationProgressListener() {
        private int lastPercent = 0;
        private long lastDownloaded = 0;
        private long lastTotal = 0;
        private double lastSpeed = 0d;
        private boolean notifying = false;
        private int skipCount = 0;
        private String currentName;
        @Override
        public void onProgress(int percent, long downloaded, long total, String name, String fromPath,String toPath, double speed) {
            currentName = name;
            lastDownloaded = downloaded;
            lastTotal = total;
            // progressDialog is null at the start of each operation because the finishing branch
            // below, and fileProgressReceiver for a paused dialog, set it back to null; so this
            // setup runs once per dialog.
            if (progressDialog == null) {
                progressDialog = new Progress_dialog_fragment();
                progressDialog.setTitle(operationTitle);
                progressDialog.updateProgress(0,0,total);
                progressDialog.setContentTo(context.getString(R.string.to_str) + toPath);
                progressDialog.setContentFrom(context.getString(R.string.from_str) + fromPath);
                progressDialog.setContentTitle(context.getString(R.string.name)+name);
                progressDialog.updateSpeed(speed);
                // Cancel clears the dismiss listener before dismissing, so the background toast
                // and notification set up below are not produced, and then stops the running task.
                progressDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.setDismissListener(null);
                        progressDialog.dismissAllowingStateLoss();
                        appContext.mFileOperation.cancelCurrentTask();
                    }
                });
                progressDialog.showDialog(getFragmentManager());
                // Set after showDialog. Any other dismissal leaves the operation running, shows a
                // toast and posts a notification built from the last saved name, percent and
                // sizes.
                progressDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        AppLog.debug("PhoneTrackListFragment","progress dialog is destoryed !!!lyx");
                        showToast(appContext.getString(R.string.doinbackground));
                        FileProgressNotifier.ProgressInfo progressInfo = FileProgressNotifier.getInstance().new ProgressInfo();
                        progressInfo.setName(currentName);
                        progressInfo.setFileName(operationTitle);
                        progressInfo.setPercent(lastPercent);
                        progressInfo.setCompleted(false);
                        progressInfo.setDownloadedSize(lastDownloaded);
                        progressInfo.setTotalSize(lastTotal);
                        FileProgressNotifier.getInstance().updateNotification(progressInfo);
                    }
                });
            }

            // Only percent values 0 to 99 update the display, and only when percent or speed
            // differ from the last accepted callback; repeated identical callbacks are ignored.
            if(percent >= 0 && percent < 100) {
                if(lastPercent != percent || (lastSpeed != speed)) {
                    // While the dialog is not paused, or is cancelled, the dialog shows the
                    // progress, and a notification posted during an earlier pause is cancelled
                    // first.
                    if(!progressDialog.isPaused() || progressDialog.isCancelled()){
                        if (notifying) {
                            FileProgressNotifier.getInstance().cancel();
                            notifying = false;
                        }
                        progressDialog.setContentTitle(context.getString(R.string.name)+name);
                        progressDialog.setContentTo(context.getString(R.string.to_str)+toPath);

                        progressDialog.updateSpeed(speed);

                        progressDialog.updateProgress(percent, downloaded, total);
                    }else{
                        // && binds tighter than ||, so a percent change posts a notification at
                        // once, while a speed-only change posts one only when skipCount has
                        // reached 3. Example: speed alone changes four times; counts 0, 1, 2 skip,
                        // the fourth change posts, and skipCount ends at 1 because the increment
                        // follows the reset.
                        if(lastPercent != percent || (lastSpeed != speed) && skipCount>=3){
                            FileProgressNotifier.ProgressInfo progressInfo = FileProgressNotifier.getInstance().new ProgressInfo();
                            progressInfo.setName(name);
                            progressInfo.setPercent(percent);
                            progressInfo.setFileName(operationTitle);
                            progressInfo.setCompleted(false);
                            progressInfo.setDownloadedSize(downloaded);
                            progressInfo.setSpeed(speed);
                            progressInfo.setTotalSize(total);
                            FileProgressNotifier.getInstance().updateNotification(progressInfo);
                            notifying = true;
                            skipCount = 0;
                        }
                        skipCount++;
                    }

                    // The last values are recorded only on a changed 0 to 99 callback, so the
                    // dismiss listener reports the last percent that was accepted.
                    lastPercent = percent;
                    lastSpeed = speed;
                }
            }
            // Both 100 and -1 end the operation. A paused operation's notification is cancelled,
            // the dismiss listener is cleared so closing here gives no background toast, the
            // dialog is dismissed only while attached, and the null reference makes the next
            // operation build a new dialog.
            if (percent == 100 || percent == -1) {
                if(progressDialog.isPaused()){
                    FileProgressNotifier.getInstance().cancel();
                }
                progressDialog.setDismissListener(null);
                if(progressDialog.getFragmentManager()!=null)
                    progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    };

    /**
     * Handles the buttons of the per-track edit dialog opened by onEditClick; that dialog is
     * closed first for every button. Delete works on the single FileItem onEditClick stored
     * through MainApplication.setTrackList, copy and move record the mode and may open the paste
     * dialog, and Next play queues selectedItem.
     */
    public View.OnClickListener editDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(editDialog!=null) {
                editDialog.dismissAllowingStateLoss();
                editDialog = null;
            }
            switch (id) {
                case R.id.delete_btn:
                    final Dialog dialog = new Dialog(context, R.style.NoFrameDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_warning, null);
                    dialog.setContentView(dialogView);
                    TextView contentView = (TextView) dialogView.findViewById(R.id.content_text);

                    // get(0) is the item stored by onEditClick, which always stores type 2; only
                    // that type puts the track's title in the warning text.
                    FileItem fileItem = MainApplication.getTrackList().get(0);
                    String messangeStr = "";
                    if(fileItem.type == 2){
                        messangeStr = String.format(appContext.getString(R.string.deleteFileWarningStr), appContext.getString(R.string.track_str)+"\""+fileItem.title+"\"");
                    } else {
                        messangeStr = String.format(appContext.getString(R.string.deleteFileWarningStr), "");
                    }
                    contentView.setText(messangeStr);
                    // The confirm handler reads the stored item again when tapped, so it deletes
                    // whatever the track list holds at that moment.
                    dialogView.findViewById(R.id.dialog_warning_confirm_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View warningDialogView) {
                            FileOperationManager fileOperationManager = appContext.mFileOperation;
                            FileItem fileItem = MainApplication.getTrackList().get(0);
                            if(fileOperationManager!=null && fileItem!=null){
                                final ArrayList<FileItem> listTmp = new ArrayList<>();
                                listTmp.add(fileItem);
                                operationPending = false;
                                // The manager returns the affected paths as the callback's Object.
                                // On success they are rescanned with mediaScanListener, which
                                // reloads the list, and the success toast waits for the scan's
                                // onFinish; on error they are rescanned only for type 2 items.
                                fileOperationManager.deleteFiles(listTmp, new FileOperationCallback<String>() {
                                    @Override
                                    public void onCancelled(Object cancelledInitParam) {
                                        AppLog.debug("PhoneTrackListFragment","Operation is canlced");
                                    }

                                    @Override
                                    public void onError(int errorCode, String sMsg, Object FailedInitParam) {
                                        showToast(appContext.getString(R.string.delete_failed_str)+"\n"+sMsg);
                                        if(FailedInitParam!=null && listTmp.get(0).type == 2){
                                            appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>) FailedInitParam, mediaScanListener, null);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(String sDescription, Object successInitParam) {
                                        if(successInitParam!=null){
                                            appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>) successInitParam, mediaScanListener, new MusicScanManager.ScanListener() {
                                                @Override
                                                public void onFinish() {
                                                    showToast(context.getString(R.string.delete_success_str));
                                                    AppLog.debug("PhoneTrackListFragment", "updatePhoneMediaGallery success!!");
                                                }

                                                @Override
                                                public void onError(int errorCode, String msg) {
                                                    AppLog.debug("PhoneTrackListFragment", "onFailed ,errorCode = " + errorCode + " msg = " + msg);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    });

                    dialogView.findViewById(R.id.dialog_warning_cancle_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View warningDlgView) {
                            dialog.dismiss();
                        }
                    });
                    // Outside taps do not close the warning; only its confirm or cancel button
                    // does.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    break;
                case R.id.copy_btn:
                case R.id.move_btn:
                    // The paste dialog opens here only in folder mode for a writable folder. The
                    // copy or move choice is still recorded below, and trackEditReceiver or
                    // onResume can open the paste dialog when their mode checks pass.
                    if(appContext.isFileWriteable(folderPath)){
                        if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER){
                            fileOpDialog = new TrackEditDialogFragment();
                            fileOpDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                            fileOpDialog.setClickListener(fileOpClickListener);
                            fileOpDialog.showDialog(getFragmentManager());
                        }
                    }

                    break;
                case R.id.next_play_btn:

                    // Queues only the chosen track. Unlike playTracksFrom, nothing is cleared
                    // first and moveSong is set.
                    PendingPlayRequest request = new PendingPlayRequest();
                    request.resolveUrl = true;
                    request.addToQueue = true;
                    request.addTags = true;
                    request.updatePlaylist = true;
                    request.moveSong = true;
                    ArrayList<PlaybackInfo> listCurrent = request.entries;
                    // selectedItem is the track that onEditClick stored for the tapped row.
                    TrackListItem3 item = selectedItem;
                    PlaybackInfo playbackInfo = new PlaybackInfo();
                    playbackInfo.playUrl = CommonUtils.buildFileUrl(item.path);
                    playbackInfo.album = item.album;
                    playbackInfo.artist = item.artist;
                    playbackInfo.title = item.name;
                    playbackInfo.artworkUrl = null;
                    playbackInfo.size = 0;
                    playbackInfo.duration = 0;
                    listCurrent.add(playbackInfo);
                    appContext.mPendingPlayManager.enqueueRequest(request);
                    break;
            }
            // Runs after the switch: copy sets mode 101 and move sets 102, which
            // fileOpClickListener reads on paste to choose copyFiles or moveFiles. The mode is set
            // even when no paste dialog was opened above.
            if(id==R.id.copy_btn){
                MainApplication.setAppMode(101);
            } else if(id==R.id.move_btn){
                MainApplication.setAppMode(102);
            }
        }
    };

    /**
     * Handles the paste dialog. Paste runs a copy (mode 101) or move (mode 102) of
     * MainApplication's stored track list into folderPath, setting mode 103 while it runs, and
     * each callback sets mode 100 again. A non-paste button, or a start call that returns false,
     * ends at the reset at the bottom.
     */
    public View.OnClickListener fileOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (fileOpDialog != null)
            {
                fileOpDialog.dismissAllowingStateLoss();
                fileOpDialog = null;
            }
            if (id == R.id.paste_btn) {
                FileOperationManager fileOperationManager = appContext.mFileOperation;
                final ArrayList<FileItem> listTmp = MainApplication.getTrackList();
                if (fileOperationManager == null) {
                    return;
                }
                // Mode 103 is set before the call, so onEditClick locks the edit dialog's buttons
                // for as long as the operation runs.
                if (MainApplication.getAppMode() == 101) {
                    MainApplication.setAppMode(103);
                    operationTitle = getActivity().getString(R.string.copying_str);
                    // A true return leaves mode 103 in place for the callbacks to reset; false
                    // falls through to the reset to 100 at the end.
                    if(fileOperationManager.copyFiles(listTmp, folderPath, fileProgressListener, new FileOperationCallback<String>() {
                        @Override
                        public void onCancelled(Object cancelledInitParam) {
                            AppLog.debug("PhoneTrackListFragment","Operation is canlced");
                            MainApplication.setAppMode(100);
                            showToast(appContext.getString(R.string.cancle_success));
                            // Paths handed back on cancel are rescanned with mediaScanListener,
                            // which reloads the list.
                            ArrayList<String> listPaths = (ArrayList<String>) cancelledInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                appContext.mMusicScanManager.scanFilesAndRefresh(listPaths, mediaScanListener, null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String sMsg, Object FailedInitParam) {
                            MainApplication.setAppMode(100);
                            showToast(appContext.getString(R.string.copy_file_failed)+"\n"+(sMsg==null?"":sMsg));
                            ArrayList<String> listPaths = (ArrayList<String>) FailedInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                // On copy failure the returned paths are rescanned only for type 2
                                // items and with no update listener, so this scan does not itself
                                // reload the list.
                                if(listTmp.get(0).type == 2){
                                    appContext.mMusicScanManager.scanFilesAndRefresh(listPaths,null,null);
                                }
                            }
                            AppLog.debug("PhoneTrackListFragment","文件复制失败！！");
                        }

                        @Override
                        public void onSuccess(String sDescription, Object successInitParam) {
                            MainApplication.setAppMode(100);
                            ArrayList<String> listPaths = (ArrayList<String>) successInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                for(String s: listPaths){
                                    AppLog.debug("PhoneTrackListFragment","update path = "+s);
                                }
                                // The success toast waits for the rescan's onFinish, while
                                // mediaScanListener reloads the list.
                                appContext.mMusicScanManager.scanFilesAndRefresh(listPaths,mediaScanListener,new MusicScanManager.ScanListener() {
                                    @Override
                                    public void onFinish() {
                                        showToast(appContext.getString(R.string.copy_file_success));
                                        AppLog.debug("PhoneTrackListFragment","update success");
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        AppLog.debug("PhoneTrackListFragment","update failed,errorCode = "+errorCode+" msg = "+msg);
                                    }
                                });
                            }
                            AppLog.debug("PhoneTrackListFragment","文件复制成功！！");
                        }
                    })){
                        return;
                    }
                } else if (MainApplication.getAppMode() == 102) {
                    MainApplication.setAppMode(103);
                    operationTitle = getActivity().getString(R.string.moving_str);
                    if(fileOperationManager.moveFiles(listTmp, folderPath, fileProgressListener, new FileOperationCallback<String>() {
                        @Override
                        public void onCancelled(Object cancelledInitParam) {
                            AppLog.debug("PhoneTrackListFragment","operation is canlced");
                            MainApplication.setAppMode(100);
                            showToast(getActivity().getString(R.string.cancle_success));
                            ArrayList<String> listPaths = (ArrayList<String>)cancelledInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                // For items of type 0 or 1 the last returned path is taken off the
                                // list and submitted alone through submitSongUrls, and the rest
                                // are rescanned. Example: [p1, p2, p3] submits [p3] and rescans
                                // [p1, p2].
                                if(listTmp.get(0).type == 0 || listTmp.get(0).type == 1){
                                    ArrayList<String> listTmpPath = new ArrayList<>();
                                    String destFolder = listPaths.get(listPaths.size()-1);
                                    listPaths.remove(listPaths.size()-1);
                                    listTmpPath.add(destFolder);
                                    appContext.mMusicScanManager.submitSongUrls(listTmpPath,null);
                                }
                                appContext.mMusicScanManager.scanFilesAndRefresh(listPaths,mediaScanListener,null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String sMsg, Object FailedInitParam) {
                            MainApplication.setAppMode(100);
                            showToast(appContext.getString(R.string.move_file_failed)+"\n"+sMsg);
                            ArrayList<String> listPaths = (ArrayList<String>)FailedInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                if(listTmp.get(0).type == 0 || listTmp.get(0).type == 1){
                                    ArrayList<String> listTmpPath = new ArrayList<>();
                                    String destFolder = listPaths.get(listPaths.size()-1);
                                    listPaths.remove(listPaths.size()-1);
                                    listTmpPath.add(destFolder);
                                    appContext.mMusicScanManager.submitSongUrls(listTmpPath,null);
                                }
                                // On move failure, unlike cancel and success, the remaining paths
                                // are rescanned only for type 2 items and with no update listener.
                                if(listTmp.get(0).type == 2){
                                    appContext.mMusicScanManager.scanFilesAndRefresh(listPaths,null,null);
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String sDescription, Object successInitParam) {
                            MainApplication.setAppMode(100);
                            ArrayList<String> listPaths = (ArrayList<String>) successInitParam;
                            if(listPaths!=null && listPaths.size()>0){
                                if(listTmp.get(0).type == 0 || listTmp.get(0).type == 1){
                                    ArrayList<String> listTmpPath = new ArrayList<>();
                                    String destFolder = listPaths.get(listPaths.size()-1);
                                    listPaths.remove(listPaths.size()-1);
                                    listTmpPath.add(destFolder);
                                    appContext.mMusicScanManager.submitSongUrls(listTmpPath,null);
                                }
                                appContext.mMusicScanManager.scanFilesAndRefresh(listPaths, mediaScanListener, new MusicScanManager.ScanListener() {
                                    @Override
                                    public void onFinish() {
                                        showToast(appContext.getString(R.string.move_file_success));
                                        AppLog.debug("PhoneTrackListFragment", "update media gallery sucess");
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        AppLog.debug("PhoneTrackListFragment", "update failed,errorCode = " + errorCode + " " + (msg == null ? "" : msg));
                                    }
                                });
                            }
                        }
                    })){
                        return;
                    }
                } else {
                    // A paste with neither mode 101 nor 102 recorded returns without changing the
                    // mode.
                    return;
                }
            }
            // Reached after a non-paste button or a copy or move that did not start;
            // fileOperationManager being null returns earlier without this reset.
            MainApplication.setAppMode(100);
        }
    };

    /**
     * Registered only in folder mode. On the progress action it drops a paused dialog, so the next
     * progress callback creates a new one, and cancels the progress notification.
     */
    public BroadcastReceiver fileProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.minelix.ams501phone.ACTION_FILE_PROGRESS".compareTo(intent.getAction())==0) {
                if(progressDialog!=null && progressDialog.isPaused()){
                    progressDialog = null;
                }
                FileProgressNotifier.getInstance().cancel();
            }
        }
    };

    /**
     * Handles the local broadcast carrying a show state flag. When true, with mode code 105 or 106
     * and a copy or move recorded (mode 101 or 102), it opens the paste dialog for a writable
     * folder in folder mode; when false it closes any paste dialog held here.
     */
    public BroadcastReceiver trackEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("track_edit_dialog_receive".equals(intent.getAction())) {
                AppLog.debug("PhoneTrackListFragment","receive TrackEditDialogFragment action");
                boolean isShowing = intent.getBooleanExtra("track_edit_dialog_show_state",false);
                if(isShowing){
                    if((MainApplication.getAppModeCode()==105
                            || MainApplication.getAppModeCode()==106)
                            && (MainApplication.getAppMode()==101
                            || MainApplication.getAppMode()==102)) {
                        if (appContext.isFileWriteable(folderPath)) {
                            if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                                fileOpDialog = new TrackEditDialogFragment();
                                fileOpDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                                fileOpDialog.setClickListener(fileOpClickListener);
                                fileOpDialog.showDialog(getFragmentManager());
                            }
                        }
                    }
                } else {
                    if(!isShowing && fileOpDialog!=null){
                        fileOpDialog.dismissAllowingStateLoss();
                        fileOpDialog = null;
                    }
                }
            }
        }
    };

    public List<PhoneTrackInfo> queryTracks() {
        ArrayList<PhoneTrackInfo> result = new ArrayList<PhoneTrackInfo>();
        // Keyed by file path, so each path appears once and the result comes out in path order.
        // MediaStore rows, unindexed files and scanDirectory only add a path that is not yet
        // present.
        TreeMap<String, PhoneTrackInfo> tree = new TreeMap<String, PhoneTrackInfo>();
        // Returns null when detached or without read-media permission; updateTrackList ignores
        // null, so the shown list stays as it was.
        if(getActivity()==null){
            return null;
        }
        if(!appContext.mHasPermissionReadMedia){
            return null;
        }

        // Every external audio row is read with all columns; filtering by folder, artist or album
        // happens in the loop below, not in the query.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String songTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String songAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String songArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String songPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String displayname = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                // Folder mode keeps rows whose parent path equals folderPath exactly and shows the
                // display name in place of the title; artist and album modes compare with
                // StringUtils.isEqual.
                if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    String folderTmpPath = StringUtils.getParentPath(songPath);
                    if(folderTmpPath==null || !folderTmpPath.equals(folderPath)){
                        continue;
                    }
                    songTitle = displayname;

                } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST) {
                    if(!StringUtils.isEqual(songArtist,artist)){
                        continue;
                    }
                } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM) {
                    if(!StringUtils.isEqual(songAlbum,album)){
                        continue;
                    }
                }
                // Name fallback: title, then display name, then the file name taken from the path;
                // a row with none of them is skipped. A path already in the map keeps its first
                // entry.
                String itemKey = songPath;
                if(TextUtils.isEmpty(songTitle)){
                    if(TextUtils.isEmpty(displayname)){
                        String filename = StringUtils.getFileName(songPath);
                        if(TextUtils.isEmpty(filename) || tree.containsKey(itemKey)){
                            continue;
                        }
                        // (duration + 999) / 1000 turns milliseconds into whole seconds rounded
                        // up: 1500 gives 2, 1000 gives 1, 0 gives 0.
                        PhoneTrackInfo song2 = new PhoneTrackInfo(songArtist, songAlbum, filename, (duration + 999) / 1000, songPath);
                        tree.put(itemKey, song2);
                    } else {
                        if(tree.containsKey(itemKey)) {
                            continue;
                        }
                        PhoneTrackInfo song2 = new PhoneTrackInfo(songArtist, songAlbum, displayname, (duration + 999) / 1000, songPath);
                        tree.put(itemKey, song2);
                    }
                } else if(!tree.containsKey(itemKey)) {
                    PhoneTrackInfo song2 = new PhoneTrackInfo(songArtist, songAlbum, songTitle, (duration + 999) / 1000, songPath);
                    tree.put(itemKey, song2);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Unindexed files get the noartist and noalbum placeholders and zero duration. In artist
        // or album mode they are kept only when the chosen artist or album is empty or equals a
        // placeholder name, with "<unknown>" also accepted for artist.
        for (String filePath : appContext.mMusicScanManager.findUnindexedFiles()) {
            if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                String folderTmpPath = StringUtils.getParentPath(filePath);
                if(folderTmpPath==null || !folderTmpPath.equals(folderPath)){
                    continue;
                }
            } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST) {
                if(!StringUtils.isEqual(artist,"")
                        && !StringUtils.isEqual(artist,getResources().getString(R.string.noartist))
                        && !StringUtils.isEqual(artist,"<unknown>")){
                    continue;
                }
            } else if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_ALBUM) {
                if(!StringUtils.isEqual(album,"")
                        && !StringUtils.isEqual(album,getResources().getString(R.string.noalbum))){
                    continue;
                }
            }
            String itemKey = filePath;
            if(!tree.containsKey(itemKey)) {
                PhoneTrackInfo song2 = new PhoneTrackInfo(getResources().getString(R.string.noartist), getResources().getString(R.string.noalbum), StringUtils.getFileName(filePath), 0, filePath);
                tree.put(itemKey, song2);
            }
        }

        // The directory walk adds files still missing from the map: folderPath alone in folder
        // mode, the whole storage directory recursively in all-tracks mode, and nothing in artist
        // or album mode.
        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            addFolderTracks(folderPath, tree);
        } else if (trackType == TRACK_TYPE.TRACK_TYPE_ALL) {
            addStorageTracks(tree);
        }

        // TreeMap iterates in ascending key order, so the result is in path order; updateTrackList
        // re-sorts it with the comparator.
        for (Map.Entry<String, PhoneTrackInfo> entry : tree.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

    public void addStorageTracks(TreeMap<String, PhoneTrackInfo> tree) {
        // On SDK 29 and below nothing is added here, and only MediaStore and the unindexed files
        // supply tracks.
        if(Build.VERSION.SDK_INT <= 29){
            return;
        }
        String storagePath = appContext.getStorageDirectory();
        scanDirectory(storagePath, true, tree);
    }

    public void addFolderTracks(String path, TreeMap<String, PhoneTrackInfo> tree) {
        // Non-recursive, so subfolders of path are not entered; the same SDK limit applies.
        if(Build.VERSION.SDK_INT <= 29){
            return;
        }
        scanDirectory(path, false, tree);
    }

    /**
     * Adds every file with a direct-play extension under path, going into subfolders only when
     * recursive is set. A missing or unreadable directory lists as null and is skipped. A file
     * not listed yet gets placeholder artist and album and zero duration.
     */
    public void scanDirectory(String path, boolean recursive, TreeMap<String, PhoneTrackInfo> tree) {
        File directory = new File(path);
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // added.
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                if (f.isDirectory()) {
                    if (recursive) {
                        scanDirectory(path + "/" + f.getName(), recursive, tree);
                    }
                } else {
                    String filename = f.getName();
                    String filePath = path + "/" + filename;
                    String itemKey = filePath;
                    // Only extensions MediaFileTypes accepts for direct play are added, and never
                    // over an existing entry, so MediaStore tags win over placeholders for the
                    // same path.
                    if (MediaFileTypes.hasDirectPlayExtension(filename) && !tree.containsKey(itemKey)) {
                        PhoneTrackInfo song =
                                new PhoneTrackInfo(getResources().getString(R.string.noartist), getResources().getString(R.string.noalbum), StringUtils.getFileName(filePath), 0, filePath);

                        tree.put(itemKey, song);
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_track_list;
    }

    @Override
    public String getFragmentName() {
        return "PhoneTrackListFragment";
    }

    /**
     * Rebuilds items from scanned tracks: entries with a null title are dropped, the rest are
     * sorted and wrapped in section rows, then handed to the adapter, which is created on the
     * first call after the view is made.
     */
    public void updateTrackList(List<PhoneTrackInfo> scannedTracks) {
        if(scannedTracks==null){
            return;
        }
        // items is cleared in place first; after a non-empty load it is reassigned to a new list,
        // which the adapter receives through setItems.
        items.clear();
        int size = scannedTracks.size();
        for (int i = 0; i < scannedTracks.size(); i++) {
            PhoneTrackInfo song = scannedTracks.get(i);
            String title = song.track;
            if (title != null ) {
                TrackListItem3 item = new TrackListItem3(title, song.artist, song.album, song.file);

                items.add(item);
            }
        }
        // An empty result shows the no-item page and leaves items as a plain empty list, with no
        // leading or trailing row.
        if (items.isEmpty()) {
            if (noItemView != null) {
                noItemView.setVisibility(View.VISIBLE);
            }
        } else {
            if (noItemView != null) {
                noItemView.setVisibility(View.INVISIBLE);
            }
            // Sectioning adds a leading row from the no-argument constructor, a header row each
            // time the sort key's first character changes, and a trailing row built from the track
            // count. Example with keys Abba, Adele, Beck: [lead, A, Abba, Adele, B, Beck,
            // trailer(3)].
            Collections.sort(items, comparator);
            List<TrackListItem3> totalSortItems = new ArrayList<>();
            totalSortItems.add(new TrackListItem3());
            // Starting at 0xFFFF makes the first track open a section unless its key begins with
            // that same character.
            char sectionFlag = 0xFFFF;
            for(int i = 0; i<items.size(); i++) {
                TrackListItem3 s = items.get(i);
                if(sectionFlag != s.getSortKey().charAt(0)){
                    sectionFlag = s.getSortKey().charAt(0);
                    totalSortItems.add(new TrackListItem3(String.format("%c",sectionFlag)));
                }
                totalSortItems.add(s);
            }
            totalSortItems.add(new TrackListItem3(items.size()));
            items = totalSortItems;
        }
        // onViewCreated and onDestroyView both set adapter to null, so each new view gets a new
        // adapter bound to its own list view.
        if (adapter == null) {
            adapter = new SearchTrackListAdapter(getActivity(), items);
            adapter.setColorStateRes(R.color.sandybeige);
            adapter.setActionListener(trackClickListener);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Adapter callbacks. section is used directly as an index into items: 0 opens batch editing of
     * all tracks, any other value acts on that row.
     */
    public SearchTrackListAdapter.ActionListener trackClickListener = new SearchTrackListAdapter.ActionListener() {
        @Override
        public void onEditClick(int section) {
            // Outside folder mode the batch fragment gets every CONTENT row and a fragment with
            // the same tag is removed before the new one is pushed; in folder mode a phone batch
            // fragment gets the rows and folderPath, and the paste dialog is closed first.
            if(section == 0){
                if(trackType != TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER){
                    CommonBatchEditFragment frag = new CommonBatchEditFragment();
                    getMainController().removeFragmentByTag(frag.getFragmentName());
                    List<TrackListItem> trackListItems = new ArrayList<TrackListItem>();
                    for (TrackListItem3 item : items) {
                        if (item.type != ListItemType.CONTENT) {
                            continue;
                        }
                        trackListItems.add(new TrackListItem(item.getName(), item.artist, item.album, item.path,null,0,0,0,0));
                    }
                    frag.setSourceItems(trackListItems);
                    if(appContext.mInOffCarMode){
                        frag.setAddVisible(false);
                    }
                    getMainController().pushFragment(frag);
                } else if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    final PhoneBatchEditFragment fragment = new PhoneBatchEditFragment();
                    List<TrackListItem2> items2 = new ArrayList<TrackListItem2>();
                    queryTracks();
                    for (TrackListItem3 item : items) {
                        if (item.type != ListItemType.CONTENT) {
                            continue;
                        }
                        TrackListItem2 item2 = new TrackListItem2(item.getName(), item.artist, item.album, item.path);
                        items2.add(item2);
                    }
                    if(fileOpDialog!=null) {
                        fileOpDialog.dismissAllowingStateLoss();
                        fileOpDialog = null;
                    }
                    fragment.setPendingTracks(items2);
                    fragment.setFolderPath(folderPath);
                    getMainController().pushFragment(fragment);
                }
            } else {
                // Outside folder mode a tap on a track opens the favorite dialog rather than the
                // edit dialog.
                if(trackType != TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER){
                    showFavoriteDialog(section);
                    return;
                }
                int appModeCode = MainApplication.getAppModeCode();
                int appMode = MainApplication.getAppMode();
                // Carries on when the mode code is 104 or the mode is 100 or 103; otherwise only
                // with mode code 105 and a folder that is not writable. Example: mode 101 with
                // code 105 in a writable folder returns here, so no edit dialog opens.
                if(appModeCode!=104
                        && appMode!=100
                        && appMode!=103) {
                    if (appModeCode != 105) {
                        return;
                    }
                    if (appContext.isFileWriteable(folderPath)) {
                        return;
                    }
                }
                // Only one edit dialog is held; an open one is closed before the new one is built.
                if(editDialog!=null) {
                    editDialog.dismissAllowingStateLoss();
                    editDialog = null;
                }

                // In app mode 103, while a copy or move runs, the dialog opens with its buttons
                // locked and the stored track list stays as it is. Otherwise the tapped track
                // becomes the single stored item and the mode code becomes 105.
                // The tapped track, also for Next play, which stays enabled in mode 103.
                selectedItem = items.get(section);
                editDialog = new TrackEditDialogFragment();
                if(MainApplication.getAppMode()==103){
                    editDialog.setButtonsLocked(true);
                } else {
                    ArrayList<FileItem> listTmp = new ArrayList<>();
                    listTmp.add(new FileItem(2, items.get(section).path,items.get(section).name));
                    // The stored FileItem is type 2 with the row's path and name, the form the
                    // delete and paste handlers read back.
                    selectedIndex = section;
                    MainApplication.setTrackList(listTmp);
                    MainApplication.setAppModeCode(105);
                    editDialog.setButtonsLocked(false);
                }
                if(appContext.mInOffCarMode){
                    editDialog.setNextPlayVisible(false);
                }
                editDialog.setMode(TrackEditDialogFragment.MODE_EDIT);
                editDialog.setClickListener(editDialogClickListener);
                if(appContext.mInOffCarMode){
                    editDialog.setNextPlayVisible(false);
                }
                // Delete and move appear only for a writable folder; the copy and move handler
                // checks writability again when tapped.
                editDialog.setDeleteVisible(appContext.isFileWriteable(folderPath));
                editDialog.setMoveVisible(appContext.isFileWriteable(folderPath));
                editDialog.showDialog(getFragmentManager());
            }
        }

        @Override
        public void onPlayAllClick(int section) {
            // Off-car mode refuses play-all with a warning toast.
            if (appContext.mInOffCarMode) {
                showToast(getResources().getString(R.string.off_car_mode_warning));
                return;
            }
            // Passes a raw list position, so playback starts at the first track with offset 0.
            schedulePlay(findFirstContentIndex());
        }

    };

    /**
     * Changes reported while paused only set pendingRefresh; while active nothing is done here.
     */
    public FavoriteManager.FavoriteChangeListener mFavoriteListener = new FavoriteManager.FavoriteChangeListener() {
        @Override
        public void onFavoritesChanged() {
            if (paused) {
                pendingRefresh = true;
            }
        }
    };

    /**
     * Must be set before onViewCreated and kept until onDestroyView, since the receivers are
     * registered and unregistered by testing trackType.
     */
    public void setTrackType(TRACK_TYPE type) {
        trackType = type;
    }

    /**
     * Compared with each MediaStore row's artist in artist mode and checked against the
     * placeholder names for unindexed files.
     */
    public void setArtist(String name) {
        artist = name;
    }

    public void setTotalSize(long totalSize) {
    }

    public void setTotalDuration(long totalDuration) {
    }

    /**
     * Compared with each MediaStore row's album in album mode and checked against the placeholder
     * names for unindexed files.
     */
    public void setAlbum(String name) {
        album = name;
    }


    /**
     * The folder listed in folder mode; also the copy and move target and the path passed to
     * isFileWriteable.
     */
    public void setFolderPath(String path) {
        folderPath = path;
    }

    public void setTitle(String s) {
        title = s;
    }

    /**
     * When true, initViews shows the sub title bar with a back button and onResume hides the
     * parent title bar.
     */
    public void setHasSubTitle(boolean b) {
        hasSubTitle = b;
    }

    /**
     * Shown in the parent title bar by onResume when there is no sub title.
     */
    public void setPlaylistName(String playlist) {
        playlistName = playlist;
    }

    /**
     * Loads only while no adapter exists, which is the state right after view creation; later
     * visibility changes keep the current list.
     */
    @Override
    public void onVisible() {
        AppLog.debug("PhoneTrackListFragment", getFragmentName()+" onVisible ");
        if(adapter != null)
                return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshTrackList();
            }
        });
    }

    @Override
    public void setEmbedded(boolean embedded) {
        suppressLoad = embedded;
    }

    /**
     * Work is posted to handler, so callers return at once and the query runs later on handler's
     * thread. The pull-to-refresh indicator is closed 600 ms after the rebuild, whether or not a
     * pull started it.
     */
    public void refreshTrackList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by the time the posted work runs; querying then would
                // update a list view that no longer exists.
                if (isViewDestroyed()) {
                    return;
                }
                List<PhoneTrackInfo> scannedTracks = queryTracks();
                updateTrackList(scannedTracks);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshList.onRefreshComplete();
                    }
                }, 600);
            }
        });
    }

    // shows the switch guard, then starts playback from the given list position
    public void schedulePlay(int index) {
        // The index is boxed into the ValueRunnable and unboxed in run; the guard is given the
        // fragment manager and a 300 ms delay.
        PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
        guard.setFragmentManager(getFragmentManager());
        guard.runGuardedWithDelay(new ValueRunnable(Integer.valueOf(index)) {
            @Override
            public void run() {
                int intValue = (Integer) value;
                playTracksFrom(intValue);
            }
        }, 300);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Reset per view, so onResume loads again and updateTrackList creates a new adapter for
        // the new list view.
        loaded = false;
        adapter = null;
        favoriteManager = appContext.mFavoriteManager;
        favoriteManager.addListener(mFavoriteListener);
        new ToastHelper(getActivity(), handler);
        appContext.mDownloadSongManager.addListener(downloadListener);
        appContext.mMusicScanManager.addOnUpdateListener(mediaScanListener);
        // The listeners above read context, so it is set here before initViews or any load can
        // trigger them.
        context = getActivity();
        if (trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");
            // From SDK 34 a receiver registered on a context must state whether it is exported, so
            // RECEIVER_NOT_EXPORTED is passed.
            if (Build.VERSION.SDK_INT >= 34) {
                getContext().registerReceiver(fileProgressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(fileProgressReceiver, filter);
            }
            IntentFilter editFilter = new IntentFilter();
            editFilter.addAction("track_edit_dialog_receive");
            appContext.mLocalBroadcastManager.registerReceiver(trackEditReceiver, editFilter);
        }
        // Runs last, after context is set; initViews creates items and the comparator that every
        // load needs.
        initViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same trackType test as registration; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
            getContext().unregisterReceiver(fileProgressReceiver);
            appContext.mLocalBroadcastManager.unregisterReceiver(trackEditReceiver);
        }
        listView.setAdapter(null);
        adapter=null;
        favoriteManager.removeListener(mFavoriteListener);
        appContext.mDownloadSongManager.removeListener(downloadListener);
        appContext.mMusicScanManager.removeOnUpdateListener(mediaScanListener);
        // The paste dialog is closed with the view so it is not left open over a fragment with no
        // view.
        DialogFragment dialog = fileOpDialog;
        if(dialog!=null) {
            dialog.dismissAllowingStateLoss();
            fileOpDialog = null;
        }
    }

    public void showFavoriteDialog(int index) {
        // Only one favorite dialog at a time: while favoriteDialog is non-null, further calls do
        // nothing, and the dismiss listener clears it.
        if (favoriteDialog == null) {
            favoriteDialog = new EditNetworkDialog();
            favoriteDialog.setDismissListener(new DialogDismissListener(){
                @Override
                public void onDismiss() {
                    favoriteDialog = null;
                }
            });
            favoriteDialog.setListener(new EditNetworkDialog.EditNetworkListener() {
                @Override
                public void onDownload() {
                }

                @Override
                public void onFavorite() {
                    // Toggles the favorite state of selectedItem, saves, then reads the state back
                    // so the dialog shows what the manager now holds.
                    TrackListItem3 item = selectedItem;
                    FavoriteTrack key = new FavoriteTrack(
                            item.artist,
                            item.album,
                            item.name,
                            item.path,
                            null,0, 0);
                    if (favoriteManager.containsFavorite(key)) {
                        favoriteManager.removeFavorite(key, mFavoriteListener);
                    } else {
                        favoriteManager.addFavorite(key, mFavoriteListener);
                    }
                    favoriteManager.saveFavorites();
                    if (favoriteManager.containsFavorite(key)) {
                        favoriteDialog.setFavorite(true);
                    } else {
                        favoriteDialog.setFavorite(false);
                    }
                }
            });
            favoriteDialog.setDownloadVisible(false);
            // index is a raw position in items; selectedItem is set here for the onFavorite
            // callback above.
            TrackListItem3 item = items.get(index);
            selectedItem = item;
            FavoriteTrack key = new FavoriteTrack(
                    item.artist,
                    item.album,
                    item.name,
                    item.path,
                    null,0, 0);
            if (favoriteManager.containsFavorite(key)) {
                favoriteDialog.setFavorite(true);
            } else {
                favoriteDialog.setFavorite(false);
            }
            favoriteDialog.showDialog(getFragmentManager());
        }
    }

    public void initViews(View view) {
        // The comparator must exist before any load, since updateTrackList sorts with it.
        AppInitializer.init();

        comparator = new AlbumComparator();
        noItemView = view.findViewById(R.id.no_item_page);

        SideBar sidebar = (SideBar) view.findViewById(R.id.sidrbar);
        TextView dialog = (TextView) view.findViewById(R.id.dialog);
        sidebar.setTextView(dialog);
        //subTitleBar
        subTitleBar = (LinearLayout) view.findViewById(R.id.sub_title_bar);
        if(hasSubTitle){
            subTitleBar.setVisibility(View.VISIBLE);
            final ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainController().popFragment();
                }
            });
            TextView subTitle = (TextView) view.findViewById(R.id.text_title);
            subTitle.setText(title);
        }

        sidebar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (adapter == null) {
                    return;
                }
                // getPositionForSection gives an items position for the letter, or -1 when absent;
                // list view positions run one ahead of items, as onItemClick's position - 1 shows,
                // hence the + 1.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position + 1);
                }
            }
        });
        // A pull removes tracks whose files are gone from the media store and scans their paths,
        // then rescans folderPath or all media with mediaScanListener, and reloads the list at
        // once; scan updates reload it again later.
        pullToRefreshList = (PullToRefreshListView)view.findViewById(R.id.list_tracks);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = CommonUtils.getDateTimeString();
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                ArrayList<String> listTmp = new ArrayList<>();
                List<String> finalList = new ArrayList<>();
                for (TrackListItem3 item : items) {
                    if (item.type != ListItemType.CONTENT) {
                        continue;
                    }
                    File file = new File(item.path);
                    if(!file.exists()){
                        // Each missing file is removed from the media store here, and its path is
                        // collected for one scanPaths call after the loop.
                        appContext.mMusicScanManager.deleteFromMediaStore(file.getAbsolutePath());
                        listTmp.add(item.path);
                    }
                }
                if(listTmp.size() > 0){
                    String[] paths = new String[listTmp.size()];
                    listTmp.toArray(paths);
                    appContext.mMusicScanManager.scanPaths(paths, null, null);
                    listTmp.clear();
                    appContext.mMusicScanManager.scanFilesAndRefresh(listTmp,mediaScanListener,null);
                }
                if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER) {
                    String[] paths = new String[1];
                    paths[0] = folderPath;
                    appContext.mMusicScanManager.scanPaths(paths, null, mediaScanListener);
                } else {
                    appContext.mMusicScanManager.rescanAll(null, mediaScanListener);
                }
                refreshTrackList();
            }
        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible() {
            }
        });
        // items exists only from here on, so queryTracks results can only be shown after
        // initViews.
        items = new ArrayList<TrackListItem3>();
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                // List view positions run one ahead of items, so one is taken off before indexing.
                int index = position - 1;
                AppLog.debug("PhoneTrackListFragment", "onItemClick = "+index);
                if (items.get(index).type != ListItemType.CONTENT) {
                    return;
                }
                // In off-car mode the track opens in an audition dialog with its plain file path
                // instead of a file URL; otherwise playback goes through schedulePlay.
                if (appContext.mInOffCarMode) {
                    TrackListItem3 item = items.get(index);
                    PlaybackInfo playbackInfo = new PlaybackInfo();
                    playbackInfo.playUrl = item.path;

                    AuditionDialogFragment dialog = new AuditionDialogFragment();
                    dialog.setTrack(playbackInfo);
                    dialog.showDialog(getFragmentManager());
                } else {
                    schedulePlay(index);
                }
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keyboard or remote selection moves the adapter's highlight and redraws the rows.
                AppLog.debug("PhoneTrackListFragment", "list_track onItemSelected = " + position);
                if (adapter != null) {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }



    @Override
    public void onPause()
    {
        AppLog.debug("PhoneTrackListFragment", "onPause");
        super.onPause();

        // The paste dialog is closed on pause; onResume opens a new one when the same mode checks
        // still hold.
        DialogFragment dialog = fileOpDialog;
        if(dialog!=null) {
            dialog.dismissAllowingStateLoss();
            fileOpDialog =null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Nothing is done while the fragment is not visible, including the first load.
        if (!isFragmentVisible()) {
            return;
        }
        // The first visible resume per view loads the list unless embedded, and calls onFirstLoad
        // in either case.
        if (!loaded) {
            loaded = true;
            if (!suppressLoad) {
                refreshTrackList();
            }
            onFirstLoad();
        }

        if (!suppressLoad) {
            if (getTitleBarFragment() != null) {
                if (hasSubTitle) {
                    getTitleBarFragment().setParentVisible(false);
                } else {
                    getTitleBarFragment().setTitleAndIcon(playlistName, 0);
                    getTitleBarFragment().setParentVisible(true);
                }
            }

            if (getBottomBarFragment() != null) {
                getBottomBarFragment().setBottomBarVisible(true);
            }
        }

        // Reopens the paste dialog in folder mode while a copy or move is recorded (mode 101 or
        // 102) with mode code 105 or 106 and a writable folder.
        if(trackType == TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER && (MainApplication.getAppModeCode()==105
                || MainApplication.getAppModeCode()==106)
                && (MainApplication.getAppMode()==101
                || MainApplication.getAppMode()==102)) {
            if (appContext.isFileWriteable(folderPath)) {
                    fileOpDialog = new TrackEditDialogFragment();
                    fileOpDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                    fileOpDialog.setClickListener(fileOpClickListener);
                    fileOpDialog.showDialog(getFragmentManager());
            }
        }
    }

    /**
     * Hook run once per view on the first visible resume; empty here.
     */
    public void onFirstLoad() {}
}
