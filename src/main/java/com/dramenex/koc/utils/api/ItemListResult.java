/*
 * Carries an integer status and a list of MemberCard items; setItems stores the given list itself,
 * and it starts null.
 */
package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.MemberCard;

public class ItemListResult {
	private int status;
	private List<MemberCard> items;

	public int getStatus() {
		return status;
	}

	public void setItems(List<MemberCard> items) {
		this.items = items;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<MemberCard> getItems() {
		return items;
	}

}
