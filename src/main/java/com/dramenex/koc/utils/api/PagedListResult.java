/*
 * Paged list of TPTransaction items with a status. pageCount is its own field, set separately
 * rather than derived from the items, and items stays null until set.
 */
package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.TPTransaction;

public class PagedListResult {

	private int status;
	private List<TPTransaction> items;
	private int pageCount;

	public int getStatus() {
		return status;
	}

	public void setItems(List<TPTransaction> items) {
		this.items = items;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<TPTransaction> getItems() {
		return items;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

}
