package com.minelix.library.mpd;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * Result of a MpdCommonRequest, delivered on the main looper by MpdExecutorDelivery: onSuccess
 * with the parsed reply (null for commands whose reply is only OK), or onError with the request
 * thread's error code (1000 to 1010) and message.
 */
public interface IMpdDataCallback<T extends MpdResponse> {

	void onSuccess(T data);

	void onError(int errorCode, String message);
}
