/*
 * Stand-in for Google Play services, play-services-maps (package com.google.android.gms.maps.model):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points, as the last {@code GoogleMap.moveCamera} set it.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
