/*
 * Runs one blocking HTTP request on the caller's thread and returns its outcome as an ERROR value.
 * Subclasses supply the body, connection setup and response handling. doGet and doPost pass
 * execute a RequestCallback that sets the method, and for POST the Content-Length and output, then
 * calls configureConnection. execute applies configure, then writeBody, then checks the status.
 * Depending on processType, it either decodes the whole body with getCharset and hands it to
 * handleResponse, or writes it to filePath and calls onFileDownloaded. url, and for file mode
 * filePath, must be set before a request.
 */
package com.quaronia.library.network;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;

public abstract class HttpUtilBase {
    public enum PROCESS_TYPE {
        none,
        PROCESS_TYPE_STRING,
        PROCESS_TYPE_FILE;
    }

    public enum ERROR {
        none,
        ERROR_UrlNull,
        ERROR_UnknownHost,
        ERROR_WebFileNotExist,
        ERROR_Json,
        ERROR_Other,
        ERROR_lengthError;
    }

    /**
     * HttpURLConnection follows redirects by default, so 302 and 307 only reach this check if
     * configureConnection turns redirect following off.
     */
    public static boolean isSuccessCode(int code) {
        if (code == HttpURLConnection.HTTP_OK) {
            return true;
        }
        if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
            return true;
        }
        if (code == 307) {
            return true;
        }
        return false;
    }

    public String url;
    public String filePath;
    public PROCESS_TYPE processType = PROCESS_TYPE.PROCESS_TYPE_STRING;

    //timeout
    public int getConnectTimeout() {
        return 5000;
    }

    public int getReadTimeout() {
        return 10000;
    }

    //charset

    public String getCharset() {
        return "UTF-8";
    }

    public String getBodyCharset() {
        return "UTF-8";
    }

    //callback
    public void onFileDownloaded(String filePath) {

    }

    //handle response
    public abstract boolean handleResponse(String strResponse);

    public interface RequestCallback {
        void configure(HttpURLConnection conn);

        void writeBody(HttpURLConnection conn);
    }

    public void parseResponse(byte[] responseMessage)
            throws Exception {
        String strResponse = bytesToString(responseMessage);
        if (strResponse == null) {
            AppLog.error("HttpUtilThreadBase", "响应数据为空");
            throw new Exception("ResponseDataIsEmpty");
        }
        handleResponse(strResponse);
    }

    /**
     * Returns null when getCharset names an unsupported encoding. parseResponse turns that into an
     * exception, which execute reports as ERROR_Other.
     */
    public String bytesToString(byte[] messageBytes) {
        String strResponse = null;
        try {
            strResponse = new String(messageBytes, getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AppLog.info("HttpUtilThreadBase", "strResponse=" + strResponse);
        return strResponse;
    }


    public ERROR execute(RequestCallback callback) {
        ERROR error = ERROR.none;
        // A null url returns at once, without opening a connection.
        if (url == null) {
            return ERROR.ERROR_UrlNull;
        }

        HttpURLConnection conn = null;

        try {
            AppLog.info("HttpUtilThreadBase", "send = " + url);
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setConnectTimeout(getConnectTimeout());
            conn.setReadTimeout(getReadTimeout());

            if (callback != null) {
                callback.configure(conn);
            }
            if (callback != null) {
                callback.writeBody(conn);
            }

            // Error statuses throw here and become ERROR_Other, so ERROR_WebFileNotExist covers
            // only non-2xx codes that still open a stream.
            InputStream is = conn.getInputStream();

            int statusCode = conn.getResponseCode();
            AppLog.info("HttpUtilThreadBase", "statusCode=" + statusCode);
            boolean isGood = HttpUtilBase.isSuccessCode(statusCode);
            if (!isGood) {
                AppLog.info("HttpUtilThreadBase", String.format("faild: HTTP status code =%d ", statusCode));
                error = ERROR.ERROR_WebFileNotExist;
            } else {
                if (processType == PROCESS_TYPE.PROCESS_TYPE_STRING) {
                    byte[] response = StreamUtils.readBytes(is);
                    int length = response != null ? response.length : 0;
                    AppLog.info("HttpUtilThreadBase", "length=" + length);
                    // An empty body skips handleResponse and gives ERROR_lengthError.
                    if (length > 0) {
                        try {
                            parseResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = ERROR.ERROR_Json;
                        }
                    } else {
                        AppLog.info("HttpUtilThreadBase", String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                    }
                } else if (processType == PROCESS_TYPE.PROCESS_TYPE_FILE) {
                    long length = StreamUtils.writeToFile(is, filePath);
                    // Files shorter than 1024 bytes count as failures. An 800-byte body gives
                    // ERROR_lengthError and onFileDownloaded is not called, though the bytes were
                    // already written to filePath.
                    if (length < 1024) {
                        AppLog.info("HttpUtilThreadBase", String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                    } else {
                        onFileDownloaded(filePath);
                    }
                } else {
                    AppLog.info("HttpUtilThreadBase", String.format("process type unknown"));
                    error = ERROR.ERROR_Other;
                }
            }

        } catch (UnknownHostException e) {
            error = ERROR.ERROR_UnknownHost;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            error = ERROR.ERROR_Other;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return error;
    }

    /**
     * Yields an empty array when getBody returns null or the body charset is unsupported.
     */
    public byte[] getRequestBodyBytes() {
        byte[] bytesToSend = new byte[0];
        String strBody = getBody();
        if (strBody != null) {
            try {
                bytesToSend = strBody.getBytes(getBodyCharset());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bytesToSend;
    }

    public ERROR doGet() {
        ERROR error = ERROR.none;

        // A ProtocolException from setRequestMethod is only printed, and configureConnection is
        // then skipped because it follows in the same try.
        error = execute(new RequestCallback() {
            @Override
            public void configure(HttpURLConnection conn) {
                try {
                    conn.setRequestMethod("GET");
                    configureConnection(conn);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void writeBody(HttpURLConnection conn) {

            }
        });
        return error;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract String getBody();


    public abstract void configureConnection(HttpURLConnection conn);

    public ERROR doPost() {
        return execute(new RequestCallback() {
            @Override
            public void configure(HttpURLConnection conn) {
                try {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The body is built here for Content-Length and again in writeBody. getBody
                    // must return the same text both times, or the header will not match the bytes
                    // sent.
                    byte[] bytesToSend = getRequestBodyBytes();
                    conn.setRequestProperty("Content-Length", String.valueOf(bytesToSend.length));
                    // Replaces the getConnectTimeout value with a fixed 5000 ms for POST.
                    // configureConnection runs afterwards and can still set its own value.
                    conn.setConnectTimeout(5000);
                    configureConnection(conn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void writeBody(HttpURLConnection conn) {
                try {
                    // Write failures are only printed, so execute still goes on to read the
                    // response.
                    OutputStream outputStream = conn.getOutputStream();
                    byte[] bytesToSend = getRequestBodyBytes();
                    outputStream.write(bytesToSend);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
