/*
 * Copies a list of track files from one local directory into another on the phone's own file
 * system, as a background task. doInBackground takes the file list and target directory from its
 * arguments, builds "name(path)" labels for source and target, then copies the files one at a time
 * through copyPhoneFileToPhone and stops at the first failure. Bytes written are summed across all
 * files into one percentage, which is reported with the current file index and title. Absolute
 * paths of copied files gather in desFileArray, which onPostExecute passes to the cancel, success
 * or failure callback.
 */
package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileChangeCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerProgressCallback;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhoneFileCopyTask extends BaseTask
{
	private FileManagerCallBack<String> mFileManagerCallback;
	private FileManagerProgressCallback mFileManagerProgressCallback;
	private FileChangeCallBack mFileChangeCallBack;
	/**
	 * Target paths of files fully copied so far; recreated on each doInBackground run and handed
	 * to whichever final callback fires.
	 */
	private ArrayList<String> desFileArray;
	private long mTotalFileSize = 0;
	/**
	 * Running byte count over the whole batch, not per file, so the percentage covers all files
	 * against mTotalFileSize.
	 */
	private long mCurSendFileSize = 0;
	private int mTotalFileCount = 0;
	private int mCurFileCount = 0;
	private String mCurfileName;
	private String errorMsg;
	private String TAG = "PhoneFileCopyTask";
	/**
	 * Last percentage published; doInBackground reads it to avoid sending 100 twice.
	 */
	private int mCurrentProcess = 0;
	private String desPath;
	private String mFromPath, mToPath;
	/**
	 * Makes sure a 0% update goes out once, just before the first file is copied.
	 */
	private boolean mInitState = false; // 是否被初始化

	public PhoneFileCopyTask(FileManagerCallBack<String> fileManagerCallBack,
			FileManagerProgressCallback fileManagerProgressCallback,
			FileChangeCallBack fileChangeCallBack)
	{
		this.mFileManagerCallback = fileManagerCallBack;
		this.mFileManagerProgressCallback = fileManagerProgressCallback;
		this.mFileChangeCallBack = fileChangeCallBack;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mFileManagerProgressCallback != null)
		{
			// values[0] is the batch percentage; the other arguments are read from the task fields
			// when the update is delivered.
			mFileManagerProgressCallback.onProgress(values[0], mCurFileCount,
					mTotalFileCount, mCurfileName, mFromPath, mToPath);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected Object doInBackground(Object... values)
	{
		@SuppressWarnings("unchecked")
		ArrayList<TrackFileInfo>  paths = (ArrayList<TrackFileInfo> ) values[0];
		desPath = (String) values[1];
		StringUtils.getFileName(desPath);
		mToPath = StringUtils.getFileName(desPath) + "(" + desPath + ")";
		// The source label comes from the first file's parent only, so it assumes all files share
		// one directory.
		String fromPath = StringUtils.getParentPath(paths.get(0).trackUrl);
		String fromName = StringUtils.getFileName(fromPath);
		if (fromName!=null) {
			fromPath = fromName + "(" + fromPath + ")";
		} 
		mFromPath = fromPath;
		boolean result = false;
		desFileArray = new ArrayList<String>(); //拷贝的文件列表
		// Totalled before the loop so every chunk's percentage is relative to the whole batch.
		mTotalFileSize = getPhoneTotalFileSize(paths);
		mTotalFileCount = paths.size();
		for (TrackFileInfo trackFileInfo : paths)
		{

			mCurFileCount++;
			mCurfileName = trackFileInfo.trackTitle;
			if (mInitState == false)
			{
				publishProgress(0);
				mInitState = true;
			}
			result = copyPhoneFileToPhone(trackFileInfo.trackUrl, desPath);
			// The last attempt decides the result, so true means every file was copied or skipped;
			// a cancel also returns false here.
			if (result == false)
			{
				break;
			}
		}
		// Sends a closing 100% when the byte count did not reach it, e.g. after a failure or when
		// every file was skipped.
		if (mCurrentProcess != 100)
		{
			publishProgress(100);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		if (operationIsCancled())
		{
			if (mFileManagerCallback != null)
			{
				mFileManagerCallback.onCancled(desFileArray);
			}

			// Clears the cancel flag after reporting so it does not stay set for later checks.
			mIsCancled = false;
		}
		else
		{
			if ((Boolean) result == true)
			{
				if (mFileManagerCallback != null)
				{
					mFileManagerCallback.onSuccess(null, desFileArray);
				}
			}
			else
			{
				if (mFileManagerCallback != null)
				{
					// errorMsg holds the text of the last exception caught during copying.
					mFileManagerCallback.onFailed(0, errorMsg, desFileArray);
				}
			}
		}
	}

	private boolean copyPhoneFileToPhone(String srcPath, String desPath)
	{
		boolean result = false;
		File srcfile = new File(srcPath);
		// The copy keeps the source file's name; an existing file of that name in desPath is
		// overwritten.
		File desfile = new File(desPath + "/" + srcfile.getName());
		// A file already in the target directory counts as success without being copied or listed;
		// the check compares strings, so a trailing slash makes it fail.
		if (srcfile.getParent().equals(desPath)) {
			AppLog.d(TAG, "srcfile.getParent() = " + srcfile.getParent() + " desPath =" + desPath);
			return true;
		}
		FileInputStream fin = null;
		FileOutputStream fout = null;
		boolean copied = false;
		try
		{
			fin = new FileInputStream(srcfile);
			fout = new FileOutputStream(desfile);
			byte[] buf = new byte[1024];
			int c;
			long totalSizeofFile = fin.available();
			// Cancellation is checked before each 1024-byte chunk, so a cancel stops mid-file.
			while (((c = fin.read(buf)) > 0) && (operationIsCancled() == false))
			{
				fout.write(buf, 0, c);
				mCurSendFileSize += c;
				// E.g. 3000 of 12000 total bytes gives 25.
				mCurrentProcess = (int) (mCurSendFileSize * 100 / mTotalFileSize);
				publishProgress(mCurrentProcess);
			}
			;
			fout.close();
			// Set only after the output is closed, so the catch block keeps a complete file.
			copied = true;
			fin.close();
			// On cancel the partial target is removed and false ends the batch loop.
			if (operationIsCancled())
			{
				// 删除文件
				desfile.delete();
				return false;
			}

			desFileArray.add(desfile.getAbsolutePath());

			
			mFileChangeCallBack.OnFileCopy(srcPath,desfile.getAbsolutePath());
			// Mirrors the copy in the downloaded-file records and saves them.
			mAppContext.mDownloadedFileManager.copyFile(srcPath,
					desfile.getAbsolutePath());
			mAppContext.mDownloadedFileManager.saveToConfig();
			AppLog.d(TAG, "copy success");
			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errorMsg = e.toString();
			closeQuietly(fout);
			closeQuietly(fin);
			// Removes partial output only if it was opened and the copy did not complete.
			if (fout != null && !copied)
			{
				desfile.delete();
			}
		}

		return result;
	}

	private void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
