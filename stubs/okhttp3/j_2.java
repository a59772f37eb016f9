/*
 * Stand-in for okhttp3.j_2, the response class of the Ximalaya SDK's bundled (renamed) copy of
 * OkHttp: the request it answers and its HTTP status code; f0() is true for a 2xx code. It has no
 * body, so close() has nothing to release.
 */
package okhttp3;

public final class j_2 implements java.io.Closeable
{
    private final i_2 request;
    private final int code;

    public j_2(i_2 request, int code)
    {
        this.request = request;
        this.code = code;
    }

    public boolean f0()
    {
        return code >= 200 && code < 300;
    }

    @Override
    public void close()
    {
    }

    @Override
    public String toString()
    {
        return "Response{code=" + code + ", request=" + request + "}";
    }
}
