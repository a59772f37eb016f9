/*
 * Generic listener reporting an operation's success with a typed result, its failure with code and
 * message, or its cancellation.
 */
package com.minelix.ams501.fileManageUnity;

public interface FileManagerCallBack<T> {
    public void onSuccess(T obj,Object tag);
    public void onFailed(int error, String msg,Object tag);
    public void onCancled(Object tag);
}
