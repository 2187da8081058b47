/*
 * Serializable description of one room user: identity, name, address, role, avatar, lianmai status
 * values, request and publish times, socket and stream ids, per-user flags and a UserSetting.
 * Fields go through plain getters and setters with no checks. Identity is the userId alone: equals
 * and hashCode both use only it, so hash sets and maps hold one entry per userId.
 */
package com.bokecc.sskt.base.bean;

import android.support.annotation.Nullable;

import java.io.Serializable;

public class CCUser implements Serializable {
	private String userId;
	private String userName;
	private String userIp;
	private int userRole;
	@Nullable
    private String userAvatar;  //头像
	/**
	 * The previous lianmai status is kept beside the current one. It starts at 0, and the setters
	 * never copy one into the other.
	 */
	private int lianmaiStatusPre = 0;
    private int lianmaiStatus;
    private String requestTime;
    private String publishTime;
    private String socketId;
	/**
	 * All three flags start false and are independent; setting one does not clear the others.
	 */
	private boolean lock=false;//表示用户是否被请下麦/锁定
    private boolean upmai=false;//表示用户是否被请上麦
    private boolean downmai=false;//表示用户是否被请下麦
	@Nullable
	private String streamId;//流信息
    private UserSetting userSetting;
	private int platForm;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public int getPlatForm() {
		return platForm;
	}

	public void setPlatForm(int platForm) {
		this.platForm = platForm;
	}

	public int getUserRole() {
		return userRole;
	}

	@Nullable
	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(@Nullable String streamId) {
		this.streamId = streamId;
	}

	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}

	@Nullable
    public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(@Nullable String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public int getLianmaiStatusPre() {
		return lianmaiStatusPre;
	}

	public void setLianmaiStatusPre(int lianmaiStatusPre) {
		this.lianmaiStatusPre = lianmaiStatusPre;
	}

	public int getLianmaiStatus() {
		return lianmaiStatus;
	}

	public void setLianmaiStatus(int lianmaiStatus) {
		this.lianmaiStatus = lianmaiStatus;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getSocketId() {
		return socketId;
	}
	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
	public void setSocketId(String socketId) {
		this.socketId = socketId;
	}

	public boolean isUpmai() {
		return upmai;
	}

	public void setUpmai(boolean upmai) {
		this.upmai = upmai;
	}
	public boolean isDownmai() {
		return downmai;
	}

	public void setDownmai(boolean downmai) {
		this.downmai = downmai;
	}

	public UserSetting getUserSetting() {
		return userSetting;
	}

	public void setUserSetting(UserSetting userSetting) {
		this.userSetting = userSetting;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires an exact class match, so a subclass instance never equals a plain CCUser, even
		// with the same userId.
		if (o == null || getClass() != o.getClass()) return false;

		// Only userId is compared, so two users with id u1 but names A and B are equal. userId
		// must be set on this object first, or the call throws NullPointerException.
		CCUser user = (CCUser) o;
		// 用户ID相同即为同一用户
		return userId.equals(user.userId);
	}

	@Override
	public int hashCode() {
		// Hashes userId only, matching equals. If userId changes while the object sits in a
		// HashSet, it stays filed under the old hash.
		return userId.hashCode();
	}

}
