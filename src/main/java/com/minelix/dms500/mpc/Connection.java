/*
 * Keeps one line-based text session with an MPD-style server over a socket and wraps each server
 * command as a method. setupConnection opens the socket, builds UTF-8 reader and writer streams on
 * it and checks the welcome line. Most command methods then take mLock, drain stale input with
 * clearInBuffer, write one command line and read reply lines, feeding each line to
 * Parser.parserFeed until a result ends the reply. The last parse result is kept in the shared
 * mParser field, and multi-line replies are built up from name/value pairs into result objects or
 * lists. close and rawClose end the session; the streams must come from setupConnection before any
 * command does I/O.
 */
package com.minelix.dms500.mpc;

import com.minelix.dms500.AppContext;
import com.minelix.dms500.mpc.Parser.ParserResult;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.mpd.OnGetSocketFactoryListener;
import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.EqSwitch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Command methods use mSocket, mIn and mOut only while holding mLock, and they check mIn and mOut
 * for null first, so a closed or never-opened session gives each method its failure value instead
 * of an exception.
 */
public class Connection {

	private static final String TAG = "Connection";
	
	public String mIp;
	public int mPort;
	/**
	 * Stays null until a connection succeeds, and is set back to null by close or by a failed
	 * setupConnection.
	 */
	public Socket mSocket;
	public BufferedReader mIn;
    public PrintStream mOut;
    /**
     * Overwritten by every line each command reads, so after a call it holds the parse of the last
     * line that command read, not a per-call result.
     */
    public Parser mParser;
    /**
     * Set by parseWelcome to the text after the welcome prefix; it keeps its old value when a
     * welcome line fails to match.
     */
    public String mVersion;
    /**
     * Passed to Socket.setSoTimeout, so it is the number of milliseconds any single readLine may
     * block before throwing.
     */
    public int mTimeout;
    public Thread mThread;
    /**
     * Welcome prefix matched by parseWelcome; for a line "OK MPD x.y.z" the prefix length is cut
     * off and mVersion becomes "x.y.z".
     */
    final String MPD_WELCOME_MESSAGE = "OK MPD ";
    /**
     * Serializes whole request/reply exchanges so two threads cannot interleave command lines or
     * read each other's reply lines.
     */
    protected Lock mLock = new ReentrantLock();
	
    /**
     * True only after setupConnection read a valid welcome line; close and rawClose clear it.
     */
    private boolean mIsConnected = false;
    private boolean mIsNoConnectMode = false;
	/**
	 * Label inserted into the log lines written by setupConnection.
	 */
	public String getName() {
		return "connection";
	}
	
    /**
     * Returns true only when the socket opens and the first line the server sends starts with the
     * welcome prefix; otherwise every stream and the socket are closed and nulled. The ip, port
     * and timeout are stored before the attempt, even when it fails.
     */
    public boolean setupConnection(String ip, int port, int timeout) {
    	boolean ret = false;
    	
        mIp = ip;
        mPort = port;
        mTimeout = timeout;

        AppLog.d(TAG, "new MPD " + getName() + " setupConnection ip=" + ip + ",port=" + port);

        try {
            // Held while the streams are built so no command can write to or read from a
            // half-built session.
            mLock.lock();
            OnGetSocketFactoryListener mOnGetSocketFactoryListener = AppContext.getInstance().mOnGetSocketFactoryListener;
            // The listener's factory is asked for twice, once to test for null and once to create
            // the socket; with no listener or no factory a plain Socket is used.
            if (mOnGetSocketFactoryListener != null && mOnGetSocketFactoryListener.onGetSocketFactory() != null) {
                mSocket = mOnGetSocketFactoryListener.onGetSocketFactory().createSocket(mIp, mPort);
            } else {
                mSocket = new Socket(mIp, mPort);
            }
            // Applies to every later readLine in all command methods; a silent server makes the
            // read throw SocketTimeoutException, an IOException that the commands catch as a
            // failed read.
            mSocket.setSoTimeout(mTimeout);
            mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "utf-8"));
            // Autoflush is on, so each print whose text contains a newline is flushed at once; the
            // command methods rely on this, because they never call flush themselves.
            mOut = new PrintStream(mSocket.getOutputStream(), true, "utf-8");

