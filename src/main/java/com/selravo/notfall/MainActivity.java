/*
 * Shows the start screen and routes each button to a feature screen, with premium features behind
 * a showcase screen. onCreate checks premium first, migrates stored data, arms the alarms and then
 * starts location updates, so the address line and the country code fill in once a fix is
 * geocoded. The premium listener writes static flags that every screen reads. The country code and
 * the shown address feed the emergency call, the position SMS and the first-aid screen.
 */
package com.selravo.notfall;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.DatabaseMigrator;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.alarm.MigrationCallback;
import com.selravo.notfall.alarm.SmsPositionSender;
import com.selravo.notfall.billing.PremiumListener;
import com.selravo.notfall.billing.PremiumManager;
import com.selravo.notfall.covid.CovidActivity;
import com.selravo.notfall.firstaid.FirstAidMainMenu;
import com.selravo.notfall.measures.MeasuresFirstAidActivity;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.nextdoctor.NextDoctorActivity;
import com.selravo.notfall.personaldata.PersonalDataActivity;
import com.selravo.notfall.premium.PremiumShowcaseActivity;
import com.selravo.notfall.settings.SettingsActivity;

/**
 * The start screen: one entry per screen that nothing else starts. The static flags are the
 * premium state that the other screens read; only the premium listener sets them.
 */
public class MainActivity extends AppCompatActivity implements MigrationCallback, LocationHelper.LocationHelperCallback {
    /**
     * All five flags stay false until the premium check or a purchase answers through
     * premiumListener.
     */
    public static boolean isPremium;
    public static boolean isFullVersion;
    public static boolean remindersEnabled;
    public static boolean extendedFieldsEnabled;
    /** Emergency numbers by the user's country (premium travel feature). */
    public static boolean K;

    /**
     * Request code for the premium showcase; onActivityResult reacts only to this code.
     */
    static final int REQUEST_PREMIUM = 2000;

    /**
     * City and zip come only from geocoded addresses in onAddressChanged and stay null until the
     * first one arrives.
     */
    String city;
    String zip;
    /**
     * Starts as the value from EmergencyDialer.getUserCountry and is replaced by a geocoded
     * country code, but only a non-empty one.
     */
    String countryIso;

