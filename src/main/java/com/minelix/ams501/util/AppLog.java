package com.minelix.ams501.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;

/**
 * The app's logger: every line goes to android.util.Log and is also kept in a bounded
 * in-memory queue (oldest dropped first), which CommonUtils.zipLogcat() writes out as logcat.txt.
 * Callers that add to or read the queue hold its monitor.
 */
public class AppLog {

	/** How many entries the in-memory queue keeps. */
	private static final int MAX_ENTRIES = 500;

	private static final Queue<LogEntry> logQueue = new ArrayDeque<LogEntry>(MAX_ENTRIES);

	/**
	 * One logged line: when, at which level, under which tag, and what.
	 */
	public static class LogEntry {
		public final long time;
		public final char level;
		public final String tag;
		public final String message;

		public LogEntry(long time, char level, String tag, String message) {
			this.time = time;
			this.level = level;
			this.tag = tag;
			this.message = message;
		}

		@Override
		public String toString() {
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
			return format.format(new Date(time)) + " " + level + "/" + tag + ": " + message + "\n";
		}
	}

	/** The queue of the latest entries; synchronize on it while iterating. */
	public static Queue<LogEntry> getLogQueue() {
		return logQueue;
	}

	private static void append(char level, String tag, String msg) {
		LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, msg);
		synchronized (logQueue) {
			while (logQueue.size() >= MAX_ENTRIES) {
				logQueue.poll();
			}
			logQueue.add(entry);
		}
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		append('V', tag, msg);
	}

	public static void verbose(String tag, String msg) {
		v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		append('D', tag, msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		append('I', tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		append('W', tag, msg);
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		append('E', tag, msg);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		append('E', tag, msg + ": " + tr);
	}
}
