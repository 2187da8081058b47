package com.bokecc.sskt.base.net;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A small HTTP client: each call POSTs its parameters as a form to the base URL plus its path.
 * When the system property {@code easyokhttp.baseUrl} is set, it stands in for every base URL.
 */
public class EasyOKHttp {
    public static final String BASE_URL_PROPERTY = "easyokhttp.baseUrl";

    private final String baseUrl;
    private final OkHttpClient client;

    private EasyOKHttp(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.client = new OkHttpClient();
    }

    public EasyCall createCall(String path, EasyOptions options) {
        String base = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        FormBody.Builder form = new FormBody.Builder();
        Map<String, Object> params = options.getParams();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() != null) {
                    form.add(param.getKey(), String.valueOf(param.getValue()));
                }
            }
        }
        Request request = new Request.Builder().url(base + path).post(form.build()).build();
        return new EasyCall(client.newCall(request));
    }

    public static class Builder {
        private String baseUrl;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public EasyOKHttp build() {
            return new EasyOKHttp(this);
        }
    }
}
