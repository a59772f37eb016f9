/*
 * Downloads a URL into a local file on a background thread and reports progress and outcome as
 * Messages to the Handler given at construction. download and downloadWithHeaders each start a
 * DownloadTask. The task opens an HttpURLConnection with the timeouts from getConnectTimeout and
 * getReadTimeout, and adds any headers. For a 200 response with a positive Content-Length, it
 * streams the body to the file in 8192-byte chunks. Each chunk sends a progress message, and the
 * run ends with a message whose what is doneWhat and whose obj is an ERROR value.
 */
package com.quaronia.library.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.minelix.ams501.util.AppLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadBase {
    /**
     * Sent as msg.obj of the final message. A non-200 status is reported as ERROR_webFileIsEmpty,
     * and any write failure as ERROR_outOfSpace.
     */
    public enum ERROR {
        none,
        ERROR_WebFileNotExist,
        ERROR_Other,
        ERROR_webFileIsEmpty,
        ERROR_cannotOpenOutputFIle,
        ERROR_downloadUnfinish,
        ERROR_outOfSpace,
        ERROR_UnknownHost,
        ERROR_lengthError;
    }

    public DownloadBase(Context context, Handler h) {
        handler = h;
    }

    public static boolean isSuccessCode(int code) {
        // Only 200 counts as success: a redirect left unfollowed carries no file.
        return code == HttpURLConnection.HTTP_OK;
    }

    /**
     * Messages are sent from the download thread, and this handler's looper decides which thread
     * handles them.
     */
    public Handler handler;

    public void download(String urlString, String outputString, final int msgProgressWhat, final int msgDoneWhat) {
        DownloadTask task = new DownloadTask(urlString, outputString, msgProgressWhat, msgDoneWhat, null);
        task.start();
    }

    public void downloadWithHeaders(String urlString, String outputPath, final int what, final int msgDoneWhat, HashMap<String, Object> headers) {
        DownloadTask task = new DownloadTask(urlString, outputPath, what, msgDoneWhat, headers);
        task.start();
    }

    /**
     * Each task is its own thread, so several downloads can run at once and post to the same
     * handler.
     */
    public class DownloadTask extends Thread {
        public DownloadTask(String urlString, String output, final int msgProgressWhat, final int msgDoneWhat,
                     HashMap<String, Object> headers) {
            url = urlString;
            filePath = output;
            progressWhat = msgProgressWhat;
            doneWhat = msgDoneWhat;
            this.headers = headers;
        }


        public class Header {
            public String name;
            public String value;

            public Header(String n, String v) {
                name = n;
                value = v;
            }

        }

        /**
         * Each value is turned into text with toString, so an Integer 5 becomes "5". A null value
         * throws, and run reports that as ERROR_Other.
         */
        public ArrayList<Header> toHeaderList(HashMap<String, Object> map) {
            ArrayList<Header> list = new ArrayList<>();
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> me : set) {
                String key = me.getKey();
                Object objectValue = me.getValue();
                String value = objectValue.toString();
                list.add(new Header(key, value));
            }
            return list;
        }

        public String url;
        public String filePath;
        public int progressWhat;
        public int doneWhat;
        public HashMap<String, Object> headers;

        @Override
        public void run() {
            ERROR error = ERROR.none;

            int statusCode;
            int length;
            int readPosition = 0;
            int maxBufferSize = 8192;

            HttpURLConnection conn = null;

            try {
                URL uri = new URL(url);
                conn = (HttpURLConnection) uri.openConnection();
                conn.setConnectTimeout(getConnectTimeout());
                conn.setReadTimeout(getReadTimeout());
                if (headers != null) {
                    ArrayList<Header> hs = toHeaderList(headers);
                    for (Header h : hs) {
                        conn.setRequestProperty(h.name, h.value);
                    }
                }

                // HttpURLConnection throws from getInputStream for error statuses such as 404.
                // Those cases land in the generic catch as ERROR_Other, before the status check
                // below.
                InputStream is = conn.getInputStream();

                statusCode = conn.getResponseCode();
                AppLog.info("DownloadBase", "statusCode=" + statusCode);
                boolean isGood = DownloadBase.isSuccessCode(statusCode);
                if (!isGood) {
                    AppLog.info("DownloadBase", String.format("faild: HTTP status code =%d ", statusCode));
                    error = ERROR.ERROR_webFileIsEmpty;
                } else {
                    length = conn.getContentLength();
                    AppLog.info("DownloadBase", "length=" + length);
                    // getContentLength returns -1 when the length is unknown, for example with
                    // chunked transfer. Such responses become ERROR_lengthError and no file is
                    // created.
                    if (length > 0) {
                        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                        AppLog.info("DownloadBase", String.format("fileOutputStream=%b", true));
                        byte[] readBuffer;
                        int countSize = 0;
                        readBuffer = new byte[maxBufferSize];
                        try {
                        while ((readPosition = is.read(readBuffer)) != -1) {

                            try {
                                fileOutputStream.write(readBuffer, 0, readPosition);
                                countSize = countSize + readPosition;
                            } catch (Exception e) {
                                error = ERROR.ERROR_outOfSpace;
                                break;
                            }

                            // Progress values are cumulative. After three full chunks, arg1 is
                            // 24576 and arg2 is the Content-Length.
                            Message msg = new Message();
                            msg.what = progressWhat;
                            msg.arg1 = countSize;
                            msg.arg2 = length;
                            handler.sendMessage(msg);
                        }
                        fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }

                        // Only short downloads are flagged. With a length of 100000, a stream that
                        // ends at 98304 bytes gives ERROR_downloadUnfinish.
                        if (error == ERROR.none) {
                            if (countSize < length) {
                                error = ERROR.ERROR_downloadUnfinish;
                            }
                        }
                    } else {
                        AppLog.info("DownloadBase", String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                    }
                }
            } catch (UnknownHostException e) {
                error = ERROR.ERROR_UnknownHost;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                error = ERROR.ERROR_Other;
            } finally {
                // The connection is disconnected on every path, including failures.
                if (conn != null) {
                    conn.disconnect();
                }
            }


            Message msg = new Message();
            msg.what = doneWhat;
            msg.obj = error;
            handler.sendMessage(msg);
        }
    }


    //timeout

    public int getConnectTimeout() {
        return 5000;
    }

    public int getReadTimeout() {
        return 10000;
    }


}
