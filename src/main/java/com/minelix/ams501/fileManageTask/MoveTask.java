/*
 * Moves a list of files on a device into a destination folder in the background, reporting
 * progress and the outcome through callbacks. doInBackground builds display labels for the source
 * and destination and sums the source sizes over FTP. It then takes one of two paths: ask the
 * device over a command socket to copy each file, poll a second socket for byte counts and delete
 * the source by FTP, or rename each file directly by FTP. Percentages reach onProgressUpdate
 * through publishProgress, and onPostExecute chooses the cancel, success or failure callback.
 * setCancled sends an abort on the command socket when that socket is connected.
 */
package com.minelix.ams501.fileManageTask;

import com.minelix.ams501.fileManageUnity.FileChangeCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerCallBack;
import com.minelix.ams501.fileManageUnity.FileManagerProgressCallback;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.dms500.AppContext;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdLogListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import api.FtpPath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.SocketFactory;

public class MoveTask  extends BaseTask {
	private String TAG = "MoveTask";
	private String errorMsg = null;
	private FileManagerCallBack<String> mftpTaskCallback;
	private FileManagerProgressCallback mfmProCallback;
	private FileChangeCallBack mFileChangeCallBack;
	
	private Socket mSocket = null;
	private PrintWriter mPrintWriter;
	private BufferedReader mBufferedReader;
	private Socket mStatusSocket = null;
	private PrintWriter mStatusPrintWriter;
	private BufferedReader mStatusBufferedReader;
	
	/**
	 * Number of status polls in a row with no byte change before the transfer is treated as
	 * stalled. Each poll sleeps 50 ms plus a round trip, so 600 polls is at least 30 seconds.
	 */
	private int mTransferTimeout = 600;
	/**
	 * Read timeout in milliseconds on both sockets; a readLine that waits longer throws an
	 * IOException, which ends the current operation with failure.
	 */
	private int CONNECT_TIME_OUT = 1000*30;
	
	/**
	 * Nothing here sets this to false, so doInBackground takes the moveByServerCmd path.
	 */
	private boolean mIsMoveByServerCmd = true;
	
	/**
	 * Denominator for every percentage. doInBackground returns before any transfer when it is 0.
	 */
	private long mTotalFileSize = 0;
	private long mCurReadFileSize = 0;
	
	private static String TOTAL_SIZE = "totalsize";
	private static String CURRENT_SIZE = "currentsize";
	private String ERROR_TIME_OUT = "1005";

	private ArrayList<String> mDesFilePathArray;
	private String mErrorCode;
	private String mErrorMsg;
	private int mTotalFileCount = 0;
	private int mCurFileCount = 0;
	/**
	 * Makes sure 0% is published only once, when the first file starts.
	 */
	private boolean mInitState = false;
	
	private String mCurfileName;
	private String mFromPath;
	private String mToPath;
	
