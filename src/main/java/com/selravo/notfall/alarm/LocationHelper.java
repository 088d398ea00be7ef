/*
 * Keeps one location source for the whole process, shared by every screen that registers a
 * callback. startLocationService registers the caller, checks permission and providers, subscribes
 * a single LocationListener and posts the newest known fix. Each fix goes to onNewLocation, which
 * stores it, hands it to the current callback and geocodes it on a separate thread; the address
 * comes back through the main handler. The fields callback, replaced and delivering together
 * decide, in stopService, whether updates end or return to an earlier screen.
 */
package com.selravo.notfall.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selravo.notfall.log.AppLog;

import java.util.List;
import java.util.Locale;

/**
 * Process-wide location source on LocationManager (GPS and network) with reverse geocoding
 * through Geocoder. Location and address callbacks are posted to the main thread, never made
 * from within startLocationService. stopService ends the updates of the current caller and keeps
 * the last fix and address; a screen that it took the updates over from, and that is still open,
 * gets them back, and an open screen whose updates a caller that started none stops keeps them.
 */
public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();

    /**
     * handleRequestPermissionResult ignores every other request code, so an activity may forward
     * all of its permission results.
     */
    static final int PERMISSION_REQUEST_CODE = 4711;

    /**
     * Created lazily under the class lock in getInstance, so all screens share one callback slot,
     * one last fix and one last address.
     */
    private static LocationHelper instance;

    /**
     * Posts the first known fix and every geocoded address to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    /**
     * Set anew on each successful start; onNewLocation copies it into a local before starting the
     * geocoding thread.
     */
    Geocoder geocoder;
    private LocationHelperCallback callback;
    /**
     * The screen the current callback took over from, and the one stopService hands updates back
     * to.
     */
    private LocationHelperCallback replaced;
    /**
     * Non-null only while onLocationUpdate runs, which lets stopService tell that it is being
     * called from inside the current callback's own update.
     */
    private LocationHelperCallback delivering;
    private Location lastLocation;
    private AddressInformation lastAddress;

    public interface LocationHelperCallback {
        void onLocationUpdate(Location location);

        // The callers name the address callback three ways; each is called with every address.
        default void onAddressChanged(AddressInformation address) {}
        default void onAddressFound(AddressInformation address) {}
        default void onLocationStatus(AddressInformation address) {}

        void onServiceStarted();

        void onPermissionDenied();

        void onPermissionDeniedPermanently();

        void onNoProviderEnabled();

        void onGpsDisabled();
    }

    /**
     * One geocoded address. Every getter returns "" instead of null; the country code is lower
     * case, e.g. "de".
     */
    public static class AddressInformation {
        private final String street;
        private final String streetNumber;
        private final String zip;
        private final String city;
        private final String address;
        private final String countryIso;

        /**
         * Address lines are joined with ", ", so the two lines "A" and "B" give "A, B". A null
         * line becomes "" but still gets its separator.
         */
        AddressInformation(Address a) {
            street = text(a.getThoroughfare());
            streetNumber = text(a.getSubThoroughfare());
            zip = text(a.getPostalCode());
            city = text(a.getLocality());
            // Locale.US keeps the lowercasing independent of the device language.
            countryIso = text(a.getCountryCode()).toLowerCase(Locale.US);
            StringBuilder lines = new StringBuilder();
            // getMaxAddressLineIndex is -1 for an address without lines, so the loop does not run
            // and address stays "".
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                lines.append(i == 0 ? "" : ", ").append(text(a.getAddressLine(i)));
            }
            address = lines.toString();
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }

        public String getStreet() { return street; }
        public String getStreetNumber() { return streetNumber; }
        public String getZip() { return zip; }
        public String getCity() { return city; }
        public String getAddress() { return address; }
        public String getCountryIso() { return countryIso; }
    }

    /**
     * A single listener instance, so one removeUpdates call cancels its GPS and network
     * registrations together. Provider changes are ignored here and only take effect on the next
     * start.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    /**
     * Starts GPS and network updates for the callback, which replaces any earlier one; the first
     * one replaced is kept for stopService. Without location permission an Activity is asked for
     * it (the answer comes back through handleRequestPermissionResult); any other context gets
     * onPermissionDenied.
     */
    public void startLocationService(Context ctx, LocationHelperCallback cb) {
        // Example: the main screen registers (nothing is replaced), then a second screen registers
        // and the main screen becomes replaced. If the main screen registers again, replaced is
        // cleared. Re-registering the current callback leaves replaced as it is.
        if (replaced == null && callback != cb) {
            replaced = callback;
        } else if (replaced == cb) {
            replaced = null;
        }
        callback = cb;
        Context app = ctx.getApplicationContext();
        // Updates start when either the fine or the coarse permission is granted; only when both
        // are missing is permission requested.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ctx instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
            } else {
                cb.onPermissionDenied();
            }
            return;
        }

        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(app, Locale.getDefault());
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off nothing is subscribed, and onServiceStarted is not called.
        if (!gps && !network) {
            cb.onNoProviderEnabled();
            return;
        }
        // Reported only when network is on and GPS is off, and the start continues on network
        // alone.
        if (!gps) {
            cb.onGpsDisabled();
        }

        // Drops any earlier registration first, so a provider that has since been switched off
        // stops delivering to the listener.
        locationManager.removeUpdates(listener);
        try {
            Location known = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // At most every 2000 ms with no minimum distance, delivered on the main looper, so
                // onLocationChanged runs on the main thread.
                locationManager.requestLocationUpdates(provider, 2000, 0, listener, Looper.getMainLooper());
                Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the newest of the providers' last known fixes by timestamp; for example, a
                // network fix newer than the GPS fix wins.
                if (l != null && (known == null || l.getTime() > known.getTime())) {
                    known = l;
                }
            }
            if (known != null) {
                final Location first = known;
                // Posted rather than delivered directly, so the callback sees onServiceStarted
                // before this first fix.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNewLocation(first);
                    }
                });
            }
        } catch (SecurityException e) {
            // The permission may be withdrawn between the check above and the requests.
            AppLog.error(TAG, "Location permission withdrawn", e);
            cb.onPermissionDenied();
            return;
        }
        AppLog.info(TAG, "Location updates started");
        cb.onServiceStarted();
    }

    /**
     * Ends the updates, or hands them back, with the last address, to the open screen whose
     * callback the current one replaced. Called from anywhere but the current callback's own
     * location update, with nothing replaced, it leaves an open screen its updates. The last
     * location and address stay available.
     */
    public void stopService() {
        // Example: the main screen was replaced by a second screen, and that screen calls
        // stopService. The main screen, still open, becomes the callback again and gets the last
        // address at once.
        LocationHelperCallback back = replaced;
        replaced = null;
        // With nothing replaced, a call that is not made from the current callback's own update
        // keeps that callback as the one to hand back to.
        if (back == null && callback != delivering) {
            back = callback;
        }
        // Activity.isDestroyed() is already true while onDestroy runs, so a screen that stops from
        // its onDestroy is never kept. Non-activity callbacks are never kept either.
        if (back instanceof Activity && !((Activity) back).isDestroyed()) {
            callback = back;
            if (lastAddress != null) {
                deliverAddress(back, lastAddress);
            }
            return;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        callback = null;
    }

    public Location getLastLocation() {
        // Null until the first fix arrives.
        return lastLocation;
    }

    public AddressInformation getLastAddress() {
        return lastAddress;
    }

    /**
     * To be called from the activity's onRequestPermissionsResult. A grant starts the updates
     * for the callback that asked.
     */
    public void handleRequestPermissionResult(Activity activity, int requestCode, int[] grantResults) {
        // With no callback there is nobody to start updates for.
        if (requestCode != PERMISSION_REQUEST_CODE || callback == null) {
            return;
        }
        // A single grant is enough, for example coarse only.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                startLocationService(activity, callback);
                return;
            }
        }
        // A false rationale after a refusal means that Android will no longer show the prompt, so
        // that case is reported as permanent.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.onPermissionDenied();
        } else {
            callback.onPermissionDeniedPermanently();
        }
    }

    /**
     * Runs on the main thread, both from the listener and from the posted first fix.
     */
    private void onNewLocation(final Location location) {
        lastLocation = location;
        final LocationHelperCallback cb = callback;
        if (cb != null) {
            // Set only around this call, so that stopService can recognise a call made from inside
            // the update.
            delivering = cb;
            cb.onLocationUpdate(location);
            delivering = null;
        }
        final Geocoder coder = geocoder;
        // Geocoder blocks on the network, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most one result and uses the first one.
                    List<Address> found = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found == null || found.isEmpty()) {
                        return;
                    }
                    final AddressInformation address = new AddressInformation(found.get(0));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lastAddress = address;
                            // Delivered only if the callback that got the fix is still the current
                            // one, so a screen that was replaced gets no late address. lastAddress
                            // is updated either way.
                            if (cb != null && cb == callback) {
                                deliverAddress(cb, address);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLog.error(TAG, "Geocoding failed", e);
                }
            }
        }).start();
    }

    /**
     * Calls all three variants, in this order, for every address; an implementer overrides
     * whichever one it uses.
     */
    private static void deliverAddress(LocationHelperCallback cb, AddressInformation address) {
        cb.onAddressChanged(address);
        cb.onAddressFound(address);
        cb.onLocationStatus(address);
    }
}
