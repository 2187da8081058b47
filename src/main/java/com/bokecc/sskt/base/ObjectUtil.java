package com.bokecc.sskt.base;

/**
 * Argument checks for the public entry points.
 */
final class ObjectUtil {

    private ObjectUtil() {
    }

    static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
