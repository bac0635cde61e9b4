/*
 * Callback that reports a selected Restaurant.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Restaurant;

public interface RestaurantSelectListener {

    void onRestaurantSelected(Restaurant restaurant);

}
