package com.minelix.library.ourams;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.AccountPassword;
import com.minelix.library.ourams.data.ActivateStatus;
import com.minelix.library.ourams.data.AlipaySign;
import com.minelix.library.ourams.data.HifiOffcarPassword;
import com.minelix.library.ourams.data.PhoneNumberList;
import com.minelix.library.ourams.data.RenewRecordList;
import com.minelix.library.ourams.data.Result;
import com.minelix.library.ourams.data.WeixinOrderInfo;
import com.minelix.library.ourams.data.WeixinResult;
import com.quaronia.library.network.HttpUtilBase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import app.hifi.api.ResultCallback;
import app.net.HttpRequest;
import app.request.CallbackDispatcher;
import app.request.SignedRequest;
import com.minelix.ams501.util.AppLog;

/**
 * Client of the AMS account server ("ourams"): activation, login and heartbeat of the device, the
 * hi-fi account and off-car passwords, after-sales phone numbers, renew records and status, and the
 * WeChat Pay / Alipay order calls. Every call is a GET of baseUrl + "/" + the call's name, its
 * parameters plus "devicename" sorted by name and form-encoded, then "&signature=": the HMAC-SHA1
 * (SignedRequest.hmacSha1, key = the sign key) of that query with SignedRequest.stripPunctuation
 * applied, stripped the same way. The reply is one JSON object parsed into the callback's type.
 * Results and errors reach the callback on the main looper.
 */
public class ApiClient {

    /**
     * Server address without a trailing '/'. A setting: a test or a stand-in server points it
     * elsewhere.
     */
    public static String baseUrl = System.getProperty("ams501.ourams.url", "http://ourams.example/ourams");

    public static ApiClient instance;
    public static Gson gson = new Gson();
    public static CallbackDispatcher dispatcher = new CallbackDispatcher(new Handler(Looper.getMainLooper()));

    public String signKey;
    public String deviceName;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    // ====== Device ======

    public static void login(Map<String, ?> params, ResultCallback<Result> callback) {
        request("login", params, Result.class, callback);
    }

    public static void heartbeat(Map<String, ?> params, ResultCallback<Result> callback) {
        request("heartbeat", params, Result.class, callback);
    }

    public static void activate(Map<String, ?> params, ResultCallback<Result> callback) {
        request("activate", params, Result.class, callback);
    }

    public static void getActivateStatus(Map<String, ?> params, ResultCallback<ActivateStatus> callback) {
        request("getActivateStatus", params, ActivateStatus.class, callback);
    }

    // ====== Hi-Fi account ======

    public static void getAccountPassword(Map<String, ?> params, ResultCallback<AccountPassword> callback) {
        request("getAccountPassword", params, AccountPassword.class, callback);
    }

    public static void getOffcarPassword(Map<String, ?> params, ResultCallback<HifiOffcarPassword> callback) {
        request("getOffcarPassword", params, HifiOffcarPassword.class, callback);
    }

    /** params: code, the new off-car password. */
    public static void setOffcarPassword(Map<String, ?> params, ResultCallback<Result> callback) {
        request("setOffcarPassword", params, Result.class, callback);
    }

    // ====== After-sales and renewals ======

    public static void getPhoneNumbers(Map<String, ?> params, ResultCallback<PhoneNumberList> callback) {
        request("getPhoneNumbers", params, PhoneNumberList.class, callback);
    }

    /** params: startItem, maxItem. */
    public static void getRenewRecords(Map<String, ?> params, ResultCallback<RenewRecordList> callback) {
        request("getRenewRecords", params, RenewRecordList.class, callback);
    }

    /** params: RenewDateTime, out_trade_no, HiFiStatus, tryCount. */
    public static void postRenewStatus(Map<String, ?> params, ResultCallback<Result> callback) {
        request("postRenewStatus", params, Result.class, callback);
    }

    // ====== Payment ======

    /** WeChat Pay order; params: body, detail, out_trade_no, total_fee (fen), attach. */
    public static void createOrder(Map<String, ?> params, ResultCallback<WeixinOrderInfo> callback) {
        request("createOrder", params, WeixinOrderInfo.class, callback);
    }

    /** Asks whether the WeChat Pay order out_trade_no is paid. */
    public static void uploadRenewStatus(Map<String, ?> params, ResultCallback<WeixinResult> callback) {
        request("uploadRenewStatus", params, WeixinResult.class, callback);
    }

