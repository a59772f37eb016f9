package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.util.AppLog;

import api.FtpPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Lists one folder of the device over FTP. The folder is taken relative to the working directory
 * the server reports after login, like the other tasks' paths; the entries go to onSuccess, and a
 * failed login or a path that is not a folder to onFailed.
 */
public class ListTask extends BaseTask {

	private String TAG = "ListTask";
	private FileManagerCallBack<ArrayList<FTPFile>> mListCallback;
	private ArrayList<FTPFile> mFiles;
	private String mErrorMsg;

	public ListTask(FileManagerCallBack<ArrayList<FTPFile>> listCallback) {
		mListCallback = listCallback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] is the folder to list.
		String dir = (String) params[0];
		try {
			if (!openConnection()) {
				mErrorMsg = "connect to ftp failed";
				return false;
			}
			String workingDir = ftpClient.printWorkingDirectory();
			String path = workingDir + (dir.startsWith("/") ? dir : "/" + dir);
			FTPFile[] files = checkIfDirectory(FtpPath.encode(path));
			if (files == null) {
				mErrorMsg = ftpClient.getReplyString();
				return false;
			}
			mFiles = new ArrayList<FTPFile>(Arrays.asList(files));
			AppLog.d(TAG, "list " + path + ", " + mFiles.size() + " entries");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			mErrorMsg = e.toString();
			return false;
		} finally {
			if (ftpClient != null && ftpClient.isConnected()) {
				disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mListCallback == null) {
			return;
		}
		if (operationIsCancled()) {
			mListCallback.onCancled(mFiles);
		} else if ((Boolean) result) {
			mListCallback.onSuccess(mFiles, null);
		} else {
			mListCallback.onFailed(0, mErrorMsg, mFiles);
		}
	}
}
