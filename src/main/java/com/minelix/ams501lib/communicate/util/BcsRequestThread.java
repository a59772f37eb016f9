/*
 * Runs one request/response exchange, or a repeated series of them, over a TCP connection on its
 * own thread. run connects, writes the request text, then reads response lines while more data is
 * ready, parsing each with CallbackParser, whose checkPair delegates to the ResultListener.
 * Failures reach the listener's onFailure with a numeric code, and onFinish follows each round
 * that ends without error. The static quit flag stops every instance, while cancel stops one
 * instance by clearing running and closing its socket from another thread.
 */
package com.minelix.ams501lib.communicate.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import app.async.ResultListener;

import app.mpd.MpdLogListener;

import com.minelix.ams501.util.AppLog;

public class BcsRequestThread extends Thread {
    /**
     * Shared by every instance; it sees each new socket after its timeout is set and before
     * connect.
     */
    public static MpdLogListener socketHook = null;

    public static void setSocketHook(MpdLogListener socketHook) {
        BcsRequestThread.socketHook = socketHook;
    }


    /**
     * Shutting down input makes a readLine blocked in run return end of stream, which run then
     * leaves without reporting once running is false; fields are nulled so run's null checks see
     * the closed streams, and exceptions are only printed.
     */
    public void close() {
        try {
            if(socket != null && socket.isConnected()) {
                socket.shutdownInput();
            }
            if(socket != null && socket.isConnected()) {
                socket.shutdownOutput();
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String host;
    public int port;
    public int timeout;
    public String request;
    public ResultListener callback;
    public Socket socket;
    public boolean repeat = false;
    public BufferedReader reader;
    public PrintStream writer;
    public boolean logEnabled = true;
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
    public static volatile boolean quit = false;

    /**
     * Does nothing without a callback. Codes used by run: 1002 unknown host, 1003 other connect
     * failure, 1004 write error, 1005 bad format, 1006 rejected pair, 1008 read exception, 1009
     * end of stream.
     */
    public final void notifyError(int err, String str) {
        if(callback != null) {
            callback.onFailure(err, str);
        }
    }

    /**
     * With no callback every pair is accepted.
     */
    public class CallbackParser extends BcsParser {

        public ResultListener callback;

        public CallbackParser(ResultListener callback) {
            this.callback = callback;
        }

        @Override
        public boolean checkPair(String name, String value) {
            if(callback != null) {
                return callback.checkResult(name, value);
            }
            return true;
        }

    }

    public volatile boolean running = true;
    public BcsRequestThread(String request, String host, int port, int timeout, ResultListener callback) {

        super();
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.request = request;
        this.callback = callback;
    }

    public int intervalMillis = 0;

    /**
     * With repeat on and this false, the request is written only in the first round and later
     * rounds only read.
     */
    public boolean waitResponse = true;

    public int sendCount = 0;
    public boolean sleepWhenIdle = true;

    public void setSleepWhenIdle(boolean sleepWhenIdle) {
        this.sleepWhenIdle = sleepWhenIdle;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setWaitResponse(boolean waitResponse) {
        this.waitResponse = waitResponse;
    }

    public void setIntervalMillis(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * running is cleared before the socket closes so the errors that closing provokes in run are
     * not reported.
     */
    public void cancel() {
        running = false;
        close();
    }

    @Override
    public void run() {
        if(quit) {
            return;
        }

        boolean succ = false;
        try {
            socket = new Socket();
            // The same timeout bounds connect and each read; a read that waits longer throws and
            // ends the thread with code 1008.
            socket.setSoTimeout(this.timeout);
            if(socketHook!=null){
                socketHook.onSocketCreated(socket, host);
            }
            socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            writer = new PrintStream(socket.getOutputStream(), true, "utf-8");
            succ = true;
        }catch (UnknownHostException e) {
            e.printStackTrace();
            notifyError(1002, "无法连接");
        }catch (Exception e) {
            e.printStackTrace();
            if (running) {
                notifyError(1003, "无法连接");
            }
        }

        if(succ) {
            while(!quit) {
                long ms = System.currentTimeMillis();
                //send request

                boolean needSend = true;
                if(repeat && !waitResponse) {
                    needSend = sendCount == 0;
                }
                if(needSend && writer != null) {
                    // print adds no line terminator, so the request must carry whatever ends it.
                    writer.print(this.request);
                }

                sendCount++;

                if(logEnabled) {
                    AppLog.log("BcsRequestThread", "send " + this.request);
                }

                // checkError flushes and reports whether any write failed; a writer already nulled
                // by close counts as success, and the running check in the read loop then ends it.
                if(writer != null) {
                    succ = !writer.checkError();
                }else{
                    succ = true;
                }

                if(!succ) {
                    notifyError(1004, "无法发送");
                    break;
                }


                if (succ) {
                    try {
                        while (true) {
                            String line = null;
                            // A local copy, because close on another thread may null the field
                            // between the check and the read.
                            BufferedReader r = reader;
                            if (r != null) {
                                line = r.readLine();
                            }
                            if(logEnabled) {
                                AppLog.log("BcsRequestThread", "recevice: " + line);
                            }
                            // Tested before the null check so an end of stream caused by cancel is
                            // not reported as 1009.
                            if (!running || quit) {
                                break;
                            }
                            if (line == null) {
                                succ = false;
                                notifyError(1009, "无法读取");
                                break;
                            }
                            // A fresh parser per line; a rejected line sets succ false, which ends
                            // the round after the report.
                            BcsParser parser = new CallbackParser(callback);
                            parser.parse(line);
                            if (parser.result != BcsParser.PARSER_RESULT.OK) {
                                succ = false;
                                if (parser.result == BcsParser.PARSER_RESULT.BAD_FORMAT) {
                                    notifyError(1005, parser.error);
                                } else if (parser.result == BcsParser.PARSER_RESULT.BAD_VALUE_PAIR) {
                                    notifyError(1006, parser.error);
                                }
                            }

                            // Waiting 100 ms when nothing is buffered gives the rest of a
                            // multi-line response time to arrive; without it the round may end at
                            // a momentary gap.
                            if (reader != null && !reader.ready() && sleepWhenIdle) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            // The response is taken as complete once no more data is ready.
                            if (reader != null) {
                                if (!reader.ready()) {
                                    break;
                                } else {
                                    if (!succ) {
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        succ = false;
                        e.printStackTrace();
                        if (running && !quit) {
                            notifyError(1008, "网络异常");
                        }
                    }
                }

                // Failure or cancel ends the thread before onFinish, so onFinish marks only rounds
                // without errors.
                if(!running || !succ) {
                    break;
                }
                if(callback != null) {
                    callback.onFinish();
                }
                if(intervalMillis != 0) {
                    long thisMs = System.currentTimeMillis();
                    long deltaMs = thisMs - ms;
                    long minDelayMs = 10;
                    // The pause fills up the interval: with intervalMillis 1000 a 300 ms round
                    // sleeps 700 ms, and a 1200 ms round still sleeps 10 ms.
                    long sleepMs = intervalMillis > deltaMs ? (intervalMillis - deltaMs) : minDelayMs;
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(!repeat || !running) {
                    break;
                }
            }

        }
        // Reached after every exit from the loop and also after a failed connect, releasing the
        // socket and streams.
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
