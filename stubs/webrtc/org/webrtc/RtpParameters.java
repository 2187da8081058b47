/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 */
package org.webrtc;

import java.util.LinkedList;

public class RtpParameters {
    public static class Encoding {
        // Null means no limit.
        public Integer maxBitrateBps;
    }

    public final LinkedList<Encoding> encodings = new LinkedList<Encoding>();
}
