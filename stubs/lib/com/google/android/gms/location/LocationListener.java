/*
 * Stand-in for Google Play services, play-services-location (package com.google.android.gms.location):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
