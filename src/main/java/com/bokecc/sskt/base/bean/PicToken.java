/*
 * Plain holder for seven string values: access id, callback, directory, expiry, host, policy and
 * signature. Each is stored and returned exactly as set, and null until then.
 */
package com.bokecc.sskt.base.bean;

public class PicToken {
    private String accessid;
    private String callback;
    private String dir;
    /**
     * Expiry is kept as a string; nothing here parses it or compares it with the current time.
     */
    private String expire;
    private String host;
    private String policy;
    /**
     * Policy and signature are held as opaque strings; this class neither builds nor checks them.
     */
    private String signature;

    public String getAccessid() {
        return accessid;
    }

    public void setAccessid(String accessid) {
        this.accessid = accessid;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
