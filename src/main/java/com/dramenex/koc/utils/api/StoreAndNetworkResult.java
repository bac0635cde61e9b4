/*
 * Result of getStoreAndNetworkListByCouponId: a status, one Merchant built from storeInfo and the
 * Restaurant list from otherNetworkList, both set only on status 1.
 */
package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.Merchant;
import com.dramenex.koc.model.Restaurant;

public class StoreAndNetworkResult {

	private int status;
	private Merchant store;
	private List<Restaurant> networks;

	public int getStatus() {
		return status;
	}

	public void setNetworks(List<Restaurant> networks) {
		this.networks = networks;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStore(Merchant store) {
		this.store = store;
	}

	public Merchant getStore() {
		return store;
	}

	public List<Restaurant> getNetworks() {
		return networks;
	}

}
