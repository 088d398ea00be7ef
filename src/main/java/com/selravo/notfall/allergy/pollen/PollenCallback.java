/*
 * Reports a pollen forecast outcome: the JSON data or null, a success flag and a result code.
 */
package com.selravo.notfall.allergy.pollen;

import org.json.JSONObject;

public interface PollenCallback {
    void onResult(JSONObject response, boolean success, PollenForecast.ResultCode resultCode);
}
