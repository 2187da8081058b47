/*
 * Serializable set of per-user permission and state flags. Chat, video and audio start allowed;
 * drawing, hand-up and the setupTeacher flag start false. Each constructor overwrites only the
 * flags it takes and leaves the rest at these defaults.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;

public class UserSetting implements Serializable {

    private boolean allowChat = true;
    private boolean allowVideo = true;
    private boolean allowAudio = true;
    private boolean allowDraw = false;
    private boolean handUp = false;
    private boolean setupTeacher = false;

    /**
     * Leaves every flag at its default: chat, video and audio true, the other three false.
     */
    public UserSetting() {
    }

    /**
     * Draw, handUp and setupTeacher stay false. For example, new UserSetting(false, true, true)
     * allows video and audio but not chat or drawing.
     */
    public UserSetting(boolean allowChat, boolean allowVideo, boolean allowAudio) {
        this.allowChat = allowChat;
        this.allowVideo = allowVideo;
        this.allowAudio = allowAudio;
    }

    /**
     * handUp is the only flag this constructor does not take, so it always starts false here.
     */
    public UserSetting(boolean allowChat, boolean allowVideo, boolean allowAudio, boolean allowDraw, boolean setupTeacher) {
        this.allowChat = allowChat;
        this.allowVideo = allowVideo;
        this.allowAudio = allowAudio;
        this.allowDraw = allowDraw;
        this.setupTeacher = setupTeacher;
    }

    public boolean isAllowChat() {
        return allowChat;
    }

    public void setAllowChat(boolean allowChat) {
        this.allowChat = allowChat;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public void setAllowVideo(boolean allowVideo) {
        this.allowVideo = allowVideo;
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public void setAllowAudio(boolean allowAudio) {
        this.allowAudio = allowAudio;
    }

    public boolean isAllowDraw() {
        return allowDraw;
    }

    public void setAllowDraw(boolean allowDraw) {
        this.allowDraw = allowDraw;
    }

    public boolean isSetupTeacher() {
        return setupTeacher;
    }

    public void setSetupTeacher(boolean setupTeacher) {
        this.setupTeacher = setupTeacher;
    }

    public boolean isHandUp() {
        return handUp;
    }

    public void setHandUp(boolean handUp) {
        this.handUp = handUp;
    }
}
