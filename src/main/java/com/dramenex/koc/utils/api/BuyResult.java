package com.dramenex.koc.utils.api;

/**
 * amount can be set but has no getter here; only status is readable.
 */
public class BuyResult {
    private int status;
    private double amount;

    public int getStatus() {
        return status;
    }

    public void setAmount(double value) {
        amount = value;
    }
    public void setStatus(int status) {
        this.status = status;
    }
}
