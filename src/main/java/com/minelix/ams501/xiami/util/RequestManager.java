/*
 * Holds one shared Gson for parsing Xiami responses and decides whether a parsed response counts
 * as a success.
 */
package com.minelix.ams501.xiami.util;

import com.minelix.ams501.xiami.data.XiamiApiResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class RequestManager {

    private Gson mGson;

    private static RequestManager instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public RequestManager() {
        mGson = new Gson();
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Returns true only when the response exists, its state is 0, and its data is present and not
     * JSON null; state 0 with a JSON null data field gives false.
     */
    public boolean isResponseValid(XiamiApiResponse response) {
        boolean bResult = false;
        do {
            if (response == null) {
                break;
            }

            int state = response.getState();
            if (state != 0) {
                break;
            }
            JsonElement data = response.getData();
            if (data == null) {
                break;
            }
            if (data.isJsonNull()) {
                break;
            }
            bResult = true;
        } while (false);
        return bResult;
    }
}
