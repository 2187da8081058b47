/*
 * Holds a user id, a UserSetting and a changed string, each null until set. changed is a plain
 * string, not parsed or checked against the setting.
 */
package com.bokecc.sskt.base.bean;

public class UserSettingResult {

    private String changed;
    private String userId;
    private UserSetting userSetting;

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserSetting getUserSetting() {
        return userSetting;
    }

    public void setUserSetting(UserSetting userSetting) {
        this.userSetting = userSetting;
    }
}
