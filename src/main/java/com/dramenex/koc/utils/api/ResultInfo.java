/*
 * Plain holder pairing an integer result code with a message text, with no checks on either value.
 */
package com.dramenex.koc.utils.api;

public class ResultInfo {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
