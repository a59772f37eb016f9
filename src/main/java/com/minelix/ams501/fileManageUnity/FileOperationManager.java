/*
 * Routes copy, move, delete and list requests for music files between the phone's external storage
 * and a remote device. The route depends on whether the first source item is a PHONE_TRACK and
 * whether the destination starts with the external storage directory. Phone-side deletes and moves
 * run synchronously on the calling thread; other transfers go to task objects that get the
 * caller's callbacks plus the shared onFileChangeCallBack. That callback reposts each delete, copy
 * and move event to the main looper and fans it out to the registered OnFileChangeListeners, while
 * copy and move helpers record their task in mCurrentTask for cancellation.
 */
package com.minelix.ams501.fileManageUnity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.minelix.ams501.fileManageTask.BaseTask;
import com.minelix.ams501.fileManageTask.DeleteTask;
import com.minelix.ams501.fileManageTask.DeviceCopyTask;
import com.minelix.ams501.fileManageTask.DownloadTask;
import com.minelix.ams501.fileManageTask.ListTask;
import com.minelix.ams501.fileManageTask.MoveTask;
import com.minelix.ams501.fileManageTask.PhoneFileCopyTask;
import com.minelix.ams501.fileManageTask.UploadTask;
import com.minelix.dms500.AppContext;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.EasyRunnable;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

public class FileOperationManager {
	/**
	 * Shared instance, created lazily by getInstance with the context of its first caller.
	 */
	private static FileOperationManager mFileOperationManager = null;
	/**
	 * Read inside runnables posted to the main looper, so every listener is called on the UI
	 * thread.
	 */
	private ArrayList<OnFileChangeListener> mOnFileChangeListenerList;
	private Context mContext;
	/**
	 * One instance serves both the local delete and move code and every task, so all file changes
	 * reach the listeners through the same main-thread path.
	 */
	private onFileChangeCallBack mOnFileChangeCallBack;
	private String TAG = "FileOperationManager";
	public AppContext mAppContext;
	
	/**
	 * Passed as the first argument of onFailed; 1001 covers empty input, missing sources, a bad
	 * destination and failed local moves, while 1002 is used only when a local delete fails.
	 */
	private final int FILE_NOT_EXIST_ERROR = 1001;
	private final int FILE_OPERATION_ERROR = 1002;
	/**
	 * Bound to the main looper, so events raised from any thread are delivered on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Most recent task started by a copy or move helper; listFtpfiles and the device branch of
	 * deleteFile do not set it, so cancleCurentTask cannot reach those tasks.
	 */
	private BaseTask mCurrentTask;

	public static interface OnFileChangeListener {
		public void onFileDelete (String filePath);
		public void onFileCopy (String sourcePath, String targetPath);
		public void onFileMove(String srcPath, String targetPath);
	}

	/**
	 * A directly constructed instance has its own listener list, separate from the one held by
	 * getInstance.
	 */
	public FileOperationManager(Context ctx) {
		mContext = ctx;
		mOnFileChangeListenerList = new ArrayList<OnFileChangeListener>();
		mOnFileChangeCallBack = new onFileChangeCallBack();
		mAppContext = AppContext.getInstance();
	}
	
	/**
	 * Each method wraps its arguments in an EasyRunnable and posts it, instead of calling the
	 * listeners directly on the reporting thread.
	 */
	public class onFileChangeCallBack implements FileChangeCallBack{

		@Override
		public void OnFileDelete(final String filePah) {
			// The path passed to the EasyRunnable constructor is read back inside run as mObject1.
			mHandler.post(new EasyRunnable(filePah) {
				@Override
				public void run() {
					String filePath = (String) mObject1;
					for(OnFileChangeListener listener : mOnFileChangeListenerList) {
						listener.onFileDelete(filePath);
					}
				}
			});
		}

		@Override
		public void OnFileCopy(final String srcPath, final String desPath) {
			// Source and destination are carried as mObject1 and mObject2, in that order.
			mHandler.post(new EasyRunnable(srcPath, desPath) {
				@Override
				public void run() {
					String srcPath = (String) mObject1;
					String desPath = (String) mObject2;
					AppLog.d(TAG, "mOnFileChangeListenerList.size = " + mOnFileChangeListenerList.size());
					for(OnFileChangeListener listener : mOnFileChangeListenerList) {
						listener.onFileCopy(srcPath, desPath);
					}
					
				}
			});
		}

