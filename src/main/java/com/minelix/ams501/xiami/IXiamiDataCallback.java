/*
 * Result contract for requests: onSuccess receives the parsed response, and onError receives a
 * code and a message.
 */
package com.minelix.ams501.xiami;

import com.minelix.ams501.xiami.util.XiamiResponse;

public interface IXiamiDataCallback<T extends XiamiResponse> 
{
	void onSuccess(T response);
	void onError(int errorcode, String message);
}
