/*
 * Request whose body FtpPath.buildRequestBody builds from "sdkConfig" and "obtain", and which
 * reports version "5.0.0" in place of the inherited value.
 */
package app.request2;

import request.FtpPath;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigRequest extends FtpPath {

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public JSONObject getRequestBody() throws JSONException {
        return FtpPath.buildRequestBody("sdkConfig", "obtain");
    }
}
