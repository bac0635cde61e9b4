/*
 * Holds the result of a favorite action: an integer status plus the favorite count returned with
 * it.
 */
package com.dramenex.koc.utils.api;

public class ActionResult {
	private int status;
	private int favoriteCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
}
