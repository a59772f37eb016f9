/*
 * Base class for one-shot HTTP requests that subclasses adjust through protected hooks. get and
 * post each build a RequestCallback that sets the method, plus the body for post, and pass it to
 * executeRequest. That method opens the connection, applies timeouts, runs prepare and then
 * writeBody, and on a 200, 307 or 302 status handles the body according to processType: it either
 * decodes it as text through parseResponse or saves it to filePath and calls onFileSaved. The
 * outcome is returned as an ERROR value; responseAccepted separately records whether
 * isValidResponse approved a text response. Calls block the calling thread until the response is
 * handled.
 */
package com.minelix.library.network;

import com.minelix.library.util.StreamUtils;
import com.minelix.ams501.util.AppLog;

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
    protected String url;
    protected String filePath;
    /**
     * Defaults to text handling. PROCESS_TYPE_FILE, used together with filePath, saves the body
     * instead, and none leads to ERROR_Other.
     */
    protected PROCESS_TYPE processType = PROCESS_TYPE.PROCESS_TYPE_STRING;

    /**
     * Reset to false at the start of each executeRequest and set true only inside parseResponse,
     * so it reflects the latest request alone.
     */
    public boolean responseAccepted = false;

    public enum ERROR {
        none,
        ERROR_UrlNull,
        ERROR_UnknownHost,
        ERROR_WebFileNotExist,
        ERROR_Json,
        ERROR_Other,
        ERROR_lengthError,
    }

    public enum PROCESS_TYPE {
        none,
        PROCESS_TYPE_STRING,
        PROCESS_TYPE_FILE,
    }

    protected static boolean isSuccessStatus(int code) {
        return code == HttpURLConnection.HTTP_OK || code == 307 || code == HttpURLConnection.HTTP_MOVED_TEMP;
    }

    protected int getConnectTimeout() {
        return 5 * 1000;
    }

    protected int getReadTimeout() {
        return 10 * 1000;
    }

    /**
     * Empty hook called from prepare after the method is set. It lets subclasses add headers or
     * change timeouts before the request goes out.
     */
    protected void configureConnection(HttpURLConnection urlConnection) {

    }

    /**
     * prepare runs before writeBody, and both run before the response is requested.
     */
    protected interface RequestCallback {
        void prepare(HttpURLConnection urlConnection);
        void writeBody(HttpURLConnection urlConnection);
    }

    protected ERROR executeRequest(RequestCallback callback) {
        ERROR error = ERROR.none;
        String mUrl = url;
        responseAccepted = false;

        // A null url returns at once, before any connection is opened.
        if (null == mUrl) {
            return ERROR.ERROR_UrlNull;
        }
        HttpURLConnection urlConnection = null;

        try {
            AppLog.info("HttpUtilThreadBase", "send = " + mUrl);
            URL url1 = new URL(mUrl);

            urlConnection = (HttpURLConnection) url1.openConnection();

            urlConnection.setConnectTimeout(getConnectTimeout());
            urlConnection.setReadTimeout(getReadTimeout());

            if (callback != null) {
                callback.prepare(urlConnection);
            }

            if (callback != null) {
                callback.writeBody(urlConnection);
            }

            // getInputStream throws for codes 400 and above, which then become ERROR_Other.
            // ERROR_WebFileNotExist therefore covers only other non-success codes, such as 201 or
            // 304.
            InputStream in = urlConnection.getInputStream();
            int statusCode = urlConnection.getResponseCode();
            AppLog.info("HttpUtilThreadBase", "statusCode=" + statusCode);
            if (isSuccessStatus(statusCode)) {
                if (processType == PROCESS_TYPE.PROCESS_TYPE_STRING) {
                    byte[] bytes = StreamUtils.readBytes(in);
                    int length = (null != bytes) ? bytes.length : 0;
                    AppLog.info("HttpUtilThreadBase", "length=" + length);
                    // An empty body fails even with a success status. parseResponse is skipped, so
                    // responseAccepted stays false, and the early return still runs finally.
                    if (length <= 0) {
                        AppLog.info("HttpUtilThreadBase",String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                        return error;
                    }

                    // Only JSONException maps to ERROR_Json. Other exceptions from parseResponse,
                    // including ResponseDataIsEmpty, fall to the outer catch as ERROR_Other.
                    try {
                        parseResponse(bytes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error = ERROR.ERROR_Json;
                    }
                } else if (processType == PROCESS_TYPE.PROCESS_TYPE_FILE) {
                    long length = StreamUtils.saveToFile(in, filePath);
                    // Saved files under 1024 bytes count as ERROR_lengthError, and onFileSaved is
                    // not called for them.
                    if (length < 1024) {
                        AppLog.info("HttpUtilThreadBase",String.format("error:length not right"));
                        error = ERROR.ERROR_lengthError;
                    } else {
                        onFileSaved(filePath);
                    }
                } else {
                    AppLog.info("HttpUtilThreadBase",String.format("process type unknown"));
                    error = ERROR.ERROR_Other;
                }
            } else {
                AppLog.info("HttpUtilThreadBase",String.format("faild: HTTP status code =%d ",statusCode));
                error = ERROR.ERROR_WebFileNotExist;
            }
        } catch (UnknownHostException unknownHostEx){
            unknownHostEx.printStackTrace();
            error = ERROR.ERROR_UnknownHost;
        } catch (Exception e) {
            e.printStackTrace();
            error = ERROR.ERROR_Other;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return error;
    }

    protected void onFileSaved(String path) {
    }

    /**
     * Subclasses can override this to parse the text; a JSONException they throw is reported as
     * ERROR_Json.
     */
    protected void parseResponse(byte[] bytes) throws Exception {
        String strResponse = decodeResponse(bytes);
        if (strResponse == null) {
            AppLog.error("HttpUtilThreadBase", "响应数据为空");
            throw new Exception("ResponseDataIsEmpty");
        }
        boolean isValidResponse = isValidResponse(strResponse);
        if (isValidResponse) {
            responseAccepted = true;
        }
    }

    /**
     * The default accepts every decoded response, so any successful text request sets
     * responseAccepted unless a subclass narrows this.
     */
    protected boolean isValidResponse(String strResponse) {
        return true;
    }

    /**
     * 解码服务器数据
     */
    protected String decodeResponse(byte[] bytes) {
        // Stays null when getCharset names an unsupported charset; parseResponse then throws,
        // which gives ERROR_Other.
        String strResponse = null;
        try {
            strResponse = new String(bytes, getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        AppLog.info("HttpUtilThreadBase", "strResponse=" + strResponse);
        return strResponse;
    }

    protected String getCharset() {
        return "UTF-8";
    }

    public ERROR get() {
        ERROR error = ERROR.none;

        error = executeRequest(new RequestCallback() {
            @Override
            public void prepare(HttpURLConnection urlConnection) {
                try {
                    urlConnection.setRequestMethod("GET");
                    configureConnection(urlConnection);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void writeBody(HttpURLConnection urlConnection) {

            }
        });

        return error;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected String getBodyCharset() {
        return "UTF-8";
    }

    protected byte[] getBodyBytes() {
        // Falls back to an empty array when getBody returns null or the charset is unsupported, so
        // Content-Length is then 0.
        byte[] result = new byte[0];
        String body = getBody();
        if (body != null) {
            try {
                result = body.getBytes(getBodyCharset());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected String getBody() {
        return "";
    }

    public ERROR post() {
        ERROR error = ERROR.none;

        // getBodyBytes runs twice, once for Content-Length in prepare and once in writeBody, so
        // getBody must return the same text on both calls for the header to match the sent body.
        error = executeRequest(new RequestCallback() {
            @Override
            public void prepare(HttpURLConnection urlConnection) {
                try {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    byte[] bodyBytes = getBodyBytes();
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                    // This runs after the default timeout is set and uses getConnectTimeout as
                    // well. configureConnection runs after it and
                    // can still change it.
                    urlConnection.setConnectTimeout(getConnectTimeout());

                    configureConnection(urlConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void writeBody(HttpURLConnection urlConnection) {
                try {
                    // The body is sent through this stream. An IOException is only logged, and
                    // executeRequest still goes on to ask for the response.
                    OutputStream out = urlConnection.getOutputStream();
                    byte[] bodyBytes = getBodyBytes();
                    out.write(bodyBytes);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return error;
    }


}
