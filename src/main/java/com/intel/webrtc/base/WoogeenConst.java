/*
 * Holds the client version and a user-agent description built from it and the device's Android
 * release, in a JSON-like form.
 */
package com.intel.webrtc.base;

import android.os.Build;

public class WoogeenConst {

    // Version of client.
    public static final String CLIENT_VERSION = "3.4";

    public static final String userAgent = "{'runtime':{'name':'webrtc','version':'54'},'sdk':{'type':'Android','version':"
            + CLIENT_VERSION
            + "},'os':{'name':'Android', 'version':"
            + Build.VERSION.RELEASE + "}}";

}
