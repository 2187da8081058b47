package com.bokecc.sskt.base.net;

/**
 * Result of an {@link EasyCall}. A response whose status is not 2xx arrives as a failure.
 */
public interface EasyCallback {

    void onResponse(EasyCall call, EasyResponse response);

    void onFailure(EasyCall call, Throwable t);
}
