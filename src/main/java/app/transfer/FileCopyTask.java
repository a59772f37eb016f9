/*
 * Copies a list of local files into one destination folder and reports progress and results
 * through three listeners. doInBackground builds the source and destination labels, sums the total
 * size once, then calls copyFile for each item. copyFile streams the bytes and updates the shared
 * bytesDone and percent counters. onProgressUpdate combines those counters with startTime to give
 * progressListener a speed figure, and onPostExecute picks the cancel, success or error callback,
 * each handed copiedFiles.
 */
package app.transfer;

import com.minelix.ams501.util.AppLog;
import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 本地文件复制任务
 * 使用FileOperationProgressListener监听进度
 */
public class FileCopyTask extends BaseFtpTask
{
    public FileOperationCallback<String> resultListener;
    public FileOperationProgressListener progressListener;
    public CopyListener copyListener;

    public String destLabel;
    public String destPath;
    public String currentFile;
    public String srcLabel;

    public String errorMessage;

    /**
     * Absolute destination paths of the files finished so far, so on error or cancel the callbacks
     * receive only what completed.
     */
    public ArrayList<String> copiedFiles;

    /**
     * Comes from calcTotalSize over all selected items and is the divisor of the overall percent;
     * bytesDone keeps adding across files and is never reset per file.
     */
    public long totalBytes = 0;
    public long bytesDone = 0;
    public int fileCount = 0;
    public int fileIndex = 0;

    public long startTime;

    public String logTag = "PhoneFileCopyTask";

    // 文件复制进度，整体
    public int percent = 0;
    /**
     * Makes sure the 0% update is published only once, before the first file.
     */
    public boolean progressStarted = false;

    public FileCopyTask(FileOperationCallback<String> resultListener,
                        FileOperationProgressListener progressListener, CopyListener copyListener)
    {
        super();
        this.resultListener = resultListener;
        this.progressListener = progressListener;
        this.copyListener = copyListener;
    }

    @Override
    public Object doInBackground(Object... arg0)
    {
        boolean b_success = false;
        ArrayList<FileItem> lstSelectedFiles;
        // arg0[0] must be the list of FileItem and arg0[1] the destination folder path; the list
        // needs at least one item, because its first element supplies the source label.
        lstSelectedFiles = (ArrayList<FileItem>) arg0[0];
        destPath = (String) arg0[1];

        StringUtils.getFileName(destPath);
        destLabel = StringUtils.getFileName(destPath) + "(" + destPath + ")";

        String srcPath = StringUtils.getParentPath(lstSelectedFiles.get(0).path);
        String srcVolume = StringUtils.getFileName(srcPath);
        srcLabel = srcVolume != null ? srcVolume + "(" + srcPath + ")" : srcPath;

        copiedFiles = new ArrayList<String>();

        totalBytes = calcTotalSize(lstSelectedFiles);
        startTime = System.currentTimeMillis();

        fileCount = lstSelectedFiles.size();
        for (FileItem fi : lstSelectedFiles)
        {
            // fileIndex becomes 1-based once incremented, so while the second of five items is
            // copied the progress reports index 2 of count 5.
            fileIndex++;
            String srcPath1 = fi.path;
            String curfile = fi.title;
            currentFile = curfile;

            if (!progressStarted)
            {
                publishProgress(0);
                progressStarted = true;
            }

            // Any false result, whether from an exception or a cancel, ends the loop, and later
            // items are not attempted.
            b_success = copyFile(srcPath1, destPath);

            if (!b_success)
            {
                break;
            }
        }

        // Sends a final 100 when the per-chunk percent never reached it, such as after a break or
        // when the only item sat in the destination folder already and nothing was written.
        if (percent != 100)
        {
            publishProgress(100);
        }

        return b_success;
    }

    public final boolean copyFile(String sourceFile, String desPath)
    {
        File srcfile = new File(sourceFile);
        File desfile = new File(desPath + "/" + srcfile.getName());

        // A file whose parent is already the destination counts as copied: true is returned
        // without writing, and it is neither added to copiedFiles nor passed to the listeners.
        if (srcfile.getParent().equals(desPath))
        {
            AppLog.debug(logTag, "srcfile.getParent() = " + srcfile.getParent()
                    + " desPath =" + desPath);
            return true;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(srcfile);
            fos = new FileOutputStream(desfile);
            byte data[] = new byte[1024];
            int temp = 0;

            fis.available();

            // Reads 1024-byte chunks; the cancel check before each write means at most one read
            // chunk goes unwritten.
            while ((temp = fis.read(data)) > 0)
            {
                if (isCancelRequested())
                    break;

                fos.write(data, 0, temp);

                bytesDone += temp;
                // Overall percent: with totalBytes 2048 and bytesDone 512, 512*100/2048 gives 25;
                // multiplying before dividing keeps integer division from rounding every step to
                // zero.
                percent = (int) (bytesDone * 100 / totalBytes);

                publishProgress(percent);
            }
            fos.close();
            fis.close();

            // A cancelled copy leaves a partial destination file, which is deleted before
            // returning false.
            if (isCancelRequested())
            {
                desfile.delete();
                return false;
            }

            copiedFiles.add(desfile.getAbsolutePath());

            copyListener.onChanged(sourceFile,
                    desfile.getAbsolutePath());

            // The downloaded file manager records the new copy and is then saved, so its stored
            // state includes the destination path.
            context.mDownloadedFileManager.copyFile(sourceFile,
                    desfile.getAbsolutePath());

            context.mDownloadedFileManager.saveToConfig();

            AppLog.debug(logTag, "copy success");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorMessage = e.toString();
        }
        finally
        {
            // Covers the exception path, where the streams were not closed above.
            closeQuietly(fos);
            closeQuietly(fis);
        }

        return false;
    }

    private static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
        long currentTime = System.currentTimeMillis();
        // Average bytes per second since startTime: 3,000,000 bytes after 1500 ms gives 2,000,000.
        double speed = bytesDone * 1000.0 / (currentTime - startTime);
        if (progressListener != null)
        {
            progressListener.onProgress(values[0], fileIndex, fileCount, currentFile,
                    srcLabel, destLabel, speed);
        }

        super.onProgressUpdate(values);

    }

    @Override
    public void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        if (isCancelRequested())
        {
            if (progressListener != null)
            {
                // On cancel the listener gets percent -1 with zero counts and null labels, then
                // the result callback receives the partial copiedFiles list.
                progressListener.onProgress(-1, 0, 0, null, null, null, -1);
            }
            if (resultListener != null)
            {
                resultListener.onCancelled(copiedFiles);
            }

            // Clears the inherited cancelled flag once the cancel has been reported.
            cancelled = false;
        }
        else
        {
            // result is the boolean returned by doInBackground, unboxed here.
            boolean b_result = (boolean) result;

            if (b_result)
            {
                if (resultListener != null)
                {
                    resultListener.onSuccess(null, copiedFiles);
                }
            }
            else
            {
                if (progressListener != null)
                    progressListener.onProgress(-1, 0, 0, null, null, null, -1);
                if (resultListener != null)
                {
                    resultListener.onError(0, errorMessage, copiedFiles);
                }
            }

        }
    }

}
