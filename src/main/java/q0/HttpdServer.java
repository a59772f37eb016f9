package q0;

import com.minelix.ams501.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP file server (NanoHTTPD underneath), through which the device fetches a phone
 * track. It starts listening in the constructor. A request path is the file's path below root,
 * optionally written as a "file://" URL in one encoded segment, the form CommonUtils.buildFileUrl
 * gives: "/file%3A%2F%2F%2Fsdcard%2Fa.mp3" and "/sdcard/a.mp3" both name /sdcard/a.mp3 when root
 * is "/". GET and HEAD are answered; a "Range: bytes=" header gets a 206 with that part. Paths
 * outside root or outside every one of the served folders, folders themselves and missing files
 * get 404.
 */
public class HttpdServer extends NanoHTTPD {
    private static final String TAG = "HttpdServer";

    public File root;
    /** The folders a served file must lie in. */
    public List<File> folders;

    /**
     * @param port port to listen on; 0 lets the system pick one (see getPort)
     * @param root folder the served paths are relative to
     * @param folders the folders a served file must lie in
     */
    public HttpdServer(int port, File root, List<File> folders) throws IOException {
        super(port);
        this.root = root;
        this.folders = folders;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        AppLog.info(TAG, "listening on " + getListeningPort() + ", root=" + root);
    }

    /**
     * The port actually listened on, or -1 once stopped.
     */
    public int getPort() {
        return getListeningPort();
    }

    /**
     * The local file a request path names, or null when it lies outside root or outside every one
     * of the folders.
     */
    public File resolve(String uri) throws IOException {
        String path = uri;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(root, path);
        String filePath = file.getCanonicalPath();
        if (!isInside(root, filePath)) {
            return null;
        }
        for (File folder : folders) {
            if (isInside(folder, filePath)) {
                return file;
            }
        }
        return null;
    }

    private static boolean isInside(File folder, String filePath) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return filePath.startsWith(folderPath);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if (method != Method.GET && method != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, NanoHTTPD.MIME_PLAINTEXT,
                    "method not allowed");
        }
        // NanoHTTPD has already percent-decoded the path
        String uri = session.getUri();
        AppLog.debug(TAG, method + " " + uri);
        try {
            File file = resolve(uri);
            if (file == null || !file.isFile() || !file.canRead()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
            }
            return serveFile(file, session.getHeaders().get("range"));
        } catch (IOException e) {
            AppLog.error(TAG, "serve " + uri + ": " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
    }

    /**
     * The whole file, or with range "bytes=start-end" (end optional, "bytes=-n" for the last n
     * bytes) only that part. A range that starts past the end gets 416.
     */
    public Response serveFile(File file, String range) throws IOException {
        String mime = NanoHTTPD.getMimeTypeForFile(file.getName());
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length());
            int comma = spec.indexOf(',');
            if (comma != -1) {
                // only the first range is served
                spec = spec.substring(0, comma);
            }
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    start = Math.max(0, length - suffix);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (last.length() > 0) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                partial = dash >= 0;
            } catch (NumberFormatException e) {
                partial = false;
                start = 0;
                end = length - 1;
            }
        }
        if (partial && start >= length) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                    NanoHTTPD.MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        InputStream in = new FileInputStream(file);
        if (start > 0) {
            long skipped = 0;
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
        }
        long count = Math.max(0, end - start + 1);
        Response response = newFixedLengthResponse(
                partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, in, count);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }
}
