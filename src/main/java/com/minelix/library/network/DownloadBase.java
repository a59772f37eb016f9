/*
 * Downloads a URL to a local file on a background thread and reports through a caller-supplied
 * Handler. Each startDownload call starts a new DownloadThread. The thread opens an
 * HttpURLConnection with the getConnectTimeout and getReadTimeout values, applies optional
 * headers, and streams the body to filePath in 8 KB chunks, posting a progress message after each
 * chunk. It then posts a final message whose what is the done code and whose obj is an ERROR
 * value.
 */
package com.minelix.library.network;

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
import java.util.Iterator;
import java.util.Map;

public class DownloadBase {
    protected Context context;
    protected Handler handler;
    /**
     * Timeouts are in milliseconds: 10 s for reads and 5 s for connecting. They are protected so
     * subclasses can change them, and run reads them for each connection.
     */
    protected int getReadTimeout() {
        return 10 * 1000;
    }

    protected  int getConnectTimeout(){
        return 5 * 1000;
    }
    /**
     * Only 200, 307 and 302 count as success; any other code that reaches this check ends the
     * download with ERROR_webFileIsEmpty.
     */
    public static boolean isSuccessStatus(int code) {
        return code == HttpURLConnection.HTTP_OK || code == 307 || code == HttpURLConnection.HTTP_MOVED_TEMP;
    }

    public DownloadBase(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Returns at once. Results arrive later on the handler's looper as messages with the given
     * what codes.
     */
    public void startDownload(String url, String filePath, int progressMessage, int okMessage) {
        new DownloadThread(url, filePath, progressMessage, okMessage, null).start();
    }

    public void startDownload(String url, String filePath, int progressMessage, int okMessage, HashMap<String, Object> headers){
        new DownloadThread(url, filePath, progressMessage, okMessage, headers).start();
    }
    /**
     * Inner class, so it uses the outer instance's handler and timeout methods.
     */
    public class DownloadThread extends Thread {

        String url = null;
        String filePath = null;
        HashMap<String,Object> headers = null;
        int progressWhat = 0;
        int doneWhat = 0;
        public DownloadThread(String url, String filePath, int progressMessage, int okMessage, HashMap<String, Object> headers) {
            super();
            this.url = url;
            this.filePath = filePath;
            this.progressWhat = progressMessage;
            this.doneWhat = okMessage;
            this.headers = headers;

        }

        /**
         * Turns each entry into a name/value pair using the value's toString. A null value throws
         * NullPointerException, which run catches as ERROR_Other.
         */
        protected ArrayList<Header> toHeaderList(HashMap<String,Object> headers){
            ArrayList<Header> headerArrayList = new ArrayList<Header>();
            Iterator iter = headers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String)entry.getKey();
                Object val = entry.getValue();
                headerArrayList.add(new Header(key, val.toString()));
            }
            return headerArrayList;
        }
        @Override
        public void run() {
            ERROR error = ERROR.none;
            // The labeled block lets the status and length checks jump straight to the final done
            // message with break request, skipping the file writing; finally still disconnects.
            request:
            {
                HttpURLConnection urlConnection =null;
                try {
                    URL url1 = new URL(url);
                    urlConnection = (HttpURLConnection) url1.openConnection();
                    int connectTimeout = getConnectTimeout();
                    urlConnection.setConnectTimeout(connectTimeout);
                    int readTimeout = getReadTimeout();
                    urlConnection.setReadTimeout(readTimeout);

                    if (headers != null){
                        ArrayList<Header> headerList = toHeaderList(headers);
                        for(Header header : headerList){
                            urlConnection.setRequestProperty(header.name, header.value);
                        }
                    }
                    // getInputStream throws for status codes 400 and above, so those cases land in
                    // the generic catch as ERROR_Other instead of reaching the status check.
                    InputStream in = urlConnection.getInputStream();
                    int statusCode = urlConnection.getResponseCode();
                    AppLog.info("DownloadBase","statusCode=" + statusCode);
                    if (!isSuccessStatus(statusCode)){
                        AppLog.info("DownloadBase",String.format("faild: HTTP status code =%d ",statusCode));
                        error = ERROR.ERROR_webFileIsEmpty;
                        break request;
                    }
                    // getContentLength gives -1 when the server sends no length, for example with
                    // chunked transfer, so such responses fail as ERROR_lengthError.
                    int length = urlConnection.getContentLength();
                    AppLog.info("DownloadBase","length="+length);
                    if (length <= 0) {
                        AppLog.info("DownloadBase",String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                        break request;
                    }

                    // Creates the file or truncates an existing one; an open failure falls to the
                    // outer catch as ERROR_Other.
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    AppLog.info("DownloadBase",String.format("fileOutputStream=%b", fileOutputStream != null));
                    byte[] buffer = new byte[1024 * 8];
                    int total = 0;
                    int len = 0;
                    while (true) {
                        try {
                            // A read failure closes the file and rethrows, so the outer catch
                            // records ERROR_Other. The bytes already written stay in the file.
                            len = in.read(buffer);
                        } catch (Exception e) {
                            fileOutputStream.close();
                            throw e;
                        }
                        if (len == -1) {
                            break;
                        }
                        try {
                            fileOutputStream.write(buffer, 0, len);
                            total += len;
                        } catch (Exception e) {
                            // Any write failure is reported as out of space and stops the loop;
                            // the stream is still flushed and closed below.
                            error = ERROR.ERROR_outOfSpace;
                            break;
                        }
                        // arg1 holds the bytes written so far and arg2 the declared length. For
                        // example, two full 8192-byte reads of a 50000-byte file report 16384 and
                        // 50000.
                        Message msg = new Message();
                        msg.what = progressWhat;
                        msg.arg1 = total;
                        msg.arg2 = length;
                        handler.sendMessage(msg);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // A stream that ends early with no other error, such as 30000 of 50000 bytes,
                    // becomes ERROR_downloadUnfinish. A total above length is not flagged.
                    if ((ERROR.none == error) && (total < length)) {
                        error = ERROR.ERROR_downloadUnfinish;
                    }
                } catch (UnknownHostException e0){
                    e0.printStackTrace();
                    error = ERROR.ERROR_UnknownHost;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = ERROR.ERROR_Other;
                }finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }


            // Reached after early breaks and caught exceptions as well as success; obj carries the
            // ERROR, which is none when the download completed.
            Message msg1 = new Message();
            msg1.what = doneWhat;
            msg1.obj = error;
            handler.sendMessage(msg1);
        }

        class Header{
            public Header(String nameHeader, String valueHeader){
                name = nameHeader;
                value = valueHeader;
            }
            public String name;
            public String value;
        }
    }

    public enum ERROR {
        none,
        ERROR_WebFileNotExist,
        ERROR_Other,
        ERROR_webFileIsEmpty,
        ERROR_cannotOpenOutputFIle,
        ERROR_downloadUnfinish,
        ERROR_outOfSpace,
        ERROR_UnknownHost,
        ERROR_lengthError
    }
}
