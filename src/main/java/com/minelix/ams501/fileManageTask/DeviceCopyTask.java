/*
 * Copies tracks from one folder to another on a networked device by driving the device's text
 * command protocol, and reports progress as a percentage of the combined source size.
 * doInBackground first sums the source sizes over FTP. copyFile then opens a command socket and
 * sends one copy request per file; after each accepted request, handleStatus opens a separate
 * status socket and polls until that file's current size reaches its total. Progress deltas
 * accumulate in mCurDownloadFileSize and reach onProgressUpdate through publishProgress, while
 * onPostExecute reports success, failure or cancellation together with the list of copied paths.
 * Cancelling sets a flag that both loops check and sends an abort command on the command socket.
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

public class DeviceCopyTask extends BaseTask {

	/**
	 * Keys read from each status reply by handleStatus.
	 */
	private static String TOTAL_SIZE = "totalsize";
	private static String CURRENT_SIZE = "currentsize";
	
	private Socket mSocket = null;
	private Socket mStatusSocket = null;
	private BufferedReader mBufferedReader;
	private PrintWriter mPrintWriter;
	private int mTotalFileCount = 0;
	private int mCurFileCount = 0;
	private String mCurfileName;
	private static final int CONNECT_TIME_OUT = 30000;
	private String mWorkingDirectory;
	private String mFromPath;
	private String mToPath;
	private String TAG = "DeviceCopyTask";
	private String RESPONSE_OK = "result=ok:";
	private String RESPONSE_ERROR = "$error";
	private FileManagerProgressCallback mfmProCallback;
	private FileManagerCallBack mftpTaskCallBack;
	private String ERROR_BUSY = "1003";
	private String ERROR_OPEN = "1002";
	private String ERROR_STORAGE = "1004";
	private String ERROR_TIME_OUT = "1005";
	/**
	 * Number of consecutive stalled status polls allowed before a copy fails; each parsed poll
	 * sleeps 50 ms, so a stall lasts at least 30 s before failing.
	 */
	private int mTransferTimeout = 600;
	private long mTotalFileSize = 0;
	/**
	 * Bytes copied so far across all files; this is divided by mTotalFileSize to give the
	 * percentage.
	 */
	private long mCurDownloadFileSize = 0;
	private String mErrorCode;
	private String mErrorMsg;
	private BufferedReader mStatusBufferedReader;
	private PrintWriter mStatusPrintWriter;
    /**
     * Source paths of files whose copy finished; the list is handed to every result callback.
     */
    private ArrayList<String> mDesFilePathArray;
    private FileChangeCallBack mFileChangeCallBack;

	public DeviceCopyTask(FileManagerProgressCallback fprogressCallback,FileManagerCallBack ftpTaskCallBack,FileChangeCallBack fileChangeCallBack ) {
		mfmProCallback = fprogressCallback;
		mftpTaskCallBack = ftpTaskCallBack;
		mFileChangeCallBack = fileChangeCallBack;
	}
	
	/**
	 * The abort is only sent while the command socket is connected, but the flag is set in every
	 * case, and the copy and status loops check it between steps.
	 */
	@Override
	public void setCancled() {
		if (null != mSocket && mSocket.isConnected()) {
			final String cmd = "k copy=abort:\n";
			// Socket I/O, so it runs off the calling thread, as BaseTask.setCancled does.
			new Thread() {
				@Override
				public void run() {
					mPrintWriter.write(cmd);
					mPrintWriter.flush();
				}
			}.start();
		}
		mIsCancled = true;
	}
	
	/**
	 * Opens an FTP connection just to read the working directory and disconnects in finally;
	 * returns null if not connected or on an I/O error.
	 */
	private String getWorkingDirectory() {
		String workPath = null;
		try {
			openConnection();
			if (ftpClient.isConnected()) {
				workPath = ftpClient.printWorkingDirectory();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return workPath;
	}
	
	/**
	 * Sums the FTP sizes of the sources, resolved under the FTP working directory. A missing size
	 * returns 0, which doInBackground treats as failure, while an I/O error returns the partial
	 * sum gathered so far.
	 */
	private long getTotalFileSize(ArrayList<TrackFileInfo> srcPathArray) {
		long result = 0;
		try {
			openConnection();
			if (ftpClient.isConnected()) {
				String workPath = ftpClient.printWorkingDirectory();
				for (TrackFileInfo flileInfo : srcPathArray) {
					String srcPath = workPath + (flileInfo.trackUrl.startsWith("/") ? flileInfo.trackUrl : "/" + flileInfo.trackUrl);
					String size = ftpClient.getSize(FtpPath.encode(srcPath));
					if (size == null) {
						AppLog.d(TAG, "Can not get file size!");
						return 0;
					}
					// Each size is read as a long. mTotalFileCount counts only files sized so
					// far.
					result += Long.parseLong(size);
					mTotalFileCount++;
				}
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds a byte delta to the running total and publishes the whole-task percentage; e.g. total
	 * 1000, earlier progress 400 and delta 100 give 500*100/1000 = 50. mTotalFileSize must not be
	 * zero, which doInBackground checks before copying.
	 */
	private void publishCrrentProcess(long progress) {
		Integer percent = 0;
		mCurDownloadFileSize += progress;
		percent = (int) (mCurDownloadFileSize * 100 / mTotalFileSize);
		publishProgress(percent);
	}

	// Parses a response of the form "key=value:key=value:"; returns null if malformed
	private HashMap<String, String> parseResponse(String response) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		boolean isSuccess = true;
		int index = 0;
		// Example: "totalsize=500:currentsize=200:" yields totalsize→500 and currentsize→200; the
		// first pair ends at index 13, the second at 29, and index 30 then reaches the length.
		// Text after the last colon, or an empty reply, makes the whole result null.
		while (true) {
			int endIndex = response.indexOf(':', index);
			if (endIndex < 0) {
				isSuccess = false;
				break;
			}
			int funcEqual = response.indexOf('=', index);
			if (funcEqual < 0) {
				isSuccess = false;
				break;
			}
			hashMap.put(response.substring(index, funcEqual), response.substring(funcEqual + 1, endIndex));
			index = endIndex + 1;
			if (index >= response.length()) {
				break;
			}
		} 
		if (!isSuccess) {
			hashMap = null;
		}
		return hashMap;
	}
	
	/**
	 * Polls the device on its own status connection until the current file's size matches its
	 * total, turning each growth into a progress delta. Returns false on an I/O error, a closed
	 * stream, or after mTransferTimeout stalled polls; a cancel ends the loop but still returns
	 * true, so copyFile checks the flag separately.
	 */
	private boolean handleStatus() {
		long totalSize = 0;
		long currentSize = 0;
		boolean isSuccess = true;
		long oldCurSize = 0;
		boolean isFinish = false;
		String cmd = "l copy=status:\n";
		String response = null;
		int timeOut = mTransferTimeout;
		try {
			MpdLogListener onGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
			if (null != onGetSocketFactoryListener && null != onGetSocketFactoryListener.getSocketFactory()) {
				SocketFactory factory = onGetSocketFactoryListener.getSocketFactory();
				mStatusSocket = factory.createSocket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.getInstance().mQueryPort);
			} else {
				mStatusSocket = new Socket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.getInstance().mQueryPort);
			}
			// Each reply must arrive within 30 s; an expired read throws and fails the copy.
			mStatusSocket.setSoTimeout(CONNECT_TIME_OUT);
			mStatusSocket.setKeepAlive(false);
			OutputStream os = mStatusSocket.getOutputStream();
			mStatusPrintWriter = new PrintWriter(os);
			InputStream is = mStatusSocket.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			mStatusBufferedReader = new BufferedReader(isr);

			while (!operationIsCancled() && !isFinish && timeOut > 0) {
				mStatusPrintWriter.write(cmd);
				mStatusPrintWriter.flush();
				response = mStatusBufferedReader.readLine();
				if (response == null) {
					throw new IOException("status connection closed");
				}
				// Unparseable replies are resent at once, without sleeping or counting toward the
				// timeout.
				HashMap<String, String> hashMap = parseResponse(response);
				
				if (hashMap != null) {
					String totalSizeStr = hashMap.get(TOTAL_SIZE);
					if (totalSizeStr != null) {
						totalSize = Long.parseLong(totalSizeStr);
					}
					String curSizeStr = hashMap.get(CURRENT_SIZE);
					if (curSizeStr != null) {
						currentSize = Long.parseLong(curSizeStr);
					}
					// Equal sizes, including both still 0 when a reply lacks the keys, mark the
					// file as done; the last unpublished delta is sent first so the percentage
					// covers the whole file.
					if (currentSize == totalSize) {
						isFinish = true;
						if(oldCurSize < currentSize){
							publishCrrentProcess(currentSize - oldCurSize);
						}
						oldCurSize = 0;
						currentSize = 0;
						totalSize = 0;
						continue;
					} else if (currentSize == oldCurSize) {
						timeOut--;
					} else {
						if(oldCurSize < currentSize){
							publishCrrentProcess(currentSize - oldCurSize);
							oldCurSize = currentSize;
						}
						timeOut = mTransferTimeout;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached with zero only when the stall budget ran out, since the other exits leave
			// timeOut positive.
			if (timeOut == 0 ) {
				AppLog.d(TAG, "Transfer timeout");
				isSuccess = false;
				mErrorMsg = "Transfer time out!!";
				mErrorCode = ERROR_TIME_OUT;
			}
		} catch (IOException e) {
			AppLog.d(TAG, "get status IoException ," + e.toString());
			isSuccess = false;
		} finally {
			if (mStatusSocket != null) {
				try {
					if (null != mStatusPrintWriter) {
						mStatusPrintWriter.close();
					}
					if (null != mStatusBufferedReader) {
						mStatusBufferedReader.close();
					}
					mStatusSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isSuccess;
	}
	
	/**
	 * Sends one copy command per source over a single command connection and waits for each copy
	 * to finish before sending the next, so files are copied one after another.
	 */
	protected boolean copyFile(ArrayList<TrackFileInfo> srcpathArray,String desFolder) {
		String desPath = null;
		boolean isSuccess = true;
		try {
			MpdLogListener onGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
			if (null != onGetSocketFactoryListener && null != onGetSocketFactoryListener.getSocketFactory()) {
				SocketFactory factory = onGetSocketFactoryListener.getSocketFactory();
				mSocket = factory.createSocket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.getInstance().mQueryPort);
			} else {
				mSocket = new Socket(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.getInstance().mQueryPort);
			}
			mSocket.setSoTimeout(CONNECT_TIME_OUT);
			mSocket.setKeepAlive(false);
			OutputStream os = mSocket.getOutputStream();
			mPrintWriter = new PrintWriter(os);
			InputStream is = mSocket.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			mBufferedReader = new BufferedReader(isr);

			for(TrackFileInfo flileInfo:srcpathArray){
				mCurFileCount++;
				// Device paths live under /media; e.g. trackUrl "usb/a.mp3" and desFolder
				// "usb/music" give srcPath "/media/usb/a.mp3" and desPath
				// "/media/usb/music/a.mp3", keeping the file name.
				String srcPath = "/media"+(flileInfo.trackUrl.startsWith("/") ? flileInfo.trackUrl : "/" + flileInfo.trackUrl );
				String srcFileName = srcPath.substring(srcPath.lastIndexOf("/") + 1, srcPath.length());
				mCurfileName= flileInfo.trackTitle==null ? srcFileName : flileInfo.trackTitle;
				desPath = "/media"+(desFolder.startsWith("/") ? desFolder : "/" + desFolder) + "/" + srcFileName;
				String cmd = "j srcpath=" + srcPath + ":despath=" + desPath + ":\n";
				String response = null;
				AppLog.d(TAG, "cmd = " + cmd);
				mPrintWriter.write(cmd);
				mPrintWriter.flush();
				response = mBufferedReader.readLine();
				if (response != null) {
					HashMap<String,String> hashMap = parseResponse(response);
					// A malformed reply, or one without a result key, fails the whole batch.
					String result = hashMap == null ? null : hashMap.get("result");
					if (result == null) {
						isSuccess = false;
						break;
					}
					if (result.equals("ok")) {
						// A cancel that ended the status poll early counts as failure here, so the
						// file is not recorded.
						if (!handleStatus() || operationIsCancled()) {
							isSuccess = false;
							break;
						}
						mDesFilePathArray.add(srcPath);
						mFileChangeCallBack.OnFileCopy(srcPath, desPath);
					} else if (result.startsWith("failed")) {
						// A result like "failed CODE TEXT" keeps the second token as the error
						// code; shorter results leave the code unset.
						String failureCode[] = result.split(" ");
						if(failureCode.length >= 3){
							mErrorCode = failureCode[1];
						}
						isSuccess = false;
						break;
					}
				}
				// A null reply, or a result that is neither ok nor failed, moves on to the next
				// file without recording it.
				if (operationIsCancled()) {
					break;
				}
				AppLog.d(TAG, "response = " + response);
			}
		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			// Closing here also releases the connection that setCancled writes its abort to.
			if (mSocket != null) {
				mPrintWriter.close();
				try {
					mBufferedReader.close();
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		AppLog.d(TAG, "copy end ,return now");

		return isSuccess;
	}

	/**
	 * params[0] must be a non-empty track list and params[1] the destination folder; the first
	 * track supplies the source label.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		@SuppressWarnings("unchecked")
		ArrayList<TrackFileInfo> srcPathArray = (ArrayList<TrackFileInfo>) params[0];
		String desFolder = (String) params[1];
		String toPath = desFolder;
		String toLastName = StringUtils.getFileName(toPath);
		// Labels take the form name(path) when StringUtils gives a last name, and the plain path
		// otherwise; they only feed onProgressUpdate.
		toPath = toLastName != null ? toLastName + "(" + toPath + ")" : toPath;
		mToPath = toPath;
		
		String fromPrefix = StringUtils.getPrefixPath(srcPathArray.get(0).trackUrl);
		String fromPath = fromPrefix==null ? srcPathArray.get(0).trackUrl : StringUtils.getParentPath(srcPathArray.get(0).trackUrl);
		String fromLastName = StringUtils.getFileName(fromPath);
		fromPath = fromLastName != null ? fromLastName + "(" + fromPath + ")" : fromPath;
		mFromPath = fromPath;
		
		mTotalFileSize = getTotalFileSize(srcPathArray);
		AppLog.d(TAG, "mTotalFileSize = " + mTotalFileSize);
		
		if (mTotalFileSize == 0) {
			mErrorMsg = "文件打开失败";
			return false;
		}

		// Created only after the size check, so the zero-size failure hands a null list to
		// onFailed.
		mDesFilePathArray = new ArrayList<String>();
		return copyFile(srcPathArray,desFolder);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (operationIsCancled()) {
			if(mftpTaskCallBack!=null)mftpTaskCallBack.onCancled(mDesFilePathArray);
		} else {
			if((boolean)result){
				System.out.println("Download Sucessful!");
				mftpTaskCallBack.onSuccess( null,mDesFilePathArray);
			}else{
				mfmProCallback.onProgress(-1, 0L, 0L, null, null, null);
				mftpTaskCallBack.onFailed(mErrorCode==null?0:Integer.parseInt(mErrorCode), mErrorMsg,mDesFilePathArray);
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if(mfmProCallback!=null)mfmProCallback.onProgress(progress[0],mCurFileCount,mTotalFileCount,mCurfileName,mFromPath,mToPath);
	}
}