	/**
	 * Bytes reported across all files so far, so the percentage covers the whole batch rather than
	 * one file.
	 */
	private long mCurDownloadFileSize = 0;
	public MoveTask(FileManagerCallBack<String> fileManagerTaskCallback, FileManagerProgressCallback fmProCallback, FileChangeCallBack fileChangeCallBack)
	{
		mftpTaskCallback = fileManagerTaskCallback;
		mFileChangeCallBack = fileChangeCallBack;
		mfmProCallback = fmProCallback;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be a non-empty list, because get(0) throws on an empty one; params[1] is
		// the destination folder.
		ArrayList<TrackFileInfo> srcFiles = (ArrayList<TrackFileInfo>) params[0];
		String path = StringUtils.getPrefixPath(srcFiles.get(0).trackUrl);
		if (path == null){
			path = srcFiles.get(0).trackUrl;
		} else{
			path = StringUtils.getParentPath(srcFiles.get(0).trackUrl);
		}
		String lastName = StringUtils.getFileName(path);
		if (lastName != null){
			// The label takes the form name(path), using the name that getFileName returns; the
			// path is used bare when that name is null.
			path = lastName + "(" + path + ")";
		}
		mFromPath = path;
		String desPath = (String) params[1];
		String path2 = desPath;
		String lastName2 = StringUtils.getFileName(path2);
		if (lastName2 != null){
			path2 = lastName2 + "(" + path2 + ")";
		}
		mToPath = path2;
		
		mDesFilePathArray = new ArrayList<String>();
		mTotalFileSize = getTotalFileSize(srcFiles);
		AppLog.d(TAG, "mTotalFileSize = " + mTotalFileSize);
		// A zero total covers an FTP connect failure, a size the server does not report, an IO
		// error, and files that are all empty. Stopping here also keeps publishCrrentProcess from
		// dividing by zero.
		if (mTotalFileSize == 0)
		{
			mErrorMsg = "文件打开失败";
			return false;
		}
		if(mIsMoveByServerCmd)
		{
			return moveByServerCmd(srcFiles, desPath);
		}else
		{
			return move(srcFiles, desPath);
		}
	}
	
	@Override
	public void setCancled()
	{
		if(mSocket != null && mSocket.isConnected())
		{
			String cmd = "k copy=abort:\n";
			mPrintWriter.write(cmd);
		}
		// The flag is set even when no socket is open, so each loop stops at its next cancel
		// check.
		mIsCancled = true;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Cancellation is checked before the result, so a cancelled run reports onCancled even if
		// the result is true. Every branch passes the moved-path list, so the caller knows which
		// files were already moved.
		if(operationIsCancled())
         {
			 mftpTaskCallback.onCancled(mDesFilePathArray);
         }else if ((Boolean) result)
         {
                 mftpTaskCallback.onSuccess("", mDesFilePathArray);
         }else
         {
                 // Progress -1 tells the progress listener that the move failed.
                 mfmProCallback.onProgress(-1, 0, 0 , null, null, null);
                 mftpTaskCallback.onFailed(0, mErrorMsg != null ? mErrorMsg : errorMsg,  mDesFilePathArray);
         }
		super.onPostExecute(result);
	}

	/**
	 * Parses replies made of colon-terminated key=value pairs. For example,
	 * "totalsize=200:currentsize=40:" gives two entries. Returns null if a colon or an '=' is
	 * missing at any step, which includes text with no trailing colon.
	 */
	private HashMap<String, String> parseResponse(String str)
	{
		HashMap<String, String> resultMap = new HashMap<String, String>();
		boolean ret = true;
		int start = 0;
		int end = 0;
		int middle = 0;
		while(true)
		{
			end = str.indexOf(':', start);
			if(end < 0)
			{
				ret = false;
				break;
			}
			
			middle = str.indexOf('=', start);
			if(middle < 0)
			{
				ret = false;
				break;
			}
			String key = str.substring(start, middle);
			String value = str.substring(middle + 1, end);
			resultMap.put(key, value);
			// Parsing continues after the colon and stops when the colon was the last character.
			start = end + 1;
			if(start >= str.length())
			{
				break;
			}
		}
		
		if(!ret)
		{
			resultMap = null;
		}
		
		return resultMap;
	}
	
	private void publishCrrentProcess(long bytesTransferred)
	{
		Integer value = 0;
		mCurDownloadFileSize += bytesTransferred;
		// The multiplication comes before the division so integer math keeps precision. For
		// example, 40 bytes of a 200-byte total gives 40*100/200 = 20.
		value = (int) (mCurDownloadFileSize * 100 / mTotalFileSize);
		publishProgress(value);

	}

