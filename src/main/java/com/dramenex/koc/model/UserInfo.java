/*
 * Plain mutable holder of a member's session fields, with one getter and setter each. The fields
 * have no checks and no links between them, so any value is accepted and every String field stays
 * null until its setter runs. A caller that needs a complete session must set each field itself,
 * since nothing here fills in or derives one field from another.
 */
package com.dramenex.koc.model;

/**
 * The signed-in member as UserSession saves and loads it. Status 0 means logged out.
 */
public class UserInfo {

    private String userId;
    private String countryCode;
    private String phoneNumber;
    private String deviceId;
    private String displayName;
    private String notificationId;
    private String cardPrefixCode;
    /**
     * An int, so a new instance starts at 0, the logged-out value, until setStatus is called.
     */
    private int status;
    private String token;
    private String password;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getCardPrefixCode() {
        return cardPrefixCode;
    }

    public void setCardPrefixCode(String cardPrefixCode) {
        this.cardPrefixCode = cardPrefixCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * No e-mail is stored with the session, so this is always empty.
     */
    public String getEmail() {
        return "";
    }
}
