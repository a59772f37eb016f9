/*
 * Transfers selected media files on a device, either by FTP rename (moveFiles) or by a socket
 * command protocol to the device's query port (copyFiles), as chosen by copyMode. copyFiles first
 * walks FTP listings through prepareFiles and collectFiles to build an ordered
 * source-to-destination map, per-file sizes and a byte total. It then sends one "j" command per
 * pair on a command socket, and waitForCopyStatus polls "l copy=status" on a second socket until
 * the reported current size equals the total. Byte deltas accumulate in transferredBytes and are
 * published as a percentage of totalBytes. onPostExecute reports success, error or cancellation
 * together with pathsToRefresh.
 */
package app.transfer;

import com.minelix.ams501.R;
import com.minelix.ams501.util.MediaFileTypes;
import com.minelix.dms500.AppContext;
import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationProgressListener;
import app.mpd.MpdLogListener;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import api.FtpPath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class CopyMediaTask extends BaseFtpTask{
	
    /**
     * Command-socket streams, opened in copyFiles; cancel also writes its abort line through
     * commandWriter.
     */
    public PrintWriter commandWriter;
    public BufferedReader commandReader;
    /**
     * Status-socket streams, reopened on every waitForCopyStatus call and closed at its end.
     */
    public PrintWriter queryWriter;
    public BufferedReader queryReader;
	/**
	 * Filled by prepareFiles and handed to whichever result callback onPostExecute invokes.
	 */
	public ArrayList<String> pathsToRefresh;
	public String logTag = "MoveTask";
	public FileOperationCallback<String> resultCallback;
	public String errorMessage = null;
	public Socket transferSocket = null;
	public Socket queryStatusSocket = null;
	/**
	 * Keys read from the parsed status reply in waitForCopyStatus.
	 */
	public static String totalSizeKey = "totalsize";
	public static String currentSizeKey = "currentsize";
	/**
	 * Consecutive status polls with an unchanged current size, each followed by a 50 ms sleep,
	 * allowed before waitForCopyStatus gives up; 600 polls wait at least 30 s.
	 */
	public int maxRetries = 600;
	public int timeoutMs = 30000;
	public boolean copyMode = true;
	/**
	 * Sum of all collected file sizes, used by addProgress as the denominator for the percentage.
	 */
	public long totalBytes = 0;
	/**
	 * Parent of the first item's path when getPrefixPath returns non-null, otherwise the path
	 * itself; passed to the progress listener.
	 */
	public String srcPath;
	public String statusOkCode = "1005";
	public String statusFailCode = "1006";
	/**
	 * completedCount is incremented before each transfer, so it is a 1-based index into fileSizes
	 * and the "n of fileCount" shown in progress.
	 */
	public int fileCount = 0;
	public int completedCount = 0;
	public boolean progressStarted = false;
	public long transferredBytes = 0;
	public String workingDirectory;
    public boolean recursive = true;
    /**
     * Subdirectories in discovery order, parents before children; copyFiles removes them in
     * reverse so children go first.
     */
    public ArrayList<String> createdDirs;
	public CopyListener copyListener;
	public String currentDir;
	public String currentFileName;
	public FileOperationProgressListener progressCallback;
	public long startTime;
	/**
	 * Sizes appended in the same order entries enter the LinkedHashMap, so entry n pairs with
	 * index n-1; this holds only while every source path is added once.
	 */
	public ArrayList<Long> fileSizes;
   
    public CopyMediaTask(FileOperationCallback<String> resultCallback, FileOperationProgressListener progressCallback, CopyListener copyListener){
        this.resultCallback = resultCallback;
        this.copyListener = copyListener;
        this.progressCallback = progressCallback;
    }
    
	/**
	 * params[0] is a non-empty FileItem list (get(0) is read unguarded) and params[1] is the
	 * destination folder string.
	 */
	@Override
	public Object doInBackground(Object... params) {
		ArrayList<FileItem> list = (ArrayList<FileItem>) params[0];
        String dstfolder = StringUtils.getPrefixPath(list.get(0).path);
		startTime = System.currentTimeMillis(); // 记录开始时间
        createdDirs = new ArrayList<String>();
		srcPath = list.get(0).path;
		if (dstfolder != null) {
			srcPath = StringUtils.getParentPath(list.get(0).path);
		} 
		currentDir = (String) params[1]; // 当前目录
		pathsToRefresh = new ArrayList<>();
		fileSizes = new ArrayList<>();
		if(copyMode) {
			return copyFiles(list, (String) params[1]);
		} else {
			return moveFiles(list, (String)params[1]);
		}
	}

	/**
	 * Sends the abort line only while the command socket is connected; the cancelled flag is what
	 * the copy and polling loops check through isCancelRequested.
	 */
	@Override
	public void cancel() {
        if((null != transferSocket) && transferSocket.isConnected()) {
        	String cmdString = "k copy=abort:\n";
    		commandWriter.write(cmdString);
        }
        cancelled = true;
	}

	/**
	 * Matches by suffix, so "/media/usb1/a/b.mp3" matches an item whose path is "usb1/a/b.mp3" and
	 * returns its title; with no match it falls back to the last segment, "b.mp3".
	 */
	public final String findTrackName(ArrayList<FileItem> fileList, String trackfile) {
		String title = null;
		for (FileItem fileInfo : fileList) {
			AppLog.d(logTag,"trackfile = " + trackfile + " fileInfo.trackUrl = " + fileInfo.path);
			if (trackfile.endsWith(fileInfo.path)) {
				title = fileInfo.title;
				break;
			}
		}
		// 如果没找到标题，根据URL返回文件名；
		if (null == title)
			title = trackfile.substring(trackfile.lastIndexOf("/") + 1, trackfile.length());

		return title;
	}
	
    /**
     * A null listing is taken as a single file, mapped to parentDir plus its basename and sized
     * via SIZE; a missing size returns null so the caller skips it. For a directory, only
     * direct-play files are kept, mapped below parentDir/dirname. Example: "/usb1/music" with
     * parentDir "/usb2" maps "/usb1/music/a.mp3" to "/usb2/music/a.mp3", and subdirectory "live"
     * recurses with parentDir "/usb2/music". An IOException returns the entries gathered so far.
     */
    public final HashMap<String, String> collectFiles(String fileName, String parentDir) {
        HashMap<String, String> filesToMove = new LinkedHashMap<String, String>();
        FTPFile[] files = listFiles(FtpPath.encode(fileName));
        try {
            if (null == files) { // not directory
                filesToMove.put(fileName, parentDir + "/" + fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()));
                String fileSizeStr = ftpClient.getSize(FtpPath.encode(fileName));
                if (null != fileSizeStr) {
                    Long fileSize = Long.valueOf(fileSizeStr);
                    fileSizes.add(fileSize);
                    totalBytes += fileSize;
                    fileCount++;
                } else {
                    AppLog.d(logTag, "Can not get file  \"" + fileName + "\" size");
                    return null;
                }
            } else {
                if (files.length > 0) {
                    // 进入路径名末尾
                    ftpClient.changeWorkingDirectory("/");                    
                    ftpClient.changeWorkingDirectory(FtpPath.encode(parentDir));
                    ftpClient.changeWorkingDirectory(FtpPath.encode(fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length())));
                }
                // 递归收集文件
                for (FTPFile file : files) {
                    if (file.isFile() && MediaFileTypes.hasDirectPlayExtension(file.getName())) { // Add file to move list
                        String decPath = fileName + "/" + file.getName();
                        filesToMove.put(decPath, parentDir + "/" + fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()) + "/" + file.getName());
                        totalBytes += file.getSize();
                        fileSizes.add(file.getSize());
                        fileCount++;
                    } else if (recursive && file.isDirectory()) { // Recurse sub directory
                        createdDirs.add(fileName + "/" + file.getName());
                        String newSrcPath = fileName + "/" + file.getName();
                        String newDestPath = parentDir + "/" + fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                        AppLog.d(logTag,newSrcPath + " is directory ,new despath = " + newDestPath);
                        Map<String, String> subMap = new HashMap<String, String>();
                        subMap = collectFiles(newSrcPath, newDestPath);
                        if (null != subMap) {
                            filesToMove.putAll(subMap);
                        }
                    }
                }
            }

        } catch (IOException ex) {
            AppLog.d(logTag,ex.toString());
            ex.toString();
        }

        return filesToMove;
    }
    
	/**
	 * Connects, collects every item with a leading slash added, and builds pathsToRefresh:
	 * dstFolder/basename for each type 1 item, dstFolder once if any item is type 0, and finally
	 * the parent of the first item's path. Returns null when the working directory is unknown. It
	 * logs out in finally, so copyFiles must reconnect.
	 */
	public final HashMap<String, String> prepareFiles(ArrayList<FileItem> list, String dstFolder) {
		HashMap<String, String> filesToMove = new LinkedHashMap<String, String>();
		AppLog.d(logTag, "");
		try {
			connect();
			if (ftpClient.isConnected()) {
				workingDirectory = ftpClient.printWorkingDirectory();
				AppLog.d(logTag,"workingDirectory = " + workingDirectory);
				if (workingDirectory != null) {
					for (FileItem fileItem: list) {
						String srcPath = fileItem.path;
						// 确保路径以/开头
						if (!srcPath.startsWith("/")) {
							srcPath = "/" + srcPath;
						}
						HashMap<String, String> subMap = collectFiles(srcPath, dstFolder);
                        if (null != subMap) {
                            filesToMove.putAll(subMap);
                        }
					}
					{
						boolean deleteDestFolder = false;
						for (FileItem file : list) {
							String srcPath = file.path;
							int fileType = file.type;
							if (fileType == 1){
								pathsToRefresh.add(dstFolder + "/" + srcPath.substring(srcPath.lastIndexOf("/") + 1, srcPath.length()));
							} else if(fileType == 0) {
								deleteDestFolder = true;
							}
						}
						if(deleteDestFolder) {
							pathsToRefresh.add(dstFolder);
						}
						
						String srcFolder = list.get(0).path;
						// Without a slash the whole path is kept; "usb1/a/b" yields "usb1/a".
						int lastSlashIndex = srcFolder.lastIndexOf("/") == -1 ? srcFolder.length(): srcFolder.lastIndexOf("/");
						pathsToRefresh.add(srcFolder.substring(0, lastSlashIndex ));
					}
				} else {
					return null;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.logout();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return filesToMove;
	}
    
    /**
     * Opens a fresh status socket to the same host and port as copyFiles. The byte counters are
     * local to this file, while addProgress adds each delta to the task-wide transferredBytes.
     * Example: total 1000 and current 400 after 0 gives addProgress(400) and resets tryCnt; a
     * later current of 1000 gives addProgress(600) and finishes.
     */
    public final boolean waitForCopyStatus() {
		boolean result = true;
		int tryCnt = maxRetries;
		boolean finished = false;
		long totalBytes = 0;
		long currentBytes = 0;
		long oldCurrentBytes = 0;

		try {
			MpdLogListener onGetSocketFactoryListener = AppContext
					.getInstance().mOnGetSocketFactoryListener;
			this.queryStatusSocket = new Socket();
			this.queryStatusSocket.setSoTimeout(this.timeoutMs);
			if (onGetSocketFactoryListener != null) {
				onGetSocketFactoryListener.onSocketCreated(
						this.queryStatusSocket, AppContext.getInstance()
								.mAddrDevice.getHostAddress());
			}

			this.queryStatusSocket
					.connect(new InetSocketAddress(AppContext.getInstance()
							.mAddrDevice.getHostAddress(),
							AppContext.mQueryPort));
			this.queryStatusSocket.setKeepAlive(false);
			OutputStream cmdSockOs = this.queryStatusSocket.getOutputStream();
			this.queryWriter = new PrintWriter(cmdSockOs);
			InputStream cmdSockIs = this.queryStatusSocket.getInputStream();
			InputStreamReader stockInreader = new InputStreamReader(cmdSockIs);
			this.queryReader = new BufferedReader(stockInreader);

			// Ends on cancellation, on completion, or after maxRetries polls in a row without
			// change.
			while (!this.isCancelRequested() && !finished && (tryCnt > 0)) {
				String cmdString = "l copy=status:\n";
				this.queryWriter.write(cmdString);
				this.queryWriter.flush();
				String responseStr = this.queryReader.readLine();
				HashMap<String, String> map = this.parseReply(responseStr);
				if (map != null) {
					String totalSizeStr = map.get(totalSizeKey);
					if (null != totalSizeStr) {
						totalBytes = Long.parseLong(totalSizeStr);
					}
					String currentSizeStr = map.get(currentSizeKey);
					if (null != currentSizeStr) {
						currentBytes = Long.parseLong(currentSizeStr);
					}

					if (currentBytes == totalBytes) {
						if (oldCurrentBytes < currentBytes) { // 更新进度
							long deltaBytes = currentBytes - oldCurrentBytes;
							oldCurrentBytes = currentBytes;
							addProgress(deltaBytes);
						}
						oldCurrentBytes = 0;
						currentBytes = 0;
						totalBytes = 0;
						finished = true;
						break;
					} else if (currentBytes != -1) {
						if (currentBytes == oldCurrentBytes) {
							tryCnt--;
						} else {
							if (oldCurrentBytes < currentBytes) { // 更新进度
								long deltaBytes = currentBytes - oldCurrentBytes;
								oldCurrentBytes = currentBytes;
								addProgress(deltaBytes);
							}
							tryCnt = maxRetries;
						}
						try {
			                Thread.sleep(50);
		                } catch (InterruptedException e) {
			                e.printStackTrace();
		                }
					} else {
						errorMessage = context.getString(R.string.write_internal_failed);
						result = false;
						break;
					}
				}

			}

			// Cancellation and exhausted retries override a loop that ended without an explicit
			// failure.
			if (this.isCancelRequested()) {
				result = false;
			}

			if (tryCnt == 0) {
				result = false;
				AppLog.d(logTag, "Transfer timeout");
			}

		} catch (IOException ex) {
			AppLog.d(logTag, "get status IoException ," + ex.toString());
			result = false;
		} finally {
			if (null != this.queryStatusSocket) {
				try {
					if (null != this.queryWriter) {
						this.queryWriter.close();
					}

					if (null != this.queryReader) {
						this.queryReader.close();
					}

					this.queryStatusSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Renames each item to workingFolder + dstFolder + "/" + basename; with workingFolder "/home",
	 * dstFolder "/usb2" and path "usb1/a.mp3", "/home/usb1/a.mp3" becomes "/home/usb2/a.mp3". It
	 * stops at the first failed rename with the server reply as errorMessage, and earlier renames
	 * stay done. An empty list returns false.
	 */
	public final boolean moveFiles(ArrayList<FileItem> list, String dstFolder) {
		boolean result = false;
		// connect to the server
		try {
			if (!connect()) {
				errorMessage = "connect to ftp failed";
				return result;
			}
			String workingFolder = ftpClient.printWorkingDirectory();
			for (FileItem file : list) {
				String srcPath = file.path;
				// 确保路径以/开头
				if (!srcPath.startsWith("/")) {
					srcPath = "/" + srcPath;
				}
				String despath = workingFolder + dstFolder + "/" + srcPath.substring(srcPath.lastIndexOf("/") + 1, srcPath.length());
				srcPath = workingFolder + srcPath;
				despath = FtpPath.encode(despath);
				srcPath = FtpPath.encode(srcPath);

				AppLog.d(logTag,"moveTask,srcPath = " + srcPath + " despath = " + despath);
				result = ftpClient.rename(srcPath, despath);
				if (!result) {
					errorMessage = ftpClient.getReplyString();
					return result;
				}
				AppLog.d(logTag,result ? "File " + srcPath + " move success"
						: "File " + srcPath + " move failure");
				System.out.println(ftpClient.getReplyString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.logout();
				} catch (IOException ex) {
					AppLog.d(logTag,"ftpClient disconnect failed");
				}
			}
		}
		return result;
	}
	
	/**
	 * Cancellation is checked before result; on cancel or error, progress -1 tells the listener
	 * the transfer ended. result must be a Boolean.
	 */
	@Override
	public void onPostExecute(Object result) {
		if (isCancelRequested()) {
			if(null != progressCallback) {
				progressCallback.onProgress(-1, 0, 0, null, null, null, -1.0);								
			}
			if(null != resultCallback) {
				resultCallback.onCancelled(pathsToRefresh);		
			}
		} else {
			if ((boolean) result) {
				if(null != resultCallback) {
					resultCallback.onSuccess("", pathsToRefresh);
				}
			} else {
				if(null != progressCallback) {
					progressCallback.onProgress(-1, 0, 0, null, null, null, -1.0);								
				}
				if(null != resultCallback) {
					resultCallback.onError(0, errorMessage, pathsToRefresh);
				}
			}
		}	
		super.onPostExecute(result);
	}
	
	/**
	 * A null or empty file map fails at once without setting errorMessage. prepareFiles has logged
	 * out, so the FTP client is reconnected here for the later deletes and directory removal.
	 */
	public final boolean copyFiles(ArrayList<FileItem> list, String dstFolder) {
		String caption = null;
		boolean retValue = true;
		HashMap<String, String> fileToMove = prepareFiles(list, dstFolder);
		if(null == fileToMove || 0 == fileToMove.size()) {
			AppLog.d(logTag, "getFtpMediaFiles failed");
			return false;
		}
		try {
			connect();
			MpdLogListener onGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
			this.transferSocket = new Socket();
			this.transferSocket.setSoTimeout(this.timeoutMs);
			if (onGetSocketFactoryListener != null) {
				onGetSocketFactoryListener.onSocketCreated(
						this.transferSocket, AppContext.getInstance()
								.mAddrDevice.getHostAddress());
			}
			
			this.transferSocket.connect(new InetSocketAddress(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort));
			this.transferSocket.setKeepAlive(false);
			OutputStream cmdSockOs = this.transferSocket.getOutputStream();
		    commandWriter = new PrintWriter(cmdSockOs);
			InputStream cmdSockIs = this.transferSocket.getInputStream();
			InputStreamReader cmdSockInreader = new InputStreamReader(cmdSockIs);
			this.commandReader = new BufferedReader(cmdSockInreader);
			Iterator<Map.Entry<String, String>> iterator = fileToMove.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Count processed files
				completedCount++;

				System.out.println("key= " + entry.getKey() + " and value= "
						+ entry.getValue());
				String desFilePath = entry.getValue();
				String srtPath = entry.getKey();
				// The entry's destination folder, shown in progress; without a slash the whole
				// path is kept.
				currentDir = desFilePath.substring(0, desFilePath.lastIndexOf('/') == -1 ? desFilePath.length(): desFilePath.lastIndexOf('/'));
				// The device command uses "/media"-prefixed paths, so "/usb1/a.mp3" becomes
				// "/media/usb1/a.mp3"; the prefix is stripped again for the FTP delete.
				srtPath = "/media" + (srtPath.startsWith("/") ? srtPath : "/" + srtPath);
				desFilePath = "/media" + (desFilePath.startsWith("/") ? desFilePath : "/" + desFilePath);

				currentFileName = findTrackName(list, srtPath);
				// Checks free space on the destination for this file's size alone, using the
				// completedCount-1 pairing with fileSizes.
				if (!checkStorage(dstFolder, fileSizes.get(completedCount - 1))) { // 剩余空间不足
					caption = String.format(context.getString(R.string.device_not_enough_storage),freeSpaceKb, currentFileName);
					errorMessage = caption;
					retValue = false;
					break;
				}

				// 开始传输时发布初始进度
				if (!progressStarted) {
					progressStarted = true;
					publishProgress(0);
				}
		    	// The device replies with one line that parseReply turns into a map holding a
		    	// "result" key.
		    	String  cmdString = "j srcpath=" + srtPath + ":despath=" +  desFilePath + ":\n";
		    	AppLog.d(logTag,"cmd = " + cmdString);
				commandWriter.write(cmdString);
				commandWriter.flush();
				// 获取传输状态，如果传输失败则不尝试获取进度状态
				String responseStr = commandReader.readLine();
				AppLog.d(logTag,"response = " + responseStr);
				if(null != responseStr) {
					HashMap<String, String> map = parseReply(responseStr);
					String ret = map.get("result");
		        	// "ok" waits for completion and then deletes the source over FTP. A reply
		        	// beginning with "failed" takes its second space-separated token as the
		        	// message when there are at least three tokens, so "failed reason detail"
		        	// gives "reason". Any other value moves on to the next file.
		        	if(ret.equals("ok")) {
						// Wait for moving to end
						if (!waitForCopyStatus()) {
							retValue = false;
							break;
						}
						// Remove file in the source folder
						ftpClient.deleteFile(FtpPath.encode(srtPath.substring("/media".length())));
						copyListener.onChanged(srtPath,desFilePath);
		        	} else if(ret.startsWith("failed")){
						String retStr = ret;
						String[] result = retStr.split(" ");
						// 接收中断，无法继续传送，跳出循环退出
						if(result.length >= 3) {
							caption = result[1]; 
						}
						errorMessage = caption;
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
			// Cleanup runs only after an uncancelled, fully successful pass; for [/a/b, /a/b/c]
			// the reverse loop removes /a/b/c before /a/b, then type 1 items are removed under
			// workingDirectory.
			if(!isCancelRequested() && retValue) {
				//移除创建的空文件夹
				if(createdDirs.size() > 0) {
				    for(int i = createdDirs.size() ; i > 0 ;i--) {
				        ftpClient.removeDirectory(FtpPath.encode(createdDirs.get(i-1)));
						AppLog.d(logTag,"remove direcotry " + createdDirs.get(i-1));
                    }
				}
				for(FileItem fileInfo : list) {
					if(1 == fileInfo.type) {
						AppLog.d(logTag,"remove direcotry " + fileInfo.path);
						ftpClient.removeDirectory(FtpPath.encode(workingDirectory + fileInfo.path));
					}
				}
			}
			
		} catch (Exception ex) {
			AppLog.d(logTag, "exception = " + ex);
			ex.printStackTrace();
			retValue = false;
		} finally {
			// Both sockets' streams are closed here whether the loop ended, broke or threw.
			if(null != transferSocket) {
				if(null != commandWriter) {
					commandWriter.close();
				}
				try {
					if(null != commandReader) {
						commandReader.close();
					}
					transferSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (ftpClient.isConnected()) {
				try {
					ftpClient.logout();
				} catch (IOException ex) {
					AppLog.d(logTag,"ftpClient disconnect failed");
				}
			}
		}
		return retValue;
	}

	/**
	 * Speed is bytes per second since startTime; 5,000,000 bytes after 2000 ms gives 2,500,000
	 * B/s.
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		long current = System.currentTimeMillis(); // 当前时间
		long duration = current - startTime; // 传输时长
		double speed = transferredBytes * 1000.0 / duration; // bytes/s
		if (progressCallback != null) {
			progressCallback.onProgress(values[0], completedCount, fileCount, currentFileName, srcPath, currentDir, speed);
		}
	}

	public final void addProgress(long progressChange) {
		transferredBytes += progressChange;
		// The multiplication by 100 happens in long before dividing; 500 of 2000 bytes gives 25.
		int percentage = (int) ((transferredBytes * 100) / totalBytes);
		publishProgress(percentage);
	}
}
