/*
 * Stand-in for Google Play services, play-services-maps (package com.google.android.gms.maps):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
