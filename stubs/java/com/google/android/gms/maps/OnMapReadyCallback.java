// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android SDK, play-services-maps),
// which draws only through Google Play services. Called members only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
