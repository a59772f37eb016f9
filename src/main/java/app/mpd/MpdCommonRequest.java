/*
 * Turns app requests into MPD protocol text and runs each one on its own request thread against
 * the shared host and port, so a request method returns as soon as its thread is started or an
 * argument check fails, and the answer arrives later through a ResponseCallback. Each method reads
 * its arguments from a HashMap under fixed keys and builds a command string; commands that must go
 * out together are wrapped in command_list_begin and command_list_end. It pairs that string with
 * an anonymous MpdResultCallback, which feeds reply key/value pairs into a data object's parse
 * method and passes that object (or null, or an empty response) to the shared dispatcher on finish
 * or error. host and port must be set through setIpPort before requests are made, because they are
 * read when each thread is constructed. The singleton instance also owns three long-running
 * repeating threads (idle, status polling and a volume watch); each start method first shuts down
 * any earlier thread of its kind.
 */
package app.mpd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.callback.MpdCallbackDispatcher;
import app.callback.MpdCoverCallback;
import com.minelix.library.mpd.util.MpdResponse;
import app.callback.MpdResultCallback;
import com.minelix.ams501.util.AppLog;

import com.minelix.library.mpd.data.AlbumList;
import com.minelix.library.mpd.data.AllList;
import com.minelix.library.mpd.data.ArtistList;
import com.minelix.library.mpd.data.AudioBalance;
import com.minelix.library.mpd.data.AudioDelay;
import com.minelix.library.mpd.data.ComposerList;
import com.minelix.library.mpd.data.CoverList;
import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.EqSelfDefineMode;
import com.minelix.library.mpd.data.EqSwitch;
import com.minelix.library.mpd.data.GenreList;
import com.minelix.library.mpd.data.HifiAccountNo;
import com.minelix.library.mpd.data.HifiApiKey;
import com.minelix.library.mpd.data.HifiDeviceKey;
import com.minelix.library.mpd.data.HifiQuality;
import com.minelix.library.mpd.data.Idle;
import com.minelix.library.mpd.data.PowerAmplifier;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongIdList;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.SpdifFreq;
import com.minelix.library.mpd.data.Stat;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.mpd.data.SystemVolumeRegulate;
import com.minelix.library.mpd.util.MpdRequestThread;
import com.minelix.library.mpd.util.MpdRequestThread2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MpdCommonRequest {
    /**
     * Connect and read timeouts, 15*1000 = 15000 each. connectTimeout is passed to every request
     * thread in this class, and readTimeout to every one-shot request. The value is copied into
     * each constructor call, so a change affects only threads built afterwards.
     */
    static public int connectTimeout=15*1000;
    static public int readTimeout=15*1000;
    /**
     * Passed instead of readTimeout as the read timeout of the repeating status and volume-watch
     * threads; startIdle passes 0 instead.
     */
    static public int idleTimeout=15*1000;
    /**
     * Server address shared by all requests and all instances, set here by setIpPort. Each request
     * thread receives the host and port current at the moment it is constructed, so a thread that
     * is already running keeps the old address.
     */
    static public String host;
    static public int port;
    /**
     * Static fields initialise from top to bottom, so this Handler on the main looper already
     * exists when callbackDispatcher is built from it a few lines below; moving it after the
     * dispatcher would hand the dispatcher a null handler.
     */
    static public Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * Used only by moveId, for a missing ID and a missing POS. Other argument checks in this class
     * pass the literal codes 1110, 1111 or 1112 instead.
     */
    public static int errorIdCode=10001;
    public static int errorPosCode=10002;
    /**
     * Shared by every request. Results and errors produced by request callbacks go through it.
     * Argument errors that some methods detect before starting a thread bypass it and call
     * callback.onError directly, on the caller's thread.
     */
    static public MpdCallbackDispatcher callbackDispatcher=new MpdCallbackDispatcher(mainHandler);

    /**
     * Receiver for the volume-watch thread. That thread's callback reads this field through
     * getListener each time it delivers, rather than capturing a callback once, so
     * interruptAndSetVolume can redirect later results.
     */
    public ResponseCallback<MpdResponse> listener;

    /**
     * Handles to the repeating threads started by startIdle, startStatus and startVolumeWatch;
     * each is null while its thread is stopped. Every start method calls the matching stop first,
     * so an instance holds at most one thread of each kind.
     */
    public MpdRequestThread2 idleTask;
    public MpdRequestThread2 statusTask;
    public MpdRequestThread2 volumeTask;

    /**
     * Does no setup, because connection settings and the dispatcher are static. A separately
     * constructed instance has its own task fields and listener, apart from the one returned by
     * getInstance.
     */
    public MpdCommonRequest()
    {
    }

    /**
     * Accessor that every anonymous callback in this class uses to reach the single static
     * dispatcher.
     */
    static public MpdCallbackDispatcher getCallbackDispatcher()
    {
        return callbackDispatcher;
    }

    //对双引号内的参数进行转义，并去掉换行符
    private static String escapeArgument(String value)
    {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash put
        // in front of each quote would itself be doubled. Example: say "hi"\ becomes say \"hi\"\\.
        // Carriage returns and line feeds are dropped, so a value cannot end the command line
        // early. String.valueOf turns a null value into the text null instead of throwing.
        return String.valueOf(value).replace("\\","\\\\").replace("\"","\\\"")
                .replace("\r","").replace("\n","");
    }

    // A partial listing is handed on as a copy, since the request thread goes on adding to result.
    private static SongList partialCopy(SongList result)
    {
        SongList copy=new SongList();
        // Only the three lists are carried over into a fresh SongList. Other state held by result,
        // such as the flag that onFinish sets, is not copied.
        copy.list.addAll(result.list);
        copy.mDirectorylist.addAll(result.mDirectorylist);
        copy.playlists.addAll(result.playlists);
        return copy;
    }

    /**
     * Only writes a log line; context is not read.
     */
    public void init(Context context)
    {
        AppLog.info("MpdCommonRequest","init MpdCommonRequest");
    }

    /**
     * Sends one addonce line per path in LIST inside a single command list, so the server receives
     * them as one request. The reply is parsed into a SongIdList. LIST must be present. Each path
     * is quoted after escaping backslashes and quotes, but unlike escapeArgument, line breaks are
     * kept.
     */
    static public void addOnceList(HashMap<String, Object> params,
                                   final ResponseCallback<SongIdList> callback)
    {
        // The result object lives inside the anonymous callback, so each call gets its own
        // SongIdList, and onFinish hands over whatever parse collected from that one reply.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongIdList result=new SongIdList();
            @Override
            public void onReceive()
            {

            }

            // Each reply pair goes to SongIdList.parse, and its boolean is returned to the request
            // thread unchanged.
            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                // Delivery goes through the shared dispatcher, never by calling callback directly
                // from the request thread.
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        ArrayList<String> urlList=null;
        if(params.containsKey("LIST"))
        {
            // The unchecked cast does not check element types; a non-String element fails with
            // ClassCastException only when the loop below reaches it.
            urlList=(ArrayList<String>)params.get("LIST");
        }

        final StringBuilder command=new StringBuilder("");
        command.append("command_list_begin\n");

        // Example: LIST ["a/b.flac", "c.mp3"] gives command_list_begin, addonce "a/b.flac",
        // addonce "c.mp3", command_list_end, one per line. An empty LIST sends just the begin and
        // end lines.
        for(String url:urlList)
        {
            String sendUrl=url.replace("\\","\\\\").replace("\"","\\\"");//对url中的引号进行转义
            command.append("addonce \""+sendUrl+"\"\n");
        }

        command.append("command_list_end\n");

        MpdRequestThread2 requestTask=new MpdRequestThread2(command.toString(), host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Adds one path with addonce, with an optional queue position, and parses the reply into a
     * SongId. URL must be present. POS, if given, must be stored as an Integer, since the int cast
     * unboxes it.
     */
    static public void addOnce(HashMap<String, Object> params,
                              final ResponseCallback<SongId> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongId result=new SongId();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                // The SongId handed over is the one filled by parse during this request.
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        // -1 means no position was given; the conditional below then appends an empty string in
        // place of a number.
        int pos=-1;
        if(params.containsKey("POS"))
        {
            pos=(int)params.get("POS");
        }

        // Example: URL music/a.flac with no POS gives addonce "music/a.flac" followed by a space
        // and a newline. With POS 4 it gives addonce "music/a.flac" 4.
        String command=new StringBuilder().append("addonce \"").append(url.replace("\\","\\\\").replace("\"","\\\"")).append("\" ").append(pos==-1?"":pos).append("\n").toString();
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();

    }

    //------------------------------add tag相关接口--------------------------------
    static public void addTagsForSongs(HashMap<String, Object> params,
                                       final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                // Reply pairs are not collected; every pair is answered with true. The methods
                // below whose callbacks have no result field follow the same pattern.
                return true;
            }

            @Override
            public void onFinish() {
                // No data object exists for this command, so callback receives null as its result.
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        ArrayList<Song> songList=new ArrayList<Song>();
        if(params.containsKey("LIST"))
        {
            songList=(ArrayList<Song>)params.get("LIST");
        }

        final StringBuilder command=new StringBuilder("");
        command.append("command_list_begin\n");

        for(Song song:songList)
        {

            if(song.title!=null)
            {
                // Tag values are escaped inline, backslashes first and then quotes, but any line
                // breaks are kept. Example: song id 7 with title A "B" gives addtagidonce 7 title
                // "A \"B\"".
                command.append("addtagidonce "+song.id+" title \""+song.title.replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
            }

            if(song.artist!=null)
            {
                command.append("addtagidonce "+song.id+" artist \""+song.artist.replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
            }

            if(song.album!=null)
            {
                command.append("addtagidonce "+song.id+" album \""+song.album.replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
            }


            if(song.AlbumUri!=null)
            {
                command.append("addtagidonce "+song.id+" AlbumUri \""+song.AlbumUri.replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
            }

            if(song.isSongCommentValid())//将SongComment以json的方式存入Comment
            {
                // The JSON text is escaped as a whole, so every quote inside it travels as \"
                // within the one quoted argument.
                command.append("addtagidonce "+song.id+" Comment \""+ song.songComment.toJsonString().replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
            }

        }

        command.append("command_list_end\n");

        MpdRequestThread2 requestTask=new MpdRequestThread2(command.toString(), host, port, connectTimeout, readTimeout, thisCallback);
        // An optional Boolean under debug switches the thread's verbose setting. Any other
        // non-null type throws ClassCastException here, before the thread starts.
        Object tempDebug=params.get("debug");
        if(tempDebug!=null)
        {
            requestTask.setVerbose((Boolean) tempDebug);
        }

        requestTask.start();

    }

    /**
     * Writes tags for a single queue entry with addtagidonce. The id comes from ID, and each value
     * from its own key: TITLE, ARTIST, ALBUM, ALBUMURI or COMMENT. Keys that are absent or map to
     * null are skipped. COMMENT is sent exactly as given, with no JSON conversion, unlike in
     * addTagsForSongs.
     */
    static public void addTagsById(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int id=-1;
        if(params.containsKey("ID"))
        {
            id=(int)params.get("ID");
        }

        // A missing ID is reported with code 1112 straight to callback on the calling thread, if
        // callback is non-null. No thread is started and nothing is sent.
        if(id==-1)
        {
            if(callback!=null)
            {
                callback.onError(1112,"Wrong ID!");
            }
            return;
        }

        // If none of the tag keys is set, an empty command list is still sent, and onFinish
        // reports success.
        final StringBuilder command=new StringBuilder("");
        command.append("command_list_begin\n");

        if(params.containsKey("TITLE")&&params.get("TITLE")!=null)
        {
            command.append("addtagidonce "+id+" title \""+((String)params.get("TITLE")).replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }

        if(params.containsKey("ARTIST")&&params.get("ARTIST")!=null)
        {
            command.append("addtagidonce "+id+" artist \""+((String)params.get("ARTIST")).replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }

        if(params.containsKey("ALBUM")&&params.get("ALBUM")!=null)
        {
            command.append("addtagidonce "+id+" album \""+((String)params.get("ALBUM")).replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }


        if(params.containsKey("ALBUMURI")&&params.get("ALBUMURI")!=null)
        {
            command.append("addtagidonce "+id+" AlbumUri \""+((String)params.get("ALBUMURI")).replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }

        if(params.containsKey("COMMENT")&&params.get("COMMENT")!=null)
        {
            command.append("addtagidonce "+id+" Comment \""+((String)params.get("COMMENT")).replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }

        command.append("command_list_end\n");

        MpdRequestThread2 requestTask=new MpdRequestThread2(command.toString(), host, port, connectTimeout, readTimeout, thisCallback);

        Object tempDebug=params.get("debug");
        if(tempDebug!=null)
        {
            requestTask.setVerbose((Boolean) tempDebug);
        }

        requestTask.start();
    }

    /**
     * Sends MPD's clear, which empties the queue. params is not read, so it may be null.
     */
    static public void clear(HashMap<String, Object> params,
                          final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("clear\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends MPD's play with no position, so the server chooses what to resume. params is not read.
     */
    static public void play(HashMap<String, Object> params,
                            final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("play\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Plays the queue entry whose song id is stored under ID, using playid. ID is required; when
     * it is missing, code 1112 goes straight to a non-null callback and no request is made.
     */
    static public void playId(HashMap<String, Object> params,
                              final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int id=-1;
        if(params.containsKey("ID"))
        {
            id=(int)params.get("ID");
        }

        if(id==-1)
        {
            if(callback!=null)
            {
                callback.onError(1112,"Wrong ID！！");
            }
            return;
        }

        String command="playid "+id+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * 将指定ID的歌曲移动到队列中的指定位置
     */
    static public void moveId(HashMap<String, Object> params,
                              final ResponseCallback<MpdResponse> callback)
    {
        // Unlike the other queue edits, the reply here is parsed into a SongId and delivered.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongId result=new SongId();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int id=-1;
        if(params.containsKey("ID"))
        {
            id=(int)params.get("ID");
        }

        // Both checks call callback.onError directly, on the caller's thread, with errorIdCode or
        // errorPosCode. callback must therefore be non-null whenever ID or POS may be missing.
        if(id==-1)
        {
            callback.onError(errorIdCode,"moveid Id error");
            return;
        }


        int pos=-1;
        if(params.containsKey("POS"))
        {
            pos=(int)params.get("POS");
        }

        if(pos==-1)
        {
            callback.onError(errorPosCode,"moveid pos error");
            return;
        }

        // The id is quoted and the position is not. Example: ID 12 and POS 3 give moveid "12" 3.
        String command="moveid "+"\""+id+"\" "+pos+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends pause with no argument, which MPD treats as a toggle between paused and playing.
     * params is not read.
     */
    static public void pause(HashMap<String, Object> params,
                             final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("pause\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends amssetvolumeregulateenable followed by the Integer stored under mode, in decimal; mode
     * 1 gives amssetvolumeregulateenable 1. mode is required, because unboxing a missing value
     * throws NullPointerException before any thread starts.
     */
    static public void setVolumeRegulateEnable(HashMap<String, Object> params,
                                               final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int mode=(int)params.get("mode");
        String tempStr="";
        tempStr+=mode;
        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetvolumeregulateenable "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Reads queue entries into a SongList with playlistinfo. params may be null, which asks for
     * the whole queue. A start and/or end selects a START:END range. Otherwise a position selects
     * one entry.
     */
    static public void getPlaylistInfo(HashMap<String, Object> params,
                                       final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int start=0;
        int end=0;
        int position=-1;
        String preCommand=" ";
        if(params!=null)
        {
            // Traces: start 5 and end 10 give playlistinfo 5:10. Only end 10 gives playlistinfo
            // :10. Only start 5 gives playlistinfo 5:. With no key, the command is playlistinfo
            // followed by a single space.
            if(params.containsKey("start")||params.containsKey("end"))
            {
                if(params.containsKey("start"))
                {
                    start=(int)params.get("start");
                    preCommand+=start;
                }

                preCommand+=":";
                if(params.containsKey("end"))
                {
                    end=(int)params.get("end");
                    preCommand+=end;
                }
            }
            else if(params.containsKey("position"))
            {
                position=(int)params.get("position");
                // preCommand already begins with a space, so position 3 yields playlistinfo, two
                // spaces, then 3.
                preCommand=" "+preCommand+position;
            }
        }

        MpdRequestThread2 requestTask=new MpdRequestThread2("playlistinfo"+preCommand+"\n", host, port, connectTimeout, readTimeout, thisCallback);

        // debug is read only when params exists, because this method accepts a null params map.
        Object tempDebug=null;
        if(params!=null)
        {
            tempDebug=params.get("debug");
        }
        if(tempDebug!=null)
        {
            requestTask.setVerbose((Boolean) tempDebug);
        }

        requestTask.start();
    }

    /**
     * Skips to the next queue entry with next. No data is parsed, and callback receives null on
     * success.
     */
    static public void next(HashMap<String, Object> params,
                            final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;//next没有stateusId返回
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2  requestTask=new MpdRequestThread2 ("next\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Steps back with previous. No data is parsed, and callback receives null on success.
     */
    static public void previous(HashMap<String, Object> params,
                                final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;//previous没有stateusId返回
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2  requestTask=new MpdRequestThread2 ("previous\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends amsgetvolumeregulateenable and parses the reply into a SystemVolumeRegulate. params is
     * not read.
     */
    static public void getVolumeRegulateEnable(HashMap<String, Object> params,
                                              final ResponseCallback<SystemVolumeRegulate> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SystemVolumeRegulate result=new SystemVolumeRegulate();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetvolumeregulateenable\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Sends the Integers stored under balancex and balancey as two space-separated numbers; 3 and
     * -2 give amssetbalancevalue 3 -2. Both keys are required by the unboxing casts.
     */
    static public void setBalanceValue(HashMap<String, Object> params,
                                       final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int balanceX=(int)params.get("balancex");
        int balanceY=(int)params.get("balancey");

        String tempStr=balanceX+" "+balanceY;
        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetbalancevalue "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends amsgetbalancevalue and parses the reply into an AudioBalance. params is not read.
     */
    static public void getAudioBalance(HashMap<String, Object> params,
                              final ResponseCallback<AudioBalance> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            AudioBalance result=new AudioBalance();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetbalancevalue\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Sends MPD's setvol with the Integer stored under volume; 40 gives setvol 40. It opens its
     * own connection, whereas interruptAndSetVolume reuses the volume-watch thread for the same
     * command.
     */
    static public void setVolume(HashMap<String, Object> params,
                                 final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int volume=(int)params.get("volume");

        String tempStr=""+volume;
        MpdRequestThread2 requestTask=new MpdRequestThread2("setvol "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * The Boolean stored under mute is sent as 1 for true and 0 for false, as in amsmute 1. The
     * key is required for the unboxing cast.
     */
    static public void setMute(HashMap<String, Object> params,
                      final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        boolean isMute=(boolean)params.get("mute");

        String tempStr=""+(isMute?"1":"0");
        MpdRequestThread2 requestTask=new MpdRequestThread2("amsmute "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends four Integers in the fixed order delayfl, delayfr, delayrl, delayrr; 10, 10, 0 and 5
     * give amssetdelayvalue 10 10 0 5. All four keys are required.
     */
    static public void setDelayValue(HashMap<String, Object> params,
                                    final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int delayFl=(int)params.get("delayfl");
        int delayFr=(int)params.get("delayfr");
        int delayRl=(int)params.get("delayrl");
        int delayRr=(int)params.get("delayrr");

        String tempStr=""+delayFl+" "+delayFr+" "+delayRl+" "+delayRr;
        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetdelayvalue "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends amsgetdelayvalue and parses the reply into an AudioDelay. params is not read.
     */
    static public void getAudioDelay(HashMap<String, Object> params,
                                               final ResponseCallback<AudioDelay> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            AudioDelay result=new AudioDelay();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetdelayvalue\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Sets the priority of the queue entry stored under ID using prioid. PRIORITY must lie in
     * 0..255, MPD's priority range. A value outside that range, or a missing one (left at -1),
     * sends code 1110 straight to a non-null callback, and nothing is sent.
     */
    static public void setPriority(HashMap<String, Object> params,
                                 final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int id=-1;
        if(params.containsKey("ID"))
        {
            id=(int)params.get("ID");
        }

        int priority=-1;
        if(params.containsKey("PRIORITY"))
        {
            priority=(int)params.get("PRIORITY");
        }

        if((priority<0)||(priority>255))
        {
            if(callback!=null)
            {
                callback.onError(1110,"Wrong priority！");
            }
            return;
        }

        // "prioid " followed by " " gives two spaces after the command name. Example: PRIORITY 7
        // and ID 12 give prioid, two spaces, 7 12.
        String command="prioid "+" "+priority+" "+id+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Removes several queue entries in one command list, with one deleteid line per Long in list
     * (the key is lower case). A missing list returns silently, with no request and no callback.
     * An empty list sends an empty command list, which is reported as success.
     */
    static public void deleteIds(HashMap<String, Object> params,
                                       final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        ArrayList<Long> list=null;
        if(params.containsKey("list"))
        {
            list=(ArrayList<Long>)params.get("list");
        }

        if(list==null)
        {
            return;
        }

        final StringBuilder command=new StringBuilder("");
        command.append("command_list_begin\n");
        for (Long id:list)
        {
            // Example: list [4, 9] gives command_list_begin, deleteid 4, deleteid 9,
            // command_list_end, one per line.
            command.append("deleteid "+id.longValue()+"\n");
        }

        command.append("command_list_end\n");

        MpdRequestThread2 requestTask=new MpdRequestThread2(command.toString(), host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Single-entry form. The lower-case id key holds an Integer. A missing id returns with no
     * request and no callback, whereas playId reports 1112 in the same case.
     */
    static public void deleteId(HashMap<String, Object> params,
                                 final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int id=-1;
        if(params.containsKey("id"))
        {
            id=(int)params.get("id");
        }

        if(id==-1)
        {
            return;
        }

        String command="deleteid "+id+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Asks MPD's list command for the distinct Composer values and parses them into a
     * ComposerList. params is not read.
     */
    static public void listComposer(HashMap<String, Object> params,
                     final ResponseCallback<ComposerList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            ComposerList result=new ComposerList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("list Composer\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Finds songs whose Composer tag equals the value stored under composer, using MPD's
     * exact-match find, and parses them into a SongList. composer is required; a missing value
     * throws NullPointerException at replace, before any request.
     */
    static public void findComposer(HashMap<String, Object> params,
                                    final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String composer=(String)params.get("composer");

        //对特殊字符进行转义处理
        composer=composer.replace("\\","\\\\").replace("\"","\\\"");

        // Example: composer J. S. "Bach" gives find Composer "J. S. \"Bach\"". Line breaks in the
        // value are not removed.
        String command="find Composer \""+composer+"\""+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Asks MPD's list command for the distinct Artist values and parses them into an ArtistList.
     * params is not read.
     */
    static public void listArtist(HashMap<String, Object> params,
                                    final ResponseCallback<ArtistList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            ArtistList result=new ArtistList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("list Artist\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Exact-match find on the Artist tag with the value stored under artist, which is required.
     * Escaping works as in findComposer.
     */
    static public void findArtist(HashMap<String, Object> params,
                                  final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String artist=(String)params.get("artist");

        //对特殊字符进行转义处理
        artist=artist.replace("\\","\\\\").replace("\"","\\\"");

        String command="find Artist \""+artist+"\""+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Asks MPD's list command for the distinct Album values and parses them into an AlbumList.
     * params is not read.
     */
    static public void listAlbum(HashMap<String, Object> params,
                                  final ResponseCallback<AlbumList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            AlbumList result=new AlbumList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("list Album\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Exact-match find on the Album tag with the value stored under album, which is required.
     * Escaping works as in findComposer.
     */
    static public void findAlbum(HashMap<String, Object> params,
                                  final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String album=(String)params.get("album");

        //对特殊字符进行转义处理
        album=album.replace("\\","\\\\").replace("\"","\\\"");

        String command="find Album \""+album+"\""+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Asks MPD's list command for the distinct Genre values and parses them into a GenreList.
     * params is not read.
     */
    static public void getGenreList(HashMap<String, Object> params,
                                     final ResponseCallback<GenreList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            GenreList result=new GenreList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("list Genre\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Exact-match find on the Genre tag with the value stored under genre, which is required.
     * Escaping works as in findComposer.
     */
    static public void findGenre(HashMap<String, Object> params,
                                    final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String genre=(String)params.get("genre");

        //对特殊字符进行转义处理
        genre=genre.replace("\\","\\\\").replace("\"","\\\"");

        // The logged value is already escaped, so any quotes in the genre appear as \" in the log.
        AppLog.info("MpdCommonRequest","param genre="+genre);
        String command="find Genre \""+genre+"\""+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Sends MPD's searchadd on the file tag, which adds every song matching the value stored under
     * URL to the queue. escapeArgument turns a missing URL into the text null instead of throwing.
     */
    static public void searchAdd(HashMap<String, Object> params,
                                 final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        // Example: URL Rock/a.mp3 gives searchadd file "Rock/a.mp3", then a space and a newline.
        String command="searchadd file "+"\""+escapeArgument(url)+"\""+" "+"\n";

        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Asks MPD to rescan its database. A non-empty list stored under URL sends one update per path
     * in one command list. Otherwise a single path stored under dir is used. Otherwise a bare
     * update rescans everything. params may be null.
     */
    static public void update(HashMap<String, Object> params,
                              final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String dir=null;
        ArrayList<String> urlList=null;
        if(params!=null&&params.containsKey("URL"))
        {
            urlList=(ArrayList<String>)params.get("URL");
        }

        Object tempDir=params!=null?params.get("dir"):null;
        if(tempDir!=null)
        {
            dir=(String)tempDir;
        }

        final StringBuilder command=new StringBuilder("");
        if(urlList!=null&&urlList.size()>0)
        {
            command.append("command_list_begin\n");
            // Leading slashes are removed from each path before it is quoted; /music/a becomes
            // music/a and //share/b becomes share/b. replaceFirst takes a regex, but the slashes
            // in it have no special meaning.
            for(String url:urlList)
            {
                //去掉开头的"//"或"/"
                if(url.startsWith("//"))
                {
                    url=url.replaceFirst("//","");
                }
                else if(url.startsWith("/"))
                {
                    url=url.replaceFirst("/","");
                }
                command.append("update \""+escapeArgument(url)+"\"\n");
            }
            command.append("command_list_end\n");
        }
        else if(dir!=null)
        {
            // dir is escaped inline, so its line breaks are kept, while the URL list goes through
            // escapeArgument.
            command.append("update \""+dir.replace("\\","\\\\").replace("\"","\\\"")+"\"\n");
        }
        else
        {
            // MPD's update with no path rescans the whole music database. The space before the
            // newline is part of the string that is sent.
            command.append("update \n");
        }

        MpdRequestThread2 requestTask=new MpdRequestThread2(command.toString(), host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Lists paths below one or more directories with listall and parses them into an AllList. With
     * URL_COUNT set to n it reads URL0 to URL(n-1) and wraps them in a command list. With only URL
     * it lists that path. With no params, or a null URL, it sends listall with no argument.
     */
    static public void listAll(HashMap<String, Object> params,
                               final ResponseCallback<AllList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            AllList result=new AllList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String command="listall ";
        if(params!=null)
        {
            if(params.containsKey("URL_COUNT"))
            {
                int urlCount=(int)params.get("URL_COUNT");
                String listCommand="command_list_begin\n";
                // The loop stops at the first missing key, so URL_COUNT 3 with only URL0 and URL1
                // present sends two listall lines. URL_COUNT 0 sends an empty command list.
                for(int i=0;i<urlCount;i++)
                {
                    String urlKey="URL"+i;
                    if(!params.containsKey(urlKey))
                    {
                        break;
                    }
                    listCommand+="listall \""+escapeArgument((String)params.get(urlKey))+"\"\n";
                }
                // No newline is added here; the newline appended after the if-block ends
                // command_list_end.
                command=listCommand+"command_list_end";
            }
            else if(params.containsKey("URL"))
            {
                String url=(String)params.get("URL");
                command="listall "+(url!=null?"\""+escapeArgument(url)+"\"":"");
            }
        }

        command+="\n";
        // Logs the full command text, including any command-list lines.
        AppLog.debug("MpdCommonRequest","cmd = "+command);
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Recursively lists the songs and metadata below the path stored under URL with listallinfo,
     * parsed into a SongList. A missing URL reports code 1110 straight to a non-null callback and
     * sends nothing.
     */
    static public void listAllInfo(HashMap<String, Object> params,
                               final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        if(url==null)
        {
            if(callback!=null)
            {
                callback.onError(1110,"URL Can't be Empty");
            }

            return;
        }

        String command="listallinfo \""+escapeArgument(url)+"\"\n";

        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Lists the entries of one directory with lsinfo into a SongList. Besides the final delivery,
     * it can send early partial copies while the reply is still arriving, so callback may be
     * called more than once on success and must cope with lists that are not yet complete.
     */
    static public void listDirectory(HashMap<String, Object> params,
                                   final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();
            private boolean notified=false;

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                // The size is checked before this pair is parsed, so a snapshot holds exactly 100
                // or 1000 entries. notified stops the many pairs that arrive while the size stays
                // at 100 from sending repeated snapshots. It is cleared as soon as the size moves
                // on, which leaves it ready for 1000.
                if(result.list.size()==100||result.list.size()==1000)//列表达到100条或1000条时通知一次
                {
                    if(notified==false)
                    {
                        notified=true;
                        // A copy is sent, because the request thread keeps parsing into result
                        // after this call returns.
                        getCallbackDispatcher().dispatchResult(callback,partialCopy(result));
                    }
                }
                else
                {
                    notified=false;
                }
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                // setIsComplete(true) is called only on this final object; partial snapshots come
                // from partialCopy and never pass through here.
                result.setIsComplete(true);//赋值完整标志
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        if(url==null)
        {
            if(callback!=null)
            {
                callback.onError(1110,"URL Can't be Empty");
            }

            return;
        }

        // Example: URL music/Jazz gives lsinfo "music/Jazz".
        String command="lsinfo "+"\""+escapeArgument(url)+"\""+"\n";

        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Runs search file . with the same partial-delivery scheme as listDirectory. Under MPD's
     * case-insensitive substring search, this selects every file whose path contains a dot. params
     * is not read.
     */
    static public void searchFile(HashMap<String, Object> params,
                                 final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();
            private boolean notified=false;

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                if(result.list.size()==100||result.list.size()==1000)//列表达到100条或1000条时通知一次
                {
                    if(notified==false)
                    {
                        notified=true;
                        getCallbackDispatcher().dispatchResult(callback,partialCopy(result));
                    }
                }
                else
                {
                    notified=false;
                }
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                result.setIsComplete(true);//赋值完整标志
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String command="search file .\n";

        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Searches the tag named by TYPE (default any) for KEY_WORD and parses the results into a
     * SongList. KEY_WORD is required; when it is missing, code 1111 is passed directly to
     * callback, which must then be non-null. START and END, used only when both are present, add a
     * window that limits which result rows come back.
     */
    static public void search(HashMap<String, Object> params,
                               final ResponseCallback<SongList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongList result=new SongList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String keyWord=null;
        if(params.containsKey("KEY_WORD"))
        {
            keyWord=(String)params.get("KEY_WORD");
        }

        String type="any";
        if(params.containsKey("TYPE"))
        {
            type=(String)params.get("TYPE");
        }

        if(keyWord==null)
        {
            callback.onError(1111,"Key word can't be empty！");
            return;
        }

        int start=0;
        int end=0;
        boolean param=false;
        if(params.containsKey("START")&&params.containsKey("END"))
        {
            param=true;
            start=(int)params.get("START");
            end=(int)params.get("END");
        }

        // Example: TYPE title, KEY_WORD love, START 0 and END 50 give search "title" "love" window
        // 0:50. Both arguments pass through escapeArgument.
        String command="search \""+escapeArgument(type)+"\" \""+escapeArgument(keyWord)+"\""+
                (param?(" window "+start+":"+end):"")+"\n";

        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.setVerbose(false);//不打印日志
        requestTask.start();
    }

    /**
     * Sends find1stSongID with the quoted path stored under URL, escaped through escapeArgument,
     * and parses the reply into a SongId.
     */
    static public void findFirstSongId(HashMap<String, Object> params,
                                final ResponseCallback<SongId> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongId result=new SongId();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        String command="find1stSongID "+"\""+escapeArgument(url)+"\""+" "+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Sends load2 with the quoted path stored under URL and parses the reply into a SongIdList.
     * URL is required, because the inline replace throws NullPointerException on a missing value
     * before any thread starts.
     */
    static public void loadSongIds(HashMap<String, Object> params,
                                       final ResponseCallback<SongIdList> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SongIdList result=new SongIdList();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        //对特殊字符进行转义处理
        url=url.replace("\\","\\\\").replace("\"","\\\"");

        String command="load2 "+"\""+url+"\""+" "+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Loads the stored playlist named under URL into the queue with MPD's load. URL is required
     * for the same reason as in loadSongIds. Unlike the other commands without data, onFinish
     * passes an empty MpdResponse instead of null.
     */
    static public void loadPlaylist(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            MpdResponse result=new MpdResponse();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }

        //对特殊字符进行转义处理
        url=url.replace("\\","\\\\").replace("\"","\\\"");

        String command="load "+"\""+url+"\""+" "+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Appends the path stored under URL to the queue with MPD's add. The path goes through
     * escapeArgument and is quoted.
     */
    static public void addUrl(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        String url=null;
        if(params.containsKey("URL"))
        {
            url=(String)params.get("URL");
        }
        String command="add "+"\""+escapeArgument(url)+"\""+" "+"\n";
        MpdRequestThread2 requestTask=new MpdRequestThread2(command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * Seeks within the current song with seekcur and the Integer stored under time. A negative
     * value keeps its minus sign, so -5 gives seekcur -5, which MPD treats as a seek backwards
     * relative to the current position. A missing time sends code 1112 straight to a non-null
     * callback, and nothing is sent.
     */
    static public void seekCurrent(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;//seekCur没有stateusId返回
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        int time=-1;


        if(params.containsKey("time"))
        {
            time=(int)params.get("time");
        }
        else
        {
            if(callback!=null)
            {
                callback.onError(1112,"Parameter error，missing time");
            }
            return;
        }

        String command="seekcur "+time+"\n";

        MpdRequestThread2  requestTask=new MpdRequestThread2 (command, host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * setEqStatus
     */
    static public void setEqStatus(HashMap<String, Object> params,
                                             final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // status is a required Boolean, sent as 1 for true and 0 for false.
        boolean on=(boolean)params.get("status");
        String tempStr="";
        tempStr+=(on?1:0);
        MpdRequestThread2 requestTask=new MpdRequestThread2("amsseteqstatus "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * getEqStatus
     */
    static public void getEqStatus(HashMap<String, Object> params,
                                               final ResponseCallback<EqSwitch> callback)
    {
        // Sends amsgeteqstatus and parses the reply into an EqSwitch. params is not read.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            EqSwitch result=new EqSwitch();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgeteqstatus\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * setEqValue
     */
    static public void setEqValue(HashMap<String, Object> params,
                                               final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Sets one band: index and value are sent as two numbers, so index 2 with value -3 gives
        // amsseteqvalue 2 -3. Both keys are required.
        int index=(int)params.get("index");
        int value=(int)params.get("value");

        String tempStr=""+index+" "+value;
        MpdRequestThread2  requestTask=new MpdRequestThread2 ("amsseteqvalue "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * setEqValues
     */
    static public void setEqValues(HashMap<String, Object> params,
                                 final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // data must be an int[], and count a required Integer.
        int[] data=(int[])params.get("data");
        int count=(int)params.get("count");

        String tempStr="";
        // Sends every band in one amsseteqvalue line as index/value pairs, with indexes counted
        // from 0. Example: data {3, -2} and count 2 give amsseteqvalue 0 3 1 -2 with a trailing
        // space. count must not exceed data.length, or the indexing throws
        // ArrayIndexOutOfBoundsException. count 0 sends the command with no pairs.
        for(int i=0;i<count;i++)
        {
            tempStr+=(""+i+" "+data[i]+" ");
        }

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsseteqvalue "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * getEq
     */
    static public void getEq(HashMap<String, Object> params,
                                                 final ResponseCallback<Eq> callback)
    {
        // Sends amsgeteqvalue and parses the band values into an Eq. params is not read.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            Eq result=new Eq();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgeteqvalue\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * getSpdifFreq
     */
    static public void getSpdifFreq(HashMap<String, Object> params,
                                    final ResponseCallback<SpdifFreq> callback)
    {
        // Sends amsgetforcedfrequency and parses the reply into a SpdifFreq. params is not read.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            SpdifFreq result=new SpdifFreq();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetforcedfrequency\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    /**
     * setSpdifFreq
     */
    static public void setForcedFrequency(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // freq is a required Integer, sent in decimal after amssetforcedfrequency.
        int freq=(int)params.get("freq");

        String tempStr=""+freq;
        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetforcedfrequency "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到EQ自定义模式
    static public void getEqSelfDefineMode(HashMap<String, Object> params,
                                                       final ResponseCallback<EqSelfDefineMode> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            EqSelfDefineMode result=new EqSelfDefineMode();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // mode is a String appended as is, with no quoting or escaping, so it has to be a single
        // token. A missing mode becomes the text null through string concatenation.
        String tempStr=(String)params.get("mode");
        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetselfmode "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到当前播放歌曲信息
    static public void getCurrentSong(HashMap<String, Object> params,
                                               final ResponseCallback<Song> callback)
    {
        // Reads the playing entry with MPD's currentsong into a Song. params may be null; an
        // optional debug Boolean sets the thread's verbose setting.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            Song result=new Song();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        MpdRequestThread2 requestTask=new MpdRequestThread2("currentsong\n", host, port, connectTimeout, readTimeout, thisCallback);

        Object tempDebug=null;
        if(params!=null)
        {
            tempDebug=params.get("debug");
        }
        if(tempDebug!=null)
        {
            requestTask.setVerbose((Boolean) tempDebug);
        }

        requestTask.start();
    }

    //设置EQ自定义模式
    static public void setSelfDefineMode(HashMap<String, Object> params,
                                                     final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // mode is appended unquoted and unescaped, as in getEqSelfDefineMode. A missing value is
        // sent as null.
        String tempStr=(String)params.get("mode");

        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetselfmode "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置代理
    static public void setProxy(HashMap<String, Object> params,
                                             final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // ip and the proxy port default to empty strings, so params may be null. Values that are
        // present must be Strings, or the casts throw ClassCastException. With neither value set,
        // the command is amssetproxy followed by two spaces. The local is named proxyPort so it
        // does not shadow the static server port.
        String ip="";
        String proxyPort="";
        if(params!=null)
        {
            Object tempIp=params.get("ip");
            if(tempIp!=null)
            {
                ip=(String) tempIp;
            }

            Object tempPort=params.get("port");
            if(tempPort!=null)
            {
                proxyPort=(String) tempPort;
            }
        }

        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetproxy "+ip+" "+proxyPort+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置播放模式
    static public void setPlayMode(HashMap<String, Object> params,
                                   final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // playmode is a String concatenated unquoted; a missing value is sent as the text null.
        String tempStr=""+(String)params.get("playmode");

        MpdRequestThread2 requestTask=new MpdRequestThread2("playmode "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //电源放大
    static public void setPowerAmplifier(HashMap<String, Object> params,
                                        final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // isOn is a required Boolean, sent as 1 for true and 0 for false.
        boolean isOn=(boolean)params.get("isOn");
        String tempStr="";
        tempStr+=(isOn?1:0);

        MpdRequestThread2 requestTask=new MpdRequestThread2("amssetpoweramplifier "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //获取电源放大开关情况
    static public void getPowerAmplifier(HashMap<String, Object> params,
                                                      final ResponseCallback<PowerAmplifier> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            PowerAmplifier result=new PowerAmplifier();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Sends amsgetpoweramplifier and parses the reply into a PowerAmplifier. params is not
        // read.
        MpdRequestThread2 requestTask=new MpdRequestThread2("amsgetpoweramplifier\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //获取歌曲封面
    static public void readCovers(HashMap<String, Object> params,
                                        final ResponseCallback<CoverList> callback)
    {
        // Uses MpdCoverCallback with MpdRequestThread instead of the MpdResultCallback and
        // MpdRequestThread2 pair used elsewhere. Its onKeyValueStream receives an InputStream with
        // each pair, and passes all three to CoverList.parse.
        MpdCoverCallback thisCallback=new MpdCoverCallback()
        {
            CoverList result=new CoverList();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValueStream(String key, String value, InputStream inputStream) {
                return result.parse(key, value, inputStream);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback, result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode, msg, callback);
            }
        };

        // The key is lower-case url. The value is escaped and wrapped in quotes before being put
        // into the readcovers command.
        String url=(String)params.get("url");
        url="\""+escapeArgument(url)+"\"";

        MpdRequestThread requestTask=new MpdRequestThread("readcovers "+url+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置accountNo
    static public void setAccountNo(HashMap<String, Object> params,
                                           final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Follows MPD's sticker set TYPE URI NAME VALUE layout, with misc, hifiok and accountNo
        // fixed. The value is appended unquoted, so it should be a single token, and a missing one
        // is sent as null.
        String tempStr=""+(String)params.get("accountNo");

        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker set misc hifiok accountNo "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置apiKey
    static public void setApiKey(HashMap<String, Object> params,
                                               final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Same sticker layout with the name apikey. getHifiApiKey reads the same name, so the two
        // strings must stay identical.
        String tempStr=""+(String)params.get("apiKey");

        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker set misc hifiok apikey "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置deviceKey
    static public void setDeviceKey(HashMap<String, Object> params,
                                               final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Same sticker layout with the name devicekey, which getHifiDeviceKey reads back.
        String tempStr=""+(String)params.get("deviceKey");

        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker set misc hifiok devicekey "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //设置音质
    static public void setAudioQuality(HashMap<String, Object> params,
                                             final ResponseCallback<MpdResponse> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,null);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // quality must be an Integer. HifiQuality.getQualityString turns it into the text stored
        // under audioquality, which getHifiQuality reads back.
        String tempStr=""+HifiQuality.getQualityString((Integer)params.get("quality"));

        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker set misc hifiok audioquality "+tempStr+"\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到accountNo
    static public void getHifiAccountNo(HashMap<String, Object> params,
                                                     final ResponseCallback<HifiAccountNo> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            HifiAccountNo result=new HifiAccountNo();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // sticker get with the same type, URI and name that setAccountNo writes; the reply is
        // parsed into a HifiAccountNo.
        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker get misc hifiok accountNo\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到apikey
    static public void getHifiApiKey(HashMap<String, Object> params,
                                                 final ResponseCallback<HifiApiKey> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            HifiApiKey result=new HifiApiKey();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // sticker get for the apikey name, parsed into a HifiApiKey.
        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker get misc hifiok apikey\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到devicekey
    static public void getHifiDeviceKey(HashMap<String, Object> params,
                                                  final ResponseCallback<HifiDeviceKey> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            HifiDeviceKey result=new HifiDeviceKey();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // sticker get for the devicekey name, parsed into a HifiDeviceKey.
        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker get misc hifiok devicekey\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //得到音质
    static public void getHifiQuality(HashMap<String, Object> params,
                                                     final ResponseCallback<HifiQuality> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            HifiQuality result=new HifiQuality();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // sticker get for the audioquality name, parsed into a HifiQuality.
        MpdRequestThread2 requestTask=new MpdRequestThread2("sticker get misc hifiok audioquality\n", host, port, connectTimeout, readTimeout, thisCallback);
        requestTask.start();
    }

    //stats操作------------------------------------------------------
    static public void getStats(HashMap<String, Object> params,
                         final ResponseCallback<Stat> callback)
    {
        MpdResultCallback thisCallback=new MpdResultCallback() {
            Stat result=new Stat();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // MPD's stats reply, parsed into a Stat. params is not read.
        MpdRequestThread2 requestTask=new MpdRequestThread2("stats\n", host, port, connectTimeout, readTimeout, thisCallback);

        requestTask.start();
    }

    /**
     * Static accessor used by the volume-watch callback, so each delivery reads the instance's
     * listener at that moment instead of a captured one.
     */
    static public ResponseCallback<MpdResponse> getListener(MpdCommonRequest instance)
    {
        return instance.listener;
    }

    //单例模式---------------------------------------------------------
    public static MpdCommonRequest instance;
    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both saw null from each building their own instance.
     */
    static public MpdCommonRequest getInstance()
    {
        if(instance == null){
            synchronized (MpdCommonRequest.class) {
                if (instance == null) {
                    AppLog.info("MpdCommonRequest","new MpdCommonRequest");
                    instance = new MpdCommonRequest();
                }
            }
        }
        return instance;
    }

    //启动idle监听-----------------------------------------------------
    public void startIdle(HashMap<String, Object> params, final ResponseCallback<Idle> callback)
    {
        // Starts a repeating idle thread. MPD holds an idle reply until something changes, then
        // names the changed subsystems; those names are parsed into an Idle and delivered. The
        // read timeout passed is 0, where one-shot requests pass readTimeout. params is not read.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            Idle result=new Idle();
            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
                // A fresh Idle replaces the one just delivered. Without this, parsing the next
                // reply would change the object callback already holds and pile new pairs onto old
                // ones.
                result=new Idle();
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // Any earlier idle thread is shut down before its handle is overwritten; otherwise it
        // would go on running with no field referring to it.
        stopIdle();
        //开启idle监测线程
        idleTask=new MpdRequestThread2("idle\n", host, port, connectTimeout, 0, thisCallback);
        idleTask.setRepeat(true);
        idleTask.setSleepWhenIdle(false);
        idleTask.start();
    }

    //启动status轮询----------------------------------------------------
    public void startStatus(HashMap<String, Object> params, final ResponseCallback<Status> callback)
    {
        // Polls MPD's status on a repeating thread, with verbose off, an interval of 1000 and
        // idleTimeout as read timeout, delivering one Status per reply. params is not read.
        MpdResultCallback thisCallback=new MpdResultCallback() {
            Status result=new Status();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return result.parse(key,value);
            }

            @Override
            public void onFinish() {
                getCallbackDispatcher().dispatchResult(callback,result);
                // A new Status is created for each reply, for the same reason as in startIdle.
                result=new Status();
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,callback);
            }
        };

        // As in startIdle, the previous status thread is stopped before a new one replaces it.
        stopStatus();
        //开启status监测线程
        statusTask=new MpdRequestThread2("status\n", host, port, connectTimeout, idleTimeout, thisCallback);
        statusTask.setRepeat(true);
        statusTask.setVerbose(false);
        statusTask.setInterval(1000);
        statusTask.setSleepWhenIdle(false);
        statusTask.start();
    }

    /**
     * Runs a repeating status thread whose replies are not parsed; each finish delivers an empty
     * MpdResponse to the current listener. Its interval is Integer.MAX_VALUE, not the 1000 used by
     * startStatus. interruptAndSetVolume can change this thread's command and interrupt it.
     */
    public void startVolumeWatch(HashMap<String, Object> params, final ResponseCallback<MpdResponse> callback)
    {
        // The listener is stored before the thread exists, so the first delivery already finds it.
        listener = callback;
        MpdResultCallback thisCallback=new MpdResultCallback() {
            MpdResponse result=new MpdResponse();

            @Override
            public void onReceive()
            {

            }

            @Override
            public boolean onKeyValue(String key, String value) {
                return true;
            }

            @Override
            public void onFinish() {
                // getListener reads the field at delivery time, so a callback installed later by
                // interruptAndSetVolume receives this result and errors.
                getCallbackDispatcher().dispatchResult(getListener(MpdCommonRequest.this),result);
                result=new MpdResponse();
            }

            @Override
            public void onError(int errorCode, String msg) {
                getCallbackDispatcher().dispatchError(errorCode,msg,getListener(MpdCommonRequest.this));
            }
        };

        stopVolumeWatch();
        //开启status监测线程
        volumeTask=new MpdRequestThread2("status\n", host, port, connectTimeout, idleTimeout, thisCallback);
        volumeTask.setRepeat(true);
        volumeTask.setVerbose(false);
        volumeTask.setInterval(Integer.MAX_VALUE);
        volumeTask.setSleepWhenIdle(false);
        volumeTask.start();
    }

    /**
     * Interrupts the status thread if one is running; otherwise it does nothing.
     */
    public void interruptStatus()
    {
        if(statusTask != null)
            statusTask.interrupt();
    }

    /**
     * Reuses the volume-watch thread instead of opening a new request: it replaces the thread's
     * command with setvol and the given volume, points listener at callback, and then interrupts
     * the thread. listener is set before the interrupt, so anything delivered afterwards goes to
     * the new callback. The command is not set back to status here. Without a volume watch,
     * nothing is sent and callback is never called.
     */
    public void interruptAndSetVolume(int volume, final ResponseCallback<MpdResponse> callback)
    {
        if(volumeTask != null)
        {
            volumeTask.setCommand("setvol " + volume + "\n");
            listener = callback;
            volumeTask.interrupt();
        }
    }

    //停止idle监听-----------------------------------------------------
    public void stopIdle()
    {
        // shutdown is called before the field is cleared. A second stop is then a no-op, and the
        // next startIdle builds a new thread.
        if(idleTask!=null)
        {
            idleTask.shutdown();
            idleTask=null;
        }
    }

    //停止status轮询----------------------------------------------------
    public void stopStatus()
    {
        // Same pattern as stopIdle: shut the thread down, then drop the handle.
        if(statusTask!=null)
        {
            statusTask.shutdown();
            statusTask=null;
        }
    }

    public void stopVolumeWatch()
    {
        // Same pattern as stopIdle for the volume-watch thread. listener is left as it is.
        if(volumeTask!=null)
        {
            volumeTask.shutdown();
            volumeTask=null;
        }
    }

    //设置ip和端口
    public void setIpPort(String ip,int p)
    {
        // Writes the static address used by every later request from any instance. Threads that
        // are already built keep the values they were given, so the idle, status and volume-watch
        // threads must be restarted to use the new address.
        AppLog.info("MpdCommonRequest","setIpPort MpdCommonRequest,ip="+ip+",port="+p);
        MpdCommonRequest.host=ip;
        MpdCommonRequest.port=p;
    }

    public void setLogListener(MpdLogListener listener)
    {
        // The same listener is given to both request-thread classes: MpdRequestThread2 as socket
        // callback, and MpdRequestThread, used by readCovers, as hook. Both are static setters, so
        // the listener applies across all instances.
        MpdRequestThread2.setSocketCallback(listener);
        MpdRequestThread.setHook(listener);
    }

}
