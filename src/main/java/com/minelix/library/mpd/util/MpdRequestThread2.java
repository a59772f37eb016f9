/*
 * Runs one MPD-style request over its own TCP socket on a separate thread. It connects, accepts
 * the server only if the greeting starts with "OK MPD ", writes the command, and feeds each reply
 * line to Parser until a success line, a failure or the end of the stream. Key/value pairs go to
 * the listener's onKeyValue, and a finished reply goes to onReceive and then onFinish. Failures
 * passed to reportFailure reach onError with a code from 1000 to 1010. With repeat set, the
 * command is resent in a loop paced by interval. Another thread can stop it with shutdown, or stop
 * every instance with the static forceQuit.
 */
package com.minelix.library.mpd.util;

import app.callback.MpdResultCallback;
import com.minelix.ams501.util.AppLog;
import app.mpd.MpdLogListener;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MpdRequestThread2 extends Thread {
	/**
	 * Shared by every instance and read once per connection, so it must be set before start for
	 * that request to see it.
	 */
	public static MpdLogListener socketCallback;
	public String host;
	public int port;
	public int connectTimeout;
	public int readTimeout;
	public String command;
	public MpdResultCallback listener;
	public boolean repeat = false;
	public Parser parser;
	public BufferedReader reader;
	public PrintStream writer;
	public Socket socket;
	public boolean verbose = true;
	/**
	 * Cleared by shutdown from another thread; the reply loop checks it after each read and after
	 * each reply.
	 */
	public boolean running = true;
	/**
	 * Minimum period in milliseconds between command sends when repeating; 0 skips the pause
	 * entirely.
	 */
	public int interval = 0;
	/**
	 * Static, so setting it stops every running instance at its next loop check, and makes new
	 * instances fail at once with 1000.
	 */
	public static boolean forceQuit;
	public boolean sleepWhenIdle = true;

	public MpdRequestThread2(String command, String host, int port, int connectTimeout, int readTimeout, MpdResultCallback listener) {
		this.host = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.command = command;
		this.listener = listener;
	}

	public static void setSocketCallback(MpdLogListener callback) {
		socketCallback = callback;
	}

	/**
	 * Returns true only when the greeting starts with "OK MPD "; a null greeting (stream closed)
	 * or any other text is logged and rejected.
	 */
	public boolean checkGreeting(String greeting) {
		boolean player = false;

		if (greeting != null) {
			if (greeting.startsWith("OK MPD ")) {
				greeting.substring(7);
				player = true;
			}
		}
		if (!player) {
			AppLog.error("MpdRequestThread", "not player=" + greeting);
		}
		return player;
	}

	/**
	 * Half-closes input then output before closing, so a read blocked on the other thread ends.
	 * Any exception stops the remaining steps and is only printed. Nulled fields make the cleanup
	 * at the end of run skip them.
	 */
	public void closeStreams() {
		try {
			if (socket!=null){
				socket.shutdownInput();
			}
			if (socket!=null){
				socket.shutdownOutput();
			}
			if (reader!=null) {
				reader.close();
				reader = null;
			}
			if (writer!=null){
				writer.close();
				writer = null;
			}
			if (socket!=null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public final void reportFailure(int code,String msg){
		if (listener != null) {
			listener.onError(code,msg);
		}
	}

	public void setSleepWhenIdle(boolean sleepWhenIdle) {
		this.sleepWhenIdle = sleepWhenIdle;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * The loop sees running cleared after its current read returns or fails, then reports 1009 and
	 * exits.
	 */
	public void shutdown() {
		running = false;
		closeStreams();
	}

	@Override
	public void run() {
		boolean playerServer = false;
		AppLog.info("MpdRequestThread","new MPD  ip="+host+",port="+port);

		if (forceQuit) {
			AppLog.debug("MpdRequestThread", "ForceQuit mpd,cmd =  " + command);
			reportFailure(1000,"ForceQuit");
			return;
		}

		// open the server stream
		try {
			socket = new Socket();
			// connectTimeout is set as the read timeout, so it bounds the wait for the greeting;
			// readTimeout replaces it once the greeting passes.
			socket.setSoTimeout(connectTimeout);
			{
				// Copied to a local so a concurrent setSocketCallback(null) between the check and
				// the call cannot cause a null dereference.
				final MpdLogListener callback = socketCallback;
				if (callback != null) {
					callback.onSocketCreated(socket, host);
				}
			}
			socket.connect(new InetSocketAddress(host, port));

			reader = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), "utf-8"));

			// Autoflush is on, so a command containing a newline is flushed as it is printed.
			writer = new PrintStream(socket.getOutputStream(), true, "utf-8");

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

			}
			String greeting = reader.readLine();
			playerServer = checkGreeting(greeting);
			if (!playerServer) {
				reportFailure(1001,"not Player");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			reportFailure(1002,"Error UnknownHostException");
		} catch (Exception e) {
			e.printStackTrace();
			reportFailure(1003,"Error Exception");
		}

		// On a rejected greeting or a connect error, the failure has already been reported and
		// control goes straight to cleanup.
		if (playerServer) {
			try {
				if (socket!=null) {
					socket.setSoTimeout(readTimeout);
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			while (!forceQuit) {
				long beginTime = System.currentTimeMillis();
				if (writer!=null){
					// print adds no line terminator, so command must carry its own.
					writer.print(command);
				}
				if (verbose)
					AppLog.debug("MpdRequestThread", "send " + command);

				boolean sendable = true;
				if (writer!=null) {
					// checkError flushes first, and the error state is sticky, so a failed send
					// ends the loop with 1004.
					sendable = !(writer.checkError());// If the underlying stream threw an IOException, then this method will continue to return true for all future invocations.
				}
				if (!sendable){
					reportFailure(1004,"cannot send");
					break;
				}else {
					boolean bSuccess = true;
					try {
						while (sendable) {
							String line = null;
							if (reader!=null){
								line = reader.readLine();
							}
							if (verbose) {
								AppLog.debug("MpdRequestThread", "receive: " + line);
							}
							// Checked before the null test so that a stream ended by shutdown is
							// reported as 1009 rather than as an end-of-stream error.
							if (!running) {
								break;
							}
							if (line == null) {
								throw new EOFException("stream ended before reply end");
							}
							// Blank lines are skipped without reaching the parser.
							if (line != null && line.compareTo("") != 0) {
								if (forceQuit) {
									break;
								}
								boolean _repeat = repeat;
								Parser p = Parser.parserFeed(line);
								parser = p;
								if (parser == null) {
									bSuccess = false;
									reportFailure(1007,"mParser is null");
									break;
								}
								Parser.ParserResult result = parser.mResult;
								// A success result ends this reply; a pair result keeps reading.
								if (result == Parser.ParserResult.MPD_PARSER_SUCCESS) {
									if (listener != null) {
										listener.onReceive();
									}
									break;
								} else if (result == Parser.ParserResult.MPD_PARSER_PAIR) {
									if (listener != null) {
										// With no listener, bSuccess stays true and pairs are
										// simply dropped.
										bSuccess = listener.onKeyValue(p.mName, p.mValue);
									}
									if (!bSuccess) {
										reportFailure(1005,"parse pair error,name=" + parser.mName+",value="+parser.mValue);
										break;
									}
								} else if (result == Parser.ParserResult.MPD_PARSER_MALFORMED) {
									reportFailure(1010,"malformed");
									bSuccess = false;
									break;
								}else {
									reportFailure(1006,""+parser.mMessage);
									bSuccess = false;
									break;
								}
								// A reply is complete at its final OK line. This pause
								// gives the server time to send the next line.
								if (reader!=null && !(reader.ready()) && sleepWhenIdle) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
								}
							}
							if (reader == null || !bSuccess) {
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						reportFailure(1008,"Error Exception");
						bSuccess = false;
					}
					// onFinish fires only when running is still set and no failure occurred; a
					// failed reply still lets a repeating loop continue.
					if (running) {
						// callback listener
						if (bSuccess) {
							if (listener!=null) {
								listener.onFinish();
							}
						}
					} else {
						AppLog.debug("MpdRequestThread", "Mpd is not Running, return onFailure,cmd = " + command);
						reportFailure(1009,"AppQuit");
						break;
					}
				}
				// Example: interval 500 and a request taking 120 ms gives a 380 ms sleep; a
				// request taking 600 ms sleeps only 10 ms.
				if (interval != 0) {
					long rt = System.currentTimeMillis();
					long sleep = 10;
					if (interval > rt - beginTime) {
						sleep = interval - (rt - beginTime);
					}
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
					}
				}
				// Without repeat, the loop exits after one request.
				if (!repeat || !running) {
					break;
				}
			}
		}
		// close client stream
		try {
			// Closes without the half-close done in closeStreams; fields already nulled by
			// shutdown are skipped.
			if (reader!=null) {
				reader.close();
				reader = null;
			}
			if (writer!=null) {
				writer.close();
				writer = null;
			}
			if (socket!=null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
