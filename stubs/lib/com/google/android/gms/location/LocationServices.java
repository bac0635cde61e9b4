/*
 * Stand-in for Google Play services, play-services-location (package com.google.android.gms.location):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
