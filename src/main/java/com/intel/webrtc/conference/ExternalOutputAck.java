/*
 * Result of an external output request: package code sets the url, and applications read it.
 */
package com.intel.webrtc.conference;

public class ExternalOutputAck {
    private static final String TAG = "WooGeen-ExternalOutputAck";
    private String url = null;


    ExternalOutputAck() {
    }

    void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() { return url; }
}
