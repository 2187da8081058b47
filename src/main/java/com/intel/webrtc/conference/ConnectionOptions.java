/*
 * Holds an optional SSLContext and HostnameVerifier for the server connection; both are null
 * unless set, and the setters accept null.
 */
package com.intel.webrtc.conference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Add the ssl validation.
 */

public class ConnectionOptions  {
    private SSLContext sslContext = null;
    private HostnameVerifier hostnameVerifier = null;

    public void setSslContext(SSLContext sslContext){
        this.sslContext = sslContext;
    }

    public SSLContext getSslContext(){
        return this.sslContext;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier){
        this.hostnameVerifier = hostnameVerifier;
    }

    public HostnameVerifier getHostnameVerifier(){
        return this.hostnameVerifier;
    }
}
