package com.minelix.ams501.xiami.data;

import com.google.gson.JsonElement;

/**
 * Envelope of every Xiami API answer: {"state":0,"message":"...","request_id":"...","data":...}.
 * state 0 means success; data is kept as raw JSON and parsed by the caller into the type of the
 * method asked.
 */
public class XiamiApiResponse
{
    private int state;
    private String message;
    private JsonElement data;

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
