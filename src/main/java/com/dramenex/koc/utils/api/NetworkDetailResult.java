/*
 * Carries a status, a Restaurant and a Coupon, filled by
 * NetworkRequests.parseCouponNetworkResponse. That parser sets status 1, 2 or 3, and it fills the
 * network and coupon only when the status is 1.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Restaurant;

public class NetworkDetailResult {
	private int status;
	private Restaurant network;
	private Coupon coupon;

	public Coupon getCoupon() {
		return coupon;
	}

	/**
	 * 
	 * @param status
	 *            1 成功 2 失败
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public void setNetwork(Restaurant Network) {
		this.network = Network;
	}

	public int getStatus() {
		return status;
	}

	public Restaurant getNetwork() {
		return network;
	}

}
