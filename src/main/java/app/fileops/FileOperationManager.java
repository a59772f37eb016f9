/*
 * Routes file moves, copies and deletes between local storage and destinations outside the local
 * storage roots. Each public entry point checks the first selected item's type, the kind of its
 * source and whether the target starts with a local root, then hands the list to one transfer task
 * or does the work inline. Every task and inline step reports through the shared
 * MainThreadListener, which re-posts moves, deletions and changes onto the main looper for all
 * registered OnFileChangeListeners. The most recently started move or copy task is kept in
 * currentTask so cancelCurrentTask can stop it.
 */
package app.fileops;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import app.transfer.BaseFtpTask;
import app.transfer.CopyFilesToDeviceTask;
import app.transfer.DeleteTask;
import app.transfer.CopyMediaTask;
import app.transfer.FileCopyTask;
import app.transfer.FileUploadTask;
import app.transfer.FtpDownloadTask;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.ValueRunnable;

import java.io.File;
import java.util.ArrayList;

public class FileOperationManager {
    /**
     * Lazily filled by getInstance; the constructor is public too, so separately built managers
     * each have their own listener list and current task.
     */
    private static FileOperationManager instance;
    /**
     * Receives every notification relayed by MainThreadListener; duplicates are allowed because
     * addFileChangeListener only filters null.
     */
    private ArrayList<OnFileChangeListener> fileChangeListeners;
    private Context context;
    private String tag = FileOperationManager.class.getSimpleName();
    private AppContext appContext;
    /**
     * The single relay handed to every task and used by the inline move and delete code, so all
     * change events reach fileChangeListeners through one path.
     */
    private MainThreadListener listener;

    /**
     * Lets tasks report from any thread: each callback only posts a runnable to mainHandler, and
     * the loop over fileChangeListeners runs later on the main thread.
     */
    public class MainThreadListener implements CopyListener {
        @Override
        public void onMoved(final String oldPath, final String newPath) {
            // The paths travel inside the ValueRunnable and are read back from its first and
            // second fields when it runs.
            mainHandler.post(new ValueRunnable(oldPath, newPath) {
                @Override
                public void run() {
                    String oldPath = (String) first;
                    String newPath = (String) second;
                    for (OnFileChangeListener listener : fileChangeListeners) {
                        listener.onMoved(oldPath, newPath);
                    }
                }
            });
        }

        @Override
        public void onDeleted(final String path) {
            mainHandler.post(new ValueRunnable(path) {
                @Override
                public void run() {
                    String path = (String) first;
                    for (OnFileChangeListener listener : fileChangeListeners) {
                        listener.onDeleted(path);
                    }
                }
            });
        }

        @Override
        public void onChanged(final String oldpath, final String newpath) {
            mainHandler.post(new ValueRunnable(oldpath, newpath) {
                @Override
                public void run() {
                    String oldPath = (String) first;
                    String newPath = (String) second;
                    AppLog.debug(tag, "mOnFileChangeListenerList.size = " + fileChangeListeners.size());
                    for (OnFileChangeListener listener : fileChangeListeners) {
                        listener.onChanged(oldPath, newPath);
                    }
                }
            });
        }
    }

    /**
     * Bound to the main looper, so posted notifications run in posting order on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static FileOperationManager getInstance(Context context) {
        if (null == instance) {
            instance = new FileOperationManager(context);
        }
        return instance;
    }

    /**
     * AppContext is fetched once here and supplies strings, the storage root and the music scan
     * manager used by later operations.
     */
    public FileOperationManager(Context context) {
        this.context = context;
        fileChangeListeners = new ArrayList<>();
        listener = new MainThreadListener();
        appContext = AppContext.getInstance();
    }

    /**
     * Callbacks reach implementers on the main thread because they are only called from
     * MainThreadListener's posted runnables.
     */
    public interface OnFileChangeListener {
        void onMoved(String oldPath, String newPath);

        void onDeleted(String path);

        void onChanged(String oldPath, String newPath);

    }

    /**
     * Null is dropped here so the notification loops never meet a null entry.
     */
    public void addFileChangeListener(OnFileChangeListener listener) {
        if (listener != null) {
            fileChangeListeners.add(listener);
        }
    }

