package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * This class is used to configure peer connection.
 */
public abstract class ClientConfiguration {
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    /**
     * Set ICE servers.
     * @param iceServers List of ICE servers
     */
    public void setIceServers(List<PeerConnection.IceServer> iceServers)
        throws WoogeenIllegalArgumentException {
        // Rejecting null keeps getIceServers from ever returning null.
        if (iceServers == null) {
            throw new WoogeenIllegalArgumentException(
                    "Ice servers cannot be null.");
         }
        // The caller's list itself is kept, so later changes to it show through here.
        this.iceServers = iceServers;
    }

    /**
     * Get ICE servers.
     * @return List of ICE servers
     */
    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
