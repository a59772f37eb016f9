/*
 * Keeps a persisted queue of renewal status records and posts each one to the server.
 * uploadRenewStatus appends a record, saves the list through AppSettings and starts a
 * StatusUploadTask. uploadFirstPending sends the head of the queue and, on success, moves on to
 * the next. A task repeats on network errors up to three attempts in total, removes and re-saves
 * its record only when the server replies "ok", and reports to an optional callback. The list is
 * shared by the outer class and every task.
 */
package com.minelix.ams501.util;

import com.minelix.ams501.R;
import com.minelix.ams501.data.HifiRenewStatus;
import com.minelix.ams501.data.HifiRenewStatusList;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.Result;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import app.prefs.AppSettings;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class RenewStatusUploader {

    public HifiRenewStatusList statusList;

    public AppSettings host;
    public AppContext appContext;

    public RenewStatusUploader(AppContext appContext,AppSettings host) {
        this.appContext=appContext;
        this.host = host;
        // Loads the saved queue once, so host must be non-null, and every later change goes
        // through this same list object.
        statusList =this.host.getHifiRenewStatusList();
    }

    /**
     * The record is saved before sending so it outlives the process. If the upload fails it stays
     * queued for uploadFirstPending.
     */
    public void uploadRenewStatus(HifiRenewStatus status,UploadCallback callback) {
        AppLog.log("HifiRenewStatusUploadManager","onUploadRenew add");
        statusList.getList().add(status);
        persistStatusList();
        StatusUploadTask task = new StatusUploadTask(status,callback);
        task.start();
    }

    /**
     * Works through the queue until the first failure. With [A, B], A succeeds and is removed,
     * then B is sent. If B fails it stays, and the chain stops until the next call.
     */
    public void uploadFirstPending(){
        List<HifiRenewStatus> pendingStatus = statusList.getList();
        if(pendingStatus.size()>0){
            HifiRenewStatus status = pendingStatus.get(0);
            StatusUploadTask task = new StatusUploadTask(status, new UploadCallback() {
                @Override
                public void onSuccess() {
                    uploadFirstPending();
                }
                @Override
                public void onFailure(int errorCode, String message) {
                }
            });
            task.start();
        }
    }

    public final void persistStatusList() {
        host.setHifiRenewStatusList(statusList);
    }

    public interface UploadCallback{
        public void onSuccess();
        public void onFailure(int errorCode,String errorMsg);
    }

    public class StatusUploadTask {

        /**
         * Counts failed attempts of this task only. The tryCount sent to the server comes from the
         * record itself.
         */
        public int retryCount=0;
        public UploadCallback callback;
        public HifiRenewStatus status;
        public StatusUploadTask(HifiRenewStatus status,UploadCallback callback){
            this.status = status;
            this.callback=callback;
            retryCount = 0;
        }

        public void onUploadFailed(int errorCode,String errMsg){
            AppLog.log("HifiRenewStatusUploadManager", "onUploadRenew Fail code="+errorCode+",message="+errMsg);
            if(callback!=null){
                callback.onFailure(errorCode,errMsg);
            }
        }
        public void onUploadSucceeded(){
            AppLog.log("HifiRenewStatusUploadManager","onUploadRenew success");
            // List.remove(Object) removes the first element equal to this record and does nothing
            // if it is absent.
            statusList.getList().remove(status);
            persistStatusList();
            if(callback!=null){
                callback.onSuccess();
            }
        }
        public void start(){
            sendRenewStatus();
        }
        public void sendRenewStatus(){
            AppLog.log("HifiRenewStatusUploadManager", "try onUploadRenew");
            HashMap<String,Object> params= new HashMap<>();
            params.put("RenewDateTime",status.getTime());
            params.put("out_trade_no",status.getTradeNo());
            params.put("HiFiStatus",status.getStatus());
            params.put("tryCount",status.getTryCount());
            ApiClient.postRenewStatus(params, new TripleHolder<Result>() {
                @Override
                public void onError(int errorCode, String erroMsg) {
                    AppLog.log("HifiRenewStatusUploadManager","failed to uploadRenewStatus,errorCode="+errorCode+",message="+erroMsg);
                    // Trace: error 1 → count 1, resend; error 2 → count 2, resend; error 3 → count
                    // 3, fail with code 2. That makes at most three requests, sent immediately
                    // with no delay.
                    retryCount++;
                    if(retryCount>=3){
                        AppLog.log("HifiRenewStatusUploadManager","retry count exceed");
                        onUploadFailed(2,appContext.getString(R.string.upload_renewal_status_failed_and_exceeded));
                    }else{
                        AppLog.log("HifiRenewStatusUploadManager", "retry count =" + retryCount + ",uploadRenewStatus");
                        sendRenewStatus();
                    }
                }

                @Override
                public void onSuccess(Result t) {
                    // Only the reply "ok" counts as success. Any other reply fails with code 1 at
                    // once and is not retried.
                    if(StringUtils.isEqual(t.getResult(), "ok")){
                        onUploadSucceeded();
                    }else{
                        AppLog.log("HifiRenewStatusUploadManager","result="+t.getResult());
                        onUploadFailed(1,appContext.getString(R.string.upload_renewal_status_failed));
                    }
                }
            });
        }
    }

}
