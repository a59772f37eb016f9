/*
 * Wraps MPD text commands as request methods. Each method builds one command line, or a
 * command_list_begin/command_list_end batch, from a HashMap of arguments. It then starts a fresh
 * MpdRequestThread with the shared host and port and gives it an anonymous
 * IMpdRequestThreadCallback. That callback feeds each received key/value pair into a data object
 * belonging to that request, and on finish or failure hands the object or the error to one shared
 * MpdExecutorDelivery built on a main-looper Handler. setIpPort has to run before requests,
 * because each thread is built with the mIp and mPort current at call time; back-to-back calls run
 * on separate threads, so nothing here fixes their order. Only the repeating idle and status
 * threads are kept, on the singleton instance.
 */
package com.minelix.library.mpd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.mpd.data.AlbumList;
import com.minelix.library.mpd.data.ArtistList;
import com.minelix.library.mpd.data.AudioBalance;
import com.minelix.library.mpd.data.AudioDelay;
import com.minelix.library.mpd.data.AudioSwitch;
import com.minelix.library.mpd.data.ComposerList;
import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.EqSwitch;
import com.minelix.library.mpd.data.GenreList;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongIdList;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.mpd.util.IMpdRequestThreadCallback;
import com.minelix.library.mpd.util.MpdExecutorDelivery;
import com.minelix.library.mpd.util.MpdRequestThread;
import com.minelix.library.mpd.util.MpdResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MPD命令请求封装，每个请求在独立的MpdRequestThread中执行，结果通过主线程Handler回调
 */
public class MpdCommonRequest {

	private static final String TAG = "MpdCommonRequest";

	/**
	 * Host and port shared by every request. They are static, so one setIpPort call affects all
	 * later requests whichever instance made it. They stay null and 0 until setIpPort runs.
	 */
	private static String mIp = null;
	private static int mPort = 0;

	/**
	 * Holds the one instance. Only the idle and status thread methods are instance methods and
	 * need it; every other request is static and works without getInstance.
	 */
	private static MpdCommonRequest singleton;

	/**
	 * 获取MpdCommonRequest本类实例
	 * @return
	 */
	public static MpdCommonRequest getInstance()
	{
		// The outer test skips the lock once the instance exists. The inner test, made under the
		// class lock, stops two threads that both saw null from each creating an instance.
		if (singleton == null)
		{
			synchronized (MpdCommonRequest.class)
			{
				if (singleton == null)
				{

					AppLog.i(TAG, "new " + TAG);
					singleton = new MpdCommonRequest();
				}
			}
		}
		return singleton;
	}

	/**
	 * Clearing the reference only drops the instance. It does not call closeIdleThread or
	 * closeStatusThread, so threads held in mThreadIdle or mThreadStatus need closing before
	 * release if they should end. A later getInstance builds a new instance with both fields null.
	 */
	public static void release()
	{
		AppLog.i(TAG, "release " + TAG);
		singleton = null;
	}

	/**
	 * Only logs; the Context argument is neither stored nor read.
	 */
	public void init(Context context) {
		AppLog.i(TAG, "init " + TAG);
	}

	/**
	 * Values are stored without checks. A request already started keeps the ip and port it was
	 * built with, because each MpdRequestThread receives them as constructor arguments at
	 * creation.
	 */
	public void setIpPort(String ip, int port) {
		AppLog.i(TAG, "setIpPort " + TAG+ ",ip="+ip+",port="+port);
		mIp =ip;
		mPort =port;
	}

	/**
	 * Welcome and content timeouts, passed as the fourth and fifth constructor arguments of nearly
	 * every MpdRequestThread here. getStatus and openStatusThread pass 120000 as the content value
	 * instead, and openIdleThread passes 0.
	 */
	private static int TIMEOUT_WELCOME = 5000;
	private static int TIMEOUT_CONTENT = 7000;
	private static int TIMEOUT_CONTENT_LONG = 30000;

	/**
	 * Error codes reported by moveid for a missing ID or POS. Other validators in this class pass
	 * the literals 1110, 1111 and 1112 instead.
	 */
	private static int ERROR_WRONG_ID = 10001;
	private static int ERROR_WRONG_POS = 10002;