		@Override
		public void OnFileMove(final String srcPath, final String desPath) {
			mHandler.post(new EasyRunnable(srcPath, desPath) {
				@Override
				public void run() {
					String srcPath = (String) mObject1;
					String desPath = (String) mObject2;
					for(OnFileChangeListener listener : mOnFileChangeListenerList) {
						listener.onFileMove(srcPath, desPath);
					}
					
				}
			});
		}
		
	}
	
	/**
	 * Null is ignored, but duplicates are not checked, so a listener added twice is called twice
	 * for each event.
	 */
	public void addOnFileChangeListener (OnFileChangeListener lsn) {
		if(lsn != null) {
			mOnFileChangeListenerList.add(lsn);
		}
	}
	
	/**
	 * ArrayList.remove(Object) removes only the first match, so a listener added twice needs two
	 * calls.
	 */
	public void removeOnFileChangeListener (OnFileChangeListener ls) {
		if(mOnFileChangeListenerList.contains(ls)) {
			mOnFileChangeListenerList.remove(ls);
		}
	}

	/**
	 * After the first call the ctx argument is ignored and the existing instance is returned.
	 */
	public static FileOperationManager getInstance(Context ctx) {
		if(mFileOperationManager == null) {
			mFileOperationManager = new FileOperationManager(ctx);
		}
		return mFileOperationManager;
	}

	/**
	 * 获取指定目录下的音乐列表
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<TrackFileInfo> getUniquePathMedia(String path) {
		// Collects audio files whose parent directory equals path exactly, in two passes:
		// MediaStore external audio rows sorted by title key, then paths from findUnindexedFiles.
		// Only direct children match. For example, with path /sdcard/Music, /sdcard/Music/a.mp3
		// matches but /sdcard/Music/x/b.mp3 does not, and a path ending in "/" matches nothing
		// from the first pass because File.getParent returns no trailing slash.
		String strPath;
		ArrayList<TrackFileInfo> arryList = new ArrayList<TrackFileInfo>();
		ContentResolver mResolver =   mContext.getContentResolver();
		Cursor cur = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, android.provider.MediaStore.Audio.Media.TITLE_KEY);
		if (cur != null)
		{
			if (cur.getCount() > 0)
			{
				cur.moveToFirst();
				// The loop is driven by the row count, with moveToNext at the end of each pass
				// rather than as the loop condition.
				for (int i = 0; i < cur.getCount(); i++)
				{
					TrackFileInfo trackFileInfo = null;
					// 文件路径
		            String full_path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		            // 显示名称
		            String display_name = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
		            // 歌曲名称
		            String title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		            File trackFile = new File(full_path);
		            strPath = trackFile.getParent();
		    		if(strPath.equals(path))
		    		{
		    			// The title is preferred as the display label; the display name is used
		    			// only when the title is null or empty.
		    			trackFileInfo = new TrackFileInfo(TrackFileInfo.PHONE_TRACK, full_path, !TextUtils.isEmpty(title) ? title : display_name);
		    			arryList.add(trackFileInfo);
		    		}
		    		cur.moveToNext();
				}
			}
			cur.close();
		}

		// Files not yet known to MediaStore are matched by StringUtils.getParentPath and labelled
		// with their file name; entries with a null parent are skipped.
		ArrayList<String> fileListRaw = new ArrayList<String>();
		for(String file : AppContext.getInstance().mMusicScanManager.findUnindexedFiles())
	    {
			fileListRaw.add(file);
	    }
		
		for(String file : fileListRaw)
		{
			String filePath = StringUtils.getParentPath(file);
			if(filePath != null)
			{
				if(filePath.equals(path))
				{
					TrackFileInfo trackFileInfo;
					String lastName = StringUtils.getFileName(file);
					trackFileInfo = new TrackFileInfo(TrackFileInfo.PHONE_TRACK, file, lastName);
					arryList.add(trackFileInfo);
				}
			}
		}
		return arryList;
	}

	/**
	 * Results arrive only through fmCallBack.
	 */
	public void listFtpfiles (String dir , FileManagerCallBack<ArrayList<FTPFile>> fmCallBack) {
		ListTask listTask = new ListTask(fmCallBack);
		listTask.execute(dir);
	}

