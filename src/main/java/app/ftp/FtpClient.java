package app.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import progress.ProgressCallback;

/**
 * The FTP client of the transfer tasks: Apache Commons Net's FTPClient, with byte progress
 * reported to a ProgressCallback and a listing that tells a folder from a file.
 */
public class FtpClient extends FTPClient {

    /**
     * Every later storeFile and retrieveFile reports each copied block to callback; null stops the
     * reports.
     */
    public void setProgressCallback(final ProgressCallback callback) {
        if (callback == null) {
            setCopyStreamListener(null);
            return;
        }
        setCopyStreamListener(new CopyStreamListener() {
            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(),
                        event.getStreamSize());
            }

            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
                                         long streamSize) {
                callback.onBytesTransferred(totalBytesTransferred, bytesTransferred, streamSize);
            }
        });
    }

    /**
     * Lists the folder at path, which becomes the working directory. null when the server refuses
     * to change into it, that is when path is a file or does not exist.
     */
    public FTPFile[] listFtpFiles(String path) throws IOException {
        if (!FTPReply.isPositiveCompletion(cwd(path))) {
            return null;
        }
        return listFiles();
    }
}
