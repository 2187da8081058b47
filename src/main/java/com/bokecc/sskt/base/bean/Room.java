/*
 * Serializable holder for a room's id, name and description: three strings, each null until set,
 * serialized with any CCInteractBean that holds the room.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;

public class Room implements Serializable {

    private String roomId;
    private String roomName;
    private String roomDesc;

    public String getRoomDesc() {
        return roomDesc;
    }

    public void setRoomDesc(String roomDesc) {
        this.roomDesc = roomDesc;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
