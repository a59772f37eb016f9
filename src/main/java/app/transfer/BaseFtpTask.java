/*
 * Base for background FTP jobs against one device. connect creates and logs in the client kept in
 * the shared ftpClient field, and the directory helpers then work through that client; DeleteTask
 * opens it this way and calls disconnect in a finally block. checkStorage opens a separate plain
 * socket to the device's query port to read free space and stores it in freeSpaceKb. cancel sets
 * the volatile flag and aborts the running transfer from another thread, so a blocked call on
 * ftpClient can be cut short while isCancelRequested is polled.
 */
package app.transfer;

import android.os.AsyncTask;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPFile;

import app.fileops.FileItem;
import app.ftp.FtpClient;
import api.FtpPath;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdLogListener;

public abstract class BaseFtpTask extends AsyncTask<Object, Integer, Object> {
	public FtpClient ftpClient;
	public volatile boolean cancelled = false;
	public String tag = "BaseTask";
	public int timeout = 30 * 1000;
	/**
	 * Set by checkStorage from the last storage reply; stays 0 until a reply for the device is
	 * parsed.
	 */
	public long freeSpaceKb = 0L;
	public AppContext context;

	public BaseFtpTask() {
		context = AppContext.getInstance();
	}

	/**
	 * Returns whether the cwd into the encoded path succeeded; when it fails and create is set,
	 * makeDirectory is issued, but the returned value still reflects only that first cwd.
	 */
	public boolean ensureDirectory(String path, boolean create) {
		String ftpPath = FtpPath.encode(path);
		boolean success = changeDirectory(ftpPath);

		if (!success && create) {
			try {
				path = FtpPath.encode(path);
				ftpClient.makeDirectory(new String(path));
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public FTPFile[] listFiles(String path) {
		if (null == path) {
			return null;
		}
		if (null != ftpClient) {
			try {
				// 250 is the FTP reply code for a completed file action, so a listing is taken
				// only after the working directory really moved to path; any other reply or an I/O
				// error gives null, which DeleteTask reads as "not a folder".
				if (250 == ftpClient.cwd(path)) {
					return ftpClient.listFiles();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean changeDirectory(String path) {
		if (null != ftpClient) {
			try {
				if (250 == ftpClient.cwd(path)) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	// Asks the device for the free space of the storage holding the path;
	// true when the size fits or the answer cannot be read.
	public boolean checkStorage(String path, long fileSize) {
		// Strips leading slashes so the first segment is the device name, e.g. "/usb1/music/a.mp3"
		// gives devName "usb1" and devId "S1".
		if (path.startsWith("//")) 
			path = path.replace("//", "");
		else if (path.startsWith("/")) 
			path = path.substring(1);
		int index = path.indexOf("/")==-1?path.length():path.indexOf("/");
		String devName = path.substring(0, index);
		String devId = null;
		if (devName.equals(context.getString(R.string.device_internal))) {
			devId = "S0";
		}else if(devName.startsWith("usb")){
			devId = "S"+devName.replace("usb","");
		} else {
			// Paths on any other device skip the query and count as fitting.
			return true;
		}
		AppLog.log(tag, "check Storage "+devId+ " check filesize "+fileSize);
		Socket socket = null;
		PrintWriter ostream = null;
		BufferedReader istream = null;

		boolean ret = true;
		try {
			final MpdLogListener ff = AppContext.getInstance().mOnGetSocketFactoryListener;
			socket = new Socket();

			socket.setSoTimeout(timeout);

			if (null != ff) {
				// The listener is handed the unconnected socket and the device address before the
				// connection is made.
				ff.onSocketCreated(socket, AppContext.getInstance().mAddrDevice.getHostAddress());
			}

			socket.connect(new InetSocketAddress(AppContext.getInstance().mAddrDevice.getHostAddress(), AppContext.mQueryPort));

			socket.setKeepAlive(false);

			OutputStream os = socket.getOutputStream();
			ostream = new PrintWriter(os);
			InputStream is = socket.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			istream = new BufferedReader(isr);

			// One-line request; the reply is read as a single line in the key=value: form that
			// parseReply accepts.
			String str = "m read=storage:\n";

			ostream.write(str);
			ostream.flush();
			String response = istream.readLine();

			HashMap<String, String> map = null == response ? null : parseReply(response);
			if (null != map) {
				String v = map.get(devId);
				if (null != v) {
					// The value for the storage id must split into exactly two space-separated
					// fields, and the second is the free amount. For a second field of 2048,
					// freeSpaceKb becomes 2 and the check fails only when fileSize exceeds
					// 2097152.
					String[] sv = v.split(" ");
					if (2 == sv.length) {
						long iv = Long.parseLong(sv[1]);
						freeSpaceKb = iv / 1024L;
						if (iv * 1024L < fileSize) {
							ret = false;
						}
					}
				}
			}

		} catch (IOException e1) {
		} finally {
			if (null != socket) {
				try {
					if (null != ostream) {
						ostream.close();
					}
					if (null != istream) {
						istream.close();
					}
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return ret;
	}
	

	public void disconnect() {
		try {
			System.out.println("#BaseTask_Disconnect");
			
			// logout and disconnect are tried separately, so a failed logout still closes the
			// connection.
			ftpClient.logout();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			ftpClient.disconnect();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sums FileInputStream.available() for each local file; an empty list, or the first file that
	 * fails to open, returns -1.
	 */
	public long calcTotalSize(ArrayList<FileItem> files) {
		if (files.size() <= 0) {
			return -1;
		}
		long ifileSize = 0;
		for (FileItem item : files) {
			File file = new File(item.path);
			try {
				FileInputStream fis = new FileInputStream(file);
				ifileSize += fis.available();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return ifileSize;
	}


	/**
	 * Returns the login result; an I/O failure is caught and gives false, leaving ftpClient set
	 * but possibly unconnected. Passive mode is set after login, so later data connections are
	 * opened from this side.
	 */
	public boolean connect() {
		boolean ret = false;
		ftpClient = new FtpClient();
		ftpClient.setDefaultTimeout(30000);
		try {
			AppLog.log("lyx test", "go into ftp connect now");
			MpdLogListener ff = AppContext.getInstance().mOnGetSocketFactoryListener;
			if (null != ff) {
				// A socket factory from the listener, when present, is used for the sockets the
				// client creates.
				if (null != ff.getSocketFactory()) {
					ftpClient.setSocketFactory(ff.getSocketFactory());
				}
			}
			ftpClient.connect(context.mQueryIpAddr, AppContext.FTP_PORT);
			ftpClient.setSoTimeout(20000);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setAutodetectUTF8(true);
			ret = ftpClient.login(AppContext.FTP_USER, AppContext.FTP_PASSWD);
			ftpClient.enterLocalPassiveMode();
			System.out.println("#Basetaks_ResultConnection: " + ret);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	

	public boolean isCancelRequested() {
		return this.cancelled;
	}

	// Parses a reply of the form "key=value:key=value:"; null if it is malformed.
	public HashMap<String, String> parseReply(String response) {
		int index = 0;
		boolean b_good = false;
		HashMap<String, String> response_map = new HashMap<String, String>();

		// Each pass takes the text up to the next ':' as one pair, split at the first '=' after
		// the current index; the reply is accepted only when a ':' ends the string. E.g. "S0=a
		// 100:S1=b 200:" gives {S0="a 100", S1="b 200"}, while a reply without a trailing ':'
		// returns null.
		while (true) {
			int index2 = response.indexOf(':', index);
			if (index2 < 0)
				break;
			int index3 = response.indexOf('=', index);
			if (index3 < 0)
				break;

			String key = response.substring(index, index3);
			String value = response.substring(index3 + 1, index2);

			response_map.put(key, value);

			index = index2 + 1;
			if (index >= response.length()) {
				b_good = true;
				break;
			}
		}
		if (!b_good)
			return null;
		return response_map;
	}

	public void cancel() {
		this.cancelled = true;

		// abort goes on a new thread, so the caller is not held while the abort command is sent on
		// the control connection.
		new Thread() {
			@Override
			public void run() {
				if (null != ftpClient) {
					try {
						if (ftpClient.isConnected()) {
							AppLog.log("base task", "abort current operation now");
							ftpClient.abort();
						}
					} catch (IOException e) {
						e.printStackTrace();
						AppLog.log("BaseTask", "error = " + e.toString());
					}
				}

			}
		}.start();

	}
}
