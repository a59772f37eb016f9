/*
 * Gives background tasks one shared FTP session: openConnection creates and logs in a new
 * FTPClient in passive mode, subclasses use it for directory checks and file work, and disconnect
 * logs out and closes it. The client is a single field, so the worker must connect, use and then
 * disconnect in that order. Cancelling sets a volatile flag and aborts any transfer in progress
 * from a separate thread.
 */
package com.minelix.ams501.fileManageTask;

import android.os.AsyncTask;

import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.dms500.AppContext;
import com.minelix.ams501.util.AppLog;

import api.FtpPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public abstract class BaseTask extends AsyncTask<Object, Integer, Object>
{
	/**
	 * Volatile because setCancled may run on a different thread from the worker and the callbacks
	 * that read the flag.
	 */
	protected volatile boolean mIsCancled = false;
	protected FTPClient ftpClient;
	protected AppContext mAppContext=AppContext.getInstance();
	
	/**
	 * Returns true only when login succeeds, and false on any IOException during connect or login.
	 * Each call replaces the previous client with a new one.
	 */
	protected boolean openConnection() {
		boolean islogin=false;
		
		ftpClient = new FTPClient();
		ftpClient.setConnectTimeout(30000);
		
		try {
			AppLog.d("lyx test", "go into ftp connect now");
			ftpClient.connect(mAppContext.mQueryIpAddr,AppContext.FTP_PORT);
			ftpClient.setSoTimeout(20000);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setAutodetectUTF8(true);
			islogin =ftpClient.login(AppContext.FTP_USER, AppContext.FTP_PASSWD);
			ftpClient.enterLocalPassiveMode();
			System.out.println("#Basetaks_ResultConnection: " + islogin);
		} catch(IOException ioE) {
			ioE.printStackTrace();
			islogin = false;
		}
		return islogin;
	}
	
	public boolean operationIsCancled() {
		return mIsCancled;
	}
	public void setCancled() {
		mIsCancled = true;

		// Abort is network I/O, so it runs on its own thread rather than on the caller, which on
		// Android may be the UI thread.
		Thread myThread=new Thread(){//create thread   
		    @Override  
		    public void run() {
		    	if (ftpClient == null) {
		    		return;
		    	}
		    	
		    	try {
		    		if (ftpClient.isConnected()) {
		    			AppLog.d("base task", "abort current operation now");
		    			ftpClient.abort();
		    		}
				} catch (IOException e) {
					e.printStackTrace();
					AppLog.d("BaseTask", "error = "+e.toString());
				}
		    	
		    }  
		};  
		myThread.start();//start thread
		
	}
	public boolean checkIfDirectoryExsit(String path) {
		boolean resultFlag=false;
		if(ftpClient != null) {
			try {
				// A successful cwd also moves the server's working directory, so later relative
				// paths resolve from here.
				int resultCode = ftpClient.cwd(path);
				if (resultCode == 250) {//250 means directory in FTP server exsit
					resultFlag=true;
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}		
		return resultFlag;
	}

	public boolean checkDir(String path,boolean create_flag) {
		boolean result;
		result = checkIfDirectoryExsit(FtpPath.encode(path));
		// Returns whether the directory already existed before the call, so the result stays false
		// even when it is created here.
		if (result == false && create_flag == true) {
			try {
				String desDir = FtpPath.encode(path);
				ftpClient.makeDirectory(new String(desDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Adds up available() for each local file, which for a freshly opened stream is its byte
	 * count: files of 100 and 250 bytes give 350. Returns -1 for an empty list, or as soon as any
	 * file cannot be opened or read.
	 */
	protected long getPhoneTotalFileSize(ArrayList<TrackFileInfo> pathArray) {
		long resultSize = -1;
		if (pathArray.size() > 0) {
			resultSize = 0;
			for (TrackFileInfo pathInfo : pathArray) {
				File file = new File(pathInfo.trackUrl);
				try {			
					FileInputStream finput=new FileInputStream(file);
					try {
						resultSize += finput.available();
					} finally {
						finput.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					resultSize = -1;
					break;
				}
			}
		}
		return resultSize;
	}
	
	/**
	 * Returns a listing only when the path is a server directory. Null covers a plain file, a null
	 * path, no client or an I/O error.
	 */
	protected FTPFile[] checkIfDirectory(String path) {
		FTPFile[] files=null;
		if(path != null && ftpClient != null) {
			try {
				int resultCode = ftpClient.cwd(path);
				if (resultCode == 250) {//250 means directory in FTP server exsit
					files = ftpClient.listFiles();
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}		
		return files;
	}
	
	/**
	 * Logout and disconnect are tried separately, so a failed logout still closes the connection.
	 */
	protected void disconnect() {
		try {
			System.out.println("#BaseTask_Disconnect");
			ftpClient.logout();
		} catch(IOException ioE) {
			ioE.printStackTrace();
		}
		try {
			ftpClient.disconnect();
		} catch(IOException ioE) {
			ioE.printStackTrace();
		}
	}
}
