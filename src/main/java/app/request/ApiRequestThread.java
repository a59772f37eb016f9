/*
 * Sends one signed HTTP request on its own thread. It first checks that SignedRequest's device
 * number and key are set, then builds a SignedRequest from its URL, params, headers and body,
 * signs the URL and sends it by GET or POST. Response text is passed to onResponse through
 * handleResponse, and every failure reaches onError as a numbered code with a localized message.
 * The static LOCK is shared by all instances, so only one of them signs and sends at a time.
 */
package app.request;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.HttpUtilBase;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 签名请求
 */
public abstract class ApiRequestThread extends Thread {
    public static Lock LOCK = new ReentrantLock();
    public HashMap<String, Object> body;
    public HashMap<String, Object> headers;
    public HashMap<String, Object> params;

    public boolean post = false;
    public String url;

    public ApiRequestThread(String url, HashMap<String, Object> params, boolean post, HashMap<String, Object> headers, HashMap<String, Object> body) {
        super();
        this.url = url;
        this.params = params;
        this.post = post;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Receives 10 or 11 when the device number or the key is unset, 1008 when signing fails, 1001
     * to 1006 for a failed send status, and 1007 for an unknown status or any other exception.
     */
    public abstract void onError(int error, String description);

    public abstract void onResponse(String response);

    /**
     * 发生错误的处理
     */
    public final void reportError(int error, String description) {
        // Final, so every error path goes through this single call to onError.
        this.onError(error, description);
    }

    public void run() {

        String deviceNumber = SignedRequest.deviceNumber;
        // Checked before the lock is taken, so missing configuration fails at once without waiting
        // for other requests.
        if (deviceNumber == null) {
            reportError(10, AppContext.getInstance().getString(R.string.hifi_device_number_is_not_set));
            return;
        }

        String key = SignedRequest.apiKey;
        if (key == null) {
            reportError(11, AppContext.getInstance().getString(R.string.hifi_key_is_not_set));
            return;
        }

        // The lock is released in finally, so an exception from signing, sending or a subclass
        // callback cannot leave other requests blocked.
        LOCK.lock();
        try {
            SignedRequest signedRequest = new SignedRequest() {
                @Override
                public boolean handleResponse(String responseStr) {
                    onResponse(responseStr);
                    return true;
                }
            };
            signedRequest.setUnsignedUrl(url);
            signedRequest.setParams(params);
            signedRequest.setHeaders(headers);
            signedRequest.setBody(body);
            String signedUrl = null;
            try {
                // If signing throws, 1008 is reported and signedUrl stays null, so no request is sent.
                signedUrl = signedRequest.buildSignedUrl();
            } catch (Exception e) {
                e.printStackTrace();
                reportError(1008, "访问网址生成错误");
            }
            if (signedUrl != null) {
                signedRequest.setUrl(signedUrl);
                HttpUtilBase.ERROR status;
                if (post) {
                    status = signedRequest.doPost();
                } else {
                    status = signedRequest.doGet();
                }
                // Any status other than none is a failure and is mapped below to one code; 1000 is
                // only an initial value, because every branch overwrites it.
                if (status != HttpUtilBase.ERROR.none) {
                    int error_id = 1000;
                    String errorString = "";
                    switch (status) {
                        case ERROR_Json:
                            error_id = 1004;
                            errorString = AppContext.getInstance().getString(R.string.json_format_error);
                            break;
                        case ERROR_Other:
                            error_id = 1005;
                            errorString = AppContext.getInstance().getString(R.string.other_errors);
                            break;
                        case ERROR_UrlNull:
                            error_id = 1001;
                            errorString = AppContext.getInstance().getString(R.string.address_is_empty);
                            break;
                        case ERROR_UnknownHost:
                            error_id = 1002;
                            errorString = AppContext.getInstance().getString(R.string.unknown_host);
                            break;
                        case ERROR_WebFileNotExist:
                            error_id = 1003;
                            errorString = AppContext.getInstance().getString(R.string.webpage_not_exist);
                            break;
                        case ERROR_lengthError:
                            error_id = 1006;
                            errorString = AppContext.getInstance().getString(R.string.length_is_0);
                            break;
                        default:
                            error_id = 1007;
                            errorString = AppContext.getInstance().getString(R.string.unknown_errors);
                            break;
                    }
                    this.reportError(error_id, errorString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Catches exceptions outside the signing step, such as from doPost, doGet or a
            // callback, and reports them with the same 1007 code used for an unknown status.
            reportError(1007, AppContext.getInstance().getString(R.string.unknown_errors));
        } finally {
            LOCK.unlock();
        }
    }

}
