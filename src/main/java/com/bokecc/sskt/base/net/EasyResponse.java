package com.bokecc.sskt.base.net;

/**
 * A response whose body has been read once, so {@link #string()} may be called any number of
 * times.
 */
public class EasyResponse {
    private final String body;

    EasyResponse(String body) {
        this.body = body;
    }

    public String string() {
        return body;
    }
}
