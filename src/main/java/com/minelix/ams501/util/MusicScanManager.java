/*
 * Keeps a database table, music_scan_file, of file paths whose extensions are in the scan list,
 * matches it against the file system, and compares it with Android's MediaStore. Scans run on
 * EasyThread workers, and all table access is guarded by one shared lock. Each query is followed
 * by closeReadDb before the lock is released. Results go back to the main thread through a
 * handler: registered ScanUpdateListeners and an optional per-call listener receive onUpdate, and
 * a ScanListener receives onFinish. The class also sends an MPD update request, attaching a URL
 * list only when the device firmware is newer than a fixed version.
 */
package com.minelix.ams501.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;
import com.quaronia.library.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.FileUtils;
import com.minelix.ams501.util.AppLog;
import storage.StorageUtils;
import com.minelix.library.util.EasyThread;
import com.minelix.library.util.ValueRunnable;

public class MusicScanManager {

    private static final String LOG_TAG = "MusicScanManager";

    public Context context;
    public MusicScanDatabase database;
    /**
     * Bound to the main looper, so every callback that a worker thread posts here runs on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serialises table reads and writes between worker threads and callers on other threads. Every
     * holder releases it right after its database calls.
     */
    public Lock lock = new ReentrantLock();

    /**
     * Read by notifyListeners. The scan methods reach it through posts to the main-thread handler.
     */
    public ArrayList<ScanUpdateListener> listeners = new ArrayList<>();

    public MusicScanManager(Context context) {
        this.context = context;
        database = new MusicScanDatabase(context);
    }

    /**
     * Pairs a path with its table row _id. The id stays 0 for files found on disk and is set only
     * for rows read back from the table.
     */
    public class ScanFileInfo {
        public String path;
        public int id;

        public ScanFileInfo(String path) {
            this.path = path;
        }

        public ScanFileInfo(String path, int id) {
            this.path = path;
            this.id = id;
        }
    }

    public void addOnUpdateListener(ScanUpdateListener listener) {
        listeners.add(listener);
        AppLog.d(LOG_TAG, String.format("addOnUpdateListener size=%d", listeners.size()));
    }

    public void removeOnUpdateListener(ScanUpdateListener listener) {
        listeners.remove(listener);
        AppLog.d(LOG_TAG, String.format("removeOnUpdateListener size=%d", listeners.size()));
    }

    /**
     * Copies the list into an array and posts a MediaScannerConnection scan of those paths to the
     * main thread. The completion callback only logs each path and its URI.
     */
    public void refreshMediaStore(ArrayList<String> paths) {
        final String[] stringArray = new String[paths.size()];
        paths.toArray(stringArray);
        handler.post(new ValueRunnable(stringArray) {
            public void run() {
                String[] paths2 = (String[]) this.first;
                MediaScannerConnection.scanFile(context, paths2, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        AppLog.i("ExternalStorage", "Scanned " + path + ":");
                        AppLog.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
            }
        });
    }


    /**
     * Builds the device version from the high, middle and low parts in mDeviceInfo2 and returns
     * true only when it compares strictly greater than 1.1.53, so a device at exactly 1.1.53 gets
     * false.
     */
    public boolean isFirmwareNewer() {
        AppContext appContext = AppContext.getInstance();
        final DeviceInfo2 deviceInfo2 = appContext.mDeviceInfo2;
        Version version = new Version(deviceInfo2.softwareVersionH, deviceInfo2.softwareVersionM, deviceInfo2.softwareVersionL);
        Version newVersion = new Version(1, 1, 53);
        if (version.compareTo(newVersion) > 0) {
            return true;
        }
        return false;
    }

    public interface ScanListener {
        /**
         * 完成回调
         */
        public void onFinish();

        /**
         * 错误回调
         */
        public void onError(int errorCode, String reason);
    }

    public interface ScanUpdateListener {
        public void onUpdate();
    }

    /**
     * Recurses depth-first through directories and keeps only regular files whose extension is in
     * the scan list. A directory whose listFiles returns null is skipped, and a path that is
     * neither a file nor a directory yields an empty list.
     */
    public final ArrayList<ScanFileInfo> collectFiles(File file) {
        ArrayList<ScanFileInfo> list = new ArrayList<>();
        if (file.isFile()) {
            if (MediaFileTypes.hasScanExtension(file.getAbsolutePath())) {
                AppLog.d(LOG_TAG, "find " + file.getAbsolutePath());
                list.add(new ScanFileInfo(file.getAbsolutePath()));
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    list.addAll(collectFiles(f));
                }
            }
        }
        return list;
    }


