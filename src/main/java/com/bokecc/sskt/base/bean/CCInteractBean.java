/*
 * Serializable snapshot of a room session: server addresses, live state, the current user, room
 * settings, bitrates and media flags, held as plain fields behind getters and setters. Most fields
 * go through default Java serialization. The audio and video JSONObject fields are transient, so
 * writeObject appends their JSON text after the default fields, and readObject reads the two
 * strings back in the same order and rebuilds the objects. The nested Room, UserSetting and
 * SpeakRotate objects are serialized along with it.
 */
package com.bokecc.sskt.base.bean;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CCInteractBean  implements Serializable {
    private String chatUrl;//房间聊天的Server
    private int liveStatus;//直播状态
    /**
     * Marked nullable, so callers of getLiveTime must handle null, which is also the value until
     * set.
     */
    @Nullable
    private String liveTime;//直播持续时间
    private String userName;
    private String userId;
    private String userRole;
    private String userSessionId;
    /**
     * Both times are longs kept as given, with no unit conversion or check; 0 until set.
     */
    private long startTime;
    private long lastTime;//房间持续时间
    /**
     * Stored by reference, so changes made to the returned UserSetting show up here; it is
     * serialized along with this object.
     */
    private UserSetting userSetting;
    private Room room;
    private int mediaMode; //媒体模式
    private int lianmaiMode;//连麦模式
    private int talkerBitrate;
    private int presenterBitrate;
    private String followId;//连麦中用户id
    /**
     * Both counts start at 0; the setters accept any int and nothing here compares the two.
     */
    private int roomMaxMaiCount=0;//房间最大连麦数
    private int vunionCount=0;//连麦数
    /**
     * Separate from the allowChat flag inside userSetting; nothing here keeps the two equal.
     */
    private boolean allowChat;
    private boolean lock=false;//房间是否锁定
    private int template;//房间模式
    /**
     * Starts true, unlike lock and hasMedia, which start false.
     */
    private boolean allAllowAudio=true;//全体静音
    private boolean hasMedia=false;//媒体设备是否可用
    /**
     * Held as raw JSONObject. The getters hand back this same object, so edits through it show up
     * here. JSONObject is not Serializable: they are written as their JSON text.
     */
    private transient JSONObject audio;
    /**
     * Same treatment as audio: transient, and handled by writeObject and readObject.
     */
    private transient JSONObject video;
    private SpeakRotate speakRotate;
    private String videoZoom;//视频分辨率
    private String areaCode;//所在区域
    private String isp;
    private int showExit;//是否有退出房间按钮

    public String getChatURL() {
        return chatUrl;
    }

    public void setChatURL(String chatURL) {
        this.chatUrl = chatURL;
    }


    /**
     * These fields, and liveToken below, are declared mid-class but are ordinary non-transient
     * fields, so default serialization includes them.
     */
    private String docServer;//上课房间内docServer 地址
    private String pushUrl;

    public String getDocServer() {
        return docServer;
    }

    public void setDocServer(String docServer) {
        this.docServer = docServer;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    private String liveToken;//直播Token，用于播放直播

    public String getLiveToken() {
        return liveToken;
    }

    public void setLiveToken(String liveToken) {
        this.liveToken = liveToken;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    @Nullable
    public String getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(@Nullable String liveTime) {
        this.liveTime = liveTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public UserSetting getUserSetting() {
        return userSetting;
    }

    public void setUserSetting(UserSetting userSetting) {
        this.userSetting = userSetting;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public int getMediaMode() {
        return mediaMode;
    }

    public void setMediaMode(int mediaMode) {
        this.mediaMode = mediaMode;
    }

    public int getLianmaiMode() {
        return lianmaiMode;
    }

    public void setLianmaiMode(int lianmaiMode) {
        this.lianmaiMode = lianmaiMode;
    }

    public int getTalkerBitrate() {
        return talkerBitrate;
    }

    public void setTalkerBitrate(int talkerBitrate) {
        this.talkerBitrate = talkerBitrate;
    }

    public int getPresenterBitrate() {
        return presenterBitrate;
    }

    public void setPresenterBitrate(int presenterBitrate) {
        this.presenterBitrate = presenterBitrate;
    }

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public String getFollowId() {
        return followId;
    }

    public void setFollowId(String followId) {
        this.followId = followId;
    }

    public int getRoomMaxMaiCount() {
        return roomMaxMaiCount;
    }

    public void setRoomMaxMaiCount(int roomMaxMaiCount) {
        this.roomMaxMaiCount = roomMaxMaiCount;
    }

    public int getVunionCount() {
        return vunionCount;
    }

    public void setVunionCount(int vunionCount) {
        this.vunionCount = vunionCount;
    }

    public boolean isAollowChat() {
        return allowChat;
    }

    public void setAollowChat(boolean allowChat) {
        this.allowChat = allowChat;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isAllAllowAudio() {
        return allAllowAudio;
    }

    public void setAllAllowAudio(boolean allAllowAudio) {
        this.allAllowAudio = allAllowAudio;
    }

    public SpeakRotate getSpeakRotate() {
        return speakRotate;
    }

    public void setSpeakRotate(SpeakRotate speakRotate) {
        this.speakRotate = speakRotate;
    }

    /**
     * Has no is prefix; it returns the hasMedia field, which is false until set.
     */
    public boolean hasMedia() {
        return hasMedia;
    }

    public void setHasMedia(boolean hasMedia) {
        this.hasMedia = hasMedia;
    }

    public JSONObject getAudio() {
        return audio;
    }

    public void setAudio(JSONObject audio) {
        this.audio = audio;
    }

    public JSONObject getVideo() {
        return video;
    }

    public void setVideo(JSONObject video) {
        this.video = video;
    }

    public int getShowExit() {
        return showExit;
    }

    public void setShowExit(int showExit) {
        this.showExit = showExit;
    }

    public String getVideZoom() {
        return videoZoom;
    }

    public void setVideZoom(String videoZoom) {
        this.videoZoom = videoZoom;
    }

    public void setAreaCode(String code) {
        this.areaCode=code;
    }
    public String getAreaCode() {
        return areaCode;
    }
    public void setIsp(String isp) {
        this.isp=isp;
    }
    public String getIsp() {
        return isp;
    }

    /**
     * Writes the default fields first, then audio's JSON text, then video's. A null field is
     * written as a null object, so the reader can tell it apart from an empty object.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Example: an audio object holding one entry, key a mapped to 1, is written as the text
        // {"a":1}; a null audio writes null.
        out.writeObject(audio == null ? null : audio.toString());
        out.writeObject(video == null ? null : video.toString());
    }

    /**
     * Must mirror writeObject exactly: default fields, then the audio string, then the video
     * string. Reading them in another order would swap or corrupt the two objects.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The casts rely on the stream holding a String or null at these two positions, which is
        // what writeObject puts there.
        String audioJson = (String) in.readObject();
        String videoJson = (String) in.readObject();
        // A null string restores a null field. Any other string is parsed into a new JSONObject,
        // so the restored object is not the same instance that was written.
        try {
            audio = audioJson == null ? null : new JSONObject(audioJson);
            video = videoJson == null ? null : new JSONObject(videoJson);
        } catch (JSONException e) {
            // JSONException is not an IOException, so it is rethrown as InvalidObjectException, a
            // checked type that readObject may throw; only the message is kept, not the cause.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
