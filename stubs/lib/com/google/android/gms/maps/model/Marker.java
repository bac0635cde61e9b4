/*
 * Stand-in for Google Play services, play-services-maps (package com.google.android.gms.maps.model):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * A marker that {@code GoogleMap.addMarker} made; it is not drawn.
 */
public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
