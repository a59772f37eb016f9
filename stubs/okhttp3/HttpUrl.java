/*
 * Stand-in for okhttp3.HttpUrl as the Ximalaya SDK's bundled (renamed) copy of OkHttp presents it
 * to HttpDNSInterceptor: an http/https URL whose host is o(). The real okhttp artifact cannot
 * serve here, since these callers use the renamed member names. get(...) makes one from text.
 */
package okhttp3;

import java.net.URI;
import java.net.URISyntaxException;

public final class HttpUrl
{
    private final String url;
    private final String host;

    private HttpUrl(String url, String host)
    {
        this.url = url;
        this.host = host;
    }

    /** Parses an absolute http or https URL; anything else is an IllegalArgumentException. */
    public static HttpUrl get(String url)
    {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                throw new IllegalArgumentException("not an http(s) URL: " + url);
            }
            return new HttpUrl(url, uri.getHost());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("bad URL: " + url, e);
        }
    }

    /** The host name or address. */
    public String o()
    {
        return host;
    }

    @Override
    public String toString()
    {
        return url;
    }
}