    /**
     * remove takes out one occurrence, so a listener added twice stays registered once after a
     * single call.
     */
    public void removeFileChangeListener(OnFileChangeListener listener) {
        if (fileChangeListeners.contains(listener)) {
            fileChangeListeners.remove(listener);
        }
    }

    //当前正在执行的操作
    private BaseFtpTask currentTask;


    /* 取消当前任务 */
    public void cancelCurrentTask() {
        // Only the last task stored by a move or copy helper is reachable; DeleteTask is never
        // stored, so it cannot be cancelled here.
        if (currentTask != null) {
            AppLog.debug(tag, "curretn task != null ,so cancle ");
            currentTask.cancel();
            currentTask = null;
        }
    }


    /**
     * Returns whether an operation was started or completed; the task-based routes always return
     * true immediately and report their outcome later through callback.
     */
    public boolean moveFiles(
            final ArrayList<FileItem> items,
            final String InputDir,
            final FileOperationProgressListener progress,
            final FileOperationCallback callback) {

        //加判断
        if (items.size() == 0) {
            // Callback is called without a null check here, so callers must pass one whenever the
            // list can be empty.
            callback.onError(1001,
                    appContext.getString(R.string.no_file_need_to_be_coped),
                    null);
            return false;
        }
        //判断选中的类型 是音乐还是文件夹

        boolean flag = false;
        // Only the first item's type decides the route, so a mixed list follows the route of its
        // first entry.
        switch (items.get(0).type) {
            case 2:
                // Only the first path is inspected: if it is a file the whole list goes the file
                // route, if a folder the whole list goes the folder route. A target that starts
                // with neither the external storage path nor the app storage directory is treated
                // as a remote destination.
                String currentPath = items.get(0).path;
                File srcFile1 = new File(currentPath);

                //判断移动到电脑或者在电脑之间移动
                if (!InputDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                        && !InputDir.startsWith(appContext.getStorageDirectory())) {

                    // 选中的是文件
                    if (srcFile1.isFile()) {
                        // FileUploadTask is passed the original items; its upload variant is
                        // selected by the boolean flags in moveFileToDevice.
                        flag = moveFileToDevice(items, InputDir, callback, progress);
                    } else if (srcFile1.isDirectory()) {
                        flag = moveFolderToDevice(items, InputDir, callback, progress);
                    } else {
                        if (callback != null)
                            callback.onError(1001,
                                    appContext.getString(R.string.file_not_exist),
                                    null);
                    }
                } else {
                    if (srcFile1.isFile()) {
                        // Local-to-local file moves run synchronously on the calling thread
                        // through renameTo.
                        flag = moveFilesPhoneToPhone(items, InputDir, callback, progress);
                    } else if (srcFile1.isDirectory()) {
                        // Starts true and drops to false if any folder move fails, so one failure
                        // turns the whole call into an error.
                        flag = true;
                        for (FileItem item : items) {
                            if (!moveDirectory(item.path, InputDir)) flag = false;
                        }
                        if (callback != null) {
                            if (flag) {
                                // Success reports only the first folder's path and the target,
                                // e.g. moving /a/x and /a/y into /b yields [/a/x, /b].
                                ArrayList<String> srcList = new ArrayList<>();
                                srcList.add(srcFile1.getAbsolutePath());
                                AppLog.debug("FileOperationManager", "srcFile.getAbsolutePath() " + srcFile1.getAbsolutePath());
                                srcList.add(InputDir);
                                callback.onSuccess(null, srcList);
                            } else {
                                callback.onError(1001, null, null);
                            }
                        }
                    } else {
                        AppLog.debug("FileOperationManager", "do nothing");
                        if (callback != null)
                            callback.onError(1001,
                                    appContext.getString(R.string.file_not_exist),
                                    null);
                    }
                }


                break;

            default:
                // Non-type-2 items skip the file-or-folder check and go straight to a task chosen
                // by the target's root.
                if (!InputDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                        && !InputDir.startsWith(appContext.getStorageDirectory())) {
                    AppLog.debug("FileOperationManager", "move file device to device");
                    flag = moveFilesToDevice(items, InputDir, callback, progress);
                } else {
                    flag = moveFilesToPhone(items, InputDir, callback, progress);
                }
                break;
        }

        // False is returned only by the inline folder route on failure or when the first path is
        // neither file nor folder.
        return flag;

    }


