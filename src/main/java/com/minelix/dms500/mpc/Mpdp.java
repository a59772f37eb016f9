/*
 * Keeps a command connection and an idle connection to a music server, polls its status, and runs
 * numbered commands on a background handler thread, reporting every outcome as a broadcast.
 * Callers post a Message whose what code picks the command; dispatchCommand runs on the handler
 * thread, calls the matching MpdConnection method and broadcasts MPD_CMD_RECEIVE with CMD, RESULT
 * and any reply data. connect starts two threads sharing mRunning and two counters: one polls
 * status every 500 ms and reconnects when mPingTimeoutCount runs out, the other blocks in waitIdle
 * and reconnects once failed polls lower mIdleTimeoutCount. close stops and joins both threads,
 * and release also quits the handler thread and drops the instance.
 */
package com.minelix.dms500.mpc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.EqSwitch;

import java.io.Serializable;
import java.util.List;

public class Mpdp{
    private final String tag = "MPD";
    /**
     * Failed 500 ms status polls allowed before the poll thread reopens the command connection; it
     * is also the refill value of both counters, and the idle thread reads an idle counter equal
     * to it as a healthy link.
     */
    int maxPingTimeoutCount = 2;
    
    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    
    /**
     * Built lazily by getInstance and cleared by release.
     */
    private static Mpdp instance;
    /**
     * Loop flag for both connection threads; connect sets it true before starting them and close
     * sets it false.
     */
    private boolean mRunning;
    private MpdConnection mClient;
    private MpdIdleConnection mIdleClient;
    public String host;
    public int port;
    public int timeoutSeconds;

    /**
     * Assigned from every status poll, so it is null after a failed one.
     */
    public Status status;
    private Thread mConnectionThread;
    private Thread mIdleThread;
    /**
     * Lowered by each failed poll and refilled by a good one; at zero or below the poll thread
     * reconnects.
     */
    private int mPingTimeoutCount;
    /**
     * Lowered and refilled alongside mPingTimeoutCount by the poll thread, and refilled by the
     * idle thread when it reconnects.
     */
    private int mIdleTimeoutCount;
    private boolean mConnected;
    private boolean mIdleConnected;
	/**
	 * Set true by the constructor; while it is true handlePingTimeout returns at once and the poll
	 * thread does not call it.
	 */
	public static boolean sReady;

