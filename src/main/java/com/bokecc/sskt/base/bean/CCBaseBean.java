/*
 * Plain holder for a user's identifiers in a room: token, user and room ids, session id, two int
 * flags and a raw JSON string. Each getter returns whatever its setter last stored; strings start
 * null and ints start at 0.
 */
package com.bokecc.sskt.base.bean;

// 专门用来返回房间人基本消息
public class CCBaseBean {
    // 房间用户token
    private  String token;
    private  String userId;
    // 房间id
    private  String roomId;
    /**
     * Int flag stored with no range check; 0 until set.
     */
    private  int showExit;
    // 房间会话token
    private String sessionId;
    /**
     * Int value kept exactly as given; 0 until set.
     */
    private int liveStatusAtJoin;
    /**
     * JSON text kept as a string and never parsed in this class.
     */
    private String baseJson;

    public String getUserid() {
        return userId;
    }

    public void setUserid(String userid) {
        this.userId = userid;
    }

    public String getRoomid() {
        return roomId;
    }

    public void setRoomid(String roomid) {
        this.roomId = roomid;
    }

    public String getSessionid() {
        return sessionId;
    }

    public void setSessionid(String sessionid) {
        this.sessionId = sessionid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getLiveStatusAtJoin() {
        return liveStatusAtJoin;
    }

    public void setLiveStatusAtJoin(int liveStatusAtJoin) {
        this.liveStatusAtJoin = liveStatusAtJoin;
    }

    public String getBaseJson() {
        return baseJson;
    }

    public void setBaseJson(String baseJson) {
        this.baseJson = baseJson;
    }

    public int getShowExit() {
        return showExit;
    }

    public void setShowExit(int showExit) {
        this.showExit = showExit;
    }
}
