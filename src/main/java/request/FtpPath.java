package request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a request whose body names an API and its method (see app.request2). A subclass gives
 * the body and may give its own version.
 */
public abstract class FtpPath {

    /**
     * The body {"type": type, "method": method}.
     */
    public static JSONObject buildRequestBody(String type, String method) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("method", method);
        return body;
    }

    public abstract JSONObject getRequestBody() throws JSONException;

    /**
     * No version of its own: null unless a subclass gives one.
     */
    public String getVersion() {
        return null;
    }
}
