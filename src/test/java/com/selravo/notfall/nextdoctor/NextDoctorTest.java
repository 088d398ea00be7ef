/*
 * Drives the next-doctor feature under Robolectric: the type list, the search results with their
 * list and map, and the detail screen with its save dialogs, all reading places data over HTTP.
 * Each test starts a PlacesServer on a free port, loads it from a CSV file and writes its base URL
 * into the "pref_places_base_url" preference, so every screen built afterwards queries it.
 * Location permissions are granted and GPS is enabled in setUp, and positions come from
 * deliverFix, which passes an address and coordinates to TestSupport.simulateFix and then waits
 * until LocationHelper reports that address line. Requests finish on other threads, so waitFor
 * alternates between running the main looper and short sleeps until a view condition holds.
 */
package com.selravo.notfall.nextdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.alarm.ServiceTypeTranslator;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.personaldata.PersonalDataActivity;
import com.selravo.notfall.translation.SubjectTranslations;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.PlacesServer;

/** Next doctor (issue 8) against the places stand-in server and the maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NextDoctorTest {
    /**
     * Robolectric's application, shared by the preferences, permissions, system services and
     * DataStore calls below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server on
     * its own port.
     */
    private PlacesServer places;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else in setUp, so the server, preferences and permissions below are
        // set on top of what reset leaves.
        TestSupport.reset();
        // Port 0 lets the system choose a free port, and baseUrl() on the next line reports the
        // address that was actually bound.
        places = new PlacesServer(0, new File("stubs/data/places.csv"));
        places.start();
        // commit() writes synchronously rather than in the background, so the activities built
        // afterwards already read this URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_places_base_url", places.baseUrl()).commit();
        // Both location permissions are granted because the screens ask LocationHelper for a
        // position before they search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location as a whole and the GPS provider are switched on separately, and the location
        // code may check either one.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Stopping the server after every test frees its port and its threads before the next
        // setUp starts a new one.
        places.stop();
    }

    @Test
    public void typeListOffersTheTwentyEightTypesStartsTheSearchAndDialsTheOnCallService() {
        // setup() runs the activity through create, start and resume, so its views are inflated
        // and their listeners are attached.
        NextDoctorActivity activity = Robolectric.buildActivity(NextDoctorActivity.class).setup().get();
        LinearLayout urgent = activity.findViewById(R.id.llUrgent);
        // The 28 types are split over three sections: the urgent list, the specialists and the
        // police, so the three child counts are added.
        int rows = urgent.getChildCount() + ((ViewGroup) activity.findViewById(R.id.llSpecialists)).getChildCount()
                + ((ViewGroup) activity.findViewById(R.id.llPolice)).getChildCount();
        assertEquals(28, rows);
        // the resource order lines up with the translator's lists: first, a middle one and the last
        assertEquals("the hospital", ServiceTypeTranslator.translate(activity, "en", "Krankenhaus"));
        assertEquals("dentiste", ServiceTypeTranslator.translate(activity, "fr", "Zahnarzt"));
        assertEquals("polizia", ServiceTypeTranslator.translate(activity, "it", "Polizei"));

        // The click starts the search activity, and its intent carries the German type name under
        // "searchterm".
        urgent.getChildAt(0).performClick(); // sorted: Apotheke, Kinderarzt, Krankenhaus
        // getNextStartedActivity removes the intent it returns, so the next call further down sees
        // only the dial intent.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(NextDoctorSearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Apotheke", search.getStringExtra("searchterm"));

        // The on-call row builds an ACTION_DIAL intent, which only opens the dialer with the
        // number filled in and does not place the call.
        activity.findViewById(R.id.llCallMedicalEmergencyService).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49116117", dial.getDataString());
    }

    @Test
    public void searchListsNearestFirstDetailsShowPhoneAndHoursAndTheSavedDoctorSurvivesARestart() throws Exception {
        // Saving a found place later needs a person to attach the doctor to, so one person is
        // stored before any screen opens.
        Person person = new Person();
        person.setName("Anna");
        DataStore.getInstance().getPersons(app).add(person);
        DataStore.getInstance().savePersons(app);

        // the main screen finds the position (Berlin, Alexanderplatz) and opens next doctor, then "Apotheke"
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix arrives before next doctor opens, so the search started from it finds a position
        // that is already known.
        deliverFix("DE", "Alexanderplatz 1, 10178 Berlin");
        main.findViewById(R.id.bMainNextDoctor).performClick();
        // The intent started by the main screen is passed on, so the type list receives the same
        // extras as it would on a device.
        NextDoctorActivity types = Robolectric.buildActivity(NextDoctorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewGroup) types.findViewById(R.id.llUrgent)).getChildAt(0).performClick();
        NextDoctorSearchResultsActivity search = Robolectric.buildActivity(NextDoctorSearchResultsActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();

        RecyclerView list = search.findViewById(R.id.rvResults);
        // The rows are bound only after the places reply comes back on another thread, hence the
        // wait for an adapter and exactly two rows.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Apotheke am Alex", rowText(list, 0, R.id.header));
        // The footer shows the distance as "ca." followed by the number and "km", and the nearest
        // place comes first.
        assertEquals("ca. 0.5 km", rowText(list, 0, R.id.footer));
        assertEquals("Rosenthaler Apotheke", rowText(list, 1, R.id.header));
        assertEquals("ca. 1.03 km", rowText(list, 1, R.id.footer));

        // the search used the main screen's fix; the main screen still follows and sends the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The four-argument overload replaces the default coordinates, so the SMS below can be
        // checked against the new latitude and longitude.
        deliverFix("DE", "Mönckebergstraße 1, 20095 Hamburg", 53.5506, 10.0003);
        assertEquals("Mönckebergstraße 1, 20095 Hamburg", text(main, R.id.tvMainAddress));
        main.findViewById(R.id.bMainSendPosition).performClick();
        String body = shadowOf(main).getNextStartedActivity().getStringExtra("sms_body");
        // The body is passed as the failure message, so a mismatch prints the whole SMS text.
        assertTrue(body, body.contains("Mönckebergstraße 1, 20095 Hamburg") && body.contains("q=53.5506,10.0003"));

        // The info icon of the first row opens the details, and the place's reference travels in
        // the "reference" extra.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivInfo).performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals("ref-ber-pharm-1", details.getStringExtra("reference"));

        NextDoctorDetailActivity detail = Robolectric.buildActivity(NextDoctorDetailActivity.class, details).setup().get();
        // The progress bar is set to GONE once the detail request has been answered and the fields
        // are filled.
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Apotheke am Alex", text(detail, R.id.tvName));
        assertEquals("Entfernung: ca. 0.5 km", text(detail, R.id.tvDistance));
        assertEquals("030 5550201", text(detail, R.id.tvPhone));
        // The opening hours are written as "Day:" on one line and the hours indented by two tabs
        // on the next, from Monday through Sunday.
        assertTrue(text(detail, R.id.tvOpeningValues).startsWith("Montag:\n\t\t08:00 – 20:00\nDienstag:"));
        assertTrue(text(detail, R.id.tvOpeningValues).endsWith("Sonntag:\n\t\tGeschlossen"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlOpening).getVisibility());

        // save: pick the person, then a subject; its id is its place in the unsorted subject list plus one
        shadowOf(detail).clickMenuItem(R.id.action_save);
        // The save action first shows a dialog whose custom view lists the stored persons; it
        // holds one row, for the person saved above.
        RecyclerView persons = latestDialog().getCustomView().findViewById(R.id.rvPersons);
        waitFor(() -> persons.getChildCount() == 1);
        persons.getChildAt(0).performClick();
        MaterialDialog subjects = latestDialog();
        // Entry 4 of the unsorted German subject texts is looked up by its text, because the
        // dialog may list the subjects in another order.
        String subject = SubjectTranslations.getSubjectTexts(SubjectTranslations.Language.GERMAN)[4];
        int position = subjects.getItems().indexOf(subject);
        // A RecyclerView binds only rows near the visible area, so the list scrolls first, and the
        // wait lasts until that row has a view holder.
        subjects.getRecyclerView().scrollToPosition(position);
        waitFor(() -> subjects.getRecyclerView().findViewHolderForAdapterPosition(position) != null);
        subjects.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click on the subject triggers the save, and idling runs whatever that click posted
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // After forgetLoadedData the person list is read through DataStore again, so the
        // assertions check what the save left behind.
        TestSupport.forgetLoadedData();
        Doctor doctor = DataStore.getInstance().getPersons(app).get(0).getDoctors().get(0);
        assertEquals("Apotheke am Alex", doctor.getDescription());
        assertEquals("030 5550201", doctor.getPhone());
        assertEquals("Alexanderplatz 3", doctor.getStreet());
        assertEquals("10178", doctor.getZip());
        assertEquals("Berlin", doctor.getCity());
        assertEquals("https://apotheke-am-alex.example.org", doctor.getHomepage());
        // Array index 4 plus one gives subject id 5.
        assertEquals(Integer.valueOf(5), doctor.getSubject());
        assertEquals(text(detail, R.id.tvOpeningValues), doctor.getDetail());
    }

    @Test
    public void aRowTapMovesTheMapToThePlaceWhoseInfoWindowOpensTheDetails() throws Exception {
        // searchAt supplies a Berlin fix first, and the search for this type then returns three
        // hospitals, the third being the furthest away.
        NextDoctorSearchResultsActivity search = searchAt("Krankenhaus", "DE");
        RecyclerView list = search.findViewById(R.id.rvResults);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Krankenhaus Friedrichshain Ost", rowText(list, 2, R.id.header));

        // the camera centres the third place; a tap there shows its info window, a tap on that opens it
        list.getChildAt(2).performClick();
        // The map fragment's root view takes the raw touch events, as a finger on the map would
        // give them.
        View map = search.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The info window opens above the marker, and its offset is given in dp, so it is turned
        // into pixels with the screen density.
        float density = search.getResources().getDisplayMetrics().density;
        // The first tap at the centre, where the camera has moved the third place, only opens its
        // info window and starts nothing.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        // The second tap lands 30 dp above the centre, on the open info window, and that opens the
        // detail screen.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 30 * density);
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(NextDoctorDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ref-ber-hosp-3", details.getStringExtra("reference"));
        // A delta of 0 requires the distance extra to be exactly 3.63, the same value the row
        // shows.
        assertEquals(3.63, details.getExtras().getDouble("distance"), 0);
    }

    @Test
    public void anEmptyAnswerIsRetriedOnceThenSaysNoResultAndAFailedRequestSaysNoConnection() throws Exception {
        // The server has no entries for this term, so the empty reply leads to the no-result text
        // once the search has been repeated.
        NextDoctorSearchResultsActivity search = searchAt("Tinnitusbehandlung", "DE");
        TextView message = search.findViewById(R.id.tvNoInternet);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.next_doctor_no_search_result), message.getText().toString());
        // On both outcomes the progress bar is hidden and the message is reused to show the
        // reason.
        assertEquals(View.GONE, search.findViewById(R.id.pbLoading).getVisibility());

        // nothing answers on port 1 of this machine
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_places_base_url", "http://127.0.0.1:1/maps/api/place/").commit();
        // The screen is built directly with a "searchterm" extra, and the fix from the first
        // screen is still in LocationHelper.
        NextDoctorSearchResultsActivity offline = Robolectric.buildActivity(NextDoctorSearchResultsActivity.class,
                new Intent().putExtra("searchterm", "Apotheke")).setup().get();
        TextView offlineMessage = offline.findViewById(R.id.tvNoInternet);
        waitFor(() -> offlineMessage.getVisibility() == View.VISIBLE);
        assertEquals(offline.getString(R.string.next_doctor_no_internet), offlineMessage.getText().toString());
    }

    @Test
    public void addressPhoneAndWebsiteOpenNavigationDialerAndBrowserAfterAConfirm() throws Exception {
        // The distance is passed in as a double extra, so the detail screen does not compute it
        // itself.
        NextDoctorDetailActivity detail = Robolectric.buildActivity(NextDoctorDetailActivity.class,
                new Intent().putExtra("reference", "ref-ber-kid-1").putExtra("distance", 0.24)).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);

        // Street, zip code, city and country are joined with "+" into the navigation query.
        assertEquals("google.navigation:q=Rathausstraße+7+10178+Berlin+Germany", confirmedIntent(detail, R.id.rlAddress).getDataString());
        Intent dial = confirmedIntent(detail, R.id.rlPhone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number keeps its inner space in the tel: URI.
        assertEquals("tel:030 5550301", dial.getDataString());
        Intent browser = confirmedIntent(detail, R.id.rlWebsite);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://kinderarzt-beispiel.example.org", browser.getDataString());

        // a "no" starts nothing
        detail.findViewById(R.id.rlPhone).performClick();
        // The negative button closes the confirm dialog without starting an activity.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void savingWithoutAnyPersonOffersThePersonalDataScreen() throws Exception {
        NextDoctorDetailActivity detail = Robolectric.buildActivity(NextDoctorDetailActivity.class,
                new Intent().putExtra("reference", "ref-ber-dent-1").putExtra("distance", 0.2)).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // No person is stored in this test, so saving shows a dialog whose positive button leads
        // to the personal data screen.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PersonalDataActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Following that offer does not create a person by itself.
        assertTrue(DataStore.getInstance().getPersons(detail).isEmpty());
    }

    @Test
    public void aPlaceWithAnEmptyWeekdayListShowsItsDetailsAndWhetherItIsOpen() throws Exception {
        // A separate HttpServer on the loopback address with port 0 lets this test choose its own
        // reply; backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The reply has a name, open_now false and an empty weekday_text array, and no
            // address, phone or website.
            byte[] body = "{\"result\":{\"name\":\"Praxis Mitte\",\"opening_hours\":{\"open_now\":false,\"weekday_text\":[]}},\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, and close() finishes the
            // exchange after the write.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This base URL replaces the PlacesServer URL from setUp for the screen built next.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_places_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        NextDoctorDetailActivity detail = Robolectric.buildActivity(NextDoctorDetailActivity.class,
                new Intent().putExtra("reference", "ref-mitte").putExtra("distance", 0.3)).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // The server is stopped only after loading has finished, and stop(0) does not wait for
        // open exchanges.
        server.stop(0);
        assertEquals("Praxis Mitte", text(detail, R.id.tvName));
        assertEquals(detail.getString(R.string.next_doctor_field_closed), text(detail, R.id.tvOpeningOpenState));
        // With an empty weekday list, the opening section still shows and carries the open or
        // closed state.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlOpening).getVisibility());
    }

    // ---- helpers

    /** A search screen opened for the term after the location helper has a geocoded fix at Alexanderplatz. */
    private NextDoctorSearchResultsActivity searchAt(String term, String country) throws Exception {
        // Starts LocationHelper with a callback that ignores every event; the search screen then
        // uses only the helper's last address.
        LocationHelper.getInstance().startLocationService(app, new LocationHelper.LocationHelperCallback() {
            @Override public void onLocationUpdate(Location location) { }
            @Override public void onServiceStarted() { }
            @Override public void onPermissionDenied() { }
            @Override public void onPermissionDeniedPermanently() { }
            @Override public void onNoProviderEnabled() { }
            @Override public void onGpsDisabled() { }
        });
        deliverFix(country, "Alexanderplatz 1, 10178 Berlin");
        // The search screen is built without MainActivity or the type list, with just the term as
        // its extra.
        return Robolectric.buildActivity(NextDoctorSearchResultsActivity.class, new Intent().putExtra("searchterm", term)).setup().get();
    }

    private void deliverFix(String country, String line) throws Exception {
        // Without explicit coordinates, every fix is placed at latitude 52.52 and longitude
        // 13.405.
        deliverFix(country, line, 52.5200, 13.4050);
    }

    private void deliverFix(String country, String line, double latitude, double longitude) throws Exception {
        // A German-locale Address with a country code, a locality and one address line is what the
        // simulated fix hands to the location code.
        Address address = new Address(Locale.GERMANY);
        address.setCountryCode(country);
        address.setLocality("Berlin");
        address.setAddressLine(0, line);
        TestSupport.simulateFix(address, latitude, longitude);
        // The wait matches on the address line, so a later fix, such as Hamburg after Berlin, is
        // not mistaken for the earlier one still held.
        waitFor(() -> LocationHelper.getInstance().getLastAddress() != null && LocationHelper.getInstance().getLastAddress().getAddress().equals(line));
    }

    /**
     * Clicks a row, confirms its dialog with the positive button and returns the intent that
     * started, failing if none did.
     */
    private static Intent confirmedIntent(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, which views treat as a tap, then idles
     * so the click handlers run.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, because a dialog opened by a click may only be shown by a task posted to the
     * main looper.
     */
    private static MaterialDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Works only for rows that are laid out; findViewHolderForAdapterPosition returns null
     * otherwise and this throws.
     */
    private static String rowText(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Runs the main looper while the places requests run on their threads (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so about 10 seconds, with the main looper run each round
        // so replies posted from other threads are handled.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs the callbacks from a reply that arrived during the final sleep,
        // before the assert reports a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
