/*
 * Drives medication alarms, the SOS notification, location tracking, the address and card
 * overlays, emergency dialing and the legacy-database migration through real activities and
 * services under Robolectric. It then checks what reaches the shadowed AlarmManager,
 * NotificationManager, LocationManager and WindowManager. Every test starts from
 * TestSupport.reset. Location tests first call enableLocation; deliverFix then sets the geocoder's
 * answer, simulates a GPS fix and idles the main looper until LocationHelper's last address object
 * is replaced. deliverFix and tapSosNotification both poll with short sleeps, because the result
 * can arrive later than a single idle of the looper.
 */
package com.selravo.notfall.alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.database.DatabaseAccess;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.EmergencyContact;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.personaldata.PersonalDataActivity;
import com.selravo.notfall.personaldata.PersonalDataMedicationActivity;
import com.selravo.notfall.service.EmergencyNotificationService;
import com.selravo.notfall.service.FloatingAddressWindowService;
import com.selravo.notfall.service.FloatingCardWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * The Robolectric application; every system service and preference below is looked up through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void aMedicationReminderArmedAtStartFiresANotificationThatOpensTheApp() {
        // commit writes synchronously, so the setting is already stored when MainActivity starts
        // later in this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_enabled", true).commit();
        Person person = new Person();
        person.setName("Anna");
        MedicationSchedule medication = new MedicationSchedule();
        medication.setDescription("Aspirin");
        medication.setRemind(true);
        medication.setDailyFlag(true);
        medication.addDosage(7, 1.0, true, false, false, false);
        person.getMedications().add(medication);
        DataStore.getInstance().addPerson(app, person);

        // Starting the activity is what arms the reminder. The assertion expects exactly one alarm
        // for the single dosage stored above.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Fires the earliest scheduled alarm. Idling the main looper then lets the broadcast be
        // handled and the notification posted.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.personaldata_medication_field_time_to_take_the_medication), shadowOf(notification).getContentTitle().toString());
        // The text joins the person's name, the description and the dose with the pieces unit. A
        // dose of 1.0 must print as "1", not "1.0".
        assertEquals("Anna, Aspirin, 1 " + app.getString(R.string.personaldata_medication_field_pieces), shadowOf(notification).getContentText().toString());
        // getSavedIntent unwraps the PendingIntent, so the activity the tap would open can be
        // checked.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tappingTheSosNotificationOpensThePersonListFromTheLockScreen() throws Exception {
        Intent started = tapSosNotification();
        assertEquals(PersonalDataActivity.class.getName(), started.getComponent().getClassName());
        // The extra marks that the list was opened from the lock screen; the default false makes
        // the assertion fail if the extra is missing.
        assertTrue(started.getBooleanExtra("fromlockscreen", false));
    }

    @Test
    public void aPaidUserStartingThroughTheSosNotificationKeepsTheMedicationReminder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_enabled", true).commit();
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        Person person = new Person();
        MedicationSchedule medication = new MedicationSchedule();
        medication.setDescription("Ramipril 5 mg");
        medication.setRemind(true);
        // Sets a dose on the first entry of the day list directly, instead of using addDosage.
        medication.getDayList().get(0).dosage = 1.0;
        person.getMedications().add(medication);
        DataStore.getInstance().addPerson(app, person);
        // Drops the in-memory copy, so the service and activity started next read the persons back
        // from the preferences, as a new process would.
        TestSupport.forgetLoadedData();

        tapSosNotification();
        // These extras address the one person and the one medication stored above.
        Intent row = new Intent(app, PersonalDataMedicationActivity.class).putExtra("personId", 0).putExtra("medicationId", 0);
        // Runs the editor through its full lifecycle without touching anything; pausing, stopping
        // and destroying it must not switch the reminder off.
        Robolectric.buildActivity(PersonalDataMedicationActivity.class, row).setup().pause().stop().destroy();
        // Forgets the loaded data again, so the assertion sees what was saved and not the object
        // still in memory.
        TestSupport.forgetLoadedData();
        assertTrue(DataStore.getInstance().getPersons(app).get(0).getMedications().get(0).isRemind());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh start with the purchase arms the reminder again, so the trip through the
        // notification and the editor lost nothing.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void theEmergencyCallUsesTheCountryNumberOnlyWithThePremiumTravelFeature() {
        // The SIM country matters only once the premium feature is bought.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("AT");
        assertEquals("tel:112", dialFromMainActivity());
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        // dialFromMainActivity builds a new activity each time, so this start sees the purchase
        // added in between.
        assertEquals("tel:144", dialFromMainActivity());
    }

    @Test
    public void mainActivityShowsTheAddressAndSendsItWithAMapsLinkBySms() throws Exception {
        storeSelfWithDefaultContact();
        enableLocation();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.tvMainAddress);
        // Until the first fix has been geocoded, the address view shows the loading text.
        assertEquals(app.getString(R.string.loading_address), address.getText().toString());
        deliverFix();
        assertEquals("Stephansplatz 1, 1010 Wien", address.getText().toString());
        // field reads private fields of the activity. The expected country ISO is lower case,
        // although deliverFix passes an upper-case code.
        assertEquals("Wien", field(activity, "city"));
        assertEquals("1010", field(activity, "zip"));
        assertEquals("at", field(activity, "countryIso"));

        // Sending the position starts an SMS activity, which the shadow application records
        // instead of launching it.
        activity.findViewById(R.id.bMainSendPosition).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipient is the default contact stored by storeSelfWithDefaultContact.
        assertEquals("sms:0170123456", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body carries both the formatted address and a maps link with latitude and longitude
        // joined by a comma; the body is the assertion message on failure.
        assertTrue(body, body.contains("Stephansplatz 1, 1010 Wien") && body.contains("http://maps.google.com?q=48.2085,16.3731"));
    }

    @Test
    public void locationHelperReportsASimulatedFixAndItsGeocodedAddressUnderEveryName() throws Exception {
        enableLocation();
        List<String> calls = new ArrayList<>();
        LocationHelper.getInstance().startLocationService(app, new RecordingCallback(calls));
        deliverFix();

        // The expected order for one fix: started when the helper registers, then the location,
        // then changed, found and status once the address is geocoded.
        assertEquals("[started, location 48.2085, changed, found, status]", calls.toString());
        LocationHelper.AddressInformation ai = LocationHelper.getInstance().getLastAddress();
        assertEquals("Stephansplatz|1|1010|Wien|at", ai.getStreet() + "|" + ai.getStreetNumber() + "|" + ai.getZip() + "|" + ai.getCity() + "|" + ai.getCountryIso());
        LocationHelper.getInstance().stopService();
        // stopService keeps the last location, but it unregisters every location listener.
        assertEquals(48.2085, LocationHelper.getInstance().getLastLocation().getLatitude(), 0);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationHelperReportsAMissingPermissionOrProviderToAServiceContext() {
        List<String> calls = new ArrayList<>();
        // First call, without the location permission: only denied is recorded.
        LocationHelper.getInstance().startLocationService(app, new RecordingCallback(calls));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Second call, with the permission but both providers off: only "no provider" is recorded.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationHelper.getInstance().startLocationService(app, new RecordingCallback(calls));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Third call, with only the network provider on: the helper reports "gps off" and still
        // starts, which accounts for the last two entries.
        LocationHelper.getInstance().startLocationService(app, new RecordingCallback(calls));
        assertEquals("[denied, no provider, gps off, started]", calls.toString());
    }

    @Test
    public void dialingWithTheAddressPopupOnShowsTheGeocodedAddressOverlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_address_popup", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        enableLocation();
        // With country "de", dialing still uses 112, while the popup setting and the overlay
        // permission make it start the address overlay as well.
        EmergencyDialer.dialAmbulance(app, "de");
        // The overlay service is queued before the dial activity. Robolectric records both starts
        // but runs neither, so the service is built by hand below.
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(FloatingAddressWindowService.class.getName(), overlay.getComponent().getClassName());
        assertEquals("tel:112", shadowOf(app).getNextStartedActivity().getDataString());

        FloatingAddressWindowService service = Robolectric.buildService(FloatingAddressWindowService.class, overlay).create().get();
        deliverFix();
        TextView text = overlayView(service).findViewById(R.id.tvPopupAddress);
        // The popup shows street and number, then zip and city, a blank line, and the latitude in
        // degrees and minutes. For example, 48.2085 gives 48 degrees, and 0.2085 × 60 = 12.51
        // minutes shows as 12'.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Stephansplatz 1\n1010 Wien\n\nN: 48° 12' "));
    }

    @Test
    public void afterTheAddressOverlayClosesTheMainScreenFollowsAndSendsThePositionAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_address_popup", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        storeSelfWithDefaultContact();
        enableLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.tvMainAddress);
        deliverFix("Jungfernstieg", "7", "20354", 53.5530, 9.9926);
        // The first Hamburg fix reaches the main screen before the overlay exists.
        assertEquals("Jungfernstieg 7, 20354 Hamburg", address.getText().toString());

        activity.findViewById(R.id.bMainEmergencyCall).performClick();
        // The emergency button starts the overlay through an intent, which is passed to a service
        // built and created by hand.
        ServiceController<FloatingAddressWindowService> overlay = Robolectric.buildService(FloatingAddressWindowService.class, shadowOf(app).getNextStartedService()).create();
        deliverFix("Ballindamm", "40", "20095", 53.5520, 9.9960);
        View popup = overlayView(overlay.get());
        // A fix delivered while the overlay runs updates the overlay's text.
        assertTrue(((TextView) popup.findViewById(R.id.tvPopupAddress)).getText().toString().startsWith("Ballindamm 40\n20095 Hamburg"));
        popup.findViewById(R.id.bDismissWindow).performClick();
        // Advances the main looper's clock by three seconds, so work posted with a delay by the
        // dismiss tap runs before the stop is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // destroy runs onDestroy, as the system would after stopSelf.
        overlay.destroy();

        deliverFix("Mönckebergstraße", "1", "20095", 53.5506, 10.0003);
        // After the overlay is gone, the main screen still follows new fixes.
        assertEquals("Mönckebergstraße 1, 20095 Hamburg", address.getText().toString());
        activity.findViewById(R.id.bMainSendPosition).performClick();
        String body = shadowOf(app).getNextStartedActivity().getStringExtra("sms_body");
        // The SMS carries the newest coordinates, not those shown when the activity first got an
        // address.
        assertTrue(body, body.contains("Mönckebergstraße 1, 20095 Hamburg") && body.contains("q=53.5506,10.0003"));
    }

    @Test
    public void theCardOverlayPagesThroughCardsAndClosesOnlyOnASecondTapWithinTwoSeconds() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_address_popup", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // selectedCards is a JSON array of card objects, each with number, type and institute.
        Intent intent = new Intent(app, FloatingCardWindowService.class).putExtra("selectedCards",
                "[{\"number\":\"1234567890123456\",\"type\":\"Giro\",\"institute\":\"Bank A\"},{\"number\":\"98765\",\"type\":\"Kredit\",\"institute\":\"Bank B\"}]");
        FloatingCardWindowService service = Robolectric.buildService(FloatingCardWindowService.class, intent).create().startCommand(0, 1).get();
        View popup = overlayView(service);
        // A 16-digit number is shown in four groups of four digits.
        assertEquals("1234 5678 9012 3456", ((TextView) popup.findViewById(R.id.tvPopupCardNumber)).getText().toString());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.ivCardPrev).getVisibility());
        popup.findViewById(R.id.ivCardNext).performClick();
        // A five-digit number groups as one full group of four and a remainder of one; type and
        // institute follow the paged card.
        assertEquals("9876 5|Kredit|Bank B", ((TextView) popup.findViewById(R.id.tvPopupCardNumber)).getText() + "|"
                + ((TextView) popup.findViewById(R.id.tvPopupCardType)).getText() + "|" + ((TextView) popup.findViewById(R.id.tvPopupCardInstitute)).getText());
        // On the last card the next arrow is hidden, just as the previous arrow was on the first.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.ivCardNext).getVisibility());

        Button close = popup.findViewById(R.id.bDismissWindow);
        close.performClick();
        // The first tap only changes the label to confirm; it does not close the window.
        assertEquals(app.getString(R.string.confirm), close.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Without a second tap within 2000 ms, the label returns to close, and the window stays
        // open.
        assertEquals(app.getString(R.string.close), close.getText().toString());
    }

    @Test
    public void theCardOverlayShowsANewListFromItsFirstCardAndLeavesNoWindowWhenItStopsWithoutCards() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_address_popup", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingCardWindowService> overlay = Robolectric.buildService(FloatingCardWindowService.class,
                cards("[{\"number\":\"1111\"},{\"number\":\"2222\"}]")).create().startCommand(0, 1);
        View popup = overlayView(overlay.get());
        popup.findViewById(R.id.ivCardNext).performClick();
        // A new start command with another list replaces the cards and returns to the first card,
        // even though the user had paged forward.
        overlay.withIntent(cards("[{\"number\":\"3333\"},{\"number\":\"4444\"}]")).startCommand(0, 2);
        assertEquals("3333", ((TextView) popup.findViewById(R.id.tvPopupCardNumber)).getText().toString());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.ivCardPrev).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ivCardNext).getVisibility());

        // An empty card string followed by destroy must leave no overlay view registered with the
        // window manager.
        overlay.withIntent(cards("")).startCommand(0, 3).destroy();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windowManager.getViews().isEmpty());

        // the system restarts the sticky service after the process died, without an intent
        FloatingCardWindowService restarted = Robolectric.buildService(FloatingCardWindowService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        // A start without an intent makes the service stop itself instead of drawing a window.
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    private Intent cards(String json) {
        return new Intent(app, FloatingCardWindowService.class).putExtra("selectedCards", json);
    }

    @Test
    public void aLegacyDatabaseWithTwoPersonsMigratesOnceAtStart() {
        // Opening and closing DatabaseAccess creates the legacy database. It also creates the
        // person row with _id 1 that the update below relies on.
        new DatabaseAccess(app).open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("notfallappdatamodel").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues anna = new ContentValues();
        anna.put("vorname", "Anna");
        anna.put("geburtsdatum", "13.06.1985");
        // Row 1 is updated rather than inserted; the migration later reads it back as the self
        // person.
        db.update("person", anna, "_id=1", null);
        ContentValues ben = new ContentValues();
        ben.put("vorname", "Ben");
        // The second person is stored with ich set to false; the migration must read it back as
        // not self.
        ben.put("ich", false);
        long benId = db.insert("person", null, ben);
        ContentValues medication = new ContentValues();
        medication.put("person_id", 1);
        medication.put("bezeichnung", "Aspirin");
        medication.put("taeglverordnung", true);
        long medicationId = db.insert("medikation", null, medication);
        ContentValues dosage = new ContentValues();
        dosage.put("medikation_id", medicationId);
        // dosierung is stored as the text "2" with nachts set, and the migration turns it into a
        // dosageNight of 2.0.
        dosage.put("dosierung", "2");
        dosage.put("nachts", true);
        db.insert("tagesdosis", null, dosage);
        ContentValues spray = new ContentValues();
        spray.put("person_id", benId);
        spray.put("bezeichnung", "Salbutamol");
        ContentValues noAmount = new ContentValues();
        // The nested insert returns the new medication's row id, which serves as this dose row's
        // medikation_id.
        noAmount.put("medikation_id", db.insert("medikation", null, spray));
        noAmount.put("wochentag", 2);
        // This dose row has a wochentag but no dosierung; the medication must still migrate, as
        // the last assertion checks.
        db.insert("tagesdosis", null, noAmount);
        ContentValues disease = new ContentValues();
        disease.put("person_id", benId);
        disease.put("bezeichnung", "Asthma");
        disease.put("erstauftreten", "01.03.2010");
        db.insert("krankheit", null, disease);
        ContentValues card = new ContentValues();
        card.put("person_id", 1);
        card.put("typ", 89);
        card.put("gueltigkeit", "31.12.2025");
        db.insert("karte", null, card);
        db.close();

        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start must not migrate the rows again, so there are still exactly two persons
        // afterwards.
        Robolectric.buildActivity(MainActivity.class).setup();

        List<Person> persons = DataStore.getInstance().getPersons(app);
        assertEquals(2, persons.size());
        Person first = persons.get(0);
        assertEquals("Anna", first.getName());
        assertTrue(first.isSelf());
        // Calendar months count from zero, so every expected month here is one less than the month
        // written in the stored date string.
        assertEquals(5, first.getBirthdate().get(Calendar.MONTH));
        assertEquals(2.0, first.getMedications().get(0).getDaily().dosageNight, 0);
        assertEquals(11, first.getCards().get(0).getExpireDate().get(Calendar.MONTH));
        assertEquals(2025, first.getCards().get(0).getExpireDate().get(Calendar.YEAR));
        assertEquals("Ben", persons.get(1).getName());
        assertFalse(persons.get(1).isSelf());
        assertEquals(2, persons.get(1).getDiseases().get(0).getSince().get(Calendar.MONTH));
        assertEquals("Salbutamol", persons.get(1).getMedications().get(0).getDescription());
    }

    private String dialFromMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The emergency button opens the dialer with ACTION_DIAL; it does not place the call
        // itself.
        activity.findViewById(R.id.bMainEmergencyCall).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }

    /**
     * Stores a self person with one default contact; the main screen sends its SMS to this
     * contact.
     */
    private void storeSelfWithDefaultContact() {
        Person self = new Person();
        self.setSelf(true);
        EmergencyContact contact = new EmergencyContact();
        contact.setPhone("0170123456");
        contact.setDefaultContact(true);
        self.getContacts().add(contact);
        DataStore.getInstance().addPerson(app, self);
    }

    /**
     * Location needs three things: the permission, the system location setting and an enabled GPS
     * provider. Without any of them, the helper reports a status instead of fixes.
     */
    private void enableLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Gives the running LocationHelper a fix in Vienna, geocoded, and waits for its address. */
    private void deliverFix() throws Exception {
        deliverFix("Stephansplatz", "1", "1010", "Wien", "AT", 48.2085, 16.3731);
    }

    /** The same for a fix in Hamburg. */
    private void deliverFix(String street, String number, String zip, double latitude, double longitude) throws Exception {
        deliverFix(street, number, zip, "Hamburg", "DE", latitude, longitude);
    }

    private void deliverFix(String street, String number, String zip, String city, String country, double latitude, double longitude) throws Exception {
        // The address line follows the "street number, zip city" pattern that the main screen is
        // expected to show.
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setPostalCode(zip);
        address.setLocality(city);
        address.setCountryCode(country);
        address.setAddressLine(0, street + " " + number + ", " + zip + " " + city);
        // Keeps the current address object, so a new geocoded result can be detected by reference
        // (==) rather than by content.
        LocationHelper.AddressInformation before = LocationHelper.getInstance().getLastAddress();
        TestSupport.simulateFix(address, latitude, longitude);
        // Waits at most 200 × 10 ms, about two seconds. On timeout it carries on, and the caller's
        // next assertion fails instead.
        for (int i = 0; i < 200 && LocationHelper.getInstance().getLastAddress() == before; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks posted after the address changed, such as the view updates.
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the SOS notification, runs the service it starts and returns the activity that this starts. */
    private Intent tapSosNotification() throws Exception {
        NotificationHelper.showSosNotification(app);
        // The SOS notification is looked up by its id, 1001. Its content intent starts
        // EmergencyNotificationService, not an activity directly.
        Notification sos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        Intent serviceIntent = shadowOf(sos.contentIntent).getSavedIntent();
        Robolectric.buildService(EmergencyNotificationService.class, serviceIntent).create().startCommand(0, 1);

        Intent started = null;
        // Polls for up to about two seconds for the activity the service starts; returns null on
        // timeout.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    private static View overlayView(Context service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The newest overlay is the last view added to the window manager; get throws if no
        // overlay window exists.
        return windowManager.getViews().get(windowManager.getViews().size() - 1);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Records every callback as a short label, so a whole sequence can be compared with one
     * string.
     */
    private static class RecordingCallback implements LocationHelper.LocationHelperCallback {
        private final List<String> calls;

        RecordingCallback(List<String> calls) {
            this.calls = calls;
        }

        @Override public void onLocationUpdate(Location location) { calls.add("location " + location.getLatitude()); }
        @Override public void onAddressChanged(LocationHelper.AddressInformation address) { calls.add("changed"); }
        @Override public void onAddressFound(LocationHelper.AddressInformation address) { calls.add("found"); }
        @Override public void onLocationStatus(LocationHelper.AddressInformation address) { calls.add("status"); }
        @Override public void onServiceStarted() { calls.add("started"); }
        @Override public void onPermissionDenied() { calls.add("denied"); }
        @Override public void onPermissionDeniedPermanently() { calls.add("denied permanently"); }
        @Override public void onNoProviderEnabled() { calls.add("no provider"); }
        @Override public void onGpsDisabled() { calls.add("gps off"); }
    }
}
