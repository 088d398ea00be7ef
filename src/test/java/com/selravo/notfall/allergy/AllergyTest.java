/*
 * Tests the allergy feature. It covers how MainActivity's allergy button depends on premium, the
 * tabs and linked scroll views of AllergyMainActivity, and the pollen forecast fetched from a
 * local PollenServer. setUp starts the server with port argument 0 on stubs/data/pollen.csv and
 * stores its URL under pref_pollen_url, so the activity queries the stub; tearDown stops it.
 * Forecast checks go through forecast(), which polls with a bounded wait until the page shows
 * either the list or a message.
 */
package com.selravo.notfall.allergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.allergy.scrollview.CustomScrollView;
import com.selravo.notfall.allergy.scrollview.CustomScrollViewHorizontal;
import com.selravo.notfall.premium.PremiumShowcaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

import stubs.PollenServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AllergyTest {
    private PollenServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The CSV path is relative, so it is resolved against the working directory of the test
        // run.
        server = new PollenServer(0, new File("stubs/data/pollen.csv"));
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_pollen_url", server.getUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mainEntryOpensTheShowcaseUnpaidAndTheAllergyScreenWithTheLocationPaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainAllergy).performClick();
        // Without a purchase, the allergy button leads to the premium showcase.
        assertEquals(PremiumShowcaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        // A new activity is built after the purchase, so its start-up reads the premium flags
        // again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Address address = new Address(Locale.GERMANY);
        address.setLocality("Berlin");
        address.setPostalCode("10115");
        address.setCountryCode("DE");
        address.setAddressLine(0, "Invalidenstraße 1, 10115 Berlin");
        // The AddressInformation constructor is not public, so the test calls it through
        // reflection.
        Constructor<LocationHelper.AddressInformation> info = LocationHelper.AddressInformation.class.getDeclaredConstructor(Address.class);
        info.setAccessible(true);
        // Feeding an address in as LocationHelper would makes the button pass its city and zip on
        // as extras.
        main.onAddressChanged(info.newInstance(address));
        main.findViewById(R.id.bMainAllergy).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AllergyMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Berlin", started.getStringExtra("city"));
        assertEquals("10115", started.getStringExtra("zip"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsShowThePageTitlesATapSelectsThePageAndPagingMovesTheIndicator() {
        AllergyMainActivity activity = open("10115");
        // The tabs view's first child is the strip that holds one view per page; three pages give
        // three children.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(R.string.allergy_header_cross_allergies), ((TextView) strip.getChildAt(1)).getText().toString());
        assertIndicatorUnder(activity, strip, 0);

        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Switching without smooth scrolling means a single idle leaves the indicator at its final
        // position.
        pager.setCurrentItem(2, false);
        idle();
        assertIndicatorUnder(activity, strip, 2);
    }

    @Test
    public void theCalendarsScrollViewsFollowEachOtherAndTheCrossAllergiesShow() {
        AllergyMainActivity activity = open("10115");
        CustomScrollView types = activity.findViewById(R.id.lexikon_types);
        CustomScrollView areaVertical = activity.findViewById(R.id.lexikon_scrollarea_vertical);
        CustomScrollViewHorizontal areaHorizontal = activity.findViewById(R.id.lexikon_scrollarea_horizontal);
        CustomScrollViewHorizontal months = activity.findViewById(R.id.lexikon_months);

        // The pairs that follow each other: the vertical area with the types column, and the
        // horizontal area with the months header. Each pair is checked in both directions.
        areaVertical.scrollTo(0, 20);
        assertEquals(20, types.getScrollY());
        types.scrollTo(0, 10);
        assertEquals(10, areaVertical.getScrollY());
        areaHorizontal.scrollTo(30, 0);
        assertEquals(30, months.getScrollX());
        months.scrollTo(15, 0);
        assertEquals(15, areaHorizontal.getScrollX());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        // shows searches the whole pager, since the cross-allergy page's text sits somewhere
        // inside it.
        assertTrue(shows(activity.findViewById(R.id.pager), activity.getString(R.string.allergy_cross_birke_header)));
    }

    @Test
    public void forecastListsTheLevelsOfThePostcodeAndASecondOpenThatDayComesFromTheCache() throws Exception {
        ListView list = forecast(open("10115")).findViewById(R.id.pred_listview);
        String[] names = {"Birke", "Gräser", "Esche", "Beifuß"};
        // One row per pollen type, with levels for today, tomorrow and the day after. Each level
        // indexes ICONS; for example, row 0 expects icons 3, 2 and 1.
        int[][] levels = {{3, 2, 1}, {1, 2, 3}, {2, 2, 0}, {0, 0, 1}};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.pred_type)).getText().toString());
            int[] icons = {R.id.pred_today, R.id.pred_tomorrow, R.id.pred_aftertomorrow};
            for (int day = 0; day < 3; day++) {
                assertEquals(ICONS[levels[i][day]], shadowOf(((ImageView) row.findViewById(icons[day])).getDrawable()).getCreatedFromResId());
            }
        }
        // The first open costs the server three requests.
        assertEquals(3, server.getRequestCount());

        // Drops the in-memory forecasts. The second open on the same day still causes no new
        // request, so the cached forecast must come from the preferences.
        TestSupport.forgetLoadedData();
        list = forecast(open("10115")).findViewById(R.id.pred_listview);
        assertEquals(names.length, list.getAdapter().getCount());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void unknownPostcodeUnreachableServiceAndNoPositionShowTheirTexts() {
        View page = forecast(open("99999"));
        // A postcode that the stub does not know shows the postcode error in the message view.
        assertEquals(text(R.string.allergy_forecast_errwebservice_plz), ((TextView) page.findViewById(R.id.pred_nogps)).getText().toString());

        server.stop();
        // With the server stopped, the connection error is shown instead.
        page = forecast(open("80331"));
        assertEquals(text(R.string.allergy_forecast_errwebservice_connect), ((TextView) page.findViewById(R.id.pred_nogps)).getText().toString());

        int requests = server.getRequestCount();
        // The literal string "null" as zip counts as no position: the no-GPS text shows and no
        // request is made.
        page = forecast(open("null"));
        assertEquals(text(R.string.allergy_forecast_no_gps_pos), ((TextView) page.findViewById(R.id.pred_nogps)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pred_nogps_framelayout).getVisibility());
        assertEquals(requests, server.getRequestCount());
    }

    /**
     * Icons indexed by forecast level, 0 to 3.
     */
    private static final int[] ICONS = {R.drawable.icon_allergyprediction_0, R.drawable.icon_allergyprediction_1,
            R.drawable.icon_allergyprediction_2, R.drawable.icon_allergyprediction_3};

    /**
     * The city is always Berlin; only the zip varies, since that is what the forecast request
     * depends on.
     */
    private static AllergyMainActivity open(String zip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllergyMainActivity.class);
        intent.putExtra("city", "Berlin");
        intent.putExtra("zip", zip);
        AllergyMainActivity activity = Robolectric.buildActivity(AllergyMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Shows the forecast tab and waits (bounded) until it shows a list or a text. */
    private static View forecast(AllergyMainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        idle();
        // The city label's root view is the window root, from which the forecast page's views can
        // be found.
        View page = activity.findViewById(R.id.lexikon_pred_city).getRootView();
        ListView list = page.findViewById(R.id.pred_listview);
        // Waits up to 200 × 50 ms, ten seconds, for the list to get an adapter or the message
        // frame to become visible.
        for (int i = 0; i < 200 && list.getAdapter() == null
                && page.findViewById(R.id.pred_nogps_framelayout).getVisibility() != View.VISIBLE; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        assertEquals("Berlin", ((TextView) page.findViewById(R.id.lexikon_pred_city)).getText().toString());
        // Whether a list or a message came back, the loading indicator must be gone.
        assertEquals(View.GONE, page.findViewById(R.id.pbLoading).getVisibility());
        return page;
    }

    /**
     * Draws the strip into a bitmap and samples the bottom row of pixels at each tab's centre.
     * Only the selected tab's pixel may match the indicator colour, and only that tab may be
     * marked selected.
     */
    private static void assertIndicatorUnder(AllergyMainActivity activity, ViewGroup strip, int selected) {
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        int indicator = ContextCompat.getColor(activity, R.color.tabsScrollColor);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            int pixel = bitmap.getPixel((tab.getLeft() + tab.getRight()) / 2, strip.getHeight() - 1);
            if (i == selected) assertEquals(indicator, pixel);
            else assertNotEquals(indicator, pixel);
            assertEquals(i == selected, tab.isSelected());
        }
    }

    private static boolean shows(View view, String text) {
        // A depth-first search for a TextView whose text matches exactly; substrings do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle() {
        // Runs only the tasks already posted to the main looper; it does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
