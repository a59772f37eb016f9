package com.ximalaya.ting.android.opensdk.httputil;

import android.content.Context;

import com.minelix.ams501.util.AppLog;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.f_2;
import okhttp3.i_2;
import okhttp3.j_2;

/**
 * Retries once with a stored address for this host when the first attempt throws, returns null or
 * has f0() false; hosts without an entry get no retry.
 */
public class HttpDNSInterceptor implements f_2 {
    private static final String TAG = "HttpDNSInterceptor";
    private static final String KEY = "dnsconfig";
    private HashMap<String, String> map = new HashMap<String, String>();

    /**
     * With a null context the map stays empty, so no retry ever happens.
     */
    public HttpDNSInterceptor(Context context) {
        if (context != null) {
        	map = SharedPreferencesUtil.getInstance(context)
                    .getHashMapByKey(KEY);
        }
    }

    @Override
    public j_2 intercept(f_2.a_2 chain) throws IOException {
        i_2 request = chain.a();
        HttpUrl httpUrl = request.n();
        String url = httpUrl.toString();
        String host = httpUrl.o();
        j_2 response = null;
        try {
            response = chain.b(request);
        } catch (Exception ex) {
            if (!map.containsKey(host)) {
                throw ex;
            }
        }
        AppLog.d(TAG, ":host=" + host);
        if ((response == null || !response.f0()) && map.containsKey(host)) {
            i_2.b_2 builder = request.m();
            // Only the first comma-separated entry is used; for "a,b" the retry goes to a.
            String[] ips = map.get(host).split(",");
            AppLog.d(TAG, ips[0]);
            builder.n(url.replaceFirst(host, ips[0]));
            try {
                j_2 newResponse = chain.b(builder.g());
                if (newResponse != null) {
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
        // Callers never get null back: a missing result becomes an IOException.
        if (response == null) {
            throw new IOException("application interceptor returned null");
        }
        return response;
    }

}
