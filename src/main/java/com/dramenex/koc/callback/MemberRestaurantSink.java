/*
 * Settable store for a nearby Restaurant list and its Summary paging state, each read back through
 * a matching getter.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface MemberRestaurantSink {

    void setNearbyRestaurants(List<Restaurant> restaurants);

    List<Restaurant> getNearbyRestaurants();

    void setNearbyRestaurantsPaging(Summary selected);

    Summary getNearbyRestaurantsPaging();

}
