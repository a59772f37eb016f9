/*
 * Runs one request against a player on its own thread: it connects, checks the greeting, sends
 * command, then reads reply lines until OK or a failure. Each line goes through Parser.parserFeed;
 * pairs go to listener.onKeyValueStream, OK triggers onReceive, a clean round ends with onFinish,
 * and each failure path reports a numeric code through notifyError. With repeat set, the command
 * is resent on the same socket after each round, paced by intervalMs, until tryStop or the static
 * forceQuit shared by all instances ends it.
 */
package com.minelix.library.mpd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import com.minelix.ams501.util.AppLog;
import app.callback.MpdCoverCallback;
import app.mpd.MpdLogListener;

public class MpdRequestThread extends Thread {
	public String command;
	public String host;
	public int port;
	public int connectTimeout;
	public int readTimeout;
	public PrintStream writer;

	public boolean stopOnEof = false;
	public boolean verbose = true;
	public boolean running = true;
	public Parser parser;
	public MpdCoverCallback listener;
	public int intervalMs = 0;
	public Socket socket;
	public static MpdLogListener hook;
	public static boolean forceQuit = false;

	public static void setHook(MpdLogListener h) {
		hook = h;
	}

	/**
	 * Repeat sends the command again after each round (stopOnEof), as the idle and status
	 * watchers need.
	 */
	public void setRepeat(boolean repeat) {
		stopOnEof = repeat;
	}

	public void setDebug(boolean debug) {
		verbose = debug;
	}

	/**
	 * Pace of repeated rounds in ms, counted from the start of each round.
	 */
	public void setSleepTime(int sleepTime) {
		intervalMs = sleepTime;
	}

