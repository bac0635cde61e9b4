/*
 * Holds an integer status and a list of OffPeakPass stores; setStores keeps the list it is given,
 * and the list starts null.
 */
package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.OffPeakPass;

public class StoreListResult {

	private int status;
	private List<OffPeakPass> stores;

	public int getStatus() {
		return status;
	}

	public void setStores(List<OffPeakPass> stores) {
		this.stores = stores;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<OffPeakPass> getStores() {
		return stores;
	}

}
