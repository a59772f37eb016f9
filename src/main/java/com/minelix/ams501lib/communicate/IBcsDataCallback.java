package com.minelix.ams501lib.communicate;

/**
 * Result of a BcsCommonRequest, delivered on the main looper by BcsExecutorDelivery: onSuccess
 * with the parsed reply, or onError with the request thread's error code (1002 to 1009) and
 * message.
 */
public interface IBcsDataCallback<T> {

	void onSuccess(T data);

	void onError(int errorCode, String message);
}
