/*
 * Holds the outcome of NetworkRequests.getNetworkDetail: status 1, 2 or 3, plus a Restaurant that
 * is set only when status is 1.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Restaurant;

public class NetworkResult {

	private int status;
	private Restaurant network;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setNetwork(Restaurant network) {
		this.network = network;
	}
	public Restaurant getNetwork() {
		return network;
	}
	
}
