/*
 * Holds the URL, query parameters, form body and headers of a request that the HttpUtilBase
 * superclass sends through HttpURLConnection. Two overrides serve it: one turns the body map into
 * a URL-encoded form string, and the other copies header entries onto the connection. Both go
 * through toNameValueList, which pairs each key with its value's toString() in the map's iteration
 * order. Subclasses read unsignedUrl and params, which the setters fill.
 */
package app.net;

import com.quaronia.library.network.HttpUtilBase;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用HttpUrlConnection发送请求。
 */
public abstract class HttpRequest extends HttpUtilBase {


    public String unsignedUrl;
    public HashMap<String, Object> params;
    public HashMap<String, Object> body;
    public HashMap<String, Object> headers;

    @Override
    public String getBody() {

        // With no body map the form string is empty rather than null.
        if (body == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<NameValuePair> list = toNameValueList(body);
        boolean first = true;
        String encodedString = null;
        for (NameValuePair item : list) {
            if (!first)
                stringBuilder.append("&");
            encodedString = item.value;
            if (encodedString == null)
                continue;
            stringBuilder.append(item.name);
            stringBuilder.append("=");
            try {
                // URLEncoder puts each value into form encoding, e.g. body {name: "a b"} gives
                // "name=a+b"; if encoding fails, the raw value is appended instead.
                encodedString = URLEncoder.encode(encodedString, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            stringBuilder.append(encodedString);
            first = false;
        }
        return stringBuilder.toString();
    }

    @Override
    public void configureConnection(HttpURLConnection connection) {

        if (headers == null)
            return;
        ArrayList<NameValuePair> list = toNameValueList(headers);
        for (NameValuePair item : list) {
            connection.setRequestProperty(item.name, item.value);
        }

    }

    /**
     * The order follows HashMap iteration and is not stable, so callers that need a fixed order
     * must sort the list; a null map value makes val.toString() throw NullPointerException.
     */
    public ArrayList<NameValuePair> toNameValueList(HashMap<String, Object> params) {

        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

        for (HashMap.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            list.add(new NameValuePair(key, val.toString()));
        }
        return list;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public void setBody(HashMap<String, Object> body) {
        this.body = body;
    }

    public void setHeaders(HashMap<String, Object> headers) {
        this.headers = headers;
    }

    public void setUnsignedUrl(String unsignedUrl) {
        this.unsignedUrl = unsignedUrl;
    }

    public class NameValuePair {
        public String name;
        public String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }


}
