/*
 * Runs on the IntentService worker thread and reacts only to the START_ACTIVITY action; any other
 * action only logs. For that action it runs the premium check with MainActivity's listener and
 * opens PersonalDataActivity with the "fromlockscreen" flag set.
 */
package com.selravo.notfall.service;

import android.app.IntentService;
import android.content.Intent;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.billing.PremiumManager;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.personaldata.PersonalDataActivity;

public class EmergencyNotificationService extends IntentService {

    private static final String logTag = EmergencyNotificationService.class.getSimpleName();

    private static final String ACTION_START_ACTIVITY = "com.selravo.notfall.service.action.START_ACTIVITY";

    public EmergencyNotificationService() {
        super("EmergencyNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.info(logTag, "Service called");

        // Comparing from the constant means an intent with a null action just fails the check and
        // does not throw.
        if (ACTION_START_ACTIVITY.equals(intent.getAction())) {
            AppLog.info(logTag, "Starting activity...");
            // A start from here skips MainActivity, so the premium flags are set here the same way.
            PremiumManager.getInstance().checkPremium(this, MainActivity.premiumListener);

            // start personal data activity
            Intent pdActivityIntent = new Intent(this, PersonalDataActivity.class);
            pdActivityIntent.putExtra("fromlockscreen", true);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
            // existing PersonalDataActivity in that task and closes the activities above it.
            pdActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pdActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(pdActivityIntent);
        }
    }
}
