/*
 * Runs WeChat payments one at a time. Submitted orders wait in a FIFO queue, and the busy flag
 * stops a second order from starting until the current one reaches a final callback. For each
 * order, processNextOrder asks the server for a prepay order, hands the signed request to the
 * WeChat API and records the order as currentOrder. The result arrives later through onPayResult,
 * which either registers the payment with the unfinished-order checker or reports failure or
 * cancel; each of these end paths clears busy and pulls the next order. wxApi is only created by
 * init with a non-null context, so init must run before an order is processed.
 */
package app.weixinpay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.R;
import com.minelix.ams501.data.WeixinOrderDetail;
import com.minelix.ams501.data.WeixinPayStatus;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.WeixinOrderInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.weixin.WeixinApi;
import com.minelix.ams501.weixin.WeixinApiFactory;
import com.minelix.ams501.weixin.WxPayRequest;

public class WeixinPayManager {
    private AppContext        appContext;
    private WeixinApi         wxApi;
    private Context           context;
    private String            deviceName;
    private Handler           handler = new Handler(Looper.getMainLooper());
    /**
     * Orders waiting for their turn, polled in submission order.
     */
    private Queue<PayOrder>   pendingOrders =  new LinkedList<PayOrder>();
    /**
     * True from the moment an order is taken until its payment reaches a final result; while it is
     * set, processNextOrder does nothing.
     */
    private boolean           busy = false;
    /**
     * The order whose payment request was handed to WeChat and whose result onPayResult will
     * report.
     */
    private PayOrder          currentOrder = null;

    public WeixinPayManager() {
        appContext = AppContext.getInstance();
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * With a null context nothing is created and wxApi stays null.
     */
    public void init(Context context) {
        this.context = context;
        if (context != null) {
            wxApi = WeixinApiFactory.createApi(context, "YOUR_WEIXIN_APP_ID", false);
            wxApi.registerApp("YOUR_WEIXIN_APP_ID");
        }
    }

    /**
     * Queues the order and tries to start it; if another order is in flight, this one stays queued
     * until that one finishes.
     */
    public void submitOrder(PayOrder order) {
        pendingOrders.offer(order);
        processNextOrder();
    }

    public void processNextOrder() {
        // The flag is set before polling, so a second call while this order is in progress does
        // nothing.
        if(!busy) {
            busy = true;
            PayOrder order = pendingOrders.poll();
            if(order != null) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("body", order.getSubject());
                param.put("detail", order.getBody());
                param.put("out_trade_no", order.getOutTradeNo());
                // Converts yuan to cents, truncated by the cast: an amount of 12.5 gives 1250.
                param.put("total_fee", (int)(order.getAmount()*100.0));
                param.put("attach", order.getOutTradeNo());
                // The order is carried in the holder so the callbacks can recover it as first.
                ApiClient.createOrder(param, new TripleHolder<WeixinOrderInfo>(order) {
                    @Override
                    public void onSuccess(WeixinOrderInfo info) {
                        // The order passed to the callback constructor comes back as first.
                        PayOrder tmp = (PayOrder)first;
                        // Only a SUCCESS result code carries prepay data; any other code fails the
                        // order with code 1 and the server's error description.
                        if (StringUtils.isEqual(info.getResultCode(), "SUCCESS")) {
                            WxPayRequest req = new WxPayRequest();
                            req.appId = info.getAppid();
                            req.partnerId = info.getPartnerid();
                            req.prepayId = info.getPrepayid();
                            req.nonceStr = info.getNoncestr();
                            req.timeStamp = info.getTimestamp();
                            req.packageValue = info.getPackageValue();
                            req.sign = info.getSign();
                            // A false return means the request was not handed to WeChat; the order
                            // fails with code 3 and the queue moves on at once.
                            boolean res = wxApi.sendPayRequest(req);
                            AppLog.info("PAY_GET", "result=" + res);
                            if (!res) {
                                currentOrder = null;
                                tmp.onFailure(3, appContext.getString(R.string.weixin_payment_call_failed));
                                busy = false;
                                processNextOrder();
                                return;
                            }
                            // busy stays true here; the queue resumes only when onPayResult sees
                            // this order's result.
                            currentOrder = tmp;
                        } else {
                            currentOrder = null;
                            tmp.onFailure(1, info.getErrorCodeDescription());
                            busy = false;
                            processNextOrder();
                        }
                    }

                    @Override
                    public void onError(final int code, final String msg) {
                        PayOrder tmp = (PayOrder)first;
                        currentOrder = null;
                        // Code 2 covers errors while creating the order, with the server code and
                        // message folded into the text.
                        tmp.onFailure(2, appContext.getString(R.string.get_reservation_failed)+"，" +
                                appContext.getString(R.string.error_code) +"=" + code +","+ appContext.getString(R.string.message) +"=" + msg);
                        busy = false;
                        processNextOrder();
                    }
                });
            } else {
                // The queue is empty, so the flag is reset and the next submitOrder starts at
                // once.
                currentOrder = null;
                busy = false;
            }
        }
    }

