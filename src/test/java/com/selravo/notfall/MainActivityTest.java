/*
 * Checks, under Robolectric, how starting MainActivity sets its static premium flags from the
 * billing client's test purchases, and which start-up dialog each launch shows. The flags are
 * static fields, so they keep their values across activity instances and across tests in one JVM.
 * Each test therefore begins with TestSupport.reset, which lowers every flag and removes stored
 * data and purchases. A test then adds a purchase if it needs one and builds the activity with
 * setup(), which runs the start-up checks.
 */
package com.selravo.notfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.model.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startsUnpaidWithEveryPremiumFlagOff() {
        // Raising two flags before launch proves that start-up actively clears them when nothing
        // was bought, rather than merely leaving them at the value reset gave them.
        MainActivity.isPremium = MainActivity.K = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.isPremium || MainActivity.isFullVersion || MainActivity.remindersEnabled
                || MainActivity.extendedFieldsEnabled || MainActivity.K);
    }

    @Test
    public void aPurchaseTurnsEveryPremiumFlagOn() {
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isPremium && MainActivity.isFullVersion && MainActivity.remindersEnabled
                && MainActivity.extendedFieldsEnabled && MainActivity.K);
    }

    @Test
    public void aProductOfTheOldAppVersionCountsAsPremium() {
        // A purchase under a second product id still raises isPremium and K, so the start-up check
        // accepts more than one product id.
        BillingClient.addTestPurchase("pass_notfallhilfe_extension_travel");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isPremium && MainActivity.K);
    }

    @Test
    public void theUpgradeDialogShowsOnceAndTheRatingDialogAfterFourMoreStarts() {
        // One expected title per launch. The first start shows the upgrade dialog, starts two to
        // five show nothing, the sixth shows the rating dialog and the seventh shows nothing
        // again; null means no dialog.
        String[] expected = {"dialog_upgrade_header", null, null, null, null, "dialog_rating_header", null};
        for (String header : expected) {
            // Forgets the latest dialog, so a dialog left from the previous launch is not read as
            // this launch's title.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(header == null ? null : string(header), title());
        }
        // After the rating dialog has shown once, the store stops asking for it.
        assertFalse(DataStore.getInstance().shouldShowRating(RuntimeEnvironment.getApplication()));
    }

    private static String string(String name) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The expected titles are given as resource names, so the id is resolved at run time.
        // getIdentifier returns 0 for an unknown name, and getString then throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private static String title() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The cast assumes that any dialog MainActivity shows is a MaterialDialog; any other
        // Dialog type fails here with ClassCastException.
        return dialog == null ? null : ((com.afollestad.materialdialogs.MaterialDialog) dialog).getTitleView().getText().toString();
    }
}
