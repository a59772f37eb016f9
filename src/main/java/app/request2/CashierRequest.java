/*
 * Builds the same "cashier"/"main" body as CashierOrderRequest and inherits the rest from FtpPath.
 */
package app.request2;

import request.FtpPath;

import org.json.JSONException;
import org.json.JSONObject;

public class CashierRequest extends FtpPath{

    @Override
    public JSONObject getRequestBody() throws JSONException {
        return FtpPath.buildRequestBody("cashier", "main");
    }
}
