/*
 * Get/set pair holding one current Restaurant.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Restaurant;

public interface RestaurantHolder {

    void setRestaurant(Restaurant restaurant);

    Restaurant getRestaurant();

}
