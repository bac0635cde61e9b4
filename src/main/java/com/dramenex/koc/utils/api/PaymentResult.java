package com.dramenex.koc.utils.api;

/**
 * Payment reply: a status code, the payment id and a message (the usage terms text), which are
 * null until set.
 */
public class PaymentResult {
    private int status;
    private String paymentId;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
