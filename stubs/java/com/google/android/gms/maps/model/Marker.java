// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android SDK, play-services-maps).
// A marker the stand-in GoogleMap made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final float hue;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        hue = options.getIcon() != null ? options.getIcon().hue : BitmapDescriptorFactory.HUE_RED;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Hue the stand-in map paints this marker with. */
    public float getHue() {
        return hue;
    }
}
