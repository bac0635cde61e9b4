/*
 * Plain holder for a restaurant list reply: a status code, a total count and the Restaurant items.
 * The setter keeps the list reference it is given.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Restaurant;

import java.util.List;

public class CategoryListResult {

    private int status;
    private int total;
    private List<Restaurant> items;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setItems(List<Restaurant> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Restaurant> getItems() {
        return items;
    }
}
