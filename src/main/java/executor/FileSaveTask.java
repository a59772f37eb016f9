package executor;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500.AppContext;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.ByteArrayInputStream;

import app.mpd.MpdLogListener;

/**
 * Puts one file (a crash record, a zipped log) onto the device: run() logs in to the device's FTP
 * server and stores data under fileName in its root folder. It blocks until the upload ends, so
 * callers run it on a thread of their own. A failure is logged and otherwise ignored.
 */
public class FileSaveTask implements Runnable {
    public String fileName;
    public byte[] data;

    public FileSaveTask(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public void run() {
        AppContext appContext = AppContext.getInstance();
        FTPClient ftpClient = new FTPClient();
        ftpClient.setDefaultTimeout(30000);
        try {
            MpdLogListener hook = appContext.mOnGetSocketFactoryListener;
            if (hook != null && hook.getSocketFactory() != null) {
                ftpClient.setSocketFactory(hook.getSocketFactory());
            }
            ftpClient.connect(appContext.mQueryIpAddr, AppContext.FTP_PORT);
            ftpClient.setSoTimeout(20000);
            ftpClient.setControlEncoding("UTF-8");
            if (!ftpClient.login(AppContext.FTP_USER, AppContext.FTP_PASSWD)) {
                AppLog.error("FileSaveTask", "login failed, " + fileName + " not saved");
                return;
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            boolean stored = ftpClient.storeFile(fileName,
                    new ByteArrayInputStream(data == null ? new byte[0] : data));
            AppLog.debug("FileSaveTask", "save " + fileName + " result=" + stored);
            ftpClient.logout();
        } catch (Exception e) {
            AppLog.error("FileSaveTask", "save " + fileName + " failed: " + e);
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
