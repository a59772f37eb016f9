/*
 * Drives a paid renewal of the Hifi account. showRenewOptions offers four durations, and each
 * builds a priced template order for checkRenewPermission. That method shows a waiting dialog and
 * asks the server whether the duration may be bought. If it may, queryAccountAndPay fetches
 * account info, then either submits an Alipay order at once (GlobalConfig.directAlipay) or hands
 * an order/month/account bundle to showPaymentChoose, which offers Alipay or WeChat. Results go to
 * the optional listener, and fragmentManager must be set before any dialog is shown.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.R;
import com.minelix.ams501.data.HifiUnfinishedRenew;
import com.minelix.ams501.fragment.ForceWaitingDialogFragment;
import com.minelix.ams501.fragment.HifiRenewDialogFragment;
import com.minelix.ams501.fragment.PaymentChooseDialogFragment;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.hifi.data.Result;
import com.minelix.dms500.AppContext;

import com.minelix.library.util.DialogDismissListener;
import app.hifi.api.HifiApi;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;
import payment.PayOrder;
import com.minelix.library.util.ValueRunnable;

import java.util.HashMap;

public class HifiRenewAgent {

	/**
	 * Non-null only while a waiting dialog is up. It is cleared by dismissWaitingDialog and by the
	 * dialog's own dismiss listener, so showWaitingDialog never stacks a second one.
	 */
	public ForceWaitingDialogFragment waitingDialog;
	public FragmentManager fragmentManager;
	/**
	 * Besides gating showPaymentChoose, the guard is passed to the account check that runs after a
	 * direct Alipay payment succeeds.
	 */
	public RenewPolicy renewGuard;//若非null，在检测到renewGuard不可见时，不能展示续费dialog
	/**
	 * Bound to the main looper, so the 1 s retry and the 700 ms post-payment account check run on
	 * the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public interface RenewListener{
		void onSuccess();
		/**
		 * errCode is the server's code, 1 when the package may not be bought, or the payment
		 * channel's code.
		 */
		void onFailure(int errCode,String msg);
	}
	public RenewListener listener;
	/**
	 * Non-null while the payment choice dialog is up, which keeps showPaymentChoose from opening a
	 * second one.
	 */
	public PaymentChooseDialogFragment paymentChooseDialog;
	/**
	 * Captured once at construction. It is the source of strings, toasts, the account number and
	 * both payment managers.
	 */
	public AppContext appContext =AppContext.getInstance();
	public HifiRenewAgent() {
		
	}
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	public void setRenewGuard(RenewPolicy renewGuard) {
		this.renewGuard = renewGuard;
	}

	public void setListener(RenewListener listener) {
		this.listener = listener;
	}

	/**
	 * Each choice charges 12 per month (1→12, 3→36, 6→72, 12→144), uses one string resource for
	 * both subject and body, sets status 1 and passes the order to checkRenewPermission.
	 */
	public void showRenewOptions(){
		HifiRenewDialogFragment dialog =new HifiRenewDialogFragment();
		dialog.setListener(new HifiRenewDialogFragment.RenewChoiceListener() {
			@Override
			public void onRenew1Month() {
				// 1个月续费12元
				PayOrder orderInfo=new PayOrder(){
					@Override
					public void onSuccess() {
						
					}

					@Override
					public void onFailure(int errCode, String msg) {
						
					}
				};
				orderInfo.setSubject(appContext.getString(R.string.package_renewal_for_one_month));
				orderInfo.setBody(appContext.getString(R.string.package_renewal_for_one_month));
				orderInfo.setAmount(12.00);
				orderInfo.setStatus(1);


				int month =1;
				checkRenewPermission(month, orderInfo);

			}

			@Override
			public void onRenew6Months() {
				// 6个月续费72元
				PayOrder orderInfo=new PayOrder(){
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int errCode, String msg) {
					}
				};
				orderInfo.setSubject(appContext.getString(R.string.package_renewal_for_half_year));
				orderInfo.setBody(appContext.getString(R.string.package_renewal_for_half_year));
				orderInfo.setAmount(72.00);
				orderInfo.setStatus(1);


				int month =6;
				checkRenewPermission(month, orderInfo);

			}

			@Override
			public void onRenew12Months() {
				// 12个月续费144元
				PayOrder orderInfo=new PayOrder(){
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int errCode, String msg) {
					}
				};
				orderInfo.setSubject(appContext.getString(R.string.package_renewal_for_one_year));
				orderInfo.setBody(appContext.getString(R.string.package_renewal_for_one_year));
				orderInfo.setAmount(144.00);
				orderInfo.setStatus(1);


				int month =12;
				checkRenewPermission(month, orderInfo);
			}

			@Override
			public void onRenew3Months() {
				// 3个月续费36元
				PayOrder orderInfo=new PayOrder(){
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int errCode, String msg) {
					}
				};
				orderInfo.setSubject(appContext.getString(R.string.package_renewal_for_3_months));
				orderInfo.setBody(appContext.getString(R.string.package_renewal_for_3_months));
				orderInfo.setAmount(36.00);
				orderInfo.setStatus(1);


				int month =3;
				checkRenewPermission(month, orderInfo);
			}
		});
		// Requires fragmentManager to be set; with a null manager the dialog has nowhere to
		// attach.
		dialog.showDialog(fragmentManager);
	}

	/**
	 * Uses dismissAllowingStateLoss because it is called from network and payment callbacks that
	 * may arrive after the host has saved its state.
	 */
	public void dismissWaitingDialog(){
		if (waitingDialog!=null){
			waitingDialog.dismissAllowingStateLoss();
			waitingDialog = null;
		}
	}
	/**
	 * Does nothing if a waiting dialog is already up, so the repeated calls on the payment paths
	 * are harmless.
	 */
	public void showWaitingDialog(){
		if(waitingDialog == null){
			waitingDialog = new ForceWaitingDialogFragment();
			waitingDialog.setDismissListener(new DialogDismissListener() {
				@Override
				public void onDismiss() {
					waitingDialog = null;
				}
			});
			waitingDialog.showDialog(fragmentManager);
		}
	}
	/**
	 * Opens the waiting dialog that stays up through the permission check and account query. It is
	 * closed on each failure, or once payment finishes.
	 */
	public void checkRenewPermission(final int month,final PayOrder orderInfo){
		showWaitingDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("accountNo", appContext.mHifiAccountNo);
		params.put("month", month);
		HifiApi.checkBuyPermission(params, new TripleHolder<Result>(orderInfo, month){

			@Override
			public void onError(int errCode, String msg) {
				appContext.toast(appContext.getString(R.string.query_payment_permission_failed), errCode, msg);
				if(listener!=null){
					listener.onFailure(errCode,msg);
				}
				dismissWaitingDialog();
			}
			@Override
			public void onSuccess(Result result) {
				// On a negative answer, the listener gets code 1 together with the same message
				// that was toasted.
				if(result.isResult()){
					queryAccountAndPay(month,orderInfo);
				}else{
					appContext.toast(appContext.getString(R.string.current_package_not_allow_to_buy));
					if(listener!=null){
						listener.onFailure(1,appContext.getString(R.string.current_package_not_allow_to_buy));
					}
					dismissWaitingDialog();
				}

			}

		});
	}
	/**
	 * Expects the waiting dialog from checkRenewPermission to still be showing; only its failure
	 * and choice-dialog paths close it.
	 */
	public void queryAccountAndPay(final int month,final PayOrder orderInfo){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("accountNo", appContext.mHifiAccountNo);
		HifiApi.checkSetInfo(params, new TripleHolder<AccountInfo>(orderInfo, month){
			@Override
			public void onError(int errCode, String msg) {
				appContext.toast(appContext.getString(R.string.query_account_info_failed), errCode, msg);
				if(listener!=null){
					listener.onFailure(errCode,msg);
				}
				dismissWaitingDialog();
			}
			@Override
			public void onSuccess(AccountInfo accountInfo) {
				// This map shadows the request params. showPaymentChoose reads it back by the keys
				// "orderInfo", "month" and "accountInfo" with casts, so the keys and types must
				// match.
				final HashMap<String,Object> params = new HashMap<String,Object>();


				params.put("orderInfo", orderInfo);
				params.put("month",month);
				params.put("accountInfo", accountInfo);

				if(GlobalConfig.directAlipay) {
					PayOrder alipayOrder=new PayOrder(){
						@Override
						public void onSuccess() {
							AppLog.log("HifiRenewAgent", "支付成功");
							appContext.toast(appContext.getString(R.string.payment_successful));
							// After success it waits 700 ms, then refreshes account details with
							// the same guard and fragment manager, notifies the listener and
							// closes the waiting dialog.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									HifiCheckAccountAgent checkAccountAgent= new HifiCheckAccountAgent();
									checkAccountAgent.setVisibilityChecker(renewGuard);
									checkAccountAgent.setFragmentManager(fragmentManager);
									checkAccountAgent.fetchAccountDetail(null,null);
									if(listener!=null){
										listener.onSuccess();
									}
									dismissWaitingDialog();
								}
							},700);
						}

						@Override
						public void onFailure(int errCode, String msg) {
							AppLog.log("HifiRenewAgent", "支付失败，错误码：" + errCode + ",信息:" + msg);
							// Code 6001 reaches the listener without a toast; other codes are
							// toasted.
							if (errCode!= 6001) {
								appContext.toast(appContext.getString(R.string.payment_fail), errCode, msg);
							}
							if(listener!=null){
								listener.onFailure(errCode,msg);
							}
							dismissWaitingDialog();
						}
					};
					// The real order starts from the template. Only then does testPayment replace
					// the amount with 0.01, then a new out-trade number is set, and the month is
					// kept in tag.
					alipayOrder.copyFrom(orderInfo);
					if(GlobalConfig.testPayment){
						//支付测试代码，用时 清掉以下this
						alipayOrder.setAmount(0.01d);
					}
					alipayOrder.setOutTradeNo(appContext.mAlipayManager.createOutTradeNo());
					alipayOrder.tag = month;
					alipayOrder.setStatus(1);
					// After submission, the template also receives this out-trade number, so later
					// reads of orderInfo see it.
					appContext.mAlipayManager.submitOrder(alipayOrder);
					showWaitingDialog();
					//设置商户订单号
					orderInfo.setOutTradeNo(alipayOrder.getOutTradeNo());
				}else {
					// Closes the waiting dialog first so it is not stacked over the payment choice
					// dialog.
					dismissWaitingDialog();
					showPaymentChoose(params);
				}

			}
		});


	}
	public void showPaymentChoose(final HashMap<String,Object> params){
		// A retry schedules another call in 1 s but does not return, so the visibility check below
		// still runs on this call.
		if(renewGuard!=null&&renewGuard.shouldRetry()){
			// 需要重试时，延迟1秒重新展示支付选择dialog
			handler.postDelayed(new ValueRunnable() {
				@Override
				public void run() {
					showPaymentChoose(params);
				}
			},1000);
		}
		// Shows the dialog only with no guard or a guard that allows it, and only when no choice
		// dialog is already up.
		if(renewGuard==null||renewGuard.shouldShowFailedDialog()){
			//如果有守护对象，则在检测到该对象可见时，才会显示dialog
			if(paymentChooseDialog==null) {
				paymentChooseDialog=new PaymentChooseDialogFragment();
				paymentChooseDialog.setDismissListener(new DialogDismissListener() {
					@Override
					public void onDismiss() {
						paymentChooseDialog=null;
					}
				});
				paymentChooseDialog.setListener(new PaymentChooseDialogFragment.PaymentListener(){
					@Override
					public void onAlipaySelected() {
						// month is unboxed from Integer, so a missing "month" entry throws here.
						final PayOrder orderInfo=(PayOrder) params.get("orderInfo");
						final int month=(Integer)params.get("month");
						AccountInfo accountInfo= (AccountInfo) params.get("accountInfo");

						// Unlike the direct Alipay path, success here notifies the listener at
						// once, with no delayed account refresh.
						PayOrder alipayOrder=new PayOrder(){
							@Override
							public void onSuccess() {
								AppLog.log("HifiRenewAgent", "支付成功");
								appContext.toast(appContext.getString(R.string.payment_successful));
								if(listener!=null){
									listener.onSuccess();
								}
								dismissWaitingDialog();
							}

							@Override
							public void onFailure(int errCode, String msg) {
								AppLog.log("HifiRenewAgent", "支付失败，错误码：" + errCode + ",信息:" + msg);
								if (errCode!= 6001) {
									appContext.toast(appContext.getString(R.string.payment_fail), errCode, msg);
								}
								if(listener!=null){
									listener.onFailure(errCode,msg);
								}
								dismissWaitingDialog();
							}
						};
						alipayOrder.copyFrom(orderInfo);
						if(GlobalConfig.testPayment){
							//支付测试代码，用时 清掉以下this
							alipayOrder.setAmount(0.01d);
						}
						alipayOrder.setOutTradeNo(appContext.mAlipayManager.createOutTradeNo());
						alipayOrder.tag = month;
						alipayOrder.setStatus(1);
						appContext.mAlipayManager.submitOrder(alipayOrder);
						showWaitingDialog();
						//设置商户订单号
						orderInfo.setOutTradeNo(alipayOrder.getOutTradeNo());
					}

					@Override
					public void onWeixinSelected() {
						final PayOrder orderInfo=(PayOrder) params.get("orderInfo");
						final int month=(Integer)params.get("month");
						final AccountInfo accountInfo= (AccountInfo) params.get("accountInfo");

						// WeChat orders report through onFailure (always toasted), onFail (6001
						// not toasted) and onCancel. Cancel only closes the waiting dialog and
						// never calls the listener.
						app.weixinpay.PayOrder weixinOrder=new app.weixinpay.PayOrder(){
							@Override
							public void onFailure(int errCode, String msg) {
								AppLog.log("HifiRenewAgent", "支付失败，错误码：" + errCode + ",信息:" + msg);
								appContext.toast(appContext.getString(R.string.payment_fail), errCode, msg);
								if(listener!=null){
									listener.onFailure(errCode,msg);
								}
								dismissWaitingDialog();
							}
							@Override
							public void onSuccess() {
								AppLog.log("HifiRenewAgent", "支付成功");
								appContext.toast(appContext.getString(R.string.payment_successful));
								// Records the purchase for the unfinished-renew manager with try
								// count 0. Price comes from the template amount, not the 0.01 test
								// amount, and the trade number is the one copied into orderInfo
								// after submission.
								HifiUnfinishedRenew unfinishedRenew=new HifiUnfinishedRenew();
								unfinishedRenew.setAccountInfo(accountInfo);
								unfinishedRenew.setTryCount(0);
								unfinishedRenew.setMonth(month);
								unfinishedRenew.setPrice(orderInfo.getAmount());
								unfinishedRenew.setTradeNo(orderInfo.getOutTradeNo());
								// The manager's result is forwarded to the listener, but the
								// waiting dialog closes right away without waiting for it.
								appContext.mHifiUnfinishedRenewManager.addAndRenew(unfinishedRenew, new HifiUnfinishedRenewManager.RenewCallback(){

									@Override
									public void onSuccess() {
										if(listener!=null){
											listener.onSuccess();
										}
									}
									@Override
									public void onFailure(int errCode, String msg) {
										if(listener!=null){
											listener.onFailure(errCode,msg);
										}
									}
								});
								dismissWaitingDialog();
							}
							@Override
							public void onCancel() {
								dismissWaitingDialog();
							}

							@Override
							public void onFail(int errCode, String msg) {
								AppLog.log("HifiRenewAgent", "支付失败，错误码：" + errCode + ",信息:" + msg);
								if (errCode!= 6001) {
									appContext.toast(appContext.getString(R.string.payment_fail), errCode, msg);
								}
								if(listener!=null){
									listener.onFailure(errCode,msg);
								}
								dismissWaitingDialog();
							}
						};
						weixinOrder.copyFrom(orderInfo);
						if(GlobalConfig.testPayment){
							//支付测试代码，用时 清掉以下this
							weixinOrder.setAmount(0.01d);
						}
						// WeChat uses its own manager's order number rather than the Alipay one.
						weixinOrder.setOutTradeNo(appContext.mWeixinPayManager.generateOrderNo());
						weixinOrder.tag = month;
						weixinOrder.setStatus(1);
						appContext.mWeixinPayManager.submitOrder(weixinOrder);
						showWaitingDialog();
						//设置商户订单号
						orderInfo.setOutTradeNo(weixinOrder.getOutTradeNo());
					}

				});
				paymentChooseDialog.showDialog(fragmentManager);
			}
		}
	}

}