	// Query commands report success when the reply was not null.
	private boolean dispatchCommand(Message msg)
	{
		Intent intent = new Intent("com.minelix.ams501.mpc.MPD_CMD_RECEIVE");
		// Collects Serializable replies; it is merged into the intent only after the switch.
		Bundle bundle = new Bundle();
		intent.putExtra("CMD", msg.what);

		boolean bResult = false;
		// Without a live connection the command is dropped: no broadcast is sent and the caller
		// gets false.
		if(!mClient.isConnected()){
			return false;
		}
		
		if (mClient.isConnected() == false) {
			com.minelix.ams501.util.AppLog.debug(tag, "MPD isnot Connected");
			mClient.reset();
			if(mConnectionThread == null || !mConnectionThread.isAlive()){
				com.minelix.ams501.util.AppLog.error(tag, "setupConnection Ip = " + com.minelix.dms500.DeviceSettings.getInstance(mContext).getIp()
						+ " Port = " + com.minelix.dms500.DeviceSettings.getInstance(mContext).getPort());
				connect(com.minelix.dms500.DeviceSettings.getInstance(mContext).getIp(),
						com.minelix.dms500.DeviceSettings.getInstance(mContext).getPort(),
						com.minelix.dms500.DeviceSettings.getInstance(mContext).getTimeout());
			}
			return false;
		}
		
		switch(msg.what)
		{
		// A non-negative arg1 goes to play(int); a negative one, such as -1, calls play() with no
		// argument.
		case 10:{
			if(msg.arg1 >=0){
				bResult = mClient.play(msg.arg1);
			}else {
				bResult = mClient.play();
			}
			break;
		}
		case 12:
			bResult = mClient.stop();
			break;
		case 13:
			bResult = mClient.previous();
			break;
		case 14:
			bResult = mClient.next();
			break;
		case 15:{
			// arg1 of 1 pauses, 0 or any other non-negative value passes false, and a negative
			// value toggles.
			if(msg.arg1 >=0){
				bResult = mClient.pause(msg.arg1 == 1);
			}else {
				bResult = mClient.togglePause();
			}
			break;
		}
		case 16:
			bResult = mClient.seek(msg.arg1);
			break;
		case 20:
			bResult = mClient.setVolume(msg.arg1);
			break;
		case 21:
			bResult = mClient.setPlaymode((String)msg.obj);
			break;
		case 22:
			// Any positive arg1 turns the flag on; 0 or a negative value turns it off.
			bResult = mClient.setRandom(msg.arg1 > 0);
			break;
		case 23:
			bResult = mClient.setRepeat(msg.arg1 > 0);
			break;
		case 24:
			bResult = mClient.setSingle(msg.arg1 > 0);
			break;
		case 31:
			bResult = mClient.clear();
			break;
		case 32:
			bResult = mClient.delete(msg.arg1);
			break;
		case 33:{
			// Song lists go into the shared AppContext field rather than the bundle, and a null
			// reply overwrites the previous list.
			List<Song> songList = mClient.playlistInfo();
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 34:
			// The non-short-circuit & makes reloadPlaylist run even when clear fails; the result
			// is true only if both succeed.
			bResult = mClient.clear() & mClient.reloadPlaylist();
			break;
		case 40:
			// The returned count must be positive for success, so a reply of 0 reports false.
			bResult = mClient.update() > 0;
			break;
		case 41:
			bResult = mClient.rescan() > 0;
			break;
		case 42:
			bResult = mClient.ping();
			break;
		case 43:{
			Song song = mClient.currentSong();
			bundle.putSerializable("CURRENT_SONG", song);
			bResult = song != null;
			break;
		}
		case 44:
		case 103:
			// Codes 44 and 103 take the same path.
			bResult = mClient.setSource((Source.SOURCE)msg.obj);
			break;
		case 45:
			bResult = mClient.playUri((String)msg.obj);
			break;
		case 46:
			bResult = mClient.loadUri((String)msg.obj);
			break;
		case 47:
			bResult = mClient.selectOutput(msg.arg1);
			break;
		case 48:{
			Source source = mClient.getSource();
			bundle.putSerializable("SOURCE", source);
			bResult = source != null;
			break;
		}
		case 49:{
			Src.SRC SRC = mClient.getSrc();
			bundle.putSerializable("SRC", SRC);
			bResult = SRC != null;
			break;
		}
		case 50:{
			Status status = mClient.getStatus();
			bundle.putSerializable("STATUS", status);
			bResult = status != null;
			break;
		}
		case 51:{
			Stats stats = mClient.getStats();
			bundle.putSerializable("STATS", stats);
			bResult = stats != null;
			break;
		}
		case 52:{
			Listlocals listlocals = mClient.getListlocals();
			bundle.putSerializable("LISTLOCALS", listlocals);
			bResult = listlocals != null;
			break;
		}
		case 53:
			bResult = mClient.count((String)msg.obj) > 0;
			break;
		case 54:{
			List<String> listartist = mClient.listArtists();
			// Casting a null list succeeds, so a failed reply still stores a null LISTARTIST
			// entry.
			bundle.putSerializable("LISTARTIST", (Serializable) listartist);
			bResult = listartist != null;
			break;
		}
		case 55:{
			List<String> listalbum = mClient.listAlbums();
			bundle.putSerializable("LISTALBUM", (Serializable) listalbum);
			bResult = listalbum != null;
			break;
		}
		case 56:{
			List<String> listgenre = mClient.listGenres();
			bundle.putSerializable("LISTGENRE", (Serializable) listgenre);
			bResult = listgenre != null;
			break;
		}
		case 58:{
			List<String> listcomposer = mClient.listComposers();
			bundle.putSerializable("LISTCOMPOSER", (Serializable) listcomposer);
			bResult = listcomposer != null;
			break;
		}
		case 59:{
			List<String> listalbumn = mClient.listArtistAlbums((String)msg.obj);
			// Codes 55, 59 and 62 all reply under LISTALBUM; receivers tell them apart by CMD.
			bundle.putSerializable("LISTALBUM", (Serializable) listalbumn);
			bResult = listalbumn != null;
			break;
		}
		case 60:{
			List<Song> songList = mClient.findSongs((AlbumQuery)msg.obj);
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 61:{
			List<Song> songList = mClient.findSongsByAlbum((String)msg.obj);
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 62:{
			List<String> listgenre = mClient.listGenreAlbums((String)msg.obj);
			bundle.putSerializable("LISTALBUM", (Serializable) listgenre);
			bResult = listgenre != null;
			break;
		}
		case 63:{
			List<Song> songList = mClient.findSongs((ArtistQuery)msg.obj);
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 64:{
			List<String> listartist = mClient.listGenreArtists((String)msg.obj);
			bundle.putSerializable("LISTARTIST", (Serializable) listartist);
			bResult = listartist != null;
			break;
		}
		case 65:{
			List<Song> songList = mClient.listAllSongs();
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 66:{
			DirectoryList curDirList;
			// A null obj lists the root directory; otherwise obj is the directory path.
			if(msg.obj == null) {
				curDirList = mClient.listRootDirectory();
			}else{
				curDirList = mClient.listDirectory((String)msg.obj);
			}
			// The directory reply goes into AppContext.CurrentDirlist, not the bundle.
			AppContext.getInstance().CurrentDirlist = curDirList;
			bResult = curDirList != null;
			break;
		}
		case 67:
			bResult = mClient.addArtist((String)msg.obj, msg.arg1);
			break;
		case 68:
			bResult = mClient.addSongs((AlbumQuery)msg.obj, msg.arg1);
			break;
		case 69:
			bResult = mClient.addGenre((String)msg.obj, msg.arg1);
			break;
		case 70:
			bResult = mClient.addComposer((String)msg.obj, msg.arg1);
			break;
		case 71:
			bResult = mClient.addFile((String)msg.obj, msg.arg1);
			break;
		case 72:
			bResult = mClient.addSongs((ArtistQuery)msg.obj, msg.arg1);
			break;
		case 73:
			bResult = mClient.addDirectory((String)msg.obj, msg.arg1);
			break;
		case 74:
			bResult = mClient.savePlaylist((String)msg.obj);
			break;
		case 75:{
			List<Playlist> list = mClient.listPlaylists();
			bundle.putSerializable("LISTPLAYLISTS", (Serializable) list);
			bResult = list != null;
			break;
		}
		case 76:
			bResult = mClient.loadPlaylist((String)msg.obj);
			break;
		case 77:{
			List<Song> songList = mClient.listPlaylistSongs((String)msg.obj);
			AppContext.getInstance().CurrentSongList = songList;
			bResult = songList != null;
			break;
		}
		case 78:
			bResult = mClient.removePlaylist((String)msg.obj);
			break;
		case 79:
			bResult = mClient.renamePlaylist((PlaylistRename)msg.obj);
			break;
		case 80:{
			List<Neighbor> list = mClient.listNeighbors();
			bundle.putSerializable("LISTNEIGHBORS", (Serializable) list);
			bResult = list != null;
			break;
		}
		case 81:{
			VolumePolicy policy = mClient.getVolumePolicy();
			bundle.putSerializable("VOLUME_POLICY", policy);
			bResult = policy != null;
			break;
		}
		case 82:
			bResult = mClient.setVolumePolicy((VolumePolicy.VOLUME_POLICY)msg.obj);
			break;
		case 83:{
			Ir ir = mClient.getIr();
			bundle.putSerializable("IR", ir);
			bResult = ir != null;
			break;
		}
		case 84:
			bResult = mClient.setIr((Ir.IR)msg.obj);
			break;
		case 85:{
			UserTips userTips = mClient.getUserTips();
			bundle.putSerializable("USER_TIPS", userTips);
			bResult = userTips != null;
			break;
		}
		case 86:
			bResult = mClient.setUserTips(msg.arg1 != 0);
			break;
		case 87:{
			Startup startup = mClient.getStartup();
			bundle.putSerializable("STARTUP", startup);
			bResult = startup != null;
			break;
		}
		case 88:
			bResult = mClient.setStartup((Startup.STARTUP)msg.obj);
			break;
		case 89:{
			Parser parser = mClient.readParser((String)msg.obj);
			bundle.putSerializable("PARSER", parser);
			bResult = parser != null;
			break;
		}
		case 90:{
			CoverList coverlist = mClient.readCovers((String)msg.obj);
			// Only the first cover is sent, and only when the list has entries; an empty list
			// still reports true with no READ_COVERS key.
			if(coverlist != null && !coverlist.mList.isEmpty()){
				bundle.putSerializable("READ_COVERS", coverlist.mList.get(0));
			}
			bResult = coverlist != null;
			break;
		}
		case 91:
			bResult = mClient.addToPlaylist((String)msg.obj, msg.arg1);
			break;
		case 92:{
			Version version = mClient.getVersion();
			// A null version leaves the VERSION key out of the bundle.
			if(null != version){
				bundle.putSerializable("VERSION", version);
			}
			bResult = version != null;
			break;
		}
		case 93:{
			Song song = mClient.getPlaylistInfo(msg.arg1);
			bundle.putSerializable("PLAYLISTINFO", song);
			bResult = song != null;
			break;
		}
		case 100:
			bResult = mClient.addStream((String)msg.obj);
			break;
		case 101:{
			int addId = mClient.addId((String)msg.obj);
			// ADD_ID is put straight on the intent, and an id of 0 counts as failure.
			intent.putExtra("ADD_ID", addId);
			bResult = addId != 0;
			break;
		}
		case 102:
			bResult = mClient.deleteId(msg.arg1);
			break;
		case 104:
			// For example arg1 = 3 sends: dmsupdate "start 3".
			bResult = mClient.sendCommand(String.format("dmsupdate \"start %d\"", msg.arg1));
			break;
		case 105:
			bResult = mClient.sendCommand("dmsupdate " + (String)msg.obj); 
			// The arg1 value is echoed back in the broadcast as upgradeM3FrameIndex next to
			// RESULT.
			intent.putExtra("upgradeM3FrameIndex", msg.arg1);
			break;
		case 106:
			bResult = mClient.sendCommand(String.format("dmsupdate end"));  
			break;
		case 107:{
			Volume volume = mClient.getVolume();
			bundle.putSerializable("VOLUME", volume);
			bResult = volume != null;
			break;
		}
		case 108:{
			bResult = mClient.sendCommand("dmsbrightness " + (String)msg.obj);
			break;
			}
		case 109:
			// Returns at once, so this code never reaches the broadcast below.
			return mClient.sendRawCommand("kill");
		case 110:
			bResult = mClient.sendCommand("poweron " + (String)msg.obj); 
			break;
		case 111:
			bResult = mClient.sendCommand("cancelupdate");  
			break;
		case 112:{
			TagInfo data = (TagInfo)msg.obj;
			// Wraps four addtagid commands in command_list_begin/command_list_end so they go out
			// in one send; double quotes in artist, album and title get a backslash so each stays
			// one quoted argument, e.g. a"b becomes a\"b.
			String order =
			"command_list_begin\n" +
			"addtagid " + data.id + " artist \"" + data.artist.replace("\"", "\\\"") + "\"\n" +
			"addtagid " + data.id + " album \"" + data.album.replace("\"", "\\\"") + "\"\n" +
			"addtagid " + data.id + " title \"" + data.title.replace("\"", "\\\"") + "\"\n" +
			"addtagid " + data.id + " AlbumUri \"" + data.albumUri + "\"\n" +
			"command_list_end";
			bResult = mClient.sendCommand(order); 
			break;
		}
		case 113:
			bResult = mClient.sendCommand("scanneighbors");
			break;
		case 114:
			bResult = mClient.setVolumeLevel((String)msg.obj);
			break;
		case 115:{
			Eq Eq = mClient.getEq();
			bundle.putSerializable("EQ", Eq);
			bResult = Eq != null;
			break;
		}
		case 116:
			bResult = mClient.setEq((String)msg.obj);
			break;
		case 117:{
			EqSwitch EqStatus = mClient.getEqStatus();
			bundle.putSerializable("EQSTATUS", EqStatus);
			bResult = EqStatus != null;
			break;
		}
		case 118:
			bResult = mClient.setEqEnabled(msg.arg1 != 0);
			break;
		default:
			// Unknown codes return false without any broadcast.
			return false;
		}

		intent.putExtra("RESULT", bResult);
		// RESULT goes on the intent first, then the bundle's replies are merged in.
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
		return bResult;
	}
    
    /**
     * When the counter reaches zero or below while the loops still run, clears mRunning so both
     * connection threads stop after their current pass, and broadcasts StopAutoConnect.
     */
    private void handlePingTimeout(int param){
    	if (sReady) return;    	
    	if(param <= 0 && mRunning == true){
    		mRunning = false;
			com.minelix.ams501.util.AppLog.debug(tag, "mIp="+host);
			com.minelix.ams501.util.AppLog.debug(tag, "mPort="+port);
			com.minelix.ams501.util.AppLog.debug(tag, "StopConnect=================");
			String strAction = "com.minelix.ams501.mpc.StopAutoConnect";
        	Intent intent = new Intent(strAction);
        	mContext.sendBroadcast(intent);
    	} 
    }
    
    /**
     * Opens no connection; connect must be called. The HandlerThread's looper queues messages so
     * dispatchCommand runs off the caller's thread, one command at a time.
     */
    public Mpdp(Context context){
        mContext = context;

        mClient = new MpdConnection();

        sReady = true;
        mIdleClient = new MpdIdleConnection(context);      

		mHandlerThread = new HandlerThread("handler thread");
		mHandlerThread.start();    		
		
		mHandler = new Handler(mHandlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg){
				dispatchCommand(msg);
				// dispatchCommand's result is ignored here; callers learn it only from the
				// broadcast.
				super.handleMessage(msg);
			}
		};
    }
    
    /**
     * The context given on the first call is kept; later calls ignore theirs until release.
     */
    public static Mpdp getInstance(Context context){
        if(instance == null){
            instance = new Mpdp(context);
        }
        return instance;
    }
 
    /**
     * Closes the connections before quitting the looper; clearing instance lets the next
     * getInstance build a fresh one.
     */
    public static void release(){
    	if(instance != null){
    		instance.close();
    		instance.mHandlerThread.quit();
    		instance = null;
    	}
    }
    
    public enum Playmode{
    	sequence,all,shuffle,single, none;
    	
    	/**
    	 * Names must match exactly, so "shuffle" gives shuffle while "Shuffle" or null makes
    	 * valueOf throw and gives none.
    	 */
    	public static Playmode tocmd(String s){
			Playmode cmd = none;
			try{
				cmd = Playmode.valueOf(s);
			}
			catch(Exception e){
				cmd = none;
			}
			return cmd;
		}
    }
    

    public static int getDefaultPort()
    {
        return 6600;
    }
    
    /**
     * Stores the target, zeroes both counters so each thread opens its connection on its first
     * pass, and starts both threads. Always returns true; the real outcome comes in the
     * MPD_CONNECT broadcast. A second call without close starts another pair of threads on the
     * same mRunning.
     */
    public boolean connect(final String url, final int port_, final int timeout){
    	com.minelix.ams501.util.AppLog.debug("MPD", "start new setupConnection");
    	
    	host = url;
    	port = port_;
    	timeoutSeconds = timeout;
    
    	mPingTimeoutCount = 0;
    	mIdleTimeoutCount = 0;
    	mConnectionThread = new Thread(){
    		@Override
    		public void run()
    		{
    			while (mRunning) {
    				// With maxPingTimeoutCount = 2 and a dead server: pass 1 connects and fails
    				// (2, then 1), pass 2 drops it to 0, pass 3 reconnects, so attempts come every
    				// two passes, about 1 s.
    				if (mPingTimeoutCount <= 0) {
						com.minelix.ams501.util.AppLog.info("====", "setup connection");
    					// Refilled before connecting so a failed attempt still gets its grace
    					// passes.
    					mPingTimeoutCount = maxPingTimeoutCount;

    					mClient.close();
    					// timeoutSeconds is converted to milliseconds here.
    					mConnected = mClient.connect(host, port, timeoutSeconds * 1000);

    					// Sent after every attempt, successful or not, carrying the target used.
    					Intent intent = new Intent("com.minelix.ams501.mpc.MPD_CONNECT");
    					intent.putExtra("CONNECT", mConnected);
    					intent.putExtra("PORT", port);
    					intent.putExtra("IP", host);
    					mContext.sendBroadcast(intent);
    				}
    		
    				if (mClient.isConnected()){
            			status = mClient.getStatus();
            			if (status != null) {
            				Intent intent = new Intent("com.minelix.ams501.mpc.MPD_STATUS");
            				intent.putExtra("STATUS", status);
            				mContext.sendBroadcast(intent);

            				// A good poll refills both counters, which also keeps the idle thread
            				// waiting.
            				mPingTimeoutCount = maxPingTimeoutCount;
            				mIdleTimeoutCount = maxPingTimeoutCount;	
						}
            			else{
	            			mPingTimeoutCount --;
	            			// Dropping the idle counter below its maximum makes the idle thread
	            			// leave its wait and reconnect.
	            			mIdleTimeoutCount --;
	            			com.minelix.ams501.util.AppLog.debug(tag, "can't get status");
							com.minelix.ams501.util.AppLog.debug(tag, "mPingTimeoutCount="+mPingTimeoutCount);
							if (!sReady) handlePingTimeout(mPingTimeoutCount);
	            		} 					
    				}
    				else {
    					mPingTimeoutCount --;
    					mIdleTimeoutCount --;
    					com.minelix.ams501.util.AppLog.debug(tag, "not connected");
						com.minelix.ams501.util.AppLog.debug(tag, "mPingTimeoutCount="+mPingTimeoutCount);
						if (!sReady) handlePingTimeout(mPingTimeoutCount);
    				}
    				
    				try{
    					// A 500 ms pause between passes; an interrupt from close ends the loop.
    					sleep(500);
    				} catch(InterruptedException e){
    					break;
    				}
    			}
    		}
    	};
    	
    	mRunning = true;
    	mConnectionThread.start();
    	
    	mIdleThread = new Thread(){
    		@Override
    		public void run()
    		{
    			while (mRunning) {
    				
    				// Reconnects when failed polls have run the counter to zero or below, or when
    				// the idle link is down while polls are healthy; right after connect the
    				// counter is 0, so the first pass connects.
    				if (mIdleTimeoutCount <= 0 || (!mIdleConnected && mIdleTimeoutCount == maxPingTimeoutCount)) {
    					// Refilled before connecting so the inner loop's first check passes.
    					mIdleTimeoutCount = maxPingTimeoutCount;
    					
						com.minelix.ams501.util.AppLog.debug(tag, "restart setup idle");

    					mIdleClient.close();
    					mIdleConnected = mIdleClient.connect(host, port, 0);
						// Keep waiting on the idle connection until a ping failure or shutdown.
						while(mIdleConnected) {
							// The wait ends once a failed status poll has lowered
							// mIdleTimeoutCount below maxPingTimeoutCount. After that, the outer
							// loop reconnects when the counter reaches zero or below, or once a
							// good poll has refilled it.
							if(mIdleTimeoutCount != maxPingTimeoutCount) break;
							if(!mRunning) break;
							// A false return from waitIdle ends the wait and drops to reconnect
							// handling.
							if(!mIdleClient.waitIdle()) break;
						}
						// Marked down so the next pass reconnects as soon as the condition above
						// holds.
						mIdleConnected = false;
    				}
    				try{
    					// One second between reconnect checks; an interrupt from close ends the
    					// loop.
    					sleep(1000);
    				} catch(InterruptedException e){
    					break;
    				}
    			}
    		}
    	};

		mIdleThread.start();
		
        return true;
    }
    public void close(){
		// Cleared first so both loops exit on their next check.
		mRunning = false;
    
    	if (mConnectionThread != null){
    		mClient.close();
    		mConnectionThread.interrupt();
			com.minelix.ams501.util.AppLog.debug(tag, "try mConnectionThread.close");		
			try {
				// Blocks until the poll thread finishes its current pass.
				mConnectionThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			com.minelix.ams501.util.AppLog.debug(tag, "mConnectionThread.closed");
    	}
    	// Nulled so a repeated close skips the join.
    	mConnectionThread = null;
    	
    	if (mIdleThread != null){
    		mIdleClient.close();
    		mIdleThread.interrupt();
			com.minelix.ams501.util.AppLog.debug(tag, "try mIdleThread.close");
			try {
				mIdleThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			com.minelix.ams501.util.AppLog.debug(tag, "mIdleThread.closed");
    	}
    	mIdleThread = null;
    	
    	mIdleThread = null;
    	mIdleConnected = false;
    	
    	mConnectionThread = null;
    	mConnected = false;
    }
   
    /**
     * Returns at once; the reply comes later as an MPD_CMD_RECEIVE broadcast with CMD 51 and a
     * STATS entry.
     */
    public void requestStats(){
    	Message msg = new Message();
    	msg.what = 51;
    	mHandler.sendMessage(msg);
    }

}
