/*
 * Shows a device folder's subfolders and tracks as a checkable list and applies batch actions to
 * the checked rows: queue them for playback, hand them to a copy or move flow, or delete them
 * after a confirmation dialog. The items list and current path must be set through setItems and
 * setCurrentPath before the view is created, because onViewCreated hands that list to the adapter
 * and builds the display rows from it. loadTracks refills the same shared list from a directory
 * listing request and refreshes the adapter on the UI thread. An MPD database idle event schedules
 * that reload through the handler, and a USB insert or removal event closes the page when the list
 * is empty. Every change to the check state goes through updateActionState, updateSelectAll and
 * setButtonsEnabled, which keep the select-all label, allSelected and hasSelection in step with
 * the adapter.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;
import com.minelix.ams501.util.AlbumComparator;
import com.minelix.ams501.util.AppInitializer;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.tracklist.BatchEditListAdapter2;
import app.tracklist.PhoneListItem;
import app.transfer.FtpDirectoryTask;
import com.minelix.ams501.BackKeyHandler;
import com.minelix.library.util.ValueRunnable;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.ams501.util.MusicScanManager;
import com.minelix.ams501.util.PendingPlayRequest;
import com.minelix.ams501.util.PlaybackInfo;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.ams501.util.SwitchState;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.library.mpd.data.AllList;
import com.minelix.library.mpd.data.Directory;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.SongList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Depends on members inherited from BaseSupportFragment, such as appContext, paused,
 * getMainController, isViewDestroyed and showToast.
 */
public class DeviceBatchEditFragment extends BaseSupportFragment
{
    @Override
    public String getFragmentName()
    {
        return "DeviceBatchEditFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_batch_edit_folder;
    }

    @Override
    public void onViewCreated(View contentView)
    {
        super.onViewCreated(contentView);
        context = getActivity();
        // initViews must run first, because it looks up trackList and the action buttons that the
        // adapter setup and setButtonsEnabled use below.
        initViews(contentView);
        adapter = null;
        AppInitializer.init();
        // Created before buildDisplayList on the next lines, because outside tree mode that method
        // sorts the list with this comparator.
        selectionManager = new AlbumComparator();
        pendingPaths = new ArrayList<>();
        adapter = new BatchEditListAdapter2(getActivity(), items);
        trackList.setAdapter(adapter);
        adapter.setListener(adapterListener);
        adapter.setItems(buildDisplayList(items));
        // Both listeners are removed again in onDestroyView, so they only fire while this view
        // exists.
        appContext.mMpdIdleManager.addListener(mpdIdleListener);
        appContext.mBcsIdleManager.addListener(usbIdleListener);
    }

    public MpdIdleWatcher.MpdIdleListener mpdIdleListener = new MpdIdleWatcher.MpdIdleListener()
    {
        @Override
        public void onIdle(Idle stateInfo)
        {
            // Idle reports that arrive while the fragment is paused are dropped, not queued, so no
            // reload runs for them later.
            if(paused) {
                return;
            }
            boolean needReload = false;
            // Only the database subsystem triggers a reload. For example, an idle report of
            // [player, database] sets needReload, while a report of [player] alone does nothing.
            for(Idle.SUBSYSTEM s : stateInfo.mSubSystemList){
                if(s == Idle.SUBSYSTEM.database){
                    needReload = true;
                    break;
                }
            }
            if (needReload)
            {
                AppLog.debug(logTag, "idle changed");
                // Removing the callback before posting means several database events that arrive
                // before the reload runs still produce only one loadTracks call.
                handler.removeCallbacks(reloadRunnable);
                handler.post(reloadRunnable);
            }
        }
    };

