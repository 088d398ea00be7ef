/*
 * Shows a three-day pollen forecast for the zip passed in the activity's intent. onCreateView
 * binds the views, reads city and zip, and calls loadForecast. That shows the city, registers a
 * PollenForecast callback, and fetches only when a usable zip exists. On success the callback runs
 * parseForecast on the UI thread, which turns each valid JSON entry into a name and three level
 * icons for the list adapter. Missing zip, request failure, parse errors or no valid entries all
 * end with the progress bar hidden and an explanatory message shown in the overlay layout.
 */
package com.selravo.notfall.allergy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selravo.notfall.R;
import com.selravo.notfall.adapter.AllergyForecastAdapter;
import com.selravo.notfall.allergy.pollen.PollenCallback;
import com.selravo.notfall.allergy.pollen.PollenForecast;
import com.selravo.notfall.log.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastFragment extends Fragment {
    private static final String TAG = ForecastFragment.class.getSimpleName();

    TextView cityText;
    ListView forecastList;
    String city;
    String zip;
    FrameLayout noGpsLayout;
    ProgressBar progressBar;
    TextView noGpsText;

    /**
     * Expects an object whose "pollen" array holds entries with a "name" and a "value" array of at
     * least three ints, one level each for today and the next two days.
     */
    private void parseForecast(JSONObject result) {
        // The spinner is hidden first, so every exit below leaves it hidden.
        progressBar.setVisibility(View.GONE);

        List<String> type = new ArrayList<>();
        List<Integer> zeroDay = new ArrayList<>();
        List<Integer> firstDay = new ArrayList<>();
        List<Integer> secondDay = new ArrayList<>();

        try {
            // getJSONArray throws when "pollen" is missing or not an array, which ends in the
            // catch block's error message.
            JSONArray pollen = result.getJSONArray("pollen");
            if (null == pollen || pollen.length() == 0) {
                noGpsText.setText(getActivity().getString(R.string.allergy_forecast_errwebservice_plz));
                noGpsLayout.setVisibility(View.VISIBLE);
                return;
            }
            for (int i = 0; i < pollen.length(); i++) {
                // A missing or non-array "value" in any entry also throws, aborting the whole
                // parse rather than skipping that entry.
                JSONArray pollenArray = pollen.getJSONObject(i).getJSONArray("value");
                // An entry is kept only with a non-empty name and three readable ints. optInt
                // returns the -999 fallback when an index is missing or not numeric, so for
                // example [1,2] or [1,"x",2] drops the entry.
                if (null != pollen.getJSONObject(i).optString("name") && !pollen.getJSONObject(i).optString("name").isEmpty() && pollenArray.optInt(0, -999) != -999 && pollenArray.optInt(1, -999) != -999 && pollenArray.optInt(2, -999) != -999) {
                    type.add(pollen.getJSONObject(i).optString("name"));
                    // Levels 0, 1 and 2 map to their own icons, and any other value maps to icon
                    // 3. For example, value [0,2,7] gives icons 0, 2 and 3.
                    zeroDay.add(pollenArray.optInt(0) == 0 ? R.drawable.icon_allergyprediction_0 : pollenArray.optInt(0) == 1 ? R.drawable.icon_allergyprediction_1 : pollenArray.optInt(0) == 2 ? R.drawable.icon_allergyprediction_2 : R.drawable.icon_allergyprediction_3);
                    firstDay.add(pollenArray.optInt(1) == 0 ? R.drawable.icon_allergyprediction_0 : pollenArray.optInt(1) == 1 ? R.drawable.icon_allergyprediction_1 : pollenArray.optInt(1) == 2 ? R.drawable.icon_allergyprediction_2 : R.drawable.icon_allergyprediction_3);
                    secondDay.add(pollenArray.optInt(2) == 0 ? R.drawable.icon_allergyprediction_0 : pollenArray.optInt(2) == 1 ? R.drawable.icon_allergyprediction_1 : pollenArray.optInt(2) == 2 ? R.drawable.icon_allergyprediction_2 : R.drawable.icon_allergyprediction_3);
                }
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "Failed parsing json", e);
            noGpsText.setText(getActivity().getString(R.string.allergy_forecast_errwebservice_plz));
            noGpsLayout.setVisibility(View.VISIBLE);
            return;
        }
        // The four lists are filled together per kept entry, so their sizes are always equal, and
        // the adapter relies on that.
        AppLog.info(TAG, "length: " + type.size() + ", " + zeroDay.size() + ", " + firstDay.size() + ", " + secondDay.size());
        AppLog.info(TAG, type.toString());
        AppLog.info(TAG, zeroDay.toString());
        AppLog.info(TAG, firstDay.toString());
        AppLog.info(TAG, secondDay.toString());

        // A non-empty array whose entries were all filtered out is treated like an empty array.
        if (!type.isEmpty()) {
            final AllergyForecastAdapter adapter = new AllergyForecastAdapter(getActivity(), type, zeroDay, firstDay, secondDay);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noGpsLayout.setVisibility(View.GONE);
                    forecastList.setAdapter(adapter);

                }
            });
        } else {
            noGpsText.setText(getActivity().getString(R.string.allergy_forecast_errwebservice_plz));
            noGpsLayout.setVisibility(View.VISIBLE);

        }
    }

    public void loadForecast() {
        AppLog.info(TAG, city + ", " + zip);
        // The city is shown even when no forecast can be fetched.
        cityText.setText(city);

        PollenForecast forecast = new PollenForecast(getActivity());
        // The callback is registered before fetch() so that a result cannot arrive without a
        // handler.
        forecast.setCallback(new PollenCallback() {
            @Override
            public void onResult(final JSONObject json, boolean success, PollenForecast.ResultCode code) {
                // The result is parsed on the UI thread because parseForecast touches views.
                if (success == true) {
                    noGpsLayout.setVisibility(View.GONE);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseForecast(json);
                        }
                    });
                } else {
                    AppLog.info(TAG, "request failed");
                    if (getActivity() != null) { // the callback may arrive after the fragment was detached
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                noGpsText.setText(getActivity().getString(R.string.allergy_forecast_errwebservice_connect));
                                noGpsLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });

        // The literal string "null" counts as a missing zip, as do null and blank values; no
        // request is made then.
        if (null == zip || "null".equals(zip) || zip.trim().isEmpty()) {
            noGpsText.setText(getActivity().getString(R.string.allergy_forecast_no_gps_pos));
            noGpsLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            return;
        } else {
            noGpsLayout.setVisibility(View.GONE);
        }

        // Nothing runs after fetch(); the result is handled only in the callback above.
        forecast.fetch(zip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_allergy_forecast, container, false);

        cityText = rootView.findViewById(R.id.lexikon_pred_city);

        // Reads the extras that AllergyButtonListener puts on the intent; getExtras() must not be
        // null here.
        city = getActivity().getIntent().getExtras().getString("city");
        zip = getActivity().getIntent().getExtras().getString("zip");

        progressBar = rootView.findViewById(R.id.pbLoading);
        noGpsLayout = rootView.findViewById(R.id.pred_nogps_framelayout);
        noGpsText = rootView.findViewById(R.id.pred_nogps);

        forecastList = rootView.findViewById(R.id.pred_listview);

        // Called last, so every view field it uses is already bound.
        loadForecast();

        return rootView;
    }
}
