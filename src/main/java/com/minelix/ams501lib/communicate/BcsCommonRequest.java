/*
 * Sends single-line text commands to a device over sockets and turns the name/value pairs of each
 * reply into typed result objects. Each request builds a ResultListener whose checkResult feeds
 * every pair into a fresh data object. It then starts a BcsRequestThread with the command and the
 * shared static ip and port. The listener's onFinish and onFailure hand the object or the error to
 * the caller's callback through a delivery built on a main-looper handler. Most requests are
 * static one-shot calls, while the idle and heartbeat requests are repeating threads held by the
 * singleton instance.
 */
package com.minelix.ams501lib.communicate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501lib.communicate.data.DeviceConnectionInfo;
import com.minelix.ams501lib.communicate.data.DeviceEncriptInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.util.BcsExecutorDelivery;
import com.minelix.ams501lib.communicate.util.BcsRequestThread;
import app.async.ResultListener;

import java.util.HashMap;

public class BcsCommonRequest {

	/**
	 * Created lazily by getInstance and cleared by release; the static request methods never touch
	 * it.
	 */
	private static BcsCommonRequest singleton = null;
	private static final String TAG = BcsCommonRequest.class.getSimpleName();
	
	/**
	 * Shared by every request, static or not; each request reads them when it builds its thread,
	 * so a change through setIpPort affects only requests started afterwards.
	 */
	private static String mIp = null;
	private static int mPort;
	/**
	 * Socket timeout in milliseconds, passed to every one-shot request and to the heartbeat
	 * thread.
	 */
	private static int TIMEOUT_CONTENT = 4000;
	private static int TIMEOUT_CONTENT_LONG = 30000;

