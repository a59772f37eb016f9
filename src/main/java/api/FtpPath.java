package api;

import java.nio.charset.StandardCharsets;

import app.mpd.MpdLogListener;

/**
 * Paths for the device's FTP server. The transfer tasks set the control encoding only after
 * connecting, so the control connection keeps Commons Net's ISO-8859-1: a path is sent as its
 * UTF-8 bytes by handing the client one ISO-8859-1 character per byte.
 */
public class FtpPath {

    /**
     * The socket hook set by AppContext at start, the same one the MPD and query connections use.
     */
    public static MpdLogListener socketFactoryListener;

    public static void setSocketFactoryListener(MpdLogListener listener) {
        socketFactoryListener = listener;
    }

    /**
     * "/usb1/歌" becomes the ISO-8859-1 string of its UTF-8 bytes; ASCII paths come back unchanged
     * and null stays null.
     */
    public static String encode(String path) {
        if (path == null) {
            return null;
        }
        return new String(path.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
