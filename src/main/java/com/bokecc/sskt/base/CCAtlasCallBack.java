/*
 * Generic callback that reports either a typed success result or an error code with a message.
 */
package com.bokecc.sskt.base;

public interface CCAtlasCallBack<T> {
    void onSuccess(T response);
    void onFailure(int errorCode, String errorMsg);
}
