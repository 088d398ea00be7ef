// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android SDK, play-services-maps).
// A camera move: a new target and, if given, a new zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** NaN keeps the map's current zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