	/**
	 * 删除文件
	 * @param srcPathArrary 待删除的文件
	 * @param fmCallBack 回调
	 */
	public void deleteFile (ArrayList<TrackFileInfo> srcPathArrary, FileManagerCallBack<String> fmCallBack) {
		// The first item's trackSrc decides the branch for the whole list. Phone items are deleted
		// here, synchronously, while device items go to DeleteTask. A phone path that no longer
		// exists is still removed from MediaStore and listed for rescanning.
		boolean result = false;
		if(srcPathArrary.size() == 0) {
			if(fmCallBack != null) {
				fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u6587\u4ef6\u4e0d\u5b58\u5728", null);
			}
		} else {
			if(srcPathArrary.get(0).trackSrc == TrackFileInfo.PHONE_TRACK) {
				ArrayList<String> resultArray = new ArrayList<String>();
				String parentDir = null;
				for(TrackFileInfo srcInfo : srcPathArrary) {
					File file = new File(srcInfo.trackUrl);
					if (!file.exists()) {
						
						mAppContext.mMusicScanManager.deleteFromMediaStore(srcInfo.trackUrl);
						resultArray.add(srcInfo.trackUrl);
						continue;
					}
					// resultArray gathers every path that needs a MediaStore rescan: deleted
					// files, missing files and one parent folder.
					if(file.isFile()) {
						resultArray.add(srcInfo.trackUrl);
						if(file.delete()) {
							result = true;
							mAppContext.mMusicScanManager.deleteFromMediaStore(srcInfo.trackUrl);
							mOnFileChangeCallBack.OnFileDelete(srcInfo.trackUrl);
							if(parentDir == null)
							{
								// The parent folder comes from the first item's URL up to its last
								// "/"; for example, /sdcard/Music/a.mp3 gives /sdcard/Music. It is
								// added once, because parentDir stays non-null after that.
								parentDir = srcPathArrary.get(0).trackUrl.substring(0, srcPathArrary.get(0).trackUrl.lastIndexOf("/"));
								resultArray.add(parentDir);
							}
						} else {
							result = false;
						}
					} else if (file.isDirectory()) {
						// For a directory only the media found directly inside it are deleted, and
						// the loop stops at the first file that cannot be deleted.
						ArrayList<TrackFileInfo> mediaPath = getUniquePathMedia(srcInfo.trackUrl);
						AppLog.d(TAG, "delete files " + mediaPath);
						for (TrackFileInfo pathInfo : mediaPath) {
							File filedel = new File(pathInfo.trackUrl);
							if (!filedel.exists()) {
								resultArray.add(pathInfo.trackUrl);
								mAppContext.mMusicScanManager.deleteFromMediaStore(pathInfo.trackUrl);
								continue;
							}
							if (filedel.isFile()) {
								if (filedel.delete())
								{
									result = true;
									mAppContext.mMusicScanManager.deleteFromMediaStore(pathInfo.trackUrl);
									mOnFileChangeCallBack.OnFileDelete(pathInfo.trackUrl);
									resultArray.add(pathInfo.trackUrl);
								} else {
									result = false;
									break;
								}
							}
						}
						if(parentDir == null)
						{
							parentDir = srcPathArrary.get(0).trackUrl.substring(0, srcPathArrary.get(0).trackUrl.lastIndexOf("/"));
							resultArray.add(parentDir);
						}
						// The directory itself is removed only when nothing remains in it, so any
						// non-media file keeps it on disk.
						File[] files = file.listFiles();
						if (files.length == 0) {
							if (file.delete()) {
								mOnFileChangeCallBack.OnFileDelete(file.getAbsolutePath());
							} else {
								result = false;
							}
						}
					}
				}
				// All collected paths go to scanPaths in a single call.
				if(resultArray.size() > 0)
				{
					String []strS = new String[resultArray.size()];
					strS = resultArray.toArray(strS);
					mAppContext.mMusicScanManager.scanPaths(strS, null, null);
					resultArray.clear();
				}
				if(fmCallBack != null) {
					if(result) {
						fmCallBack.onSuccess("", resultArray);
					} else {
						fmCallBack.onFailed(FILE_OPERATION_ERROR, "", resultArray);
					}
				}
			} else {
				// Device deletions are not recorded in mCurrentTask.
				DeleteTask dtask = new DeleteTask(fmCallBack, mOnFileChangeCallBack);
				dtask.execute(srcPathArrary);
			}
		}
	}
	
