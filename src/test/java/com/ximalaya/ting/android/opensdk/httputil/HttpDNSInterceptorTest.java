package com.ximalaya.ting.android.opensdk.httputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The retry the app adds to the Ximalaya SDK's HTTP client: a failed request to a host
 * with a stored address ("dnsconfig" in the SDK's preferences) is sent once more to that address.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDNSInterceptorTest {

    private static final String URL = "http://api.ximalaya.com/openapi-gateway-app/albums/list?page=1";

    @Test
    public void failedRequestIsRetriedOnceAtTheStoredAddressOfItsHost() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("opensdk_data", Context.MODE_PRIVATE).edit()
                .putString("dnsconfig", "{\"api.ximalaya.com\":\"10.0.0.7,10.0.0.8\"}").commit();
        HttpDNSInterceptor dns = new HttpDNSInterceptor(RuntimeEnvironment.getApplication());
        String retryUrl = "http://10.0.0.7/openapi-gateway-app/albums/list?page=1";

        Chain ok = new Chain(URL, 200);
        assertSame(ok.responses.get(0), dns.intercept(ok));
        assertEquals(Arrays.asList(URL), ok.urls);

        Chain serverError = new Chain(URL, 500, 200);
        assertSame(serverError.responses.get(1), dns.intercept(serverError));
        assertEquals(Arrays.asList(URL, retryUrl), serverError.urls);

        Chain unreachable = new Chain(URL, -1, 200);
        assertSame(unreachable.responses.get(1), dns.intercept(unreachable));
        assertEquals(Arrays.asList(URL, retryUrl), unreachable.urls);

        // A failed retry ends in an IOException, even after a first answer.
        assertThrows(dns, new Chain(URL, 500, -1));

        // Hosts without a stored address get no retry.
        String other = "http://other.example/x";
        Chain noEntry = new Chain(other, 503, 200);
        assertSame(noEntry.responses.get(0), dns.intercept(noEntry));
        assertEquals(Arrays.asList(other), noEntry.urls);
        assertThrows(dns, new Chain(other, -1));

        // Without a context nothing is stored.
        Chain noContext = new Chain(URL, 500, 200);
        assertSame(noContext.responses.get(0), new HttpDNSInterceptor(null).intercept(noContext));
        assertEquals(1, noContext.urls.size());
    }

    private static void assertThrows(HttpDNSInterceptor dns, Chain chain) {
        try {
            dns.intercept(chain);
            fail("expected an IOException");
        } catch (IOException expected) {
        }
    }

    /** Answers the n-th request sent with the n-th code; -1 means the request throws. */
    private static final class Chain implements Interceptor.Chain {
        final Request request;
        final int[] codes;
        final List<String> urls = new ArrayList<>();
        final List<Response> responses = new ArrayList<>();

        Chain(String url, int... codes) {
            this.request = new Request.Builder().url(url).build();
            this.codes = codes;
            for (int c : codes) {
                responses.add(c < 0 ? null : new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                        .code(c).message("").body(ResponseBody.create(null, "")).build());
            }
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request r) throws IOException {
            int n = urls.size();
            urls.add(r.url().toString());
            if (codes[n] < 0) {
                throw new IOException("unreachable");
            }
            return responses.get(n);
        }

        @Override
        public Connection connection() {
            return null;
        }

        @Override
        public Call call() {
            return null;
        }

        @Override
        public int connectTimeoutMillis() {
            return 0;
        }

        @Override
        public Interceptor.Chain withConnectTimeout(int timeout, TimeUnit unit) {
            return this;
        }

        @Override
        public int readTimeoutMillis() {
            return 0;
        }

        @Override
        public Interceptor.Chain withReadTimeout(int timeout, TimeUnit unit) {
            return this;
        }

        @Override
        public int writeTimeoutMillis() {
            return 0;
        }

        @Override
        public Interceptor.Chain withWriteTimeout(int timeout, TimeUnit unit) {
            return this;
        }
    }
}
