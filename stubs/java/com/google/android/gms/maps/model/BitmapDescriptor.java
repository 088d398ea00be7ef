// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android SDK, play-services-maps).
// Only the default marker exists here: the descriptor is its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Hue in degrees (0-360) the stand-in map paints the marker with. */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
