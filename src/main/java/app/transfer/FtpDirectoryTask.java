/*
 * Runs one of three FTP directory jobs, chosen by the integer id in params[0], with arguments in
 * the map in params[1]. Id 1000 creates dir_path through ensureDirectory and always reports false.
 * Id 1001 collects root directory names of four characters starting with "usb" into usbDirs. Id
 * 1002 keeps those paths from dir_path_array that hold a direct-play media file anywhere below
 * them. onPostExecute passes the boolean result and list to the listener only for 1001 and 1002.
 */
package app.transfer;

import com.minelix.ams501.util.MediaFileTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPFile;

import api.FtpPath;

public class FtpDirectoryTask extends BaseFtpTask {
	
	public interface ResultListener {
		void onResult(boolean success, Object obj);
	}
	public int taskId = 0;

	
	public ResultListener resultListener;
	public ArrayList<String> usbDirs;
	public ArrayList<String> dirNames;
	private boolean scanFailed = false;
	
	public FtpDirectoryTask(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public Object doInBackground(Object... params){
		taskId = (Integer) params[0];
		HashMap<String, Object> map = (HashMap<String, Object>) params[1];
		return doInThread(taskId,map);
	}
	
	/**
	 * Keeps input order; each path is scanned independently.
	 */
	public ArrayList<String> filterDirsWithMedia(ArrayList<String> list) {
		ArrayList<String> dirs = new ArrayList<String>();
		for (String dirName : list) {
			if(hasMediaFile(dirName) == true) {
				dirs.add(dirName);
			}
		}
		return dirs;
	}
	/**
	 * Depth-first search that returns on the first media file found. A null listing treats the
	 * name itself as a file and checks its extension. An IOException sets scanFailed and counts
	 * that branch as having no media.
	 */
	public boolean hasMediaFile(String dir_name) {
		boolean sch = false;
		FTPFile[] files = null;
		try{
			String dirPath = dir_name.startsWith("/") ? dir_name : "/" + dir_name;
			files = ftpClient.listFtpFiles(FtpPath.encode(dirPath));
			if (files == null) {
				if(MediaFileTypes.hasDirectPlayExtension(dir_name)) { 
					return true;
				}
			} else {
				for (FTPFile f : files) {
					if(f.isFile() && MediaFileTypes.hasDirectPlayExtension(f.getName())) {
						return true;
					} else if (f.isDirectory()) {
						sch = hasMediaFile(dir_name + "/" + f.getName());
						if(sch == true) {
							return sch;
						}
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			scanFailed = true;
		}
		return sch;
	}
	public final boolean doInThread(int taskId, HashMap<String, Object> map){
		boolean result = true;
		String dirName = null;
		switch(taskId){
		   case 1000:
			   connect();
			   dirName = (String) map.get("dir_path");
			   ensureDirectory(dirName, true);
			   if (ftpClient.isConnected()) {
				   disconnect();
			   }
			   result = false;
			   break;
		   case 1001:
			   connect();
			   FTPFile[] files = null;
			   try {
					{
						files = ftpClient.listFtpFiles("/");
						if (files.length > 0) {
							for (FTPFile f : files) {
								// Matches names such as "usb1": "usb" plus exactly one character.
								if (f.isDirectory() && (f.getName().length() == 4) && (f.getName().startsWith("usb"))) {
									usbDirs.add(f.getName());
								}
							}
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					result = false;
				} finally {
					if (ftpClient.isConnected()) {

						disconnect();
					}
				}
			   break;
		   case 1002:
			   connect();
			   ArrayList<String> dirPaths = (ArrayList<String>) map.get("dir_path_array");
			   // Reset before scanning, because hasMediaFile only ever sets it to true.
			   scanFailed = false;
			   dirNames = filterDirsWithMedia(dirPaths);
               // Fails when no given folder contains a media file, or when a listing failed.
               if(dirNames.size() <= 0 || scanFailed) {
            	   result = false;
               }
			   if (ftpClient.isConnected()) {
				   disconnect();
			   }
			   break;
		   default:
			   result = false;
			   break;
		}
		return result;
	}
	
	@Override
	public void onPostExecute(Object result) {
		
		if (1001 == taskId) {
			if (null == this.resultListener) {
				return;
			} else {
				this.resultListener.onResult((Boolean)result, usbDirs);
				return;
			}
		} else if (1002 == taskId) {
			if (null == this.resultListener) {
				return;
			} else {
				this.resultListener.onResult((Boolean)result, dirNames);
				return;
			}
		} else {
			return;
		}
	}
	
}
