/*
 * Keeps an in-memory record of downloaded tracks in step with files on disk, and persists it. The
 * constructor loads the list through DownloadedFileConfig. Entries are matched by net song id plus
 * quality when the source type is 4 and the id is nonzero, and otherwise by filtered play URL.
 * Once bindDownloadManager registers the callback, delete, move and change events from
 * FileOperationManager edit the list and call scheduleSave. scheduleSave debounces the writes on a
 * main-looper handler, and each write also saves the FavoriteManager's favorites.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import app.fileops.FileOperationManager;
import com.minelix.library.util.FileUtils;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public  class DownloadedFileManager {

    public boolean logEnabled = true;
    public DownloadedFileList fileList;
    public DownloadedFileConfig config;
    public FavoriteManager favoriteManager;
    /**
     * When true, findDownloadedFile and the three file-event handlers return early without
     * touching the list.
     */
    public boolean closed;

    public DownloadedFileManager(Context context,FavoriteManager favoriteManager) {
        super();

        config = new DownloadedFileConfig(context);
        fileList = config.loadDownloadedFiles();
        closed = false;

        this.favoriteManager = favoriteManager;
    }

    /**
     * Returns the stored entry matching the query, or null. A query with an empty play URL is
     * usable only if it has source type 4 and a nonzero net song id. Stored URLs are compared
     * unfiltered against the filtered query URL, which relies on addDownloadedFile having stored
     * them filtered.
     */
    public DownloadedFile findDownloadedFile(DownloadedFile downloadedFile) {
        if (closed) {
            return null;
        }
        if((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return null;
        }
        if (StringUtils.isEmpty(downloadedFile.getPlayUrl())) {
            if (downloadedFile.getSourceType() == 4) {
                if ((downloadedFile.getNetSongId() != 0)) {//有id优先用id判断
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        // An id match also needs equal quality, so one song downloaded at two qualities is kept as
        // two distinct entries.
        if ((downloadedFile.getSourceType() == 4) && (downloadedFile.getNetSongId() != 0)) {
            for (DownloadedFile file : fileList.getDownloadedFiles()) {
                if ((downloadedFile.getNetSongId() == file.getNetSongId()) && (StringUtils.isEqual(downloadedFile.getQuality(), file.getQuality()))) {
                    return file;
                }
            }
            return null;
        }

        String playurl = downloadedFile.getPlayUrl();
        if(playurl == null) {
            return null;
        }
        String playurlFiltered = StringUtils.filterUrl(playurl);
        for (DownloadedFile file : fileList.getDownloadedFiles()) {
            if(StringUtils.isEqual(playurlFiltered,file.getPlayUrl())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Returns true when a matching entry's local file still exists, telling addDownloadedFile not
     * to add another. Matching entries whose file is gone are pruned, and the list is written at
     * once. Example: entries A (file missing) and B (file present) both match. A is removed, i--
     * rechecks the shifted slot, B is found present, the loop stops, the list is saved and true is
     * returned.
     */
    public boolean removeExisting(DownloadedFile downloadedFile) {
        if((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return false;
        }
        boolean fileRemoved = false;
        boolean removedFileExists = false;
        if ((downloadedFile.getSourceType() == 4) && (downloadedFile.getNetSongId() != 0)) {
            for (int i = 0; i < fileList.getDownloadedFiles().size(); i++) {
                DownloadedFile file = fileList.getDownloadedFiles().get(i);
                if (downloadedFile.getNetSongId() == file.getNetSongId() && (StringUtils.isEqual(downloadedFile.getQuality(),file.getQuality()))) {
                    if (FileUtils.exists(file.getLocalPath())) {
                        removedFileExists = true;
                        // Stops at the first live match, so stale matches after it stay until a
                        // later call.
                        break;
                    } else {
                        fileList.getDownloadedFiles().remove(i);
                        fileRemoved = true;
                        // Steps back so the element shifted into slot i is not skipped.
                        i--;
                    }
                }

            }
            if (fileRemoved) {
                saveToConfig();
            }
            return removedFileExists;
        }
        String playurl = downloadedFile.getPlayUrl();
        if(playurl == null) {
            return fileRemoved;
        }
        String playurlFiltered = StringUtils.filterUrl(playurl);
        for(int i = 0;i < fileList.getDownloadedFiles().size();i++) {
            DownloadedFile file = fileList.getDownloadedFiles().get(i);
            if(StringUtils.isEqual(playurlFiltered,file.getPlayUrl())) {
                if (FileUtils.exists(file.getLocalPath())) {
                    removedFileExists = true;
                    break;
                } else {
                    fileList.getDownloadedFiles().remove(i);
                    fileRemoved = true;
                    i--;
                }
            }
        }
        if (fileRemoved) {
            saveToConfig();
        }
        return removedFileExists;
    }

    /**
     * Adds a copy of the entry with its play URL filtered, unless removeExisting finds a match
     * whose file is still on disk. The list is saved here only if removeExisting pruned stale
     * entries; the new entry is written by a later save.
     */
    public void addDownloadedFile(DownloadedFile downloadedFile) {
        if (downloadedFile == null || downloadedFile.getLocalPath() == null) {
            return;
        }
        if ((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return;
        }
        if (removeExisting(downloadedFile)) {
            //do nothing
        } else {
            String playurl = downloadedFile.getPlayUrl();
            String playurlFiltered = StringUtils.filterUrl(playurl);
            DownloadedFile actualDownloadedFile = new DownloadedFile(downloadedFile.getArtist(), downloadedFile.getAlbum(), downloadedFile.getTrack(), playurlFiltered, downloadedFile.getCoverUrl(), downloadedFile.getLocalPath(),
                    downloadedFile.getSourceType(), downloadedFile.getNetSongId());
            actualDownloadedFile.setQuality(downloadedFile.getQuality());
            fileList.getDownloadedFiles().add(actualDownloadedFile);
        }
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Called in insertion order by notifyFinish, which the handler runs on message 1.
     */
    public ArrayList<FinishListener> finishListeners = new ArrayList<>();

    public FileOperationManager downloadManager;
    /**
     * Runs on the main looper. Message 1 fans out to finishListeners, and message 2 writes the
     * downloads and favorites.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notifyFinish();
            } else if (msg.what == 2) {
                saveToConfig();
            }
        }

    };

    /**
     * Each call cancels the pending message 2 and reposts it one second out. Three file events 200
     * ms apart therefore give a single save, about one second after the third.
     */
    public void scheduleSave() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    public void notifyFinish() {
        for (FinishListener finishListener : finishListeners) {
            AppLog.debug("DownloadedFileManager", "NOTIFY Finish!!");
            finishListener.onFinish();
        }
    }

    /**
     * Each event edits the in-memory list first and then schedules the debounced save.
     */
    public FileOperationManager.OnFileChangeListener callback = new FileOperationManager.OnFileChangeListener() {
        @Override
        public void onDeleted(String local_path) {
            removeFile(local_path);
            scheduleSave();
        }

        @Override
        public void onMoved(String oldName, String newName) {
            moveFile(oldName, newName);
            scheduleSave();
        }

        @Override
        public void onChanged(String oldName, String newName) {
            // A change keeps the old entry and routes the new path through copyFile.
            copyFile(oldName, newName);
            scheduleSave();
        }
    };

    /**
     * Removes the first entry whose local path equals local_path, without saving. Result codes: 0
     * removed, 1 empty path, 2 no list, 3 no matching entry, 4 closed.
     */
    public int removeFile(String local_path) {
        if (closed) {
            return 4;
        }
        if ((local_path == null) || (StringUtils.isEmpty(local_path))) {
            return 1;
        }
        if ((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return 2;
        }
        DownloadedFile fileToRemove = null;
        for (DownloadedFile file : fileList.getDownloadedFiles()) {
            if (StringUtils.isEqual(file.getLocalPath(),local_path)) {
                fileToRemove = file;
                break;
            }
        }
        if (fileToRemove == null) {
            return 3;
        }

        // Removal happens after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        fileList.getDownloadedFiles().remove(fileToRemove);

        findDownloadedFile(fileToRemove);

        if (logEnabled) {
            AppLog.debug("DownloadedFileManager", ("remove,downloadedfile List = " + fileList));
        }
        return 0;
    }

    /**
     * Rewrites the local path of the first entry whose path equals old_path_prefix exactly; no
     * prefix matching is done. Every stored entry needs a non-null local path, since equals is
     * called on it. Result codes are as in removeFile.
     */
    public int moveFile(String old_path_prefix, String new_path_prefix) {
        if (closed) {
            return 4;
        }
        if ((old_path_prefix == null) || (StringUtils.isEmpty(old_path_prefix)) || (new_path_prefix == null) || (StringUtils.isEmpty(new_path_prefix))) {
            return 1;
        }
        if ((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return 2;
        }
        DownloadedFile fileToMove = null;
        for (DownloadedFile file : fileList.getDownloadedFiles()) {
            if (file.getLocalPath().equals(old_path_prefix)) {
                fileToMove = file;
                break;
            }
        }
        if (fileToMove == null) {
            return 3;
        }
        fileToMove.setLocalPath(new_path_prefix);
        if (logEnabled) {
            AppLog.debug("DownloadedFileManager", ("move,downloadedfile List = " + fileList));
        }
        return 0;
    }

    /**
     * Duplicates the first entry at old_path_prefix under new_path_prefix. Result codes are as in
     * removeFile.
     */
    public int copyFile(String old_path_prefix, String new_path_prefix) {
        if (closed) {
            return 4;
        }
        if ((old_path_prefix == null) || (StringUtils.isEmpty(old_path_prefix)) || (new_path_prefix == null) || (StringUtils.isEmpty(new_path_prefix))) {
            return 1;
        }
        if ((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return 2;
        }
        DownloadedFile fileToCopy = null;
        for (DownloadedFile file : fileList.getDownloadedFiles()) {
            if (file.getLocalPath().equals(old_path_prefix)) {
                fileToCopy = file;
                break;
            }
        }
        if (fileToCopy == null) {
            return 3;
        }

        DownloadedFile newFile = new DownloadedFile(fileToCopy.getArtist(), fileToCopy.getAlbum(), fileToCopy.getTrack(), fileToCopy.getPlayUrl(), fileToCopy.getCoverUrl(), new_path_prefix, fileToCopy.getSourceType(), fileToCopy.getNetSongId());
        newFile.setQuality(fileToCopy.getQuality());
        // The original entry matches the copy, so removeExisting decides the outcome. If the old
        // file is gone, the old entry is pruned and the new one takes its place. If the old file
        // still exists, the copy is not added.
        addDownloadedFile(newFile);
        if (logEnabled) {
            AppLog.debug("DownloadedFileManager", ("copy,downloadedfile List = " + fileList));
        }
        return 0;
    }

    /**
     * Writes the downloads and then the favorites, so favoriteManager must be non-null whenever
     * config is set.
     */
    public void saveToConfig() {
        if ((fileList == null) || (fileList.getDownloadedFiles() == null)) {
            return;
        }
        if (config != null) {
            config.saveDownloadedFiles(fileList);
            favoriteManager.saveFavorites();
        }
    }

    /**
     * Until this is called, changes on disk do not update the list.
     */
    public void bindDownloadManager(FileOperationManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addFileChangeListener(callback);
    }
}
