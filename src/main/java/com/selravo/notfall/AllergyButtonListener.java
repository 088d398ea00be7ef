/*
 * Click handler that opens the allergy screen and passes the main activity's current city and zip
 * as intent extras named "city" and "zip", which the forecast tab reads back from its activity's
 * intent.
 */
package com.selravo.notfall;

import android.content.Intent;
import android.view.View;

import com.selravo.notfall.allergy.AllergyMainActivity;

class AllergyButtonListener implements View.OnClickListener {
    final MainActivity activity;

    AllergyButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent(activity, AllergyMainActivity.class);
        intent.putExtra("city", activity.city);
        intent.putExtra("zip", activity.zip);
        activity.startActivity(intent);
    }
}