    /** Details of a paid WeChat Pay order; params: body, detail, out_trade_no, total_fee. */
    public static void uploadOrder(Map<String, ?> params, ResultCallback<Result> callback) {
        request("uploadOrder", params, Result.class, callback);
    }

    /** Alipay signature of the order given by params (the order string's fields). */
    public static void requestAlipaySign(Map<String, ?> params, ResultCallback<AlipaySign> callback) {
        request("requestAlipaySign", params, AlipaySign.class, callback);
    }

    // ====== Requests ======

    /**
     * The signed URL of call name with params; throws when the sign key or the device name is not
     * set, or params holds "devicename", "signature" or a null value.
     */
    public String buildSignedUrl(String name, Map<String, ?> params) throws Exception {
        if (signKey == null) {
            throw new Exception(AppContext.getInstance().getString(R.string.key_is_empty));
        }
        if (deviceName == null) {
            throw new Exception(AppContext.getInstance().getString(R.string.device_name_is_empty));
        }
        ArrayList<String[]> list = new ArrayList<String[]>();
        if (params != null) {
            if (params.get("devicename") != null || params.get("signature") != null) {
                throw new Exception("devicename and signature are added by ApiClient");
            }
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                list.add(new String[]{entry.getKey(), entry.getValue().toString()});
            }
        }
        list.add(new String[]{"devicename", deviceName});
        Collections.sort(list, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                return o1[0].compareTo(o2[0]);
            }
        });

        StringBuilder query = new StringBuilder();
        for (String[] item : list) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(item[0]).append('=').append(URLEncoder.encode(item[1], "UTF-8"));
        }
        String signature = SignedRequest.stripPunctuation(
                SignedRequest.hmacSha1(SignedRequest.stripPunctuation(query.toString()), signKey));
        return baseUrl + "/" + name + "?" + query + "&signature=" + signature;
    }

    /**
     * Sends call name on a new thread. Errors: 1008 the URL could not be built, 1001 to 1007 as
     * ApiRequestThread maps HttpUtilBase's errors, 1004 also for a reply that is not the JSON of
     * type.
     */
    public static <T> void request(final String name, final Map<String, ?> params, final Class<T> type,
                                   final ResultCallback<T> callback) {
        new Thread() {
            @Override
            public void run() {
                String url;
                try {
                    url = getInstance().buildSignedUrl(name, params);
                } catch (Exception e) {
                    dispatcher.notifyError(1008, e.getMessage(), callback);
                    return;
                }
                final String[] reply = new String[1];
                HttpRequest httpRequest = new HttpRequest() {
                    @Override
                    public boolean handleResponse(String response) {
                        reply[0] = response;
                        return true;
                    }
                };
                httpRequest.setUrl(url);
                HttpUtilBase.ERROR status = httpRequest.doGet();
                if (status != HttpUtilBase.ERROR.none) {
                    AppLog.error("ApiClient", name + " failed: " + status);
                    dispatcher.notifyError(errorCode(status), errorMessage(status), callback);
                    return;
                }
                T data;
                try {
                    data = gson.fromJson(reply[0], type);
                } catch (Exception e) {
                    data = null;
                }
                if (data == null) {
                    dispatcher.notifyError(1004, errorMessage(HttpUtilBase.ERROR.ERROR_Json), callback);
                } else {
                    dispatcher.notifySuccess(callback, data);
                }
            }
        }.start();
    }

    public static int errorCode(HttpUtilBase.ERROR status) {
        switch (status) {
            case ERROR_UrlNull:
                return 1001;
            case ERROR_UnknownHost:
                return 1002;
            case ERROR_WebFileNotExist:
                return 1003;
            case ERROR_Json:
                return 1004;
            case ERROR_Other:
                return 1005;
            case ERROR_lengthError:
                return 1006;
            default:
                return 1007;
        }
    }

    public static String errorMessage(HttpUtilBase.ERROR status) {
        int id;
        switch (status) {
            case ERROR_UrlNull:
                id = R.string.address_is_empty;
                break;
            case ERROR_UnknownHost:
                id = R.string.unknown_host;
                break;
            case ERROR_WebFileNotExist:
                id = R.string.webpage_not_exist;
                break;
            case ERROR_Json:
                id = R.string.json_format_error;
                break;
            case ERROR_Other:
                id = R.string.other_errors;
                break;
            case ERROR_lengthError:
                id = R.string.length_is_0;
                break;
            default:
                id = R.string.unknown_errors;
                break;
        }
        return AppContext.getInstance().getString(id);
    }
}
