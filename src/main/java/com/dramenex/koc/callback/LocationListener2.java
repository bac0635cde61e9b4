/*
 * Callback delivering a latitude and longitude pair as doubles.
 */
package com.dramenex.koc.callback;

public interface LocationListener2 {

    void onLocation(double latitude, double longitude);

}
