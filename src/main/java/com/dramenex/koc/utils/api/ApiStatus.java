/*
 * Plain holder that pairs an integer code with a message string, each read and set through
 * accessors.
 */
package com.dramenex.koc.utils.api;

public class ApiStatus {
	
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
