/*
 * Wraps one OkHttp Call. enqueue reads the body to text on OkHttp's callback thread and closes the
 * response, then reports I/O errors and non-2xx statuses as failures to an optional EasyCallback.
 */
package com.bokecc.sskt.base.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request, started by {@link #enqueue(EasyCallback)} and answered on OkHttp's own thread.
 */
public class EasyCall {
    private final Call call;

    EasyCall(Call call) {
        this.call = call;
    }

    /**
     * @param callback may be null, when the caller does not want the answer
     */
    public void enqueue(final EasyCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (callback != null) {
                    callback.onFailure(EasyCall.this, e);
                }
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read in full before close, so EasyResponse can return it any number
                // of times; a missing body gives empty text.
                String text = body == null ? "" : body.string();
                response.close();
                // With no callback the response is still read and closed, and nothing else
                // happens.
                if (callback == null) {
                    return;
                }
                // isSuccessful means a status from 200 to 299. A 404 with message Not Found, for
                // example, arrives as an IOException "HTTP 404 Not Found".
                if (!response.isSuccessful()) {
                    callback.onFailure(EasyCall.this,
                            new IOException("HTTP " + response.code() + " " + response.message()));
                    return;
                }
                callback.onResponse(EasyCall.this, new EasyResponse(text));
            }
        });
    }

    /**
     * OkHttp reports a cancelled call through onFailure with an IOException, so an enqueued
     * callback still gets a failure.
     */
    public void cancel() {
        call.cancel();
    }

    public boolean isExecuted() {
        return call.isExecuted();
    }
}
