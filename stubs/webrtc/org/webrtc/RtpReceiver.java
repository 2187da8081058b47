/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * The project only receives it in PeerConnection.Observer.onAddTrack, which this stand-in never
 * calls: remote media arrives through onAddStream.
 */
package org.webrtc;

public class RtpReceiver {
}
