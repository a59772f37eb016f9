/*
 * Stand-in for okhttp3.f_2, the interceptor interface of the Ximalaya SDK's bundled (renamed)
 * copy of OkHttp. Its chain a_2 gives the request with a() and passes a request on with b(...),
 * returning the response.
 */
package okhttp3;

import java.io.IOException;

public interface f_2
{
    j_2 intercept(a_2 chain) throws IOException;

    interface a_2
    {
        i_2 a();

        j_2 b(i_2 request) throws IOException;
    }
}
