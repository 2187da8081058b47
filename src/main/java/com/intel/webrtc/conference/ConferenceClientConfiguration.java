/*
 * Conference-side client configuration whose ICE server accessors defer to ClientConfiguration, so
 * any checking and storage of the server list happen in the base class.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.ClientConfiguration;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Conference client configuration.
 * @see com.intel.webrtc.base.ClientConfiguration
 */
public class ConferenceClientConfiguration extends ClientConfiguration {

    /*
     * @see com.intel.webrtc.base.ClientConfiguration#setIceServers()
     * @exception com.intel.webrtc.base.WoogeenIllegalArgumentException
     */
    @Override
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws
        WoogeenIllegalArgumentException {
        // Any WoogeenIllegalArgumentException comes from the base implementation; nothing extra is
        // checked here.
        super.setIceServers(iceServers);
    }
    /*
     * @see com.intel.webrtc.base.ClientConfiguration#getIceServers()
     */
    @Override
    public List<PeerConnection.IceServer> getIceServers()
    {
        return super.getIceServers();
    }
}
