/*
 * Uploads local files to a device over the inherited FTP connection, optionally recreating each
 * file's parent folder name on the device and optionally deleting sources afterwards as a move.
 * doInBackground connects and reads the working directory as the root. It then builds the target
 * path and labels and calls uploadFile for each item until one fails or a cancel is seen,
 * disconnecting on every return after a successful connect. uploadFile checks device storage,
 * sends the stream and installs a ProgressCallback whose byte counts feed bytesDone and the
 * overall percent. onPostExecute hands uploadedPaths, whose entries depend on createFolders and
 * moveMode, to the result callback.
 */
package app.transfer;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.ams501.util.AppLog;
import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import api.FtpPath;
import progress.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FileUploadTask extends BaseFtpTask
{
    public FileOperationCallback<String> resultListener;
    public FileOperationProgressListener progressListener;
    public CopyListener copyListener;

    /**
     * Reply code read from the FTP client after an IOException in uploadFile; it stays 0 for other
     * failures and is passed to onError.
     */
    public int errorCode;
    public String errorMessage;
    public String srcLabel;
    public String currentFile;
    public String destLabel;

    public ArrayList<FileItem> files;
    /**
     * Holds remote folders created under createFolders, deleted source paths in move mode, or
     * otherwise remote file paths; move mode also appends the source parent and the destination
     * folder at the end.
     */
    public ArrayList<String> uploadedPaths;

    public long totalBytes = 0;
    public long bytesDone = 0;
    public int fileCount = 0;
    public int fileIndex = 0;

    public boolean createFolders = false;
    public boolean moveMode = false;

    public long startTime;

    public static String logTag = "UploadTask";

    public FileUploadTask(FileOperationProgressListener progressListener,
                          boolean createFolders, boolean moveMode,
                          FileOperationCallback<String> resultListener, CopyListener copyListener)
    {
        super();

        this.createFolders = createFolders;
        this.moveMode = moveMode;
        this.resultListener = resultListener;
        this.progressListener = progressListener;
        this.copyListener = copyListener;

        errorCode = 0;
        errorMessage = null;
    }

    /**
     * Makes sure the 0% update is sent once, just before the first transfer, after that file's
     * storage check passes.
     */
    public boolean progressStarted = false;

    @Override
    public Object doInBackground(Object... arg0)
    {
        boolean result = true;
        String desDirFullName;

        // A failed connect sets no errorMessage, so onError then receives null.
        if (!connect())
        {
            AppLog.debug(logTag, "ftp connect to device failed!!!");
            return false;
        }

        String destRootPath;
        startTime = System.currentTimeMillis();

        String currentDir = null;
        uploadedPaths = new ArrayList<String>();

        files = (ArrayList<FileItem>) arg0[0];

        String srcPath = StringUtils.getParentPath(files.get(0).path);
        String srcVolume = StringUtils.getFileName(srcPath);
        srcLabel = srcVolume != null ? (srcVolume + "(" + srcPath + ")")
                : srcPath;

        try
        {
            // The working directory after connecting is the root that desPath is appended to; a
            // null reply is handled as a connection error.
            destRootPath = ftpClient.printWorkingDirectory();
            if (destRootPath == null)
            {
                errorMessage = AppContext.getInstance().getString(
                        R.string.network_connection_error);
                disconnect();
                return false;
            }
        }
        catch (IOException e)
        {
            errorMessage = e.toString();

            disconnect();
            return false;
        }

        // arg0[1] is the destination folder relative to that root: with root /home, both music and
        // /music give /home/music as desdirFullPath.
        String desPath = (String) arg0[1];

        desDirFullName = desPath;
        String destVolume = StringUtils.getFileName(desPath);
        destLabel = destVolume != null ? (destVolume + "(" + desPath + ")")
                : desPath;

        // 设备上目标目录的完整路径
        String desdirFullPath = destRootPath
                + (desPath.startsWith("/") ? desPath
                : "/" + desPath);

        int nFiles = files.size();
        if (nFiles <= 0)
        {
            errorMessage = AppContext.getInstance().getString(R.string.no_files);
            disconnect();
            return false;
        }

        // totalBytes spans every file, so the callback's percent is overall rather than per file.
        totalBytes = calcTotalSize(files);
        fileCount = nFiles;

        int nFilesUploaded = 0;

        for (FileItem fi : files)
        {
            currentFile = fi.title;

            String uploadDir = desdirFullPath;

            if (createFolders)
            {
                // With createFolders each file goes into a subfolder named after the last segment
                // of its local parent: a parent /a/b/Album gives desdirFullPath/Album, and a
                // parent without a slash is used whole since lastIndexOf returns -1.
                String folder = StringUtils.getParentPath(fi.path);
                if (folder != null)
                {
                    String desDirname = folder.substring(folder.lastIndexOf("/") + 1,
                            folder.length());
                    String pastePath = desdirFullPath + "/" + desDirname;
                    ensureDirectory(pastePath, true);
                    uploadDir = pastePath;

                    AppLog.debug(logTag, "desDirname = " + desDirname
                            + " pastePath = " + pastePath);
                    currentDir = pastePath;

                    // Added once per file, so several files from one folder add the same path
                    // repeatedly.
                    uploadedPaths.add(currentDir);
                }
            }

            fileIndex++;

            if (!uploadFile(fi.path, uploadDir))
            {
                AppLog.debug(logTag, "upload failed!!");
                result = false;
                break;
            }
            else
            {
                nFilesUploaded++;
            }

            // Cancel is checked only between files, so the current upload finishes or fails before
            // the loop stops.
            if (isCancelRequested())
            {
                break;
            }
        }

        // When the first upload failed under createFolders, the folder just created for it is
        // removed so no empty folder is left.
        if (nFilesUploaded == 0 && currentDir != null)
        {
            try
            {
                ftpClient.removeDirectory(FtpPath.encode(currentDir));

            }
            catch (IOException e)
            {

                e.printStackTrace();
            }
        }

        // Move mode appends the source parent and the destination folder only when something was
        // already recorded.
        if (uploadedPaths.size() > 0 && moveMode)
        {
            uploadedPaths.add(StringUtils.getParentPath(files.get(0).path));
            uploadedPaths.add(desDirFullName);
        }

        if (ftpClient != null)
        {
            disconnect();
        }

        AppLog.debug(logTag, "upload exit!!");

        return result;
    }

    public final boolean uploadFile(String sourceFile, String desdirFullPath)
    {
        FileInputStream fis = null;
        String desFilePath = null;
        boolean b_uploadDone = false;

        try
        {
            ftpClient.setFileType(2);
            ftpClient.enterLocalPassiveMode();
            // A 32768-byte client buffer and passive mode are set again before every file.
            ftpClient.setBufferSize(32768);
            File srcfile = new File(sourceFile);
            fis = new FileInputStream(srcfile);

            // A new callback per file; each reports the chunk size put, which is added to the
            // shared bytesDone.
            ftpClient.setProgressCallback(createProgressCallback());

            AppLog.debug(logTag, "currentDir = " + desdirFullPath);

            desFilePath = desdirFullPath + "/" + srcfile.getName();

            // fis.available() serves as the file size for the storage check; on refusal the
            // message is formatted with freeSpaceKb and the file title.
            if (!checkStorage(desdirFullPath, fis.available()))
            {
                errorMessage = String.format(context.getString(R.string.device_not_enough_storage),
                        freeSpaceKb, currentFile);
                desFilePath = null;
                return false;
            }

            if (!progressStarted)
            {
                publishProgress(0);
                progressStarted = true;
            }

            // Only the sent path is encoded. The plain desFilePath is what listeners
            // receive.
            b_uploadDone = ftpClient.storeFile(FtpPath.encode(desFilePath),
                    new BufferedInputStream(fis));
            if (b_uploadDone)
            {
                // Move mode deletes the local source only after storeFile reports success, and
                // records the source path rather than the remote one.
                if (moveMode)
                {
                    srcfile.delete();
                    uploadedPaths.add(sourceFile);

                    copyListener.onMoved(srcfile.getAbsolutePath(), desFilePath);
                }
                else
                {
                    // Under createFolders the remote folder was already recorded in
                    // doInBackground, so the file path itself is not added.
                    if (!createFolders)
                    {
                        uploadedPaths.add(desFilePath);
                    }

                    copyListener.onChanged(srcfile.getAbsolutePath(),
                            desFilePath);
                }
            }

            AppLog.debug(logTag, "Rreturn now");

            return b_uploadDone;
        }
        catch (FileNotFoundException e)
        {
            errorMessage = e.toString();
            e.printStackTrace();
        }
        catch (IOException e1)
        {
            AppLog.debug(logTag, "IOException " + e1);
            e1.printStackTrace();

            try
            {
                AppLog.debug(logTag, "IoException,so try to get Error code!");
                // The reply code goes to errorCode for onError; if reading it also fails,
                // errorCode keeps its earlier value.
                errorCode = ftpClient.getReply();
            }
            catch (IOException e)
            {
                AppLog.debug(logTag, "e = " + e.toString());
            }
        }
        finally
        {
            // 上传未成功时删除设备上残留的文件
            if (!b_uploadDone && desFilePath != null)
            {
                // Runs whenever desFilePath was set but the upload did not finish. That includes
                // any exception; a refused storage check clears desFilePath first.
                try
                {
                    ftpClient.deleteFile(FtpPath.encode(desFilePath));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public final ProgressCallback createProgressCallback()
    {
        return new ProgressCallback()
        {
            @Override
            public void onBytesTransferred(long done, int put, long total)
            {
                bytesDone += put;

                // Same overall formula as the copy task: 16384 done of 65536 total gives 25.
                int percent = (int) (bytesDone * 100 / totalBytes);

                publishProgress(percent);
            }
        };
    }

    @Override
    public void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Cancel takes priority over result: a cancelled run reports onCancelled with the paths
        // recorded so far, even when every upload succeeded.
        if (isCancelRequested())
        {
            if (progressListener != null)
                progressListener.onProgress(-1, 0, 0, null, null, null, -1);
            if (resultListener != null)
            {
                resultListener.onCancelled(uploadedPaths);
            }
        }
        else
        {
            boolean b_result = (boolean) result;

            if (b_result)
            {
                System.out.println("RESULT: " + result);
                if (resultListener != null)
                {
                    resultListener.onSuccess(null, uploadedPaths);
                }
            }
            else
            {
                if (progressListener != null)
                    progressListener.onProgress(-1, 0, 0, null, null, null, -1);
                if (resultListener != null)
                {
                    // errorMessage may be null here, as after a failed connect.
                    resultListener.onError(errorCode, errorMessage,
                            uploadedPaths);
                }
            }
        }

    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        long currentTime = System.currentTimeMillis();
        // Bytes per second since startTime, which is set after connecting, so connect time does
        // not lower the speed.
        double speed = bytesDone * 1000.0 / (currentTime - startTime);
        if (progressListener != null)
        {
            progressListener.onProgress(values[0], fileIndex, fileCount, currentFile,
                    srcLabel, destLabel, speed);
        }

    }

}
