package com.dramenex.koc.utils.api;

/**
 * Registration reply with member id, verification code and session token. Values are stored
 * unchecked and stay null or 0 until set.
 */
public class RegisterDetailResult {
    private int resultCode;
    private String memberId;
    private String verificationCode;
    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setResultCode(int responseCode) {
        this.resultCode = responseCode;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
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
}