    public DeviceIdleWatcher.IdleListener usbIdleListener = new DeviceIdleWatcher.IdleListener()
    {
        @Override
        public void onIdleInfo(DeviceIdleInfoList list)
        {
            for (DeviceIdleInfo info : list.mIdleList)
            {
                DeviceIdleInfo.TYPE type = info.type;
                // Only USB insert and USB pop events go on to the check below. Every other event
                // type is skipped by the continue.
                if (type == DeviceIdleInfo.TYPE.TYPE_UsbInsert)
                {
                    AppLog.debug(logTag, "find usb insert,exit now");
                }
                else if (type == DeviceIdleInfo.TYPE.TYPE_UsbPop)
                {
                    AppLog.debug(logTag, "find usb pop now,exit now");
                }
                else
                {
                    continue;
                }
                // No pop is posted once the view is gone, because context and the controller
                // belong to a page that has already been torn down.
                if (isViewDestroyed())
                {
                    continue;
                }
                // leave the page once the device storage changed and nothing is listed
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The emptiness check runs when the posted runnable executes on the UI
                        // thread, so it sees whatever a reload has put into items by then.
                        if (items.size() == 0)
                        {
                            getMainController().popFragment();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        appContext.mMpdIdleManager.removeListener(mpdIdleListener);
        appContext.mBcsIdleManager.removeListener(usbIdleListener);
        // Later callbacks check isViewDestroyed before they touch the adapter, since the adapter
        // is null from this point on.
        adapter = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the swappable action bar for the new configuration. bindViews then restores
        // the buttons' enabled state from hasSelection.
        bindViews(getView());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with addBackKeyHandler in onResume, so the back handler is only registered while
        // this page is resumed.
        getMainController().removeBackKeyHandler(backPressListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A resume while the fragment is not visible leaves the title bar, bottom bar and back
        // handler untouched.
        if (!isFragmentVisible())
        {
            return;
        }
        if (firstResume)
        {
            firstResume = false;
        }
        if (getTitleBarFragment() != null)
        {
            getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.batch_edit_title), 0);
            getTitleBarFragment().setBackVisible(true);
        }
        if (getBottomBarFragment() != null)
        {
            getBottomBarFragment().setBottomBarVisible(false);
        }
        getMainController().addBackKeyHandler(backPressListener);
    }

    public BackKeyHandler backPressListener = new BackKeyHandler(){
        @Override
        public boolean onBackPressed()
        {
            getMainController().popFragment();
            // Returning true marks the back press as consumed after the page has been popped.
            return true;
        }
    };
    public String logTag = "DeviceBatchEditFragment";
    public void initViews(View contentView)
    {
        replaceContainer = (ViewGroup)contentView.findViewById(R.id.parent_replace_1);

        // replaceContainer must be assigned before this call, because bindViews clears it and
        // inflates the action bar into it.
        bindViews(contentView);

        trackList = (ListView) contentView.findViewById(R.id.list_tracks);

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                AppLog.debug(logTag, "position = " + position);
                // The toggle has to happen before updateActionState, which reads the adapter's new
                // check state. The notify call then redraws the rows.
                adapter.toggleChecked(position);
                updateActionState();
                adapter.notifyDataSetChanged();
            }
        });

        trackList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                AppLog.debug(logTag, "list_alltracks onItemSelected = " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        selectAllBtn = (Button) contentView.findViewById(R.id.select_all_btn);
        selectAllBtn.setOnClickListener(selectAllClickListener);
        Button completeBtn = (Button) contentView.findViewById(R.id.select_complete_btn);
        completeBtn.setOnClickListener(completeClickListener);
    }
    /**
     * Rebuilds the action bar inside replaceContainer and re-fetches every action button and label
     * from the content view. The lookups come after addView, so ids that belong to the newly
     * inflated layout resolve to the new views.
     */
    public void bindViews(View contentView)
    {
        CommonUtils.isLandscape(getActivity());

        replaceContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CommonUtils.isLandscape(getActivity());
        int ID_layout = R.layout.batch_edit_folder_replace_1;
        View layout = inflater.inflate(ID_layout, replaceContainer, false);
        replaceContainer.addView(layout);

        copyBtn = (Button) contentView.findViewById(R.id.copy_btn);
        moveBtn = (Button) contentView.findViewById(R.id.move_btn);
        deleteBtn = (Button) contentView.findViewById(R.id.delete_btn);
        addToPlaylistBtn = (Button) contentView.findViewById(R.id.addToPlayList_btn);
        copyTv = (TextView) contentView.findViewById(R.id.copy_tv);
        deleteTv = (TextView) contentView.findViewById(R.id.delete_tv);
        moveTv = (TextView) contentView.findViewById(R.id.move_tv);
        deleteTv = (TextView) contentView.findViewById(R.id.delete_tv);
        addToPlaylistTv = (TextView) contentView.findViewById(R.id.addToPlayList_tv);

        copyBtn.setOnClickListener(actionClickListener);
        moveBtn.setOnClickListener(actionClickListener);
        deleteBtn.setOnClickListener(actionClickListener);
        addToPlaylistBtn.setOnClickListener(actionClickListener);

        // A fresh inflation starts with default button states, so the last state recorded in
        // hasSelection is applied again.
        setButtonsEnabled(hasSelection);
    }

