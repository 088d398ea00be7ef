/*
 * Fetches a three-day pollen forecast for one id by downloading the configured pollen page for day
 * offsets 0, 1 and 2 and scraping pollen names and single-digit levels into one JSON object. fetch
 * first serves a cached forecast from DataStore. Otherwise it starts a worker thread that reads
 * the page, crops the forecast table and calls parseFirstPage for day 0 or mergeNextPage for later
 * days. After each successful page the worker raises dayOffset and calls fetch again, so the
 * shared pollenData grows across three threads in turn. setCallback should come before fetch,
 * since the cache and parse paths call the callback directly.
 */
package com.selravo.notfall.allergy.pollen;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollenForecast {
    /**
     * Outcome passed to the callback: OK on a cache hit or after all three pages;
     * FAIL_URLCONNECTION for a non-200 status; FAIL_JSON_PARSE when scraping a page throws; FAIL
     * for I/O errors or any other exception in the worker, such as a missing table marker.
     */
    public enum ResultCode {
        WS_RESPONSE_RESULT_CODE_OK,
        WS_RESPONSE_RESULT_CODE_FAIL_INIT,
        WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION,
        WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE,
        WS_RESPONSE_RESULT_CODE_FAIL_DATA_ELEMENT,
        WS_RESPONSE_RESULT_CODE_FAIL
    }

    /**
     * Names are compared by exact string, and any scraped name outside this list is skipped, so
     * the umlaut spellings must match what the parsers' normalization produces.
     */
    private static final List<String> pollenNames = new ArrayList<String>() {{
        add("Erle");
        add("Hasel");
        add("Löwenzahn");
        add("Gräser");
        add("Gerste");
        add("Linde");
        add("Beifuß");
        add("Gänsefuß");
        add("Mais");
        add("Brennessel");
        add("Hafer");
        add("Roggen");
        add("Weizen");
        add("Spitzwegerich");
        add("Raps");
        add("Hopfen");
        add("Holunder");
        add("Ulme");
        add("Pappel");
        add("Weide");
        add("Birke");
        add("Eiche");
        add("Esche");
        add("Platane");
        add("Flieder");
        add("Ambrosia");
        add("Buche");
        add("Rotbuche");
        add("Ahorn");
        add("Nessel");
        add("Kiefer");
        add("Tanne");
        add("Fichte");
    }};

    private static final String TAG = PollenForecast.class.getSimpleName();

    /**
     * Used to read the page address setting and to reach the DataStore cache.
     */
    private final Context context;
    /**
     * Sent as PTag. The worker moves it from 0 to 1 to 2, and this class never resets it.
     */
    private int dayOffset = 0;
    /**
     * Holds {"pollen":[{"name":...,"value":[day0,day1,day2]}]}. parseFirstPage replaces it and
     * mergeNextPage appends to it.
     */
    private JSONObject pollenData = null;
    private PollenCallback callback = null;

    public PollenForecast(Context context) {
        this.context = context;
    }


    /**
     * Builds a fresh pollenData from the day-0 table, with one entry per recognised name holding a
     * one-element value array. It returns false after reporting FAIL_JSON_PARSE if scraping
     * throws.
     */
    private boolean parseFirstPage(String page) {
        boolean result = true;
        try {
            pollenData = new JSONObject();
            JSONArray pollenArray = new JSONArray();
            pollenData.put("pollen", pollenArray);
            // Each "2"> marker starts a pollen name that runs up to the next '<'.
            while (page.contains("\"2\">")) {
                String temp = page.substring(page.indexOf("\"2\">") + 4);
                String pollenName = temp.substring(0, temp.indexOf("<"));
                // The dot matches any single character, so an umlaut or ß decoded differently
                // still maps to the spelling in pollenNames.
                if (pollenName.matches("L.wenzahn")) pollenName = "Löwenzahn";
                else if (pollenName.matches("Gr.ser")) pollenName = "Gräser";
                else if (pollenName.matches("Beifu.")) pollenName = "Beifuß";
                else if (pollenName.matches("G.nsefu.")) pollenName = "Gänsefuß";
                // Jumps past the next "poll" after the name, and the character right after it is
                // the level. For example, text ending in poll3 yields 3. Cutting page here lets
                // the loop reach the next marker.
                page = temp.substring(temp.indexOf("poll") + 4);
                int pollenValue = Integer.parseInt(page.substring(0, 1));
                // This check runs after page has advanced, so skipping an unknown name still makes
                // progress.
                if (!pollenNames.contains(pollenName)) continue;
                JSONObject pollen = new JSONObject();
                pollen.put("name", pollenName);
                JSONArray values = new JSONArray();
                pollen.put("value", values);
                values.put(pollenValue);
                pollenArray.put(pollen);
            }
        } catch (Exception e) {
            // A non-digit level from parseInt or a name with no closing '<' lands here. The false
            // result stops fetch from requesting further days.
            result = false;
            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE);
            return result;
        }

        // A failure while logging also reports FAIL_JSON_PARSE, but the returned result is left
        // unchanged.
        try {
            AppLog.info(TAG, "Allergy forecast response: " + pollenData.toString());
        } catch (Exception e) {
            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE);
        }
        return result;
    }

    /**
     * Scrapes a later day's table the same way as parseFirstPage, but adds each level to the
     * existing entries instead of creating new ones.
     */
    private boolean mergeNextPage(String page) {
        boolean result = true;
        try {
            while (page.contains("\"2\">")) {
                String temp = page.substring(page.indexOf("\"2\">") + 4);
                String pollenName = temp.substring(0, temp.indexOf("<"));
                if (pollenName.matches("L.wenzahn")) pollenName = "Löwenzahn";
                else if (pollenName.matches("Gr.ser")) pollenName = "Gräser";
                else if (pollenName.matches("Beifu.")) pollenName = "Beifuß";
                else if (pollenName.matches("G.nsefu.")) pollenName = "Gänsefuß";
                page = temp.substring(temp.indexOf("poll") + 4);
                int pollenValue = Integer.parseInt(page.substring(0, 1));
                if (!pollenNames.contains(pollenName)) continue;
                // Appends the level to every entry with a matching name, so each value array grows
                // by one per page. A name missing from the day-0 page is dropped.
                for (int i = 0; i < pollenData.getJSONArray("pollen").length(); i++) {
                    JSONObject pollen = pollenData.getJSONArray("pollen").optJSONObject(i);
                    if(pollen != null && pollen.optString("name", "").equals(pollenName)) {
                        JSONArray value = pollen.getJSONArray("value");
                        value.put(pollenValue);
                    }
                }

            }
        } catch (Exception e) {
            result = false;
            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE);
            return result;
        }

        try {
            AppLog.info(TAG, "Allergy forecast response: " + pollenData.toString());
        } catch (Exception e) {
            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE);
        }
        return result;
    }

    /**
     * 1. parsing methode in background thread (strings --> DataObjects)
     *  2. notify Listener (UI)
     */
    public synchronized void fetch(String id) {
        // The recursive calls for days 1 and 2 also pass this check. They go on to the network
        // because the forecast is cached only after the last page.
        if(DataStore.getInstance().getCachedForecast(context, id) != null) {
            callback.onResult(DataStore.getInstance().getCachedForecast(context, id), true, ResultCode.WS_RESPONSE_RESULT_CODE_OK);
            return;
        }
        // PTag is the day offset. id goes into the plz query value without encoding. The page
        // address is the setting pref_pollen_url, by default the pollen site.
        final String url = String.format(Locale.GERMAN, "%3$s?plz=%1$s&PTag=%2$d", id, dayOffset,
                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_pollen_url", "https://www.donnerwetter.de/pollenflug/region.hts"));
        AppLog.info(TAG, "makeCall: " + url);

        try {
            // The request and parsing run on a new thread, so fetch returns at once and the
            // callback fires on that worker thread.
            Runnable requestTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        URL requestUrl = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(false);
                        // Read timeout of 15000 ms.
                        urlConnection.setReadTimeout(15000);
                        AppLog.info(TAG, "sending...");
                        AppLog.info(TAG, "sent!");

                        ResultCode resultCode = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL;

                        // getResponseCode sends the request and waits for the status.
                        int httpStatusCode = urlConnection.getResponseCode();
                        if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            StringBuilder stringBuilder = new StringBuilder();
                            String inputLine;
                            // Lines are rejoined with "\n" because the end marker below contains
                            // newlines.
                            while ((inputLine = reader.readLine()) != null) {
                                stringBuilder.append(inputLine);
                                stringBuilder.append("\n");
                            }
                            reader.close();
                            urlConnection.disconnect();
                            // Keeps only the forecast table from its first row marker up to the
                            // closing markers. If either marker is absent, indexOf returns -1 and
                            // substring throws, which ends in the generic catch with FAIL.
                            stringBuilder = new StringBuilder(stringBuilder.substring(stringBuilder.indexOf("<tr bgcolor=\"#FFFBD6\" valign=\"middle\" align=\"left\">"), stringBuilder.indexOf("\n</td>\n</tr>\n</table>\n</td>\n</tr>\n</table>\n</td>")));
                            AppLog.info(TAG, "Received data" + stringBuilder);
                            boolean result;
                            // Day 0 creates pollenData, and later offsets merge into it, so the
                            // pages must arrive in the order 0, 1, 2.
                            if(dayOffset == 0) {
                                //first call. parse complete object
                                result = parseFirstPage(stringBuilder.toString());
                                if(result) {
                                    // call again for next day
                                    dayOffset++;
                                    // The recursive fetch starts another worker thread with the
                                    // next offset, and this worker returns without calling back.
                                    fetch(id);
                                    return;
                                }
                            } else {
                                //later calls: add new values to pollenData
                                result = mergeNextPage(stringBuilder.toString());
                                // Day 1 moves on to day 2. After day 2, control falls through to
                                // delivery.
                                if(result && dayOffset == 1) {
                                    dayOffset++;
                                    fetch(id);
                                    return;
                                }
                            }
                            if (callback != null) {
                                if(result) {
                                    // Only the complete three-day object is cached. Later fetches
                                    // for this id return it without network access.
                                    DataStore.getInstance().cacheForecast(context, id, pollenData);
                                    resultCode = ResultCode.WS_RESPONSE_RESULT_CODE_OK;
                                    callback.onResult(pollenData, true, resultCode);
                                }
                            }

                        } else {
                            urlConnection.disconnect();
                            AppLog.debug(TAG, "sending failed. HTTP-Status: " + httpStatusCode);
                            if (callback != null) {
                                callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION);
                            }
                        }
                    } catch (IOException e) {
                        if (callback != null) {
                            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL);
                        }
                        AppLog.debug(TAG, "sending failed IOException: " + e.getLocalizedMessage());
                    } catch (Exception e1) {
                        if (callback != null) {
                            callback.onResult(null, false, ResultCode.WS_RESPONSE_RESULT_CODE_FAIL);
                        }
                        AppLog.debug(TAG, "sending failed ClientProtocolException: " + e1.getLocalizedMessage());
                    }
                }
            };
            // The finally block only logs and runs as soon as the thread is started, not when the
            // request finishes.
            new Thread(requestTask).start();
        } finally {
            AppLog.info(TAG, "exiting WSConnector send");
        }
    }


    /**
     * Must be set before fetch.
     */
    public void setCallback(PollenCallback callback) {
        this.callback = callback;
    }
}
