package httpd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Percent-encoding of one URL path segment, UTF-8. A space becomes "%20" (never '+'), and '/' and
 * ':' are encoded too, so a whole local path fits in one segment: "file:///a b" gives
 * "file%3A%2F%2F%2Fa%20b". decode undoes it.
 */
public class UrlCodec {

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is on every Java platform
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