    /**
     * Static, so one listener serves both the check in onCreate and the purchase in
     * onActivityResult. PREMIUM and PREMIUM_OLD both count as premium, and all five flags always
     * get the same value, so any other state clears every one of them.
     */
    public static final PremiumListener premiumListener = state -> {
        boolean premium = state == PremiumManager.PremiumState.PREMIUM || state == PremiumManager.PremiumState.PREMIUM_OLD;
        isPremium = premium;
        isFullVersion = premium;
        remindersEnabled = premium;
        extendedFieldsEnabled = premium;
        K = premium;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // The check runs before anything else so that the premium flags are set as early as
        // possible.
        PremiumManager.getInstance().checkPremium(this, premiumListener);

        // The data steps run in this order on every start, and the alarms are set only after them.
        DataStore dataStore = DataStore.getInstance();
        dataStore.transferCardsToPerson(this);
        dataStore.updateVaccinations(this);
        dataStore.performJsonMigration(this);
        // DatabaseMigrator runs only when markMigrationComplete returns false.
        if (!dataStore.markMigrationComplete(this)) {
            DatabaseMigrator.migrate(this, this);
        }
        AlarmScheduler.setAllAlarms(this);
        // Read before location starts, so the emergency call has a country code even without any
        // fix.
        countryIso = EmergencyDialer.getUserCountry(this);
        LocationHelper.getInstance().startLocationService(this, this);

        // The rating prompt is only considered when markUpgradeDialogShown returns true, so at
        // most one of the two dialogs shows per start.
        if (!dataStore.markUpgradeDialogShown(this)) {
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_upgrade_header)
                    .content(R.string.dialog_upgrade_content)
                    .positiveText(R.string.dialog_ok)
                    .show();
        } else if (dataStore.shouldShowRating(this)) {
            // "Now" opens the store page for this app's own package; "later" calls
            // resetRatingCounter.
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_rating_header)
                    .content(R.string.dialog_rating_content)
                    .positiveText(R.string.dialog_rating_now)
                    .negativeText(R.string.dialog_rating_later)
                    .onPositive((dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()))))
                    .onNegative((dialog, which) -> dataStore.resetRatingCounter(this))
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either ends the updates or hands them back to a still-open screen this one took them
        // from; see LocationHelper.stopService.
        LocationHelper.getInstance().stopService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that a granted location permission starts the updates for this screen.
        LocationHelper.getInstance().handleRequestPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onMigrationFinished(boolean success, Integer reason) {
        // onCreate arms the alarms right after the (synchronous) migration, migrated persons included.
    }

    /**
     * The address text set here is what openSendPosition later reads from the same view.
     */
    @Override
    public void onAddressChanged(LocationHelper.AddressInformation address) {
        ((TextView) findViewById(R.id.tvMainAddress)).setText(address.getAddress());
        city = address.getCity();
        zip = address.getZip();
        // An empty code (the geocoder gave no country) keeps the earlier value rather than wiping
        // it.
        if (!address.getCountryIso().isEmpty()) {
            countryIso = address.getCountryIso();
        }
    }

    /**
     * Fixes, service start, permission refusals and provider problems get no reaction on this
     * screen; only addresses are used.
     */
    @Override public void onLocationUpdate(Location location) { }
    @Override public void onServiceStarted() { }
    @Override public void onPermissionDenied() { }
    @Override public void onPermissionDeniedPermanently() { }
    @Override public void onNoProviderEnabled() { }
    @Override public void onGpsDisabled() { }

    public void openEmergencyCall(View v) {
        EmergencyDialer.dialAmbulance(this, countryIso);
    }

    public void openSendPosition(View v) {
        // The last location is null until the first fix, and the address text is whatever the view
        // shows at that moment.
        SmsPositionSender.sendPositionSms(this, ((TextView) findViewById(R.id.tvMainAddress)).getText().toString(),
                LocationHelper.getInstance().getLastLocation());
    }

    public void openPersonalData(View v) {
        startActivity(new Intent(this, PersonalDataActivity.class));
    }

    /**
     * Without premium this opens the showcase instead, and the same gate appears in
     * openMedicineChest and openAllergy.
     */
    public void openCancelCards(View v) {
        if (!isPremium) {
            openPremium(v);
            return;
        }
        new CancelCardButtonListener(this).onClick(v);
    }

    public void openFirstAid(View v) {
        // Falls back to "de" when countryIso is null.
        startActivity(new Intent(this, FirstAidMainMenu.class).putExtra("countryIso", countryIso != null ? countryIso : "de"));
    }

    public void openMeasures(View v) {
        startActivity(new Intent(this, MeasuresFirstAidActivity.class));
    }

    public void openCovid(View v) {
        startActivity(new Intent(this, CovidActivity.class));
    }

    public void openNextDoctor(View v) {
        startActivity(new Intent(this, NextDoctorActivity.class));
    }

    public void openSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void openPremium(View v) {
        startActivityForResult(new Intent(this, PremiumShowcaseActivity.class), REQUEST_PREMIUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The showcase answers RESULT_OK when the user asks to buy premium; the listener sets the flags.
        if (requestCode == REQUEST_PREMIUM && resultCode == RESULT_OK)
            PremiumManager.getInstance().purchasePremium(this, premiumListener);
    }

    public void openMedicineChest(View v) {
        if (!isPremium) {
            openPremium(v);
            return;
        }
        new MedicineChestButtonListener(this).onClick(v);
    }

    public void openAllergy(View v) {
        if (!isPremium) {
            openPremium(v);
            return;
        }
        new AllergyButtonListener(this).onClick(v);
    }
}