    /**
     * loadTracks joins this value into every item path as "/" + currentPath + "/" + name.
     */
    public void setCurrentPath(String path)
    {
        this.currentPath = path;
    }

    public void onSelectionChanged(boolean isAddToQueueChecked)
    {
    }

    /**
     * The list is shared by reference. loadTracks clears and refills it, and buildDisplayList
     * sorts it in place outside tree mode.
     */
    public void setItems(List<PhoneListItem> items)
    {
        this.items = items;
    }

    /**
     * Holds the track paths that are about to be queued. addItemsToPlaylist clears it, and the
     * folder-expansion callback appends to it later.
     */
    public ArrayList<String> pendingPaths;
    public final void updateActionState()
    {
        // updateSelectAll disables every button unless all rows are checked, and the count check
        // below then enables them for a partial selection. With three rows and one checked:
        // isAllChecked is false, so the buttons are disabled; the count is 1, so they are enabled
        // again.
        updateSelectAll(adapter.isAllChecked());
        int count = adapter.countChecked();
        if (count > 0)
        {
            setButtonsEnabled(true);
        }
        else
        {
            AppLog.debug(logTag, "checkcount == 0 ,so change button state");
            setButtonsEnabled(false);
        }
    }

    /**
     * Keeps allSelected and the select-all button label in step. It also sets the buttons' enabled
     * state, which callers may override afterwards.
     */
    public final void updateSelectAll(boolean checkAll)
    {
        if (checkAll)
        {
            allSelected = true;
            selectAllBtn.setText(context.getString(R.string.diselect_all));
            setButtonsEnabled(true);
        }
        else
        {
            allSelected = false;
            selectAllBtn.setText(context.getString(R.string.choose_all));
            setButtonsEnabled(false);
        }
    }

