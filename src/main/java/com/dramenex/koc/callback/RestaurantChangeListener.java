/*
 * Callback notified with a Restaurant when it has changed.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Restaurant;

public interface RestaurantChangeListener {

    void onRestaurantChanged(Restaurant restaurant);

}
