/*
 * Shows the phone's music folders in a pull-to-refresh list and runs copy, move and delete of a
 * folder through dialogs. loadFolders builds folderInfos from the MediaStore audio table, a direct
 * walk of the storage directory on newer API levels, and unindexed files from the scan manager.
 * updateFolderListUi turns those entries into sorted PhoneFolderItem rows, and reloadFolders runs
 * both steps. Editing is a small state machine kept in MainApplication: onEditClick stores the
 * folder as the track list, the edit dialog sets app mode 101 or 102, and the paste dialog starts
 * the operation, holds mode 103 while it runs and returns to 100 when it ends. Progress goes to a
 * progress dialog, or to a notification once that dialog is paused or dismissed.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.tracklist.PhoneFolderItem;
import app.tracklist.PhoneFolderListAdapter;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.MediaFileTypes;
import com.minelix.ams501.util.DownloadSongListener;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.dms500.AppContext;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import app.fileops.FileOperationManager;
import app.fileops.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Most fields are set in onViewCreated and initViews, so the listeners below assume the view
 * exists. appContext, showToast, isViewDestroyed and getMainController are not declared here and
 * are reached through BaseSupportFragment.
 */
public class PhoneFolderListFragment extends BaseSupportFragment {
    /**
     * Rows bound to the adapter. updateFolderListUi clears and refills this same list object, and
     * the click handlers index it by position, so its order must match what the list shows.
     */
    public List<PhoneFolderItem> folderItems;
    public PhoneFolderListAdapter folderAdapter;
    /**
     * Set to the hosting activity in onViewCreated. mediaChangeListener casts it to Activity to
     * reach the UI thread.
     */
    public Context context;
    /**
     * Folder entries from the last loadFolders call, in ascending path order because they are
     * copied out of a TreeMap.
     */
    public List<FolderInfo> folderInfos;
    /**
     * Created at construction with no looper argument, so posted work runs on the looper of the
     * constructing thread. Scan updates, the deferred first load and the refresh spinner reset all
     * go through it.
     */
    public Handler handler = new Handler();
    public ListView folderListView;
    /**
     * Set by setEmbedded. When true, onResume skips its reload.
     */
    public boolean hidden;
    /**
     * Storage directory taken from appContext. loadFolders always lists it and creates it on disk
     * if needed.
     */
    public String storageDirectory;
    public com.minelix.ams501.util.AlbumComparator folderComparator;
    /**
     * The paste dialog. Several paths create it, and every dismissal nulls it so the next show
     * builds a fresh instance.
     */
    public TrackEditDialogFragment moveDialog;
    /**
     * External storage root, used as the paste target when tree-file mode is off.
     */
    public String externalStoragePath;
    /**
     * The edit dialog opened from a folder row. editClickListener dismisses it before it acts on
     * the pressed button.
     */
    public TrackEditDialogFragment copyDialog;

    public PullToRefreshListView pullToRefreshList;


    /**
     * Null until a file operation reports progress. fileProgressListener creates it on the first
     * callback and nulls it when the operation ends, and the progress receiver nulls it while it
     * is paused.
     */
    public Progress_dialog_fragment progressDialog = null;


