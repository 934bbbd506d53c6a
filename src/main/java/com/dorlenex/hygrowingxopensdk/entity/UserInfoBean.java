/*
 * Read-only holder whose fields are set by reflection from JSON keys of the same names; absent or
 * null keys leave Strings null and expireTime 0.
 */
package com.dorlenex.hygrowingxopensdk.entity;

/**
 * User info as returned by the inner growth SDK; filled from its JSON by json2Bean.
 */
public class UserInfoBean {
    private String userId;
    private String avatarUrl;
    private String nickName;
    private String inviteCode;
    private String phone;
    private String extra;
    /**
     * Being a long, this is read with getLong, so a non-numeric JSON value makes json2Bean throw.
     */
    private long expireTime;

    /**
     * json2Bean looks up this no-arg constructor with getDeclaredConstructor.
     */
    public UserInfoBean() {
    }

    public String getUserId() {
        return userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getExtra() {
        return extra;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
