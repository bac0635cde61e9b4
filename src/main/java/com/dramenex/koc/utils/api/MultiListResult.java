/*
 * Bundles an integer code with three typed lists, so one result can carry several lists at once:
 * firstList holds Area, secondList holds Cuisine and thirdList holds PriceRange. Each list is set
 * and read on its own, and any list that is never set stays null.
 */
package com.dramenex.koc.utils.api;

import java.util.List;

import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;

public class MultiListResult {

	private int code;
	private List<Area> firstList;
	private List<Cuisine> secondList;
	private List<PriceRange> thirdList;

	public int getCode() {
		return code;
	}

	public void setFirstList(List<Area> firstList) {
		this.firstList = firstList;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public List<Area> getFirstList() {
		return firstList;
	}

	public void setSecondList(List<Cuisine> secondList) {
		this.secondList = secondList;
	}

	public List<Cuisine> getSecondList() {
		return secondList;
	}

	public void setThirdList(List<PriceRange> thirdList) {
		this.thirdList = thirdList;
	}

	public List<PriceRange> getThirdList() {
		return thirdList;
	}

}
