/*
 * Shows places near the user that match the "searchterm" intent extra, both as red map markers and
 * as a list. onCreate builds the views and loads the map asynchronously. Once the map is ready, a
 * search starts from LocationHelper's last known location, or the location service is started and
 * the first onLocationUpdate triggers the search. PlaceSearch reports back through onResult, which
 * retries once with a more detailed term when nothing is found, then turns each valid entry into a
 * marker plus a NearbyResult. The map, the marker-to-result map and the fallback flag are shared
 * across these callbacks.
 */
package com.selravo.notfall.nextdoctor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.NextDoctorAdapter;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.alarm.PlaceSearch;
import com.selravo.notfall.alarm.ServiceTypeTranslator;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.NearbyResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextDoctorSearchResultsActivity extends AppCompatActivity implements PlaceSearch.PlaceResultCallback, LocationHelper.LocationHelperCallback {

    /**
     * Tag passed to every AppLog call in this activity.
     */
    private final String logTag = NextDoctorSearchResultsActivity.class.getSimpleName();
    private GoogleMap map;
    /**
     * Set on the first empty result, so at most one fallback search runs per activity instance.
     */
    private boolean fallbackSearched = false;

    // Views
    Toolbar toolbar;
    RecyclerView resultsList;
    ProgressBar loadingBar;

    /**
     * Links each marker added in onResult to its result, so an info-window click can find the
     * place reference and distance.
     */
    Map<Marker, NearbyResult> placeMarkers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_doctor_search_results);
        // Slides the screen in on entry; onBackPressed plays the reverse pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        initViews();
    }

    /**
     * Ends the updates this screen may still wait for when it is left before a fix arrives.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationHelper.getInstance().stopService();
    }

    private Marker addMarker(LatLng latLng, String name) {
        return map.addMarker(new MarkerOptions().position(latLng).title(name).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
    }

    /**
     * Great-circle (haversine) distance on a sphere of radius 6371 km, rounded to two decimals.
     * Example: two points 0.01° of latitude apart give a ≈ 7.615e-9, c ≈ 1.745e-4 rad, 6371·c ≈
     * 1.112, so 1.11 km.
     */
    private double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double deltaLatitude = Math.toRadians(lat2 - lat1);
        double deltaLongitude = Math.toRadians(lon2 - lon1);

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        DecimalFormat df = new DecimalFormat("#.##");

        // "#.##" formats with the default locale, which may give "1,11"; swapping the comma for a
        // dot keeps Double.parseDouble from failing.
        return Double.parseDouble(df.format(6371 * c).replace(",", "."));
    }

    /**
     * Runs only after getMapAsync delivers the map, so every later use of the map field
     * (searchNear, addMarker, onServiceStarted) happens after it is set.
     */
    private void onMapReady(final GoogleMap googleMap) {
        map = googleMap;

        // Searches at once when a location is already known; otherwise the helper is started and
        // its onLocationUpdate callback calls searchNear.
        if(LocationHelper.getInstance().getLastLocation() != null) {
            searchNear(LocationHelper.getInstance().getLastLocation());
            // The my-location layer needs either fine or coarse location permission, so it is
            // enabled only when one is granted; in the other branch onServiceStarted enables it.
            if(ContextCompat.checkSelfPermission(NextDoctorSearchResultsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(NextDoctorSearchResultsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                map.setMyLocationEnabled(true);
        }
        else LocationHelper.getInstance().startLocationService(NextDoctorSearchResultsActivity.this, NextDoctorSearchResultsActivity.this);

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(NextDoctorSearchResultsActivity.this, NextDoctorDetailActivity.class);
                // The marker must have been added in onResult, since only those markers have an
                // entry in placeMarkers.
                intent.putExtra("reference", placeMarkers.get(marker).getReference());
                intent.putExtra("distance", placeMarkers.get(marker).getDistance());
                startActivity(intent);
            }
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        try {
            if(getSupportActionBar()!=null) {
                // If the intent has no extras, the exception is caught and logged, and the toolbar
                // keeps its default title.
                getSupportActionBar().setTitle(getIntent().getExtras().getString("searchterm"));
            }
        } catch (Exception e) { AppLog.error(logTag, "Could not set title!", e); }

        loadingBar = findViewById(R.id.pbLoading);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultsList = findViewById(R.id.rvResults);
        resultsList.setLayoutManager(linearLayoutManager);
        resultsList.setItemAnimator(new DefaultItemAnimator());

        // The search can't begin until the map exists, so the whole flow starts from this
        // asynchronous callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                NextDoctorSearchResultsActivity.this.onMapReady(googleMap);
            }
        });
    }

    private void searchNear(Location location) {
        // A null location returns without searching, so the loading bar stays visible.
        if(location == null) return;

        AppLog.info(logTag, "Moving GMaps to location " + location.toString());
        // Stops the helper before searching. While it still runs, each onLocationUpdate calls
        // searchNear again and starts another search.
        LocationHelper.getInstance().stopService();
        // Centres on the found location at zoom level 12.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12.0F);
        map.moveCamera(cameraUpdate);

        String searchTerm = getIntent().getExtras().getString("searchterm");
        // With a known address, the raw term is translated for that address's country ISO code;
        // otherwise the intent's term is sent unchanged.
        if(LocationHelper.getInstance().getLastAddress() != null) {
            searchTerm = ServiceTypeTranslator.translate(NextDoctorSearchResultsActivity.this, LocationHelper.getInstance().getLastAddress().getCountryIso(), getIntent().getExtras().getString("searchterm"));
        }

        AppLog.info(logTag, "Searching for search term: '"+searchTerm+"'");

        PlaceSearch.searchNearbyPlaces(this, location, searchTerm, this);
    }

    private void showResults(List<NearbyResult> results) {
        // The adapter gets the map together with the results.
        NextDoctorAdapter adapter = new NextDoctorAdapter(map, results);
        resultsList.setAdapter(adapter);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onServiceStarted() {
        // Turns on the my-location layer once the helper reports its service has started.
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onPermissionDeniedPermanently() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the permission outcome on to LocationHelper, which started the location flow for
        // this activity.
        LocationHelper.getInstance().handleRequestPermissionResult(NextDoctorSearchResultsActivity.this, requestCode, grantResults);
    }

    @Override
    public void onGpsDisabled() {

    }

    @Override
    public void onNoProviderEnabled() {

    }

    @Override
    public void onLocationUpdate(Location location) {
        // Each update the helper delivers starts a search at that location.
        searchNear(location);
    }

    @Override
    public void onLocationStatus(LocationHelper.AddressInformation addressInformation) {

    }

    @Override
    public void onResult(final JSONArray result, boolean success) {
        // A failed or null response hides the progress bar and shows tvNoInternet with whatever
        // text it already holds.
        if(!success || result == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingBar.setVisibility(View.GONE);
                    findViewById(R.id.tvNoInternet).setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            AppLog.info(logTag, "Received result: "+result);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    List<NearbyResult> nearbyResults = new ArrayList<>();
                    // The first empty result triggers one more search using translateWithDetails
                    // and the helper's last location. A second empty result shows the "no search
                    // result" text in tvNoInternet instead.
                    if (result.length() == 0) {

                        if (!fallbackSearched) {
                            fallbackSearched = true;
                            String searchTerm = getIntent().getExtras().getString("searchterm");
                            if (LocationHelper.getInstance().getLastAddress() != null) {
                                searchTerm = ServiceTypeTranslator.translateWithDetails(NextDoctorSearchResultsActivity.this, LocationHelper.getInstance().getLastAddress().getCountryIso(), getIntent().getExtras().getString("searchterm"));
                            }

                            AppLog.info(logTag, "Searching for search term: '" + searchTerm + "'");

                            PlaceSearch.searchNearbyPlaces(NextDoctorSearchResultsActivity.this, LocationHelper.getInstance().getLastLocation(), searchTerm, NextDoctorSearchResultsActivity.this);
                        } else {
                            loadingBar.setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.tvNoInternet)).setText(getString(R.string.next_doctor_no_search_result));
                            findViewById(R.id.tvNoInternet).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            JSONObject entry = result.getJSONObject(i);
                            // getString and getJSONObject throw JSONException when a key is
                            // missing, and the catch below then skips the entry. The checks here
                            // also reject the literal text "null" for name or reference.
                            if (entry.getString("name") != null && !"null".equals(entry.getString("name"))
                                    && entry.getString("reference") != null && !"null".equals(entry.getString("reference"))
                                    && entry.getJSONObject("geometry") != null && entry.getJSONObject("geometry").getJSONObject("location") != null
                            ) {
                                JSONObject location = entry.getJSONObject("geometry").getJSONObject("location");
                                // optDouble returns -1 when the key is absent or not numeric, so
                                // an entry without both coordinates is skipped.
                                if (location.optDouble("lat", -1) != -1 && location.optDouble("lng", -1) != -1) {
                                    AppLog.info(logTag, "Adding entry: " + entry);

                                    String name = entry.getString("name");
                                    String reference = entry.getString("reference");
                                    double latitude = location.getDouble("lat");
                                    double longitude = location.getDouble("lng");
                                    Marker marker = addMarker(new LatLng(latitude, longitude), name);
                                    // Measured from the helper's last location, not from the
                                    // location that started the search. If that call fails, the
                                    // general catch below skips the entry.
                                    double distance = distanceKm(LocationHelper.getInstance().getLastLocation().getLatitude(), LocationHelper.getInstance().getLastLocation().getLongitude(), latitude, longitude);
                                    NearbyResult object = new NearbyResult(name, reference, marker.getPosition(), distance);
                                    // Stores the entry for the info-window click handler in
                                    // onMapReady.
                                    placeMarkers.put(marker, object);

                                    AppLog.info(logTag, "Generated object: " + object.toString());
                                    nearbyResults.add(object);
                                } else
                                    AppLog.warn(logTag, "Skipping entry " + i + ": " + entry);
                            } else
                                AppLog.warn(logTag, "Skipping entry " + i + ": " + entry);
                        } catch (JSONException jsonError) {
                            // A malformed entry is logged and skipped; the remaining entries are
                            // still processed.
                            AppLog.warn(logTag, "Skipping entry " + i);
                        } catch (Exception e) {
                            AppLog.error(logTag, "Skipping entry " + i, e);
                        }
                    }
                    // Runs even if every entry was skipped, which shows an empty list with the
                    // progress bar hidden.
                    showResults(nearbyResults);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide of the entry animation set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
