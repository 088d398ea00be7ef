/*
 * Resets, by reflection, the static state that would otherwise carry over between Robolectric
 * tests run in one JVM, and feeds a location fix to the running LocationHelper. reset calls
 * forgetLoadedData first, then clears FileProvider's cached roots, drops the LocationHelper
 * singleton, removes test purchases, tears down PremiumManager's billing client and lowers every
 * MainActivity flag. Tests call reset from @Before. They may also call forgetLoadedData part-way
 * through, so the next DataStore call reads the preferences again.
 */
package com.selravo.notfall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.billing.PremiumManager;
import com.selravo.notfall.model.DataStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/**
 * State that outlives one Robolectric test: DataStore's static lists, the premium flags, the billing client and the
 * FileProvider's roots, which name the test's own storage folders.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Forgets what DataStore holds in memory, as a new process would: the next call loads from the preferences. */
    public static void forgetLoadedData() throws Exception {
        // These names must match DataStore's static fields exactly; if one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        for (String name : new String[]{"persons", "cards", "medicineChest", "forecasts"}) {
            Field field = DataStore.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver works only because these fields are static.
            field.set(null, null);
        }
    }

    /** A new process: nothing loaded, nothing bought, no billing connection, no location helper, no FileProvider roots. */
    public static void reset() throws Exception {
        forgetLoadedData();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field location = LocationHelper.class.getDeclaredField("instance");
        location.setAccessible(true);
        // With the singleton gone, the next getInstance builds a new helper, with no listeners or
        // last address left from an earlier test.
        location.set(null, null);
        BillingClient.clearTestPurchases();
        PremiumManager.getInstance().destroyBillingClient();
        MainActivity.isPremium = MainActivity.isFullVersion = MainActivity.remindersEnabled = false;
        MainActivity.extendedFieldsEnabled = MainActivity.K = false;
    }

    /** Hands the running LocationHelper a GPS fix that its geocoder turns into the given address. */
    public static void simulateFix(Address address, double latitude, double longitude) throws Exception {
        Field geocoder = LocationHelper.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        ((ShadowGeocoder) Shadow.extract(geocoder.get(LocationHelper.getInstance()))).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed time are set to the present, so the fix looks current rather than
        // stale.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        // simulateLocation reaches only listeners registered with the LocationManager, so the
        // helper must already have started updates or the fix is lost.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