            // The server speaks first, so this read blocks for up to mTimeout milliseconds; a null
            // line at end of stream also counts as a failed welcome.
            ret = parseWelcome(mIn.readLine());
            
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	mLock.unlock();
        }
        
        // On any failure the partly built session is torn down and the fields nulled, so
        // isConnected and the null checks in command methods see no session.
        if (!ret) {
        	try {
	            if (mIn != null) {
	                mIn.close();
	                mIn = null;
	            }
	            if (mOut != null) {
	                mOut.close();
	                mOut = null;
	            }
	            if (mSocket != null) {
	            	mSocket.close();
	            	mSocket = null;
	            }
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        if (mSocket != null) {
            AppLog.d(TAG, "new MPD " + getName() + ",local port=" + mSocket.getLocalPort());
        } else {
        	AppLog.d(TAG, "new MPD " + getName() + ",socket null");
        }

        // Mirrors the welcome check, so a socket that opened but sent a wrong greeting still
        // leaves the flag false.
        mIsConnected = ret;
        
        return ret;
    }
    
    /**
     * Turning the mode on closes the session at once; turning it off only stores the flag and does
     * not reconnect. Both cases return true.
     */
    public boolean setNoConnectMode(boolean isNoConnectMode) {
    	mIsNoConnectMode = isNoConnectMode;
    	if (isNoConnectMode) {
    		close();
    	}
    	
    	return true;
    }
    
    public boolean isConnected() {
    	// Socket.isConnected stays true once a socket has connected, so it is the flag and the
    	// null check that make this false after close, rawClose or a failed setup.
    	return mIsConnected && mSocket != null ? mSocket.isConnected(): false;
    }

    /**
     * Throws away every line that is already waiting, such as the unread tail of an earlier reply,
     * so the next readLine starts on the reply to the command about to be sent; an IOException is
     * only printed.
     */
    protected void clearInBuffer() {
    	try {
    		if (mIn != null) {
				while (mIn.ready()) {
					mIn.readLine();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
    
    /**
     * Sends one command and reads exactly one reply line, returning true only if that line parses
     * as SUCCESS; an ERROR line logs its code and message, and a missing session, a failed write,
     * a null parse or a read failure all give false.
     */
    public boolean runCommand(String cmd) {

        boolean ret = false;
        
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	// Needed because earlier commands such as runkill, runSRC or runAddID can leave reply
        	// lines unread.
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        // PrintStream never throws on write failure; checkError flushes and reports whether an
	        // error occurred, so a broken socket is caught here before a read that could only time
	        // out.
	        if (!mOut.checkError()) { // no error on PrintStream
	            	try {
						// Only the first line is read, so a command that answers with name/value
						// pairs before its final line gets false here, and its remaining lines are
						// left for the next clearInBuffer.
						str = mIn.readLine();
						mParser = Parser.parserFeed(str);
						
		        		if (mParser != null) {
		        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
		        				ret = true;
		        				AppLog.d(TAG, "recevice:" + str);
		        			}
		        			else if (mParser.mResult == ParserResult.MPD_PARSER_ERROR) {
		        				ret = false;
		        				AppLog.d(TAG, "mParser.mMessage =" + mParser.mMessage + " mParser.mCode = " + mParser.mCode );
		        			}
		        		}
		        		else {
		        			AppLog.e(TAG, "recevice is null");
		        		}
					} catch (IOException e) {
					}
	        }
        }
        mLock.unlock();
        
        return ret;
    }

    /**
     * Like runCommand but hands back the Parser so the caller can read mCode and mMessage. It
     * returns null when there is no session or the read fails, and a new empty Parser when the
     * write fails or the line is neither SUCCESS nor ERROR.
     */
    public Parser runCommandError(String cmd) {
        Parser ret =  new Parser() ;
        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        if (!mOut.checkError()) { // no error on PrintStream
	            	try {
						String str = mIn.readLine();
	                    AppLog.d(TAG, "recevice:" + str);      
	                    
						mParser = Parser.parserFeed(str);
		        		if (mParser != null && mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        					ret = mParser;
		        			}
		        		else if (mParser != null && mParser.mResult == ParserResult.MPD_PARSER_ERROR) {
		        				ret = mParser;
		        				AppLog.d(TAG, "mParser.mMessage =" + mParser.mMessage + " mParser.mCode = " + mParser.mCode );
		        			}
					} catch (IOException e) {
						ret = null;
						AppLog.d(TAG, "runCommandError readline timeout");
					}
	        }
        }
        else {
        	ret = null;
        }
        mLock.unlock();
        
        return ret;
    }
     

    /**
     * Sends a command without reading any reply and always returns true, even with no session; any
     * reply stays buffered until the next command's clearInBuffer discards it. clearInBuffer runs
     * before the null check because it checks mIn itself.
     */
    public boolean runkill(String cmd) {
        boolean ret = true;
        mLock.lock();
        clearInBuffer();
        if (mOut != null) {
            mOut.print(cmd + "\n");
        }
        mLock.unlock();
        return ret;
    }
    
    /**
     * Sends cmd inside a command list, preceded by "clear" only when clear is 1, so the server
     * runs the batch in order and answers with a single line. For example addartist("A", 1) sends
     * command_list_begin, clear, findadd artist "A" and command_list_end, and returns true only if
     * the one reply line parses as SUCCESS.
     */
    public boolean runAddCommand(String cmd, int clear) {

        boolean ret = false;
        
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	
        	clearInBuffer();
        	
        	mOut.print("command_list_begin\n");
        	if(clear == 1)
        	{
	        	mOut.print("clear\n");
        	}
	        mOut.print(cmd + "\n");
	        mOut.print("command_list_end\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        if (!mOut.checkError()) { // no error on PrintStream
	            	try {
						str = mIn.readLine();
						AppLog.d(TAG, "recevice:" + str);
						mParser = Parser.parserFeed(str);
		        		if (mParser != null && mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
		        			ret = true;
		        		}
					} catch (IOException e) {
					}
	        }
        }
        mLock.unlock();
        
        return ret;
    }
    
    /**
     * Succeeds only when the server answers the ping with a SUCCESS line within the read timeout,
     * so it also tests that the session still works.
     */
    public boolean ping() {
    	return runCommand("ping");
    }

    /**
     * Takes mLock, so it waits until any running command finishes, which can include a read
     * blocked for up to mTimeout milliseconds. Input and output are shut down before the streams
     * close, and the fields are nulled so later commands skip I/O.
     */
    public void close() {
    	mLock.lock();
    	try {
    		if (mSocket != null) {
    			mSocket.shutdownInput();
    			mSocket.shutdownOutput();
    		}
            if (mIn != null) {
            	mIn.close();
            	mIn = null;
            }
            if (mOut != null) {
            	mOut.close();
            	mOut = null;
            }
            if (mSocket != null) {
	        	mSocket.close();
	        	mSocket = null;
	        }
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	mIsConnected = false;
    	mLock.unlock();
    	
    }
    
    /**
     * Same teardown as close() but without taking mLock, so it can run while another thread is
     * blocked in a read under the lock. Closing the socket makes that read throw, and the reader
     * then releases the lock. Shutdown state is checked first so a half-closed socket does not
     * stop the rest of the teardown. The fields keep the closed streams and socket, so a command
     * past its null check meets an IOException it catches, not a null, and still unlocks.
     */
    public void rawClose() {
        try {
        	if (mSocket != null && !mSocket.isInputShutdown()) {
    			mSocket.shutdownInput();
    		}
            if (mSocket != null && !mSocket.isOutputShutdown()) {
    			mSocket.shutdownOutput();
    		}
            if (mIn != null) {
                mIn.close();
            }
            if (mOut != null) {
                mOut.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleared even when the teardown above threw, so isConnected reports false right away.
        mIsConnected = false;
    }

    /**
     * Returns true only for a non-null line starting with "OK MPD "; mVersion is written only on a
     * match, and any other line, including null at end of stream, gives false.
     */
    public boolean parseWelcome(String str) {

        boolean ret = false;

        if (str != null) {
            if (str.startsWith(MPD_WELCOME_MESSAGE)) {
                mVersion = str.substring(MPD_WELCOME_MESSAGE.length());
                ret = true;
            }
        }

        return ret;
    }

	public boolean next() {
		return runCommand("next");
	}
	
	public boolean pause() {
		return runCommand("pause");
	}
	
	/**
	 * Sends 1 or 0 so the server sets the pause state explicitly instead of toggling it.
	 */
	public boolean pause(boolean on) {
		return runCommand("pause " + (on ? "1" : "0"));
	}
	
	public boolean play() {
		return runCommand("play");
	}
	
	/**
	 * Takes a queue position, while playId below takes a song id.
	 */
	public boolean play(int pos) {
		return runCommand("play " + String.valueOf(pos));
	}
	
	public boolean playId() {
		return runCommand("playid");
	}
	
	public boolean playId(int id) {
		return runCommand("playid " + String.valueOf(id));
	}
	
	public boolean previous() {
		return runCommand("previous");
	}
	
	/**
	 * Sends both numbers in the order given, as "seek <pos> <seconds>"; seekId sends the same pair
	 * after "seekid".
	 */
	public boolean seek(int pos, int seconds) {
		return runCommand("seek " + String.valueOf(pos) + " " + String.valueOf(seconds));
	}
	
	public boolean seekId(int pos, int seconds) {
		return runCommand("seekid " + String.valueOf(pos) + " " + String.valueOf(seconds));
	}
	
	/**
	 * Uses "seekcur", which needs no song argument and seeks within the song that is playing now.
	 */
	public boolean seek(int seconds) {
		return runCommand("seekcur " + String.valueOf(seconds));
	}
	
	public boolean stop() {
		return runCommand("stop");
	}
	
	/**
	 * Each boolean setter below writes 1 for true and 0 for false after the command word.
	 */
	public boolean consume(boolean state) {
		return runCommand("consume " + (state ? "1" : "0"));
	}
	
	public boolean crossfade(int seconds) {
		return runCommand("crossfade " + String.valueOf(seconds));
	}
	
	public boolean mixrampdb(int deciBels) {
		return runCommand("mixrampdb " + String.valueOf(deciBels));
	}
	
	public boolean mixrampdelay(int seconds) {
		return runCommand("mixrampdelay " + String.valueOf(seconds));
	}
	
	public boolean random(boolean state) {
		return runCommand("random " + (state ? "1" : "0"));
	}
	
	public boolean repeat(boolean state) {
		return runCommand("repeat " + (state ? "1" : "0"));
	}
	
	public boolean single(boolean state) {
		return runCommand("single " + (state ? "1" : "0"));
	}
	
	public boolean setVolume(int volume) {
		return runCommand("setvol " + String.valueOf(volume));
	}
	
	/**
	 * The string goes out unquoted and unescaped after "setvol ", so it must be a single argument
	 * token with no spaces or newline.
	 */
	public boolean setVolume(String updown) {
		return runCommand("setvol " + updown);
	}
	
	public enum REPLAY_GAIN_MODE {
		OFF, TRACK, ALBUM, AUTO
	}
	
	/**
	 * A null mode matches no branch and returns false without sending anything; each enum constant
	 * maps to its lower-case word.
	 */
	public boolean setReplayGainMode(REPLAY_GAIN_MODE mode) {
			String strMode;
			if (mode == REPLAY_GAIN_MODE.OFF) {
				strMode = "off";
			}
			else if (mode == REPLAY_GAIN_MODE.TRACK) {
				strMode = "track";
			}
			else if (mode == REPLAY_GAIN_MODE.ALBUM) {
				strMode = "album";
			}
			else if (mode == REPLAY_GAIN_MODE.AUTO) {
				strMode = "auto";
			}
			else {
				return false;
			}
			
			return runCommand("replay_gain_mode " + strMode);
	}
	
	public REPLAY_GAIN_MODE getReplayGainMode() {
		return REPLAY_GAIN_MODE.OFF; // not queried from the server
	}

	/**
	 * The path is quoted and passed through escapeArg so spaces, quotes and backslashes survive as
	 * one argument.
	 */
	public boolean add(String uri) {
		return runCommand("add \"" + escapeArg(uri) + "\"");
	}
	
	public boolean clear() {
		return runCommand("clear");
	}

	public boolean delete(int pos) {
		return runCommand("delete " + String.valueOf(pos));
	}

	/**
	 * Sends the range as "start:end"; delete(2, 5) writes "delete 2:5".
	 */
	public boolean delete(int start, int end) {
		return runCommand("delete " + String.valueOf(start) + ":" + String.valueOf(end));
	}

	public boolean deleteId(int id) {
		return runCommand("deleteid " + String.valueOf(id));
	}
	
	/**
	 * Returns one Song from a reply of name/value pairs ended by a SUCCESS line. A "file" pair
	 * starts a new Song, pairs before the first "file" are dropped, and if the reply lists several
	 * songs each "file" pair replaces the previous one, so only the last song is returned. No
	 * session, a failed write, an empty reply or an early ERROR gives null.
	 */
	public Song runSongInfo(String cmd) {

		Song song = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				// A null mName here would throw; the code expects every PAIR result to
	        				// carry a name.
	        				if (mParser.mName.compareTo("file") == 0) {
	        					song = new Song();
	        				}
	        				if (song != null) {
	        					song.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        mLock.unlock();
        
        return song;
	}
	
	/**
	 * Collects each song of a multi-line reply; a "file" pair closes the previous Song and starts
	 * the next. For lines file a, Title x, file b, OK: at "file b" the Song for a is added, at OK
	 * the Song for b is added, giving two songs. No session gives null, while a failed write or an
	 * empty reply gives an empty list.
	 */
	public List<Song> runSongListInfo(String cmd) {

		List<Song> list = new ArrayList<Song>();
        Song song = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	    	AppLog.d(TAG, "send " + cmd);
	        
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	            			if (song != null) {
	            				list.add(song);
	            			}
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (mParser.mName.compareTo("file") == 0) {
	        					// if last not null, add it.
	        					if (song != null) {
	        						list.add(song);
	        					}
	        					song = new Song();
	        				}
	        				if (song != null) {
	        					song.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				// On an ERROR or unknown line the Song in progress is not added, but
	        				// songs already added are kept and returned.
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        else {
        	list = null;
        }
        mLock.unlock();
        
        return list;
	}
	
	public List<Song> playlistInfo() {
		return runSongListInfo("playlistinfo");
	}

	public Song playlistInfo(int pos) {
		return runSongInfo("playlistinfo " + String.valueOf(pos));
	}

	public List<Song> playlistInfo(int start, int end) {
		// Queue range in "start:end" form, read through the same list loop as the whole queue.
		return runSongListInfo("playlistinfo " + String.valueOf(start) + ":" + String.valueOf(end));
	}

	/**
	 * Returns the number from the "updating_db" pair of the first reply line, or -1 when there is
	 * no session, the write fails, the read fails or the first line is not a pair. For
	 * "updating_db: 7" followed by "OK" it returns 7 and also reads the OK line.
	 */
	public int runUpdate(String cmd) {

		int ret = -1;

		mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	    	AppLog.d(TAG, "send " + cmd);
	    	
	    	if (!mOut.checkError()) { // no error on PrintStream
	            try {
					String str = mIn.readLine();
					AppLog.d(TAG, "received " + str);
					mParser = Parser.parserFeed(str);
					if (mParser != null && mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
						ret = mParser.getIntValue("updating_db");
						// The closing line is read only for a positive value; for zero or less it
						// stays buffered until the next clearInBuffer drains it.
						if (ret > 0) {
							// read the line that ends the response
		                	str = mIn.readLine();
		                	mParser = Parser.parserFeed(str);
						}
					}
				} catch (IOException e) {
				}
	    	}
		}
        mLock.unlock();
		
		return ret;
	}
	public int update() {
		return runUpdate("update");
	}
	
	public int update(String uri) {
		return runUpdate("update \"" + escapeArg(uri) + "\"");
	}

	public int rescan() {
		return runUpdate("rescan");
	}
	
	public int rescan(String uri) {
		return runUpdate("rescan \"" + escapeArg(uri) + "\"");
	}
	
	/**
	 * Gets a single reply line for the whole batch add, so it fits runCommand.
	 */
	public boolean searchAllAdd() {
		return runCommand("searchadd file .");
	}
	
	/**
	 * Same filter as searchAllAdd, but the matching songs come back as a list instead of being
	 * queued.
	 */
	public List<Song> searchfile() {
		return runSongListInfo("search file .");
	}

	public boolean clearError() {
		return runCommand("clearerror");
	}
	
	public Song currentSong() {
		return runSongInfo("currentsong");
	}
	
	/**
	 * Sends the enum's toString text as the argument, so renaming a constant changes what goes on
	 * the wire.
	 */
	public boolean SetSource(Source.SOURCE source) {
		return runCommand("dmssource " + source.toString());
	}
	
	/**
	 * String form returns the Parser so a caller can read the error code and message when the
	 * server rejects the value.
	 */
	public Parser SetSource(String source) {
		return runCommandError("dmssource " + source);
	}
	
	public Source source() {
		return runSource("dmssource");
	}
	
	/**
	 * The enum value is turned into text by string concatenation, that is by its toString.
	 */
	public boolean setVolumePolicy(VolumePolicy.VOLUME_POLICY volumePolicy) {
		return runCommand("dmsvolumepolicy " + volumePolicy);
	}
	
	public VolumePolicy volumePolicy() {
		return runVolumePolicy("dmsvolumepolicy");
	}
	
	/**
	 * Reads the reply into one VolumePolicy created on the first pair. When parse returns false
	 * the loop stops and the partly filled object is returned, with the unread lines left for the
	 * next clearInBuffer; no pairs at all, or no session, gives null.
	 */
	public VolumePolicy runVolumePolicy(String cmd) {
		VolumePolicy volumePolicy = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (volumePolicy == null) {
	        					volumePolicy = new VolumePolicy();
	        				}
	        				if (volumePolicy != null) {
	        					if (!volumePolicy.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runVolumePolicy error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return volumePolicy;
	}
	
	public boolean setUserTips(boolean isOn) {
		return runCommand("dmsusertips " + (isOn ? "1" : "0"));
	}
	
	public UserTips userTips() {
		return runUserTips("dmsusertips");
	}
	
	/**
	 * Same read loop as runVolumePolicy, filling one UserTips object; a false parse result ends
	 * reading early and returns what was read so far.
	 */
	public UserTips runUserTips(String cmd) {
		UserTips userTips = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (userTips == null) {
	        					userTips = new UserTips();
	        				}
	        				if (userTips != null) {
	        					if (!userTips.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runVolumePolicy error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return userTips;
	}
	
	public boolean setIr(Ir.IR ir) {
		return runCommand("dmsir " + ir);
	}

	public Ir ir() {
		return runIr("dmsir");
	}
	
	/**
	 * Same read loop as runVolumePolicy, filling one Ir object created on the first pair; null
	 * when the reply holds no pairs or there is no session.
	 */
	public Ir runIr(String cmd) {
		Ir ir = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (ir == null) {
	        					ir = new Ir();
	        				}
	        				if (ir != null) {
	        					if (!ir.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runVolumePolicy error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return ir;
	}

	public boolean setStartup(Startup.STARTUP startup) {
		return runCommand("dmsstartup " + startup);
	}
	
	public Startup startup() {
		return runStartup("dmsstartup");
	}
	
	/**
	 * Same read loop as runVolumePolicy, filling one Startup object; a false parse stops reading
	 * and returns the partial object.
	 */
	public Startup runStartup(String cmd) {
		Startup startup = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (startup == null) {
	        					startup = new Startup();
	        				}
	        				if (startup != null) {
	        					if (!startup.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runStartup error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return startup;
	}
	
	/**
	 * The path is quoted and escaped, and the reply is read by runReadCovers because it carries
	 * binary data after its text lines.
	 */
	public CoverList readCovers(String uri) {
		return runReadCovers("readcovers \"" + escapeArg(uri) + "\"");
	}

	/**
	 * Makes a value safe inside a double-quoted argument: backslash and quote get a leading
	 * backslash, and CR or LF become a space so the value cannot end the command line early. For
	 * a"b\c it returns a\"b\\c. String.valueOf turns a null argument into the text "null".
	 */
	private static String escapeArg(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"') {
				sb.append('\\').append(c);
			} else if (c == '\r' || c == '\n') {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Reads text lines straight from the socket's input stream instead of mIn, because the
	 * BufferedReader would read ahead and swallow binary cover bytes that CoverList.parse must
	 * read from that same stream. Each pair goes to CoverList.parse with the raw stream, and the
	 * loop ends on SUCCESS, on a false parse, on an ERROR or unknown line, at end of stream or on
	 * an IOException.
	 */
	public CoverList runReadCovers(String cmd) {
		CoverList coverList = null;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		// read one line byte by byte, so binary cover data after it stays in the stream
            		InputStream reader = mSocket.getInputStream();
            		byte[] readByteTemp = new byte[1];
            		int ret;
            		int readedLength = 0;
            		// Line buffer starts at 80 bytes and doubles when full, so the 81st byte grows
            		// it to 160 and the 161st to 320.
            		int readBufferLen = 80;
            		byte[] readBuffer = new byte[readBufferLen];
            		while ((ret = reader.read(readByteTemp)) != -1 && ret != 0) 
            		{
            			// Bytes from 0x80 up cast to chars far above CR and LF, so multibyte UTF-8
            			// sequences never end a line; the bytes are decoded only once the whole
            			// line is collected.
            			if ((char)readByteTemp[0] == '\r' || (char)readByteTemp[0] == '\n') {
            				break;
            			}
            			if (readedLength >= readBufferLen) {
            				byte[] tmpReadBuffer = new byte[readBufferLen * 2];
            				
            				System.arraycopy(readBuffer, 0, tmpReadBuffer, 0, readBufferLen);
	            			readBuffer = tmpReadBuffer;
	            			readBufferLen = readBufferLen * 2;
            			}
            			readBuffer[readedLength++] = readByteTemp[0];
					}
            		
            		// End of stream stops the whole reply, and a partly read line is dropped
            		// rather than parsed.
            		if (ret == -1 || ret == 0) {
            			break;
            		}
            		else if (readedLength == 0) {
            			// An empty line, such as the LF after a CR, is skipped and the next line
            			// is read.
            			continue;
            		}

            		String str = new String(readBuffer, 0, readedLength, "utf-8");
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (coverList == null) {
	        					coverList = new CoverList();
	        				}
	        				if (coverList != null) {
	        					// parse receives the raw stream so it can read any binary payload
	        					// that follows this pair before the next text line is read.
	        					if (!coverList.parse(mParser.mName, mParser.mValue, mSocket.getInputStream())) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runReadCovers error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return coverList;
	}

	public Version version() {
		return runVersion("dmsversion");
	}
	
	/**
	 * Same read loop as runVolumePolicy, filling one Version object created on the first pair; a
	 * false parse result stops reading.
	 */
	public Version runVersion(String cmd) {
		Version version = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	        AppLog.d(TAG, "send:" + cmd);
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (version == null) {
	        					version = new Version();
	        				}
	        				if (version != null) {
	        					if (!version.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				AppLog.d(TAG, String.format("runStartup error"));
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return version;
	}
	
	/**
	 * The string is sent unquoted after the command word, so it must be one token with no spaces
	 * or newline.
	 */
	public boolean SetSRC(String src) {
		return runCommand("dmssrc " + src);
	}
	
	public Src.SRC src() {
		return runSRC("dmssrc");
	}

	/**
	 * Sends the integer as given; the value is not checked here.
	 */
	public boolean mute(int mute) {
		return runCommand("amsmute " + mute);
	}
	
	/**
	 * Same read loop as runVolumePolicy, filling one Source object; no pairs or no session gives
	 * null.
	 */
	public Source runSource(String cmd) {
		Source source = null;
		String str;

		mLock.lock();
		if (mOut != null && mIn != null) {
			clearInBuffer();

			mOut.print(cmd + "\n");
			AppLog.d(TAG, "send:" + cmd);

			boolean loop = true;
			if (mOut.checkError()) { // if error on PrintStream
				loop = false;
			}

			while (loop) {
				try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);

					if (mParser != null) {
						if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
							break; // loop
						}
						else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
							if (source == null) {
								source = new Source();
							}
							if (source != null) {
								if (!source.parse(mParser.mName, mParser.mValue)) {
									break;
								}
							}
						}
						else {
							break;
						}
					}
					else {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}
		}
		mLock.unlock();

		return source;
	}

	/**
	 * Reads just one line and maps its value through Src.SRC.tocmd, ignoring the pair's name. Any
	 * closing line stays buffered for the next clearInBuffer, and a first line that is not a pair
	 * gives null.
	 */
	public Src.SRC runSRC(String cmd) {
		Src.SRC src = null;
		String str;

		mLock.lock();
		if (mOut != null && mIn != null) {
			clearInBuffer();

			mOut.print(cmd + "\n");
			AppLog.d(TAG, "send:" + cmd);

			boolean loop = true;
			if (mOut.checkError()) { // if error on PrintStream
				loop = false;
			}

			if (loop) {
				try {
					str = mIn.readLine();
					AppLog.d(TAG, "read:" + str);
					mParser = Parser.parserFeed(str);

					if (mParser != null && mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
						src = Src.SRC.tocmd(mParser.mValue);
					}
				} catch (IOException e) {
				}
			}
		}
		mLock.unlock();

		return src;
	}

	/**
	 * Builds one Status from the "status" reply; reading stops at SUCCESS, at a false parse
	 * result, on an ERROR or unknown line or on a read failure, and null comes back when no pair
	 * was read.
	 */
	public Status status() {
		Status status = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("status\n");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str= null;
            		if (mIn != null) {
            			str = mIn.readLine();
            		}
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (status == null) {
	        					status = new Status();
	        				}
	        				if (status != null) {
	        					if (!status.parse(mParser.mName, mParser.mValue)) {
	        						break;
	        					}
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return status;
	}

	/**
	 * Unlike status, the parse result is ignored, so every pair up to the terminator is fed to the
	 * Stats object.
	 */
	public Stats stats() {
		Stats stats = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("stats\n");
	        AppLog.d(TAG, "send:stats");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
            		AppLog.d(TAG, "received: " + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (stats == null) {
	        					stats = new Stats();
	        				}
	        				if (stats != null) {
	        					stats.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
		mLock.unlock();

		return stats;
	}
	
	/**
	 * Every pair is fed to one Listlocals object and the parse result is ignored; no session or no
	 * pairs gives null.
	 */
	public Listlocals listlocals() {
		Listlocals listlocal = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("listlocals\n");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (listlocal == null) {
	        					listlocal = new Listlocals();
	        				}
	        				if (listlocal != null) {
	        					listlocal.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					break;
				}
	        }
		}
	    mLock.unlock();
	    
		return listlocal;
	}
	
	public List<Neighbor> listneighbors() {
		return runListNeighbors();
	}
	
	/**
	 * A "neighbor" pair closes the previous Neighbor and starts the next, the same pattern as
	 * runSongListInfo, and the last entry is added on the SUCCESS line. Pairs before the first
	 * "neighbor" are dropped, and no session gives null rather than an empty list.
	 */
	public List<Neighbor> runListNeighbors() {

		List<Neighbor> list = new ArrayList<Neighbor>();
        Neighbor neighbor = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("listneighbors\n");
	    	AppLog.d(TAG, "send listneighbors");
	        
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	            			if (neighbor != null) {
	            				list.add(neighbor);
	            			}
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (mParser.mName.compareTo("neighbor") == 0) {
	        					// if last not null, add it.
	        					if (neighbor != null) {
	        						list.add(neighbor);
	        					}
	        					neighbor = new Neighbor();
	        				}
	        				if (neighbor != null) {
	        					neighbor.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        else {
        	list = null;
        }
	    mLock.unlock();
		
		return list;
	}
	
	public List<String> listartist() {
		return runMediaLiblist("list artist");
	}

	public List<String> listalbum() {
		return runMediaLiblist("list album");
	}
	
	/**
	 * Each filter value is quoted and escaped, for example list album artist "X".
	 */
	public List<String> listalbumofartist(String artist) {
		return runMediaLiblist("list album artist \"" + escapeArg(artist) + "\"");
	}

	public List<String> listalbumofcomposer(String composer) {
		return runMediaLiblist("list album composer \"" + escapeArg(composer) + "\"");
	}
	
	public List<String> listgenre() {
		return runMediaLiblist("list genre");
	}
	
	public List<String> listcomposer() {
		return runMediaLiblist("list composer");
	}
	
	public List<String> listartistofgenre(String genre) {
		return runMediaLiblist("list artist genre \"" + escapeArg(genre) + "\"");
	}

	public List<Song> listtrackofalbumartist(ArtistAlbum artistalbum) {
		// Both fields of the ArtistAlbum go through escapeArg, so a null field is sent as the text
		// "null".
		return runSongListInfo("find album \"" + escapeArg(artistalbum.album) + "\" artist \"" + escapeArg(artistalbum.artist) + "\"");
	}

	   
	public List<Song> listtrackofalbumcomposer(ComposerAlbum composeralbum) {
		return runSongListInfo("find album \"" + escapeArg(composeralbum.album) + "\" composer \"" + escapeArg(composeralbum.composer) + "\"");
	}

	public List<Song> listtrackofalbum(String album) {
		return runSongListInfo("find album \"" + escapeArg(album) + "\"");
	}

	/**
	 * Keeps only the value of each pair and drops the names, so "Artist: A", "Artist: B", "OK"
	 * gives [A, B]. An empty reply or failed write gives an empty list, no session gives null, and
	 * an ERROR ends the list with what was read.
	 */
	public List<String> runMediaLiblist(String cmd) {

		List<String> list = new ArrayList<String>();
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	    	AppLog.d(TAG, "send " + cmd);
	        
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        					list.add(mParser.mValue);
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        else {
        	list = null;
        }
	    mLock.unlock();
		
		return list;
	}

	public DirectoryList lsinfo() {
		// Sends lsinfo with no path argument.
		return runDirectoryListInfo("lsinfo");
	}
	public DirectoryList lsinfo(String dir) {
		return runDirectoryListInfo("lsinfo \"" + escapeArg(dir) + "\"");
	}
	
	/**
	 * Every pair goes to the DirectoryList, and add() is called once, only when the SUCCESS line
	 * arrives, so an ERROR, a null parse or a read failure returns the list without that final
	 * add. No session gives null.
	 */
	public DirectoryList runDirectoryListInfo(String cmd) {

		DirectoryList list = new DirectoryList();
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	    	AppLog.d(TAG, "send " + cmd);
	        
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				list.add();
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				list.parse(mParser.mName, mParser.mValue);
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        else {
        	list = null;
        }
        mLock.unlock();
        
        return list;
	}
	
	/**
	 * The add wrappers below all go through runAddCommand, so clear set to 1 empties the queue in
	 * the same batch before the matches are added.
	 */
	public boolean addartist(String artist, int clear) {
		return runAddCommand("findadd artist \"" + escapeArg(artist) +"\"", clear);
	}
	
	public boolean addalbum(String album, int clear) {
		return runAddCommand("findadd album \"" + escapeArg(album) +"\"", clear);
	}
	public boolean addartistalbum(ArtistAlbum artistalbum, int clear) {
		return runAddCommand("findadd artist \"" + escapeArg(artistalbum.artist) + "\" album \"" + escapeArg(artistalbum.album) +"\"", clear);
	}
	public boolean addgenre(String genre, int clear) {
		return runAddCommand("findadd genre \"" + escapeArg(genre) +"\"", clear);
		
	}
	public boolean addcomposer(String composer, int clear) {
		return runAddCommand("findadd composer \"" + escapeArg(composer) +"\"", clear);
	}
	public boolean addcomposeralbum(ComposerAlbum composeralbum, int clear) {
		return runAddCommand("findadd composer \"" + escapeArg(composeralbum.composer) + "\" album \"" + escapeArg(composeralbum.album) +"\"", clear);
	}

	/**
	 * Uses the plain add command with a quoted path inside the same command list.
	 */
	public boolean addfolder(String folder, int clear) {
		return runAddCommand("add \"" + escapeArg(folder) +"\"", clear);		
	}
	
	public boolean saveasplaylist(String playlistname) {
		return runCommand("save \"" + escapeArg(playlistname) + "\"");		
	}
	public boolean savetoplaylist(String playlistname) {
		// The command list is embedded in one string and runCommand appends the final newline; the
		// server answers the whole batch with one line, which is all runCommand reads.
		return runCommand("command_list_begin\nrm \"" + escapeArg(playlistname) + "\"\nsave \"" + escapeArg(playlistname)+ "\"\ncommand_list_end");		
	}
	
	/**
	 * A "playlist" pair closes the previous Playlist and starts the next, and the last one is
	 * added on the SUCCESS line; no session gives null and an empty reply gives an empty list.
	 */
	public List<Playlist> runListPlaylists() {

		List<Playlist> list = new ArrayList<Playlist>();
        Playlist playlist = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
        	mOut.print("listplaylists\n");
	    	AppLog.d(TAG, "send listplaylists");
	        
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
	    			AppLog.d(TAG, "recevice: " + str);
					mParser = Parser.parserFeed(str);
					
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	            			if (playlist != null) {
	            				list.add(playlist);
	            			}
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (mParser.mName.compareTo("playlist") == 0) {
	        					// if last not null, add it.
	        					if (playlist != null) {
	        						list.add(playlist);
	        					}
	        					playlist = new Playlist();
	        				}
	        				if (playlist != null) {
	        					playlist.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        else {
        	list = null;
        }
	    mLock.unlock();
		
		return list;
	}

	public List<Playlist> listplaylists() {
		return runListPlaylists();
	}
	
	public List<Song> listplaylistinfo(String playlist) {
		return runSongListInfo("listplaylistinfo \"" + escapeArg(playlist) + "\"");
	}
	
	public boolean rmplaylist(String playlist) {
		return runCommand("rm \"" + escapeArg(playlist) + "\"");		
	}
	
	public boolean renameplaylist(RenamePlaylist name) {
		// Both names are quoted separately, old name first, then the new name.
		return runCommand("rename \"" + escapeArg(name.OldPlaylistName) + "\" \"" + escapeArg(name.NewPlaylistName) + "\"");		
	}

	public boolean playlistdelete(String playlistname,int songpos) {
		// The song position is sent unquoted after the quoted playlist name.
		return runCommand("playlistdelete \"" + escapeArg(playlistname) + "\" " + songpos);		
	}
	
	public boolean load(String playlistname) {
		// clear and load run as one batch, so the queue is emptied and refilled with a single
		// reply line.
		return runCommand("command_list_begin\nclear\nload \"" + escapeArg(playlistname) + "\"\ncommand_list_end");		
	}
	
	public int addid(String file) {
		return runAddID("addid \"" + escapeArg(file) +"\"");
	}
	
	/**
	 * Scans the reply for the "Id" pair and returns its integer, skipping other pairs. It stops
	 * right after that pair without reading the closing line, which the next clearInBuffer drains.
	 * A non-numeric value, no Id pair or no session gives -1, so "Id: 42" returns 42.
	 */
	public int runAddID(String cmd) {

		int id = -1;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print(cmd + "\n");
	    	AppLog.d(TAG, "send:" + cmd);
	    	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
					str = mIn.readLine();
	    			AppLog.d(TAG, "recevice: " + str);
					mParser = Parser.parserFeed(str);
		    	
		        	if (mParser != null) {
		        		if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
		        			break; // end
		        		} else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
		                	if (!mParser.mName.equals("Id")) {
		                    	// Inside the while loop, continue reads the next line instead of
		                    	// ending the search.
		                    	continue; 
		                	}

		                	try {
		                		// A value that is not an integer throws here, id stays -1, and the
		                		// break below still ends the loop.
		                		id = Integer.valueOf(mParser.mValue);
		                	} catch (Exception ex) {
		                		AppLog.d(TAG, "add id err " + mParser.mValue);
		                	}
		                	break;
		        		} else {
		        			break;
		        		}
		        	}
		        	else {
		        		break;
		        	}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
        mLock.unlock();
			
		return id;
	}
	
	/**
	 * Sends the same command as playId(int).
	 */
	public boolean playid(int songid) {
		return runCommand("playid " + songid);
	}

	/**
	 * The mode string is sent unquoted, so it must be a single token.
	 */
	public boolean playmode(String playmode) {
		return runCommand("playmode " + playmode);
	}

	/**
	 * Every pair of the reply is fed to one Volume object, whose parse result is ignored; no pairs
	 * or no session gives null.
	 */
	public Volume volume() {
		Volume vol = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("dmsvolume\n");
	        AppLog.d(TAG, "dmsvolume");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
            		AppLog.d(TAG, "received: " + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (vol == null) {
	        					vol = new Volume();
	        				}
	        				if (vol != null) {
	        					vol.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
	    mLock.unlock();
		
		return vol;
	}
	
	/**
	 * Sends "amsgeteqvalue" and feeds every pair to one Eq object until the terminator; null when
	 * no pair arrives or there is no session.
	 */
	public Eq eq() {
		Eq eq = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("amsgeteqvalue\n");
	        AppLog.d(TAG, "amsgeteqvalue");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
            		AppLog.d(TAG, "received: " + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (eq == null) {
	        					eq = new Eq();
	        				}
	        				if (eq != null) {
	        					eq.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
	    mLock.unlock();
		
		return eq;
	}
	
	/**
	 * The argument string is sent unquoted and unescaped after the command word.
	 */
	public boolean runEq(String eq) {
		return runCommand("amsseteqvalue " + eq);
	}
	
	
	/**
	 * Same loop as eq, filling one EqSwitch from "amsgeteqstatus"; the parse result is ignored.
	 */
	public EqSwitch eqStatus() {
		EqSwitch eqStatus = null;
    	String str;

        mLock.lock();
        if (mOut != null && mIn != null) {
        	clearInBuffer();
        	
	        mOut.print("amsgeteqstatus\n");
	        AppLog.d(TAG, "amsgeteqstatus");
	
	        boolean loop = true;
	        if (mOut.checkError()) { // if error on PrintStream
	        	loop = false;
	        }
	
	        while (loop) {
            	try {
            		str = mIn.readLine();
            		AppLog.d(TAG, "received: " + str);
					mParser = Parser.parserFeed(str);
						
	        		if (mParser != null) {
	        			if (mParser.mResult == ParserResult.MPD_PARSER_SUCCESS) {
	        				break; // loop
	        			}
	        			else if (mParser.mResult == ParserResult.MPD_PARSER_PAIR) {
	        				if (eqStatus == null) {
	        					eqStatus = new EqSwitch();
	        				}
	        				if (eqStatus != null) {
	        					eqStatus.parse(mParser.mName, mParser.mValue);
	        				}
	        			}
	        			else {
	        				break;
	        			}
	        		}
	        		else {
	        			break;
	        		}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	        }
		}
	    mLock.unlock();
		
		return eqStatus;
	}
	
	/**
	 * Sends the status text unquoted and reports success only for a SUCCESS reply line.
	 */
	public boolean runEqStatus(String eqStatus) {
		return runCommand("amsseteqstatus " + eqStatus);
	}
}