    /**
     * Title for the progress dialog and the notification, set to the copying or moving string
     * before an operation starts.
     */
    public String progressTitle;
    /**
     * Only the start callback does anything: each download start reloads the folder list so the
     * new file can show up.
     */
    public DownloadSongListener mediaChangeListener = new DownloadSongListener()
    {

        @Override
        public void onDownloadStart(DownloadSongInfo info) {
            ((Activity)context).runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    AppLog.debug("PhoneFolderList","outSide Media Change,So update FOLDER");
                    // The runnable may run after the view is destroyed, and the reload is skipped
                    // in that case.
                    if (isViewDestroyed())
                    {
                        return;
                    }
                    reloadFolders();
                }
            });
        }

        @Override
        public void onDownloadPaused(DownloadSongInfo info) {
            
        }

        @Override
        public void onDownloadResumed(DownloadSongInfo info) {
            
        }

        @Override
        public void onDownloadFinished(DownloadSongInfo info) {
            
        }

        @Override
        public void onDownloadError(DownloadSongInfo info) {
            
        }
        
    };
    
    //folder item click
    public PhoneFolderListAdapter.ActionListener folderClickListener =
            new PhoneFolderListAdapter.ActionListener() {
                // Play-all on a folder row has no action here.
                @Override
                public void onPlayAllClick(final int position) {
                    // Do nothing
                }
                
                @Override
                public void onEditClick(final int position) {
                    // Rows with no songs, such as the storage directory entry added with a zero
                    // count, open no edit dialog.
                    if (folderItems.get(position).songCount == 0) {
                        return;
                    }
                    // Any edit dialog still showing is closed first so only one exists at a time.
                    if (copyDialog != null) {
                        copyDialog.dismissAllowingStateLoss();
                        copyDialog = null;
                    }
                    // The edit dialog opens only in mode 100. In other modes, such as 103 while an
                    // operation runs, the click is ignored.
                    if (MainApplication.getAppMode() == 100) {
                        copyDialog = new TrackEditDialogFragment();
                        ArrayList<FileItem> list = new ArrayList<FileItem>();
                        // The folder becomes the single entry of the shared track list with type
                        // 2. The paste and delete handlers test type 2 to branch for folders.
                        list.add(new FileItem(2, folderItems.get(position).path, folderItems.get(position).name));
                        MainApplication.setTrackList(list);
                        // Mode code 104 makes the paste handler append a folder name to the target
                        // path. It also lets the paste dialog reappear through showMoveDialog,
                        // onVisible and the edit-dialog receiver.
                        MainApplication.setAppModeCode(104);
                        copyDialog.setButtonsLocked(false);
                        copyDialog.setMode(TrackEditDialogFragment.MODE_EDIT);
                        copyDialog.setClickListener(editClickListener);
                        copyDialog.setNextPlayVisible(false);
                        // Delete and move are offered only when appContext reports the folder path
                        // writable. Copy stays available either way.
                        copyDialog.setDeleteVisible(appContext.isFileWriteable(folderItems.get(position).path));
                        copyDialog.setMoveVisible(appContext.isFileWriteable(folderItems.get(position).path));
                        copyDialog.showDialog(getFragmentManager());
                    }
                }
            };
            /**
             * Called by the scan manager after it updates. The reload is posted to handler and
             * skipped if the view has gone by then.
             */
            public MusicScanManager.ScanUpdateListener scanListener = new MusicScanManager.ScanUpdateListener() {
                
                @Override
                public void onUpdate() {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(isViewDestroyed())
                            {
                                return;
                            }
                            AppLog.debug("PhoneFolderList","update PhoneFolderList now");
                            loadFolders();
                            updateFolderListUi(folderInfos);
                        }
                    });
                }
            };
            /**
             * One instance is shared by every copy and move, so the last-seen fields below carry
             * over from one operation to the next. Progress goes to the dialog while it is in the
             * foreground and to FileProgressNotifier while it is paused. A percent of 100 or -1
             * ends the display.
             */
            public FileOperationProgressListener fileProgressListener = new FileOperationProgressListener() {

                // Last name and sizes, kept so the dismiss listener can post a notification with
                // the latest state.
                private String lastName;

                // Percent last handled. Together with lastSpeed, it decides whether a callback
                // does any work.
                int lastPercent = 0;

                long lastDownloaded = 0;

                long lastTotal = 0;

                double lastSpeed = 0;

                // True while this listener has a notification showing, so that notification can be
                // cancelled once the dialog takes over again.
                boolean notifying = false;

                // Counts paused callbacks since the last notification, used to throttle speed-only
                // updates.
                int skipCount = 0;
        
                @Override
                public void onProgress(final int percent, long downloadedSize,
                        long totalSize, final String name, String fromPath,
                        String toPath, double speed) {
                    // Stored on every call, before any filtering, so the dismiss listener always
                    // sees the latest values.
                    lastName = name;
                    lastDownloaded = downloadedSize;
                    lastTotal = totalSize;
                    // The first callback of an operation builds and shows the dialog and starts
                    // its bar at 0 of totalSize.
                    if(progressDialog == null)
                    {
                        progressDialog = new Progress_dialog_fragment();
                        progressDialog.setTitle(progressTitle);
                        progressDialog.setContentTo(context.getString(R.string.to_str)+toPath);
                        progressDialog.setContentFrom(context.getString(R.string.from_str)+ fromPath);
                        progressDialog.setContentTitle(context.getString(R.string.name)+ name);
                        progressDialog.updateSpeed(speed);
                        progressDialog.updateProgress(0,0,totalSize);
                        // Cancel first removes the dismiss listener so the background toast and
                        // notification don't fire. It then dismisses the dialog and cancels the
                        // running task.
                        progressDialog.setCancelListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                progressDialog.setDismissListener(null);
                                progressDialog.dismissAllowingStateLoss();
                                appContext.mFileOperation.cancelCurrentTask();
                                
                            }
                        });
                        
                        progressDialog.showDialog(getFragmentManager());
                        // Set after showDialog. Any dismissal other than cancel or completion
                        // means the work goes on in the background, so the user is told and a
                        // notification is posted with the last known values.
                        progressDialog.setDismissListener(new DialogDismissListener() {

							@Override
							public void onDismiss() {
								AppLog.debug("PhoneFolderList", "progress dialog is destoryed !!!lyx");
		
								showToast(appContext
										.getString(R.string.doinbackground));
		
								FileProgressNotifier.ProgressInfo info = FileProgressNotifier.getInstance().new ProgressInfo();
								info.setName(lastName);
								info.setFileName(progressTitle);
								info.setPercent(lastPercent);
								info.setCompleted(false);
								info.setDownloadedSize(lastDownloaded);
								info.setTotalSize(lastTotal);
								FileProgressNotifier.getInstance().updateNotification(info);
							}
						});	
                    }
                    // Only percents 0 to 99 update progress. Values of 100 and -1 go to the
                    // completion branch below.
                    if(percent>=0&&percent<100)
                    {
                        
                        // Callbacks that repeat both the last percent and the last speed are
                        // dropped.
                        if(lastPercent != percent||lastSpeed != speed)
                        {
                            // A paused dialog that is not cancelled sends updates to the
                            // notification instead of the dialog.
                            if (progressDialog.isPaused() && !progressDialog.isCancelled()) {
                                // while paused, speed-only changes are passed on at most every third call
                                if (lastPercent != percent
                                        || lastSpeed != speed && skipCount >= 3) {
                                    // Because && binds tighter than ||, a new percent always
                                    // passes, while a speed-only change needs skipCount of at
                                    // least 3. After a send skipCount ends at 1. Two skipped speed
                                    // changes raise it to 2 and then 3, so the third speed change
                                    // is sent.
                                    FileProgressNotifier.ProgressInfo info = FileProgressNotifier
                                            .getInstance().new ProgressInfo();
                                    info.setName(name);
                                    info.setPercent(percent);
                                    info.setCompleted(false);
                                    info.setFileName(progressTitle);
                                    info.setDownloadedSize(downloadedSize);
                                    info.setTotalSize(totalSize);
                                    info.setSpeed(speed);
                                    FileProgressNotifier.getInstance().updateNotification(
                                            info);
                                    skipCount = 0;
                                    notifying = true;
                                }
                                skipCount++;
                            }else {
                                // Back in the foreground, a notification this listener posted is
                                // removed and the dialog shows the current values.
                                if (notifying) {
                                    FileProgressNotifier.getInstance().cancel();
                                    notifying = false;
                                }
                                progressDialog.setContentTitle(context.getString(R.string.name)+ name);
                                progressDialog.setContentTo(context.getString(R.string.to_str)+ toPath);
                                progressDialog.updateSpeed(speed);
                                progressDialog.updateProgress(percent, downloadedSize, totalSize);
                            }
                            // Updated even on skipped calls, so the next comparison is made
                            // against this call's values.
                            lastPercent = percent;
                            lastSpeed = speed;
                        }

                    }
                    // Either value ends the operation's display, and the dialog is torn down for
                    // both.
                    if(percent == 100||percent == -1)
                    {
                        // A paused dialog means a notification may be showing, so it is removed.
                        if(progressDialog.isPaused()) {
                            FileProgressNotifier.getInstance().cancel();
                        }
                        // The listener is cleared so this dismissal doesn't post the background
                        // notification.
                        progressDialog.setDismissListener(null);
                        
                        // Dismissal is only attempted while the dialog is attached to a fragment
                        // manager.
                        if (progressDialog.getFragmentManager() != null) {
                            progressDialog.dismissAllowingStateLoss(); 
                        }
                        // Nulled so the next operation's first callback builds a new dialog.
                        progressDialog = null;
                    }
                }
            };

            /**
             * Handles the edit dialog's buttons. Copy and move open the paste dialog and set the
             * mode, while delete asks for confirmation and deletes right away.
             */
            public View.OnClickListener editClickListener  = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    int id = v.getId();

                    // The edit dialog is closed for every button, including ids that neither
                    // switch handles.
                    if (copyDialog != null) {
                        copyDialog.dismissAllowingStateLoss();
                        copyDialog = null;
                    }
                    
                    switch (id) {
                        case R.id.copy_btn:
                        case R.id.move_btn:
                        {
                            // Copy and move share the paste dialog. The mode set after this switch
                            // tells pasteClickListener which operation to run.
                            moveDialog = new TrackEditDialogFragment();
                            moveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                            moveDialog.setClickListener(pasteClickListener);
                            moveDialog.showDialog(getFragmentManager());
                            break;
                        }
                        
                        case R.id.delete_btn:
                        {
                            // A frameless, untitled dialog with an inflated warning layout.
                            // Touches outside it don't close it.
                            final Dialog dialog = new Dialog(context, R.style.NoFrameDialog);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_delete_warning, null);
                            dialog.setContentView(layout);
                            
                            TextView contentText = (TextView) layout.findViewById(R.id.content_text);
                            // The first track list entry is the folder that onEditClick stored.
                            FileItem fileItem = MainApplication.getTrackList().get(0);
                            // A type 2 entry names itself in the warning as the folder label plus
                            // its quoted title. Any other type formats the warning with an empty
                            // string.
                            contentText.setText(fileItem.type == 2 ? String.format(appContext.getString(R.string.deleteFileWarningStr), appContext.getString(R.string.folder_str) + "\"" + fileItem.title + "\""):String.format(appContext.getString(R.string.deleteFileWarningStr), ""));
                            
                            ((Button) layout.findViewById(R.id.dialog_warning_confirm_btn)).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    FileOperationManager operation = appContext.mFileOperation;
                                    // Read again at confirm time, so the entry deleted is whatever
                                    // the track list holds at that moment.
                                    final FileItem fileItem = MainApplication.getTrackList().get(0);
                                    if (operation != null && fileItem != null) {
                                        final ArrayList<FileItem> list = new ArrayList<FileItem>();
                                        list.add(fileItem);

                                        // The delete gets its own one-item list, and the callbacks
                                        // read the entry's type from it.
                                        operation.deleteFiles(list, new FileOperationCallback<String>() {

                                            @Override
                                            public void onCancelled(Object extra) {
                                                AppLog.debug("PhoneFolderList","Operation is canlced");
                                            }

                                            @SuppressWarnings("unchecked")
                                            @Override
                                            public void onError(int errorCode,
                                                    String msg, Object extra) {
                                                showToast(appContext.getString(R.string.delete_failed_str)+"\n"+ (msg == null?"":msg));
                                                // After a failed folder delete, the paths passed
                                                // back in extra are rescanned without an update
                                                // listener.
                                                if(extra != null&&list.get(0).type == 2)
                                                {
                                                    appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>)extra , null,null);
                                                }
                                            }

                                            @SuppressWarnings("unchecked")
                                            @Override
                                            public void onSuccess(String msg, Object resultCallBack) {
                                                showToast(context.getString(R.string.delete_success_str));
                                                // The returned paths are rescanned with
                                                // scanListener, whose onUpdate reloads this list.
                                                if(resultCallBack != null)
                                                {
                                                    appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>)resultCallBack , scanListener,new MusicScanManager.ScanListener() {
                                                        
                                                        @Override
                                                        public void onError(int retCode, String msg) {
                                                            AppLog.debug("PhoneFolderList","updatePhoneMediaGallery failed"+retCode+" "+(msg == null ? "":msg));
                                                        }
                                                        
                                                        @Override
                                                        public void onFinish() {
                                                            AppLog.debug("PhoneFolderList","updatePhoneMediaGallery suceess!");
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    // The confirm dialog closes whether or not a delete was
                                    // started.
                                    dialog.dismiss();
                                }
                            });
                            
                            ((Button) layout.findViewById(R.id.dialog_warning_cancle_btn)).setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            break;
                        }              
                    }
                    // Only copy and move change the mode. Delete and any other id return here and
                    // leave the mode unchanged.
                    int appMode;
                    switch (id) {
                        case R.id.copy_btn: {
                            // Modes 101 and 102 are the states that pasteClickListener,
                            // showMoveDialog, onVisible and trackEditReceiver check for a pending
                            // paste.
                            appMode = 101;
                            break;
                        }
                        case R.id.move_btn: {
                            appMode = 102;
                            break;
                        }                       
                        default:
                            return ;
                    }
                    MainApplication.setAppMode(appMode);   
                }
            };
            /**
             * Runs the pending copy or move when paste is pressed. Any other button cancels the
             * pending action by setting mode 100.
             */
            public View.OnClickListener pasteClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (moveDialog != null) {
                        moveDialog.dismissAllowingStateLoss();
                        moveDialog = null;
                    }
                    // The paste dialog is already gone at this point, whichever button was
                    // pressed.
                    if (id != R.id.paste_btn) {
                        MainApplication.setAppMode(100);
                        return;
                    }
                    
                    FileOperationManager operation = appContext.mFileOperation;
                    // The list is captured here and read again inside the callbacks, which run
                    // after the operation reports back.
                    final ArrayList<FileItem> list = MainApplication.getTrackList();
                    // With no file operation manager the paste dialog is closed, but the mode
                    // stays at 101 or 102.
                    if(operation == null)
                    {
                        return;
                    }
                    // Mode 101 comes from the copy button and 102 from move. Any other mode
                    // reaches the final else and does nothing.
                    if (MainApplication.getAppMode() == 101) {
                    	progressTitle = getActivity().getString(R.string.copying_str);
                       
                        // A type 2 entry is not copied on this path: the mode is reset to 100 and
                        // the copy-success toast is shown.
                        if (list.get(0).type == 2) {
                        	MainApplication.setAppMode(100);
                            showToast(getActivity().getString(R.string.copy_file_success));
                            return;
                        }
                        // Mode 103 marks an operation in progress, and onEditClick ignores new
                        // edits until a callback resets the mode to 100.
                        MainApplication.setAppMode(103);
                        // In tree-file mode the target is the receive directory. Otherwise it is
                        // the external storage root; under mode code 104 a slash is added,
                        // followed by StringUtils.getFileName of the first item's getParentPath.
                        String targetDirectoryPath = externalStoragePath;
                        if (appContext.mShowTreeFile) {
                            targetDirectoryPath = appContext.getFileReceiveDirectory();
                        } else {
                            if(MainApplication.getAppModeCode() == 104)
                            {
                                targetDirectoryPath = targetDirectoryPath + "/"+ StringUtils.getFileName(StringUtils.getParentPath(list.get(0).path));
                            }
                        }
                        // When copyFiles returns true the method returns, and the mode stays 103
                        // until a callback resets it. A false result falls through to the reset to
                        // 100 at the end.
                        if(operation.copyFiles(list, targetDirectoryPath, fileProgressListener, new FileOperationCallback<String>() {
                            
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onSuccess(String msg, Object resultCallBack) {
                                showToast(appContext.getString(R.string.copy_file_success));    
                                MainApplication.setAppMode(100);
                                // The copied paths are logged and rescanned, so scanListener
                                // reloads the folder list when the scan updates.
                                if(resultCallBack != null)
                                {
                                    ArrayList<String> copyedPaths = (ArrayList<String>) resultCallBack;
                                    for(Object path: copyedPaths)
                                    {
                                        AppLog.debug("PhoneFolderList","update path = "+(String)path);
                                    }
                                    appContext.mMusicScanManager.scanFilesAndRefresh(copyedPaths, scanListener, new MusicScanManager.ScanListener() {
                                        
                                        @Override
                                        public void onError(int retCode, String msg) {
                                            AppLog.debug("PhoneFolderList","copyfile update phone gallery failed ."+ (msg == null ? "":msg));
                                        }
                                        
                                        @Override
                                        public void onFinish() {
                                            AppLog.debug("PhoneFolderList","copyfile sucess,then update phoneMediaGallery success");
                                        }
                                    });
                                }
                            }
                            
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onError(int errorCode, String msg, Object resultCallBack) {
                                // The mode is reset before the view check, so a failure never
                                // leaves the mode at 103.
                                MainApplication.setAppMode(100);
                                
                                if (isViewDestroyed()) {
                                    return;
                                }
                                showToast(appContext.getString(R.string.copy_file_failed)+"\n"+(msg == null? "":msg));
                                
                                if(resultCallBack != null)
                                {
                                    // Only folder copies rescan their paths on failure.
                                    if(list.get(0).type == 2)
                                    {
                                        appContext.mMusicScanManager.scanFilesAndRefresh((ArrayList<String>)resultCallBack, scanListener, null);
                                    }
                                }
                               AppLog.debug("PhoneFolderList","文件复制失败！！msg = "+msg);
                            }
                            
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onCancelled(Object extra) {
                                AppLog.debug("PhoneFolderList","Operation is canlced");
                                 MainApplication.setAppMode(100);
                                 showToast(appContext.getString(R.string.cancle_success));
                                 // A cancelled copy rescans any paths it passed back, when there
                                 // is at least one.
                                 ArrayList<String> paths = (ArrayList<String>) extra;
                                if(paths!= null&&paths.size()>0)
                                {
                                    appContext.mMusicScanManager.scanFilesAndRefresh(paths, scanListener, null);
                                }
                            }
                        }))
                        {
                            return;
                        }
                    } else if (MainApplication.getAppMode() == 102) {
                        // As with copy, a type 2 entry only gets the success toast and a reset to
                        // mode 100.
                        if (list.get(0).type == 2) {
                            showToast(appContext.getString(R.string.move_file_success));
                            MainApplication.setAppMode(100);
                            return;
                        }
                        MainApplication.setAppMode(103);
                        progressTitle = getActivity().getString(R.string.moving_str);
                        String targetDirectoryPath = externalStoragePath;
                        if (appContext.mShowTreeFile) {
                            targetDirectoryPath = appContext.getFileReceiveDirectory();
                        } else {
                            if(MainApplication.getAppModeCode() == 104)
                            {
                                targetDirectoryPath = targetDirectoryPath + "/"+ StringUtils.getFileName(StringUtils.getParentPath(list.get(0).path));
                            }
                        }
                        if(operation.moveFiles(list, targetDirectoryPath, fileProgressListener, new FileOperationCallback<String>() { 
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onSuccess(String msg, Object resultCallBack) {
                                showToast(appContext.getString(R.string.move_file_success));
                                MainApplication.setAppMode(100);
                                if(resultCallBack != null)
                                {
                                    // For types 0 and 1 the last returned path is split off. One
                                    // leading "//" or "/" is stripped and the result goes to
                                    // submitSongUrls, while the other paths are rescanned. For
                                    // ["/a/s.mp3", "/b/s.mp3"], "b/s.mp3" is submitted and
                                    // ["/a/s.mp3"] is rescanned.
                                    ArrayList<String> paths = (ArrayList<String>) resultCallBack;
                                    if(paths!= null&&paths.size()>0)
                                    {
                                        if(list.get(0).type == 0||list.get(0).type == 1)
                                        {
                                            ArrayList<String> removePaths = new ArrayList<String>();
                                            String targetPath = paths.get(paths.size()-1);
                                            paths.remove(paths.size()-1);
                                            // "//" is tested first because it also starts with
                                            // "/". With the order swapped, "//b" would become "/b"
                                            // instead of "b".
                                            if(targetPath.startsWith("//"))
                                            {
                                                targetPath = targetPath.replaceFirst("//", "");
                                            }else if(targetPath.startsWith("/"))
                                            {
                                                targetPath = targetPath.replaceFirst("/", "");
                                            }
                                            removePaths.add(targetPath);
                                            appContext.mMusicScanManager.submitSongUrls(removePaths, null);
                                        }
                                        appContext.mMusicScanManager.scanFilesAndRefresh(paths, scanListener, new MusicScanManager.ScanListener() {
                                            @Override
                                            public void onError(int retCode, String msg) {
                                                AppLog.debug("PhoneFolderList","updatephoneMeia faild."+ (msg == null ? "":msg));
                                            }
                                            
                                            @Override
                                            public void onFinish() {
                                                AppLog.debug("PhoneFolderList","updatePhoneMediaGallery success!!");
                                            }
                                        });                                        
                                    }
                                }
                                
                            }
                            
                            
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onError(int errorCode, String msg, Object resultCallBack) {
                                MainApplication.setAppMode(100);
                                showToast(appContext.getString(R.string.move_file_failed)+"\n"+(msg == null?"":msg));
                                
                                // Types 0 and 1 split off the last path as on success. Only type 2
                                // rescans the paths here.
                                ArrayList<String> paths = (ArrayList<String>) resultCallBack;
                                if(paths!= null&&paths.size()>0)
                                {
                                    if(list.get(0).type == 0||list.get(0).type == 1)
                                    {
                                        ArrayList<String> removePaths = new ArrayList<String>();
                                        String targetPath = paths.get(paths.size()-1);
                                        paths.remove(paths.size()-1);
                                        if(targetPath.startsWith("//"))
                                        {
                                            targetPath = targetPath.replaceFirst("//", "");
                                        }else if(targetPath.startsWith("/"))
                                        {
                                            targetPath = targetPath.replaceFirst("/", "");
                                        }
                                        removePaths.add(targetPath);
                                        appContext.mMusicScanManager.submitSongUrls(removePaths, null);
                                    }
                                    if(list.get(0).type == 2)
                                    {
                                        appContext.mMusicScanManager.scanFilesAndRefresh(paths, scanListener, null);
                                    }

                                }
                                AppLog.debug("PhoneFolderList","movefile Failed ,error = "+msg);
                                
                            }
                            
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onCancelled(Object extra) {
                                AppLog.debug("PhoneFolderList","operation is canlced");
                                MainApplication.setAppMode(100);
                                showToast(getActivity().getString(R.string.cancle_success));

                                // A cancelled move splits off the last path for types 0 and 1,
                                // then rescans the remaining paths for every type.
                                ArrayList<String> paths = (ArrayList<String>) extra;
                                if(paths!= null&&paths.size()>0)
                                {        
                                    if(list.get(0).type == 0||list.get(0).type == 1)
                                    {
                                        ArrayList<String> removePaths = new ArrayList<String>();
                                        String targetPath = paths.get(paths.size()-1);
                                        paths.remove(paths.size()-1);
                                        if(targetPath.startsWith("//"))
                                        {
                                            targetPath = targetPath.replaceFirst("//", "");
                                        }else if(targetPath.startsWith("/"))
                                        {
                                            targetPath = targetPath.replaceFirst("/", "");
                                        }
                                        removePaths.add(targetPath);
                                        appContext.mMusicScanManager.submitSongUrls(removePaths, null);
                                    }
                                    appContext.mMusicScanManager.scanFilesAndRefresh(paths, scanListener, null);
                                }
                            }
                        }))
                        {
                            return;
                        }
                    } else {
                        return;
                    }
                    // Reached only when copyFiles or moveFiles returns false, so the mode leaves
                    // 103.
                    MainApplication.setAppMode(100);
                }
            };
            /**
             * On the file-progress action, a paused dialog is dropped so the next progress
             * callback builds a new one, and the progress notification is cancelled.
             */
            public BroadcastReceiver fileProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.minelix.ams501phone.ACTION_FILE_PROGRESS"
                            .compareTo(action) == 0) {
                        if(progressDialog!=null&&progressDialog.isPaused())
                        {
                            progressDialog = null;
                        }
                        FileProgressNotifier.getInstance().cancel();
                    }
                }
            };
            /**
             * Local broadcast from the edit dialog. A true show state re-shows the paste dialog
             * while a copy or move is pending under mode code 104 or 106; false dismisses it.
             */
            public BroadcastReceiver trackEditReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if("track_edit_dialog_receive".compareTo(action) == 0)
                    {
                        AppLog.debug("PhoneFolderList","receive TrackEditDialogFragment action");
                        boolean isShow = intent.getBooleanExtra("track_edit_dialog_show_state", false);
                        if(isShow)
                        {
                            // The same pending-paste condition as in showMoveDialog and onVisible.
                            if((MainApplication.getAppModeCode() == 104||
                                    MainApplication.getAppModeCode() == 106)
                                    &&(MainApplication.getAppMode() == 101||
                                    MainApplication.getAppMode() == 102))
                            {
                                moveDialog = new TrackEditDialogFragment();
                                moveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                                moveDialog.setClickListener(pasteClickListener);
                                moveDialog.showDialog(getFragmentManager());
                            }
                            
                        }else 
                        {
                            if(!isShow && moveDialog != null)
                            {
                                moveDialog.dismissAllowingStateLoss();
                                moveDialog = null;
                            }
                        }
                    }
                }
            };

            /**
             * Closes the paste dialog if it exists and forgets it.
             */
            public void dismissMoveDialog() {
                DialogFragment dialog = this.moveDialog;
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                    moveDialog = null;
                }
            }

            /**
             * Shows the paste dialog only while mode 101 or 102 is set under mode code 104 or 106.
             */
            public void showMoveDialog() {
                if((MainApplication.getAppModeCode() == 104||
                           MainApplication.getAppModeCode() == 106)
                        &&(MainApplication.getAppMode() == 101||MainApplication.getAppMode() == 102))
                {
                    moveDialog = new TrackEditDialogFragment();
                    moveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
                    moveDialog.setClickListener(pasteClickListener);
                    moveDialog.showDialog(getFragmentManager());
                }
            }

            /**
             * Rebuilds folderInfos and then the rows, so the list reflects the media state at the
             * time of the call.
             */
            public void reloadFolders() {
                loadFolders();
                updateFolderListUi(folderInfos);
            }

            //getFolders
    public void loadFolders() {
        // Fills one TreeMap keyed by folder path in three passes: MediaStore rows, files found by
        // scanStorageFolders, and unindexed files. Each pass adds to the same counts, and entries
        // come out in path order. With no activity or no media read permission it returns before
        // clearing, so folderInfos keeps its old contents.
        if (getActivity() == null) {
        	AppLog.debug("PhoneFolderList","getActivity()  == null");
            return;
        }
       
        if (!appContext.mHasPermissionReadMedia) {
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        StringBuilder selection = new StringBuilder();
        // Rows with an empty title are excluded from the query.
        selection.append(AudioColumns.TITLE + " != ''");
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        
        // Cleared before rebuilding. This is the same list object that updateFolderListUi reads
        // afterwards.
        folderInfos.clear();
        TreeMap<String, FolderInfo> folderMap = new TreeMap<String, FolderInfo>();
        AppLog.debug("PhoneFolderList","mGoldHornFolder = "+storageDirectory);
        List<String> mUnindexedMusicFilePaths = new ArrayList<String>();
        
        //scan media and unsupport files.
        Cursor cur = cr.query(media, null, selection.toString(), null, null);
        ArrayList<String> dirStringList = new ArrayList<String>();
        ArrayList<String> dirs = new ArrayList<String>();
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    // The row's DATA path is reduced with StringUtils.getParentPath, and that
                    // result is the folder key.
                    String dataPath = cur
                            .getString(cur
                                    .getColumnIndexOrThrow(
                                            AudioColumns.DATA));
                    dataPath = StringUtils.getParentPath(dataPath);
                    
                    File mediaItem = new File(dataPath);
                    // A folder that no longer exists is not counted. It is queued for
                    // refreshMediaStore once per row, and its parent once overall through dirs.
                    // Three rows under one missing folder queue the folder three times and its
                    // parent once.
                    if(!mediaItem.exists())
                    {
                        dirStringList.add(dataPath);
                        String parentDir = mediaItem.getParent();
                        boolean isExistInDirs = false;
                        for(String dir: dirs)
                        {
                            if(dir.equals(parentDir))
                            {
                                isExistInDirs = true;
                                break;
                            }
                        }
                        if(!isExistInDirs)
                        {
                            dirStringList.add(parentDir);
                            dirs.add(parentDir);
                        }
                        continue;
                    }
                    if (dataPath != null) {
                        // The first row in a folder creates its entry with count 1, and each later
                        // row adds one. Two rows in the same existing folder give it count 2.
                        if (folderMap.containsKey(dataPath)) {
                            folderMap.get(dataPath).songCount++;
                        } else {
                            FolderInfo info = new FolderInfo(dataPath, 1);
                            folderMap.put(dataPath, info);
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        scanStorageFolders(folderMap);
        // Unindexed files come from the scan manager and are counted by their parent path, like
        // MediaStore rows.
        for(String path: appContext.mMusicScanManager.findUnindexedFiles())
        {
            mUnindexedMusicFilePaths.add(path);
        }
        for(String path: mUnindexedMusicFilePaths)
        {
            String dataPath = StringUtils.getParentPath(path);
            if (dataPath != null) {
                if (folderMap.containsKey(dataPath)) {
                    folderMap.get(dataPath).songCount++;
                } else {
                    FolderInfo info = new FolderInfo(dataPath, 1);
                    folderMap.put(dataPath, info);
                }
            }
        }
        
        // The storage directory is always listed, with count 0 when nothing was found there, and
        // it is created on disk if missing.
        if(!folderMap.containsKey(storageDirectory))
        {
            FolderInfo info = new FolderInfo(storageDirectory, 0);//songCount zero: the edit action is skipped for this folder.
            folderMap.put(storageDirectory, info);

            File fs = new File(storageDirectory);
            if(!fs.exists())
            {
                fs.mkdirs();
            }
        }

        Iterator<Map.Entry<String, FolderInfo>> entries = folderMap
                .entrySet().iterator();

        // Values are copied in key order, which is what makes folderInfos sorted by path.
        while (entries.hasNext()) {
            Map.Entry<String, FolderInfo> entry = entries.next();
            folderInfos.add(entry.getValue());
        }
        // Missing folders collected from the query go to the media store refresh after the list is
        // built.
        if(dirStringList.size()>0)
        {
            appContext.mMusicScanManager.refreshMediaStore(dirStringList);
        }
    }
    
    /**
     * Counts go into the same map as the MediaStore pass, keyed by the path string built during
     * the walk.
     */
    public void scanStorageFolders(TreeMap<String, FolderInfo> folderMap) {
        // the storage directory is only scanned directly above API level 29
        if (Build.VERSION.SDK_INT<= 29)
            return;
        scanFolderTree(appContext.getStorageDirectory(), folderMap);
    }

    /**
     * Recurses into every subdirectory and counts files whose names pass
     * MediaFileTypes.hasDirectPlayExtension under the directory string built here as parent + "/"
     * + name. A folder enters the map only with at least one such file. listFiles returns null for
     * a path that isn't a readable directory, which ends that branch.
     */
    public void scanFolderTree(String directory, TreeMap<String, FolderInfo> folderMap) {
        File directoryFile = new File(directory);
        File[] childFiles = directoryFile.listFiles();
        if (childFiles == null)
            return;
        for (File childFile : childFiles) {
            boolean isDir = childFile.isDirectory();
            String dirName = childFile.getName();
            if (isDir) {
                scanFolderTree(directory + "/" + dirName, folderMap);
            } else {
                if (MediaFileTypes.hasDirectPlayExtension(dirName)) {
                    if (folderMap.containsKey(directory)) {
                        folderMap.get(directory).songCount++;
                    } else {
                        FolderInfo info = new FolderInfo(directory, 1);
                        folderMap.put(directory, info);
                    }
                }
            }
        }

    }    
    
    /**
     * Rebuilds the rows from the given entries, sorts them with folderComparator, and appends one
     * last item built from the row count. The first call creates and attaches the adapter; later
     * calls hand it the refilled list.
     */
    public final void updateFolderListUi(List<FolderInfo> folderInfos) {  	
    	AppLog.debug("PhoneFolderList","updateFolderListUi");
        folderItems.clear();
        for (FolderInfo info : folderInfos) {
            AppLog.debug("PhoneFolderList","info.path = "+ info.path +" info.subfolder = "+info.songCount);
            folderItems.add(new PhoneFolderItem(StringUtils.getFileName(info.path), R.drawable.icon_list_folder,info.songCount, info.path));
        }
        // The extra item is added after sorting so it stays at the end, and only when there is at
        // least one folder row.
        if (!folderItems.isEmpty()) {
            Collections.sort(folderItems, folderComparator);
            folderItems.add(new PhoneFolderItem(folderItems.size()));
        }
        // folderAdapter is null on the first load and after onDestroyView, which is also the
        // condition onVisible uses to load.
        if (folderAdapter == null) {
            folderAdapter = new PhoneFolderListAdapter(getActivity(), folderItems);
            
            folderListView.setAdapter(folderAdapter);
            folderAdapter.setActionListener(folderClickListener);
        } else {
            folderAdapter.setItems(folderItems);
        }
    }
    
    @Override
    public String getFragmentName() {
        return "PhoneFolderListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_forderlist;
    }

    /**
     * Sets up state and listeners, then has initViews build the list. Every registration made here
     * is undone in onDestroyView.
     */
    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);
        // Reset so the next updateFolderListUi creates an adapter for the new list view.
        folderAdapter = null;
        context = getActivity();
        folderInfos = new ArrayList<FolderInfo>();
        storageDirectory = appContext.getStorageDirectory();
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        appContext.mMusicScanManager.addOnUpdateListener(scanListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501phone.ACTION_FILE_PROGRESS");
        // From API 34 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getContext().registerReceiver(fileProgressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(fileProgressReceiver, filter);
        }
        filter = new IntentFilter();
        filter.addAction("track_edit_dialog_receive");
        // The edit-dialog action is registered with appContext's local broadcast manager rather
        // than the context.
        appContext.mLocalBroadcastManager.registerReceiver(trackEditReceiver, filter);
        initViews(v);
    }

    /**
     * Hides the paste dialog when the fragment stops being visible. onVisible recreates it if the
     * paste is still pending.
     */
    @Override
    public void onInvisible() {
        super.onInvisible();
        DialogFragment dialog = this.moveDialog;
        if(dialog!= null)
        {
            dialog.dismissAllowingStateLoss();
            moveDialog = null;
        }
    }

    /**
     * Re-shows the paste dialog for a pending copy or move. It then loads the folders only when no
     * adapter exists yet, posting the load so it runs after the current message.
     */
    @Override
    public void onVisible() {
        AppLog.debug("PhoneFolderList",getFragmentName()+" onVisible ");
        if((MainApplication.getAppModeCode() == 104||
                MainApplication.getAppModeCode() == 106)
                &&(MainApplication.getAppMode() == 101||MainApplication.getAppMode() == 102))
        {
            moveDialog = new TrackEditDialogFragment();
            moveDialog.setMode(TrackEditDialogFragment.MODE_PASTE);
            moveDialog.setClickListener(pasteClickListener);
            moveDialog.showDialog(getFragmentManager());
        }       
        if (folderAdapter != null) {
            return;
        }
       
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadFolders();
            }
        });
    }

    /**
     * The value is stored in hidden, which onResume reads.
     */
    @Override
    public void setEmbedded(boolean embedded) {
        this.hidden = embedded;
    }

    /**
     * Per-folder tally built by loadFolders. songCount is incremented in place while the map is
     * filled.
     */
    public class FolderInfo {
        public String path;
        public int songCount;

        public FolderInfo(String path, int songCount) {
            this.path = path;
            this.songCount = songCount;
        }
    }

    /**
     * Undoes the registrations from onViewCreated and initViews, and detaches the adapter so the
     * next view loads afresh.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(fileProgressReceiver);
        appContext.mLocalBroadcastManager.unregisterReceiver(trackEditReceiver);
        appContext.mDownloadSongManager.removeListener(mediaChangeListener);
        appContext.mMusicScanManager.removeOnUpdateListener(scanListener);
        folderListView.setAdapter(null);
        folderAdapter = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        
    }

    /**
     * Reloads on every resume unless setEmbedded(true) was called.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            reloadFolders();
        }
    }

    /**
     * Creates the comparator and the row list before updateFolderListUi can run, registers the
     * download listener, and wires up the pull-to-refresh list.
     */
    public void initViews(View v) {
        folderComparator = new com.minelix.ams501.util.AlbumComparator();
        folderItems = new ArrayList<PhoneFolderItem>();
        TextView textDir = (TextView) v.findViewById(R.id.text_dir);
        appContext.mDownloadSongManager.addListener(this.mediaChangeListener);
        
        pullToRefreshList = (PullToRefreshListView) v.findViewById(R.id.list_folder);
        // A pull stamps the label with the current time, asks the scan manager to rescan each
        // CONTENT row's path, reloads right away, and closes the spinner after 700 ms.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // refresh time update
                String label = CommonUtils.getDateTimeString();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                
                //ScanSubmit.
                if (folderItems != null && folderItems.size() > 0) {
                    // The array is sized to all rows, and only CONTENT rows fill it from index 0,
                    // so any later slots stay null.
                    String[] paths = new String[folderItems.size()];

                    int i = 0;
                    for (PhoneFolderItem item : folderItems) {
                        if (item.type != ListItemType.CONTENT)
                            continue;
                        paths[i] = item.path;
                        i++;
                    }
                    // scanListener is passed so that a finished rescan triggers another reload
                    // through onUpdate.
                    appContext.mMusicScanManager.scanPaths(paths, null,scanListener);
                }
                reloadFolders();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pullToRefreshList.onRefreshComplete();
                    }

                }, 700);
            }
        });
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });
        // The inner ListView holds the item listeners, and updateFolderListUi sets the adapter on
        // it.
        folderListView = pullToRefreshList.getRefreshableView();

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The list's position runs one ahead of folderItems, so it is shifted back;
            	// position 1 opens folderItems.get(0).
            	position -= 1;
            	AppLog.debug("PhoneFolderList", "position = " + position);
                PhoneFolderItem folderItem = folderItems.get(position);
                PhoneTrackListFragment fragment = new PhoneTrackListFragment();
                fragment.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
                fragment.setFolderPath(folderItem.path);
                // The playlist name is the text after the last slash of the path, for example
                // "Rock" for "/x/Music/Rock".
                String name = folderItem.path.substring(folderItem.path.lastIndexOf("/") + 1,  folderItem.path.length());
                fragment.setPlaylistName(name);
                // Any paste dialog is closed before switching to the track list.
                if (moveDialog != null) {
                    moveDialog.dismissAllowingStateLoss();
                    moveDialog = null;
                }
                getMainController().pushFragment(fragment);
                
            }

        });
        
        folderListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Highlights the selected row in the adapter using the raw list position, without the
            // shift that item clicks apply.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                AppLog.debug("PhoneFolderList","list_alltracks onItemSelected = "+position);
                if(folderAdapter!= null)
                {
                    folderAdapter.setSelectedPosition(position);
                    folderAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });  
    }

}
