/*
 * Checks a web server for an app update, downloads the update into the app's private files
 * directory and starts the package installer for it. Subclasses supply the host, path and version
 * file name, and may override the timeouts, the charset and parseVersionInfo. startVersionCheck
 * and downloadFile each run their HTTP work on a new thread and report back only through the
 * shared Handler. Each finished task posts a completion message whose obj is an ERROR, and that
 * value is also stored in lastError. downloadFile and installApk take the same file name, since
 * both resolve it inside getFilesDir().
 */
package com.minelix.library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.minelix.ams501.util.AppLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpgradeBase {
	/**
	 * Result codes carried as msg.obj in completion messages and stored in lastError; none means
	 * success.
	 */
	public enum ERROR {
		none,
		ERROR_UnknownHost,
		ERROR_WebFileNotExist,
		ERROR_Json,
		ERROR_Other,
		ERROR_GetLocalVersion,
		ERROR_webFileIsEmpty,
		ERROR_cannotOpenOutputFIle,
		ERROR_downloadUnfinish,
		ERROR_lengthError,
		ERROR_outOfSpace,
	};
	
	protected Context context;
	/**
	 * Static, so one authority set through setFileProviderAuthority serves every instance;
	 * installApk throws on API 24 and above while it is null.
	 */
	public static String fileProviderAuthority;

	/**
	 * Written by the worker threads just before they send their completion message, so it holds
	 * the outcome of whichever check or download finished last.
	 */
	public ERROR lastError = ERROR.none;
	/**
	 * Only ever set to true in this class, by fetchVersionInfo when parseVersionInfo accepts the
	 * JSON.
	 */
	public boolean upgradeAvailable = false;	//升级可用
	protected Handler handler;

	/**
	 * Only 200 counts; any other code, including other 2xx codes such as 206, is treated as a
	 * missing file.
	 */
	public static boolean isSuccessCode(int statusCode) {
		return (statusCode == HttpURLConnection.HTTP_OK);
	}

	public static void setFileProviderAuthority(String authority) {
		fileProviderAuthority = authority;
	}

	/**
	 * Timeouts are in milliseconds and go to HttpURLConnection; subclasses override the
	 * get...Timeout hooks, and the download ones fall back to the same 5000 and 10000 defaults as
	 * the version check.
	 */
	protected int getDefaultConnectTimeout() {
		return 5000;
	}

	protected int getConnectTimeout() {
		return getDefaultConnectTimeout();
	}

	protected int getDefaultReadTimeout() {
		return 10000;
	}

	protected int getReadTimeout() {
		return getDefaultReadTimeout();
	}

	protected int getDownloadConnectTimeout() {
		return getDefaultConnectTimeout();
	}

	protected int getDownloadReadTimeout() {
		return getDefaultReadTimeout();
	}

	/**
	 * Used only to decode the version-file bytes into the JSON string.
	 */
	protected String getCharset() {
		return "GB2312";
	}

	public UpgradeBase(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	protected abstract String getServerHost();

	protected abstract String getServerPath();

	protected abstract String getVersionFileName();

	/**
	 * Hook for subclasses to read the version JSON; returning true marks upgradeAvailable, and
	 * this default accepts any JSON that parses.
	 */
	protected boolean parseVersionInfo(JSONObject jObject) {
		return true;
	}

	/**
	 * Returns at once; the outcome arrives later as a Handler message whose what is
	 * what_GetVersionInfo.
	 */
	public void startVersionCheck(int what_GetVersionInfo) {
		new VersionInfoThread(what_GetVersionInfo).start();
	}

	/**
	 * Threads read this field at the moment they send, so a replacement also receives messages
	 * from threads already running.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void downloadFile(String remoteFileName,
							 int what_DownloadTaskUpdate, int what_DownloadTaskCompeted) {
		// The URL is percent-encoded by buildUrl, but the local file keeps the raw remoteFileName.
		new DownloadThread(buildUrl(remoteFileName), remoteFileName, what_DownloadTaskUpdate, what_DownloadTaskCompeted).start();
	}

	/**
	 * Streams one HTTP resource into a private file named fileName, posting a progress message per
	 * read and then one completion message.
	 */
	public class DownloadThread extends Thread {
		String url;
		String fileName;
		int progressWhat;
		int completeWhat;

		public DownloadThread(String url, String fileName,
							  int progressWhat, int completeWhat) {
			super();
			this.url = url;
			this.fileName = fileName;
			this.progressWhat = progressWhat;
			this.completeWhat = completeWhat;
		}

		@Override
		public void run() {
			FileOutputStream fileOutputStream = null;
			HttpURLConnection conn = null;

			ERROR ret = ERROR.none;
			try {
				URL URLGet = new URL(url);
				conn = (HttpURLConnection) URLGet.openConnection();
				conn.setConnectTimeout(getDownloadConnectTimeout());
				conn.setReadTimeout(getDownloadReadTimeout());
				int statusCode = conn.getResponseCode();
				AppLog.info("UpgradeBase", "statusCode=" + statusCode);
				if (UpgradeBase.isSuccessCode(statusCode)) {
					InputStream inStream = conn.getInputStream();
					// getContentLength returns -1 when the server sends no length, as with chunked
					// replies, so such responses end as ERROR_lengthError and nothing is written.
					int length = conn.getContentLength();
					AppLog.info("UpgradeBase", "length=" + length);
					if (length > 0) {
						// MODE_PRIVATE truncates any earlier file of the same name, so a retry
						// starts from zero bytes.
						fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						if (fileOutputStream != null) {
							AppLog.info("UpgradeBase", String.format("fileOutputStream=%b", fileOutputStream != null));
							byte buf[] = new byte[8 * 1024];
							int count = 0;
							int numRead;
							while ((numRead = inStream.read(buf)) != -1) {
								try {
									fileOutputStream.write(buf, 0, numRead);
									count += numRead;
								} catch (Exception e) {
									// A failed write is taken as a full disk; the loop stops
									// without posting progress for that chunk.
									ret = ERROR.ERROR_outOfSpace;
									break;
								}
								// arg1 is the number of bytes written so far and arg2 the
								// Content-Length, e.g. 16384 of 100000 after two reads that each
								// filled the 8 KiB buffer.
								Message msgUpdate = new Message();
								msgUpdate.what = progressWhat;
								msgUpdate.arg1 = count;
								msgUpdate.arg2 = length;
								handler.sendMessage(msgUpdate);
							}
							// If flush or close throws here, the outer catch replaces the result
							// with ERROR_Other.
							fileOutputStream.flush();
							fileOutputStream.close();
							{
								String fileFullName = new File(
										context.getFilesDir(), fileName).getAbsolutePath();
								// Failures of this permission step are only printed and never
								// change ret.
								try {
									// make the downloaded file readable by other apps
									String[] command = {"chmod", "644", fileFullName};
									Process process = Runtime.getRuntime().exec(
											command);
									InputStream err = process.getErrorStream();
									InputStream in = process.getInputStream();
									DataOutputStream os = new DataOutputStream(
											process.getOutputStream());
									os.writeBytes("exit\n");
									os.flush();
									os.close();
									byte buffer[] = new byte[8 * 1024];
									err.read(buffer);
									AppLog.debug("UpgradeBase", new String(buffer));
									err.close();
									buffer = new byte[8 * 1024];
									in.read(buffer);
									AppLog.debug("UpgradeBase", new String(buffer));
									in.close();
									process.waitFor();
									Thread.sleep(100);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// A stream that ends before Content-Length bytes, e.g. 60000 of
							// 100000, sets ERROR_downloadUnfinish and replaces any code set inside
							// the loop.
							if(count < length) {
								ret = ERROR.ERROR_downloadUnfinish;
							}
						} else {
							ret = ERROR.ERROR_cannotOpenOutputFIle;
						}
					} else {
						AppLog.info("UpgradeBase", String.format("error:length not right"));
						ret = ERROR.ERROR_lengthError;
					}
				} else {
					AppLog.info("UpgradeBase", String.format("faild: HTTP status code =%d ",
							statusCode));
					ret = ERROR.ERROR_WebFileNotExist;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				ret = ERROR.ERROR_UnknownHost;
			} catch (Exception e) {
				e.printStackTrace();
				ret = ERROR.ERROR_Other;
			} finally {
				// Runs on every path, so the connection is released and the stream closed even
				// after an exception; closing an already closed FileOutputStream has no effect.
				if (conn != null) {
					conn.disconnect();
				}
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Set before sending, so a handler that reads lastError sees this download's result.
			lastError = ret;
			Message msg = new Message();
			msg.what = completeWhat;
			msg.obj = ret;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Downloads and parses the version file, then posts one message whose what is the caller's
	 * code and whose obj is the ERROR.
	 */
	public class VersionInfoThread extends Thread {
		int what;

		public VersionInfoThread(int what) {
			super();
			this.what = what;
		}

		ERROR fetchVersionInfo() {
			ERROR ret = ERROR.none;
			HttpURLConnection conn = null;
			// The parts are joined with no separator, so getServerPath must carry the slashes:
			// path /update/ and name version.json end the URL as .../update/version.json. Unlike
			// buildUrl, the version file name is not encoded.
			String url = String.format("http://%s%s%s", com.quaronia.library.network.UpgradeBase.serverHost(getServerHost()),
					getServerPath(), getVersionFileName());
			AppLog.debug("UpgradeBase", "url=" + url);
			try {
				URL URLGet = new URL(url);
				conn = (HttpURLConnection) URLGet.openConnection();
				conn.setConnectTimeout(getConnectTimeout());
				conn.setReadTimeout(getReadTimeout());
				InputStream inStream = conn.getInputStream();
				int statusCode = conn.getResponseCode();
				AppLog.info("UpgradeBase", "statusCode=" + statusCode);
				if (UpgradeBase.isSuccessCode(statusCode)) {
					byte[] buffer = StreamUtils.readAll(inStream);
					// Decoded with getCharset(), GB2312 by default; text that is not valid JSON
					// ends as ERROR_Json.
					String strJson = new String(buffer, getCharset());
					AppLog.info("UpgradeBase", "strResponse=" + strJson);
					JSONObject jObject = new JSONObject(strJson);
					if(parseVersionInfo(jObject)) {
						upgradeAvailable = true;
					}
				} else {
					AppLog.info("UpgradeBase", String.format("faild: HTTP status code =%d ",
							statusCode));
					ret = ERROR.ERROR_WebFileNotExist;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				ret = ERROR.ERROR_UnknownHost;
			} catch (JSONException e) {
				e.printStackTrace();
				ret = ERROR.ERROR_Json;
			} catch (Exception e) {
				e.printStackTrace();
				ret = ERROR.ERROR_Other;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return ret;
		}

		@Override
		public void run() {
			ERROR ret = fetchVersionInfo();
			lastError = ret;
			Message msg = new Message();
			msg.what = what;
			msg.obj = ret;
			handler.sendMessage(msg);
			AppLog.info("UpgradeBase", "send MSG_GetVersionInfo = " + what);
		}
	}

	/**
	 * Starts the system installer as a new task for a file in getFilesDir(), the directory
	 * DownloadThread writes to through openFileOutput.
	 */
	public void installApk(String fileName) {
		int versionCode = Build.VERSION.SDK_INT;
		if (versionCode >= 24 &&
				fileProviderAuthority == null) {	//API 24及以上必须先调用setFileProviderAuthority
			throw new RuntimeException("AUTHORITIES_FILEPROVIDER not set");
		}

		File file = new File(context.getFilesDir(), fileName);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		Uri uri = null;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// From API 24 a file: URI cannot be shared with other apps, so a FileProvider content URI
		// is built and read/write access is granted; the MIME type then comes from the provider.
		if(versionCode >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			//需要在Manifest里配置provider并声明此provider的权限，authority必须与此代码一致
			uri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
			type = context.getContentResolver().getType(uri);
		} else {
			AppLog.info("UpgradeBase", "Uri=" + Uri.fromFile(file).toString());

			// Older releases get a plain file: URI and the fixed APK MIME type, and the installer
			// opens the path itself.
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, type);
		AppLog.info("UpgradeBase", "intent=" + intent);

		context.startActivity(intent);
	}

	/**
	 * Both version getters delegate to AppInfo and build a new instance on every call.
	 */
	public int getLocalVersionCode() {
		AppInfo appInfo = new AppInfo(context);
		return appInfo.getVersionCode(context);
	}

	public String getLocalVersionName() {
		AppInfo appInfo = new AppInfo(context);
		return appInfo.getVersionName(context);
	}

	/**
	 * Percent-encodes the file name, so "app v2.apk" becomes "app%20v2.apk", then joins host, path
	 * and name the same way as the version-file URL.
	 */
	public String buildUrl(String remoteFileName) {
		String encodedFileName = Uri.encode(remoteFileName);
		return String.format("http://%s%s%s", com.quaronia.library.network.UpgradeBase.serverHost(getServerHost()), getServerPath(),
				encodedFileName);
	}

}