	/**
	 * Clears running, so the round ends with 1009 instead of onFinish, and closes the socket so
	 * that a read blocked on a quiet server (idle has no read timeout) returns at once.
	 */
	public void tryStop() {
		running = false;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public MpdRequestThread(String cmd, String ip, int port, int connectTimeout,
			int readTimeout, MpdCoverCallback listener) {
		this.host = ip;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.command = cmd;
		this.listener = listener;
	}

	/**
	 * Accepts only a line starting with "OK MPD "; a null line, meaning the stream ended, fails as
	 * well.
	 */
	public boolean checkGreeting(String line) {
		boolean ok = false;

		if (line != null && line.startsWith("OK MPD ")) {
			line.substring(7);
			ok = true;
		}
		if (!ok)
			AppLog.warn(TAG, "not player="+line);

		return ok;
	}
	private static final String TAG = "MpdRequestThread2";


	/**
	 * Reads one byte at a time until '\r' or '\n', doubling the buffer from 80 bytes, so the 81st
	 * byte grows it to 160. Returns null if the stream ends first, even after partial data, the
	 * literal "" for an empty line, and otherwise the bytes decoded as UTF-8. A CRLF ending yields
	 * the line and then an empty line on the next call.
	 */
	public final String readLine(Socket socket) throws IOException {
        InputStream stream = socket.getInputStream();
		boolean endOfLine = false;
		int i = 0;
		int buflen = 80;
		byte tmp [] = new byte[1];
		byte buf [] = new byte[buflen];
		while(true) {
			int bytesRead = stream.read(tmp);
			if (bytesRead == -1 || bytesRead == 0) {
				endOfLine = false;
				break;
			}

			if ((char) tmp[0] == '\r' || (char) tmp[0] == '\n') {
				endOfLine = true;
				break;
			}

			if (i >= buflen) {
				int newbuflen = buflen * 2;
				byte [] ab = new byte[newbuflen];
				System.arraycopy(buf, 0, ab, 0, buflen);
				buf = ab;
				buflen = newbuflen;
			}

			buf[i] = tmp[0];
			i++;

		}
		if (!endOfLine)
			return null;
		if (i == 0)
			return "";
		return new String(buf, 0, i, "utf-8");
	}

	/**
	 * Codes used in run: 1000 forceQuit before connecting, 1001 bad greeting, 1002 unknown host,
	 * 1003 other connect failure, 1004 write failed, 1005 pair rejected by the listener, 1006 ACK,
	 * 1007 null line outside repeat mode, 1008 exception while reading, 1009 stopped by tryStop,
	 * 1010 malformed line.
	 */
	public final void notifyError(int code, String message){
		if(listener != null){
			listener.onError(code, message);
		}
	}

	@Override
	public void run() {
		boolean suc = false;
		Parser parser;
		AppLog.info(TAG, "new MPD  ip=" + host+",port="+port);
		if(forceQuit){
			AppLog.debug(TAG,"ForceQuit mpd,cmd =  "+command);
			notifyError(1000, "ForceQuit");
			return;
		}
		try {
			socket = new Socket();
			// connectTimeout becomes the read timeout for the greeting; connect itself is called
			// with no timeout argument.
			socket.setSoTimeout(connectTimeout);
			if (hook != null)
				hook.onSocketCreated(socket, host);
			socket.connect(new InetSocketAddress(host, port));
			writer = new PrintStream(socket.getOutputStream(), true, "utf-8");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

			}
			
			suc = checkGreeting(readLine(socket));
			if(!suc){
				notifyError(1001,"not Player");
			}
		} catch (UnknownHostException e) {
			suc = false;
			e.printStackTrace();
			notifyError(1002,"Error UnknownHostException");
		} catch (Exception e) {
			suc = false;
			e.printStackTrace();
			notifyError(1003,"Error Exception");
		}

		if (suc) {
			try {
				if(socket != null && socket!=null) {
					// After the greeting, reads use readTimeout instead.
					socket.setSoTimeout(readTimeout);
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			
			
			while(!forceQuit) {
				long begin = System.currentTimeMillis();
				if(writer!=null) {
					writer.print(command);
				}

				if (verbose) {
					AppLog.debug(TAG, "send " + command);
				}
				boolean _suc = true;
				if(writer!=null) {
					// PrintStream does not throw on write failures, so a failed send shows up only
					// through checkError.
					_suc = !writer.checkError();
				}
				if(!_suc){
					notifyError(1004,"cannot send");
					break;
				}

				if(_suc)
					try {
						while (true) {
							String line = null;
							if(socket!=null) {
								line = readLine(socket);
							}
							if (verbose)
								AppLog.debug(TAG, "receive: " + line);
							// If tryStop closes the socket during a read, readLine throws, and the
							// catch below reports 1008 before the 1009 check.
							if(!running || forceQuit) {
								_suc = false;
								break;
							}
							// readLine returns the interned literal "" for an empty line, so this
							// reference test skips empty lines and the loop reads again.
							if (line != "") {
								// In repeat mode, end of stream ends the round quietly; otherwise
								// the null line reaches parserFeed, which returns null and leads
								// to 1007.
								if (stopOnEof && line == null) {
									_suc = false;
									break;
								}
								parser = Parser.parserFeed(line);
								this.parser = parser;
								if (parser != null) {
									if (parser.mResult == Parser.ParserResult.MPD_PARSER_SUCCESS) {
										if(listener!=null)
											listener.onReceive();
										break;
									} else if (parser.mResult == Parser.ParserResult.MPD_PARSER_PAIR) {
										// The listener also gets the raw input stream, so it can
										// read bytes that follow the pair before the next
										// readLine; with no listener the pair is dropped and
										// reading continues.
										if(listener!=null)
											_suc = listener.onKeyValueStream(parser.mName, parser.mValue, socket.getInputStream());				
										if (!_suc) {
											notifyError(1005, "parse pair error,name="+this.parser.mName +",value="+this.parser.mValue);
											break;
										}
										continue;
									} else {
										if (parser.mResult == Parser.ParserResult.MPD_PARSER_MALFORMED) {
											notifyError(1010, "malformed");
										} else {
											notifyError(1006, ""
													+ this.parser.mMessage);
										}
									}
								} else {
									notifyError(1007, "mParser is null");
								}
								_suc = false;
								break;
							}
						}
					} catch (Exception e) {
						_suc = false;
						e.printStackTrace();
						notifyError(1008, "Error Exception");
					}

				if (!running) {
					AppLog.debug(TAG, "Mpd is not Running, return onFailure,cmd = " + command);
					notifyError(1009, "AppQuit");
					break;
				}
				if (_suc) {
					if(listener!=null)
						listener.onFinish();
				}
				// Sleeps for the rest of the interval measured from begin: with 1000 ms and a 300
				// ms round it sleeps 700 ms, and for at least 10 ms if the round ran longer.
				if (intervalMs != 0) {
					long now = System.currentTimeMillis();
					long diff = now - begin;
					long sleepTime = 10;
					if (intervalMs > diff) {
						sleepTime = intervalMs - diff;
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}
				// Without repeat, the thread makes only one round.
				if (!stopOnEof || !running)
					break;
			}

		}
		try {// 正常断开连接
			// The fields are nulled after closing, so a later tryStop finds no socket to close.
			if(writer!=null) {
				writer.close();
				writer = null;
			}
			if (socket!= null) {
				socket.close();
				socket = null;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
