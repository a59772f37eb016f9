package com.minelix.library.mpd.util;

import java.io.InputStream;

import app.callback.MpdCoverCallback;

/**
 * Listener of one MpdRequestThread round for replies made of text lines only: each pair goes to
 * onReceivePair, the closing OK to onReceiveSuccess, then onFinish; a failure goes to onFailure
 * with the thread's error code. It is handed to the thread as a MpdCoverCallback; the stream is
 * not needed for text replies.
 */
public interface IMpdRequestThreadCallback extends MpdCoverCallback {

	boolean onReceivePair(String key, String value);

	void onReceiveSuccess();

	void onFinish();

	void onFailure(int code, String error_msg);

	@Override
	default void onReceive() {
		onReceiveSuccess();
	}

	@Override
	default boolean onKeyValueStream(String key, String value, InputStream inputStream) {
		return onReceivePair(key, value);
	}

	@Override
	default void onError(int errorCode, String msg) {
		onFailure(errorCode, msg);
	}
}
