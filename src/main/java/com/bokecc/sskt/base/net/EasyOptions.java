/*
 * Holds one request's path and form parameters, built through OKHttpOptionsBuilder.
 * EasyOKHttp.createCall reads only getParams from it and takes the path as a separate argument.
 */
package com.bokecc.sskt.base.net;

import java.util.HashMap;
import java.util.Map;

/**
 * What one request sends: its path and its form parameters.
 */
public class EasyOptions {
    private final String path;
    /**
     * Holds the builder's own map instance, not a copy, so later changes to the map passed to
     * params() show up here.
     */
    private final Map<String, Object> params;

    private EasyOptions(OKHttpOptionsBuilder builder) {
        this.path = builder.path;
        this.params = builder.params;
    }


    public Map<String, Object> getParams() {
        return params;
    }

    public static class OKHttpOptionsBuilder {
        private String path;
        /**
         * Starts empty. params(null) leaves null, which createCall skips.
         */
        private Map<String, Object> params = new HashMap<>();

        public OKHttpOptionsBuilder path(String path) {
            this.path = path;
            return this;
        }

        public OKHttpOptionsBuilder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public EasyOptions build() {
            return new EasyOptions(this);
        }
    }
}