    /**
     * Builds "WX" plus the device name plus a 14-digit local timestamp to the second, so two calls
     * in the same second on one device return the same number. It throws if setDeviceName was
     * never called.
     */
    public String generateOrderNo() {
        if (deviceName == null)
            throw new RuntimeException("WeixinPayManager" +appContext.getString(R.string.device_name_is_empty));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String tempTradeNumber = sdf.format(new Date());
        return "WX" + deviceName  + tempTradeNumber;
    }

    /**
     * Maps the WeChat result code: 0 means the client reports the payment done, -1 is a call
     * error, and any other value is handled as a cancel.
     */
    public void onPayResult(final int errCode) {
        // handles the result of the payment request
        if(errCode == 0){
            // record the order as unfinished and check it with the server
            if (currentOrder == null)
                throw new RuntimeException(appContext.getString(R.string.current_order_info_is_empty));
            // The payment is checked with the server before the order is told it succeeded; this
            // status record is what the checker stores and re-checks.
            WeixinPayStatus status = new WeixinPayStatus();
            status.setTradeNo(currentOrder.getOutTradeNo());
            status.setPrice(currentOrder.getAmount());
            status.setType(currentOrder.getStatus());
            // Status 1 orders carry a month count in tag, which must be an Integer or the cast
            // throws.
            if(currentOrder.getStatus() == 1) {
                status.setMonth((Integer)currentOrder.tag);
            }
            appContext.mWeixinUnfinishedOrderCheckManager.addUnfinished(status, new WeixinUnfinishedOrderCheckManager.CheckCallback() {
                @Override
                public void onSuccess() {
                    // Success notifies the order, then queues its details for upload with no
                    // callback.
                    if(currentOrder != null) {
                        currentOrder.onSuccess();

                        // upload the details of the paid order
                        WeixinOrderDetail weixinOrderDetail =new WeixinOrderDetail();
                        weixinOrderDetail.setName(currentOrder.getSubject());
                        weixinOrderDetail.setDescription(currentOrder.getBody());
                        weixinOrderDetail.setTradeNo(currentOrder.getOutTradeNo());
                        weixinOrderDetail.setPrice(currentOrder.getAmount());
                        appContext.mWeixinOrderDetailUploadManager.addOrder(weixinOrderDetail, null);
                    } else {
                        throw new RuntimeException(appContext.getString(R.string.current_order_info_is_empty));
                    }
                    // The next order starts only after the check finishes, so a slow check holds
                    // up the queue.
                    busy = false;
                    processNextOrder();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // errCode is always 0 on this path, so the order receives code 0 together with
                    // the query-failed text.
                    if(currentOrder != null)
                        currentOrder.onFailure(errCode, appContext.getString(R.string.weixin_payment_query_failed) +"," +msg);
                    busy = false;
                    processNextOrder();
                }

                @Override
                public void onFailure(int failCode, String msg) {
                    if(currentOrder != null)
                        currentOrder.onFail(errCode, appContext.getString(R.string.weixin_payment_failed) + "," + msg);
                    busy = false;
                    processNextOrder();
                }
            });
        }else {
        if(errCode == -1){
            if(currentOrder != null)
                currentOrder.onFailure(3, appContext.getString(R.string.weixin_payment_call_failed));
        }
        else {
            // any other result is treated as a cancel
            if(currentOrder != null)
                currentOrder.onCancel();
            }

            // Non-zero results finish here at once; the zero path instead releases the queue from
            // the checker callbacks.
            busy = false;
            processNextOrder();
        }
    }

}
