/*
 * Small static helpers that share the AppContext singleton but do not depend on each other. They
 * build an HTTP URL for a local file served by the app's HTTP server, and format the current date
 * and time in the app's locale. They also pack the in-memory log queue into a zipped byte array,
 * and read or request the screen orientation of an activity.
 */
package com.minelix.ams501.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Display;

import com.minelix.dms500.AppContext;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.minelix.library.network.AddrUtil;
import httpd.UrlCodec;
import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.util.AppLog.LogEntry;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class CommonUtils {
	
	/**
	 * 获得目录在http服务器上的映射url
	 * @param path 目录
	 * @return 映射url
	 */
	static public String buildFileUrl(String path) {
		String ip = AddrUtil.getLocalIpAddress();
		String url = "file://" + path;
		url = String.format(
			"http://%s:%d/%s%s",
			ip,
			AppContext.getInstance().mHttpdPort,
			UrlCodec.encode(StringUtils.getPrefixPath(url)),
			StringUtils.getSuffixName(url));
		return url;
	}
	
	static public String getDateTimeString() {
		// Uses a long date style and a short time style, in the locale held by AppContext rather
		// than the system default.
		DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(
			DateFormat.LONG,
			DateFormat.SHORT,
			AppContext.getInstance().getLocale());
		return dateTimeInstance.format(new Date());
	}
	
	static public byte[] zipLogcat(String userDesc) {
		Queue<LogEntry> eventLogs = AppLog.getLogQueue();
		// The queue is iterated while its monitor is held, so any code that synchronizes on the
		// same queue waits until the archive is built.
		synchronized (eventLogs) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream output = new ZipOutputStream(
					outputStream);
				// Everything goes into one entry: the optional user description block first, then
				// each log entry's toString() in queue order, all encoded as UTF-8.
				ZipEntry entry = new ZipEntry("logcat.txt");
				output.putNextEntry(entry);
				if (userDesc != null) {
					userDesc = "用户描述：\n" + userDesc + "\n\n";
					byte[] bytes = userDesc.getBytes("UTF-8");
					output.write(bytes);
				}
				
				for (LogEntry log : eventLogs) {
					output.write(log.toString().getBytes("UTF-8"));
				}
				output.closeEntry();
				output.finish();
				output.close();
				// The stream is read only after finish and close have written the zip trailer, so
				// the returned bytes form a complete archive.
				return outputStream.toByteArray();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any exception is printed and swallowed, and the caller gets an empty array instead of
		// null.
		return new byte[] {};
	}

	
	static public boolean isLandscape(Activity activity){
		// A square display counts as not landscape.
		Display disp = activity.getWindowManager().getDefaultDisplay();
		return (disp.getWidth() > disp.getHeight());
	}

	static public void setOrientation(Activity activity, String orientation){
		// The -1 sentinel marks an unrecognized value, in which case nothing is requested and the
		// activity keeps its current orientation.
		int value = -1;
		if(StringUtils.isEqual(orientation, "landscape")){
			value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}else if(StringUtils.isEqual(orientation, "portrait")){
			value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}else if (StringUtils.isEqual(orientation, "sensor")) {
			value = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		if(value != -1){
			activity.setRequestedOrientation(value);
		}
	}
}
