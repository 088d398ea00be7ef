/*
 * Shows a medication reminder, using the header and text extras, when a broadcast with the
 * medication notify action arrives.
 */
package com.selravo.notfall.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selravo.notfall.alarm.NotificationHelper;

public class MedicationNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.selravo.notfall.notify_medication".equals(intent.getAction())) {
            NotificationHelper.showMedicationReminder(context, intent.getExtras().getString("medication_header"), intent.getExtras().getString("medication_text"));
        }
    }
}
