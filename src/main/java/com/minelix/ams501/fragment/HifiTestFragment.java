/*
 * Binds the buttons of one screen to separate account, renewal, payment and support actions, most
 * of which send a single server request and log or toast the result. Account lookup, renewal
 * record and phone number calls go through HifiApi or ApiClient with callbacks. Data needed later
 * in a callback travels in the TripleHolder's first and second slots. A WeChat API object is
 * created and registered when the view is created, released in onDestroy, and used by the order
 * button to send a pay request. phoneText, filled by the phone-number button, is shared with the
 * dialog button.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.data.HifiUnfinishedRenew;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.util.HifiUnfinishedRenewManager;
import com.minelix.library.ourams.data.PhoneNumber;
import com.minelix.library.ourams.data.PhoneNumberList;
import com.minelix.library.ourams.data.RenewRecordList;
import com.minelix.library.ourams.data.WeixinOrderInfo;

import com.minelix.library.ourams.ApiClient;
import com.minelix.library.util.DialogDismissListener;
import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.weixin.WeixinApi;
import com.minelix.ams501.weixin.WeixinApiFactory;
import com.minelix.ams501.weixin.WxPayRequest;
import payment.PayOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HifiTestFragment extends BaseSupportFragment
{
    private static final String TAG = "HifiTestFragment";
    /**
     * Set true in bindButtons and cleared by the next onResume.
     */
    public boolean ready;
    /**
     * Newline-joined list of support numbers from the last successful phone lookup; null until
     * then.
     */
    public String phoneText = null;
    public WeixinApi wxApi;
    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_test;
    }
    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);
        bindButtons(v);
        // Buttons are bound before wxApi exists, which works because wxApi is read only inside
        // click handlers.
        wxApi = WeixinApiFactory.createApi(getActivity(), "YOUR_WEIXIN_APP_ID", false);
        wxApi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the WeChat API object created in onViewCreated; if onViewCreated never ran,
        // wxApi is still null here.
        wxApi.release();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(ready)
        {
            ready = false;
        }
    }

    public void bindButtons(View v)
    {
        ready = true;

        View btn;
        TextView btnText;

        btn = v.findViewById(R.id.btn_1);
        // btn_1 and btn_2 are cast to TextView to set their labels, so the layout must declare
        // them as TextView or a subclass such as Button.
        btnText = (TextView)btn;
        btnText.setText("账户信息");
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("accountNo", appContext.mHifiAccountNo);

                // Looks up account info for the stored account number and only logs it; failures
                // are ignored.
                HifiApi.checkSetInfo(params, new ResultCallback<AccountInfo>() {
                    @Override
                    public void onError(int resultCode, String resultInfo) {

                    }

                    @Override
                    public void onSuccess(AccountInfo data) {
                        AppLog.d(TAG, "data=" + data);
                    }
                });
            }
        });

        btn = v.findViewById(R.id.btn_2);
        btnText = (TextView)btn;
        btnText.setText("续费1个月");
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The PayOrder's own callbacks are empty; here it only carries the subject, amount
                // and trade number into the renewal record.
                final PayOrder payOrder = new PayOrder() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int code, String reason) {

                    }
                };

                payOrder.setSubject("套餐续费一个月");
                payOrder.setBody("套餐续费一个月");
                payOrder.setAmount(12.0);
                payOrder.setStatus(1);
                payOrder.setOutTradeNo("GHB0133920160921161725");

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("accountNo", appContext.mHifiAccountNo);

                // payOrder and the month count 1 are handed to the holder and read back in
                // onSuccess as first and second, so the casts there must match these types:
                // PayOrder, and Integer from the autoboxed int.
                HifiApi.checkSetInfo(params, new TripleHolder<AccountInfo>(payOrder, 1) {
                    @Override
                    public void onError(int resultCode, String resultInfo) {
                        showToastDetail("查询账户信息失败", resultCode, resultInfo);
                    }

                    @Override
                    public void onSuccess(AccountInfo data) {
                        PayOrder payOrder = (PayOrder)first;
                        int month = (Integer)second;

                        // A pending renewal starts with zero tries; the manager's addAndRenew
                        // receives it along with a callback that toasts the outcome.
                        HifiUnfinishedRenew unfinishedRenew = new HifiUnfinishedRenew();
                        unfinishedRenew.setAccountInfo(data);
                        unfinishedRenew.setTryCount(0);
                        unfinishedRenew.setMonth(month);
                        unfinishedRenew.setPrice(payOrder.getAmount());
                        unfinishedRenew.setTradeNo(payOrder.getOutTradeNo());

                        appContext.mHifiUnfinishedRenewManager.addAndRenew(unfinishedRenew, new HifiUnfinishedRenewManager.RenewCallback() {
                            @Override
                            public void onSuccess() {
                                showToast("续费成功");
                            }

                            @Override
                            public void onFailure(int result, String message) {
                                showToast("续费失败");
                            }
                        });
                    }
                });
            }
        });

        v.findViewById(R.id.btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HifiRenewFailedDialog dialog = new HifiRenewFailedDialog();
                dialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });

                dialog.setTitle("错误");
                // Content shows the support numbers fetched by btn_4 when present, otherwise the
                // after-market phone stored in settings.
                dialog.setContent("您可以重试，也可以联系我们\n单号：" +
                        "123456789" + "\n电话:" +
                        (phoneText != null ? phoneText :
                                settings.getAfterMarketPhone())
                );
                // All three dialog callbacks are empty, so choosing retry, next time or cancel
                // triggers no further action from this fragment.
                dialog.setListener(new HifiRenewFailedDialog.RenewFailedListener() {
                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onNextTime() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                dialog.showDialog(getFragmentManager());
            }
        });

        v.findViewById(R.id.btn_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches support phone numbers with no parameters.
                ApiClient.getPhoneNumbers(null,
                        new TripleHolder<PhoneNumberList>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.e(TAG,"获取售后电话失败，" +
                                "错误码=" + errorCode + ",消息=" + message);
                    }

                    @Override
                    public void onSuccess(PhoneNumberList phoneNumberList) {
                        if(phoneNumberList.getPhone() != null){
                            String firstPhone = null;
                            String phoneTemp = "";
                            // firstPhone ends as the first non-null number, and phoneTemp gets
                            // every number followed by a newline, e.g. numbers A and B give
                            // "A\nB\n".
                            for(PhoneNumber phoneNumber : phoneNumberList.getPhone()){
                                if(firstPhone == null){
                                    firstPhone = phoneNumber.getPhoneNo();
                                }
                                phoneTemp += phoneNumber.getPhoneNo();
                                phoneTemp += "\n";
                            }

                            // With no usable number, neither settings nor phoneText change.
                            // Otherwise the first number is saved as the after-market phone only
                            // when it differs, and phoneText takes the whole list.
                            if(firstPhone != null){
                                if(!StringUtils.isEqual(firstPhone,
                                        settings.getAfterMarketPhone())){
                                    settings.setAfterMarketPhone(firstPhone);
                                }
                                phoneText = phoneTemp;
                            }
                        }
                    }
                });
            }
        });

        v.findViewById(R.id.btn_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<String, Object>();

                // Requests the first ten renewal records and only logs them.
                params.put("startItem", 0);
                params.put("maxItem", 10);
                ApiClient.getRenewRecords(params, new TripleHolder<RenewRecordList>() {
                    @Override
                    public void onError(int errorCode, String message) {

                    }

                    @Override
                    public void onSuccess(RenewRecordList data) {
                        AppLog.d(TAG,"data=" + data);
                    }
                });
            }
        });

        v.findViewById(R.id.btn_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the paged renewal record list on the main controller's stack.
                HifiRenewRecordListFragment fragment = new HifiRenewRecordListFragment();
                getMainController().pushFragment(fragment);
            }
        });

        v.findViewById(R.id.btn_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        v.findViewById(R.id.btn_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trade number is a fixed prefix plus a 14-digit local timestamp, so two
                // clicks within the same second produce the same value.
                String orderString = "GHA01030"
                        + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                        .format(new Date());

                final HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("body","商品名称");
                params.put("detail","商品详情");
                params.put("out_trade_no",orderString);
                params.put("total_fee",1);
                params.put("attach",orderString);

                // The params map is also passed to the holder, so onSuccess can read it back as
                // first.
                ApiClient.createOrder(params,
                new TripleHolder<WeixinOrderInfo>(params) {
                    @Override
                    public void onError(int errorCode, String message) {

                    }

                    @Override
                    public void onSuccess(WeixinOrderInfo data) {
                        AppLog.d(TAG,"weixinOrderInfo=" + data);

                        HashMap<String, Object> localParams =
                                (HashMap<String, Object>)first;

                        // Copies each signing field of the server's order reply into the pay
                        // request unchanged; sendPayRequest's boolean result is only logged.
                        WxPayRequest payRequest = new WxPayRequest();
                        payRequest.appId = data.getAppid();
                        payRequest.partnerId = data.getPartnerid();
                        payRequest.prepayId = data.getPrepayid();
                        payRequest.nonceStr = data.getNoncestr();
                        payRequest.timeStamp = data.getTimestamp();
                        payRequest.packageValue = data.getPackageValue();
                        payRequest.sign = data.getSign();
                        boolean result = wxApi.sendPayRequest(payRequest);
                        AppLog.d("PAY_GET", "result=" + result);
                    }
                });
            }
        });
    }

}
