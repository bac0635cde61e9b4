package com.dramenex.koc.utils.api;

/**
 * Payment reply: a status code and the payment id, which is null until set.
 */
public class PaymentResult {
    private int status;
    private String paymentId;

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
}
