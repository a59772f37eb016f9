/*
 * Stand-in for okhttp3.i_2, the request class of the Ximalaya SDK's bundled (renamed) copy of
 * OkHttp: n() is its URL, m() a builder that starts from it. b_2 is that builder: n(String) sets
 * the URL, g() builds the request.
 */
package okhttp3;

public final class i_2
{
    private final HttpUrl url;

    i_2(b_2 builder)
    {
        this.url = builder.url;
    }

    public HttpUrl n()
    {
        return url;
    }

    public b_2 m()
    {
        b_2 b = new b_2();
        b.url = url;
        return b;
    }

    @Override
    public String toString()
    {
        return "Request{url=" + url + "}";
    }

    public static final class b_2
    {
        HttpUrl url;

        public b_2 n(String url)
        {
            this.url = HttpUrl.get(url);
            return this;
        }

        /** The request; a builder without a URL is an IllegalStateException. */
        public i_2 g()
        {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new i_2(this);
        }
    }
}
