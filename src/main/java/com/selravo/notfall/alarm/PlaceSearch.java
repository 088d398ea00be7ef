/*
 * Queries a places web service over HTTP, starting a new background thread for each request, and
 * reports parsed JSON through PlaceResultCallback. Each request builds a GET URL from the
 * configurable base address, an API key and the app's language string, then reads the whole body.
 * It calls onResult with the data and true, or with null and false on any failure. The callback
 * therefore runs on the worker thread, not the caller's, so UI work inside it must be posted to
 * the main thread.
 */
package com.selravo.notfall.alarm;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceSearch {
    private static final String LOG_TAG = "PlaceSearch";

    /**
     * response is null whenever ok is false and non-null whenever ok is true.
     */
    public interface PlaceResultCallback {
        void onResult(JSONArray response, boolean ok);
    }

    private static String getApiKey() {
        return "YOUR_GOOGLE_PLACES_API_KEY";
    }

    /** Base address of the places service; the setting "pref_places_base_url" can point it elsewhere. */
    private static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_places_base_url", "https://maps.googleapis.com/maps/api/place/");
    }

    /**
     * Returns at once. placeReference is appended to the query as given, without URL encoding, so
     * it must already be URL-safe.
     */
    public static void fetchPlaceDetails(final Context context, final String placeReference,
            final PlaceResultCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray response = null;
                try {
                    final URL url = new URL(
                            PlaceSearch.getBaseUrl(context) + "details/json?"
                                    + "key=" + PlaceSearch.getApiKey()
                                    + "&language=" + context.getResources().getString(R.string.language)
                                    + "&reference=" + placeReference);
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    // A read that stalls for 15000 ms throws a timeout exception, which ends in
                    // the failure callback.
                    conn.setReadTimeout(15000);
                    conn.connect();
                    try {
                        final StringBuilder b = new StringBuilder();
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine strips line breaks, which JSON does not need, so the joined
                            // text still parses.
                            b.append(line);
                        }
                        br.close();
                        // The details reply is one JSON object. Wrapping it in brackets makes a
                        // one-element array, e.g. {"result":…} becomes [{"result":…}], so callers
                        // read element 0.
                        response = new JSONArray("[" + b.toString() + "]");
                    } catch (final Exception e) {
                        callback.onResult(null, false);
                        e.printStackTrace();
                        return;
                    } finally {
                        // Releases the connection on every path, including after the failure
                        // callback has already run.
                        conn.disconnect();
                    }
                } catch (final Exception e) {
                    callback.onResult(null, false);
                    e.printStackTrace();
                    return;
                }
                // Outside both try blocks, so an exception the callback throws does not turn into
                // a second, failing callback.
                callback.onResult(response, true);
            }
        });
        t.start();
    }

    public static void searchNearbyPlaces(final Context context, final Location location,
            final String keyword, final PlaceResultCallback callback) {
        // With no callback there is nobody to receive a result, so no request is made.
        if (null == callback) {
            return;
        }

        // A blank keyword fails at once on the calling thread, not on a worker, e.g. "  " trims to
        // empty.
        if (keyword == null || keyword.trim().isEmpty()) {
            callback.onResult(null, false);
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray results = null;
                try {
                    // The keyword is URL-encoded as UTF-8 so spaces and symbols survive.
                    // rankby=distance together with the latitude,longitude pair asks for the
                    // nearest places first.
                    final URL url = new URL(
                            PlaceSearch.getBaseUrl(context) + "nearbysearch/json?"
                                    + "key=" + PlaceSearch.getApiKey()
                                    + "&keyword=" + URLEncoder.encode(keyword, "UTF-8")
                                    + "&rankby=distance"
                                    + "&language=" + context.getResources().getString(R.string.language)
                                    + "&location=" + Double.toString(location.getLatitude()) + ","
                                    + Double.toString(location.getLongitude()));
                    // keep the API key out of the log
                    AppLog.info(LOG_TAG, "Sending request: " + url.toString().replace(PlaceSearch.getApiKey(), "***"));
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setReadTimeout(15000);
                    conn.connect();
                    try {
                        final StringBuilder b = new StringBuilder();
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            b.append(line);
                        }
                        br.close();
                        JSONObject json = new JSONObject(b.toString());
                        // getJSONArray throws when the reply has no "results" array, e.g. a body
                        // of {}, and that leads to the failure callback.
                        results = json.getJSONArray("results");
                    } catch (final Exception e) {
                        callback.onResult(null, false);
                        e.printStackTrace();
                        return;
                    } finally {
                        conn.disconnect();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    callback.onResult(null, false);
                    return;
                }
                callback.onResult(results, true);
            }
        });
        t.start();
    }
}
