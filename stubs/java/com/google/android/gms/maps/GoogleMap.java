// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android SDK, play-services-maps), which draws
// only through Google Play services. This map keeps its markers, camera and listeners and draws them on the plain
// view of SupportMapFragment (Web Mercator projection, 256 px tiles): a tap on a marker centres it and shows its
// info window (its title), a tap on a shown info window calls the OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    LatLng cameraTarget = new LatLng(0, 0);
    float zoom = 2.0F;
    boolean myLocationEnabled;
    OnInfoWindowClickListener infoWindowClickListener;
    Marker infoWindowMarker;
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(2.0F, Math.min(21.0F, update.zoom));
        redraw();
    }

    /** The stand-in does not animate: the camera is at its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the SDK, the caller must hold a location permission (the stand-in view checks it when drawing). */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Screen x of a position in the view, from the camera target at the view's centre. */
    float screenX(LatLng p, float density) {
        return view.getWidth() / 2F + (float) ((worldX(p.longitude) - worldX(cameraTarget.longitude)) * worldSize(density));
    }

    float screenY(LatLng p, float density) {
        return view.getHeight() / 2F + (float) ((worldY(p.latitude) - worldY(cameraTarget.latitude)) * worldSize(density));
    }

    private double worldSize(float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    void redraw() {
        if (view != null) view.invalidate();
    }
}