    /* 移动文件到手机 */
    public final boolean moveFilesToPhone(final ArrayList<FileItem> items, String inPutDir, FileOperationCallback<String> callback, FileOperationProgressListener progress) {

        // The true flag distinguishes this move from copyFilesToPhone, which builds the same task
        // with false.
        FtpDownloadTask task = new FtpDownloadTask(progress, true, callback, listener);
        task.execute(items, inPutDir);

        currentTask = task;

        return true;
    }

    /* 移动文件到电脑 */
    public final boolean moveFilesToDevice(final ArrayList<FileItem> items, final String InputDir, final FileOperationCallback<String> callback, FileOperationProgressListener progress) {
        // Moves toward a remote target use CopyMediaTask, while copies there use
        // CopyFilesToDeviceTask.
        CopyMediaTask task = new CopyMediaTask(callback, progress, listener);
        task.execute(items, InputDir);

        currentTask = task;

        return true;
    }

    /* 从手机移动目录到电脑 */
    public final boolean moveFolderToDevice(ArrayList<FileItem> items, String InputDir,
                                            FileOperationCallback callback, FileOperationProgressListener progress) {

        // Of the four FileUploadTask callers, the folder variants pass true first and the move
        // variants pass true second; this one passes both.
        FileUploadTask task = new FileUploadTask(progress, true, true, callback, listener);
        // The selected folders are flattened into one list of their direct audio children, so
        // subfolders and non-audio files are not sent.
        final ArrayList<FileItem> userlist = new ArrayList<>();
        for (FileItem item : items) {
            ArrayList<FileItem> tempList = getFilesInFolder(item.path);
            userlist.addAll(tempList);
        }

        task.execute(userlist, InputDir);

        currentTask = task;

        return true;
    }

    public final boolean moveFileToDevice(ArrayList<FileItem> items,
                                          String InputDir, FileOperationCallback callback, FileOperationProgressListener progress) {

        // Sends the selected items unchanged, unlike the folder variant which expands folders
        // first.
        FileUploadTask task = new FileUploadTask(progress, false, true, callback, listener);

        task.execute(items, InputDir);
        currentTask = task;
        return true;
    }


    /* 利用任务拷贝文件 */
    public boolean copyFiles(
            final ArrayList<FileItem> items,
            final String InputDir,
            final FileOperationProgressListener progress,
            final FileOperationCallback callback) {

        //加判断
        if (items.size() == 0) {
            callback.onError(1001,
                    appContext.getString(R.string.no_file_need_to_be_coped), null);
            return false;
        }

        // Used both to log and to pick the route; later items in the list are not inspected.
        String FilePath = items.get(0).path;
        AppLog.debug(tag, "copyfile now ,srcPath = " + FilePath);
        //判断选中的类型 是音乐还是文件夹


        switch (items.get(0).type) {
            // Every path in this case returns, so control never falls through into default.
            case 2:
                File file = new File(FilePath);

                if (!InputDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                        && !InputDir.startsWith(appContext.getStorageDirectory())) {
                    if (file.isFile()) {
                        return this.copyFileToDevice(items, InputDir, callback, progress);
                    } else if (file.isDirectory()) {
                        // Only the first item's folder path is passed on, so other selected
                        // folders are not part of this copy.
                        return this.copyFolderToDevice(FilePath, InputDir, callback, progress);
                    } else {
                        // the file not exist.
                        if (callback != null)
                            callback.onError(1001, appContext.getString(R.string.file_not_exist), null);
                        return false;
                    }

                } else {
                    // For local targets the destination must already be an existing directory;
                    // nothing here creates it.
                    File inputFile = new File(InputDir);
                    // 如果是手机文件夹 那么直接执行拷贝 文件或者文件夹
                    if (inputFile.isDirectory()) {
                        if (file.isFile()) {
                            //选中的文件是文件
                            return this.copyFileToPhone(items, InputDir, callback, progress);
                        } else if (file.isDirectory()) {

                            return this.copyFolderToPhone(FilePath, InputDir, callback, progress);
                        } else {
                            // the file not exist.
                            if (callback != null)
                                callback.onError(1001, appContext.getString(R.string.file_not_exist), null);
                            return false;
                        }
                    } else {
                        // Callback is called without a null check on this path.
                        callback.onError(1001,
                                appContext.getString(R.string.input_of_folder_need_to_be_coped_is_error), null);
                        return false;
                    }

                }

            default:
                if (!InputDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                        && !InputDir.startsWith(appContext.getStorageDirectory())) {

                    // copyFilesToDevice always returns true, so this branch always returns true.
                    if (copyFilesToDevice(items, InputDir, callback, progress)) return true;
                } else {
                    return copyFilesToPhone(items, InputDir, callback, progress);
                }

                break;
        }

        return false;

    }

