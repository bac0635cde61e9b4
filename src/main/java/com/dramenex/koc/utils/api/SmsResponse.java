package com.dramenex.koc.utils.api;

/**
 * SMS request reply: session id, phone number and result code. Each stays 0 or null until its
 * setter is called.
 */
public class SmsResponse {
    private String sessionId;
    private String phoneNumber;
    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int responseCode) {
        this.resultCode = responseCode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
