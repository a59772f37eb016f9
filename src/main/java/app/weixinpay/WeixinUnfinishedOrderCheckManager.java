/*
 * Keeps a stored list of WeChat payments that still need server confirmation and checks each one
 * with a CheckTask. A task sends the trade number to the server and retries transient errors. On
 * confirmation it removes the entry from the list and saves the list. When the error is final, it
 * opens a dialog that lets the user retry, drop the entry or leave it for later. checkFirstPending
 * works through the stored list from its head, moving to the next entry only after the current one
 * is confirmed, and starts a renewal for type 1 payments. The dialog needs the view from setView
 * and the fragment manager from setFragmentManager.
 */
package app.weixinpay;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.R;
import com.minelix.ams501.data.HifiUnfinishedRenew;
import com.minelix.ams501.data.WeixinPayStatus;
import com.minelix.ams501.data.WeixinPayStatusList;
import com.minelix.ams501.fragment.WeixinPayCheckFailedDialog;
import com.minelix.ams501.util.HifiUnfinishedRenewManager;
import com.minelix.ams501.util.RenewPolicy;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.PhoneNumber;
import com.minelix.library.ourams.data.PhoneNumberList;
import com.minelix.library.ourams.data.WeixinResult;

import app.prefs.AppSettings;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.util.ValueRunnable;
import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class WeixinUnfinishedOrderCheckManager {
    private AppContext appContext;
    /**
     * Loaded from settings once; each change is written back whole through saveList.
     */
    private WeixinPayStatusList statusList;
    private AppSettings userInfo;
    private FragmentManager fragmentManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the manager does not keep the view alive; once the view is collected,
     * showDialog does nothing.
     */
    private WeakReference<RenewPolicy> viewRef;

    public WeixinUnfinishedOrderCheckManager(AppContext appContext, AppSettings userInfo) {
        this.appContext = appContext;
        this.userInfo = userInfo;
        statusList = userInfo.getWeixinPayStatusList();
    }

    public void setView(RenewPolicy view) {
        viewRef = new WeakReference<RenewPolicy>(view);
    }

    public void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    /**
     * The entry is stored and saved before the check begins, so it stays in the list until the
     * check confirms it or the user cancels it in the dialog.
     */
    public void addUnfinished(WeixinPayStatus status, CheckCallback callback) {
        statusList.getList().add(status);
        saveList();
        CheckTask task = new CheckTask(status, callback);
        task.start();
    }

    private void saveList() {
        userInfo.setWeixinPayStatusList(statusList);
    }

    /**
     * Checks the oldest stored entry. On success that entry has already been removed, so the
     * recursive call below moves to the next one until the list is empty. On error or failure the
     * chain stops and the entry stays first for the next call.
     */
    public void checkFirstPending() {
        List<WeixinPayStatus> deviceList = statusList.getList();
        if (deviceList.size() > 0) {
            final WeixinPayStatus first = deviceList.get(0);
            new CheckTask(first, new CheckCallback() {
                @Override
                public void onSuccess() {
                    // Type 1 matches the status value WeixinPayManager writes for month-based
                    // orders, so a confirmed one starts a renewal with its month, price and trade
                    // number.
                    if (first.getType() == 1) {
                        HifiUnfinishedRenew renew = new HifiUnfinishedRenew();
                        // Account info is set to null, and the renewal starts with a try count of
                        // 0.
                        com.minelix.ams501.hifi.data.AccountInfo accountInfo = null;
                        renew.setAccountInfo(accountInfo);
                        renew.setTryCount(0);
                        renew.setMonth(first.getMonth());
                        renew.setPrice(first.getPrice());
                        renew.setTradeNo(first.getTradeNo());
                        appContext.mHifiUnfinishedRenewManager.addAndStart(renew, new HifiUnfinishedRenewManager.RenewCallback() {
                            @Override
                            public void onSuccess() {
                                appContext.toast(appContext.getString(R.string.hifi_renewal_success));
                            }

                            @Override
                            public void onFailure(int failCode, String msg) {
                                appContext.toast(appContext.getString(R.string.hifi_renewal_failed), failCode, msg);
                            }
                        }, true);
                    }
                    // Moves on to the next stored entry.
                    checkFirstPending();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // Only a toast here; the task has already tried to show the dialog before this
                    // callback runs.
                    appContext.toast(appContext.getString(R.string.weixin_payment_query_failed) + "," + msg);
                }

                @Override
                public void onFailure(int failCode, String msg) {
                    appContext.toast(appContext.getString(R.string.weixin_payment_failed) + "," + msg);
                }
            }).start();
        }
    }

    /**
     * Checks one stored status. retryCount is shared by both error paths, and failedDialog is
     * reused while it is shown.
     */
    public class CheckTask {
        private WeixinPayStatus status;
        private CheckCallback callback;
        private int retryCount = 0;
        private WeixinPayCheckFailedDialog failedDialog = null;

        public CheckTask(WeixinPayStatus status, CheckCallback callback) {
            this.status = status;
            this.callback = callback;
            retryCount = 0;
        }

        public void start() {
            uploadStatus();
        }


        /**
         * Returns early when the view is gone or when the user cancelled the entry, which nulls
         * status.
         */
        public void showDialog(String msg) {
            RenewPolicy view = viewRef.get();
            if(view == null || status == null)
                return;

            // While the view asks for a retry, this posts itself again every second with the same
            // message; each pass still goes on to the dialog checks below.
            if(view.shouldRetry()) {
                handler.postDelayed(new ValueRunnable(msg) {
                    @Override
                    public void run() {
                        String msg = (String)value;
                        showDialog(msg);
                    }
                },1000);
            }

            if(!view.shouldShowFailedDialog())
                return;

            // The dialog is built once per task and reset to null on dismiss, so repeated calls
            // only retitle and reshow it.
            if(failedDialog == null) {
                failedDialog = new WeixinPayCheckFailedDialog();
                failedDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        failedDialog = null;
                    }
                });
                failedDialog.setContent(appContext.getString(R.string.you_can_try_again_or_contact_us) + "\n" +
                        appContext.getString(R.string.order_number) + "："+ status.getTradeNo() +"\n" +
                        appContext.getString(R.string.phone) +":" + userInfo.getAfterMarketPhone());
                failedDialog.setListener(new WeixinPayCheckFailedDialog.DialogActionListener() {
                    @Override
                    public void onCancel() {
                        // Cancel drops the entry from the stored list for good and nulls status,
                        // which also stops further showDialog passes.
                        statusList.getList().remove(status);
                        saveList();
                        status = null;
                    }

                    @Override
                    public void onRetry() {
                        // Retry starts a new task, with its own retry count, for the same entry
                        // and callback.
                        new CheckTask(status, callback).start();
                    }

                    @Override
                    public void onNextTime() {

                    }
                });
                // The after-sales phone shown in the dialog is refreshed from the server in the
                // background.
                ApiClient.getPhoneNumbers(null, new TripleHolder<PhoneNumberList>() {
                    @Override
                    public void onSuccess(PhoneNumberList info) {
                        if(info.getPhone() != null) {
                            String first = null;
                            String all = "";
                            for (PhoneNumber data : info.getPhone()) {
                                if(first == null)
                                    first = data.getPhoneNo();
                                all += data.getPhoneNo() +"\n";
                            }

                            // The first number returned becomes the stored after-sales phone if it
                            // differs.
                            if(first != null) {
                                if(!StringUtils.isEqual(first, userInfo.getAfterMarketPhone()))
                                    userInfo.setAfterMarketPhone(first);
                            }
                            // Content is rebuilt only if the dialog is still open and the entry
                            // was not cancelled meanwhile.
                            if(failedDialog != null && status != null) {
                                failedDialog.setContent(appContext.getString(R.string.you_can_try_again_or_contact_us) + "\n" +
                                        appContext.getString(R.string.order_number) + "：" + status.getTradeNo() + "\n" +
                                        appContext.getString(R.string.phone) + ":" + userInfo.getAfterMarketPhone());
                            }
                        }
                    }

                    @Override
                    public void onError(int failCode, String msg) {
                        AppLog.error("WeixinUnfinishedOrderCheckManager", "获取售后电话失败，错误码=" + failCode + ",消息=" + msg);
                    }
                });
            }

            // The title is the error message and is set on every call, even when the dialog
            // already exists.
            failedDialog.setTitle(msg);
            failedDialog.showDialog(fragmentManager);
        }

        /**
         * A final error shows the dialog first, then informs the callback; the entry stays stored.
         */
        public void onError(int errorCode, String msg) {
            showDialog(msg);

            if(callback != null)
                callback.onError(errorCode, msg);
        }

        /**
         * Confirmation is the only path in the task that removes the entry.
         */
        public void onSuccess() {
            statusList.getList().remove(status);
            saveList();

            if(callback != null)
                callback.onSuccess();
        }

        /**
         * A definite failure goes only to the callback, with no dialog, and the entry stays in the
         * stored list.
         */
        public void onFailure(int failCode, String msg) {
            if(callback != null)
                callback.onFailure(failCode, msg);
        }

        /**
         * Sends the trade number. SUCCESS confirms the payment; SYSTEMERROR, COMMUNICATIONFAIL and
         * transport errors are retried; any other error code is a definite failure with code 11.
         */
        public void uploadStatus() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("out_trade_no", status.getTradeNo());
            ApiClient.uploadRenewStatus(params, new TripleHolder<WeixinResult>() {
                @Override
                public void onSuccess(WeixinResult info) {
                    if (StringUtils.isEqual(info.getResultCode(), "SUCCESS")) {
                        CheckTask.this.onSuccess();
                    } else
                    if (StringUtils.isEqual(info.getErrorCode(), "SYSTEMERROR") ||
                            StringUtils.isEqual(info.getErrorCode(), "COMMUNICATIONFAIL")) {
                        // transient server errors are retried up to three times
                        retryCount++;
                        // retryCount is raised before this test, so there are three requests in
                        // all: after the third transient error retryCount is 3 and the task
                        // reports error code 10.
                        if (retryCount < 3) {
                            AppLog.info("WeixinUnfinishedOrderCheckManager", "retry count =" + retryCount + ",uploadRenewStatus");
                            uploadStatus();
                        } else {
                            AppLog.info("WeixinUnfinishedOrderCheckManager", "retry count exceed");
                            CheckTask.this.onError(10, appContext.getString(R.string.upload_renewal_status_failed_2) +"，"+ appContext.getString(R.string.number_of_attempts_exceeded));
                        }
                    } else {
                        AppLog.info("WeixinUnfinishedOrderCheckManager", "result=" + info.getErrorCodeDescription());
                        CheckTask.this.onFailure(11, appContext.getString(R.string.weixin_payment_failed) +","+ info.getErrorCodeDescription());
                    }
                }

                @Override
                public void onError(int failCode, String msg) {
                    // Transport errors use the same counter, so two system errors followed by one
                    // transport error also end the task, here with code 12.
                    retryCount++;
                    if (retryCount < 3) {
                        AppLog.info("WeixinUnfinishedOrderCheckManager", "retry count =" + retryCount + ",uploadRenewStatus");
                        uploadStatus();
                    } else {
                        AppLog.info("WeixinUnfinishedOrderCheckManager", "retry count exceed");
                        CheckTask.this.onError(12, appContext.getString(R.string.upload_renewal_status_failed_2) +"，"+appContext.getString(R.string.number_of_attempts_exceeded));
                    }
                }
            });
        }
    }

    /**
     * Results of a check: onSuccess for a confirmed payment, onError when retries ran out,
     * onFailure when the server reports the payment failed.
     */
    public interface CheckCallback {
        void onSuccess();
        void onError(int errorCode, String msg);
        void onFailure(int failCode, String msg);
    }}
