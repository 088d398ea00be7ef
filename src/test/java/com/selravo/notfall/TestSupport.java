package com.selravo.notfall;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.billing.PremiumManager;
import com.selravo.notfall.model.DataStore;

import java.lang.reflect.Field;

/** State that outlives one Robolectric test: DataStore's static lists, the premium flags and the billing client. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Forgets what DataStore holds in memory, as a new process would: the next call loads from the preferences. */
    public static void forgetLoadedData() throws Exception {
        for (String name : new String[]{"persons", "cards", "medicineChest", "forecasts"}) {
            Field field = DataStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A new process: nothing loaded, nothing bought, no billing connection. */
    public static void reset() throws Exception {
        forgetLoadedData();
        BillingClient.clearTestPurchases();
        PremiumManager.getInstance().destroyBillingClient();
        MainActivity.isPremium = MainActivity.isFullVersion = MainActivity.remindersEnabled = false;
        MainActivity.extendedFieldsEnabled = MainActivity.K = false;
    }
}
