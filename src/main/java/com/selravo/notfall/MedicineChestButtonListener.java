/*
 * Click handler that starts the medicine-chest screen from the main activity and passes no extras.
 */
package com.selravo.notfall;

import android.content.Intent;
import android.view.View;

import com.selravo.notfall.medicinechest.MedicineChestActivity;

class MedicineChestButtonListener implements View.OnClickListener {
    final MainActivity activity;

    MedicineChestButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, MedicineChestActivity.class));
    }
}