	/**
	 * Checks twice so that only the first caller, inside the class lock, creates the instance;
	 * once it exists, later calls skip the lock.
	 */
	public static BcsCommonRequest getInstance() {
		if (singleton == null)
		{
			synchronized (BcsCommonRequest.class) {  
				if (singleton == null)
				{
					singleton = new BcsCommonRequest();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * Stops both repeating threads before dropping the instance, so a later getInstance starts
	 * with no idle or heartbeat thread held.
	 */
	public static void release()
	{
		if (singleton != null)
		{
			singleton.closeGetDeviceIdleThread();
			singleton.closeGetDevicePingThread();
			
			singleton = null;
		}
	}
	public void init(Context context)
	{
	}
	
	/**
	 * Bound to the main looper; delivery is built on this handler, and getHandler exposes it to
	 * other code.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	private static BcsExecutorDelivery delivery = new BcsExecutorDelivery(mHandler);
	
	public void setIpPort(String ip, int port)
	{
		mIp = ip;
		mPort = port;
	}
	
	public static Handler getHandler()
	{
		return mHandler;
	}
	
	/**
	 * params is not read; the pairs of the connection reply are parsed into one
	 * DeviceConnectionInfo, which is delivered when the listener's onFinish runs.
	 */
	public static void getDeviceConnectionInfo(HashMap<String, Object> params, final IBcsDataCallback<DeviceConnectionInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceConnectionInfo mData = new DeviceConnectionInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				// The boolean from parse is what the request thread gets back for this pair.
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		String strCmd = "a read=connection:\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void setDeviceLineinMode(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// Mode comes from params under "mode" and must be a String; null params, a missing key or
		// a null value fall back to toggle, so {mode=on} sends "e setlinein=on:\n" and null params
		// send "e setlinein=toggle:\n".
		String mode = null;
		if (params != null && params.containsKey("mode"))
		{
			mode =	(String)params.get("mode");
		}
		if (mode == null)
			mode = "toggle";
		String strCmd = "e setlinein=" + mode + ":\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void clearDeviceNetworkConfig(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// A bare command with no key=value part, unlike the others, which end in ":\n".
		String strCmd = "c\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	/**
	 * Holds this instance's one repeating idle thread; opening a new one cancels this first.
	 */
	BcsRequestThread mThreadIdle;
	public void openGetDeviceIdleThread(HashMap<String, Object> params, final IBcsDataCallback<DeviceIdleInfoList> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceIdleInfoList mData = new DeviceIdleInfoList();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				// The same listener serves every repeat, so a new list replaces the delivered one;
				// otherwise the next round's pairs would be parsed into the object the callback
				// already received.
				delivery.postSuccess(callback, mData);
				
				mData = new DeviceIdleInfoList();
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// Cancels any earlier idle thread so this instance never holds two.
		closeGetDeviceIdleThread();
		
		String strCmd = "g read=idle:\n";
		// A timeout of 0 and no waiting for a response set this apart from the heartbeat thread,
		// which waits for each reply within TIMEOUT_CONTENT.
		mThreadIdle = new BcsRequestThread(strCmd, mIp, mPort, 0, icallback);
		mThreadIdle.setRepeat(true);
		mThreadIdle.setWaitResponse(false);
		mThreadIdle.start();
	}
	/**
	 * Does nothing when no idle thread is open; otherwise cancels it and clears the field so the
	 * next open starts fresh.
	 */
	public void closeGetDeviceIdleThread()
	{
		if (mThreadIdle != null)
		{
			mThreadIdle.cancel();
			
			mThreadIdle = null;
		}
	}
	
	BcsRequestThread mThreadPing;
	public void openGetDevicePingThread(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				// A fresh DeviceResultInfo follows each heartbeat round, for the same reason as in
				// the idle thread.
				delivery.postSuccess(callback, mData);
				
				mData = new DeviceResultInfo();
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		closeGetDevicePingThread();
		
		String strCmd =  "o  heartbeat=1:\n";
		// A 1000 sleep lies between repeated sends.
		mThreadPing = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		mThreadPing.setLogEnabled(false);
		mThreadPing.setRepeat(true);
		mThreadPing.setWaitResponse(true);
		mThreadPing.setIntervalMillis(1000);
		mThreadPing.start();
	}
	public void closeGetDevicePingThread()
	{
		if (mThreadPing != null)
		{
			mThreadPing.cancel();
			
			mThreadPing = null;
		}
	}
	
	/**
	 * params is not read; the command always carries the fixed value 1.
	 */
	public static void startDeviceUpgrade(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		String strCmd = "h upgrade=1:\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void restartMpd(final HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// params must be non-null and hold an Integer under "timeout", or the unboxing throws
		// NullPointerException. The value goes into the command text, so 10 gives "i
		// restartmpd=10:\n", while the socket timeout stays TIMEOUT_CONTENT.
		int timeout = (Integer)params.get("timeout");
		String strCmd = "i restartmpd=" + timeout + ":\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void setHardwareType(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// Same precondition with the key "type": a type of 2 sends "n hardwaretype=2:\n".
		int type = (Integer)params.get("type");
		String strCmd = "n hardwaretype=" + type + ":\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void readAll(HashMap<String, Object> params, final IBcsDataCallback<DeviceInfo2> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceInfo2 mData = new DeviceInfo2();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// params is not read; the reply pairs fill one DeviceInfo2.
		String strCmd = "9 read=all:\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void getDeviceEncriptInfo(HashMap<String, Object> params, final IBcsDataCallback<DeviceEncriptInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceEncriptInfo mData = new DeviceEncriptInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// params is not read; the reply pairs fill one DeviceEncriptInfo.
		String strCmd = "Z read=id:\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
	
	public static void setPhoneCallState(HashMap<String, Object> params, final IBcsDataCallback<DeviceResultInfo> callback)
	{
		ResultListener icallback = new ResultListener() {
			
			DeviceResultInfo mData = new DeviceResultInfo();
			
			@Override
			public boolean checkResult(String name, String value) {
				
				return mData.parse(name, value);
			}
			
			@Override
			public void onFinish() {

				delivery.postSuccess(callback, mData);
			}

			@Override
			public void onFailure(int errorCode, String message) {

				delivery.postError(errorCode, message, callback);
			}
		};
		
		// params must hold an Integer under "state", unboxed as in restartMpd; a state of 1 sends
		// "1 phonecall=1:\n".
		int state = (Integer) params.get("state");
		String strCmd = "1 phonecall=" + state + ":\n";
		BcsRequestThread thread = new BcsRequestThread(strCmd, mIp, mPort, TIMEOUT_CONTENT, icallback);
		thread.start();
	}
}
