/*
 * Deletes a list of remote files and folders on the device over FTP in the background, reporting
 * each removed file to removedListener and the overall result to listener. Each item's path is
 * resolved under the server's working directory at login. A path that can be listed is treated as
 * a folder: its direct-play media files are deleted, subfolders go through deleteDirectory
 * recursively, and the folder itself is removed unless it is the music directory. deleteFiles
 * opens and closes the connection and fills deletedDirs for onPostExecute.
 */
package app.transfer;

import com.minelix.ams501.R;
import com.minelix.ams501.util.MediaFileTypes;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

import app.fileops.CopyListener;
import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import api.FtpPath;
import com.minelix.ams501.util.AppLog;

public class DeleteTask extends BaseFtpTask {

	public FileOperationCallback<String> listener;
	public CopyListener removedListener;
	public String logTag = "deleteTask";
	/**
	 * Working directory right after login; item paths are resolved against it, so deleteDirectory
	 * needs deleteFiles to set it first.
	 */
	public String rootPath;
	/**
	 * Holds the server's last reply text when a delete fails; it is passed to onError.
	 */
	public String currentDir;
	public ArrayList<String> deletedDirs = new ArrayList<String>();

	public DeleteTask(FileOperationCallback<String> listener, CopyListener removedListener) {
		this.listener = listener;
		this.removedListener = removedListener;

	}

	@Override
	public Object doInBackground(Object... params) {
		// params[0] must be the ArrayList of FileItem to delete.
		@SuppressWarnings("unchecked")
		ArrayList<FileItem> files = (ArrayList<FileItem>) params[0];
		return deleteFiles(files);

	}

	public final Boolean deleteFiles(ArrayList<FileItem> files) {
		try {
			connect();
			ftpClient.setDataTimeout(10 * 1000);
			boolean success = true;
			rootPath = ftpClient.printWorkingDirectory();

			for (FileItem fileItem : files) {
				String path = fileItem.path;
				// With rootPath "/mnt", item "usb1/a" becomes "/mnt/usb1/a" before encoding.
				String newPath = path.startsWith("/") ? path : "/" + path;
				newPath = rootPath + newPath;
				String new_path = FtpPath.encode(newPath);

				AppLog.log(logTag, "delete file " + newPath);
				FTPFile[] temp = listFiles(new_path);
				if (null != temp) {
					AppLog.log(logTag, "delete folder now,folder = " + new_path);
					for (FTPFile ftpFile : temp) {
						// Only files with a direct-play extension are deleted, and other files are
						// left. A failed delete stops this folder's loop and, through the success
						// check below, the whole batch.
						if (ftpFile.isFile() && MediaFileTypes.hasDirectPlayExtension(ftpFile.getName())) {
							AppLog.log(logTag, "delete file ," + ftpFile.getName());
							String thefile = newPath + "/" + ftpFile.getName();
							success = ftpClient.deleteFile(FtpPath.encode(thefile));
							if (!success) {
								break;
							}
							removedListener.onDeleted(thefile);
						} else if (ftpFile.isDirectory()) {
							// Subfolders are passed with the item's relative path because
							// deleteDirectory prefixes rootPath itself; its result does not change
							// success.
							deleteDirectory(fileItem.path + "/" + ftpFile.getName());

						}
					}
					String path1 = fileItem.path;
					// A folder whose path ends with the music directory name is kept, so only its
					// contents go.
					if (success && !path1.endsWith(context.getString(R.string.device_music_dir))) {
						ftpClient.rmd(new_path);
					}

				} else {
					AppLog.log(logTag, "deletefile: " + new_path);
					success = ftpClient.deleteFile(new_path);
					if (success) removedListener.onDeleted(newPath);
				}
				if (!success) {

					break;
				}

			}
			// A single item records its own path; otherwise the parent of the first item is
			// recorded, e.g. "usb1/music/a.mp3" gives "usb1/music".
			if (files.size() == 1) {
				deletedDirs.add(files.get(0).path);
			} else {
				String firstPath = files.get(0).path;
				int end = firstPath.lastIndexOf("/") == -1 ? firstPath.length() : firstPath.lastIndexOf("/");
				deletedDirs.add(firstPath.substring(0, end));
			}
			AppLog.log("delete", "delete success return now");
			if (!success)
				currentDir = ftpClient.getReplyString();
			return success;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} finally {
			// The connection is closed on every exit path and the client cleared.
			if (null != ftpClient) {
				disconnect();
				ftpClient = null;
			}
		}
	}

	/**
	 * Returns the result of the last FTP operation it made, not a combined result of all of them.
	 */
	public final Boolean deleteDirectory(String path) {
		boolean succeed = false;
		try {
			String newPath = path.startsWith("/") ? path : "/" + path;
			newPath = rootPath + newPath;
			String new_path = FtpPath.encode(newPath);

			AppLog.log(logTag, "delete directory " + newPath);
			// delete directory
			FTPFile[] temp = listFiles(new_path);
			// A path that cannot be entered is deleted as a file.
			if (null == temp) {
				succeed = ftpClient.deleteFile(new_path);
				removedListener.onDeleted(newPath);
			} else {
				for (FTPFile ftpFile : temp) {
					if (ftpFile.isFile() && MediaFileTypes.hasDirectPlayExtension(ftpFile.getName())) {
						succeed = ftpClient.deleteFile(FtpPath.encode(path + "/" + ftpFile.getName()));
						removedListener.onDeleted(newPath);
					} else if (ftpFile.isDirectory()) {
						succeed = deleteDirectory(path + "/" + ftpFile.getName());
					}
				}

				String path1 = path;
				if (!path1.endsWith(context.getString(R.string.device_music_dir))) {
					succeed = ftpClient.removeDirectory(FtpPath.encode(path));
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return succeed;
	}

	@Override
	public void onPostExecute(Object result) {

		super.onPostExecute(result);
		AppLog.log(logTag, "onPostExecute now!!");
		// A cancelled task reports nothing, neither success nor error.
		if (null == listener || this.cancelled) {
			return;
		}
		// result is the Boolean from deleteFiles; deletedDirs is passed in both outcomes.
		boolean success = (Boolean) result;
		if (success) {

			listener.onSuccess(null, deletedDirs);
		} else {
			listener.onError(0, currentDir, deletedDirs);
		}
	}

}
