/*
 * Wraps each OkHttp request so that, when the first attempt throws, returns null or gets a
 * response that is not 2xx, the request is sent once more with the host replaced by an address
 * read from shared preferences under the key "dnsconfig". The constructor loads the
 * host-to-addresses map once, and intercept only reads it. Hosts missing from the map keep the
 * first outcome, including a rethrown exception.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import android.content.Context;

import com.minelix.ams501.util.AppLog;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retries once with a stored address for this host when the first attempt throws, returns null or
 * is not successful; hosts without an entry get no retry.
 */
public class HttpDNSInterceptor implements Interceptor {
    private static final String TAG = "HttpDNSInterceptor";
    private static final String KEY = "dnsconfig";
    private HashMap<String, String> map = new HashMap<String, String>();

    /**
     * With a null context the map stays empty, so no host is ever retried.
     */
    public HttpDNSInterceptor(Context context) {
        if (context != null) {
        	map = SharedPreferencesUtil.getInstance(context)
                    .getHashMapByKey(KEY);
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String url = httpUrl.toString();
        String host = httpUrl.host();
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (Exception ex) {
            // The exception is swallowed only for mapped hosts; response stays null, and the check
            // below turns that into a retry.
            if (!map.containsKey(host)) {
                throw ex;
            }
        }
        AppLog.d(TAG, ":host=" + host);
        if ((response == null || !response.isSuccessful()) && map.containsKey(host)) {
            Request.Builder builder = request.newBuilder();
            String[] ips = map.get(host).split(",");
            AppLog.d(TAG, ips[0]);
            builder.url(url.replaceFirst(host, ips[0]));
            try {
                Response newResponse = chain.proceed(builder.build());
                if (newResponse != null) {
                    // The first response is closed before it is replaced, so its body is not left
                    // open.
                    if (response != null) {
                        response.close();
                    }
                    response = newResponse;
                }
            } catch (Exception e) {
                // a failed retry discards the first response
                if (response != null) {
                    response.close();
                }
                response = null;
            }
        }
        // Reached when no attempt produced a response, for example when a mapped retry also threw,
        // so callers get an IOException instead of null.
        if (response == null) {
            throw new IOException("application interceptor returned null");
        }
        return response;
    }

}
