/*
 * Robolectric tests that drive the personal-data screens the way a user would: the main menu, the
 * person list, the read-only detail sheet, the editor, the person picker adapter and the photo
 * pick-and-crop flow. Each test seeds persons through the shared DataStore singleton or raw
 * SQLite, builds activities with Robolectric, acts on real views and dialogs, and checks both the
 * screen and what survives a reload from storage. The private helpers at the end hide the
 * Robolectric plumbing: laying out recycler views, draining the main looper, reading started
 * intents, pressing MaterialDialog buttons and counting showcase tips. State carried between tests
 * is cleared in setUp, so every test begins with an empty store.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.adapter.PersonAdapter;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.database.DatabaseAccess;
import com.selravo.notfall.model.Allergy;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.model.Vaccination;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.translation.SubjectTranslations.Language;
import com.selravo.notfall.translation.SubjectTranslations.TextKey;
import com.soundcloud.android.crop.Crop;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonScreensTest {
    /**
     * Application context shared by the store calls and the string lookups that build expected
     * texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Singleton store that the tests write to directly and that the activities read, so data
     * seeded here is what the screens show.
     */
    private final DataStore store = DataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so persons, purchases and shown-tip state from one test never
        // leak into the next.
        TestSupport.reset();
    }

    @Test
    public void aFreeUserAddsOnePersonWithNameAndBirthDateAndThenTheAddButtonIsGone() throws Exception {
        // setup() runs create, start and resume, so the menu buttons are live before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainPersonalData).performClick();
        // getNextStartedActivity pops the intent the click started; the test then builds the
        // target activity from that same intent.
        Intent open = next(main);
        assertEquals(PersonalDataActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PersonalDataActivity> list = Robolectric.buildActivity(PersonalDataActivity.class, open).setup();
        // With an empty store the list shows its hint and its add button.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.tvNoPerson).getVisibility());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.fabAddPerson).getVisibility());

        list.get().findViewById(R.id.fabAddPerson).performClick();
        Intent edit = next(list.get());
        assertEquals(PersonalDataEditActivity.class.getName(), edit.getComponent().getClassName());
        // A new person gets the id equal to the current list size, which is 0 for an empty list.
        assertEquals(0, edit.getIntExtra("personId", -1));
        // The list is paused and stopped rather than destroyed so it can be restarted later and
        // must refresh itself from the store.
        list.pause().stop();

        ActivityController<PersonalDataEditActivity> editor = Robolectric.buildActivity(PersonalDataEditActivity.class, edit).setup();
        PersonalDataEditActivity e = editor.get();
        // Focus is moved to the field before setting text, matching how a user would type into it.
        e.findViewById(R.id.etName).requestFocus();
        ((TextView) e.findViewById(R.id.etName)).setText("Anna");
        // The birthdate field is driven by touch events; it first shows an explanatory dialog and
        // only its positive button opens the date picker.
        tap(e.findViewById(R.id.etBirthdate));
        assertEquals(context.getString(R.string.dialog_how_to_select_year_content), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        // The picker is a fragment found by its "birthdate" tag.
        DatePickerDialog picker = (DatePickerDialog) e.getSupportFragmentManager().findFragmentByTag("birthdate");
        // The month argument is zero-based, so 4 selects May and the field shows 17.05.1990.
        picker.onDayOfMonthSelected(1990, 4, 17);
        // Fires the date-set listener as the picker's OK button would; selecting a day alone does
        // not change the field.
        picker.notifyOnDateListener();
        assertEquals("17.05.1990", ((TextView) e.findViewById(R.id.etBirthdate)).getText().toString());
        picker.dismiss();
        // Back saves the edited person before the editor is torn down.
        e.onBackPressed();
        editor.pause().stop().destroy();

        // Restarting the list makes it reload the store, so the new card appears without
        // rebuilding the activity.
        list.restart().resume();
        idle();
        View card = cardAt(list.get(), 0);
        // With only a first name set, the card text is the name followed by a single space.
        assertEquals("Anna ", ((TextView) card.findViewById(R.id.personName)).getText().toString());
        assertEquals(context.getString(R.string.card_text_age) + ": " + store.getPersons(context).get(0).getAge(),
                ((TextView) card.findViewById(R.id.personAge)).getText().toString());
        // A free user may hold one person, so once one exists the add button is hidden.
        assertEquals(View.GONE, list.get().findViewById(R.id.fabAddPerson).getVisibility());
        assertEquals(View.GONE, list.get().findViewById(R.id.tvNoPerson).getVisibility());

        // Drops the in-memory copy so the following reads come from persisted storage and prove
        // the editor really saved.
        TestSupport.forgetLoadedData();
        Person stored = store.getPersons(context).get(0);
        assertEquals("Anna", stored.getName());
        assertEquals("17.05.1990", stored.getBirthdateText());
    }

    @Test
    public void premiumUsersKeepTheAddButtonAndALongPressDeletesAfterConfirming() throws Exception {
        // Static premium flag; with it set the add button stays visible even with several persons
        // stored.
        MainActivity.isPremium = true;
        store.addPerson(context, named("Anna"));
        store.addPerson(context, named("Ben"));
        ActivityController<PersonalDataActivity> list = Robolectric.buildActivity(PersonalDataActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.fabAddPerson).getVisibility());
        // the SOS notification opens a second list over the lock screen; the first one keeps its mode
        Robolectric.buildActivity(PersonalDataActivity.class, new Intent(context, PersonalDataActivity.class).putExtra("fromlockscreen", true)).setup();
        cardAt(list.get(), 1).performClick();
        // The card click from the first list carries no lock-screen extra, so that mode belongs to
        // each list instance and not to shared state.
        assertFalse(next(list.get()).hasExtra("fromlockscreen"));

        // A long press on the first card asks for confirmation; only the positive button deletes.
        cardAt(list.get(), 0).performLongClick();
        assertEquals(context.getString(R.string.dialog_peronaldata_delete_person_header), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        // Reloading from storage shows that the delete reached persistent data and that the second
        // person moved to position 0.
        TestSupport.forgetLoadedData();
        assertEquals(1, store.getPersons(context).size());
        assertEquals("Ben", store.getPersons(context).get(0).getName());
    }

    @Test
    public void deletingTheOnlyPersonOfAFreeUserBringsBackTheAddButtonAndTheHint() {
        store.addPerson(context, named("Anna"));
        PersonalDataActivity list = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.fabAddPerson).getVisibility());
        cardAt(list, 0).performLongClick();
        press(DialogAction.POSITIVE);
        // No reload here: the in-memory store and the list's button and hint must update at once
        // after the confirmed delete.
        assertTrue(store.getPersons(context).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fabAddPerson).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNoPerson).getVisibility());
    }

    @Test
    public void fromTheSosNotificationTheListHasNoAddButtonNoDeleteAndOpensTheSheetForTheLockScreen() {
        store.addPerson(context, named("Anna"));
        store.addPerson(context, named("Ben"));
        // The lock-screen extra puts the list into a restricted mode for the whole test.
        Intent sos = new Intent(context, PersonalDataActivity.class).putExtra("fromlockscreen", true);
        PersonalDataActivity list = Robolectric.buildActivity(PersonalDataActivity.class, sos).setup().get();
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.fabAddPerson).getVisibility());

        // Clearing the latest dialog lets the next assertion prove the long press opened no dialog
        // at all.
        ShadowDialog.reset();
        cardAt(list, 1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        cardAt(list, 1).performClick();
        Intent sheet = next(list);
        assertEquals(PersonalDataDetailActivity.class.getName(), sheet.getComponent().getClassName());
        // The sheet receives the tapped position as the person id, here 1 for the second card.
        assertEquals(1, sheet.getIntExtra("personId", -1));
        // The lock-screen flag is forwarded to the sheet, which then hides its edit button.
        assertTrue(sheet.getBooleanExtra("fromlockscreen", false));
        PersonalDataDetailActivity detail = Robolectric.buildActivity(PersonalDataDetailActivity.class, sheet).setup().get();
        assertEquals("Ben", ((TextView) detail.findViewById(R.id.etName)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fabEditPerson).getVisibility());
    }

    @Test
    public void theSheetShowsTheStoredDataAndSwitchesItsLabelsToEnglish() {
        // Registers the premium purchase so the sheet treats the user as paid and shows the
        // language flags.
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        Person person = named("Anna");
        person.setFamilyName("Muster");
        person.setGender(1);
        person.setBloodGroup(3);
        person.setRhesusFactor(2);
        // Calendar months are zero-based, so month 4 is May and the sheet shows 17.05.1990.
        person.setBirthdate(at(1990, 4, 17));
        person.setOrganDonor(true);
        Allergy allergy = new Allergy();
        allergy.setDescription("Nüsse");
        allergy.setIntensity(3);
        person.getAllergies().add(allergy);
        store.addPerson(context, person);

        PersonalDataDetailActivity detail = sheet(0);
        assertEquals("Muster", text(detail, R.id.etFamilyName));
        assertEquals("17.05.1990", text(detail, R.id.etBirthdate));
        // Blood group and rhesus factor are stored as indices into string arrays; 3 and 2 pick the
        // expected labels.
        assertEquals(context.getResources().getStringArray(R.array.personaldata_values_blood_group)[3], text(detail, R.id.etBloodGroup));
        assertEquals(context.getResources().getStringArray(R.array.personaldata_values_rhesus_factor)[2], text(detail, R.id.etRhesusFactor));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llOrganDonor).getVisibility());
        // The pregnancy row is hidden for the stored gender, while the organ donor row is shown
        // because the flag is set.
        assertEquals(View.GONE, detail.findViewById(R.id.llPregnant).getVisibility());
        // Labels start in German, the default language of the sheet.
        assertEquals(SubjectTranslations.getText(Language.GERMAN, TextKey.NAME), hint(detail, R.id.tiName));
        LinearLayout allergies = detail.findViewById(R.id.llAllergies);
        assertEquals("Nüsse", ((TextView) allergies.getChildAt(0).findViewById(R.id.header)).getText().toString());

        // Tapping the flag switches field labels, the gender value, section headers and the
        // allergy intensity text to English at once.
        detail.findViewById(R.id.ivFlagGb).performClick();
        assertEquals(SubjectTranslations.getText(Language.ENGLISH, TextKey.NAME), hint(detail, R.id.tiName));
        assertEquals(SubjectTranslations.getText(Language.ENGLISH, TextKey.FEMALE), text(detail, R.id.etGender));
        assertEquals(SubjectTranslations.getText(Language.ENGLISH, TextKey.ALLERGIES), text(detail, R.id.tvHeaderAllergies));
        // The allergy row footer shows the intensity as translated text; intensity 3 gives this
        // key's English text.
        assertEquals(SubjectTranslations.getText(Language.ENGLISH, TextKey.PRONOUNCED_GENERAL_REACTION),
                ((TextView) allergies.getChildAt(0).findViewById(R.id.footer)).getText().toString());

        allergies.getChildAt(0).performClick();
        Intent row = next(detail);
        assertEquals(PersonalDataAllergyActivity.class.getName(), row.getComponent().getClassName());
        // From the sheet the allergy opens read-only: its list index is passed, the editing extra
        // is absent, and the chosen language is handed on.
        assertEquals(0, row.getIntExtra("allergyId", -1));
        assertFalse(row.hasExtra("editing"));
        assertEquals(Language.ENGLISH, row.getSerializableExtra("lang"));
        detail.findViewById(R.id.fabEditPerson).performClick();
        Intent edit = next(detail);
        assertEquals(PersonalDataEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit button opens the editor for the same person id the sheet was opened with.
        assertEquals(0, edit.getIntExtra("personId", -1));
    }

    @Test
    public void aMigratedWeeklyMedicationShowsItsOwnWeekdayOnTheSheet() {
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        // Opening and closing once creates the database file and tables, which raw SQLite opened
        // with OPEN_READWRITE, a flag that does not create a file, then needs.
        new DatabaseAccess(context).open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("notfallappdatamodel").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues anna = new ContentValues();
        anna.put("vorname", "Anna");
        // Names the person row that already exists with _id 1, so the test relies on that row
        // being present after creation.
        db.update("person", anna, "_id=1", null);
        ContentValues medication = new ContentValues();
        medication.put("person_id", 1);
        medication.put("bezeichnung", "Salbutamol Spray");
        // A medication not taken daily is shown with its weekday instead of times of day.
        medication.put("taeglverordnung", false);
        ContentValues dosage = new ContentValues();
        // The dosage row is linked to the medication through the id that insert returns.
        dosage.put("medikation_id", db.insert("medikation", null, medication));
        dosage.put("dosierung", "2");
        dosage.put("abends", true);
        // The stored weekday value 3 is expected to show as "Mi" in German and "We" in English.
        dosage.put("wochentag", 3);
        db.insert("tagesdosis", null, dosage);
        db.close();
        // MainActivity is set up after the raw rows are written so its startup runs over them
        // before the sheet reads the first person.
        Robolectric.buildActivity(MainActivity.class).setup();

        PersonalDataDetailActivity detail = sheet(0);
        View row = ((LinearLayout) detail.findViewById(R.id.llMedication)).getChildAt(0);
        assertEquals("Salbutamol Spray", ((TextView) row.findViewById(R.id.header)).getText().toString());
        // The footer follows the sheet language: German "Mi", English "We", and the Spanish flag
        // gives "Mi" again.
        assertEquals("Mi", ((TextView) row.findViewById(R.id.footer)).getText().toString());
        detail.findViewById(R.id.ivFlagGb).performClick();
        assertEquals("We", ((TextView) row.findViewById(R.id.footer)).getText().toString());
        detail.findViewById(R.id.ivFlagEs).performClick();
        assertEquals("Mi", ((TextView) row.findViewById(R.id.footer)).getText().toString());
    }

    @Test
    public void unpaidUsersGetTheIdCardVaccinationsAndFlagsHiddenAndTheEditTipOnce() {
        Person person = named("Anna");
        person.setCardNumber("80276");
        Vaccination vaccination = new Vaccination();
        // Vaccination types are indices into the types array; 15 picks the label the paid test
        // checks.
        vaccination.setDescription(15);
        person.getVaccinations().add(vaccination);
        store.addPerson(context, person);

        PersonalDataDetailActivity detail = sheet(0);
        // isShown also checks the parents, so a field counts as hidden when a parent section is
        // hidden.
        for (int id : new int[]{R.id.tvHeaderHealthInsuranceDocument, R.id.etCardNumber, R.id.tvHeaderVaccinations,
                R.id.llVaccinations, R.id.llLanguages})
            assertFalse(detail.findViewById(id).isShown());
        // The edit tip appears once on the first sheet; a second sheet shows none because the
        // shown state persists.
        assertEquals(1, tips(detail));
        assertEquals(0, tips(sheet(0)));
    }

    @Test
    public void paidUsersSeeEverySectionAndTheTwoStepGuideOnce() {
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        Person person = named("Anna");
        person.setCardNumber("80276");
        Vaccination vaccination = new Vaccination();
        vaccination.setDescription(15);
        person.getVaccinations().add(vaccination);
        store.addPerson(context, person);

        PersonalDataDetailActivity detail = sheet(0);
        // With the purchase the card number, vaccinations and language flags are all visible.
        for (int id : new int[]{R.id.tiCardNumber, R.id.llVaccinations, R.id.llLanguages})
            assertTrue(detail.findViewById(id).isShown());
        assertEquals(context.getResources().getStringArray(R.array.personaldata_vaccination_values_types)[15],
                ((TextView) ((LinearLayout) detail.findViewById(R.id.llVaccinations)).getChildAt(0).findViewById(R.id.header)).getText().toString());
        // The guide has two steps shown one at a time: after the first dismiss the count stays 1,
        // after the second it drops to 0, and a new sheet shows none.
        assertEquals(1, tips(detail));
        dismissTip(detail);
        assertEquals(1, tips(detail));
        dismissTip(detail);
        assertEquals(0, tips(detail));
        assertEquals(0, tips(sheet(0)));
    }

    @Test
    public void theEditorStoresChoicesKeepsOneSelfPersonAndOpensTheChildEditors() throws Exception {
        Person other = named("Ben");
        other.setSelf(true);
        store.addPerson(context, other);
        store.addPerson(context, named("Anna"));
        // Edits the second person, id 1, while the first already holds the self flag.
        ActivityController<PersonalDataEditActivity> editor = Robolectric.buildActivity(PersonalDataEditActivity.class,
                new Intent(context, PersonalDataEditActivity.class).putExtra("personId", 1)).setup();
        PersonalDataEditActivity e = editor.get();
        // Without premium the card number and add-vaccination controls stay gone in the editor.
        assertEquals(View.GONE, e.findViewById(R.id.tiCardNumber).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.tvAddNewVaccination).getVisibility());

        tap(e.findViewById(R.id.etGender));
        // Picks list position 2 in the gender dialog; for that value the pregnancy row becomes
        // INVISIBLE, keeping its space, not GONE.
        choose(2);
        assertEquals(context.getResources().getStringArray(R.array.personaldata_values_gender)[2], text(e, R.id.etGender));
        assertEquals(View.INVISIBLE, e.findViewById(R.id.llPregnant).getVisibility());
        tap(e.findViewById(R.id.etBloodGroup));
        choose(4);
        tap(e.findViewById(R.id.etRhesusFactor));
        // Position 0 of the rhesus list stores no value, so the reloaded rhesus factor is null.
        choose(0);
        // Tapping the row, not only the box, toggles the self checkbox; tapping the organ donor
        // label toggles that flag the same way.
        e.findViewById(R.id.llSelf).performClick();
        e.findViewById(R.id.tvOrganDonor).performClick();
        assertTrue(((CheckBox) e.findViewById(R.id.cbSelf)).isChecked());

        e.findViewById(R.id.tvAddNewAllergy).performClick();
        e.findViewById(R.id.tvAddNewDoctor).performClick();
        // The allergy tap opens the allergy editor in editing mode with the next free allergy
        // index 0 and the owning person id.
        Intent child = next(e);
        assertEquals(PersonalDataAllergyActivity.class.getName(), child.getComponent().getClassName());
        assertEquals(0, child.getIntExtra("allergyId", -1));
        assertEquals(1, child.getIntExtra("personId", -1));
        assertTrue(child.getBooleanExtra("editing", false));
        // After the allergy editor intent no further activity was started.
        assertNull(next(e));
        // The city is set last; pausing the editor then saves every change made above.
        e.findViewById(R.id.etCity).requestFocus();
        ((TextView) e.findViewById(R.id.etCity)).setText("Berlin");
        editor.pause();

        TestSupport.forgetLoadedData();
        List<Person> stored = store.getPersons(context);
        // Setting the self flag on one person cleared it on the other, so at most one person is
        // self.
        assertFalse(stored.get(0).isSelf());
        assertTrue(stored.get(1).isSelf());
        assertEquals(Integer.valueOf(2), stored.get(1).getGender());
        assertEquals(Integer.valueOf(4), stored.get(1).getBloodGroup());
        assertNull(stored.get(1).getRhesusFactor());
        assertTrue(stored.get(1).getOrganDonor());
        // The add tap alone already stored one allergy entry on the person, before any child
        // editor saved.
        assertEquals(1, stored.get(1).getAllergies().size());
        assertEquals("Berlin", stored.get(1).getCity());
    }

    @Test
    public void aPickedAndCroppedImageBecomesThePersonsPhotoOnTheSheetAndTheList() throws Exception {
        store.addPerson(context, named("Anna"));
        // Storage permissions are granted up front so the photo flow goes straight to the pick
        // dialog without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalDataEditActivity e = Robolectric.buildActivity(PersonalDataEditActivity.class,
                new Intent(context, PersonalDataEditActivity.class).putExtra("personId", 0)).setup().get();

        e.findViewById(R.id.ivPersonImage).performClick();
        // The negative button of the image source dialog starts the gallery pick.
        press(DialogAction.NEGATIVE);
        ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        // The pick is started with this request code, which the result below must match.
        assertEquals(3111, pick.requestCode);
        // Registers the in-test gallery under the "gallery" authority so the picked content URI
        // resolves to a file in the cache directory.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri picked = Uri.parse("content://gallery/7");
        try (FileOutputStream image = new FileOutputStream(new File(context.getCacheDir(), "7"))) {
            // The picked image is 600 by 450 and blue, so it differs in size and colour from the
            // cropped one.
            image.write(png(600, 450, Color.BLUE));
        }
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = null;
        // The crop request does not appear at once after the pick result, so the loop polls for up
        // to 100 tries of 50 ms, about five seconds, draining the looper each time.
        for (int i = 0; i < 100 && crop == null; i++) {
            Thread.sleep(50);
            idle();
            crop = shadowOf(e).getNextStartedActivityForResult();
        }
        assertNotNull(crop);
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop library writes to the output URI given in the crop intent, so the test writes
        // its cropped result to that path itself.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream cropped = new FileOutputStream(new File(out.getPath()))) {
            // A 300 by 300 crop is stored as 400 by 400, which shows the save step resizes the
            // image.
            cropped.write(png(300, 300, Color.RED));
        }
        shadowOf(e).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));

        Person person = store.getPersons(context).get(0);
        assertNotNull(person.getImagePath());
        // Clearing the cache forces the next read to load the stored file instead of a cached
        // bitmap.
        ContactImageCache.clearCache();
        Bitmap stored = ContactImageCache.getPersonImage(context, person);
        assertEquals(400, stored.getWidth());
        assertEquals(400, stored.getHeight());
        assertEquals(400, photoWidth(sheet(0), R.id.ivPersonImage));
        PersonalDataActivity list = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        // The list card shows the same stored 400-pixel photo as the sheet.
        assertEquals(400, photoWidth(cardAt(list, 0), R.id.personImage));
    }

    @Test
    public void thePersonPickerListsPersonsAndReportsTheTappedPosition() {
        Person self = named("Anna");
        self.setSelf(true);
        // A birthdate of January 1 means the birthday has always passed by today, so the age is
        // exactly the current year minus 1990.
        self.setBirthdate(at(1990, 0, 1));
        store.addPerson(context, self);
        store.addPerson(context, named("Ben"));
        // A plain activity hosts the adapter so it is tested apart from the list screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<>();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        rv.setAdapter(new PersonAdapter(host, new PersonAdapter.OnPersonClickListener() {
            @Override
            public void onPersonClicked(int personId) {
                clicked.add(personId);
            }
        }));
        host.setContentView(rv);
        // Without a measured layout the recycler view creates no child views to read or click.
        layout(rv);
        // For the self person the age line starts with the self label, then a comma and the age.
        assertEquals(context.getString(R.string.personaldata_field_self) + ", " + context.getString(R.string.card_text_age) + ": "
                        + (Calendar.getInstance().get(Calendar.YEAR) - 1990),
                ((TextView) rv.getChildAt(0).findViewById(R.id.personAge)).getText().toString());
        rv.getChildAt(1).performClick();
        // The listener receives the tapped position, 1 for the second row.
        assertEquals(1, (int) clicked.get(0));
    }

    /** The gallery app's side of a pick: serves the picked image's bytes by its content URI. */
    public static class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The query answers with one row holding the file path, display name and MIME type,
            // whatever columns were asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE});
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath(), "7.png", "image/png"});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null and delete and update report no rows
            // changed.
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

    /**
     * Opens the sheet for a person id and then advances the main looper clock one second so
     * delayed work, such as tips, has run.
     */
    private PersonalDataDetailActivity sheet(int personId) {
        PersonalDataDetailActivity detail = Robolectric.buildActivity(PersonalDataDetailActivity.class,
                new Intent(context, PersonalDataDetailActivity.class).putExtra("personId", personId)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return detail;
    }

    /**
     * Counts showcase tips attached to the window's decor view after letting delayed posts run for
     * one second.
     */
    private static int tips(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView)
                n++;
        return n;
    }

    /**
     * Clicks the dismiss control of the first tip found, reached as child 1 of the tip's first
     * child; this depends on the showcase library's view layout.
     */
    private static void dismissTip(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView) {
                ViewGroup tip = (ViewGroup) decor.getChildAt(i);
                ((ViewGroup) tip.getChildAt(0)).getChildAt(1).performClick();
                return;
            }
    }

    private static Person named(String name) {
        Person person = new Person();
        person.setName(name);
        return person;
    }

    /**
     * clear() resets every field, including time of day, so only the given date is set; the month
     * is zero-based.
     */
    private static Calendar at(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * Produces PNG bytes for a solid image of the given size; PNG is lossless, so the quality
     * value has no effect.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Lays the list out first because findViewByPosition returns null for rows that were never
     * laid out.
     */
    private static View cardAt(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rvPersonList);
        layout(rv);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Measures and lays out at a fixed 1080 by 1920 with EXACTLY specs so recycler views bind
     * their visible rows.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Accepts either an activity or a view and reads the width of the bitmap currently shown in
     * the image view.
     */
    private static int photoWidth(Object screen, int id) {
        ImageView image = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String hint(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getHint().toString();
    }

    /**
     * The latest dialog is cast to a MaterialDialog, so it fails if a different dialog type was
     * shown last.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Drains the looper after the click so the button's effects, such as a store change or a
     * follow-up dialog, are done before the next assertion.
     */
    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    private static void choose(int position) {
        // The dialog list uses the support-library RecyclerView type, not the androidx one; it is
        // laid out before a row is picked by position.
        android.support.v7.widget.RecyclerView items = dialog().getRecyclerView();
        layout(items);
        items.getLayoutManager().findViewByPosition(position).performClick();
        idle();
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent, so each call returns a different intent and null once none are
     * left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a raw down and up pair at (5,5), 10 ms apart, so handlers that react to touch events
     * fire, then drains the looper.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }
}
