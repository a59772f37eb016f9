/*
 * Uploads order details through ApiClient.uploadOrder while keeping unsent orders in a list
 * persisted through AppSettings. addOrder appends and saves the order before its first attempt, so
 * the order survives a failed upload. A successful upload removes it, saves again and calls the
 * caller's callback. uploadNext sends the first stored order and, on success, calls itself for the
 * next, stopping silently at the first error or when the list is empty. Each OrderUploadTask
 * retries network errors itself and reports failure through its UploadCallback with code 1 or 2.
 */
package com.minelix.ams501.util;

import com.minelix.ams501.R;
import com.minelix.ams501.data.WeixinOrderDetail;
import com.minelix.ams501.data.WeixinOrderDetailList;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.Result;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.util.AppLog;
import app.prefs.AppSettings;

import java.util.HashMap;
import java.util.List;

public class WeixinOrderUploader {
    public void addOrder(WeixinOrderDetail order, UploadCallback callback) {
        orderList.getList().add(order);
        saveOrders();
        OrderUploadTask orderUploadTask = new OrderUploadTask(order, callback);
        orderUploadTask.upload();
    }

    public void uploadNext() {
        List<WeixinOrderDetail> orders = orderList.getList();
        if (orders.size() > 0) {
            WeixinOrderDetail order = orders.get(0);
            OrderUploadTask task = new OrderUploadTask(order, new UploadCallback() {

                @Override
                public void onUploaded() {
                    // Recursion continues only while uploads succeed; each success removes the
                    // head first, so the next call sees the following order.
                    uploadNext();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
            task.upload();
        }
    }

    public class OrderUploadTask {
        public WeixinOrderDetail detail;
        public int retryCount = 0;
        public UploadCallback callback;
        public OrderUploadTask(WeixinOrderDetail detail, UploadCallback callback) {
            this.detail = detail;
            this.callback = callback;
            this.retryCount = 0;
        }

        public void upload() {
            uploadOnce();
        }

        public void uploadOnce() {
            HashMap<String,Object> req = new HashMap<>();
            req.put("body", detail.getName());
            req.put("detail", detail.getDescription());
            req.put("out_trade_no", detail.getTradeNo());
            req.put("total_fee", detail.getPrice());
            ApiClient.uploadOrder(req,new TripleHolder<Result> (){
                @Override
                public void onError(int errorCode, String message) {
                    AppLog.debug("HifiRenewStatusUploadManager", "failed to uploadRenewStatus," +
                            "errorCode=" + errorCode + ","
                            + "message=" + message);
                    // Retries at once with no delay: failures 1 and 2 call uploadOnce again, and
                    // the third reports code 2 while the order stays stored.
                    retryCount ++;
                    if (retryCount >= 3) {
                        AppLog.debug("HifiRenewStatusUploadManager", "retry count exceed");
                        // report error
                        reportError(2, appContext.getString(R.string.upload_order_details_failed)
                                + "，"
                                + appContext.getString(R.string.number_of_attempts_exceeded));
                    } else {
                        AppLog.debug("HifiRenewStatusUploadManager", "retry count =" +
                                retryCount + ",uploadRenewStatus");
                        uploadOnce();
                    }
                }

                @Override
                public void onSuccess(Result data) {
                    // Any reply other than "ok" is reported as code 1 without a retry, and the
                    // order is kept for a later uploadNext.
                    if (StringUtils.isEqual(data.getResult(), "ok"))
                    {
                        onUploadSuccess();
                    } else {
                        AppLog.debug("HifiRenewStatusUploadManager", "result=" + data.getResult());
                        // report error
                        reportError(1,appContext.getString(R.string.upload_order_details_failed)
                                + "，"
                                + appContext.getString(R.string.returned_result_was_unsuccessful));
                    }
                }
            });
        }

        public void onUploadSuccess() {
            // List.remove(Object) matches by equals, so the stored entry is removed when detail is
            // that same object, as it is for orders passed to addOrder or taken by uploadNext.
            orderList.getList().remove(detail);
            saveOrders();
            if (callback != null) {
                callback.onUploaded();
            }
        }

        public void reportError(int errorCode, String errorMessage) {
            if (callback != null) {
                callback.onError(errorCode, errorMessage);
            }
        }
    }

    public AppContext appContext;
    public WeixinOrderUploader(AppContext appContext, AppSettings settings) {
        this.appContext = appContext;
        this.orderStore = settings;
        // The list is loaded once here and changed in memory; saveOrders writes the whole list
        // back after each change.
        orderList = orderStore.getWeixinOrderDetailList();
    }
    public WeixinOrderDetailList orderList;
    public AppSettings orderStore;

    public final void saveOrders() {
        orderStore.setWeixinOrderDetailList(orderList);
    }

    public interface UploadCallback {
        void onUploaded();
        void onError(int errorCode, String errorMessage);
    }
}
