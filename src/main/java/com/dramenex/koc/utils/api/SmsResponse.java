package com.dramenex.koc.utils.api;

/**
 * SMS request reply: SMS id, member id, phone number and status. Each stays 0 or null until its
 * setter is called.
 */
public class SmsResponse {
    private String smsId;
    private String memberId;
    private String phoneNumber;
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getSmsId() {
        return smsId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
