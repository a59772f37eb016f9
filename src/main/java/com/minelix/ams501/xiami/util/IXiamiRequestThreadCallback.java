/*
 * Receives the outcome of a Xiami request: either parsed data or an error code with a message.
 */
package com.minelix.ams501.xiami.util;

import com.google.gson.JsonElement;

public interface IXiamiRequestThreadCallback {
	public void onResponse(JsonElement data);
	public void onFailure(int error_code,String error_message);
}