	public boolean copyDirectoryPhoneToPhone(String srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		// Copies only the media files directly inside srcPath, as found by getUniquePathMedia;
		// subfolders and non-audio files are not copied.
		ArrayList<TrackFileInfo> mediaList = getUniquePathMedia(srcPath);
		// This task is stored in mCurrentTask, so cancleCurentTask can reach it.
		PhoneFileCopyTask phoneFileCopyTask = new PhoneFileCopyTask(fmCallBack, fmProCallback, mOnFileChangeCallBack);
		mCurrentTask = phoneFileCopyTask;
		phoneFileCopyTask.execute(mediaList, desPath);
		return true;
	}
	
	private boolean copyFilePhoneToPhone (ArrayList<TrackFileInfo> srcPathArray, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		AppLog.d(TAG, "COPY FILE NOW");
		PhoneFileCopyTask phoneFileCopyTask = new PhoneFileCopyTask(fmCallBack, fmProCallback, mOnFileChangeCallBack);
		mCurrentTask = phoneFileCopyTask;
		phoneFileCopyTask.execute(srcPathArray, desPath);
		return true;
	}
	
	private boolean copyDirectoryPhoneToDeivce (String srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		// Across the four UploadTask callers, the first boolean is true for directory sources and
		// the second is true for moves; both are false in the plain file copy.
		UploadTask upTask = new UploadTask(fmProCallback, true, false, fmCallBack, mOnFileChangeCallBack);
		ArrayList<TrackFileInfo> mediaList = getUniquePathMedia(srcPath);
		upTask.execute(mediaList,desPath);
		mCurrentTask = upTask;
		return true;
	}

	private boolean copyFilePhoneToDevice (ArrayList<TrackFileInfo> srcPathArray, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		AppLog.d(TAG, "copyFilePhoneToDevice Now !!!");
		UploadTask upTask = new UploadTask(fmProCallback, false, false, fmCallBack, mOnFileChangeCallBack);
		upTask.execute(srcPathArray, desPath);
		mCurrentTask = upTask;
		return true;
	}
	
	private boolean copyFileDeviceToPhone (ArrayList<TrackFileInfo> srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		// The boolean is false for copies and true in moveFileDievceToPhone.
		DownloadTask dTask = new DownloadTask(fmProCallback, false, fmCallBack, mOnFileChangeCallBack);
		dTask.execute(srcPath, desPath);
		mCurrentTask = dTask;
		return true;
	}
	
	private boolean copyFileDeviceToDevice(ArrayList<TrackFileInfo> srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fmProCallback) {
		DeviceCopyTask dTask = new DeviceCopyTask(fmProCallback, fmCallBack, mOnFileChangeCallBack);
		dTask.execute(srcPath, desPath);
		mCurrentTask = dTask;
		return true;
	}
	
	/**
	 * Marks the task cancelled and drops the reference, so a second call does nothing until
	 * another task starts.
	 */
	public void cancleCurentTask() {
		if(mCurrentTask != null)
		{
			AppLog.d(TAG, "curretn task != null ,so cancle ");
			mCurrentTask.setCancled();
			mCurrentTask = null;
		}
	}
	
