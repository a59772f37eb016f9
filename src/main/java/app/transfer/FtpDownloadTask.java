/*
 * Downloads the selected FTP entries into a local folder as a background task, optionally moving
 * them off the server. doInBackground builds display labels and calls downloadFiles, which
 * connects, asks buildFileMap and collectRemoteFiles to walk the remote tree into a map of remote
 * file path to local directory, then retrieves each file in turn. The walk must finish first
 * because it fills totalBytes and fileCount, which the byte-progress callback and onProgressUpdate
 * rely on. onPostExecute reports cancellation, success or failure along with downloadedPaths.
 */
package app.transfer;

import com.minelix.ams501.R;
import com.minelix.ams501.util.MediaFileTypes;

import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import com.minelix.ams501.util.AppLog;
import progress.ProgressCallback;
import api.FtpPath;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class FtpDownloadTask extends BaseFtpTask {

    public String logTag = "DownloadTask";
    //文件总大小
    public long totalBytes = 0;
    //已经下载文件大小
    public long downloadedBytes = 0;
    //文件总个数
    public int fileCount = 0;
    //已经处理文件
    public int processedCount = 0;

    /**
     * Guards the single 0% publish made just before the first file transfer starts.
     */
    public boolean progressStarted = false;

    /**
     * Set by buildFileMap from the server's current directory; it prefixes every selected path and
     * is reused when removing selected directories in sync mode.
     */
    public String workingDirectory; //ftp 服务器工作目录
    /**
     * Filled by collection failures, failed replies and some exceptions, then handed to onError;
     * it can still be null for an IOException without ENOSPC.
     */
    public String errorMessage; //错误消息
    /**
     * Start of the run, the time base for the speed shown in onProgressUpdate.
     */
    public long startTime;

    //下载成功文件列表
    public ArrayList<String> downloadedPaths;
    public FileOperationProgressListener progressListener;
    public String currentFileName;
    public FileOperationCallback<String> resultCallback;
    public String sourceDisplayPath; //下载源路径
    public String destDisplayPath;   //目的路径

    /**
     * Subdirectories in discovery order, where a parent is always added before its children are
     * walked; sync mode removes them in reverse.
     */
    public ArrayList<String> remoteDirs;

    /**
     * When false, collectRemoteFiles ignores subdirectories and only takes files at each selected
     * level.
     */
    public boolean recursive = true;
    public CopyListener trackCache;        //下载完成后需要通知外部进行相关操作

    /**
     * When true, each downloaded file is deleted on the server and reported through onMoved
     * instead of onChanged.
     */
    public boolean syncMode = false;

    public FtpDownloadTask(FileOperationProgressListener listener, boolean sync, FileOperationCallback<String>
            resultCallback, CopyListener trackCache) {
        this.syncMode = sync;
        this.resultCallback = resultCallback;
        this.progressListener = listener;
        this.trackCache = trackCache;
    }

    @Override
    public Object doInBackground(Object... params) {
        ArrayList<FileItem> fileInfos = (ArrayList<FileItem>) params[0];
        String realPath = StringUtils.getPrefixPath(fileInfos.get(0).path);
        startTime = System.currentTimeMillis();
        // Must exist before downloadFiles, since collectRemoteFiles appends to it.
        remoteDirs = new ArrayList<>();
        String sousrcePath = fileInfos.get(0).path;
        if (realPath != null) {
            sousrcePath = StringUtils.getParentPath(sousrcePath);
        }
        String srcFileName = StringUtils.getFileName(sousrcePath);
        if (srcFileName != null) {
            sousrcePath = srcFileName + "(" + sousrcePath + ")";
        }
        sourceDisplayPath = sousrcePath;
        String localPath = (String) params[1];
        String localFileName = StringUtils.getFileName(localPath);
        if (localFileName != null) {
            localPath = localFileName + "(" + localPath + ")";
        }
        destDisplayPath = localPath;
        // Created before the transfer because onPostExecute passes it to every callback branch.
        downloadedPaths = new ArrayList<>();
        // Passes the raw destination, not the decorated label built above.
        return downloadFiles(fileInfos, (String) params[1]);
    }


    /**
     * Each chunk adds to downloadedBytes across all files, so the percent is for the whole batch:
     * 500,000 of 2,000,000 bytes gives 25. The multiply happens in long arithmetic before the int
     * cast.
     */
    public final ProgressCallback createProgressCallback() {
        return new ProgressCallback() {
            @Override
            public void onBytesTransferred(long loaded, int newIntDataLength, long total) {
                downloadedBytes += newIntDataLength;
                Integer progress = (int) (downloadedBytes * 100 / totalBytes);
                publishProgress(progress);
            }
        };
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Cancellation is checked before the result, so a cancelled run reports onCancelled even
        // if the last transfer succeeded.
        if (isCancelRequested()) {
            if (progressListener != null) {
                // A progress of -1 tells the listener the run ended without success.
                progressListener.onProgress(-1, 0, 0, null, null, null, -1);
            }
            if (resultCallback != null) {
                resultCallback.onCancelled(downloadedPaths);
            }
        } else if ((Boolean) result) {   //操作成功
            System.out.println("Download Sucessful!");
            if (resultCallback != null) {
                resultCallback.onSuccess(null, downloadedPaths);
            }
        } else {  //操作失败
            if (progressListener != null) {
                progressListener.onProgress(-1, 0, 0, null, null, null, -1);
            }
            if (resultCallback != null) {
                resultCallback.onError(0, errorMessage, downloadedPaths);
            }
        }
    }

    /**
     * 下载远程文件到本地磁盘
     */
    public final boolean downloadFiles(ArrayList<FileItem> fileInfos, String despath) {
        // Returns the outcome of the last transfer attempted, or false when nothing was found to
        // download.
        boolean success = false; // 文件传送成功否标志
        FileOutputStream oStream = null;
        BufferedOutputStream output = null;
        File localFile = null;
        try {
            connect();
            ftpClient.setProgressCallback(createProgressCallback());
            ftpClient.setFileType(2);
            // Passive mode makes the client open the data connections.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setBufferSize(32768);
            // Besides the map, this walk sets totalBytes and fileCount, which must be known before
            // any bytes are counted.
            HashMap<String, String> fileList = buildFileMap(fileInfos, despath);
            if (fileList == null || fileList.size() == 0) {
                // Keeps an error already recorded during collection; otherwise falls back to the
                // generic message.
                errorMessage = errorMessage != null ? errorMessage : context.getString(R.string.no_found_tracks);
                return false;
            }
            // HashMap iteration order is unspecified, so files arrive in no particular order.
            // processedCount also counts entries skipped below.
            for (Iterator<Map.Entry<String, String>> it = fileList.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> item = it.next();
                processedCount++;
                System.out.println("key= " + item.getKey() + " and value= " + item.getValue());
                String filepath = item.getValue();
                String remoteFile = item.getKey();
                File dir = new File(filepath);
                // The local name is the last remote segment placed in the mapped directory:
                // "/root/music/a.mp3" mapped to "/sdcard/dl/music" becomes
                // "/sdcard/dl/music/a.mp3".
                File target = new File(dir, remoteFile.substring(remoteFile.lastIndexOf("/") + 1, remoteFile.length()));
                // Skips any target whose canonical location falls outside the chosen destination.
                if (!isInside(new File(despath), target)) {
                    AppLog.log(logTag, "skip " + remoteFile + " outside of " + despath);
                    continue;
                }
                if (!dir.exists()) {
                    AppLog.log(logTag, "dir " + dir + " not exsits so create!");
                    dir.mkdirs();
                }
                currentFileName = resolveFileName(fileInfos, remoteFile);           //远程文件名
                if (!progressStarted) {
                    progressStarted = true;
                    publishProgress(0);
                }
                localFile = target;
                // FileOutputStream replaces any existing file of the same name.
                oStream = new FileOutputStream(localFile);
                output = new BufferedOutputStream(oStream);
                String remotePath = FtpPath.encode(remoteFile);
                success = ftpClient.retrieveFile(remotePath, output);        //获取远程文件
                // Closed per file; the variables keep the last stream so the finally block can
                // close it again.
                output.close();


                if (!success) {
                    // Reply 550 maps to a localized message and anything else uses the raw reply.
                    // The break stops the batch, and the finally block deletes this partial file.
                    errorMessage = ftpClient.getReplyCode() == 550 ? context.getString(
                            R.string
                                    .open_file_failed) : ftpClient.getReplyString();
                    break;
                } else {
                    // Recorded before the cancel check, so a file that finished is still reported.
                    downloadedPaths.add(localFile.getAbsolutePath());
                    // Cancellation is only seen between files; a running transfer is not
                    // interrupted here.
                    if (isCancelRequested()) {
                        break;
                    }
                    if (success) {
                        if (syncMode) {
                            ftpClient.deleteFile(remotePath);          //下载完文件之后，是否需要在ftp服务器上删除文件
                            trackCache.onMoved(remoteFile, localFile.getAbsolutePath());
                        } else {
                            trackCache.onChanged(remoteFile, localFile.getAbsolutePath());
                        }
                    }
                }
            }

            // Server cleanup runs only in sync mode and only when the run was not cancelled.
            if (!isCancelRequested() && syncMode) {

                if (remoteDirs.size() > 0) {
                    int ndirs = remoteDirs.size();
                    // Walking backwards removes deeper directories before their parents.
                    while (ndirs > 0) {
                        ftpClient.removeDirectory(FtpPath.encode(remoteDirs.get(ndirs - 1)));
                        AppLog.log(logTag, "remove direcotry " + remoteDirs.get(ndirs - 1));
                        ndirs--;
                    }
                }

                for (FileItem fileInfo : fileInfos) {
                    // Items with type 1 are passed to removeDirectory, resolved under
                    // workingDirectory.
                    if (1 == fileInfo.type) {
                        AppLog.log(logTag, "remove direcotry " + fileInfo.path);
                        ftpClient.removeDirectory(FtpPath.encode(workingDirectory + (fileInfo.path.startsWith("/") ? "" : "/") + fileInfo.path));
                    }
                }
                // Adds a remote path: the item itself for a single selection, otherwise the first
                // item's path up to its last slash ("a/x.mp3" gives "a"), or the whole path if it
                // has no slash.
                downloadedPaths.add(
                        fileInfos.size() == 1 ?
                                fileInfos.get(0).path :
                                fileInfos.get(0).path
                                        .substring(0, fileInfos.get(0).path.lastIndexOf("/") == -1 ? fileInfos.get(0)
                                                .path.length() : fileInfos.get(0).path.lastIndexOf("/")));

            }
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
            errorMessage = e.toString();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
            // Only a no-space cause gets a message; other IOExceptions keep whatever errorMessage
            // was set earlier.
            if (e.getCause() != null && e.getCause().toString().contains("ENOSPC")) {
                errorMessage = context.getString(R.string.no_space_in_phone);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (oStream != null) {
                    oStream.close();
                }
                // Only the file in progress is deleted on failure; files completed earlier stay on
                // disk.
                if (!success && localFile != null) {
                    localFile.delete();
                }
                if (ftpClient.isConnected()) {
                    disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }


    /**
     * Maps each remote media file to its local directory and adds to totalBytes and fileCount. If
     * listFiles returns null, remoteDir is taken as one file mapped to desDir itself, and a
     * missing SIZE reply returns null, dropping that selection. On IOException the entries
     * gathered so far are returned.
     */
    public final HashMap<String, String> collectRemoteFiles(String remoteDir, String desDir) {
        HashMap<String, String> remoteFileLists = new HashMap<>();   //保存远程文件的绝对路径和本地存放文 件的绝对路径
        FTPFile[] ftpFiles = null;
        try {
            ftpFiles = listFiles(FtpPath.encode(remoteDir));      //获得当前位置的文件列表
            if (ftpFiles == null) {
                remoteFileLists.put(remoteDir, desDir);
                String rsize = ftpClient.getSize(FtpPath.encode(remoteDir));    //文件大小
                if (rsize == null) {
                    AppLog.log(logTag, "Can not get file  \"" + remoteDir + "\" size");
                    return null;
                }
                totalBytes += Long.valueOf(rsize);
                fileCount += 1;
            } else {
                for (int i = 0; i < ftpFiles.length; i++) {
                    FTPFile ftpFile = ftpFiles[i];
                    String entryName = ftpFile.getName();
                    // Blank, dot, dot-dot and names containing slashes are skipped so no name can
                    // change the path built from it.
                    if (entryName == null || entryName.isEmpty() || ".".equals(entryName) || "..".equals(entryName)
                            || entryName.contains("/") || entryName.contains("\\")) {
                        continue;
                    }
                    // Only files that hasDirectPlayExtension accepts are collected; other files
                    // are ignored.
                    if (ftpFile.isFile() && MediaFileTypes.hasDirectPlayExtension(ftpFile.getName())) {
                        // Files go under desDir plus remoteDir's last segment: in "/root/music"
                        // with desDir "/sdcard/dl" they map to "/sdcard/dl/music".
                        remoteFileLists.put(remoteDir + "/" + ftpFile.getName(), desDir + "/" + remoteDir.substring
                                (remoteDir.lastIndexOf("/") + 1, remoteDir.length()));
                        totalBytes += ftpFile.getSize();
                        fileCount += 1;
                    } else if (recursive && ftpFile.isDirectory()) {  //is directory
                        remoteDirs.add(remoteDir + "/" + ftpFile.getName());
                        String srcPath = remoteDir + "/" + ftpFile.getName();
                        // The child walk gets that same folder as its desDir, so
                        // "/root/music/live" files land in "/sdcard/dl/music/live".
                        String destPath = desDir + "/" + remoteDir.substring(remoteDir.lastIndexOf("/") + 1, remoteDir
                                .length());
                        AppLog.log(logTag, srcPath + " is directory ,new despath = " + destPath);
                        HashMap<String, String> remoteDirFileList = new HashMap<String, String>();
                        remoteDirFileList = collectRemoteFiles(srcPath, destPath);
                        if (remoteDirFileList != null) {
                            remoteFileLists.putAll(remoteDirFileList);
                        }
                    }
                }
            }
        } catch (IOException e) {
            AppLog.log(logTag, e.toString());
            errorMessage = e.toString();
        }
        return remoteFileLists;
    }


    /**
     * 将远程文件信息转换成map
     */
    public final HashMap<String, String> buildFileMap(ArrayList<FileItem> fileInfos, String despath) {
        HashMap<String, String> remoteFileList = new HashMap<>();
        HashMap<String, String> remoteFileLists = null;
        AppLog.log(logTag, "");
        try {
            workingDirectory = ftpClient.printWorkingDirectory();
            AppLog.log(logTag, "workingDirectory = " + workingDirectory);
            if (workingDirectory == null) {
                return null;
            }
            for (FileItem fileInfo : fileInfos) {
                String fpath = fileInfo.path;
                if (!fpath.startsWith("/")) {
                    fpath = new StringBuilder().append("/").append(fpath).toString();
                }
                String srcPath = workingDirectory + fpath;
                remoteFileLists = collectRemoteFiles(srcPath, despath);
                if (remoteFileLists != null) {
                    remoteFileList.putAll(remoteFileLists);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            errorMessage = e1.toString();
            return null;
        }
        return remoteFileList;
    }


    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator stops "/sdcard/dl2" from counting as inside "/sdcard/dl"; the
        // base itself counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Uses the title of the first item whose path ends the remote path; otherwise it uses the
     * remote path's last segment.
     */
    public final String resolveFileName(ArrayList<FileItem> fileInfos, String remoteFile) {
        String title = null;
        for (FileItem fileInfo : fileInfos) {
            AppLog.log(logTag, "trackfile = " + remoteFile + " fileInfo.trackUrl = " + fileInfo.path);
            if (remoteFile.endsWith(fileInfo.path)) {
                title = fileInfo.title;
                break;
            }
        }
        if (title == null) {
            remoteFile = remoteFile.substring(remoteFile.lastIndexOf("/") + 1, remoteFile.length());
            title = remoteFile;
        }
        return title;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        long endTime = System.currentTimeMillis();
        // Bytes per second over the whole run: 2,000,000 bytes after 4,000 ms gives 500,000.
        double speed = downloadedBytes * 1000 / (double) (endTime - startTime);
        if (progressListener != null) {
            progressListener.onProgress(values[0], processedCount, fileCount, currentFileName, sourceDisplayPath,
                    destDisplayPath, speed);
        }
    }
}
