package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.EPTransaction;

/**
 * Paged EPTransaction list. pageCount is set separately from items.size(), and items stays null
 * until set.
 */
public class PagedNetworkListResult {

	private int status;
	private List<EPTransaction> items;
	private int pageCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setItems(List<EPTransaction> items) {
		this.items = items;
	}

	public List<EPTransaction> getItems() {
		return items;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

}
