/*
 * Uploads local track files to an FTP server as a background task, deleting each local file after
 * a successful store when the task is a move. doInBackground opens the connection, resolves the
 * target as the server's working directory plus the given destination, and uploads files one by
 * one through upload, stopping at the first failure or after a cancel; in folder mode each file
 * goes into a subdirectory named after its local parent directory. A CopyStreamListener adds
 * transferred bytes to a counter shared by all files, so progress is a percentage of the whole
 * batch. mHandledFiles and errorMsg carry the outcome to the callbacks in onPostExecute.
 */
package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileChangeCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerProgressCallback;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import api.FtpPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class UploadTask extends BaseTask
{
	private static String TAG = "UploadTask";
	private FileManagerCallBack<String> mftpTaskCallback;
	private FileManagerProgressCallback mfmProCallback;
	private FileChangeCallBack mFileChangeCallBack;
	/**
	 * mCurReadFileSize is updated by the stream listener and accumulates across files.
	 */
	private long mTotalFileSize = 0, mCurReadFileSize = 0;
	private int mTotalFileCount = 0, mCurFileCount = 0;
	private String errorMsg;
	/**
	 * Local paths whose store call returned, successful or not; the source directory is appended
	 * at the end when the list is not empty.
	 */
	private ArrayList<String> mHandledFiles;
	private ArrayList<TrackFileInfo> mMediaPath;
	/**
	 * mIsFolder puts uploads into a per-folder subdirectory; mIsMove deletes the local file after
	 * a successful store.
	 */
	private boolean mIsFolder = false, mIsMove = false;
	private String mCurfileName;

	private boolean mInitState = false; // 是否被初始化
	private String mFromPath, mToPath;

	public UploadTask(FileManagerProgressCallback fmProCallback,
			boolean isFolder, boolean isMove,
			FileManagerCallBack<String> fileManagerTaskCallback,
			FileChangeCallBack fileChangeCallBack)
	{
		this.mIsFolder = isFolder;
		this.mIsMove = isMove;
		this.mftpTaskCallback = fileManagerTaskCallback;
		this.mfmProCallback = fmProCallback;
		this.mFileChangeCallBack = fileChangeCallBack;
	}

	/**
	 * Stores one local file under currentPath with the file's own name and returns storeFile's
	 * result, or false on an I/O exception.
	 */
	private boolean upload(String mLocalFilepath, String currentPath)
	{
		// 传输文件
		boolean result = false;
		String desPath = null;
		FileInputStream fis = null;
		try
		{
			File file;
			// Binary mode and buffer size are set again on every call, before each store.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.pasv();
			// 设置ftpClient的缓冲区
			ftpClient.setBufferSize(1024 * 32);

			file = new File(mLocalFilepath);

			fis = new FileInputStream(file);
			// A fresh listener per file, all feeding the task's shared byte counter.
			ftpClient.setCopyStreamListener(this.createListener());
			AppLog.d(TAG, "currentDir = " + currentPath);

			desPath = currentPath + "/" + file.getName();

			// Only the names sent to the server (store and cleanup delete) are re-encoded; callbacks
			// use desPath as built.
			result = ftpClient.storeFile(
					FtpPath.encode(desPath),
					new BufferedInputStream(fis));
			// Skipped when storeFile throws, so only files whose store returned are listed.
			mHandledFiles.add(mLocalFilepath);
			if (result)
			{
				if (mIsMove)
				{
					// For a move the local file is deleted only after the server accepted the
					// store.
					file.delete();
					mFileChangeCallBack.OnFileMove(file.getAbsolutePath(),
							desPath);
				}
				else
				{
					mFileChangeCallBack.OnFileCopy(file.getAbsolutePath(),
							desPath);
				}

			}

			AppLog.d(TAG, "Rreturn now");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (IOException e)
		{
			AppLog.d(TAG, "IOException " + e);
			e.printStackTrace();
			result = false;
		}
		finally
		{
			// Overwritten with the server's last reply after every attempt, so after a failure it
			// describes the failed file.
			errorMsg = ftpClient.getReplyString();
			AppLog.d(TAG, "replyMsg = " + errorMsg);
			// Removes a partial remote file on failure; desPath is still null when opening the
			// local file failed, so no remote delete is sent.
			if (result == false && desPath != null)
			{
				try
				{
					ftpClient.deleteFile(FtpPath.encode(desPath));
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

			}
		}

		return result;
	}

	private CopyStreamListener createListener()
	{
		return new CopyStreamListener()
		{
			private long megsTotal = 0;

			@Override
			public void bytesTransferred(CopyStreamEvent event)
			{
				bytesTransferred(event.getTotalBytesTransferred(),
						event.getBytesTransferred(), event.getStreamSize());
			}

			@Override
			public void bytesTransferred(long totalBytesTransferred,
					int bytesTransferred, long streamSize)
			{
				mCurReadFileSize += bytesTransferred;
				// E.g. 512 KB transferred of a 2 MB batch gives 25.
				Integer avaible = (int) (mCurReadFileSize * 100 / mTotalFileSize);
				publishProgress(avaible);
			}
		};
	}

	@Override
	protected Object doInBackground(Object... values)
	{
		boolean result = true;
		// Returns false without setting errorMsg when the connection cannot be opened.
		if (openConnection() == false)
		{
			AppLog.d(TAG, "ftp connect to device failed!!!");
			return false;
		}

		String desPath = null;
		String desDir = null;
		String desDirname = null;
		String pastePath;
		mHandledFiles = new ArrayList<>();

		mMediaPath = (ArrayList<TrackFileInfo>) values[0];
		if (mMediaPath.isEmpty())
		{
			errorMsg = "没有文件";
			disconnect();
			return false;
		}
		String fromPath = StringUtils.getParentPath(mMediaPath.get(0).trackUrl);
		String fromName = StringUtils.getFileName(fromPath);
		if (fromName!=null) {
			fromPath = fromName + "(" + fromPath + ")";
		} 
		mFromPath = fromPath;
		// 获取远程当前路径
		String remotePath = null;
		try
		{
			// The working directory right after connecting is the base for the destination.
			remotePath = ftpClient.printWorkingDirectory();
		}
		catch (IOException e1)
		{
			errorMsg = e1.toString();
			disconnect();
			return false;

		}

		if (remotePath == null)
		{
			errorMsg = "网络连接错误";
			disconnect();
			return false;
		}

		String desStr = (String) values[1];
		String toPath = desStr;
		String desName = StringUtils.getFileName(toPath);
		if (desName!=null) {
			toPath = desName + "(" + toPath + ")";
		} 
		mToPath = toPath;
		// E.g. remotePath "/home" with desStr "music" or "/music" both give "/home/music".
		desPath = remotePath + (desStr.startsWith("/") ? desStr : "/" + desStr);

		int count = mMediaPath.size();
		if (count > 0)
		{
			mTotalFileSize = getPhoneTotalFileSize(mMediaPath);
			int finishCount = 0;
			mTotalFileCount = mMediaPath.size();
			String dirname = null;
			for (TrackFileInfo trackFile : mMediaPath)
			{
				String path = trackFile.trackUrl;
				mCurfileName = trackFile.trackTitle;
				pastePath = desPath;
				if (mIsFolder)
				{
					dirname = StringUtils.getParentPath(path);
					if (dirname != null)
					{
						// E.g. a parent of "/sdcard/Songs" gives "Songs", so the file goes to
						// desPath + "/Songs", created by checkDir first.
						desDirname = dirname
								.substring(dirname.lastIndexOf("/") + 1, dirname
										.length());
						pastePath = pastePath + "/" + desDirname;
						checkDir(pastePath, true);
						AppLog.d(TAG, "desDirname = " + desDirname + " pastePath = "
								+ pastePath);
						// Remembers the last folder created so it can be removed if nothing
						// uploads.
						desDir = pastePath;
					}
				}
				mCurFileCount++;

				if (mInitState == false)
				{
					publishProgress(0);
					mInitState = true;
				}
				if (upload(path, pastePath) == false)
				{
					result = false;
					AppLog.d(TAG, "upload failed!!");
					break;
				}

				finishCount++;
				// Cancellation is checked only between files, after a successful upload.
				if (operationIsCancled())
				{
					break;
				}
			}
			if (finishCount == 0)
			{

				if (desDir != null)
				{
					try
					{
						ftpClient.rmd(desDir);
					}
					catch (IOException e)
					{

						e.printStackTrace();
					}
				}
			}
			if (mHandledFiles.size() > 0)
			{
				// Any attempted file makes the local source directory the last entry the callbacks
				// receive.
				mHandledFiles.add(StringUtils.getParentPath(mMediaPath.get(0).trackUrl));
			}
			if (ftpClient != null)
			{
				disconnect();
			}
		}
		else
		{
			errorMsg = "没有文件";
			return false;
		}
		AppLog.d(TAG, "upload exit!!");
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		if (this.operationIsCancled())
		{
			if (mftpTaskCallback != null)
			{
				mftpTaskCallback.onCancled(mHandledFiles);
			}

		}
		else
		{
			if ((Boolean) result == true)
			{
				System.out.println("RESULT: " + result);
				if (mftpTaskCallback != null)
				{
					mftpTaskCallback.onSuccess(null, mHandledFiles);
				}
			}
			else
			{
				if (mfmProCallback != null)
				{
					// A -1 progress tells the progress listener the upload failed, before the
					// failure callback runs.
					mfmProCallback.onProgress(-1, 0L, 0L, null, null, null);
				}
				if (mftpTaskCallback != null)
				{
					// errorMsg may be a server reply, an exception text or a fixed message.
					mftpTaskCallback.onFailed(0, errorMsg, mHandledFiles);
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		if (mfmProCallback != null)
		{
			mfmProCallback.onProgress(values[0], mCurFileCount,
					mTotalFileCount, mCurfileName, mFromPath, mToPath);
		}

	}
}
