/*
 * Deletes a list of tracks from the FTP server in the background and reports the outcome to a
 * callback. Each entry is resolved against the server's initial working directory. For a
 * directory, its music files are deleted one by one and then the directory is removed; a plain
 * file is deleted directly. Each deleted path is reported through the file-change callback as it
 * goes, and processing stops at the first failure.
 */
package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileChangeCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.ams501.util.MusicSuffix;
import com.minelix.ams501.util.AppLog;

import api.FtpPath;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

public class DeleteTask extends BaseTask {
	
	private String TAG ="deleteTask";
	FileManagerCallBack<String> mdeletecallback;

	/**
	 * Source paths of entries fully deleted, in order. The callback receives them on both success
	 * and failure, so a failure still reports what was removed before it.
	 */
	private ArrayList<String> desPathArray;
	private String error_msg;
	
	private FileChangeCallBack mFileChangeCallBack;
	public DeleteTask(FileManagerCallBack<String> deleteCallback,FileChangeCallBack fileChangeCallBack) {
		desPathArray=new ArrayList<String>();
		mdeletecallback=deleteCallback;
		mFileChangeCallBack=fileChangeCallBack;
	}
	private Boolean delete(ArrayList<TrackFileInfo> trackFileArray) {
		try {
			boolean delFileresult = false;
			openConnection();
			boolean deleteResult = true;
			ftpClient.setDefaultTimeout(10000);
			// Captured once, before any cwd, because checkIfDirectory moves the working directory
			// for every entry.
			String workingDir = ftpClient.printWorkingDirectory();
			for(TrackFileInfo fileName : trackFileArray) {
				String srcPath = fileName.trackUrl;
				// Builds an absolute path: working directory /home and track music/a.mp3 give
				// /home/music/a.mp3.
				String directoryPath = workingDir + (srcPath.startsWith("/") ? srcPath : ("/" + srcPath));
				String fileTodelte = FtpPath.encode(directoryPath);

				AppLog.d(TAG,"delete file "+directoryPath);
				FTPFile[] files=checkIfDirectory(fileTodelte);
				if (files != null)
				{
					AppLog.d(TAG,"delete folder now,folder = "+fileTodelte);
					for(FTPFile ftpFile : files) {
						if (ftpFile.isFile() 
								&& MusicSuffix.isMusicFile(ftpFile.getName())) {
							AppLog.d(TAG, "delete file ," + ftpFile.getName());
							String deletePath = directoryPath + "/" + ftpFile.getName(); 
							// The server receives the encoded path, while the callback receives
							// the plain one.
							delFileresult = ftpClient.deleteFile(FtpPath.encode(deletePath));
							if (delFileresult) {
								mFileChangeCallBack.OnFileDelete(deletePath);
							} else {
								deleteResult = false;
								break;
							}
						}
					}
					if (deleteResult) {
						/* as only music file can be deleted, no other file can exist in the folder,
						* so delete the directory directly when all music file in the folder deleted.
						*/
						ftpClient.rmd(fileTodelte);
					} else {
						break;
					}
				}else{
					AppLog.d(TAG,"deletefile: "+fileTodelte);
					deleteResult = ftpClient.deleteFile(fileTodelte);
					if (deleteResult) {
						mFileChangeCallBack.OnFileDelete(directoryPath);
					}
				}
				if (!deleteResult) {
					break;
				}
				// Reached only when the entry was deleted, since every failure breaks out of the
				// loop above.
				desPathArray.add(srcPath);
			}
			AppLog.d("delete","delete success return now");
			if (!deleteResult) {
				error_msg=ftpClient.getReplyString();
			}
			return deleteResult;
		} catch(IOException ioE) {
			ioE.printStackTrace();
			return false;
		} finally {
			// Nulling the client makes a later setCancled return at once instead of aborting a
			// closed session.
			if(ftpClient != null) {
				disconnect();
				ftpClient = null;
			}
		}
	}

	private void next() {
	};
	
	@Override
	protected Object doInBackground(Object... params) {
        @SuppressWarnings("unchecked")
        ArrayList<TrackFileInfo> tracks = (ArrayList<TrackFileInfo>) params[0];
		
		return delete(tracks);
	}
	
	@Override
    protected void onPostExecute(Object result)
    {
		super.onPostExecute(result);
        AppLog.d(TAG,"onPostExecute now!!");
        // A cancelled task reports nothing, even if the deletion finished.
        if (mdeletecallback != null&&!mIsCancled){
        	if ((Boolean)result==true){
        		mdeletecallback.onSuccess(null, desPathArray);
        	}else{
        		mdeletecallback.onFailed(0, error_msg, desPathArray);
        	}
        }
    }

}
