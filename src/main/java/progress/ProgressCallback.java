package progress;

/**
 * Byte progress of one FTP transfer, given to FtpClient.setProgressCallback: after each block,
 * the bytes moved so far in this transfer, the size of the block, and the stream size (-1 when
 * the size is not known).
 */
public interface ProgressCallback {

    void onBytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize);
}
