// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android SDK, play-services-maps), which
// draws only through Google Play services. This fragment shows a plain view that paints the GoogleMap's markers,
// their info window and the own location, and hands the map to getMapAsync on the main thread.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapSurface(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    /** The drawn map: land-coloured ground, a red pin (its icon's hue) per marker, a blue own-location dot. */
    private static final class MapSurface extends View {
        private final GoogleMap map;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF infoWindow = new RectF();

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(14 * density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE5, 0xEC, 0xD9));
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : map.markers) {
                paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 0.85F, 0.9F}));
                canvas.drawCircle(map.screenX(marker.getPosition(), density), map.screenY(marker.getPosition(), density), 8 * density, paint);
            }
            Location own = ownLocation();
            if (own != null) {
                LatLng p = new LatLng(own.getLatitude(), own.getLongitude());
                paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
                canvas.drawCircle(map.screenX(p, density), map.screenY(p, density), 6 * density, paint);
            }
            Marker shown = map.infoWindowMarker;
            if (infoWindow(shown)) {
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(infoWindow, 4 * density, 4 * density, paint);
                paint.setColor(Color.rgb(0x21, 0x21, 0x21));
                canvas.drawText(shown.getTitle(), infoWindow.left + 8 * density, infoWindow.bottom - 12 * density, paint);
            }
        }

        /** Sets infoWindow to the box above the marker that shows its title; false if there is none. */
        private boolean infoWindow(Marker marker) {
            infoWindow.setEmpty();
            if (marker == null || marker.getTitle() == null) return false;
            float x = map.screenX(marker.getPosition(), density), y = map.screenY(marker.getPosition(), density);
            float half = paint.measureText(marker.getTitle()) / 2 + 8 * density;
            infoWindow.set(x - half, y - 50 * density, x + half, y - 14 * density);
            return true;
        }

        private Location ownLocation() {
            if (!map.myLocationEnabled || getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return null;
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) onTap(event.getX(), event.getY());
            return true;
        }

        /** As in the SDK: an info-window tap reports it, a marker tap centres the marker and shows its info window. */
        private void onTap(float x, float y) {
            if (infoWindow(map.infoWindowMarker) && infoWindow.contains(x, y)) {
                if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
                return;
            }
            Marker hit = null;
            float best = 24 * density;
            for (Marker marker : map.markers) {
                float d = (float) Math.hypot(map.screenX(marker.getPosition(), density) - x, map.screenY(marker.getPosition(), density) - y);
                if (d <= best) {
                    best = d;
                    hit = marker;
                }
            }
            map.infoWindowMarker = hit;
            if (hit != null) map.moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            invalidate();
        }
    }
}