    /*拷贝单个文件 或者批量拷贝文件到手机文件夹*/
    public final boolean copyFilesToPhone(final ArrayList<FileItem> items, String inPutDir, final FileOperationCallback<String> callback, FileOperationProgressListener progress) {
        // Same task as moveFilesToPhone but with the flag false.
        FtpDownloadTask task = new FtpDownloadTask(progress, false, callback, listener);
        task.execute(items, inPutDir);

        currentTask = task;

        return true;
    }

    /* 拷贝文件到电脑 */
    public final boolean copyFilesToDevice(final ArrayList<FileItem> items, final String InputDir, final FileOperationCallback<String> callback, FileOperationProgressListener progress) {
        // Stored in currentTask like every other started copy so it can be cancelled.
        CopyFilesToDeviceTask task = new CopyFilesToDeviceTask(progress, callback, listener);
        task.execute(items, InputDir);

        currentTask = task;

        return true;
    }

    /* 从手机文件夹拷贝到电脑 */
    public final boolean copyFolderToDevice(String folderPath,
                                            String InputDir, FileOperationCallback<String>
                                                    callback, FileOperationProgressListener progress) {

        FileUploadTask task = new FileUploadTask(progress, true, false, callback, listener);

        // The folder is expanded through getFilesInFolder, so only its direct audio children are
        // uploaded.
        task.execute(this.getFilesInFolder(folderPath), InputDir);

        currentTask = task;

        return true;
    }

    public final boolean copyFileToDevice(ArrayList<FileItem> items, String InputDir, FileOperationCallback<String> callback, FileOperationProgressListener progress) {
        AppLog.debug(tag, "copyFilePhoneToDevice Now !!!");
        // Both flags false: single files, copied rather than moved.
        FileUploadTask task = new FileUploadTask(progress, false, false, callback, listener);
        task.execute(items, InputDir);
        currentTask = task;
        return true;
    }

    /* 方法 ： 从手机拷贝文件夹到手机 */

    public boolean copyFolderToPhone(final String oldFolderPath, final String newFolderPath, FileOperationCallback<String> callback, FileOperationProgressListener progress) {

        // The source folder is expanded to its direct audio children; FileCopyTask receives files,
        // not the folder itself.
        final ArrayList<FileItem> userlist = this.getFilesInFolder(oldFolderPath);
        FileCopyTask task = new FileCopyTask(callback, progress, listener);
        task.execute(userlist, newFolderPath);
        currentTask = task;
        return true;
    }

    public final boolean copyFileToPhone(final ArrayList<FileItem> items, final String InputDir, final FileOperationCallback<String> callback, FileOperationProgressListener progress) {
        AppLog.debug(tag, "COPY FILE NOW");
        // Same task as copyFolderToPhone but fed the selected items directly.
        final FileCopyTask fileCopyRunnable = new FileCopyTask(callback, progress, listener);

        fileCopyRunnable.execute(items, InputDir);

        currentTask = fileCopyRunnable;

        return true;
    }