	/*
     * 获取传输状态
     * */
	private boolean handleStatus()
	{
		// Opens a separate status socket to the same host and port and sends the status command
		// again and again until the current file finishes, stalls or is cancelled.
		long lastTransferred = 0;
		long totalSize = 0;
		long currentSize = 0;
		boolean finishTransfer = false;
		boolean ret = true;
		String cmd = "l copy=status:\n";
		int n = mTransferTimeout;
		try
		{	
			// A socket factory from the app context is used when one is provided; otherwise a
			// plain Socket is created.
			MpdLogListener mOnGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
			if(mOnGetSocketFactoryListener != null && mOnGetSocketFactoryListener.getSocketFactory() != null)
			{
				SocketFactory aSocketFactory = mOnGetSocketFactoryListener.getSocketFactory();
				mStatusSocket = aSocketFactory.createSocket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort);
			}
			else
			{
				mStatusSocket = new Socket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort);
			}
			
			mStatusSocket.setSoTimeout(CONNECT_TIME_OUT);
			mStatusSocket.setKeepAlive(false);
			OutputStream aOutputStream = mStatusSocket.getOutputStream();
			mStatusPrintWriter = new PrintWriter(aOutputStream);
			InputStream aInputStream = mStatusSocket.getInputStream();
			InputStreamReader aInputStreamReader = new InputStreamReader(aInputStream);
			mStatusBufferedReader = new BufferedReader(aInputStreamReader);
			
