/*
 * Plain record for one list entry: id, distance, name, level and favorite count, each with a
 * getter and a setter. Nothing here computes the distance; the field holds whatever value is set.
 */
package com.dramenex.koc.utils.api;

public class NetworkItem{
	
	private int id;
	private double distance;
	private String name;
	private int level;
	private int favoriteCount;

	public int getLevel() {
		return level;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public double getDistance() {
		return distance;
	}
	
	public String getName() {
		return name;
	}
	
}