    /* 根据文件名删除 */
    public void deleteFiles(final ArrayList<FileItem> items, final FileOperationCallback<String> callback) {
        /* 一个或者多个文件删除 */
        if (items.size() == 0) {
            // Unlike the move and copy entry points, a null callback is tolerated here.
            if (null != callback) {
                callback.onError(1001, appContext.getString(R.string.file_not_exist), null);
            }
            return;
        }

        // Type 2 deletes run synchronously on the caller's thread; other types go to DeleteTask.
        switch (items.get(0).type) {
            case 2:
                // 删除文件

                ArrayList<String> filelist = new ArrayList<>();
                // Overwritten by each delete attempt, and it decides between onSuccess and onError
                // at the end.
                boolean success = false;
                // Set once on the first successful deletion so the parent folder is added to the
                // rescan list only once.
                String parent = null;

                for (FileItem singleItem : items) {

                    File file = new File(singleItem.path);

                    if (!file.exists()) {

                        // A path that no longer exists is still removed from the media index and
                        // rescanned so stale entries disappear.
                        appContext.mMusicScanManager.deleteFromMediaStore(singleItem.path);
                        filelist.add(singleItem.path);
                        continue;
                    }

                    if (file.isFile()) {
                        filelist.add(singleItem.path);
                        // The path was added to filelist before the delete, so it is rescanned
                        // even when deletion fails.
                        success = file.delete();
                        if (success) {

                            FileOperationManager.this.appContext.mMusicScanManager.deleteFromMediaStore(singleItem.path);
                            listener.onDeleted(singleItem.path);

                            // 如果是第一次 那么添加根目录
                            if (null == parent) {
                                // The parent is taken from the first item, not the current one,
                                // e.g. /sdcard/Music/a.mp3 gives /sdcard/Music.
                                int slash = items.get(0).path.lastIndexOf("/");
                                parent = items.get(0).path.substring(0, slash);
                                filelist.add(parent);
                            }

                        }
                    } else if (file.isDirectory()) {
                        // Only audio files found by getFilesInFolder are deleted, so other
                        // contents keep the folder from being removed below.
                        ArrayList<FileItem> list = getFilesInFolder(singleItem.path);
                        // When the media query finds nothing in an internal folder, its direct
                        // non-directory entries are listed from disk instead.
                        if (0 == list.size()) {
                            String FilePath = singleItem.path;
                            if (appContext.isFileInternal(FilePath)) {
                                File tempfile = new File(FilePath);
                                File[] files = tempfile.listFiles();
                                if (null != files && files.length != 0) {
                                    for (File f : files) {
                                        if (!f.isDirectory()) {
                                            String FileName = f.getName();
                                            AppLog.debug(tag, "文件名 ： " + FileName);
                                            String newFilePath = tempfile + "/" + FileName;
                                            list.add(new FileItem(2, newFilePath, StringUtils.getFileName(newFilePath)));
                                        }
                                    }
                                }
                            }
                        }

                        AppLog.debug(tag, "delete files " + list);
                        for (FileItem item : list) {
                            File temp = new File(item.path);
                            if (!temp.exists()) {
                                filelist.add(item.path);
                                appContext.mMusicScanManager.deleteFromMediaStore(item.path);
                                continue;
                            }

                            if (temp.isFile()) {
                                // The first failed delete stops the loop, leaving the remaining
                                // files and the folder in place.
                                success = temp.delete();
                                if (success) {
                                    appContext.mMusicScanManager.deleteFromMediaStore(item.path);
                                    listener.onDeleted(item.path);
                                    filelist.add(item.path);
                                } else {
                                    break;
                                }
                            }
                        }
                        //删除文件夹
                        if (parent == null) {
                            // Also reached when no file was deleted, so folder deletions always
                            // add the first item's parent for rescanning.
                            int slash = items.get(0).path.lastIndexOf("/");
                            parent = items.get(0).path.substring(0, slash);
                            filelist.add(parent);
                        }
                        File tempFile = new File(singleItem.path);
                        // A folder is removed only when empty; any file or subfolder left keeps it
                        // and the loop moves on.
                        if (tempFile.listFiles().length != 0) {
                            continue;
                        } else {
                            if (tempFile.delete()) listener.onDeleted(tempFile.getAbsolutePath());
                            else success = false;
                        }
                    }
                }

                // Copied before filelist is cleared, so the callback still receives every affected
                // path.
                ArrayList<String> affected = new ArrayList<>(filelist);
                if (filelist.size() > 0) {
                    String[] filestr = new String[filelist.size()];
                    filelist.toArray(filestr);
                    // The collected paths, deleted or missing files plus the parent folder, are
                    // handed to the scanner so the media index matches the disk.
                    appContext.mMusicScanManager.scanPaths(filestr, null, null);
                    filelist.clear();
                }

                // Success depends on the last delete attempt only.
                if (null != callback) {
                    if (success)
                        callback.onSuccess("", affected);
                    else
                        callback.onError(1002, "", affected);
                }

                break;

            // DeleteTask runs with the shared relay but is not stored in currentTask.
            default:
                // 删除 手机目录 或者电脑上的文件
                new DeleteTask(callback, listener).execute(items);
                break;
        }
    }


