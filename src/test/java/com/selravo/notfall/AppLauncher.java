/*
 * Launches MainActivity under Robolectric with the pollen and places servers running and location
 * permission granted, then feeds a geocoded fix. It waits until the screen shows the resulting
 * zip, renders the whole window to a PNG and prints every visible text.
 */
package com.selravo.notfall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import stubs.PlacesServer;
import stubs.PollenServer;

/**
 * Starts the app in its host, Robolectric, with the stand-ins of stubs/: the pollen and places servers on this
 * machine and a simulated location. Writes the main screen to target/screens/main.png and prints its texts.
 * Not a test (surefire runs it only when named): mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PollenServer pollen = new PollenServer(0, new File("stubs/data/pollen.csv"));
        PlacesServer places = new PlacesServer(0, new File("stubs/data/places.csv"));
        pollen.start();
        places.start();
        // commit() writes synchronously, so the server URLs are in the preferences before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_pollen_url", pollen.getUrl())
                .putString("pref_places_base_url", places.baseUrl()).commit();
        // Granting both permissions and enabling GPS lets startLocationService pass its permission
        // and provider checks. Network stays off, which does not stop the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Invalidenstraße");
        address.setSubThoroughfare("117");
        address.setPostalCode("10115");
        address.setLocality("Berlin");
        // Lowercased by AddressInformation, so the activity's countryIso becomes "de".
        address.setCountryCode("DE");
        address.setAddressLine(0, "Invalidenstraße 117, 10115 Berlin");
        TestSupport.simulateFix(address, 52.5306, 13.3831);
        // Geocoding runs on its own thread and posts back to the main looper, so the loop sleeps
        // and then idles the looper. It tries up to 100 times, 20 ms each (about 2 s), until
        // onAddressChanged has set activity.zip. If no address arrives, the screen is captured as
        // it is.
        for (int i = 0; i < 100 && !"10115".equals(activity.zip); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup(), which the qualifiers set to 360x640 dp at
        // xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + "; its texts:");
        printTexts(root);
        pollen.stop();
        places.stop();
    }

    private static void printTexts(View view) {
        // Skips any view that is not visible, together with its children, so only texts that could
        // be on screen are printed, depth first.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
