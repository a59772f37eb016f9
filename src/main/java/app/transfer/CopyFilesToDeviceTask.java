package app.transfer;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import app.mpd.MpdLogListener;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies files from one folder on the device to another and keeps the sources. It is the
 * CopyMediaTask transfer (files collected over FTP, one "j" copy command per file on the query
 * port, progress polled on a second connection) without the FTP delete of each source and the
 * removal of the emptied folders that make that task a move.
 */
public class CopyFilesToDeviceTask extends CopyMediaTask {

	public CopyFilesToDeviceTask(FileOperationProgressListener progressCallback,
								 FileOperationCallback<String> resultCallback, CopyListener copyListener) {
		super(resultCallback, progressCallback, copyListener);
		logTag = "CopyFilesToDeviceTask";
	}

	@Override
	public Object doInBackground(Object... params) {
		// params[0] is the non-empty list of selected items, params[1] the destination folder.
		ArrayList<FileItem> list = (ArrayList<FileItem>) params[0];
		String dstfolder = StringUtils.getPrefixPath(list.get(0).path);
		startTime = System.currentTimeMillis();
		createdDirs = new ArrayList<String>();
		srcPath = list.get(0).path;
		if (dstfolder != null) {
			srcPath = StringUtils.getParentPath(list.get(0).path);
		}
		currentDir = (String) params[1];
		pathsToRefresh = new ArrayList<>();
		fileSizes = new ArrayList<>();
		return copyKeepingSources(list, (String) params[1]);
	}

	/**
	 * Stops at the first file the device refuses or that does not fit; files copied before stay.
	 * Each copied file is reported to the CopyListener as onChanged(source, destination), both
	 * under "/media".
	 */
	public final boolean copyKeepingSources(ArrayList<FileItem> list, String dstFolder) {
		boolean retValue = true;
		HashMap<String, String> filesToCopy = prepareFiles(list, dstFolder);
		if (null == filesToCopy || 0 == filesToCopy.size()) {
			AppLog.d(logTag, "no file to copy");
			return false;
		}
		try {
			MpdLogListener socketHook = AppContext.getInstance().mOnGetSocketFactoryListener;
			String host = AppContext.getInstance().mAddrDevice.getHostAddress();
			transferSocket = new Socket();
			transferSocket.setSoTimeout(timeoutMs);
			if (socketHook != null) {
				socketHook.onSocketCreated(transferSocket, host);
			}
			transferSocket.connect(new InetSocketAddress(host, AppContext.mQueryPort));
			transferSocket.setKeepAlive(false);
			commandWriter = new PrintWriter(transferSocket.getOutputStream());
			commandReader = new BufferedReader(new InputStreamReader(transferSocket.getInputStream()));

			for (Map.Entry<String, String> entry : filesToCopy.entrySet()) {
				completedCount++;
				String desFilePath = entry.getValue();
				String srcFilePath = entry.getKey();
				currentDir = desFilePath.substring(0, desFilePath.lastIndexOf('/') == -1 ? desFilePath.length() : desFilePath.lastIndexOf('/'));
				// The device names its files under "/media"; FTP shows the same tree without it.
				srcFilePath = "/media" + (srcFilePath.startsWith("/") ? srcFilePath : "/" + srcFilePath);
				desFilePath = "/media" + (desFilePath.startsWith("/") ? desFilePath : "/" + desFilePath);
				currentFileName = findTrackName(list, srcFilePath);

				if (!checkStorage(dstFolder, fileSizes.get(completedCount - 1))) {
					errorMessage = String.format(context.getString(R.string.device_not_enough_storage), freeSpaceKb, currentFileName);
					retValue = false;
					break;
				}
				if (!progressStarted) {
					progressStarted = true;
					publishProgress(0);
				}

				String cmdString = "j srcpath=" + srcFilePath + ":despath=" + desFilePath + ":\n";
				AppLog.d(logTag, "cmd = " + cmdString);
				commandWriter.write(cmdString);
				commandWriter.flush();
				String responseStr = commandReader.readLine();
				AppLog.d(logTag, "response = " + responseStr);
				if (null != responseStr) {
					HashMap<String, String> map = parseReply(responseStr);
					String ret = map.get("result");
					if (ret.equals("ok")) {
						if (!waitForCopyStatus()) {
							retValue = false;
							break;
						}
						copyListener.onChanged(srcFilePath, desFilePath);
					} else if (ret.startsWith("failed")) {
						// "failed <code> <text>": the code is kept as the error message.
						String[] result = ret.split(" ");
						if (result.length >= 3) {
							errorMessage = result[1];
						}
						retValue = false;
						break;
					}
				} else {
					retValue = false;
					break;
				}
				if (isCancelRequested()) {
					break;
				}
			}
		} catch (Exception ex) {
			AppLog.d(logTag, "exception = " + ex);
			ex.printStackTrace();
			retValue = false;
		} finally {
			if (null != transferSocket) {
				if (null != commandWriter) {
					commandWriter.close();
				}
				try {
					if (null != commandReader) {
						commandReader.close();
					}
					transferSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retValue;
	}
}
