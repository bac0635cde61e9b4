/*
 * Plain holder for a login reply: a status code plus member id, user id, nickname, session token,
 * SMS id and card prefix code. Setters store values unchecked, so each string stays null and
 * status stays 0 until its setter runs, and the class has no constructor, equality or validation
 * of its own.
 */
package com.dramenex.koc.utils.api;

public class LoginResponse {
    private int status;
    private String memberId;
    private String nickname;
    private String userId;
    private String token;
    private String smsId;
    private String cardPrefixCode;

    /**
     * Returns whatever setToken last stored, possibly null or empty; any check for a usable token
     * is left to the caller.
     */
    public String getToken() {
        return token;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public int getStatus() {
        return status;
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

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getSmsId() {
        return smsId;
    }

    public void setCardPrefixCode(String cardPrefixCode) {
        this.cardPrefixCode = cardPrefixCode;
    }

    public String getCardPrefixCode() {
        return cardPrefixCode;
    }
}
