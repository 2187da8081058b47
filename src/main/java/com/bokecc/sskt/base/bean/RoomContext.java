/*
 * Serializable room snapshot: an action string, a room id, a list of online users and a separate
 * user count.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomContext implements Serializable {

    private String action;
    private String roomId;
    /**
     * The list is stored and returned by reference. userCount is a separate int that nothing here
     * keeps equal to the list size.
     */
    private ArrayList<CCUser> onLineUsers;
    private int userCount;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public ArrayList<CCUser> getOnLineUsers() {
        return onLineUsers;
    }

    public void setOnLineUsers(ArrayList<CCUser> onLineUsers) {
        this.onLineUsers = onLineUsers;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}
