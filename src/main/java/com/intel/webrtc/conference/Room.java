package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of conference room.
 */
public final class Room {
    private String name;
    private String id;

    /**
     * Name only. id stays null.
     */
    public Room(String roomName){
        this.name = roomName;
    }

    /**
     * Requires "_id" and "name". If either is missing, a WoogeenException carrying the JSON
     * message is thrown.
     */
    public Room(JSONObject room) throws WoogeenException {
        try {
            this.id = room.getString("_id");
            this.name = room.getString("name");
        } catch (JSONException e) {
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * Get room id.
     * @return
     * Unique id of current room.
     */
    public String getId() {
        return id;
    }

    /**
     * Get room name.
     */
    public String getName() {
        return name;
    }
}