	/**
	 * Main-looper Handler shared by every request. delivery is built on it, and every postSuccess
	 * and postError below goes through delivery. getHandler returns this same object.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	private static MpdExecutorDelivery delivery = new MpdExecutorDelivery(mHandler);

	public static Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Prepares a value for use inside a double-quoted MPD argument. CR and LF are dropped, so a
	 * value cannot break the command into extra lines, and each backslash or double quote gets a
	 * backslash in front of it. Example: the characters a, quote, b, backslash, c come back as a,
	 * backslash, quote, b, backslash, backslash, c. Null comes back as null, and a value made only
	 * of line breaks comes back empty.
	 */
	private static String escapeArg(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Line breaks are removed rather than escaped, because a raw one would end the command
			// text at that point.
			if (c == '\n' || c == '\r')
			{
				continue;
			}
			// The backslash is appended first and the character itself after it, so each special
			// character keeps its place in the output.
			if (c == '\\' || c == '"')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Polling threads owned by the instance. Each open method stops and replaces the held thread,
	 * each close method stops and clears it, and refreshStatusThread interrupts the held status
	 * thread.
	 */
	MpdRequestThread mThreadIdle;
	MpdRequestThread mThreadStatus;

	/**
	 * Sends currentsong and parses every returned pair into one Song, which onFinish posts. params
	 * is not read, so it may be null.
	 */
	public static void getCurrentSong(HashMap<String, Object> params, final IMpdDataCallback<Song> callback) {
		// Every request builds its own callback object, so the parsed data belongs to that single
		// request and is never shared between calls. The same four-method shape repeats in every
		// method below.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			Song mData = new Song();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			// Left empty here and in every other request; results go out only from onFinish or
			// onFailure.
			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				// The Song is posted even when the reply carried no pairs, in which case the
				// receiver gets the freshly constructed object.
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "currentsong" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}




	//------------------------------------------------------------
	//播放列表相关接口

	public static void add(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback) {
		// Sends add with the quoted, escaped value of the URL key. Reply pairs are discarded, and
		// success posts null. Example: URL music/a b.mp3 gives add "music/a b.mp3" followed by a
		// space and a line feed.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {

			// Returns true for every pair and stores nothing, because the reply to this command is
			// not used.
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String url = null;
		if(params.containsKey("URL"))
		{
			url = (String) params.get("URL");
		}
		String cmd = "add \""+escapeArg(url) +"\" " +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Adds every URL in LIST inside one command_list_begin/command_list_end batch, so all of them
	 * go out on one thread and produce one success or failure callback. Example: two URLs give
	 * four lines: begin, add "u1", add "u2", end.
	 */
	public static void addlist(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {

			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		ArrayList<String> urllist = null;
		if(params.containsKey("LIST"))
		{
			urllist = (ArrayList<String>) params.get("LIST");
		}
		StringBuilder cmdStr = new StringBuilder("");
		cmdStr.append("command_list_begin\n");
		for(String url:urllist)
		{
			// Each URL passes through escapeArg, so a quote or backslash inside it cannot close
			// the quoted argument early.
			cmdStr.append("add \""+escapeArg(url) +"\"\n");
		}
		cmdStr.append("command_list_end\n");
		MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends addid and parses the reply into a SongId. The value -1, which is also used when the
	 * key is absent, means no position is written. Any other POS follows the quoted URL. Example:
	 * URL x.flac with POS 3 gives addid "x.flac" 3; without POS the line is addid "x.flac"
	 * followed by a space.
	 */
	public static void addid(HashMap<String, Object> params, final IMpdDataCallback<SongId> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongId mData = new SongId();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String url = null;
		if(params.containsKey("URL"))
		{
			url = (String) params.get("URL");
		}
		// -1 marks "no position". If POS is present it must hold an Integer, because the int cast
		// unboxes it.
		int pos = -1;
		if(params.containsKey("POS"))
		{
			pos = (int) params.get("POS");
		}
		String cmd = "addid \""+escapeArg(url) +"\" " +(pos==-1?"":pos)+"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Batches one addid line per URL from LIST, with no positions, and parses every pair of the
	 * combined reply into a single SongIdList that onFinish posts.
	 */
	public static void addidList(HashMap<String, Object> params, final IMpdDataCallback<SongIdList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongIdList mData = new SongIdList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		ArrayList<String> urllist = null;
		if(params.containsKey("LIST"))
		{
			urllist = (ArrayList<String>) params.get("LIST");
		}
		StringBuilder cmdStr = new StringBuilder("");
		cmdStr.append("command_list_begin\n");
		for(String url:urllist)
		{
			cmdStr.append("addid \""+escapeArg(url) +"\"\n");
		}
		cmdStr.append("command_list_end\n");
		MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	/**
	 * Same argument handling as addid, but sends the addonce command. An absent POS, or POS -1,
	 * leaves the position out.
	 */
	public static void addonce(HashMap<String, Object> params, final IMpdDataCallback<SongId> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongId mData = new SongId();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String url = null;
		if(params.containsKey("URL"))
		{
			url = (String) params.get("URL");
		}
		int pos = -1;
		if(params.containsKey("POS"))
		{
			pos = (int) params.get("POS");
		}
		// Example: URL x.flac with POS 0 gives addonce "x.flac" 0, because only -1 is treated as
		// "no position".
		String cmd = "addonce \""+escapeArg(url) +"\" " +(pos==-1?"":pos)+"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Batches one addonce line per URL from LIST and collects all reply pairs into one SongIdList.
	 */
	public static void addonceList(HashMap<String, Object> params, final IMpdDataCallback<SongIdList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongIdList mData = new SongIdList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		ArrayList<String> urllist = null;
		if(params.containsKey("LIST"))
		{
			urllist = (ArrayList<String>) params.get("LIST");
		}
		StringBuilder cmdStr = new StringBuilder("");
		cmdStr.append("command_list_begin\n");
		for(String url:urllist)
		{
			cmdStr.append("addonce \""+escapeArg(url) +"\"\n");
		}
		cmdStr.append("command_list_end\n");
		// Logs the whole batch, so every URL appears in AppLog output.
		AppLog.i(TAG,"CMD = "+cmdStr.toString());
		MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends listallinfo for the escaped URL and collects the result into one SongList. If the URL
	 * key is absent or maps to null, no thread starts. Instead onError 1110 is called at once on
	 * the calling thread, not through delivery, and nothing is reported when callback is null.
	 */
	public static void listAllInfo(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String url = null;
		if(params.containsKey("URL"))
		{
			url = (String) params.get("URL");
		}
		if(url ==null)
		{
			if (callback != null)
			{
				callback.onError(1110, "URL 不能为空");
			}
		}else {
			String cmd = "listallinfo \"" + escapeArg(url) + "\"\n";
			MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	//这个接口只能给命令的Id,不能放List
	public static void deleteid(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback) {

		// Deletes one playlist entry by the id read from the lowercase key id. When that value is
		// -1 or absent, no thread starts and the callback is not called at all.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int id = -1;
		if(params.containsKey("id"))
		{
		id = (int) params.get("id");
		}
		if(id !=-1 )
		{
			String cmd = "deleteid "+id+"\n";
			MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	/**
	 * Batches a deleteid line for each element of the lowercase key list. When the key is absent,
	 * nothing is sent and the callback is not called. An empty list still sends just begin and
	 * end.
	 */
	public static void deleteidList(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback) {

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		ArrayList<Integer> idlist = null;
		if(params.containsKey("list"))
		{
			idlist = (ArrayList<Integer>) params.get("list");
		}
		if(idlist !=null)
		{
			StringBuilder cmdStr = new StringBuilder("");
			cmdStr.append("command_list_begin\n");
			// The enhanced for unboxes each element, so the list must hold non-null Integers.
			for(int id:idlist)
			{
				cmdStr.append("deleteid "+id +"\n");
			}
			cmdStr.append("command_list_end\n");
			MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	/**
	 * Sends prioid with PRIORITY first and ID second. PRIORITY must lie in 0..255. Any other
	 * value, including the -1 used when the key is absent, calls onError 1110 directly and sends
	 * nothing. Example: ID 12 with PRIORITY 200 sends prioid, 200, then 12.
	 */
	public static void setPrioId(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback) {

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int id = -1;
		if(params.containsKey("ID"))
		{
			id = (int) params.get("ID");
		}
		int prority = -1;
		if(params.containsKey("PRIORITY"))
		{
			prority = (int) params.get("PRIORITY");
		}
		if(prority<0 || prority>255)
		{
			if (callback != null)
			{
				callback.onError(1110,"错误的权限！");
			}
		}else {

			String cmd = "prioid  " + prority + " " + id + "\n";
			MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}


	//----------------------------------------------
	//查询普通曲目列表的接口
	public static void getArtistList(HashMap<String, Object> params, final IMpdDataCallback<ArtistList> callback) {

		// Sends list Artist and collects the reply pairs into an ArtistList. params is not read.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			ArtistList mData = new ArtistList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "list Artist\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends list Album and collects the reply pairs into an AlbumList. params is not read.
	 */
	public static void getAlbumList(HashMap<String, Object> params, final IMpdDataCallback<AlbumList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			AlbumList mData = new AlbumList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "list Album\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	/**
	 * Asks for every track with search file . and streams partial results. Besides the final post
	 * from onFinish, the receiver gets a copy when the list first reaches 100 entries and again at
	 * 1000, so success can be posted up to three times for one call.
	 */
	public static void getTrackList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			// Allows one post per threshold. Several pairs can arrive while the size stays at 100,
			// and without the flag each of them would post again. The flag clears as soon as a
			// pair arrives at any other size.
			boolean mIsProcessed = false;
			@Override
			public boolean onReceivePair(String key, String value) {
				// 列表达到100或1000条时先提前回调一次部分结果
				if ((mData.list.size() == 100)||(mData.list.size() == 1000))
				{
					if (!mIsProcessed)
					{
						mIsProcessed = true;
						// The partial post hands over a copy of the entries so far, so later pairs
						// do not change what the receiver reads. It is posted again in
						// full from onFinish. Example: a 1500-track result gives posts at 100, at
						// 1000 and at the end.
						SongList partial = new SongList();
						partial.list.addAll(mData.list);
						delivery.postSuccess(callback, partial);
					}

				} else
				{
					mIsProcessed = false;
				}

				// Parsing runs after the threshold check, so the copy made at 100 holds exactly
				// the 100 entries stored before this pair.
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		// Matching on file with the pattern . is how this method asks for all tracks.
		String cmd = "search file .\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends list Genre and collects the reply pairs into a GenreList.
	 */
	public static void getGenreList(HashMap<String, Object> params, final IMpdDataCallback<GenreList> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			GenreList mData = new GenreList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "list Genre\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends list Composer and collects the reply pairs into a ComposerList.
	 */
	public static void getComposerList(HashMap<String, Object> params, final IMpdDataCallback<ComposerList> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			ComposerList mData = new ComposerList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "list Composer\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends find Artist with the escaped value of the lowercase key artist and collects the
	 * matching songs into one SongList.
	 */
	public static void getArtistSongList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String artist = (String) params.get("artist");
		String cmd = "find Artist \""+escapeArg(artist)+"\"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	/**
	 * Sends find Album with the escaped value of the lowercase key album, parsed the same way as
	 * the artist query.
	 */
	public static void getAlbumSongList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String album = (String) params.get("album");
		String cmd = "find Album \""+escapeArg(album)+"\"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	/**
	 * Sends find Genre with the escaped value of the lowercase key genre. The raw value is logged
	 * first.
	 */
	public static void getGenreSongList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String genre = (String) params.get("genre");
		AppLog.i(TAG, "param genre=" + genre);
		String cmd = "find Genre \""+escapeArg(genre)+"\"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	/**
	 * Sends find Composer with the escaped value of the lowercase key composer.
	 */
	public static void getComposerSongList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String composer = (String) params.get("composer");
		String cmd = "find Composer \""+escapeArg(composer)+"\"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	/**
	 * Searches by TYPE, default any, for the quoted and escaped KEY_WORD. TYPE is written as
	 * given, without quotes or escaping. Example: TYPE title with KEY_WORD love gives search title
	 * "love". When the keyword is missing, onError 1111 is called directly on the calling thread.
	 */
	public static void searchTracks(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback) {
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String keyword = null;
		String searchType = "any";
		if(params.containsKey("KEY_WORD"))
		{
			keyword = (String) params.get("KEY_WORD");
		}
		if(params.containsKey("TYPE"))
		{
			searchType = (String) params.get("TYPE");
		}
		if(keyword ==null)
		{
			callback.onError(1111,"搜索关键字不能为空！");
		}else {
			String cmd = "search " + searchType + " \"" + escapeArg(keyword) + "\"\n";
			MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	//-------------------------------------------------------
	//播放控制


	public static void playid(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		// Starts playback of the entry whose ID is given. An ID of -1 or an absent key reports
		// 1112 directly and sends nothing. Example: ID 42 gives playid 42.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int id = -1;
		if(params.containsKey("ID"))
		{
			id = (int) params.get("ID");
		}
		if(id ==-1)
		{
			if (callback != null)
			{
				callback.onError(1112,"错误的ID！！");
			}
		}else {
			String cmd = "playid " + id + "\n";
			MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	/**
	 * Tags one entry in a single batch. Each of TITLE, ARTIST, ALBUM and ALBUMURI that is present
	 * and non-null adds one addtagid line, under the tag names title, artist, album and AlbumUri.
	 * Example: ID 7 with TITLE and ARTIST gives begin, two addtagid 7 lines, then end. With none
	 * of the four, only begin and end are sent.
	 */
	public static void addtagid(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int id = -1;
		if(params.containsKey("ID"))
		{
			id = (int) params.get("ID");
		}
		if(id ==-1)
		{
			if (callback != null)
			{
				callback.onError(1112,"错误的ID!");
			}
		}else {

			StringBuilder cmdStr = new StringBuilder("");
			cmdStr.append("command_list_begin\n");
			// containsKey plus a null check skips both a missing key and a key mapped to null.
			if(params.containsKey("TITLE") && params.get("TITLE")!=null )
			{
				cmdStr.append("addtagid "+id+" title \""+escapeArg((String)params.get("TITLE"))+"\"\n");
			}
			if(params.containsKey("ARTIST") && params.get("ARTIST")!=null )
			{
				cmdStr.append("addtagid "+id+" artist \""+escapeArg((String)params.get("ARTIST"))+"\"\n");
			}
			if(params.containsKey("ALBUM") && params.get("ALBUM")!=null )
			{
				cmdStr.append("addtagid "+id+" album \""+escapeArg((String)params.get("ALBUM"))+"\"\n");
			}
			if(params.containsKey("ALBUMURI") && params.get("ALBUMURI")!=null )
			{
				cmdStr.append("addtagid "+id+" AlbumUri \""+escapeArg((String)params.get("ALBUMURI"))+"\"\n");
			}
			cmdStr.append("command_list_end\n");
			MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}
	/**
	 * Writes the same tag lines as addtagid for each Song in LIST, using song.id and skipping null
	 * fields. When LIST is absent, the empty default list stays, and only begin and end are sent.
	 */
	public static void addtagidList(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		ArrayList<Song> songList = new ArrayList<Song>();

		if(params.containsKey("LIST"))
		{
			songList = (ArrayList<Song>) params.get("LIST");
		}
		StringBuilder cmdStr = new StringBuilder("");

		cmdStr.append("command_list_begin\n");
		for(Song song :songList)
		{
			if(song.title !=null)
			{
				cmdStr.append("addtagid " + song.id + " title \"" + escapeArg(song.title)+ "\"\n");
			}
			if(song.artist !=null)
			{
				cmdStr.append("addtagid " + song.id + " artist \"" + escapeArg(song.artist)+ "\"\n");
			}
			if(song.album  !=null)
			{
				cmdStr.append("addtagid " + song.id + " album \"" + escapeArg(song.album)+ "\"\n");
			}
			if(song.AlbumUri!=null)
			{
				cmdStr.append("addtagid " + song.id + " AlbumUri \"" + escapeArg(song.AlbumUri)+ "\"\n");
			}
		}
		cmdStr.append("command_list_end\n");
		MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Like addtagid but with the addtagidonce command. It also reads COMMENT, sent under the tag
	 * name Comment. An ID of -1 or an absent key reports 1112 directly.
	 */
	public static void addtagidonce(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int id = -1;
		if(params.containsKey("ID"))
		{
			id = (int) params.get("ID");
		}
		if(id ==-1)
		{
			if (callback != null)
			{
				callback.onError(1112,"错误的ID!");
			}
		}else {

			StringBuilder cmdStr = new StringBuilder("");
			cmdStr.append("command_list_begin\n");
			if(params.containsKey("TITLE") && params.get("TITLE")!=null )
			{
				cmdStr.append("addtagidonce "+id+" title \""+escapeArg((String)params.get("TITLE"))+"\"\n");
			}
			if(params.containsKey("ARTIST") && params.get("ARTIST")!=null )
			{
				cmdStr.append("addtagidonce "+id+" artist \""+escapeArg((String)params.get("ARTIST"))+"\"\n");
			}
			if(params.containsKey("ALBUM") && params.get("ALBUM")!=null )
			{
				cmdStr.append("addtagidonce "+id+" album \""+escapeArg((String)params.get("ALBUM"))+"\"\n");
			}
			if(params.containsKey("ALBUMURI") && params.get("ALBUMURI")!=null )
			{
				cmdStr.append("addtagidonce "+id+" AlbumUri \""+escapeArg((String)params.get("ALBUMURI"))+"\"\n");
			}
			if(params.containsKey("COMMENT") && params.get("COMMENT")!=null )
			{
				cmdStr.append("addtagidonce "+id+" Comment \""+escapeArg((String)params.get("COMMENT"))+"\"\n");
			}
			cmdStr.append("command_list_end\n");
			MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
			thread.start();
		}
	}

	/**
	 * For each Song in LIST, writes addtagidonce lines for the non-null title, artist, album and
	 * AlbumUri, under the same tag names as addtagidonce, using song.id as the id.
	 */
	public static void addtagidonceList(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		ArrayList<Song> songList = new ArrayList<Song>();

		if(params.containsKey("LIST"))
		{
			songList = (ArrayList<Song>) params.get("LIST");
		}
		StringBuilder cmdStr = new StringBuilder("");

		cmdStr.append("command_list_begin\n");
		for(Song song :songList)
		{
			if(song.title !=null)
			{
				cmdStr.append("addtagidonce " + song.id + " title \"" + escapeArg(song.title)+ "\"\n");
			}
			if(song.artist !=null)
			{
				cmdStr.append("addtagidonce " + song.id + " artist \"" + escapeArg(song.artist)+ "\"\n");
			}
			if(song.album  !=null)
			{
				cmdStr.append("addtagidonce " + song.id + " album \"" + escapeArg(song.album)+ "\"\n");
			}
			if(song.AlbumUri!=null)
			{
				cmdStr.append("addtagidonce " + song.id + " AlbumUri \"" + escapeArg(song.AlbumUri)+ "\"\n");
			}
			// The comment is sent only when isSongCommentValid returns true. Its JSON text goes
			// through escapeArg, so quotes inside the JSON get backslashes and line breaks are
			// dropped.
			if(song.isSongCommentValid())
			{
				cmdStr.append("addtagidonce " + song.id + " Comment \"" + escapeArg(song.songComment.toJsonString())+ "\"\n");
			}
		}
		cmdStr.append("command_list_end\n");
		MpdRequestThread thread = new MpdRequestThread(cmdStr.toString(), mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends bare play; params is not read, and success posts null.
	 */
	public static void play(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "play" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends bare pause. The success callback receives null.
	 */
	public static void pause(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "pause" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends previous; the reply is ignored and success posts null.
	 */
	public static void previous(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "previous" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends next; the reply is ignored and success posts null.
	 */
	public static void next(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String cmd = "next" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Seeks within the current song. The time key must hold an Integer. When it is absent, onError
	 * 1112 is called directly and the method returns before any thread exists. Example: time 90
	 * gives seekcur 90.
	 */
	public static void seekcur(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int time = -1;
		if(params.containsKey("time")) {
			time = (int) params.get("time");
		}else{
			if (callback != null)
			{
				callback.onError(1112,"参数错误，缺少time");
			}
			return;
		}

		String cmd = "seekcur " ;
		cmd+=time+"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	//------------------------------------------------------------
	//EQ接口
	public static void getEq(HashMap<String, Object> params, final IMpdDataCallback<Eq> callback)
	{
		// Sends amsgeteqvalue and parses the reply into an Eq posted on finish.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			Eq mData = new Eq();
			@Override
			public boolean onReceivePair(String key, String value)
			{
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "amsgeteqvalue\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Writes an index/value pair for each band from 0 to count-1, taken from the int array under
	 * data. Example: count 3 with data {2, -1, 0} gives amsseteqvalue 0 2 1 -1 2 0, with a
	 * trailing space before the line feed. Both keys must be present, and count must not exceed
	 * the array length, or the loop throws before any thread starts.
	 */
	public static void setEqAll(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int[] data = (int[]) params.get("data");
		int count = (int) params.get("count");
		String str = "";
		for (int i = 0; i < count; i++)
		{
			// Each pass appends the index, a space, the value and a space, so indices always start
			// at 0 and run in order.
			str+=i+" "+data[i]+" ";
		}
		String cmd = "amsseteqvalue " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sets a single band. Example: index 3 with value -2 gives amsseteqvalue 3 -2. Both keys must
	 * hold Integers.
	 */
	public static void setEqSingle(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int index = (int) params.get("index");
		int value = (int) params.get("value");
		String str = "";
		str+=index+" "+value;
		String cmd = "amsseteqvalue " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Maps the Boolean under status to 1 or 0 for amsseteqstatus.
	 */
	public static void setEqSwitch(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		boolean status = (boolean) params.get("status");
		String str = "";
		str+=status?"1":"0";
		String cmd = "amsseteqstatus " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends amsgeteqstatus and parses the reply into an EqSwitch.
	 */
	public static void getEqSwitch(HashMap<String, Object> params, final IMpdDataCallback<EqSwitch> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			EqSwitch mData = new EqSwitch();
			@Override
			public boolean onReceivePair(String key, String value)
			{
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "amsgeteqstatus\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	//---------------------------------------------------------------
	//播放模式、音量控制接口

	public static void setPlayMode(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		// Appends the playmode value after the command as it is, without quotes or escaping.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String playmode = (String) params.get("playmode");
		String str = "";
		str+=playmode;
		String cmd = "playmode " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	// 音量设置
	public static void setVolume(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		// Sends setvol with the Integer under volume. Example: 60 gives setvol 60. No range check
		// happens here.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int volume = (int) params.get("volume");
		String str = "";
		str+=volume;
		String cmd = "setvol " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	// 上下音量设置
	public static void setVolumeUpDown(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		// Sends the volume command with the Integer under value. Example: -5 gives volume -5.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int value = (int) params.get("value");
		String str = "";
		str+=value;
		String cmd = "volume " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends both balance values in x, y order. Example: balancex 10 with balancey -10 gives
	 * amssetbalancevalue 10 -10.
	 */
	public static void setBalance(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int balancex = (int) params.get("balancex");
		int balancey = (int) params.get("balancey");
		String str = "";
		str+=balancex+" "+balancey;
		String cmd = "amssetbalancevalue " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends amsgetbalancevalue and parses the reply into an AudioBalance.
	 */
	public static void getBalance(HashMap<String, Object> params, final IMpdDataCallback<AudioBalance> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			AudioBalance mData = new AudioBalance();
			@Override
			public boolean onReceivePair(String key, String value)
			{
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "amsgetbalancevalue\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends four delay values in the fixed order delayfl, delayfr, delayrl, delayrr. Example: 0,
	 * 5, 10, 15 gives amssetdelayvalue 0 5 10 15. All four keys must hold Integers.
	 */
	public static void setAudioDelay(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		int delayfl = (int) params.get("delayfl");
		int delayfr = (int) params.get("delayfr");
		int delayrl = (int) params.get("delayrl");
		int delayrr = (int) params.get("delayrr");
		String str = "";
		str+=delayfl+" "+delayfr+" "+delayrl+" "+delayrr;
		String cmd = "amssetdelayvalue " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends amsgetdelayvalue and parses the reply into an AudioDelay.
	 */
	public static void getAudioDelay(HashMap<String, Object> params, final IMpdDataCallback<AudioDelay> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			AudioDelay mData = new AudioDelay();
			@Override
			public boolean onReceivePair(String key, String value)
			{
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "amsgetdelayvalue\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Maps the Boolean under isOn to 1 or 0 for amssetlinein.
	 */
	public static void setAudioSwitch(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		boolean isOn = (boolean) params.get("isOn");
		String str = "";
		str+=isOn?"1":"0";
		String cmd = "amssetlinein " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}

	/**
	 * Sends amsgetlinein and parses the reply into an AudioSwitch.
	 */
	public static void getAudioSwitch(HashMap<String, Object> params, final IMpdDataCallback<AudioSwitch> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			AudioSwitch mData = new AudioSwitch();
			@Override
			public boolean onReceivePair(String key, String value)
			{
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};
		String cmd = "amsgetlinein\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	//------------------------------------------------------------------
	//特殊接口实现
	public static void getPlayList(HashMap<String, Object> params, final IMpdDataCallback<SongList> callback) {
		// Sends playlistinfo, optionally with a range or a single position, and collects the
		// entries into one SongList. start and end together take precedence and give a start:end
		// suffix, so 0 and 50 give playlistinfo 0:50. Otherwise position 7 gives playlistinfo 7.
		// Null params, or neither key, sends plain playlistinfo.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongList mData = new SongList();

			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String str = "";
		if(params != null)
		{
			if(params.containsKey("start") && params.containsKey("end"))
			{
				int start = (int) params.get("start");
				int end = (int) params.get("end");
				str = str + " " + start + ":" + end;
			}else if(params.containsKey("position"))
			{
				int position = (int) params.get("position");
				str = str + " " + position;
			}
		}
		String cmd = "playlistinfo" +str+"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	/**
	 * Sends clear; params is not read and success posts null.
	 */
	public static void clear(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{

		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};

		String cmd = "clear" +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}


	/**
	 * Needs both ID and POS. A missing or -1 ID reports ERROR_WRONG_ID, and a missing or -1 POS
	 * reports ERROR_WRONG_POS, each directly on the calling thread. Example: ID 5 with POS 2 gives
	 * moveid "5" 2, with the id in quotes.
	 */
	public static void moveid(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			SongId mData = new SongId();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);

			}
		};

		int id = -1;
		if(params.containsKey("ID"))
		{
			id = (int) params.get("ID");
		}
		if(id ==-1)
		{
			callback.onError(ERROR_WRONG_ID,"moveid Id错误");
		}else {
			int pos = -1;
			if (params.containsKey("POS")) {
				pos = (int) params.get("POS");
			}
			if (pos == -1) {
				callback.onError(ERROR_WRONG_POS, "moveid pos错误");
			} else {
				String cmd = "moveid " + "\"" + id + "\"" + " " + pos + "\n";
				MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
				thread.start();
			}
		}
	}



	//---------------------------------------------------------------
	//系统控制接口

	//静音控制
	public static void mute(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		// Maps the Boolean under mute to 1 or 0 for amsmute.
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {

			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		boolean mute = (boolean) params.get("mute");
		String str = "";
		str+=mute?"1":"0";
		String cmd = "amsmute " + str +"\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}




	//MPD数据库更新接口
	public static void updateDataBase(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		// Starts a database update. Null params, a missing URL or an empty URL send update
		// followed by a space and no path. Otherwise the path is quoted and escaped, so URL
		// music/new gives update "music/new".
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {

				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		String url = null;
		if(params != null)
		{
			if(params.containsKey("URL"))
			{
				url = (String) params.get("URL");
			}
		}
		String cmd = "";
		cmd+="update ";
		if(url == null)
		{
			url = "";
		}
		if(url.length() > 0)
		{
			cmd+="\"" + escapeArg(url) + "\"";
		}
		cmd+="\n";
		MpdRequestThread thread = new MpdRequestThread(cmd, mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}




	/**
	 * Starts a repeating idle thread with content timeout 0, after stopping any idle thread this
	 * instance holds. Each round's pairs collect into an Idle that onFinish posts, so the callback
	 * can receive many successes over the thread's life.
	 */
	public void openIdleThread(HashMap<String, Object> params, final IMpdDataCallback<Idle> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			Idle mData = new Idle();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish()
			{
				delivery.postSuccess(callback, mData);
				// A fresh Idle replaces the one just posted, so the next round starts empty and
				// later pairs do not change the object already handed to delivery.
				mData = new Idle();
			}

			@Override
			public void onFailure(int code, String error_msg)
			{
				delivery.postError(code, error_msg, callback);
			}
		};
		// Without stopping first, the old thread reference would be overwritten, and that thread
		// could no longer be stopped through this class.
		closeIdleThread();
		mThreadIdle = new MpdRequestThread("idle" + "\n", mIp, mPort, TIMEOUT_WELCOME, 0, icallback);
		mThreadIdle.setRepeat(true);
		mThreadIdle.start();
	}
	/**
	 * Calls tryStop on the held thread and drops the reference. A second call finds null and does
	 * nothing.
	 */
	public void closeIdleThread()
	{
		if(mThreadIdle!=null)
		{
			mThreadIdle.tryStop();
			mThreadIdle = null;
		}
	}

	/**
	 * One-shot status query with content timeout 120000 and debug off. The thread is not stored,
	 * so it cannot be closed or refreshed later.
	 */
	public static void getStatus(HashMap<String, Object> params, final IMpdDataCallback<Status> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			Status mData = new Status();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish()
			{
				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int code, String error_msg)
			{
				delivery.postError(code, error_msg, callback);
			}
		};
		MpdRequestThread thread = new MpdRequestThread("status" + "\n", mIp, mPort, TIMEOUT_WELCOME, 120000, icallback);
		thread.setDebug(false);
		thread.start();

	}

	/**
	 * Repeating status poll with debug off and sleep time 1000. Each round's Status is posted and
	 * then replaced, as in openIdleThread, so every post is a separate object.
	 */
	public void openStatusThread(HashMap<String, Object> params, final IMpdDataCallback<Status> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			Status mData = new Status();
			@Override
			public boolean onReceivePair(String key, String value) {
				return mData.parse(key, value);
			}

			@Override
			public void onReceiveSuccess()
			{
			}
			@Override
			public void onFinish()
			{
				delivery.postSuccess(callback, mData);
				// The new Status keeps one round's values from mixing into the object already
				// posted.
				mData = new Status();
			}

			@Override
			public void onFailure(int code, String error_msg)
			{
				delivery.postError(code, error_msg, callback);
			}
		};
		// Keeps at most one status thread per instance; the previous one is stopped before its
		// reference is overwritten.
		closeStatusThread();
		mThreadStatus = new MpdRequestThread("status" + "\n", mIp, mPort, TIMEOUT_WELCOME, 120000, icallback);
		mThreadStatus.setRepeat(true);
		mThreadStatus.setDebug(false);
		mThreadStatus.setSleepTime(1000);
		mThreadStatus.start();
	}
	/**
	 * Stops and forgets the status thread. It does nothing when none is held.
	 */
	public void closeStatusThread()
	{
		if(mThreadStatus!=null)
		{
			mThreadStatus.tryStop();
			mThreadStatus = null;
		}
	}

	/**
	 * Interrupts the held status thread without replacing it. It does nothing when none is held.
	 */
	public void refreshStatusThread()
	{
		if(mThreadStatus!=null)
		{
			mThreadStatus.interrupt();
		}
	}

	/**
	 * Sends amssetproxy with no argument; params is not read, reply pairs are ignored, and success
	 * posts null.
	 */
	public static void setProxy(HashMap<String, Object> params, final IMpdDataCallback<MpdResponse> callback)
	{
		IMpdRequestThreadCallback icallback = new IMpdRequestThreadCallback() {
			@Override
			public boolean onReceivePair(String key, String value) {
				//ignore
				return true;
			}

			@Override
			public void onReceiveSuccess() {
			}
			@Override
			public void onFinish() {
				delivery.postSuccess(callback, null);
			}

			@Override
			public void onFailure(int code, String error_msg) {
				delivery.postError(code, error_msg, callback);
			}
		};
		MpdRequestThread thread = new MpdRequestThread("amssetproxy\n", mIp, mPort, TIMEOUT_WELCOME, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
}
