/*
 * Queues payment orders and pays them one at a time through the Alipay SDK. submitOrder enqueues
 * an order and calls processNext, which polls the order, builds a sorted key=value string from its
 * quoted parameters, and asks ApiClient for a signature. On a good signature it appends the
 * signature and sign type, runs PayTask.payV2 on a new thread, and posts the result back through
 * the main-looper handler to the order's onSuccess or onFailure. The busy flag is shared by these
 * callbacks: each outcome clears it and calls processNext again, so queued orders run in turn.
 */
package payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.AlipaySign;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.ValueRunnable;
import com.minelix.library.util.ValueParser;
import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class AlipayManager {
    /**
     * PayTask is built from this on the pay thread, so setActivity must be called before any
     * order's signature succeeds.
     */
    public Activity activity = null;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Queue<PayOrder> pendingOrders = new LinkedList<>();
    /**
     * True from the moment an order is polled until its outcome is reported, so a second payment
     * cannot start while one is still running.
     */
    public boolean busy = false;
    /**
     * Used as the prefix of every number from createOutTradeNo, which throws while this is null.
     */
    public String deviceName;

    // Takes the next queued order, unless one is already being paid
    public void processNext(){
        // When busy, return at once; the running order's completion calls processNext again and
        // picks up anything queued meanwhile.
        if(!busy){
            busy = true;
            PayOrder order = pendingOrders.poll();
            if(order != null) {
                HashMap<String, Object> params = new HashMap<>();
                // Every value is wrapped in double quotes here, so the quotes become part of the
                // content string, e.g. out_trade_no="X".
                params.put("partner", "\"PARTNER_ID_PLACEHOLDER\"");
                params.put("seller_id", "\"seller@shop.example\"");
                params.put("out_trade_no", "\"" + order.getOutTradeNo() + "\"");
                params.put("subject", "\"" + order.getSubject() + "\"");
                params.put("body", "\"" + order.getBody() + "\"");
                params.put("total_fee", "\"" + order.getAmount() + "\"");
                params.put("notify_url", "\"http://pay.example/zhifubao/notify_renew_url.php\"");
                params.put("service", "\"mobile.securitypay.pay\"");
                params.put("payment_type", "\"1\"");
                params.put("_input_charset", "\"utf-8\"");
                params.put("it_b_pay", "\"30m\"");
                params.put("return_url", "\"m.alipay.com\"");
                // The content string travels in the holder as first, with the order as second, so
                // the pay string is built from the same sorted values that were sent for signing.
                String content = buildSignContent(params);
                ApiClient.requestAlipaySign(params, new TripleHolder<AlipaySign>(content, order){
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        ((PayOrder) second).onFailure(2, AppContext.getInstance().getString(R.string.get_signature_failed) + "，" + AppContext.getInstance().getString(R.string.error_code) + "=" +errorCode + "," + AppContext.getInstance().getString(R.string.message) + "=" + errorMsg);
                        // Clearing busy before processNext is needed; otherwise the recursive call
                        // returns at once and the queue stalls.
                        busy = false;
                        processNext();
                    }

                    @Override
                    public void onSuccess(AlipaySign result) {
                        String content = (String) first;
                        PayOrder order = (PayOrder) second;
                        // Only a result exactly equal to "ok" counts as a usable signature;
                        // anything else fails the order with stage 1.
                        if (StringUtils.isEqual(result.getResult(), "ok")) {
                            String sign = result.getSign();
                            // Maps the URL-safe Base64 alphabet back to standard Base64 before URL
                            // encoding.
                            sign = sign.replace('-', '+').replace('_', '/');
                            AppLog.debug("AlipayManager", "sign2=" + sign);
                            try {
                                // Encoding keeps '+', '/' and '=' intact inside the quoted pay
                                // string; UTF-8 is a charset every Java platform must support.
                                sign = URLEncoder.encode(sign, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Produces content, then &sign="<encoded>", then &sign_type="RSA"; the
                            // sign type is added after the signature and is not in the signed
                            // content.
                            final String payInfo = content + "&sign=\"" + sign + "\"&" + getSignTypeParam();
                            Runnable payRunnable = new ValueRunnable(order) {
                                @Override
                                public void run() {
                                    PayOrder order = (PayOrder) first;
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(activity);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(payInfo, true);

                                    // Posting to the main looper means the order callbacks, busy
                                    // and the queue are updated on the main thread, not the pay
                                    // thread.
                                    handler.post(new ValueRunnable(result, order) {
                                        @Override
                                        public void run() {
                                            Map<String, String> result = (Map<String, String>) first;
                                            PayOrder order = (PayOrder) second;
                                            PayResult payResult = new PayResult(result);
                                            String resultInfo = payResult.getResultInfo();
                                            String resultStatus = payResult.getResultStatus();
                                            // 判断resultStatus 为9000则代表支付成功
                                            if (TextUtils.equals(resultStatus, "9000")) {
                                                AppLog.debug("AlipayManager", "支付成功");
                                                order.onSuccess();
                                            } else {
                                                // Status 8000 only gets its own log message; like
                                                // every status other than 9000, it is still reported
                                                // through onFailure.
                                                AppLog.debug("AlipayManager", TextUtils.equals(resultStatus, "8000") ? "支付结果确认中" : "支付失败");
                                                // Here the stage is the numeric pay status, e.g.
                                                // "6001" gives 6001, unlike the stages 1 and 2 used
                                                // for signing failures.
                                                order.onFailure(ValueParser.parseInt(resultStatus), resultInfo);
                                            }
                                            busy = false;
                                            processNext();
                                        }
                                    });
                                }
                            };
                            // payV2 blocks until the pay flow ends, so each order gets its own
                            // thread to keep that call off the main thread.
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else {
                            order.onFailure(1, AppContext.getInstance().getString(R.string.get_signature_failed));
                            busy = false;
                            processNext();
                        }
                    }

                });

            }else{
                // An empty queue resets busy, so the next submitOrder starts right away.
                busy = false;
            }
        }
    }

    /**
     * Builds one Param per map entry, turning each value into a String through toString, so that
     * the entries can be sorted by key.
     */
    public ArrayList<Param> toParamList(HashMap<String, Object> params){
        ArrayList<Param> paramList = new ArrayList<Param>();
        for(Map.Entry<String, Object> entry : params.entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();
            paramList.add(new Param(key, value.toString()));
        }
        return paramList;
    }

    public final String buildSignContent(HashMap<String, Object> params){
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        ArrayList<Param> list = toParamList(params);
        // Sorts keys by String.compareTo, so '_' (95) comes before lowercase letters, e.g.
        // _input_charset sorts before body, and the content starts with
        // _input_charset="utf-8"&body=.
        Collections.sort(list, new Comparator<Param>() {
            @Override
            public int compare(Param o1, Param o2) {
                return o1.key.compareTo(o2.key);
            }
        });
        for(Param param : list){
            // An '&' goes before each written pair except the first, so the pairs are joined with
            // no '&' at the start or end.
            if(!first){
                sb.append("&");
            }
            if(param.value != null){
                sb.append(param.key);
                sb.append("=");
                sb.append(param.value);
                first = false;
            }
        }
        return sb.toString();
    }

    public final String getSignTypeParam(){
        return "sign_type=\"RSA\"";
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Enqueues the order, then tries to start it; if a payment is running, the order waits in the
     * queue.
     */
    public void submitOrder(PayOrder order){
        pendingOrders.offer(order);
        processNext();
    }

    /**
     * Appends a 14-digit local-time stamp in the format yyyyMMddHHmmss to the device name, so
     * numbers change only once per second.
     */
    public String createOutTradeNo(){
        if(deviceName != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String time = format.format(new Date());
            return deviceName + time;
        }
        throw new RuntimeException("AlipayManager" + AppContext.getInstance().getString(R.string.device_name_is_empty));
    }

    /**
     * An inner key/value pair used only so that the parameters can be sorted by key before
     * joining.
     */
    public class Param{
        public String key;
        public String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
