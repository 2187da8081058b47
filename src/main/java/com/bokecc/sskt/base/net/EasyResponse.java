package com.bokecc.sskt.base.net;

/**
 * A response whose body has been read once, so {@link #string()} may be called any number of
 * times.
 */
public class EasyResponse {
    private final int code;
    private final String body;

    EasyResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String string() {
        return body;
    }
}
