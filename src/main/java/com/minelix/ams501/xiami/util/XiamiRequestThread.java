/*
 * Runs one Xiami SDK call on its own thread, parses the JSON result into a XiamiApiResponse and
 * reports the outcome through the callback. Valid data goes to onResponse; every other outcome
 * goes to onFailure with a local error code. A static lock shared by all instances makes these
 * requests run one at a time. The callback is invoked on this worker thread while that lock is
 * still held.
 */
package com.minelix.ams501.xiami.util;

import com.minelix.ams501.xiami.data.XiamiApiResponse;
import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.google.gson.Gson;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.sdk.XiamiSDK;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XiamiRequestThread extends Thread {
	/**
	 * Static, so every instance shares it and requests from different threads are serialized.
	 */
	private static Lock mLock = new ReentrantLock();
	private final String TAG="XiamiRequestThread";
	HashMap<String, Object> mParams;
	String mStrMethod;
	XiamiSDK mXiamiSDK;
	IXiamiRequestThreadCallback callback;
	/**
	 * When true, the raw result string is logged as well.
	 */
	private boolean mNeedDebug=false;
	public XiamiRequestThread(XiamiSDK xiamiSDK, String strMethod,HashMap<String, Object> params,IXiamiRequestThreadCallback cb) {
		mXiamiSDK = xiamiSDK;
		mParams = params;
		mStrMethod = strMethod;
		callback=cb;
		
	}
	@Override
	public void run(){
		mLock.lock();
		try {
		do {
			try {
				AppLog.d(TAG,"mParams="+mParams);
				
				RequestManager requestManager = RequestManager.getInstance();
				
				// Blocks until the SDK returns; its checked exceptions are mapped to codes 1001 to
				// 1004 below.
				String result=mXiamiSDK.xiamiSDKRequest(mStrMethod, mParams);
				if(mNeedDebug)
					AppLog.d(TAG,"result="+result);
				if(!StringUtils.isEmpty(result)){
					Gson gson = requestManager.getGson();
					XiamiApiResponse response=gson.fromJson(result, XiamiApiResponse.class);		    			
	    			if (requestManager.isResponseValid(response)) {
	    				if(response.getState()==0){
	    					if(callback!=null)
	    						callback.onResponse(response.getData());
	    					break;
	    				}else{
	    					if(callback!=null)	    					
	    						setError(1013, "error state="+response.getState()+",message="+response.getMessage());
	    					break;
	    				}
	    			}else{
	    				// The state codes listed below get fixed messages, and any other state
	    				// gets a generic message with the code appended. A response with state 0
	    				// but missing data also reaches the default branch.
	    				String strErrorDesc ="";
	    				do{	    					    					
    	    				if(response != null)
    	    					switch(response.getState()){
    	    					case 10000:
    	    						strErrorDesc="系统异常";
    	    						break;
    	    					case 11001:
    	    						strErrorDesc="系统参数未传";
    	    						break;
    	    					case 12004:
    	    						strErrorDesc="token需要刷新";
    	    						break;
    	    					case 12005:
    	    						strErrorDesc="用户已被屏蔽";
    	    						break;
    	    					case 12006:
    	    						strErrorDesc="token已过期";
    	    						break;
    	    					case 21004:
    	    						strErrorDesc="需要成为VIP";
    	    						break;
    	    					case 100000:
    	    						strErrorDesc="很抱歉，活动已经过期，如有疑问，请致电虾米客服。";
    	    						break;
    	    					default:
    	    						strErrorDesc="虾米错误码:"+response.getState();
    	    					}    	    				
	    				}while(false);
	    				// Reached when gson produced no response object, so the fallback message
	    				// is used; in every case here the reported code is 1012.
	    				if(StringUtils.isEmpty(strErrorDesc))
	    					strErrorDesc="无效的响应";
	    				setError(1012,strErrorDesc);
	    			}
				}else{
					setError(1011, "response empty");
				}
				
			} catch (NoSuchAlgorithmException e) {
				setError(1001,"Error Sign Algorithm");
				break;
			} catch (IOException e) {
				setError(1002,"IOException");
				break;
			} catch (AuthExpiredException e) {
				setError(1003,"AuthExpiredException");
				break;
			} catch (ResponseErrorException e) {
				setError(1004,"ResponseErrorException");
				break;
			} catch (Exception e) {
				setError(1005,"Exception");
				break;
			}
		}while(false);
		
		} finally {
		mLock.unlock();
		}
	}
	/**
	 * Does nothing when no callback was given, so failures then go unreported.
	 */
	private void setError(int error, String string) {
		if(callback!=null){
			callback.onFailure(error, string);
		}
	}

}
