package feedback;

import com.minelix.ams501.util.AppLog;
import com.quaronia.library.network.UpgradeBase;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one problem report (the zipped log from CommonUtils.zipLogcat) to the feedback address
 * as a multipart/form-data POST with a single part "file" named fileName. run() works on the
 * calling thread and blocks until the server answers or the timeouts pass; success tells the
 * result afterwards.
 */
public class FeedbackTask implements Runnable {
    private static final String TAG = "FeedbackTask";

    /**
     * Where reports go: the upgrade server's interface folder, on the host UpgradeBase.serverHost
     * gives (the system property ams501.upgrade.url when set).
     */
    public static String uploadUrl = "http://" + UpgradeBase.serverHost("primary-upgrade.example")
            + "/if/ams501/feedback.php";

    public static int connectTimeout = 10 * 1000;
    public static int readTimeout = 10 * 1000;

    public String fileName;
    public byte[] data;

    /** True once the server accepted the upload with a 2xx status. */
    public boolean success = false;
    public int responseCode = -1;

    public FeedbackTask(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public void run() {
        String boundary = "----FeedbackBoundary" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
            out.writeBytes("Content-Type: application/zip\r\n\r\n");
            out.write(data);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.flush();
            out.close();

            responseCode = conn.getResponseCode();
            success = responseCode >= 200 && responseCode < 300;
            InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // the answer body carries nothing the app uses
                }
                in.close();
            }
            AppLog.info(TAG, "upload " + fileName + " (" + data.length + " bytes): HTTP " + responseCode);
        } catch (Exception e) {
            success = false;
            AppLog.error(TAG, "upload " + fileName + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