			while(true)
			{
				if(operationIsCancled() || finishTransfer || (n <= 0))
				{
					break;
				}
				
				mStatusPrintWriter.write(cmd);
				mStatusPrintWriter.flush();
				String response = mStatusBufferedReader.readLine();
				
				HashMap<String, String> resultMap = parseResponse(response);
				if(resultMap != null)
				{
					String tempTotal = resultMap.get(TOTAL_SIZE);
					if(tempTotal != null)
					{
						totalSize = Long.parseLong(tempTotal);
					}
					
					String tempCurrent = resultMap.get(CURRENT_SIZE);
					if(tempCurrent != null)
					{
						currentSize = Long.parseLong(tempCurrent);
					}
					
					// Equal counts mean the file is done, and any remaining bytes are published so
					// it counts in full. If the first reply carries neither key, both values stay
					// 0 and the file counts as finished.
					if(currentSize == totalSize)
					{
						if(lastTransferred < currentSize)
						{
							publishCrrentProcess(currentSize - lastTransferred);
						}
						finishTransfer = true;
						
						totalSize = 0;
						currentSize = 0;
						lastTransferred = 0;
					}
					else
					{
						if(currentSize == lastTransferred)
						{
							// An unchanged count uses up one poll from the stall budget. Any
							// advance resets the budget to the full mTransferTimeout.
							n--;
						}
						else
						{
							if(lastTransferred < currentSize)
							{
								// For example, if the last count was 300 and the current one is
								// 500, the 200-byte difference is published and 500 becomes the
								// new last count.
								publishCrrentProcess(currentSize - lastTransferred);
								lastTransferred = currentSize;
							}
							n = mTransferTimeout;
						}
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// n reaches 0 only when the stall budget runs out, so this branch records the timeout
			// code and message.
			if(n == 0)
			{
				AppLog.d(TAG, "Transfer timeout");
				ret = false;
				mErrorMsg = "Transfer time out!!";
				mErrorCode = ERROR_TIME_OUT;
			}
			
			// A cancel also returns false, so moveByServerCmd stops the loop.
			if(operationIsCancled())
			{
				ret = false;
			}
		}catch(IOException e)
		{
			ret = false;
			AppLog.d(TAG, "get status IoException ," + e.toString());
		}finally
		{
			if(mStatusSocket != null)
			{
				try {
					if(mStatusPrintWriter != null)
					{
						mStatusPrintWriter.close();
					}
					
					if(mStatusBufferedReader != null)
					{
						mStatusBufferedReader.close();
					}
					
					mStatusSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/*
	 * 获取所有文件大小
	 * */
	private long getTotalFileSize(ArrayList<TrackFileInfo> files)
	{	
		// Opens FTP, resolves each URL against the working directory and adds up the SIZE replies.
		// It returns 0 as soon as any size is missing, and it counts each file in mTotalFileCount.
		long totalFileSize = 0;
		try {
			openConnection();
			if (!ftpClient.isConnected())
			{
				return totalFileSize;
			}
			String ftpLastPath = ftpClient.printWorkingDirectory();
			for (TrackFileInfo trackFileInfo : files)
			{	
				// The separator is added only when the URL lacks one. For example, working
				// directory "/root" and URL "a/b" give "/root/a/b".
				String filePath = ftpLastPath + (trackFileInfo.trackUrl.startsWith("/") ? trackFileInfo.trackUrl : "/" + trackFileInfo.trackUrl);
				String fileSize = ftpClient.getSize(FtpPath.encode(filePath));
				
				if(fileSize == null)
				{
					AppLog.d(TAG, "Can not get file size!");
					return 0;
				}
				totalFileSize += Long.parseLong(fileSize);
				mTotalFileCount++;
			}
				
		} catch (IOException e) {
			totalFileSize = 0;
			e.printStackTrace();
		}
		finally
		{
			// The connection is closed here, so each later FTP step opens its own.
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return totalFileSize;
	}
	
	/*
	 * 使用服务器命令移动
	 * */
	private boolean moveByServerCmd(ArrayList<TrackFileInfo> srcPathArray, String desFolder)
	{
		// For each file this sends a copy command, waits for the reply, polls status until the
		// copy ends, deletes the source by FTP, and then records the file and notifies the change
		// callback.
		boolean ret = true;
		try {
			MpdLogListener mOnGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
			if(mOnGetSocketFactoryListener != null && mOnGetSocketFactoryListener.getSocketFactory() != null)
			{
				SocketFactory aSocketFactory = mOnGetSocketFactoryListener.getSocketFactory();
				mSocket = aSocketFactory.createSocket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort);
			}
			else
			{
				mSocket = new Socket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort);
			}
			
			mSocket.setSoTimeout(CONNECT_TIME_OUT);
			mSocket.setKeepAlive(false);
			OutputStream aOutputStream = mSocket.getOutputStream();
			mPrintWriter = new PrintWriter(aOutputStream);
			InputStream aInputStream = mSocket.getInputStream();
			InputStreamReader aInputStreamReader = new InputStreamReader(aInputStream);
			mBufferedReader = new BufferedReader(aInputStreamReader);
			String response = null;
			// Set to the list size, so the file counter in progress matches the list.
			mTotalFileCount = srcPathArray.size();
			
			for (TrackFileInfo path : srcPathArray)
			{
				mCurFileCount++;
				// Device-side paths get the /media prefix, and the destination keeps only the
				// source file name. For example, URL "usb/a" and folder "usb/d" give
				// srcpath=/media/usb/a and despath=/media/usb/d/a.
				String srcPath = "/media" + (path.trackUrl.startsWith("/") ? path.trackUrl : "/" + path.trackUrl);
				String tempTrackTitle = srcPath.substring(srcPath.lastIndexOf("/") + 1, srcPath.length());
				// The last path segment serves as the display name when trackTitle is null.
				mCurfileName = path.trackTitle == null ? tempTrackTitle : path.trackTitle;
				if (!mInitState)
				{
					mInitState = true;
					publishProgress(0);                               
				}
				String despath = "/media" + (desFolder.startsWith("/") ? desFolder : "/" + desFolder) + "/" + tempTrackTitle;
				String cmd = "j srcpath=" + srcPath + ":" + "despath=" + despath + ":" + "\n";
				AppLog.d(TAG, "cmd = " + cmd);
				mPrintWriter.write(cmd);
				mPrintWriter.flush();
				response = mBufferedReader.readLine();
				AppLog.d(TAG, "response = " + response);
				if (response == null)
				{
					// No reply means the connection has ended, so the move fails unless the task
					// was cancelled.
					if(operationIsCancled())
					{
						break;
					}
					ret = false;
					break;
				}
				
				HashMap<String, String> map = parseResponse(response);
				String result = map.get("result");
				// "ok" means the device accepted the copy. If FTP cannot connect afterwards, only
				// errorMsg is set: the source stays in place, but the file is still recorded and
				// reported as moved.
				if(result.equals("ok"))
				{
					boolean handleStatus = handleStatus();
					if(!handleStatus)
					{
						ret = false;
						break;
					}
					
					if (!openConnection()){
						errorMsg = "connect to ftp failed";
					} else{
						String ftpLastPath = ftpClient.printWorkingDirectory();
						String filePath = ftpLastPath + (path.trackUrl.startsWith("/") ? path.trackUrl : "/" + path.trackUrl);
						ftpClient.deleteFile(FtpPath.encode(filePath));
						if (ftpClient.isConnected()) {
							try {
								ftpClient.disconnect();
							} catch (IOException e) {
								AppLog.d(TAG, "ftpClient disconnect failed");
							}
						}
					}
					// The recorded path is the /media source path, not the destination.
					mDesFilePathArray.add(srcPath);
					mFileChangeCallBack.OnFileMove(srcPath, despath);
				}else if(result.startsWith("failed"))
				{
					String[] resultArray = result.split(" ");
					if(resultArray.length >= 3)
					{
						mErrorCode = resultArray[1];
					}
					ret = false;
					break;
				}
				
				if(operationIsCancled())
				{
					break;
				}
			}
		} catch (Exception e) {
			AppLog.d(TAG, "exception = " + e);
			ret = false;
			e.printStackTrace();
		}finally
		{
			// The writer, reader and socket are closed whether the loop ended normally, broke
			// early or threw.
			if(mSocket != null)
			{
				mPrintWriter.close();
				try {
					if(mBufferedReader != null)
					{
						mBufferedReader.close();
					}
					
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return ret;
	}
	
	/*
	 * 	直接使用ftp命令移动
	 * */
	private boolean move(ArrayList<TrackFileInfo> srcPathArray, String despath)
	{
		// Renames each file through FTP, relative to the working directory, and stops at the first
		// failure with the server reply text saved. despath is appended directly, so it needs its
		// own leading slash. An empty list returns false, because ret starts as false.
		boolean ret = false;
		try {
			if (!openConnection()){
				errorMsg = "connect to ftp failed";
				return ret;
			}
			String srcPath = null;
			String ftpLastPath = ftpClient.printWorkingDirectory();
			for(TrackFileInfo aSrcPathInfo : srcPathArray)
			{
				srcPath = aSrcPathInfo.trackUrl;
				String sourcePath = FtpPath.encode(ftpLastPath + (srcPath.startsWith("/") ? srcPath : "/" + srcPath));
				String desParentPath = FtpPath.encode(ftpLastPath + despath + "/" + srcPath.substring(srcPath.lastIndexOf("/") + 1, srcPath.length()));
				AppLog.d(TAG, "moveTask,srcPath = " + sourcePath + " despath = " + desParentPath);
				ret = ftpClient.rename(sourcePath, desParentPath);
				if(!ret)
				{
					errorMsg = ftpClient.getReplyString();
					break;
				}
				AppLog.d(TAG, ret ? ("File " + sourcePath + " move success") : ("File " + sourcePath + " move failure"));
				System.out.println(ftpClient.getReplyString());
			}
			
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		finally
		{
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					AppLog.d(TAG, "ftpClient disconnect failed");
				}
			}
		}
		return ret;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if(mfmProCallback != null){
			// Passes the percentage along with the file counter, the current name and the two path
			// labels.
			mfmProCallback.onProgress(values[0], mCurFileCount, mTotalFileCount, mCurfileName, mFromPath, mToPath);
		}
	}
}
