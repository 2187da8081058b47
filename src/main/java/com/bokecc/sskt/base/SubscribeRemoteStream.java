/*
 * Holds a subscribed remote user's details, classroom permissions and CCStream together. The
 * attach and detach methods forward to that stream after checking that it is set, and throw
 * StreamException when it is not. getStreamId and isLocalCameraStream answer without throwing.
 */
package com.bokecc.sskt.base;

import com.bokecc.sskt.base.exception.StreamException;
import com.bokecc.sskt.base.renderer.CCSurfaceRenderer;

public class SubscribeRemoteStream {

    //==========用户相关信息==========
    private String userId;
    /**
     * Stored as given; this class defines no role constants.
     */
    private int userRole;
    private String userName;
    //是否允许开启麦克风
    private boolean allowAudio;
    //是否允许开启摄像机
    private boolean allowVideo;
    //是否允许使用画笔
    private boolean allowDraw;
    //是否被锁定
    private boolean lock;
    /**
     * 流信息
     */
    private CCStream mRemoteStream;
    //是否被设置成老师
    private boolean setupTeacher;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public CCStream getRemoteStream() {
        return mRemoteStream;
    }

    public void setRemoteStream(CCStream remoteStream) {
        this.mRemoteStream = remoteStream;
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public void setAllowAudio(boolean allowAudio) {
        this.allowAudio = allowAudio;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public void setAllowVideo(boolean allowVideo) {
        this.allowVideo = allowVideo;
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

    public void setSetupTeacher(boolean allowSetupTeacher) {
        this.setupTeacher = allowSetupTeacher;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * Precondition: setRemoteStream must have been called with a non-null stream, otherwise
     * StreamException is thrown before any renderer work.
     */
    public void attach(CCSurfaceRenderer surfaceRenderer) throws StreamException {
        if (null == mRemoteStream) {
            throw new StreamException("mRemoteStream == null");
        }
        mRemoteStream.attach(surfaceRenderer);
    }

    public void detach(CCSurfaceRenderer surfaceRenderer) throws StreamException {
        if (null == mRemoteStream) {
            throw new StreamException("mRemoteStream == null");
        }
        mRemoteStream.detach(surfaceRenderer);
    }

    /**
     * Unlike CCStream.detach(), this overload declares StreamException, which is thrown here only
     * when no stream is set.
     */
    public void detach() throws StreamException {
        if (null == mRemoteStream) {
            throw new StreamException("mRemoteStream == null");
        }
        mRemoteStream.detach();
    }

    /**
     * A missing stream counts as local, so this returns true both for null and for a stream whose
     * type is LOCAL; only a stream of one of the remote types gives false.
     */
    public boolean isLocalCameraStream() {
        return null == mRemoteStream || mRemoteStream.getStreamType() == CCStream.LOCAL;
    }

    public String getStreamId() {
        // Returns null instead of throwing when no stream is set, so callers must handle a null
        // id.
        if (null == mRemoteStream) {
            return null;
        }
        return mRemoteStream.getStreamId();
    }
}
