package com.intel.webrtc.base;

/**
 * The Publishable interface represents streams that can be published.
 */
public interface Publishable {
    /**
     * Sets an ID for this Publishable.
     * @param id The ID of this Publishable.
     */
    public void setId(String id);
    
    /**
     * Returns the ID of this Publishable.
     * @return ID string.
     */
    public String getId();

}