	/**
	 * 拷贝文件
	 * @param srcPathArray
	 * @param desPath
	 */
	public boolean copyFile (ArrayList<TrackFileInfo> srcPathArray, String desPath, FileManagerProgressCallback fmProCallback, FileManagerCallBack<String> fmCallBack) {
		// Picks one of six routes from the first item only. For example, a phone source
		// /sdcard/Music/a.mp3 copied to /sdcard/Backup goes to copyFilePhoneToPhone, while the
		// same source copied to a destination outside external storage is uploaded. Returns true
		// once a task has started and false on an early failure; completion is reported later
		// through fmCallBack.
		boolean result = false;
		if(srcPathArray.size() == 0) {
			fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u4e0d\u5b58\u5728\u9700\u8981\u590d\u5236\u7684\u6587\u4ef6", null);
			result = false;
		} else {
			String srcPath = srcPathArray.get(0).trackUrl;
			AppLog.d(TAG, "copyfile now ,srcPath = " + srcPath);
			if(srcPathArray.get(0).trackSrc == TrackFileInfo.PHONE_TRACK) {
				File srcFile = new File(srcPath);
				if(desPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					
					File desFile = new File(desPath);
					// A phone destination must already be a directory; copying does not create it.
					if(!desFile.isDirectory()) {
						fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u9700\u8981\u590d\u5236\u7684\u76ee\u5f55\u8f93\u5165\u9519\u8bef", null);
						result = false;
					} else {
						if(srcFile.isFile()) {
							 result = copyFilePhoneToPhone(srcPathArray, desPath, fmCallBack, fmProCallback);
						} else if (srcFile.isDirectory()) {
							result = copyDirectoryPhoneToPhone(srcPath, desPath, fmCallBack, fmProCallback);
						} else {
							if(fmCallBack != null) {
								fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u6587\u4ef6\u4e0d\u5b58\u5728", null);
							}
						}
					}
				} else {
					if(srcFile.isFile()) {
						result = copyFilePhoneToDevice(srcPathArray, desPath, fmCallBack, fmProCallback);
					} else if (srcFile.isDirectory()) {
						result = copyDirectoryPhoneToDeivce(srcPath, desPath, fmCallBack, fmProCallback);
					} else {
						if(fmCallBack != null) {
							fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u6587\u4ef6\u4e0d\u5b58\u5728", null);
						}
					}
				}
			} else {
				// Device sources never check whether a path is a file or a directory; the task
				// gets the list as is.
				if(desPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					result = copyFileDeviceToPhone(srcPathArray, desPath,  fmCallBack, fmProCallback);
					//copy from device to phone dir

				} else {
					//copy from device to device
					result = copyFileDeviceToDevice(srcPathArray, desPath, fmCallBack, fmProCallback);
				}
			}
		}
		return result;
	}

	/**
	 * 移动文件
	 * @param srcFileName 源文件
	 * @param destDirName 目标目录
	 */
	private boolean moveFilePhoneToPhone (String srcFileName, String destDirName) {
		// Returns false without side effects when the source is missing or not a regular file.
		// Otherwise the destination folder is created if needed and the file is renamed into it;
		// for example, /sdcard/A/a.mp3 moved to /sdcard/B becomes /sdcard/B/a.mp3.
		boolean flag = false;
		File srcFile = new File(srcFileName);
		if (!srcFile.exists() || !srcFile.isFile()) {
			return flag;
		}
		File destDir = new File(destDirName);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		String desPath = destDirName + File.separator + srcFile.getName();

		AppLog.d(TAG, "moveFile +" + srcFileName + " to " + desPath + " now ");
		flag = srcFile.renameTo(new File(desPath));
		// Listeners are notified only when renameTo succeeded. The returned flag also tells the
		// caller whether it succeeded.
		if (flag) {
			mOnFileChangeCallBack.OnFileMove(srcFileName, desPath);
		}
		return flag;
	}
	
