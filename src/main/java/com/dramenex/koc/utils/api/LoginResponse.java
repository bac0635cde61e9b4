package com.dramenex.koc.utils.api;

/**
 * Login reply. Every field stays 0 or null until its setter runs, and no value is checked.
 */
public class LoginResponse {
    private int resultCode;
    private String memberId;
    private String nickname;
    private String userId;
    private String token;

    public String getToken() {
        return token;
    }

    /**
     * The parameter is named responseCode but it sets resultCode.
     */
    public void setResultCode(int responseCode) {
        this.resultCode = responseCode;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
