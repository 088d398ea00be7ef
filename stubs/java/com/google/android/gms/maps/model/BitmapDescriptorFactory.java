// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android SDK, play-services-maps).
// Called members only.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0F;

    private BitmapDescriptorFactory() {
    }

    /** Like the SDK: a hue outside [0, 360) is refused. */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0F || hue >= 360.0F) throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        return new BitmapDescriptor(hue);
    }
}
