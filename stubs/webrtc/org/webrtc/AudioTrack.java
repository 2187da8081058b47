/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * No audio samples flow through it here.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