    public Runnable reloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A reload posted before the view was destroyed is dropped rather than issuing a
            // listing request for a page that is gone.
            if (!isViewDestroyed())
            {
                loadTracks(currentPath);
            }
        }
    };

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    public Handler handler = new Handler();

    public View.OnClickListener selectAllClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AppLog.debug(logTag, "selectAllClkHandler was click");
            // The previous state is read before it is flipped. It decides both the adapter call
            // and the value passed to updateSelectAll.
            boolean isAllSelected = allSelected;
            if (isAllSelected)
            {
                adapter.clearSelection();
            }
            else
            {
                adapter.selectAll();
            }
            updateSelectAll(!isAllSelected);
            // The display list is rebuilt from items so the rows redraw with their new check
            // marks.
            adapter.setItems(buildDisplayList(items));
        }
    };

    public View.OnClickListener completeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getMainController().popFragment();
        }
    };

    public View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // This first switch performs the action. The second switch below records the copy or
            // move mode after it.
            switch (v.getId())
            {
                case R.id.addToPlayList_btn:
                    // The checked items are captured at the time of the click and carried inside
                    // the ValueRunnable, which PlaybackSwitchGuard runs after a 300 ms delay.
                    final ArrayList<FileItem> play = adapter.getCheckedItems();
                    PlaybackSwitchGuard playGuard = new PlaybackSwitchGuard(getActivity());
                    playGuard.setFragmentManager(getFragmentManager());
                    playGuard.runGuardedWithDelay(new ValueRunnable(play)
                    {
                        @Override
                        public void run()
                        {
                            ArrayList<FileItem> list = (ArrayList<FileItem>) this.value;
                            addItemsToPlaylist(list, true);
                        }
                    }, 300);
                    break;
                case R.id.copy_btn:
                case R.id.move_btn:
                    ArrayList<FileItem> finalFileEntities = adapter.getCheckedItems();
                    // The checked items are stored application-wide for the copy or move flow. The
                    // fragment then pops, and the second switch sets the mode.
                    MainApplication.setTrackList(finalFileEntities);
                    // Uses code 106 when the tree file view is active and 105 otherwise. For
                    // example, tapping Move in tree mode sets code 106 here and then mode 102 in
                    // the second switch.
                    MainApplication.setAppModeCode(appContext.mShowTreeFile ? 106 : 105);
                    getMainController().popFragment();
                    break;
                case R.id.delete_btn:
                    final Dialog dialog = new Dialog(context, R.style.NoFrameDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View deleteView = inflater.inflate(R.layout.dialog_delete_warning, null);
                    TextView contentText = (TextView) deleteView.findViewById(R.id.content_text);
                    // The dialog text is built from the items that are checked when the dialog
                    // opens.
                    contentText.setText(buildDeleteWarning());
                    dialog.setContentView(deleteView);
                    Button confirmBtn = (Button) deleteView.findViewById(R.id.dialog_warning_confirm_btn);
                    confirmBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            FileOperationManager op = appContext.mFileOperation;
                            // The checked items are read again when Confirm is pressed, not taken
                            // from the moment the dialog opened.
                            ArrayList<FileItem> fileEntityList = adapter.getCheckedItems();
                            // With no file operation manager or nothing checked, no delete starts,
                            // but the dialog is still dismissed below.
                            if (op != null && fileEntityList.size() > 0)
                            {
                                // The application mode is switched to 100 before the delete
                                // request is issued.
                                MainApplication.setAppMode(100);
                                op.deleteFiles(fileEntityList, new FileOperationCallback<String>()
                                {
                                    @Override
                                    public void onSuccess(String localPath, Object o)
                                    {
                                        showToast(appContext.getString(R.string.delete_success_str));
                                        if(GlobalConfig.useNewPlayFlow) {
                                            appContext.mPendingPlayManager.resetRootUrl();
                                        }
                                        // The callback's extra object is treated as a list of path
                                        // strings, and only its first entry is sent for
                                        // rescanning.
                                        ArrayList<String> list = (ArrayList<String>) o;
                                        if (list != null && list.size() > 0)
                                        {
                                            // rescan the first deleted path, without its leading slashes
                                            ArrayList<String> deletePaths = new ArrayList<String>();
                                            String tmpdir = list.get(0);
                                            // For example, "//usb/Music" becomes "usb/Music" and
                                            // "/Music" becomes "Music". The double-slash test has
                                            // to come first, or only one slash would be removed.
                                            if (tmpdir.startsWith("//"))
                                                tmpdir = tmpdir.replaceFirst("//", "");
                                            else if (tmpdir.startsWith("/"))
                                                tmpdir = tmpdir.replaceFirst("/", "");
                                            deletePaths.add(tmpdir);

                                            appContext.mMusicScanManager.submitSongUrls(deletePaths, new MusicScanManager.ScanListener()
                                            {
                                                @Override
                                                public void onError(int errorCode, String msg)
                                                {
                                                    AppLog.debug(logTag, "errorCode = " + errorCode + " msg = " + msg);
                                                }

                                                @Override
                                                public void onFinish()
                                                {
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg, Object o)
                                    {
                                        showToast(appContext.getString(R.string.delete_failed_str));
                                        AppLog.debug(logTag, "deletefile error: " + errorCode + " msg= " + msg);
                                        // The failure path rescans the first path in the same way
                                        // as the success path, so the library is refreshed in both
                                        // cases.
                                        ArrayList<String> list = (ArrayList<String>) o;
                                        if (list != null && list.size() > 0)
                                        {
                                            ArrayList<String> deletePaths = new ArrayList<String>();
                                            String tmpdir = list.get(0);
                                            if (tmpdir.startsWith("//"))
                                                tmpdir = tmpdir.replaceFirst("//", "");
                                            else if (tmpdir.startsWith("/"))
                                                tmpdir = tmpdir.replaceFirst("/", "");
                                            deletePaths.add(tmpdir);
                                            appContext.mMusicScanManager.submitSongUrls(deletePaths, new MusicScanManager.ScanListener()
                                            {
                                                @Override
                                                public void onError(int errorCode, String msg)
                                                {
                                                    AppLog.debug(logTag, "DeviceTrackFolder failed,errorCode = " + errorCode + "message = "
                                                            + (msg == null ? "" : msg));
                                                }

                                                @Override
                                                public void onFinish()
                                                {
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(Object o)
                                    {
                                        AppLog.debug(logTag, "Operation is cancled!!");
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    });
                    Button cancleBtn = (Button) deleteView.findViewById(R.id.dialog_warning_cancle_btn);
                    cancleBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
                    // With outside touches disabled, the dialog closes through the two buttons.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    break;
            }

            // This switch runs after the first one on every click. Only copy and move set a mode
            // here, after popFragment has already been requested.
            switch (v.getId())
            {
                case R.id.copy_btn:
                    MainApplication.setAppMode(101);
                    break;
                case R.id.move_btn:
                    MainApplication.setAppMode(102);
                    break;
            }

        }
    };

    /**
     * Splits the selection by type. Type 0 entries are tracks: their path, with one leading slash
     * removed, goes straight into pendingPaths. Every other type is treated as a folder and
     * expanded first. For example, selecting "/a.mp3" and the folder "/Rock" queues "a.mp3" now
     * and resolves "/Rock" through checkDirHasMusic. If that check reports failure, nothing is
     * queued and no toast is shown.
     */
    public void addItemsToPlaylist(final ArrayList<FileItem> selectedFileItems, final boolean playAfterAppend){
        pendingPaths.clear();
        ArrayList<String> folderpaths = new ArrayList<>();
        for (FileItem fileItem : selectedFileItems)
        {
            String path = fileItem.path;
            if (fileItem.type == 0)
            {
                if (path.startsWith("/"))
                    path = fileItem.path.substring(1, fileItem.path.length());
                pendingPaths.add(path);
            }
            else
                folderpaths.add(path);
        }
        if (folderpaths.size() > 0)
        {
            // folders are expanded into their files on the device before queueing
            appContext.checkDirHasMusic(folderpaths, new FtpDirectoryTask.ResultListener()
            {
                @Override
                public void onResult(boolean success, Object result)
                {
                    if (success)
                    {
                        ArrayList<String> directories = (ArrayList<String>) result;

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // The request uses numbered keys. For example, the result ["/Rock",
                        // "/Jazz"] gives URL_COUNT=2, URL0="Rock" and URL1="Jazz", each with its
                        // first slash removed.
                        params.put("URL_COUNT", directories.size());
                        int i = 0;
                        for (String directory : directories)
                        {
                            String key = "URL" + i;
                            if (directory.startsWith("/"))
                                directory = directory.replaceFirst("/", "");
                            params.put(key, directory);
                            i++;
                        }
                        MpdCommonRequest.listAll(params, new ResponseCallback<AllList>()
                        {
                            @Override
                            public void onError(int errorCode, String errorMessage)
                            {
                                AppLog.debug(logTag, "adddirecotry to playlist failed. errorCode = " + errorCode + " msg = " + errorMessage);
                            }

                            @Override
                            public void onSuccess(AllList list)
                            {
                                // The queue order is the directly selected tracks first, then the
                                // returned playlists, then the returned files.
                                if (list.playlists.size() > 0)
                                    pendingPaths.addAll(list.playlists);
                                if (list.files.size() > 0)
                                    pendingPaths.addAll(list.files);

                                queueSelected(pendingPaths, playAfterAppend);
                                showToast(appContext.getString(R.string.addto_playlist_success));
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // With no folders selected, the tracks are queued right away and no directory request
            // is made.
            queueSelected(pendingPaths, playAfterAppend);
            showToast(appContext.getString(R.string.addto_playlist_success));
        }
    }

    /**
     * Builds a single PendingPlayRequest that starts at offset 0 and lists one PlaybackInfo per
     * path. A SwitchState is attached only when playback was asked for, and the request is handed
     * to the pending play manager.
     */
    public final void queueSelected(final ArrayList<String> selectedFileItems, boolean needPlayChecked)
    {
        PendingPlayRequest request = new PendingPlayRequest();
        request.offset = 0;
        request.resolveUrl = true;
        request.addToQueue = true;
        request.addTags = true;
        request.updatePlaylist = true;
        request.moveSong = true;
        if (needPlayChecked)
            request.request = new SwitchState();
        List<PlaybackInfo> infolist = request.entries;
        // Any requests still pending in the line-in manager are cancelled before the new request
        // is queued.
        appContext.mPendingAfterLineinManager.cancelAll();
        for (String fileItem:selectedFileItems)
        {
            PlaybackInfo info = new PlaybackInfo();
            String filePath = fileItem;
            // Paths from the folder listing reach this method unstripped, so the leading slash is
            // removed here. Paths that are already stripped pass through unchanged.
            if (filePath.startsWith("/"))
                filePath = filePath.substring(1, filePath.length());
            info.playUrl = filePath;
            // The tags are left null. Only the URL is given, and the entry is marked as type 1.
            info.artist = null;
            info.title = null;
            info.album = null;
            info.artworkUrl = null;
            info.type = 1;
            infolist.add(info);
        }
        appContext.mPendingPlayManager.enqueueRequest(request);
    }

    public final String[] excludedNames = new String[]{"lost+found", "System Volume Information"};

    /**
     * Removes, in place, every directory whose name equals one of excludedNames (ignoring case) or
     * starts with a dot. For example, [".Trash", "Music", "LOST+FOUND"] becomes ["Music"] on the
     * first pass. A name found on more than one pass is added to needRemovedList again, which is
     * harmless because removeAll removes by equality.
     */
    public final void excludeHiddenDirs(ArrayList<Directory> srcList)
    {
        ArrayList<Directory> needRemovedList = new ArrayList<Directory>();
        for (String name : excludedNames)
        {
            for (Directory directory : srcList)
            {
                if (directory.directoryName.equalsIgnoreCase(name))
                {
                    AppLog.debug(logTag, "find direcoty \"" + directory.directoryName + "\" need to exclude ");
                    needRemovedList.add(directory);
                }
                else if (directory.directoryName.startsWith("."))
                {
                    AppLog.debug(logTag, "find direcoty \"" + directory.directoryName + "\" need to exclude ");
                    needRemovedList.add(directory);
                }
            }

            srcList.removeAll(needRemovedList);
            // Stops scanning for further names once nothing is left to filter.
            if (srcList.size() == 0)
                break;
        }
    }

    public List<PhoneListItem> items;
    public AlbumComparator selectionManager;
    public ListView trackList;
    public BatchEditListAdapter2 adapter;
    public Button selectAllBtn;
    public Button copyBtn;
    public TextView copyTv;
    public Button moveBtn;
    public TextView moveTv;
    public Button deleteBtn;
    public TextView deleteTv;
    public Button addToPlaylistBtn;
    public TextView addToPlaylistTv;
    public Context context;
    public String currentPath;
    /**
     * Tracks whether the select-all button currently offers to deselect. Only updateSelectAll sets
     * it.
     */
    public boolean allSelected = false;
    public ViewGroup replaceContainer;
    public boolean firstResume = true;

    /**
     * In tree mode the list is returned as is. Otherwise items is sorted in place, a one-letter
     * header row is inserted wherever the first character of the sort key changes, and a count row
     * holding the number of real items is appended. For example, keys "Apple", "Avocado", "Banana"
     * give [A, Apple, Avocado, B, Banana, count 3]. Every sort key must be non-empty, because
     * charAt(0) is read.
     */
    public List<PhoneListItem> buildDisplayList(List<PhoneListItem> items)
    {
        if (appContext.mShowTreeFile)
        {
            return items;
        }
        else
        {
            // sorted list with a header item before each new first letter and a count item at the end
            Collections.sort(items, selectionManager);
            List<PhoneListItem> list = new ArrayList<PhoneListItem>();
            char lastChar = (char) -1;
            for (int i = 0; i < items.size(); i++)
            {
                PhoneListItem item = items.get(i);
                if (lastChar != item.getSortKey().charAt(0))
                {
                    lastChar = item.getSortKey().charAt(0);
                    list.add(new PhoneListItem(String.format("%c", lastChar)));
                }
                list.add(item);
            }
            list.add(new PhoneListItem(items.size()));
            return list;
        }
    }

    /**
     * The enabled state last passed to setButtonsEnabled. bindViews applies it again after
     * re-inflating the buttons.
     */
    public boolean hasSelection = false;

    public final void setButtonsEnabled(boolean enable)
    {
        hasSelection = enable;
        addToPlaylistBtn.setEnabled(enable);
        addToPlaylistTv.setEnabled(enable);

        // In app mode 103, copy, move and delete stay disabled whatever the selection is. Only
        // add-to-playlist follows the enable flag.
        if (MainApplication.getAppMode() == 103)
        {
            copyBtn.setEnabled(false);
            moveBtn.setEnabled(false);
            deleteBtn.setEnabled(false);

            copyTv.setEnabled(false);
            moveTv.setEnabled(false);
            deleteTv.setEnabled(false);
        }
        else
        {
            copyBtn.setEnabled(enable);
            moveBtn.setEnabled(enable);
            deleteBtn.setEnabled(enable);

            copyTv.setEnabled(enable);
            moveTv.setEnabled(enable);
            deleteTv.setEnabled(enable);
        }
    }

    /**
     * For a single item, it names the item as a track or a folder, or uses an empty name for any
     * other type. For several items, it lists at most the first five titles: tracks first, then a
     * ".", then folders, each joined by "、". It adds "...." when more items were selected than
     * were named.
     */
    public final String buildDeleteWarning()
    {
        ArrayList<FileItem> selectedEntities = adapter.getCheckedItems();
        String deleteWarning = "";
        if (selectedEntities.size() == 1)
        {
            FileItem entity = selectedEntities.get(0);
            if (entity.type == 0)
            {
                String targetName = appContext.getString(R.string.track_str) + "\"" + entity.title + "\"";
                deleteWarning = String.format(appContext.getString(R.string.deleteFileWarningStr), targetName);
            }
            else if (entity.type == 1)
            {
                String targetName = appContext.getString(R.string.folder_str) + "\"" + entity.title + "\"";
                deleteWarning = String.format(appContext.getString(R.string.deleteFileWarningStr), targetName);
            }
            else
            {
                String targetName = "";
                deleteWarning = String.format(appContext.getString(R.string.deleteFileWarningStr), targetName);
            }
        }
        else
        {
            ArrayList<String> musicName = new ArrayList<String>();
            ArrayList<String> folderName = new ArrayList<String>();
            // count is decremented after every entity, including types 0 and 1, and the loop
            // breaks once it drops below zero, which happens after the fifth entity. For example,
            // with 7 selected items, 5 are examined and "...." is appended.
            int count = 4;
            for (FileItem entity : selectedEntities)
            {
                if (entity.type == 0)
                    musicName.add(entity.title);
                else if (entity.type == 1)
                    folderName.add(entity.title);
                count--;
                if (count < 0)
                    break;
            }
            if (musicName.size() > 0)
            {
                String targetName = appContext.getString(R.string.track_str);
                for (String item : musicName)
                {
                    targetName += "\"" + item + "\"、";
                }
                deleteWarning = targetName;
            }
            // Cuts off the trailing "、". For example, track_str"x"、"y"、 becomes track_str"x"、"y"
            // followed by ".", and a folder F then gives track_str"x"、"y".folder_str"F".
            int musicEnd = deleteWarning.lastIndexOf("、") == -1 ? deleteWarning.length() : deleteWarning.lastIndexOf("、");
            deleteWarning = deleteWarning.substring(0, musicEnd) + ".";
            if (folderName.size() > 0)
            {
                String targetName = deleteWarning + appContext.getString(R.string.folder_str);
                for (String item : folderName)
                {
                    targetName += "\"" + item + "\"、";
                }
                int end = targetName.lastIndexOf("、") == -1 ? targetName.length() : targetName.lastIndexOf("、");
                deleteWarning = targetName.substring(0, end);
            }
            // Entities of other types are examined but add no name, so they also cause "...." to
            // be appended.
            if (folderName.size() + musicName.size() < selectedEntities.size())
            {
                deleteWarning += "....";
            }
            deleteWarning = String.format(appContext.getString(R.string.delete_warining_files), deleteWarning);
        }
        return deleteWarning;
    }

    /**
     * Lists the given path, or "/" when it is null. The response replaces the contents of items
     * and refreshes the adapter on the UI thread. On error, items is emptied and the page pops
     * when it is still empty by the time the UI runnable runs.
     */
    public final void loadTracks(String path)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("URL", path == null ? "/" : path);
        MpdCommonRequest.listDirectory(params, new ResponseCallback<SongList>()
        {
            @Override
            public void onError(int errorCode, String errorMessage)
            {
                AppLog.debug(logTag, "can't get trackList,errorCode=" + errorCode + ",message=" + errorMessage);
                items.clear();
                if (!isViewDestroyed())
                {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adapter.setItems(buildDisplayList(items));
                            if (items.size() == 0)
                            {
                                getMainController().popFragment();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(SongList list)
            {
                // An incomplete response returns before items is cleared, so the list on screen
                // stays as it was.
                if (!list.isComplete())
                {
                    return;
                }
                items.clear();
                excludeHiddenDirs(list.getDirectorylist());
                // An invalid listing leaves items empty, but the UI refresh below still runs.
                if (list.isValid())
                {
                    if (list.getDirectorylist().size() > 0)
                    {
                        for (int i = 0; i < list.getDirectorylist().size(); i++)
                        {
                            // For example, currentPath "Music" and the directory "Rock" give
                            // "/Music/Rock". Folders are added before files, as type 1.
                            String path = "/" + currentPath + "/" + list.getDirectorylist().get(i).directoryName;
                            items.add(new PhoneListItem(1, list.getDirectorylist().get(i).directoryName,
                                    null, null, R.drawable.icon_list_folder, path));
                        }
                    }
                    if (list.list.size() > 0)
                    {
                        for (int i = 0; i < list.list.size(); i++)
                        {
                            String path = "/" + currentPath + "/" + list.list.get(i).fileName;
                            String artist = list.list.get(i).artist;
                            // Missing tags are replaced by the localized no-artist and no-album
                            // strings, so the row always has text to show.
                            if (artist == null)
                                artist = appContext.getString(R.string.no_artist);
                            String album = list.list.get(i).album;
                            if (album == null)
                                album = appContext.getString(R.string.no_album);
                            items.add(new PhoneListItem(0, list.list.get(i).fileName, artist, album,
                                    R.drawable.icon_list_music, path));
                        }
                    }
                }
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }
                        // Resetting the select-all state also disables the buttons, and
                        // clearSelection follows so that old checks do not carry over to the new
                        // rows.
                        updateSelectAll(false);
                        adapter.setItems(buildDisplayList(items));
                        adapter.clearSelection();
                    }
                });
            }
        });
    }

    public BatchEditListAdapter2.ItemActionListener adapterListener = new BatchEditListAdapter2.ItemActionListener()
    {
        // A check change inside a row updates the buttons in the same way as a row click does.
        @Override
        public void onCheckChanged(int position)
        {
            updateActionState();
        }

        @Override
        public void onEditClick(int position)
        {
        }

        @Override
        public void onPlayAllClick(int position)
        {
        }
    };

}
