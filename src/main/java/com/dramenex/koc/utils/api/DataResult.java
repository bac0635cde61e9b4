/*
 * Holds an integer status alongside one Member record, and the member stays null until setData is
 * called.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Member;

public class DataResult {
	private int status;
	private Member data;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setData(Member data) {
		this.data = data;
	}

	public Member getData() {
		return data;
	}
	
}
