package com.quaronia.library.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.AppInfo;
import com.minelix.library.util.StreamUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取新版本信息，并下载更新文件。自己新建一个子类，实现相应函数
 */
public abstract class UpgradeBase {
    /**
     * The threads put one of these in Message.obj; none means success and every other value names
     * the step that failed.
     */
    public enum ERROR {
        none, ERROR_UnknownHost,
        ERROR_WebFileNotExist,
        ERROR_Json,
        ERROR_Other,
        ERROR_GetLocalVersion,
        ERROR_webFileIsEmpty,
        ERROR_cannotOpenOutputFIle,
        ERROR_downloadUnfinish,
        ERROR_lengthError,
        ERROR_outOfSpace,
    }
    /** 更新文件的存放目录 */
    public static String filePath;

    /**
     * Used to read the local version through AppInfo and to open and locate downloaded files in
     * the app's files directory.
     */
    public Context context;
    /**
     * Read at the moment each message is sent, so setHandler also redirects messages from threads
     * that are already running.
     */
    public Handler handler;

    /** 最后一次异步操作的错误情况，成功则none */
    public ERROR lastError = ERROR.none;
    /** 是否有新版本 */
    public boolean hasUpdate = false;

    //必须重载的函数

    /** 更新文件放置的主机 */
    public abstract String getHost();

    /** 返回部分目录，如/update/ */
    public abstract String getBasePath();

    /** 获取网络版本的目录及文件名称，如/update/v.json */
    public abstract String getVersionPath();

    /** 解析版本信息，返回是否有新版本 */
    public abstract boolean parseVersionInfo(JSONObject json);

    public UpgradeBase(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
    }

    /**
     * 设置新版本的存放目录
     */
    public static void setFilePath(String filePath) {
        UpgradeBase.filePath = filePath;
    }

    /** 实际访问的主机：设置了系统属性ams501.upgrade.url（如http://127.0.0.1:8080）时用它，否则用host */
    public static String serverHost(String host) {
        String url = System.getProperty("ams501.upgrade.url");
        return url == null ? host : url.replaceFirst("^https?://", "").replaceFirst("/+$", "");
    }

    //可选重载函数

    public static boolean isSuccessCode(int code) {
        // Only 200 counts as success; any other code, such as 204 or 206, gives
        // ERROR_WebFileNotExist.
        return code == HttpURLConnection.HTTP_OK;
    }

    /** 设置http连接的connectionTimeout时长 */
    public int getConnectTimeout() {
        // 5000 ms; the download and version variants return this unless they are overridden
        // themselves.
        return 5 * 1000;
    }

    public int getDownloadConnectTimeout() {
        //默认用相同的超时时长
        return getConnectTimeout();
    }

    public int getVersionConnectTimeout() {
        //默认用相同的超时时长
        return getConnectTimeout();
    }

    /** 获取本地版本号 */
    public int getLocalVersionCode() {
        // A new AppInfo is built on every call; nothing is cached.
        return new AppInfo(context).getVersionCode(context);
    }

    /** 获取本地版本名称 */
    public String getLocalVersionName() {
        return new AppInfo(context).getVersionName(context);
    }

    /** 返回编码方式，默认为GB2312 */
    public String getCharset() {
        // Used only to decode the bytes of the version JSON, not for downloaded files.
        return "GB2312";
    }

    /** 将图片名称转成含有主机名称的URL，如http://主机/update/imageName，可重载覆盖 */
    public String buildUrl(String imageName) {
        // Uri.encode also encodes "/", so a name containing a subdirectory is sent as %2F rather
        // than as a path separator.
        String url = Uri.encode(imageName);// 编码文件名，使中文名也能下载
        return String.format("http://%s%s%s", serverHost(getHost()), getBasePath(), url);
    }

    /** 读取http内容的timeout时长 */
    public int getReadTimeout() {
        // 10000 ms between reads; the download and version variants use it unless they are
        // overridden.
        return 10 * 1000;
    }

    public int getDownloadReadTimeout() {
        return getReadTimeout();
    }

    public int getVersionReadTimeout() {
        return getReadTimeout();
    }