	/**
	 * Moves files one by one on the calling thread, reporting progress before each move and 100
	 * after the last. The fromPath and toPath labels are the last path segment followed by the
	 * full path in parentheses. The method always returns true; the real outcome goes to
	 * fmCallBack.
	 */
	private boolean moveFileArrayPhoneToPhone (ArrayList<TrackFileInfo> srcFileNameArray, String destDirName, FileManagerCallBack fmCallBack, FileManagerProgressCallback fileManagerProgressCallback) {
		AppLog.d(TAG, "moveFilePhoneToPhone now ");
		boolean result = false;
		int totalFileCount = srcFileNameArray.size();
		int curFileCount = 0;
		boolean initState = false;
		String path = destDirName;
		StringUtils.getFileName(path);
		String toPath = StringUtils.getFileName(path) + "(" + path + ")";
		path = StringUtils.getParentPath(srcFileNameArray.get(0).trackUrl);
		String srcLastName = StringUtils.getFileName(path);
		String fromPath;
		// When no last name can be taken from the source folder, the bare folder path is used as
		// the label.
		if(srcLastName == null)
		{
			fromPath = path;
		}
		else
		{
			fromPath = srcLastName + "(" + path + ")";
		}
		ArrayList<String> scanPathArray = new ArrayList<String>();
		ArrayList<String> srcHandledArray = new ArrayList<String>();
		for(TrackFileInfo fileInfo : srcFileNameArray) {
			String filePath = fileInfo.trackUrl;
			String despath = destDirName + "/" + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			String curfileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			// With three files the reported percentages are 0, 33 and 66 (integer division of
			// curFileCount*100/total), then 100 after the third move. A failed move reports -1 and
			// stops the loop.
			if(!initState)
			{
				fileManagerProgressCallback.onProgress(0, totalFileCount, curFileCount, curfileName, fromPath, toPath);
				initState = true;
			}
			else
			{
				fileManagerProgressCallback.onProgress(curFileCount * 100 / totalFileCount, totalFileCount, curFileCount, curfileName, fromPath, toPath);
			}
			result = moveFilePhoneToPhone(filePath, destDirName);
			if(result == false)
			{
				AppLog.d(TAG, "movefile failed");
				fileManagerProgressCallback.onProgress(-1, totalFileCount, curFileCount, curfileName, fromPath, toPath);
				break;
			}
			curFileCount++;
			if(curFileCount == totalFileCount )
			{
				fileManagerProgressCallback.onProgress(100, totalFileCount, curFileCount, curfileName, fromPath, toPath);
			}
			scanPathArray.add(despath);
			srcHandledArray.add(filePath);
		}
		
		// MediaStore entries for the moved source paths are deleted, and then those same source
		// paths are passed to scanPaths.
		if(srcHandledArray.size() > 0)
		{
			for(String filePath : srcHandledArray)
			{
				mAppContext.mMusicScanManager.deleteFromMediaStore(filePath);
			}
			
			String[] strS = new String[srcHandledArray.size()];
			strS = srcHandledArray.toArray(strS);
			mAppContext.mMusicScanManager.scanPaths(strS, null, null);
		}
		// scanPathArray holds the destinations of files moved before any failure.
		if(result) {
			fmCallBack.onSuccess(null, scanPathArray);
		} else {
			fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, null, scanPathArray);
		}
		return true;
	}

	/**
	 * 移动文件目录
	 */
	private boolean moveDirectoryPhoneToPhone(String srcDirName, String destDirName) {
		// Moves a tree recursively: files go through moveFilePhoneToPhone, which raises OnFileMove
		// for each one, and subfolders recurse into a matching destination subfolder. The return
		// value is only the result of deleting srcDir at the end, which File.delete achieves only
		// when it is empty.
		boolean flag = false;
        File srcDir = new File(srcDirName);
        if (!srcDir.exists() || !srcDir.isDirectory()) {
        	return flag;
        }
        File destDir = new File(destDirName);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File[] sourceFiles = srcDir.listFiles();
        for (File sourceFile : sourceFiles) {
             if (sourceFile.isFile()) {
                 moveFilePhoneToPhone(sourceFile.getAbsolutePath(), destDir.getAbsolutePath());
             }
             else if (sourceFile.isDirectory()) {
                 moveDirectoryPhoneToPhone(sourceFile.getAbsolutePath(), 
                		 destDir.getAbsolutePath() + File.separator + sourceFile.getName());
             }
        }
        flag = srcDir.delete();

        return flag;
	}
	
	
	private boolean moveFileDievceToPhone (ArrayList<TrackFileInfo> srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fProgressCallback) {
		// Passes true as the DownloadTask flag, where copyFileDeviceToPhone passes false.
		DownloadTask dTask = new DownloadTask(fProgressCallback, true, fmCallBack, mOnFileChangeCallBack);
		dTask.execute(srcPath, desPath);
		mCurrentTask = dTask;
		return true;
	}
	
	private boolean moveFileDeviceToDevice (ArrayList<TrackFileInfo> srcPathArray, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fProgressCallback) {
		MoveTask moveT = new MoveTask( fmCallBack, fProgressCallback, mOnFileChangeCallBack);
		moveT.execute(srcPathArray, desPath);
		mCurrentTask = moveT;
		return true;
	}
	
	private boolean moveFilePhoneToDevice (ArrayList<TrackFileInfo> srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fProgressCallback) {
		UploadTask upTask = new UploadTask( fProgressCallback, false, true, fmCallBack, mOnFileChangeCallBack);
		upTask.execute(srcPath, desPath);
		mCurrentTask = upTask;
		return true;
	}
	
	private boolean moveDirectoryPhoneToDevice (ArrayList<TrackFileInfo> srcPath, String desPath, FileManagerCallBack<String> fmCallBack, FileManagerProgressCallback fProgressCallback) {
		// The media directly inside each source directory are merged into one flat upload list, so
		// folder structure is not kept.
		UploadTask upTask = new UploadTask(fProgressCallback, true, true, fmCallBack, mOnFileChangeCallBack);
		ArrayList<TrackFileInfo> mediaFiles = new ArrayList<TrackFileInfo>();
		for(TrackFileInfo trackInfo : srcPath)
		{
			mediaFiles.addAll(getUniquePathMedia(trackInfo.trackUrl));
		}
		upTask.execute(mediaFiles, desPath);
		mCurrentTask = upTask;
		return true;
	}
	
	/**
	 * 移动文件
	 * @param srcPathArray 源文件  (手机或者本地音乐库)
	 * @param desPath 目标文件地址(手机或者本地音乐库)
	 */
	public boolean movefile (
			ArrayList<TrackFileInfo> srcPathArray, 
			String desPath, 
			FileManagerProgressCallback fProgressCallback, 
			FileManagerCallBack<String> fmCallBack) {
		// Routes like copyFile, from the first item's trackSrc and the destination prefix. The
		// phone-to-phone directory move runs synchronously here and reports its result at once;
		// every other route returns after starting a task.
		boolean ret = false;

		if(srcPathArray.size() == 0) {
			fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u4e0d\u5b58\u5728\u9700\u8981\u590d\u5236\u7684\u6587\u4ef6", null);
			ret = false;
		} else {
			if(srcPathArray.get(0).trackSrc == TrackFileInfo.PHONE_TRACK) {
				/**
				 * 来源为本地移动文件
				 */
				String srcPath = srcPathArray.get(0).trackUrl;
				File srcFile = new File(srcPath);
				if(desPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					/**
					 * 目的为本地
					 */
					if(srcFile.isFile()) {
						ret = moveFileArrayPhoneToPhone(srcPathArray, desPath, fmCallBack, fProgressCallback);
					} else if (srcFile.isDirectory()) {
						// Runs synchronously; per-file failures inside the tree do not change ret,
						// which only reflects whether the source directory could be removed.
						ret = moveDirectoryPhoneToPhone(srcPath, desPath);
						if(fmCallBack != null) {
							if(ret) {
								// Both the old directory and the destination are returned so the
								// caller can rescan each.
								ArrayList<String> scanPathArray = new ArrayList<String>();
								scanPathArray.add(srcFile.getAbsolutePath());
								AppLog.d(TAG, "srcFile.getAbsolutePath() " + srcFile.getAbsolutePath());
								scanPathArray.add(desPath);
								fmCallBack.onSuccess(null, scanPathArray);
							} else {
								fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, null, null);
							}
						}
					} else {
						AppLog.d(TAG, "do nothing");
						if(fmCallBack != null) {
							fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u6587\u4ef6\u4e0d\u5b58\u5728", null);
						}
					}
				} else {
					/**
					 * 目的为设备
					 */
					if(srcFile.isFile()) {
						ret = moveFilePhoneToDevice(srcPathArray, desPath, fmCallBack, fProgressCallback);
					} else if (srcFile.isDirectory()) {
						ret = moveDirectoryPhoneToDevice(srcPathArray, desPath, fmCallBack, fProgressCallback);
					} else {
						if(fmCallBack != null) {
							fmCallBack.onFailed(FILE_NOT_EXIST_ERROR, "\u6587\u4ef6\u4e0d\u5b58\u5728", null);
						}
					}
				}
			} else {
				if(desPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					// Device sources are handed to a task as a whole list, whatever each item is.
					ret = moveFileDievceToPhone(srcPathArray, desPath,  fmCallBack, fProgressCallback);
				} else {
					AppLog.d(TAG, "move file device to device");
					ret = moveFileDeviceToDevice(srcPathArray, desPath, fmCallBack, fProgressCallback);
				}
			}
		}
		return ret;
	}
}
