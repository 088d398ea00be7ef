/*
 * Drives the six personal-data entry screens for allergy, disease, doctor, contact, medication and
 * vaccination under Robolectric, then checks what DataStore keeps and what the detail sheet shows.
 * Every test starts with one stored person at index 0; open builds a screen with "personId" 0, the
 * entry's index under its own key and the "editing" flag, and then idles. Input goes through type,
 * tap, choose, confirm and pickDate, which act on views, MaterialDialog lists and DatePickerDialog
 * fragments as a finger would and run the main looper after each step. leave finishes the screen
 * before pausing and destroying it, and sheet then builds a fresh detail screen and collects the
 * texts of one section. Alarm tests set MainActivity.remindersEnabled and the "pref_time_enabled"
 * preference and read the scheduled alarms from ShadowAlarmManager.
 */
package com.selravo.notfall.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.model.Allergy;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Diagnosis;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.EmergencyContact;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.model.Vaccination;
import com.selravo.notfall.service.FloatingAddressWindowService;
import com.selravo.notfall.settings.SettingsActivity;
import com.selravo.notfall.translation.SubjectTranslations;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The six entry screens, driven as the editor and the emergency data sheet open them. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    /**
     * Assigned in setUp and used for every intent, preference and DataStore call.
     */
    private Application app;
    /**
     * The person at index 0 that every opened screen edits; tests add empty entries to it before
     * opening a screen.
     */
    private Person person;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Clears the record of earlier dialogs, so getLatestDialog returns null until this test
        // shows one, which the medication test relies on.
        ShadowDialog.reset();
        app = RuntimeEnvironment.getApplication();
        person = new Person();
        person.setName("Anna");
        // addPerson stores the person, so the "personId" 0 used by open refers to this one.
        DataStore.getInstance().addPerson(app, person);
    }

    // --- jobs ---

    @Test
    public void allergyAddedInTheEditorIsKeptAndShownOnTheSheet() {
        PersonalDataEditActivity editor = Robolectric.buildActivity(PersonalDataEditActivity.class,
                new Intent(app, PersonalDataEditActivity.class).putExtra("personId", 0)).setup().get();
        // The add link starts the allergy screen, and that intent is passed on so the screen gets
        // exactly the extras the editor set.
        editor.findViewById(R.id.tvAddNewAllergy).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        ActivityController<PersonalDataAllergyActivity> c = Robolectric.buildActivity(PersonalDataAllergyActivity.class, next).setup();
        type(c.get(), R.id.etDescription, "Penicillin");
        type(c.get(), R.id.etSymptoms, "Hives");
        // The intensity field is tapped rather than clicked because it reacts to touch, and it
        // opens a list dialog.
        tap(c.get().findViewById(R.id.etIntensity));
        choose("leichte Allgemeinreaktion");
        leave(c);

        Allergy allergy = persons().get(0).getAllergies().get(0);
        assertEquals("Penicillin", allergy.getDescription());
        assertEquals("Hives", allergy.getSymptome());
        // The chosen intensity is stored as an Integer, 2 for this item, not as its text.
        assertEquals(Integer.valueOf(2), allergy.getIntensity());
        assertTrue(sheet(R.id.llAllergies).contains("Penicillin"));
    }

    @Test
    public void diseaseSinceDateIsPickedAndItsDeletionConfirmed() {
        // An empty diagnosis at index 0 gives the screen an entry to edit.
        person.getDiseases().add(new Diagnosis());
        ActivityController<PersonalDataDiseaseActivity> c = open(PersonalDataDiseaseActivity.class, "diseaseId", true);
        type(c.get(), R.id.etDescription, "Asthma");
        tap(c.get().findViewById(R.id.etSince));
        confirm(); // first time: how to pick the year
        // The disease screen adds its picker under the tag "datePicker"; month values are 0-based,
        // so MARCH appears as 03.
        pickDate(c.get(), "datePicker", 2015, Calendar.MARCH, 4);
        assertEquals("04.03.2015", ((TextView) c.get().findViewById(R.id.etSince)).getText().toString());
        leave(c);
        assertTrue(sheet(R.id.llDiseases).contains("Asthma"));

        // Opening the same entry again shows the date just saved, so the tap offers to change or
        // remove it.
        c = open(PersonalDataDiseaseActivity.class, "diseaseId", true);
        tap(c.get().findViewById(R.id.etSince));
        idle();
        DatePickerDialog picker = (DatePickerDialog) c.get().getSupportFragmentManager().findFragmentByTag("datePicker");
        // Cancelling the picker leaves a dialog, and confirming that dialog clears the date.
        picker.getDialog().cancel();
        idle();
        confirm();
        leave(c);
        assertNull(persons().get(0).getDiseases().get(0).getSince());
        // Removing the date leaves the description in place.
        assertEquals("Asthma", persons().get(0).getDiseases().get(0).getDescription());
    }

    @Test
    public void doctorSubjectIsStoredByItsIdAndTheReadOnlyRowsOpenTheirApps() {
        // An empty doctor at index 0 gives the screen an entry to edit.
        person.getDoctors().add(new Doctor());
        ActivityController<PersonalDataDoctorActivity> c = open(PersonalDataDoctorActivity.class, "doctorId", true);
        type(c.get(), R.id.etDescription, "Dr. Berg");
        type(c.get(), R.id.etPhone, "0301234");
        type(c.get(), R.id.etEmail, "berg@example.org");
        type(c.get(), R.id.etHomepage, "www.example.org");
        type(c.get(), R.id.etStreet, "Hauptstr. 1");
        type(c.get(), R.id.etCity, "Berlin");
        // Entry 6 of the German subject texts is chosen by its text; the stored id is its index
        // plus one, so 7.
        String subject = SubjectTranslations.getSubjectTexts(SubjectTranslations.Language.GERMAN)[6];
        tap(c.get().findViewById(R.id.etSubject));
        choose(subject);
        leave(c);
        assertEquals(Integer.valueOf(7), persons().get(0).getDoctors().get(0).getSubject());
        assertTrue(sheet(R.id.llDoctors).contains("Dr. Berg"));

        // The call permission is granted before the read-only screen opens, and the phone row then
        // starts ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With "editing" false the screen shows the saved entry, and its rows open other apps.
        Activity view = open(PersonalDataDoctorActivity.class, "doctorId", false).get();
        assertEquals(subject, ((TextView) view.findViewById(R.id.etSubject)).getText().toString());
        String[] expected = {Intent.ACTION_VIEW + " google.navigation:q=Hauptstr.+1+Berlin", Intent.ACTION_CALL + " tel:0301234",
                Intent.ACTION_VIEW + " http://www.example.org", Intent.ACTION_CHOOSER + " null"};
        // Rows are paired by index with the expected strings above.
        int[] rows = {R.id.rlAddress, R.id.rlPhone, R.id.rlHomepage, R.id.rlEmail};
        for (int i = 0; i < rows.length; i++) {
            view.findViewById(rows[i]).performClick();
            assertNull(shadowOf(view).getNextStartedActivity()); // nothing before the confirm
            confirm();
            Intent started = shadowOf(view).getNextStartedActivity();
            assertEquals(expected[i], started.getAction() + " " + started.getData());
        }
    }

    @Test
    public void contactRelationshipAndTheOnlyDefaultContactAreKept() {
        // The first contact is already the default; the new one at index 1 takes over that role
        // below.
        EmergencyContact other = new EmergencyContact();
        other.setName("Ben");
        other.setDefaultContact(true);
        person.getContacts().add(other);
        person.getContacts().add(new EmergencyContact());
        ActivityController<PersonalDataContactActivity> c = open(PersonalDataContactActivity.class, "contactId", true, 1);
        type(c.get(), R.id.etDescription, "Clara");
        type(c.get(), R.id.etPhone, "0171555");
        tap(c.get().findViewById(R.id.etRelationship));
        choose("Familie");
        // Clicking the row switches the default flag on for the contact being edited.
        c.get().findViewById(R.id.llDefaultContact).performClick();
        leave(c);

        List<EmergencyContact> contacts = persons().get(0).getContacts();
        assertEquals("Clara", contacts.get(1).loadName(app));
        // "Familie" is stored as the relationship id 1.
        assertEquals(Integer.valueOf(1), contacts.get(1).getRelationship());
        assertTrue(contacts.get(1).isDefaultContact());
        // Only one contact stays the default, so saving the new default clears the earlier one.
        assertFalse(contacts.get(0).isDefaultContact());
        assertTrue(sheet(R.id.llContacts).contains("Clara"));
    }

    @Test
    public void contactLinkAsksForThePhoneBookAndUnlinkClearsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        EmergencyContact linked = new EmergencyContact();
        // A raw id marks the contact as linked to the phone book.
        linked.setRawId("42");
        person.getContacts().add(linked);
        person.getContacts().add(new EmergencyContact());
        ActivityController<PersonalDataContactActivity> c = open(PersonalDataContactActivity.class, "contactId", true, 1);
        // The select icon starts ACTION_PICK for the phone book.
        c.get().findViewById(R.id.ivSelectContact).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(c.get()).getNextStartedActivity().getAction());
        c.pause(); // the phone book is open: the still empty contact stays
        assertEquals(2, persons().get(0).getContacts().size());

        // Index 0 is the linked contact, which shows the done icon and keeps its fields disabled.
        ActivityController<PersonalDataContactActivity> l = open(PersonalDataContactActivity.class, "contactId", true, 0);
        assertEquals(View.VISIBLE, l.get().findViewById(R.id.ivSelectContactDone).getVisibility());
        assertFalse(l.get().findViewById(R.id.etPhone).isEnabled());
        l.get().findViewById(R.id.ivSelectContactDone).performClick();
        confirm();
        // The unlink acts on the same object held in the person's list, so the local reference
        // sees its raw id cleared.
        assertNull(linked.getRawId());
        assertTrue(l.get().findViewById(R.id.etPhone).isEnabled());
    }

    @Test
    public void linkedContactsShowTheirStoredDataWithoutThePhoneBookPermission() {
        // PhoneBook is registered under the contacts authority, and READ_CONTACTS is not granted
        // here, so every query it gets throws.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // One contact is linked by id "7" and the other by raw id "8", both with a stored name and
        // mail.
        for (String link : new String[]{"id", "rawId"}) {
            EmergencyContact contact = new EmergencyContact();
            contact.setName("Clara");
            contact.setEmail("clara@example.org");
            if (link.equals("id")) contact.setId("7"); else contact.setRawId("8");
            person.getContacts().add(contact);
        }
        for (int i = 0; i < 2; i++) {
            // Index 0 opens read-only and index 1 for editing, so both screen modes show the
            // stored data despite the refused query.
            Activity c = open(PersonalDataContactActivity.class, "contactId", i == 1, i).get();
            assertEquals("Clara clara@example.org", ((TextView) c.findViewById(R.id.etDescription)).getText() + " "
                    + ((TextView) c.findViewById(R.id.etMail)).getText());
        }
    }

    @Test
    public void contactCallWaitsForTheAddressAndShowsTheOverlay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // With this preference on, a call also starts the floating address window.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_address_popup", true).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so the screen can wait for a fix before it dials.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EmergencyContact contact = new EmergencyContact();
        contact.setName("Clara");
        contact.setPhone("0171555");
        person.getContacts().add(contact);
        Activity view = open(PersonalDataContactActivity.class, "contactId", false).get();
        view.findViewById(R.id.rlPhone).performClick();
        confirm();
        // After confirming, the screen shows a progress dialog and dials only once an address is
        // known.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).isShowing()); // "locating..."
        assertNull(shadowOf(view).getNextStartedActivity());

        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Hauptstr. 1, 10115 Berlin");
        // The fix carries an address line, which the call then waits for.
        TestSupport.simulateFix(address, 52.5, 13.4);
        // Up to 100 rounds of 20 ms; peekNextStartedActivity leaves the intent queued for the
        // assertion below.
        for (int i = 0; i < 100 && shadowOf(view).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0171555", call.getAction() + " " + call.getData());
        // The overlay service is started next to the call, and the progress dialog is closed.
        assertEquals(FloatingAddressWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void medicationWithReminderSchedulesItsDailyAlarm() {
        // Reminders are offered only while this static flag is set, and the stored time preference
        // keeps the settings note away.
        MainActivity.remindersEnabled = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_enabled", true).commit();
        person.getMedications().add(new MedicationSchedule());
        ActivityController<PersonalDataMedicationActivity> c = open(PersonalDataMedicationActivity.class, "medicationId", true);
        type(c.get(), R.id.etDescription, "Ibuprofen");
        // The daily switch shows one row of dosage fields, the first child of the weekdays list.
        c.get().findViewById(R.id.tvDaily).performClick();
        ViewGroup days = c.get().findViewById(R.id.llWeekdays);
        ((EditText) days.getChildAt(0).findViewById(R.id.etDosageMorning)).requestFocus();
        ((EditText) days.getChildAt(0).findViewById(R.id.etDosageMorning)).setText("1,5");
        ((EditText) days.getChildAt(0).findViewById(R.id.etDosageNoon)).requestFocus();
        ((EditText) days.getChildAt(0).findViewById(R.id.etDosageNoon)).setText(","); // a lone separator, left as the screen closes
        c.get().findViewById(R.id.tvReminder).performClick();
        assertNull(ShadowDialog.getLatestDialog()); // time reminders are on: no note
        leave(c);

        MedicationSchedule medication = persons().get(0).getMedications().get(0);
        assertTrue(medication.isRemind() && medication.getDailyFlag());
        assertEquals(1.5, medication.getDaily().dosage, 0);
        // A field with only a separator is stored as no dose, not as zero.
        assertNull(medication.getDaily().dosageNoon);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // A daily medication gives one alarm that repeats every INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        assertTrue(sheet(R.id.llMedication).contains("Ibuprofen"));
    }

    @Test
    public void untickingAReminderOrRemovingADoseCancelsItsAlarmsForEveryPerson() {
        MainActivity.remindersEnabled = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_enabled", true).commit();
        MedicationSchedule weekly = new MedicationSchedule();
        weekly.setDescription("Ramipril 5 mg");
        weekly.setRemind(true);
        // Two separate day slots are filled in the weekly list, each with a dose that can have its
        // own alarm.
        weekly.getDayList().get(0).dosage = 1.0;
        weekly.getDayList().get(3).dosageEvening = 0.5;
        person.getMedications().add(weekly);
        Person ben = new Person();
        ben.setName("Ben");
        MedicationSchedule daily = new MedicationSchedule();
        daily.setDescription("Metformin");
        daily.setRemind(true);
        daily.setDailyFlag(true);
        daily.addDosage(7, 1.0, true, false, true, false);
        ben.getMedications().add(daily);
        DataStore.getInstance().addPerson(app, ben);
        // Setting all alarms for both persons gives four, and unticking the first person's
        // reminder below leaves two, so those two belonged to the weekly schedule.
        AlarmScheduler.setAllAlarms(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(4, alarms.getScheduledAlarms().size());

        ActivityController<PersonalDataMedicationActivity> c = open(PersonalDataMedicationActivity.class, "medicationId", true);
        c.get().findViewById(R.id.tvReminder).performClick();
        leave(c);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The second person is reached with "personId" 1 and its only medication with index 0.
        Intent bens = new Intent(app, PersonalDataMedicationActivity.class).putExtra("personId", 1).putExtra("medicationId", 0).putExtra("editing", true);
        c = Robolectric.buildActivity(PersonalDataMedicationActivity.class, bens).setup();
        EditText evening = ((ViewGroup) c.get().findViewById(R.id.llWeekdays)).getChildAt(0).findViewById(R.id.etDosageEvening);
        evening.requestFocus();
        // Emptying the evening dose removes that alarm and leaves one, which fires at hour 8.
        evening.setText("");
        leave(c);
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void vaccinationWithDateAndIntervalRemindsOnTheRightDay() {
        person.getVaccinations().add(new Vaccination());
        ActivityController<PersonalDataVaccinationActivity> c = open(PersonalDataVaccinationActivity.class, "vaccinationId", true);
        tap(c.get().findViewById(R.id.etDescription));
        // Vaccination types are picked from a list and stored by id, 15 for "Tetanus".
        choose("Tetanus");
        // Choosing a type shows its hint row.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.rlHint).getVisibility());
        tap(c.get().findViewById(R.id.etInterval));
        // "1 Jahr" is stored as interval id 20.
        choose("1 Jahr");
        c.get().findViewById(R.id.tvAddNewVaccinationDate).performClick();
        confirm(); // first time: how to pick the year
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -2);
        // The last vaccination is dated two months back, so the reminder one year after it still
        // lies ahead.
        pickDate(c.get(), "addNewDate", last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
        // Clicking the reminder row ticks its checkbox.
        c.get().findViewById(R.id.llReminder).performClick();
        leave(c);

        Vaccination vaccination = persons().get(0).getVaccinations().get(0);
        assertEquals(Integer.valueOf(15), vaccination.getDescription());
        assertEquals(Integer.valueOf(20), vaccination.getInterval());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Calendar remind = Calendar.getInstance();
        remind.setTimeInMillis(alarms.get(0).triggerAtTime);
        last.add(Calendar.YEAR, 1);
        // The reminder falls on the same day one year after the last date, at hour 12; day of
        // year, year and hour are compared as one string.
        assertEquals(last.get(Calendar.DAY_OF_YEAR) + "." + last.get(Calendar.YEAR) + " 12",
                remind.get(Calendar.DAY_OF_YEAR) + "." + remind.get(Calendar.YEAR) + " " + remind.get(Calendar.HOUR_OF_DAY));
        assertTrue(sheet(R.id.llVaccinations).contains("Tetanus"));

        // reopened: the saved reminder is checked and the stored interval is the preselected one
        c = open(PersonalDataVaccinationActivity.class, "vaccinationId", true);
        assertTrue(((CheckBox) c.get().findViewById(R.id.cbReminder)).isChecked());
        tap(c.get().findViewById(R.id.etInterval));
        MaterialDialog intervals = latest();
        // The preselected item of the interval dialog is the stored interval.
        assertEquals("1 Jahr", intervals.getItems().get(intervals.getSelectedIndex()).toString());
    }

    // --- clean-up and gates ---

    @Test
    public void emptiedEntriesAreRemovedOnLeaving() {
        Allergy allergy = new Allergy();
        allergy.setDescription("Pollen");
        person.getAllergies().add(allergy);
        person.getDoctors().add(new Doctor());
        ActivityController<PersonalDataAllergyActivity> a = open(PersonalDataAllergyActivity.class, "allergyId", true);
        // A description of only a space counts as empty, so the allergy is dropped.
        type(a.get(), R.id.etDescription, " ");
        leave(a);
        // A doctor opened and left without input is dropped as well.
        leave(open(PersonalDataDoctorActivity.class, "doctorId", true));
        assertTrue(persons().get(0).getAllergies().isEmpty());
        assertTrue(persons().get(0).getDoctors().isEmpty());
    }

    @Test
    public void aNewEntryKeepsWhatIsEnteredAfterTheUserWasBrieflyInAnotherApp() {
        person.getAllergies().add(new Allergy());
        person.getDiseases().add(new Diagnosis());
        person.getDoctors().add(new Doctor());
        person.getContacts().add(new EmergencyContact());
        person.getMedications().add(new MedicationSchedule());
        person.getVaccinations().add(new Vaccination());
        enterAfterABriefLeave(PersonalDataAllergyActivity.class, "allergyId");
        enterAfterABriefLeave(PersonalDataDiseaseActivity.class, "diseaseId");
        enterAfterABriefLeave(PersonalDataDoctorActivity.class, "doctorId");
        enterAfterABriefLeave(PersonalDataContactActivity.class, "contactId");
        enterAfterABriefLeave(PersonalDataMedicationActivity.class, "medicationId");
        // The vaccination is handled separately because its type comes from a list; the details
        // are typed before the pause and the type is chosen after it.
        ActivityController<PersonalDataVaccinationActivity> c = open(PersonalDataVaccinationActivity.class, "vaccinationId", true);
        type(c.get(), R.id.etDetails, "Praxis Berg");
        c.pause().stop().restart().resume();
        tap(c.get().findViewById(R.id.etDescription));
        choose("Tetanus");
        leave(c);

        Person stored = persons().get(0);
        // Each of the five screens kept the text typed after coming back.
        assertEquals("Neu Neu Neu Neu Neu", stored.getAllergies().get(0).getDescription() + " " + stored.getDiseases().get(0).getDescription() + " "
                + stored.getDoctors().get(0).getDescription() + " " + stored.getContacts().get(0).loadName(app) + " " + stored.getMedications().get(0).getDescription());
        assertEquals(Integer.valueOf(15), stored.getVaccinations().get(0).getDescription());
    }

    @Test
    public void vaccinationWithoutTypeCannotBeLeftByBack() {
        person.getVaccinations().add(new Vaccination());
        ActivityController<PersonalDataVaccinationActivity> c = open(PersonalDataVaccinationActivity.class, "vaccinationId", true);
        tap(c.get().findViewById(R.id.etInterval));
        choose("2 Wochen");
        // Back without a type keeps the screen open and shows the missing-type dialog.
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.dialog_vaccination_missing_description_header), latest().getTitleView().getText().toString());
    }

    @Test
    public void medicationReminderNeedsRemindersAndOffersTheSettings() {
        MedicationSchedule medication = new MedicationSchedule();
        medication.setDescription("Ibuprofen");
        medication.setRemind(true);
        person.getMedications().add(medication);
        // Before remindersEnabled is set, the reminder row is hidden, and opening the screen
        // clears the stored remind flag.
        Activity off = open(PersonalDataMedicationActivity.class, "medicationId", true).get();
        assertEquals(View.GONE, off.findViewById(R.id.llReminder).getVisibility());
        assertFalse(persons().get(0).getMedications().get(0).isRemind());

        MainActivity.remindersEnabled = true;
        Activity on = open(PersonalDataMedicationActivity.class, "medicationId", true).get();
        on.findViewById(R.id.tvReminder).performClick();
        // The note offers the settings, and accepting it starts SettingsActivity.
        confirm(); // time reminders are off: the note offers the settings
        assertEquals(SettingsActivity.class.getName(), shadowOf(on).getNextStartedActivity().getComponent().getClassName());
        // Ticking the row sets the remind flag even though time reminders are off.
        assertTrue(persons().get(0).getMedications().get(0).isRemind());
    }

    // --- helpers ---

    /** The phone book: like the system's contacts provider, it answers only with READ_CONTACTS granted. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Throws the same SecurityException as the system provider when the permission is
            // missing; otherwise it answers with an empty cursor that has only the DATA1 column.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permission Denial: reading " + uri + " requires " + Manifest.permission.READ_CONTACTS);
            return new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created, so Robolectric registers it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private List<Person> persons() {
        return DataStore.getInstance().getPersons(app);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String idKey, boolean editing) {
        return open(screen, idKey, editing, 0);
    }

    /**
     * Idles after setup, so work the screen posts while starting has run before the test reads its
     * views.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, String idKey, boolean editing, int id) {
        Intent intent = new Intent(app, screen).putExtra("personId", 0).putExtra(idKey, id).putExtra("editing", editing);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Pauses a new entry's screen for another app, comes back, types a description and leaves. */
    private void enterAfterABriefLeave(Class<? extends Activity> screen, String idKey) {
        ActivityController<? extends Activity> c = open(screen, idKey, true);
        // Pause, stop, restart and resume is the order Android uses when the user switches to
        // another app and comes back, without finishing.
        c.pause().stop().restart().resume();
        type(c.get(), R.id.etDescription, "Neu");
        leave(c);
    }

    /** Leaves the screen as back does; the pause saves and cleans up. */
    private static void leave(ActivityController<? extends Activity> controller) {
        // finish() comes before the pause, so the screen is already finishing when it pauses; a
        // pause without finish, as in the contact test, keeps an empty entry.
        controller.get().finish();
        controller.pause().stop().destroy();
        idle();
    }

    /** All texts of the sheet's section. */
    private String sheet(int sectionId) {
        // A new detail screen is built on every call, so it shows what is stored at that moment.
        Intent intent = new Intent(app, PersonalDataDetailActivity.class).putExtra("personId", 0);
        Activity detail = Robolectric.buildActivity(PersonalDataDetailActivity.class, intent).setup().get();
        idle();
        return texts(detail.findViewById(sectionId));
    }

    /**
     * Walks the view tree depth first and adds each TextView's text followed by "|"; other leaf
     * views add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        // The field gets focus first, as it would from a finger, before its text is set.
        field.requestFocus();
        field.setText(text);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (1, 1) with the same time reach fields that open their dialogs on touch
        // rather than on click.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static MaterialDialog latest() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Fails at once if no dialog was shown or the last one has already closed.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void confirm() {
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Clicks the list item with this text, as a finger would. */
    private static void choose(String item) {
        MaterialDialog dialog = latest();
        // If several items share the text, the last one wins; a missing item fails with the text
        // as the message.
        int position = -1;
        for (int i = 0; i < dialog.getItems().size(); i++) {
            if (dialog.getItems().get(i).toString().equals(item)) position = i;
        }
        assertTrue(item, position >= 0);
        // The list binds only rows near the visible area, so the wanted row is scrolled in before
        // its view holder is looked up.
        dialog.getRecyclerView().scrollToPosition(position);
        idle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void pickDate(FragmentActivity a, String tag, int year, int month, int day) {
        idle();
        DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
        // The day is set on the picker fragment directly, with a 0-based month, and its OK button
        // then delivers it to the screen.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
