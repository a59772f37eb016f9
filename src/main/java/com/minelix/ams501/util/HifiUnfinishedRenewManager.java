/*
 * Keeps a saved list of unfinished renewals and sends each one to the renewal API, checking
 * account end dates when the outcome is unclear. A RenewAttempt either calls renewToHifi directly
 * or first calls retryCheckAccountInfo. A renewal API error falls back to the account check, which
 * then counts the renewal as done, sends it again or gives up. Success and failure both upload a
 * status record, save the list through the settings object and call the caller's callback. A
 * failure may also show a dialog, governed by a weakly held RenewPolicy.
 */
package com.minelix.ams501.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.data.HifiRenewStatus;
import com.minelix.ams501.data.HifiUnfinishedRenew;
import com.minelix.ams501.data.HifiUnfinishedRenewList;
import com.minelix.ams501.fragment.HifiRenewFailedDialog;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.hifi.data.Result;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.PhoneNumber;
import com.minelix.library.ourams.data.PhoneNumberList;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import com.minelix.library.util.DialogDismissListener;
import com.minelix.ams501.util.AppLog;
import app.prefs.AppSettings;
import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;
import com.minelix.library.util.ValueRunnable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class HifiUnfinishedRenewManager {
	private static final String TAG = "HifiUnfinishedRenewManager";
	
	public HifiUnfinishedRenewList renewList = null;
	public AppContext appContext;
	public AppSettings host;
	public FragmentManager fragmentManager;
	/**
	 * Weakly held, so the policy can be collected. With no policy, or a collected one, failures
	 * show no dialog.
	 */
	public WeakReference<RenewPolicy> listenerRef;
	public Handler handler = new Handler(Looper.getMainLooper());
	
	public interface RenewCallback {
		void onSuccess();
		void onFailure(int errorCode, String message);
	}
	
	/**
	 * One run of the renewal steps for a single list entry. A retry from the dialog makes a fresh
	 * instance.
	 */
	public class RenewAttempt {
		public HifiUnfinishedRenew renew;
		public RenewCallback callback;
		public int renewRetryCount = 0;
		public int queryRetryCount = 0;
		public HifiRenewFailedDialog failedDialog = null;
		
		public RenewAttempt(HifiUnfinishedRenew renew, RenewCallback callback) {
			this.renew = renew;
			this.callback = callback;
			// Resumes from the saved try count: a stored count of 2 gives 1 and a count of 0 gives
			// 0, so earlier tries count toward the limit of three.
			this.renewRetryCount = 0 < renew.getTryCount() ? renew.getTryCount() - 1 : 0;
			this.queryRetryCount = 0;
		}
		
		public void retryCheckAccountInfo() {
			long accountNo = appContext.mHifiAccountNo;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("accountNo", accountNo);
			HifiApi.checkSetInfo(params, new ResultCallback<AccountInfo>() {
				@Override
				public void onSuccess(AccountInfo accountInfo) {
					AccountInfo lastInfo = renew.getAccountInfo();
					// The end date marks a finished renewal. No stored info means this is the
					// baseline read, and a different date means the renewal took effect.
					if(lastInfo == null || !StringUtils.isEqual(accountInfo.getEndDate(), lastInfo.getEndDate())) {
						// 第1次获取信息则重试续费,有效期已经变更则认为续费成功
						if(null == lastInfo) {
							// 第一次获取
							AppLog.info(TAG, "first get account info ok");
							// The baseline is saved with the list, and then the renewal is sent
							// through the fall-through to renewToHifi below.
							renew.setAccountInfo(accountInfo);
							refresh(HifiUnfinishedRenewManager.this);
						} else {
							// 有效期变更,认为续费成功
							AppLog.info(TAG, "compare account info ok,date is changed");
							onRenewSuccess();
							return;
						}
					} else {
						AppLog.info(TAG, "compare account info not ok,date is not changed");
						// Example: starting at 1, an unchanged date makes it 2 and the renewal is
						// sent again with try count 3. The next unchanged date makes it 3 and the
						// attempt fails with code 2.
						if(++renewRetryCount >= 3) {
							AppLog.info(TAG, "retry count exceed");
							onRenewFailed(2, "套餐续费失败，尝试次数超出");
							return;
						} else {
							AppLog.info(TAG, "retry count =" + renewRetryCount +",renewToHifi");
							renew.setTryCount(renewRetryCount + 1);
						}
					}
					
					renewToHifi();
				}
				@Override
				public void onError(int errorCode, String message) {
					AppLog.info(TAG, "failed to get accountInfo,errorCode=" + errorCode + ",message=" + message);
					// Four query errors in a row end the attempt with code 3. Each earlier error
					// repeats the query at once, with no delay.
					if(++queryRetryCount >= 4) {
						AppLog.info(TAG, "retry query count exceed");
						onRenewFailed(3, "套餐续费失败，无法查询套餐信息");
						return;
					} else {
						AppLog.info(TAG, "retry query count =" + queryRetryCount +",retryCheckAccountInfo");
						retryCheckAccountInfo();
					}
				}
			});
		}
		
		public void onRenewFailed(int errorCode, String error) {
			// 上报失败状态
			HifiRenewStatus status = new HifiRenewStatus();
			status.setTradeNo(renew.getTradeNo());
			status.setTryCount(renew.getTryCount());
			status.setStatus(error);
			status.setTime(System.currentTimeMillis());
			appContext.mHifiRenewStatusUploadManager.uploadRenewStatus(status, null);
			// 清除尝试次数
			renew.setTryCount(0);
			refresh(HifiUnfinishedRenewManager.this);
			
			showFailedDialog(error);
			
			if(callback != null) {
				callback.onFailure(errorCode, error);
			}
		}
		
		public void showFailedDialog(String error) {
			if(listenerRef == null) {
				return;
			}
			RenewPolicy policy = listenerRef.get();
			if(policy == null) {
				return;
			}
			
			// 如果允许重试,直接延时再次显示
			boolean shouldRetry = policy.shouldRetry();
			// While the policy keeps returning true, each call queues another call one second
			// later. This repeats until shouldRetry returns false or the policy is collected.
			if(shouldRetry) {
				handler.postDelayed(new ValueRunnable(error){
					@Override
					public void run() {
						showFailedDialog((String) value);
					}
				}, 1000);
			}
			
			boolean shouldShow = policy.shouldShowFailedDialog();
			if(shouldShow) {
				failedDialog = new HifiRenewFailedDialog();
				failedDialog.setDismissListener(new DialogDismissListener() {
					@Override
					public void onDismiss() {
						failedDialog = null;
					}
				});
				failedDialog.setTitle(error);
				failedDialog.setContent("您可以重试，也可以联系我们\n单号："
	        			+ renew.getTradeNo()
	        			+ "\n电话:" + host.getAfterMarketPhone());
				failedDialog.setListener(new HifiRenewFailedDialog.RenewFailedListener() {
					@Override
					public void onNextTime() {
						// nothing to do
					}
					@Override
					public void onCancel() {
						// Cancel removes the entry from the saved list and nulls renew. This also
						// stops the phone lookup below from rewriting the dialog.
						getRenewList(HifiUnfinishedRenewManager.this).getList().remove(renew);
						refresh(HifiUnfinishedRenewManager.this);
						renew = null;
					}
					@Override
					public void onRetry() {
						// The try count was reset to 0 on failure, so the new attempt starts with
						// no retries and renewToHifi sets the count back to 1.
						new RenewAttempt(renew, callback).startRenew(false);
					}
				});
				// Refreshes the after-sales phone number. The first number returned replaces the
				// stored one when it differs, and an open dialog's text is rebuilt with it.
				ApiClient.getPhoneNumbers(null, new TripleHolder<PhoneNumberList>() {
					@Override
					public void onSuccess(PhoneNumberList result) {
						if(result.getPhone() != null) {
			    			String phone = null;
			    			String content = "";
			    			for(PhoneNumber number : result.getPhone()) {
			    				if(null == phone) {
			    					phone = number.getPhoneNo();
			    				}
			    				content += number.getPhoneNo() + "\n";
			    			}
			    			
			    			if(phone != null && !StringUtils.isEqual(phone, host.getAfterMarketPhone())) {
			    				host.setAfterMarketPhone(phone);
			    			}

			    			if(failedDialog != null && renew != null) {
			    				failedDialog.setContent("您可以重试，也可以联系我们\n单号："
			    	        			+ renew.getTradeNo()
			    	        			+ "\n电话:" + host.getAfterMarketPhone());
			    			}
			    		}
					}
					@Override
					public void onError(int errorCode, String message) {
						AppLog.error(TAG, "获取售后电话失败，错误码=" + errorCode + ",消息=" + message);
					}
				});
				failedDialog.showDialog(fragmentManager);
			}
		}
		
		public void renewToHifi() {
			// The count is at least 1 once a request has been sent, so a restarted attempt resumes
			// with the right retry count.
			if(renew.getTryCount() == 0) {
				renew.setTryCount(1);
			}
			refresh(HifiUnfinishedRenewManager.this);
			
			int month = renew.getMonth();

			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("accountNo", appContext.mHifiAccountNo);
			param.put("price", renew.getPrice());
			param.put("month", month);
			HifiApi.renewSet(param, new ResultCallback<Result>() {
				@Override
				public void onSuccess(Result result) {
					if(result.isResult()){
						onRenewSuccess();
					} else {
						AppLog.info(TAG, "renew result is not true");
				        onRenewFailed(2, "套餐续费失败，HIFI结果不成功");
					}
				}
				@Override
				public void onError(int errorCode, String message) {
					AppLog.info(TAG, "failed to get renew result,errorCode=" + errorCode + ",message=" + message);
					// An error leaves the outcome unknown, so the account end date is checked to
					// tell whether the renewal went through. The query counter starts fresh for
					// that check.
					queryRetryCount = 0;// retryCheckAccountInfo中会累加,需要重置为0
					retryCheckAccountInfo();
				}
			});
		}
		
		public void onRenewSuccess() {
			// 从未完成列表中移除并保存
			getRenewList(HifiUnfinishedRenewManager.this).getList().remove(renew);
			refresh(HifiUnfinishedRenewManager.this);
			
			HifiRenewStatus status = new HifiRenewStatus();
			status.setTradeNo(renew.getTradeNo());
			status.setTryCount(renew.getTryCount());
			status.setStatus("ok");
			status.setTime(System.currentTimeMillis());
			appContext.mHifiRenewStatusUploadManager.uploadRenewStatus(status, null);
			
			appContext.toast("套餐续费成功");
			
			// The account state is updated and a local broadcast is sent before the caller's
			// callback runs.
			appContext.mHifiAccountState.setState(6);
			Intent mintent = new Intent("com.minelix.ams501.hifi.AccountStateChange");
			appContext.mLocalBroadcastManager.sendBroadcast(mintent);
			if(callback != null) {
				callback.onSuccess();
			}
		}
		
		/**
		 * With needCheck set, the account is read first, so a renewal that earlier went through is
		 * detected before another request is sent.
		 */
		public void startRenew(boolean needCheck) {
			if(!needCheck) {
				renewToHifi();
			} else {
				retryCheckAccountInfo();
			}
		}
	}
	
	/**
	 * Saves the whole list through the settings object. The attempt steps call this after they
	 * change an entry or the list.
	 */
	public static void refresh(HifiUnfinishedRenewManager manager) {
		manager.saveList();
	}
	
	public static HifiUnfinishedRenewList getRenewList(HifiUnfinishedRenewManager manager) {
		return manager.renewList;
	}
	
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	
	public HifiUnfinishedRenewManager(AppContext appContext, AppSettings host) {
		this.appContext = appContext;
		this.host = host;
		// The list is loaded once here and later written back whole by saveList.
		this.renewList = this.host.getHifiUnfinishedRenewList();
	}
	
	public void addAndRenew(HifiUnfinishedRenew renew, RenewCallback callback) {
		addAndStart(renew, callback, false);
	}
	
	public void addAndStart(HifiUnfinishedRenew renew, RenewCallback callback, boolean needCheck) {
		// The new entry is only added in memory here. It is saved when the attempt first calls
		// refresh.
		renewList.getList().add(renew);
		new RenewAttempt(renew, callback).startRenew(needCheck);
	}
	
	public void renewNext() {
		List<HifiUnfinishedRenew> list = renewList.getList();
		// Takes the head entry. A success removes it, so the recursive call moves on to the next
		// one, while a failure stops the chain and leaves the entry in place.
		if(list.size() > 0) {
			HifiUnfinishedRenew renew = list.get(0);
			new RenewAttempt(renew, new RenewCallback() {
				@Override
				public void onSuccess() {
					renewNext();
				}
				
				@Override
				public void onFailure(int errorCode, String message) {
				}
				
			}).startRenew(true);
		}
	}
	
	public final void saveList() {
		host.setHifiUnfinishedRenewList(renewList);
	}
}
