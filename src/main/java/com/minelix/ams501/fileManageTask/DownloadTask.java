/*
 * Downloads audio files from an FTP server into a local directory as a background task, reporting
 * progress and outcome through callbacks. doInBackground builds readable source and target labels.
 * It then calls download, which opens the connection, scans the selected FTP paths into a map from
 * remote file path to local directory, and retrieves each entry in turn. The scan fills the shared
 * totals that the copy listener and onProgressUpdate use to compute one percentage across all
 * files. After each retrieved file the remote copy is deleted when the task is a move, and the
 * file-change callback hears of the move or copy; onPostExecute then reports cancel, success or
 * failure with the local paths written so far.
 */
package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileChangeCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerProgressCallback;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.ams501.util.MusicSuffix;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import api.FtpPath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class DownloadTask extends BaseTask {

    private String TAG = "DownloadTask";
    /**
     * Absolute local paths of files retrieved so far; passed to whichever of the cancel, success
     * or failure callbacks is reported.
     */
    private ArrayList<String> mDesFilePathArray;

    private String mWorkingDirectory;
    /**
     * Sum of remote sizes gathered during the scan; it is the denominator of the progress
     * percentage.
     */
    private long mTotalFileSize = 0;//文件总大小
    /**
     * Running byte count over all files, never reset between files, so the percentage covers the
     * whole batch rather than one file.
     */
    private long mCurDownloadFileSize = 0;//当前下载文件总大小
    private int mTotalFileCount = 0;//文件总个数
    private int mCurFileCount = 0;//当前下载文件个数
    /**
     * Ensures the 0% progress event is published only once, just before the first file is
     * retrieved.
     */
    private boolean mInitState = false;//是否初始化结束

    private FileManagerCallBack<String> mftpTaskCallBack;
    private FileManagerProgressCallback mfmProCallback;
    private FileChangeCallBack mFileChangeCallBack;
    /**
     * When false, subdirectories inside a selected directory are skipped and only its direct audio
     * files are taken.
     */
    private boolean mNeedRecursion = false;
    private String errorMsg;

    private boolean isCancled = false;//是否取消
    /**
     * When true, each remote file is deleted after it has been retrieved.
     */
    private boolean mIsMove = false;
    private String mCurfileName;//当前的操作的文件名称
    private String mFromPath;//当前fromPath
    private String mToPath;//当前的toPath

    public DownloadTask(FileManagerProgressCallback fmProCallback, boolean isMove, FileManagerCallBack<String> fileManagerTaskCallBack, FileChangeCallBack fileChangeCallBack) {
        mIsMove = isMove;
        mftpTaskCallBack = fileManagerTaskCallBack;
        mfmProCallback = fmProCallback;
        mFileChangeCallBack = fileChangeCallBack;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params[0] is the list of selected tracks and params[1] the local target directory; only
        // the first track is used to build the source label.
        ArrayList<TrackFileInfo> pathToFileDownload = (ArrayList<TrackFileInfo>) params[0];
        String path = StringUtils.getPrefixPath(pathToFileDownload.get(0).trackUrl);
        if (path == null)
            path = pathToFileDownload.get(0).trackUrl;
        else
            path = StringUtils.getParentPath(pathToFileDownload.get(0).trackUrl);
        String lastName = StringUtils.getFileName(path);
        // When a file name can be taken from the path, the label reads name(path); otherwise the
        // bare path is kept.
        if (lastName != null)
            path = lastName + "("+path+")";
        mFromPath = path;
        String downloadToPath = (String) params[1];
        path = downloadToPath;
        lastName = StringUtils.getFileName(path);
        if (lastName != null)
            path = lastName + "("+path+")";
        mToPath = path;

        // Created before download starts so the post-execute callbacks receive a list even when
        // nothing was retrieved.
        mDesFilePathArray = new ArrayList<String>();
        return download(pathToFileDownload, downloadToPath);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Cancel is checked first, so a cancelled batch reports onCancled even though download
        // returns true after breaking out of its loop.
        if (operationIsCancled()) {
            if (mftpTaskCallBack != null)
                mftpTaskCallBack.onCancled(mDesFilePathArray);
            return;
        }
        if ((Boolean) result) {
            System.out.println("Download Sucessful!");
            mftpTaskCallBack.onSuccess(null, mDesFilePathArray);
        } else {
            // A progress of -1 signals the failure to the progress listener before onFailed
            // receives the server reply or exception text held in errorMsg.
            mfmProCallback.onProgress(-1, 0, 0, null,null,null);
            mftpTaskCallBack.onFailed(0, errorMsg, mDesFilePathArray);
        }
    }


    /**
     * 递归的处理Ftp的目录，获取其中所有的音频文件
     *
     * @param srcPath     需要读取的ftp目录路径
     * @param baseDesPath 递归创建目录的基础路径
     * @return 存储文件的map
     */
    private HashMap<String, String> getFtpMediaFiles(String srcPath, String baseDesPath) {
        FTPFile[] files;
        // Keyed by remote path, so a file reached twice is downloaded only once.
        HashMap<String, String> filesMap = new HashMap<String, String>();
        // A null result is treated as "not a directory", so the path is handled as a single file.
        files = checkIfDirectory(FtpPath.encode(srcPath));//解决Ftp服务器中文乱码问题
        try {
            if (files == null) {
                //该文件不是目录，则直接添加到map
                filesMap.put(srcPath, baseDesPath);
                // A single file maps straight to the base directory; its size comes from the
                // server, and a missing size nulls the whole result so the caller drops this path.
                String fileSize = ftpClient.getSize(FtpPath.encode(srcPath));
                if (fileSize == null) {
                    filesMap = null;
                    AppLog.d(TAG, "Can not get file size!");
                }else{
                    mTotalFileSize = mTotalFileSize + Integer.valueOf(fileSize);
                    mTotalFileCount++;
                }
            } else {
                for (FTPFile file : files) {
                    if (file.isFile() && MusicSuffix.isMusicFile(file.getName())) {
                        // Audio files in a directory go into a local folder named after that
                        // directory, e.g. /music/Album/a.mp3 with base /sdcard maps to
                        // /sdcard/Album.
                        filesMap.put(srcPath + "/" + file.getName(), baseDesPath  + "/" + srcPath.substring(srcPath.lastIndexOf("/")+1, srcPath.length()));
                        mTotalFileSize = mTotalFileSize + file.getSize();
                        mTotalFileCount++;
                    } else if (mNeedRecursion && file.isDirectory()) {
                        String newSrcPath = srcPath + "/" + file.getName();
                        // The child is scanned with the same naming, so nested folders are
                        // recreated under the parent's local folder; a null child map is skipped.
                        String newDesPath = baseDesPath + "/" + srcPath.substring(srcPath.lastIndexOf("/")+1, srcPath.length());
                        AppLog.d(TAG, newSrcPath + " is directory ,new despath = " + newDesPath);
                        HashMap<String, String> mediaMap = new HashMap<String, String>();
                        mediaMap = getFtpMediaFiles(newSrcPath, newDesPath);
                        if (mediaMap != null)
                            filesMap.putAll(mediaMap);
                    }
                }
            }
        } catch (IOException e) {
            // On an I/O error the entries found so far are still returned, and errorMsg keeps the
            // message for the failure callback.
            AppLog.d(TAG, e.toString());
            errorMsg = e.toString();
        }
        return filesMap;
    }

    /**
     * 开始遍历Ftp服务器的路径，
     *
     * @param srcPathArray 将要被读取的Ftp路径列表
     * @param baseDesPath  获取本地创建目录的基础路径
     * @return 存储了所有的音频文件的map
     */
    private HashMap<String, String> getFtpMediaFiles(ArrayList<TrackFileInfo> srcPathArray, String baseDesPath) {
        HashMap<String, String> filesMap = new HashMap<String, String>();//音频文件列表
        AppLog.d(TAG,"");
        try {
            // Selected track URLs are taken relative to the server's current directory, so it is
            // read once and prefixed, e.g. /music plus a/b.mp3 gives /music/a/b.mp3.
            mWorkingDirectory = ftpClient.printWorkingDirectory();
            AppLog.d(TAG, "workingDirectory = " + mWorkingDirectory);
            // Without a working directory the scan yields null, which download treats as failure.
            if (mWorkingDirectory == null)
                filesMap = null;
            else {
                for (TrackFileInfo srcPathInfo : srcPathArray) {
                    String srcPath = srcPathInfo.trackUrl;
                    srcPath = mWorkingDirectory + (srcPath.startsWith("/") ? srcPath : "/" + srcPath);
                    HashMap<String, String> mediaMap = getFtpMediaFiles(srcPath, baseDesPath);
                    if (mediaMap != null)
                        filesMap.putAll(mediaMap);
                }
            }
        } catch (IOException e){
            // An I/O error ends the scan early, and the files already mapped are still returned.
            e.printStackTrace();
        }
        return filesMap;

    }

    /**
     * Uses the title of the first selected track whose URL ends the path, else the last path
     * segment, which is also used when that title is null.
     */
    private String getCurFileName(ArrayList<TrackFileInfo> fileArray, String filePath){
        String title = null;
        for (TrackFileInfo fileInfo : fileArray){
            AppLog.d(TAG, "trackfile = " + filePath + " fileInfo.trackUrl = " + fileInfo.trackUrl);
            if (filePath.endsWith(fileInfo.trackUrl)) {
                title = fileInfo.trackTitle;
                break;
            }
        }
        if (title == null){
            title = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
        }
        return title;
    }

    /**
     * 开始向本地下载文件
     */
    private boolean download(ArrayList<TrackFileInfo> pathToFileDownload,
                             String downloadToPath) {
        // Holds the retrieveFile result of the latest file and becomes the task result; any
        // exception sets it false so the finally block deletes the partial file.
        boolean hadExc = false;
        String srcPath;
        String desPath;
        OutputStream os = null;
        FileOutputStream fos = null;
        File fileDownload = null;

        //开始遍历ftp路径
        try {
            openConnection();
            // The listener is set before any retrieval so every transferred chunk updates the
            // batch progress.
            ftpClient.setCopyStreamListener(createListener());
            // Binary mode keeps audio bytes unaltered; passive mode and the 32 KB buffer apply to
            // the transfers that follow.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.pasv();
            ftpClient.setBufferSize(32 * 1024);
            HashMap<String, String> ftpFileMap = getFtpMediaFiles(
                    pathToFileDownload, downloadToPath);
            // An empty or null scan fails the task; the finally block still disconnects.
            if (ftpFileMap == null || ftpFileMap.size() == 0)
                return false;

            Set<Entry<String, String>> ftpFileSet = ftpFileMap.entrySet();
            Iterator<Entry<String, String>> it = ftpFileSet.iterator();
            // HashMap iteration order is unspecified, so files are fetched in no particular order.
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it
                        .next();
                // Incremented before the transfer, so progress reports show the 1-based index of
                // the file in progress.
                mCurFileCount++;
                System.out.println("key= " + entry.getKey() + " and value= "
                        + entry.getValue());
                desPath = entry.getValue();
                srcPath = entry.getKey();
                //在本地创建目录
                File downloadDir = new File(desPath);
                // The mkdirs result is not checked; a directory that could not be created surfaces
                // as a FileNotFoundException from the stream below.
                if (!downloadDir.exists()) {
                    AppLog.d(TAG, "dir " + downloadDir + " not exsits so create!");
                    downloadDir.mkdirs();
                }
                mCurfileName = getCurFileName(pathToFileDownload, srcPath);
                if (!mInitState){
                    mInitState = true;
                    publishProgress(0);
                }

                //获取远程文件名称，开始读取该文件
                fileDownload = new File(downloadDir, srcPath.substring(srcPath.lastIndexOf("/")+1, srcPath.length()));
                fos = new FileOutputStream(fileDownload);
                os = new BufferedOutputStream(fos);
                String filePath = FtpPath.encode(srcPath);
                hadExc = ftpClient.retrieveFile(filePath, os);
                // Closing the buffered stream also closes fos, and both are nulled so the finally
                // block does not close them again.
                os.close();
                os = null;
                fos = null;
                // A false result stops the batch with the server reply kept as errorMsg; the
                // finally block then deletes this partial file.
                if (!hadExc) {
                    errorMsg = ftpClient.getReplyString();
                    break;
                } else {
                    mDesFilePathArray.add(fileDownload.getAbsolutePath());
                    // Cancellation is checked only after a file completes, so a cancelled file
                    // stays local but its remote copy is neither deleted nor reported.
                    if (operationIsCancled()){
                        break;
                    }
                    //可以做文件管理
                    if (hadExc) {
                        if (mIsMove){
                            // The remote delete happens only after the local file is complete; its
                            // result is not checked.
                            ftpClient.deleteFile(filePath);
                            mFileChangeCallBack.OnFileMove(srcPath, fileDownload.getAbsolutePath());
                        }else{
                            mFileChangeCallBack.OnFileCopy(srcPath, fileDownload.getAbsolutePath());
                        }
                    }
                }
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            hadExc = false;
        } catch (IOException e) {
            e.printStackTrace();
            hadExc = false;
        } finally {
            try {
                if (os != null)
                    os.close();
                if (fos != null)
                    fos.close();
                // Removes the file last written only when the batch ended in failure.
                if (!hadExc && fileDownload != null)
                    fileDownload.delete();
                if (ftpClient.isConnected())
                    disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // True when every file was retrieved or the loop stopped on cancel after a complete file.
        return hadExc;

    }

    /**
     * Each chunk reported by commons-net is folded into the batch-wide byte count and published as
     * a percentage.
     */
    private CopyStreamListener createListener() {
        return (new CopyStreamListener() {
            private long megsTotal = 0;
            /**
             * Handles the occasion of bytes being transferred and totals it up so the user can be told how many bytes have been transferred. This method is invoked after the bytes have been transferred so
             * the totalBytesTransferred should be adjusted by bytesTransferred bytes immediately.
             *
             * @param event CopyStreamEvent
             */
            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                // Forwards the event's counts to the three-argument overload so both entry points
                // share one calculation.
                bytesTransferred(event.getTotalBytesTransferred(), event
                        .getBytesTransferred(), event.getStreamSize());
            }

            @Override
            public void bytesTransferred(long totalBytesTransferred,
                                         int bytesTransferred, long streamSize) {
                Integer progress = Integer.valueOf(0);
                mCurDownloadFileSize += bytesTransferred;
                // Uses the batch totals rather than the per-file streamSize, e.g. 5 MB transferred
                // of 20 MB scanned gives 25.
                progress = (int)(mCurDownloadFileSize * 100 / mTotalFileSize);
                publishProgress(progress);
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Progress goes to the listener only if one was given; the file index, count, name and
        // labels come from fields the download loop updates.
        if (mfmProCallback != null)
            mfmProCallback.onProgress(values[0], mCurFileCount, mTotalFileCount, mCurfileName, mFromPath, mToPath);
    }
}
