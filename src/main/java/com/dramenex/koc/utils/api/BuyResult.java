package com.dramenex.koc.utils.api;

/**
 * amount can be set but has no getter here; only code is readable.
 */
public class BuyResult {
    private int code;
    private double amount;

    public int getCode() {
        return code;
    }

    public void setAmount(double value) {
        amount = value;
    }
    public void setCode(int code) {
        this.code = code;
    }
}