    /** 改变handler，后续的消息由handler处理 */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 下载图片
     *
     * @param imageName
     *            图片名称，如pic1.gif,abc.jpg。从getBasePath()返回的目录下获取。
     * @param progressMsg
     *            发送progressMsg.arg1为已下载的大小，arg2为总大小
     * @param finishedMsg
     *            发送finishedMsg.obj为ERROR异常类型，如果是ERROR.none则成功
     */
    public void download(String imageName, int progressMsg, int finishedMsg) {
        // The URL uses the encoded name, but the file is saved under the raw imageName.
        String url = buildUrl(imageName);
        new DownloadThread(url, imageName, progressMsg, finishedMsg).start();
    }

    public class DownloadThread extends Thread {
        public String url;
        public String fileName;
        public int progressWhat, finishWhat;

        public DownloadThread(String url, String fileName, int progressWhat, int finishWhat) {
            super();
            this.url = url;
            this.fileName = fileName;
            this.progressWhat = progressWhat;
            this.finishWhat = finishWhat;
        }

        @Override
        public void run() {
            ERROR error = ERROR.none;

            HttpURLConnection conn = null;
            FileOutputStream fileOutputStream = null;
            // The label lets each failed check set error and jump straight to finally, skipping
            // the remaining steps.
            work:
            try {
                URL Url = new URL(url);
                conn = (HttpURLConnection) Url.openConnection();
                conn.setConnectTimeout(getDownloadConnectTimeout());
                conn.setReadTimeout(getDownloadReadTimeout());

                // Connects and reads the status line; a non-200 reply stops the download before
                // any file is opened.
                int statusCode = conn.getResponseCode();
                AppLog.info("UpgradeBase", "statusCode=" + statusCode);
                if (!isSuccessCode(statusCode)) {
                    AppLog.info("UpgradeBase", String.format("faild: HTTP status code =%d ", statusCode));
                    error = ERROR.ERROR_WebFileNotExist;
                    break work;
                }
                InputStream inStream = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, for example a
                // chunked reply, so such downloads end as ERROR_lengthError.
                int length = conn.getContentLength();
                AppLog.info("UpgradeBase", "length=" + length);
                if (length <= 0) {
                    AppLog.info("UpgradeBase", String.format("error:length not right"));
                    error = ERROR.ERROR_lengthError;
                    break work;
                }

                // MODE_PRIVATE replaces any existing file of the same name in getFilesDir().
                fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (fileOutputStream == null) {
                    error = ERROR.ERROR_cannotOpenOutputFIle;
                    break work;
                } else {
                    AppLog.info("UpgradeBase", String.format("fileOutputStream=%b", (fileOutputStream != null)));
                }

                int downloadedLength = 0;
                int lengthRead;
                byte[] buffer = new byte[8 * 1024];
                // A failed write ends the loop with ERROR_outOfSpace and keeps the partial file; a
                // failed read throws and ends as ERROR_Other.
                while ((lengthRead = inStream.read(buffer)) != -1) {
                    try {
                        fileOutputStream.write(buffer, 0, lengthRead);
                        downloadedLength += lengthRead;
                    } catch (Exception e) {
                        // 写入失败视为空间不足
                        error = ERROR.ERROR_outOfSpace;
                        break;
                    }

                    // One message per chunk read: arg1 is the total written so far and arg2 the
                    // Content-Length, e.g. 8192 then 16384 of 20000.
                    Message msg = new Message();
                    msg.what = progressWhat;
                    msg.arg1 = downloadedLength;
                    msg.arg2 = length;
                    handler.sendMessage(msg);
                }
                fileOutputStream.flush();
                // The finally block closes the stream again, which has no further effect once it
                // is closed here.
                fileOutputStream.close();

                String file = new File(context.getFilesDir(), fileName).getAbsolutePath();
                try {
                    // chmod 644 gives read access to other users as well as the owner; any failure
                    // here is only printed and does not change error.
                    String[] command = { "chmod", "644", file };
                    Process process = Runtime.getRuntime().exec(command);
                    InputStream errorOs = process.getErrorStream();//获取错误输出流
                    InputStream in = process.getInputStream();
                    DataOutputStream output = new DataOutputStream(process.getOutputStream());
                    output.writeBytes("exit\n");
                    output.flush();
                    output.close();

                    byte[] buffer1 = new byte[8192];
                    // Only one read of at most 8192 bytes from each stream is logged; unused
                    // buffer bytes stay zero in the logged string.
                    errorOs.read(buffer1);
                    AppLog.debug("UpgradeBase", new String(buffer1));
                    errorOs.close();

                    byte[] buffer2 = new byte[8192];
                    in.read(buffer2);
                    AppLog.debug("UpgradeBase", new String(buffer2));
                    in.close();

                    process.waitFor();
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This check runs only if nothing failed earlier, e.g. Content-Length 1000 with
                // the stream ending at 600 gives ERROR_downloadUnfinish; extra bytes beyond the
                // length are not flagged.
                if (error == ERROR.none && downloadedLength < length) {
                    error = ERROR.ERROR_downloadUnfinish;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                error = ERROR.ERROR_UnknownHost;
            } catch (Exception e) {
                e.printStackTrace();
                error = ERROR.ERROR_Other;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Shared with VersionThread, so whichever thread finishes last decides the value.
            lastError = error;
            Message msg = new Message();
            msg.what = finishWhat;
            msg.obj = error;
            // The finish message is sent on every path, success or failure, after the connection
            // and file are closed.
            handler.sendMessage(msg);

        }
    }

    /**
     * 获取版本信息，异步操作
     *
     * @param versionMsg
     *            版本获取完成后的响应消息，Message: <br/>
     *            what = versionMsg<br/>
     *            obj = ERROR异常类型，如果是ERROR.none则成功<br/>
     */
    public void requestVersionInfo(int versionMsg) {
        // Each call starts a new thread, and calls are not serialized against each other.
        new VersionThread(versionMsg).start();
    }

    public class VersionThread extends Thread {
        public int what;

        public VersionThread(int what) {
            this.what = what;
        }

        public ERROR fetchVersionInfo() {
            ERROR error = ERROR.none;
            String VERSION_URI = String.format("http://%s%s%s", serverHost(getHost()), getBasePath(), getVersionPath()); //版本文件的存放路径 ：主机/目录/文件名
            AppLog.debug("UpgradeBase", "url=" + VERSION_URI);

            HttpURLConnection conn = null;
            try {
                URL Url = new URL(VERSION_URI);
                conn = (HttpURLConnection) Url.openConnection();
                conn.setConnectTimeout(getVersionConnectTimeout());
                conn.setReadTimeout(getVersionReadTimeout());

                // HttpURLConnection.getInputStream throws for status 400 and above, so those
                // replies end as ERROR_Other before the status check is reached.
                InputStream inputStream = conn.getInputStream();
                int statusCode = conn.getResponseCode();
                AppLog.info("UpgradeBase", "statusCode=" + statusCode);
                if (isSuccessCode(statusCode)) {
                    byte[] reponse = StreamUtils.readBytes(inputStream);
                    String strResponse = new String(reponse, getCharset());
                    AppLog.info("UpgradeBase", "strResponse=" + strResponse);
                    JSONObject json = new JSONObject(strResponse);
                    // hasUpdate is only ever set to true here and never reset, so a later check
                    // that finds no update leaves it true.
                    if (parseVersionInfo(json)) {
                        hasUpdate = true;
                    }
                } else {
                    AppLog.info("UpgradeBase", String.format("faild: HTTP status code =%d ", statusCode));
                    error = ERROR.ERROR_WebFileNotExist;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                error = ERROR.ERROR_UnknownHost;
            } catch (JSONException e) {
                e.printStackTrace();
                error = ERROR.ERROR_Json;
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

        @Override
        public void run() {
            // Runs the fetch synchronously on this thread; fetchVersionInfo can also be called
            // directly to get the result without a message.
            ERROR error = fetchVersionInfo();

            lastError = error;
            Message msg = new Message();
            msg.what = what;
            msg.obj = error;
            handler.sendMessage(msg);
            AppLog.info("UpgradeBase", "send MSG_GetVersionInfo = " + msg.what);
        }
    }
}
