package com.minelix.ams501.xiami.base;

import com.minelix.ams501.xiami.util.XiamiResponse;

import java.io.Serializable;

/**
 * Common parent of the parsed "data" parts of Xiami responses, so each of them can be handed to
 * an IXiamiDataCallback.
 */
public class BaseResponse extends XiamiResponse implements Serializable
{
}
