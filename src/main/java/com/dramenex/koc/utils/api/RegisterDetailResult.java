package com.dramenex.koc.utils.api;

/**
 * Registration reply with member id, verification code, SMS id and card prefix code. Values are
 * stored unchecked and stay null or 0 until set.
 */
public class RegisterDetailResult {
    private int status;
    private String memberId;
    private String verificationCode;
    private String smsId;
    private String cardPrefixCode;

    public String getSmsId() {
        return smsId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public void setCardPrefixCode(String cardPrefixCode) {
        this.cardPrefixCode = cardPrefixCode;
    }

    public String getCardPrefixCode() {
        return cardPrefixCode;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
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
}