    /**
     * For each path: a directory is compared against the stored rows under it (path plus "/"), a
     * single file is inserted or deleted, and a path that does not exist removes its own row and
     * every row under it. Null entries are skipped.
     */
    public void scanPaths(String[] paths, ScanListener listener,ScanUpdateListener updateListener) {
        // The three arguments reach run() as mObject1 to mObject3. All the work below happens on
        // this new thread, and the caller returns at once.
        new EasyThread(paths, listener,updateListener) {
            public void run() {
                String[] scanPaths = (String[]) this.mObject1;
                ScanListener listener = (ScanListener) this.mObject2;
                ScanUpdateListener updateListener = (ScanUpdateListener) this.mObject3;
                // Collects changes across every path, so at most one onUpdate is posted after the
                // loop, however many paths changed.
                boolean existsChange = false;
                for (String scanPath : scanPaths) {
                    if (scanPath == null) {
                        continue;
                    }
                    AppLog.d(LOG_TAG, "check scanPath=" + scanPath);
                    File file = new File(scanPath);
                    if (file.isDirectory()) {
                        ArrayList<ScanFileInfo> list = new ArrayList<>();
                        list.addAll(collectFiles(new File(scanPath)));
                        ArrayList<ContentValues> valueList = new ArrayList<>();
                        for (ScanFileInfo info : list) {
                            ContentValues values = new ContentValues();
                            values.put("file", info.path);
                            valueList.add(values);
                        }
                        ArrayList<ScanFileInfo> dbList = new ArrayList<>();
                        // The lock is held only for the read. It is released while the two lists
                        // are compared and taken again for the write, so other threads can use the
                        // table in between.
                        lock.lock();
                        // Rows under the folder: for "/sdcard/Music" the first 14 characters
                        // must be "/sdcard/Music/", so rows of "/sdcard/Music2" are not taken.
                        Cursor cursor = database.queryRows("music_scan_file", SongColumns.projection, "substr(file,1,?)=?", new String[]{"" + (scanPath.length() + 1), scanPath + "/"}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                String file2 = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                                dbList.add(new ScanFileInfo(file2, id));
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        database.closeReadDb();
                        lock.unlock();
                        ArrayList<ContentValues> valueListDelete = new ArrayList<>();
                        // Rows that lie under the folder but are no longer on disk go into the
                        // delete list with their _id. For example, disk {a, b} and table {b, c}
                        // give delete {c} and add {a}.
                        for (ScanFileInfo info : dbList) {
                            AppLog.d(LOG_TAG, "info.file = "+info.path);
                            boolean exist = false;
                            for (ScanFileInfo info2 : list) {
                                if (info.path.equals(info2.path)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                ContentValues values = new ContentValues();
                                values.put("_id", info.id);
                                values.put("file", info.path);
                                valueListDelete.add(values);
                            }
                        }
                        // Files on disk that have no row under the folder yet go into the add
                        // list; entries found in both are left unchanged.
                        ArrayList<ContentValues> valueListAdd = new ArrayList<>();
                        for (ScanFileInfo info : list) {
                            boolean exist = false;
                            for (ScanFileInfo info2 : dbList) {
                                if (info.path.equals(info2.path)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                ContentValues values = new ContentValues();
                                values.put("file", info.path);
                                valueListAdd.add(values);
                            }
                        }
                        lock.lock();
                        // Both lists are passed in one call, even when both are empty.
                        database.updateFiles("music_scan_file", valueListDelete, valueListAdd);
                        lock.unlock();
                        if (valueListDelete.size() > 0 || valueListAdd.size() > 0) {
                            AppLog.d(LOG_TAG, "folder delete num=" + valueListDelete.size() + ",add num" + valueListAdd.size());
                            existsChange = true;
                        }
                        AppLog.d(LOG_TAG, "valueListAdd= " + valueListAdd +" valueListDelete= "+ valueListDelete);
                    } else if (file.isFile()) {
                        // True only when the file exists and has a scan-list extension, so an
                        // existing ".mp3" file counts as unsupported and its row, if any, is
                        // removed.
                        boolean supportedExists = FileUtils.exists(scanPath) & MediaFileTypes.hasScanExtension(scanPath);
                        ContentValues values = new ContentValues();
                        values.put("file", scanPath);
                        boolean existsInDb = false;
                        lock.lock();
                        // Matches only the exact path, unlike the folder query, which matches rows
                        // under a prefix.
                        Cursor cursor = database.queryRows("music_scan_file", SongColumns.projection, "file=?", new String[]{scanPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            existsInDb = true;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        database.closeReadDb();
                        // Inserts only when the row is missing and deletes only when it is
                        // present. The lock is held from the lookup through the write, so no other
                        // thread can change that row in between.
                        if (supportedExists) {
                            if (!existsInDb) {
                                database.insertRow("music_scan_file", values);
                            }
                        } else {
                            if (existsInDb) {
                                database.deleteRows("music_scan_file", "file=?", new String[]{scanPath});
                            }
                        }
                        lock.unlock();
                        // A change means the on-disk state differs from the table: for example, a
                        // supported file with no row, or a row for an unsupported file.
                        AppLog.d(LOG_TAG, "file has change=" + (supportedExists != existsInDb) + ",exist=" + supportedExists);
                        if (supportedExists != existsInDb) {
                            existsChange = true;
                        }
                    } else {
                        // Neither file nor directory: the path counts as removed, so its own row
                        // and all rows under it as a folder are deleted.
                        lock.lock();
                        // For "/sdcard/Old" this deletes the row "/sdcard/Old" and rows such as
                        // "/sdcard/Old/x.ape", but not "/sdcard/Older/y.ape".
                        int delNum = database.deleteRows("music_scan_file", "file=? OR substr(file,1,?)=?", new String[]{scanPath, "" + (scanPath.length() + 1), scanPath + "/"});
                        lock.unlock();
                        AppLog.d(LOG_TAG, "else delete num=" + delNum);
                        if (delNum > 0) {
                            existsChange = true;
                        }
                    }
                }
                // The update is posted only when some path changed the table, and notifyListeners
                // is given updateListener so that it runs first and is not called twice.
                if (existsChange) {
                    handler.post(new ValueRunnable(updateListener) {
                        @Override
                        public void run() {
                            ScanUpdateListener updateListener = (ScanUpdateListener) this.first;
                            notifyListeners(updateListener);
                        }
                    });
                }
                // onFinish is posted on every run, after any update post, so the main thread
                // handles the update before the finish.
                handler.post(new ValueRunnable(listener) {
                    @Override
                    public void run() {
                        ScanListener listener = (ScanListener) this.first;
                        if (listener != null)
                            listener.onFinish();
                    }
                });
            }
        }.start();
    }
    /**
     * Logs every row's id and path while holding the lock.
     */
    public void printDatabase() {
        AppLog.d( LOG_TAG, "printDatabase");
        lock.lock();
        Cursor cursor = database.queryRows("music_scan_file", SongColumns.projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String file2 = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                AppLog.d(LOG_TAG, "find id="+id+",file="+file2);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        database.closeReadDb();
        lock.unlock();
    }

    /**
     * Reads every stored path on the calling thread under the lock, then re-checks them all
     * through scanPaths. When the table is empty no scan starts and neither listener is called.
     */
    public void rescanAll(ScanListener listener,ScanUpdateListener updateListener) {
        ArrayList<String> paths = new ArrayList<>();
        lock.lock();
        Cursor cursor = database.queryRows("music_scan_file", SongColumns.projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String file2 = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                paths.add(file2);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        database.closeReadDb();
        lock.unlock();
        if (paths.size() > 0) {
            String[] sPaths = new String[paths.size()];
            paths.toArray(sPaths);
            scanPaths(sPaths, listener,updateListener);
        }
    }

    /**
     * Walks the primary external storage and each extra storage root, then replaces the table's
     * contents with the files found. Unlike scanPaths, it posts the update to all registered
     * listeners even when nothing changed, followed by onFinish.
     */
    public void scanAll(ScanListener listener) {
        new EasyThread(listener) {
            public void run() {
                ScanListener listener = (ScanListener) this.mObject1;
                AppLog.d(LOG_TAG, "start scanAll");
                List<String> paths = new ArrayList<>();
                paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                paths.addAll(StorageUtils.getExtraStoragePaths());
                ArrayList<ScanFileInfo> list = new ArrayList<>();
                for (String path : paths) {
                    list.addAll(collectFiles(new File(path)));
                }
                ArrayList<ContentValues> valueList = new ArrayList<>();
                for (ScanFileInfo info : list) {
                    ContentValues values = new ContentValues();
                    values.put("file", info.path);
                    valueList.add(values);
                }
                lock.lock();
                database.replaceAll("music_scan_file", valueList);
                lock.unlock();
                AppLog.d(LOG_TAG, "finish scanAll");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(null);
                    }
                });
                handler.post(new ValueRunnable(listener) {
                    @Override
                    public void run() {
                        ScanListener listener = (ScanListener) this.first;
                        if (listener != null)
                            listener.onFinish();
                    }
                });
            }
        }.start();
    }

    /**
     * Calls currentListener first, then every registered listener except that same object, so a
     * listener that is also registered is notified once. With null, all registered listeners are
     * notified.
     */
    public void notifyListeners(ScanUpdateListener currentListener) {
        if (currentListener != null)
            currentListener.onUpdate();
        for (ScanUpdateListener listener : listeners) {
            if (listener != currentListener)
                listener.onUpdate();
        }
    }
    /**
     * The row count returned by delete is discarded.
     */
    public void deleteFromMediaStore(String filePath) {
        // 获取 ContentResolver
        ContentResolver mediaStore = context.getContentResolver();

        // 删除条件：文件路径匹配
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = new String[] { filePath };

        // 执行删除
        mediaStore.delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                selection,
                selectionArgs
        );
    }
    /**
     * Returns stored paths that still exist but are missing from MediaStore's audio list, and
     * prunes rows whose files are gone along the way. For example, with table {x.ape, y.ape} where
     * y.ape was removed and neither in MediaStore, y.ape's row is deleted and [x.ape] is returned.
     */
    public ArrayList<String> findUnindexedFiles() {
        ArrayList<String> mediaStoreList = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        String selection = MediaStore.Audio.Media.TITLE + " != ''";
        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                selection,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                File file = new File(filePath);
                // Direct-play files are dropped from the MediaStore list. Since the scan list
                // shares no extension with them, this cannot hide a stored path.
                if(MediaFileTypes.hasDirectPlayExtension(filePath))
                    continue;
                if(!file.exists()) {
                    continue;
                }
                mediaStoreList.add(filePath);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        ArrayList<String> scanList = new ArrayList<>();
        ArrayList<String> deleteList = new ArrayList<>();
        lock.lock();
        // The table is read only after the MediaStore query has finished, and only this part holds
        // the lock.
        cursor = database.queryRows("music_scan_file", SongColumns.projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                File file = new File(filePath);
                if(!file.exists()) {
                    deleteList.add(filePath);
                    continue;
                }
                scanList.add(filePath);
            } while (cursor.moveToNext());
            // Missing files are deleted after the cursor has been fully read, while the cursor is
            // still open and the lock is held.
            if(deleteList.size() > 0) {
                database.deleteFiles("music_scan_file", deleteList);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        database.closeReadDb();
        lock.unlock();
        ArrayList<String> ret = new ArrayList<>();
        for (String s : scanList) {
            boolean find = false;
            for (String ms : mediaStoreList) {
                if(s.equals(ms)){
                    find = true;
                    break;
                }
            }
            if(!find){
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Keeps the constructor arguments as fields because an anonymous subclass's field initializers
     * run after this constructor. By then total and the two callbacks are set and can be read.
     */
    public abstract class ScanCompletedCallback implements MediaScannerConnection.OnScanCompletedListener {
        public Object total,finishCallback,updateCallback;
        public ScanCompletedCallback(Object total, Object finishCallback,Object updateCallback){
            this.total=total;
            this.finishCallback=finishCallback;
            this.updateCallback=updateCallback;
        }
    }
    /**
     * Brings the table up to date through scanPaths, which runs in the background without
     * callbacks, and asks MediaScannerConnection to scan the same paths. Listeners are told once
     * every path has reported completion. An empty list notifies and finishes here on the calling
     * thread.
     */
    public void scanFilesAndRefresh(ArrayList<String> pathArray, ScanUpdateListener updateListener, ScanListener listener) {
        if(pathArray.size()==0){
            notifyListeners(updateListener);
            if(listener!=null){
                AppLog.i("ExternalStorage", "pathArray.size() = 0, OnFinishListener");
                listener.onFinish();
            }
        }
        final String[] paths = new String[pathArray.size()];
        pathArray.toArray(paths);
        final int size = pathArray.size();
        // Runs in parallel with the MediaStore scan below, and its completion is not awaited
        // before the listeners are notified.
        scanPaths(paths, null,null);
        MediaScannerConnection.scanFile(context, paths, null, new ScanCompletedCallback(size, listener, updateListener) {
            public int count = 0;
            // Unboxes the path count given as total; count is compared with it on each completion.
            public int expected = (Integer)this.total;
            public ScanListener finish = (ScanListener)this.finishCallback;
            public ScanUpdateListener update = (ScanUpdateListener)this.updateCallback;

            @Override
            public void onScanCompleted(String path, Uri uri) {
                AppLog.i("ExternalStorage", "Scanned " + path + ":");
                AppLog.i("ExternalStorage", "-> uri=" + uri);
                // Counts one completion per scanned path. With three paths, only the third
                // callback posts the notify and onFinish work to the main thread.
                count++;
                AppLog.i("ExternalStorage", "count=" + count + ",size=" + expected);
                if (count == expected) {
                    handler.post(new ValueRunnable(finish,update) {
                        public void run() {

                            ScanListener listener = (ScanListener) this.first;
                            ScanUpdateListener updateListener = (ScanUpdateListener)this.second;
                            // 扫描完毕，主线程更新UI等操作
                            notifyListeners(updateListener);

                            if (listener != null){
                                AppLog.i("ExternalStorage", "OnFinishListener");
                                listener.onFinish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends an MPD update request. The URL list is added only when it is non-null and the firmware
     * is newer than 1.1.53; otherwise the request carries no parameters. Success is forwarded to
     * the listener as onFinish and failure as onError with the same code and message.
     */
    public void submitSongUrls(ArrayList<String> urls, final ScanListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        if(urls != null && isFirmwareNewer())
            params.put("URL", urls);
        MpdCommonRequest.update(params, new ResponseCallback<MpdResponse>() {
            @Override
            public void onSuccess(MpdResponse response) {
                if (listener != null)
                    listener.onFinish();
            }

            @Override
            public void onError(int code, String errorMsg) {
                if (listener != null)
                    listener.onError(code, errorMsg);
            }
        });
    }
}