    /* 获得文件夹下的文件 */
    public final ArrayList<FileItem> getFilesInFolder(String filePaths) {
        // Returns the direct children of the folder known to the music index, then appends
        // unindexed files from the same folder; subfolders are not searched.
        ArrayList<FileItem> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

        int numRows = 0;
        if (null != c) {
            numRows = c.getCount();
        }

        if (numRows > 0) {
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
                String filePath = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String title = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String name = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));

                File f = new File(filePath);
                String dir = f.getParent();

                // Matching is exact string equality with File.getParent, e.g. /sdcard/Music
                // matches /sdcard/Music/a.mp3 but not /sdcard/Music/sub/b.mp3, and /sdcard/Music/
                // with a trailing slash matches nothing.
                if (dir.equals(filePaths)) {

                    // 标题
                    title = TextUtils.isEmpty(title) ? name : title;
                    // The media title is used when present, otherwise the display name.
                    list.add(new FileItem(2, filePath, title));
                }
                c.moveToNext();
            }
        }
        if (null != c) {
            c.close();
        }


        ArrayList<String> filelist = new ArrayList<String>();

        // Files the scanner has not indexed are added here so a folder is not reported empty just
        // because the index lags.
        for (String item : AppContext.getInstance().mMusicScanManager.findUnindexedFiles()) {
            filelist.add(item);
        }


        for (String item : filelist) {
            String filePaths2 = StringUtils.getParentPath(item);
            // The null check skips entries for which getParentPath yields no parent.
            if (null != filePaths2 && filePaths2.equals(filePaths)) {
                list.add(new FileItem(2, item, StringUtils.getFileName(item)));
            }
        }

        return list;

    }


    /* 剪切文件夹到本地   */
    public final boolean moveDirectory(final String oldFolderPath, final String newFolderPath) {

        // Moves a folder's contents, not the folder itself, into the target: moveDirectory(/a/x,
        // /b) puts /a/x/f.mp3 at /b/f.mp3 and /a/x/sub/g at /b/sub/g.
        File oldDir = new File(oldFolderPath);


        // A missing or non-directory source returns false without touching the target.
        if (!oldDir.exists() || !oldDir.isDirectory()) return false;

        File newDir = new File(newFolderPath);

        if (!newDir.exists()) {
            // The target tree is created as needed, so missing parents are not an error.
            newDir.mkdirs();
        }

        File[] filelist = oldDir.listFiles();

        for (File file : filelist) {
            if (file.isFile()) {
                // The result of each child move is ignored; failures show up only through the
                // final delete.
                this.moveFile(file.getAbsolutePath(), newDir.getAbsolutePath());
            } else if (file.isDirectory()) {
                String newPath = newDir.getAbsolutePath() + File.separator + file.getName();
                this.moveDirectory(file.getAbsolutePath(), newPath);
            }
        }


        // Deleting the source succeeds only if it is empty, so this returns false whenever any
        // entry failed to move.
        return oldDir.delete();


    }

    /* 剪切文件从手机到手机   */
    public final boolean moveFile(final String oldPath, final String newFolderPath) {

        // Moves one file into a folder by renaming it; on success listeners get onMoved with the
        // old and new paths.
        File oldDir = new File(oldPath);
        if (!oldDir.exists() || !oldDir.isFile()) return false;
        File newDir = new File(newFolderPath);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        // The file keeps its name, e.g. /a/f.mp3 into /b becomes /b/f.mp3.
        String newPath = newFolderPath + File.separator + oldDir.getName();

        AppLog.debug(tag, "moveFile +" + oldPath + " to " + newPath + " now ");
        // renameTo gives no error detail, only true or false.
        boolean flag = oldDir.renameTo(new File(newPath));
        if (flag) listener.onMoved(oldPath, newPath);

        return flag;
    }

    /**
     * Moves files one by one on the calling thread, reporting progress before each move, and stops
     * at the first failure. Items, progressListener and CallBackFuture must be non-null and items
     * non-empty. Always returns true; the outcome goes through the callback.
     */
    public final boolean moveFilesPhoneToPhone(
            final ArrayList<FileItem> items,
            final String InputDir,
            final FileOperationCallback CallBackFuture,
            final FileOperationProgressListener progressListener) {

        AppLog.debug(tag, "moveFilePhoneToPhone now ");

        final int totalNum = items.size();
        //  跟路径
        String srcLabel;
        String tmp;

        tmp = StringUtils.getFileName(InputDir);
        // Labels are shown as name(path) for the target and for the first item's parent folder.
        String destLabel = StringUtils.getFileName(InputDir) + "(" + InputDir + ")";

        srcLabel = StringUtils.getParentPath(items.get(0).path);
        tmp = StringUtils.getFileName(srcLabel);
        if (null != tmp) {
            srcLabel = tmp + "(" + srcLabel + ")";
        }

        final String srcLabelFinal = srcLabel;
        final String destLabelFinal = destLabel;


        // Holds the result of the last move, which decides onSuccess or onError after the loop.
        final boolean[] flag = new boolean[1];
        ArrayList<String> targetUrls = new ArrayList<>();

        ArrayList<String> oldList = new ArrayList<>();
        int index = 0;
        boolean isStart = false;
        int percent = 0;
        tmp = null;
        for (FileItem item : items) {
            String url = item.path;

            String targetUrl = InputDir + "/" + url.substring(url.lastIndexOf("/") + 1, url.length());

            tmp = url.substring(url.lastIndexOf("/") + 1, url.length());

            if (!isStart) {
                progressListener.onProgress(0, totalNum, index, tmp, srcLabelFinal, destLabelFinal, -1);
                isStart = true;

            } else {
                // Percent counts completed items before the current one, e.g. with 4 items the
                // calls report 0, 25, 50 and 75, then 100 after the last.
                percent = index * 100 / totalNum;

                progressListener.onProgress(percent, totalNum, index, tmp, srcLabelFinal, destLabelFinal, -1);
            }

            // Each file goes straight into InputDir under its own name, matching targetUrl.
            flag[0] = moveFile(url, InputDir);
            if (!flag[0]) {
                AppLog.debug(tag, "movefile failed");
                // A failure reports percent -1 and ends the loop; items already moved stay moved
                // and are listed in targetUrls.
                progressListener.onProgress(-1, totalNum, index, tmp, srcLabelFinal, destLabelFinal, -1);
                break;
            }

            index++;
            // for last item
            if (index == totalNum) {
                // The closing 100 is sent only when every item moved.
                progressListener.onProgress(100, totalNum, index, tmp, srcLabelFinal, destLabelFinal, -1);
            }
            targetUrls.add(targetUrl);
            oldList.add(url);

        }

        // The old paths of the moved files are dropped from the media index and rescanned so the
        // index no longer points at them.
        if (oldList.size() > 0) {
            for (String item : oldList) {
                appContext.mMusicScanManager.deleteFromMediaStore(item);
            }
            String[] filestr = new String[oldList.size()];
            oldList.toArray(filestr);
            appContext.mMusicScanManager.scanPaths(filestr, null, null);
        }

        // The callback always gets the targets moved so far, on success or on error.
        if (flag[0])
            CallBackFuture.onSuccess(null, targetUrls);
        else
            CallBackFuture.onError(1001, null, targetUrls);
        return true;
    }

}
