package com.dramenex.koc.utils.api;

import java.util.List;

/**
 * Paged list (of EPTransaction). pageCount is set separately from items.size(), and items stays null
 * until set.
 */
public class PagedNetworkListResult<T> {

	private int status;
	private List<T> items;
	private int pageCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public List<T> getItems() {
		return items;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

}
