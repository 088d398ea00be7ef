/*
 * Shows one stored person's emergency profile. The person is looked up in DataStore by the
 * "personId" index from the launching intent, and the screen can also be shown over the lock
 * screen. Each onResume rebuilds every field and list section from that person through refreshAll.
 * setLanguage then re-translates headers, hints and row footers into the language picked from the
 * device country or from a tapped flag. Each list row made by addRow opens a detail activity with
 * the person index and that entry's list position. The contacts section may wait for the
 * READ_CONTACTS request, and the premium check hides the insurance document, vaccination and flag
 * sections.
 */
package com.selravo.notfall.personaldata;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.billing.PremiumListener;
import com.selravo.notfall.billing.PremiumManager;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.Allergy;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Diagnosis;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.EmergencyContact;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.model.Vaccination;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.translation.SubjectTranslations.Language;
import com.selravo.notfall.translation.SubjectTranslations.TextKey;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements PremiumListener so that the PremiumManager.checkPremium call made in each onResume
 * reports back through onPremiumStatus.
 */
public class PersonalDataDetailActivity extends AppCompatActivity implements PremiumListener {

    // Variables
    static final String TAG = PersonalDataDetailActivity.class.getSimpleName();
    /**
     * The DataStore entry at the intent's "personId" position. Every fill method and setLanguage
     * read from it, and a denied contacts permission removes contacts from it in
     * onRequestPermissionsResult.
     */
    Person person;
    /**
     * True when launched with the "fromlockscreen" extra. It hides the edit button, skips the
     * showcase guides, tears down the billing client in onDestroy and is forwarded only to the
     * vaccination detail screen.
     */
    boolean fromLockscreen;
    /**
     * The last language applied by setLanguage. It stays null until initViews picks one, and it is
     * passed as "lang" to every detail activity opened from a row.
     */
    Language language;

    // Views
    EditText nameInput,
            familyNameInput,
            streetInput,
            zipInput,
            cityInput,
            genderInput,
            birthdateInput,
            heightInput,
            weightInput,
            healthInsuranceInput,
            bloodGroupInput,
            rhesusFactorInput;

    /**
     * These checkboxes are only ever set to checked, because fillPersonFields shows their rows
     * only when the stored flag is true.
     */
    CheckBox pregnantCheck,
            organDonorCheck,
            selfCheck;

    /**
     * The five flags double as the language picker: resetFlags dims each to its _dis image and the
     * tapped or country-matched flag gets its full-colour image.
     */
    ImageView personImage,
            flagGer,
            flagGb,
            flagFr,
            flagEs,
            flagIt;

    /**
     * The international health insurance document fields, which fillIdFields shows or hides
     * together through their TextInputLayouts.
     */
    EditText personalNumberInput,
            carrierNumberInput,
            cardNumberInput,
            expireDateInput;

    /**
     * One container per list section. Each child is a row from addRow, and setLanguage walks the
     * children by index after refreshAll has built them.
     */
    LinearLayout medicationContainer,
            diseasesContainer,
            allergiesContainer,
            doctorsContainer,
            contactsContainer,
            vaccinationsContainer;

    /**
     * Hidden on the lock-screen path, so the stored data cannot be edited from there.
     */
    FloatingActionButton editFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These four window flags let the screen appear above the keyguard, dismiss it, switch the
        // display on and keep it on while the profile is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_personal_data_detail);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // -1 is the missing-key default, and any other value is used as a position in DataStore's
        // person list, so 0 is the first stored person. getExtras() is dereferenced directly, so
        // the intent must carry extras.
        Integer personIndex = getIntent().getExtras().getInt("personId", -1);
        if (personIndex == -1) {
            AppLog.debug(TAG, "No personId was set in intents' extras! leaving activity");
            // Returning here keeps initViews from running while person is still null.
            finish();
            return;
        }
        AppLog.info(TAG, "Person details for person with ID: " + personIndex);
        person = DataStore.getInstance().getPersons(this).get(personIndex);
        // Missing means a normal in-app launch, so the edit controls stay available.
        fromLockscreen = getIntent().getExtras().getBoolean("fromlockscreen", false);

        // Only looks up views, wires listeners and picks the initial language; the person's data
        // is filled later in onResume.
        initViews();
    }

    // Region initializing
    private void initViews() {
        flagGer = findViewById(R.id.ivFlagGer);
        flagGb = findViewById(R.id.ivFlagGb);
        flagFr = findViewById(R.id.ivFlagFr);
        flagEs = findViewById(R.id.ivFlagEs);
        flagIt = findViewById(R.id.ivFlagIt);
        flagGer.setOnClickListener(flagClickListener);
        flagGb.setOnClickListener(flagClickListener);
        flagFr.setOnClickListener(flagClickListener);
        flagEs.setOnClickListener(flagClickListener);
        flagIt.setOnClickListener(flagClickListener);

        nameInput = findViewById(R.id.etName);
        familyNameInput = findViewById(R.id.etFamilyName);
        streetInput = findViewById(R.id.etStreet);
        zipInput = findViewById(R.id.etZip);
        cityInput = findViewById(R.id.etCity);
        genderInput = findViewById(R.id.etGender);
        birthdateInput = findViewById(R.id.etBirthdate);
        heightInput = findViewById(R.id.etHeight);
        weightInput = findViewById(R.id.etWeight);
        healthInsuranceInput = findViewById(R.id.etHealthInsuranceNumber);
        bloodGroupInput = findViewById(R.id.etBloodGroup);
        rhesusFactorInput = findViewById(R.id.etRhesusFactor);
        pregnantCheck = findViewById(R.id.cbPregnant);
        organDonorCheck = findViewById(R.id.cbOrganDonor);
        selfCheck = findViewById(R.id.cbSelf);
        personImage = findViewById(R.id.ivPersonImage);
        personalNumberInput = findViewById(R.id.etPersonalNumber);
        carrierNumberInput = findViewById(R.id.etCarrierNumber);
        cardNumberInput = findViewById(R.id.etCardNumber);
        expireDateInput = findViewById(R.id.etExpireDate);
        medicationContainer = findViewById(R.id.llMedication);
        diseasesContainer = findViewById(R.id.llDiseases);
        allergiesContainer = findViewById(R.id.llAllergies);
        doctorsContainer = findViewById(R.id.llDoctors);
        contactsContainer = findViewById(R.id.llContacts);
        vaccinationsContainer = findViewById(R.id.llVaccinations);
        editFab = findViewById(R.id.fabEditPerson);

        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
                   public void onClick(View v) {
                       // Forwards the same personId extra; when the edit screen closes, onResume
                       // rebuilds this screen from the stored data.
                       Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataEditActivity.class);
                       detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));

                       startActivity(detailIntent);
                   }
                                    }
        );


        // The country code is lowercased before matching, so "GB" gives English. A null country or
        // any code outside the five, for example "us", falls through to German. Only the matched
        // flag gets its full-colour image here.
        String country = EmergencyDialer.getUserCountry(this);
        if(country != null && ("gb".equals(country.toLowerCase()))){
            flagGb.setImageResource(R.drawable.flag_gb);
            setLanguage(Language.ENGLISH);
        }else if (country != null && "de".equals(country.toLowerCase())) {
            flagGer.setImageResource(R.drawable.flag_de);
            setLanguage(Language.GERMAN);
        }else if (country != null && "fr".equals(country.toLowerCase())) {
            flagFr.setImageResource(R.drawable.flag_fr);
            setLanguage(Language.FRENCH);
        }else if (country != null && "es".equals(country.toLowerCase())) {
            flagEs.setImageResource(R.drawable.flag_es);
            setLanguage(Language.SPAIN);
        }else if (country != null && "it".equals(country.toLowerCase())) {
            flagIt.setImageResource(R.drawable.flag_it);
            setLanguage(Language.ITALY);
        }else {
            flagGer.setImageResource(R.drawable.flag_de);
            setLanguage(Language.GERMAN);
        }

        // The lock-screen path shows the data without an edit entry point.
        if (fromLockscreen) {
            editFab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshAll rebuilds the rows with footers from Android string resources, and setLanguage
        // runs afterwards to overwrite them in the selected language. Swapping the two calls would
        // leave the resource-language footers in place.
        refreshAll();
        if(language != null) {
            setLanguage(language);
        }
        // The result arrives through onPremiumStatus, which may hide sections that refreshAll has
        // just filled.
        PremiumManager.getInstance().checkPremium(this, this);
    }

    @Override
    public void onPremiumStatus(PremiumManager.PremiumState status) {
        // Only NO_PREMIUM hides content; every other state is handled as premium.
        if (status == PremiumManager.PremiumState.NO_PREMIUM) {
            // Hides the insurance document fields, the vaccinations and the language flags row
            // before the guide is shown.
            hideForNoPremium();
            if(!fromLockscreen) {
                MaterialShowcaseView.Builder showcase = new MaterialShowcaseView.Builder(this);
                showcase.setTarget(editFab);
                showcase.setDismissText("Ok");
                showcase.setMaskColour(ContextCompat.getColor(this, R.color.ColorAccentTrans80));
                showcase.setContentText("Klicken Sie auf den \"Bearbeiten\"-Knopf, um die Daten zu ändern");
                showcase.setDelay(150);
                showcase.setDismissOnTouch(true);
                // The "personal_data_edit_button" key makes the library show this hint just once.
                showcase.singleUse("personal_data_edit_button");
                showcase.show();
            }
        } else {
            if (!fromLockscreen) {
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(50L);
                // The sequence uses the same "personal_data_edit_button" key string as the
                // single-use hint above. It first points at the GB flag and then at the edit
                // button.
                MaterialShowcaseSequence guide = new MaterialShowcaseSequence(this, "personal_data_edit_button");
                config.setMaskColor(ContextCompat.getColor(this, R.color.ColorAccentTrans80));
                guide.setConfig(config);
                guide.addSequenceItem(flagGb, "Klicken Sie auf eine der Länderflaggen, um die Felder entsprechend übersetzen zu lassen.", "OK");
                guide.addSequenceItem(editFab, "Klicken Sie auf den \"Bearbeiten\"-Knopf, um die Daten zu ändern", "OK");
                guide.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The billing client is torn down only when this activity was opened from the lock screen.
        if (fromLockscreen) {
            PremiumManager.getInstance().destroyBillingClient();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide-in transition set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    // EndRegion

    // Region filling all the different things
    private void setLanguage(Language language) {
        AppLog.info(TAG, "Changing language to " + language.name());
        // Stored so that onResume can re-apply the language after rebuilding the rows, and so that
        // detail screens receive it as "lang".
        this.language = language;
        ((TextView)findViewById(R.id.tvHeaderPersonalData)).setText(SubjectTranslations.getText(language, TextKey.PERSONAL_DATA));
        ((TextInputLayout)findViewById(R.id.tiName)).setHint(SubjectTranslations.getText(language, TextKey.NAME));
        ((TextInputLayout)findViewById(R.id.tiFamilyName)).setHint(SubjectTranslations.getText(language, TextKey.FAMILY_NAME));
        ((TextView)findViewById(R.id.tvSelf)).setText(SubjectTranslations.getText(language, TextKey.ME));
        ((TextInputLayout)findViewById(R.id.tiStreet)).setHint(SubjectTranslations.getText(language, TextKey.STREET));
        ((TextInputLayout)findViewById(R.id.tiZip)).setHint(SubjectTranslations.getText(language, TextKey.ZIP));
        ((TextInputLayout)findViewById(R.id.tiCity)).setHint(SubjectTranslations.getText(language, TextKey.CITY));
        ((TextInputLayout)findViewById(R.id.tiGender)).setHint(SubjectTranslations.getText(language, TextKey.GENDER));
        // Gender code 1 is translated as female and 2 as male. Other non-null codes keep the text
        // that fillPersonFields took from the resource array.
        if(person.getGender() != null  && person.getGender() == 1) {
            genderInput.setText(SubjectTranslations.getText(language, TextKey.FEMALE));
        } else if(person.getGender() != null  && person.getGender() == 2) {
            genderInput.setText(SubjectTranslations.getText(language, TextKey.MALE));
        }
        ((TextInputLayout)findViewById(R.id.tiBirthdate)).setHint(SubjectTranslations.getText(language, TextKey.BIRTHDAY));
        ((TextInputLayout)findViewById(R.id.tiWeight)).setHint(SubjectTranslations.getText(language, TextKey.WEIGHT));
        ((TextInputLayout)findViewById(R.id.tiHeight)).setHint(SubjectTranslations.getText(language, TextKey.HEIGHT));
        ((TextView)findViewById(R.id.tvOrganDonor)).setText(SubjectTranslations.getText(language, TextKey.ORGAN_DONOR));
        ((TextView)findViewById(R.id.tvPregnant)).setText(SubjectTranslations.getText(language, TextKey.PREGNANT));
        ((TextInputLayout)findViewById(R.id.tiHealthInsuranceNumber)).setHint(SubjectTranslations.getText(language, TextKey.INSURANCE_NUMBER));
        ((TextInputLayout)findViewById(R.id.tiBloodGroup)).setHint(SubjectTranslations.getText(language, TextKey.BLOOD_GROUP));
        ((TextInputLayout)findViewById(R.id.tiRhesusFactor)).setHint(SubjectTranslations.getText(language, TextKey.RHESUS_FACTOR));
        ((TextView)findViewById(R.id.tvHeaderHealthInsuranceDocument)).setText(SubjectTranslations.getText(language, TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT));
        ((TextInputLayout)findViewById(R.id.tiPersonalNumber)).setHint(SubjectTranslations.getText(language, TextKey.PERSONAL_NUMBER));
        ((TextInputLayout)findViewById(R.id.tiCarrierNumber)).setHint(SubjectTranslations.getText(language, TextKey.CARRIER_NUMBER));
        ((TextInputLayout)findViewById(R.id.tiCardNumber)).setHint(SubjectTranslations.getText(language, TextKey.CARD_NUMER));
        ((TextInputLayout)findViewById(R.id.tiExpireDate)).setHint(SubjectTranslations.getText(language, TextKey.EXPIRES));
        ((TextView)findViewById(R.id.tvHeaderMedication)).setText(SubjectTranslations.getText(language, TextKey.MEDICATION));
        if(person.getMedications().size() != 0) {
            // Indices 0 to 6 run Monday to Sunday, as DayDosage.day does; index 7 is the "daily"
            // label. Every translated day name needs at least two characters for substring(0, 2).
            String[] days = {SubjectTranslations.getText(language, TextKey.MONDAY),
                    SubjectTranslations.getText(language, TextKey.TUESDAY),
                    SubjectTranslations.getText(language, TextKey.WEDNESDAY),
                    SubjectTranslations.getText(language, TextKey.THURSDAY),
                    SubjectTranslations.getText(language, TextKey.FRIDAY),
                    SubjectTranslations.getText(language, TextKey.SATUREDAY),
                    SubjectTranslations.getText(language, TextKey.SUNDAY),
                    SubjectTranslations.getText(language, TextKey.DAILY)};
            // Child i is taken to belong to list entry i, because fillMedication adds exactly one
            // row per medication in list order. The other footer loops below rely on the same
            // pairing, except the contacts loop, whose rows carry their contact. When called from
            // initViews, before refreshAll, the containers are still empty and only the section
            // headers change.
            for (int i = 0; i < medicationContainer.getChildCount(); i++) {
                RelativeLayout ll = (RelativeLayout) medicationContainer.getChildAt(i);
                TextView footer = ll.findViewById(R.id.footer);
                footer.setText("");
                // The daily flag wins over the per-day list, so a daily schedule shows only the
                // "daily" label whatever its day entries hold.
                if (person.getMedications().get(i).getDailyFlag()) {
                    footer.setText(days[7]);
                } else {
                    for (int q = 0; q < person.getMedications().get(i).getDayList().size(); q++) {
                        MedicationSchedule.DayDosage day = person.getMedications().get(i).getDayList().get(q);
                        if (day.dosage != null || day.dosageNoon != null || day.dosageEvening != null || day.dosageNight != null) {
                            // Each day with any dosage adds the two-letter prefix of its own day,
                            // joined by ", ". For example, dosages on day 0 and day 2 in English
                            // give "Mo, We". The footer was cleared above, so the first hit has no
                            // leading separator.
                            footer.setText(footer.getText().toString().isEmpty() ? days[day.day].substring(0, 2) : footer.getText().toString() + ", " + days[day.day].substring(0, 2));
                        }
                    }
                }
            }
        }
        ((TextView)findViewById(R.id.tvHeaderDiseases)).setText(SubjectTranslations.getText(language, TextKey.DISEASES));
        // Footers become "<since> <date>" in the selected language, and entries without a since
        // date get an empty footer.
        if (person.getDiseases().size() != 0) {
            for (int i = 0; i < diseasesContainer.getChildCount(); i++) {
                RelativeLayout ll = (RelativeLayout) diseasesContainer.getChildAt(i);
                TextView footer = ll.findViewById(R.id.footer);
                if (person.getDiseases().get(i).getSince() != null) {
                    footer.setText(SubjectTranslations.getText(language, TextKey.SINCE) + " " + person.getDiseases().get(i).getSinceText());
                } else {
                    footer.setText("");
                }
            }
        }
        ((TextView)findViewById(R.id.tvHeaderAllergies)).setText(SubjectTranslations.getText(language, TextKey.ALLERGIES));
        if(person.getAllergies().size() != 0) {
            String[] intensities = {SubjectTranslations.getText(language, TextKey.LOCALIZED_SKIN_REACTION),
                    SubjectTranslations.getText(language, TextKey.SLIGHT_GENERAL_REACTION),
                    SubjectTranslations.getText(language, TextKey.PRONOUNCED_GENERAL_REACTION),
                    SubjectTranslations.getText(language, TextKey.GENERAL_THREATENING_REACTION),
                    SubjectTranslations.getText(language, TextKey.VITAL_ORGAN_FAILURE)};
            for (int b = 0; b < allergiesContainer.getChildCount(); b++) {
                RelativeLayout ll = (RelativeLayout) allergiesContainer.getChildAt(b);
                TextView footer = ll.findViewById(R.id.footer);
                footer.setText("");
                // Intensity is 1-based here: intensity 3 picks intensities[2], the pronounced
                // general reaction. Null or 0 leaves the footer empty.
                if (person.getAllergies().get(b).getIntensity() != null && person.getAllergies().get(b).getIntensity() > 0) {
                    footer.setText(intensities[person.getAllergies().get(b).getIntensity() - 1]);
                }
            }
        }
        ((TextView)findViewById(R.id.tvHeaderDoctors)).setText(SubjectTranslations.getText(language, TextKey.DOCTORS));
        if(person.getDoctors().size() != 0) {
            for (int i = 0; i < doctorsContainer.getChildCount(); i++) {
                RelativeLayout ll = (RelativeLayout) doctorsContainer.getChildAt(i);
                TextView footer = ll.findViewById(R.id.footer);
                footer.setText("");
                // Subject codes above 0 are translated by getSubjectText, and null or 0 clears the
                // footer.
                if (person.getDoctors().get(i).getSubject() != null && person.getDoctors().get(i).getSubject() > 0) {
                    footer.setText(SubjectTranslations.getSubjectText(language, person.getDoctors().get(i).getSubject()));
                }
            }
        }
        ((TextView)findViewById(R.id.tvHeaderContacts)).setText(SubjectTranslations.getText(language, TextKey.CONTACTS));
        if(person.getContacts().size() != 0) {
            for (int i = 0; i < contactsContainer.getChildCount(); i++) {
                RelativeLayout ll = (RelativeLayout) contactsContainer.getChildAt(i);
                TextView footer = ll.findViewById(R.id.footer);
                // fillContacts may skip contacts, so each row carries the contact it shows
                EmergencyContact contact = (EmergencyContact) ll.getTag();
                // Relationship codes 1, 2 and 3 map to family, friend and attending physician. Any
                // other code leaves the footer text that fillContacts wrote.
                if (contact.getRelationship() != null) {
                    switch (contact.getRelationship()) {
                        case 1:
                            footer.setText(SubjectTranslations.getText(language, TextKey.FAMILY));
                            break;
                        case 2:
                            footer.setText(SubjectTranslations.getText(language, TextKey.FRIEND));
                            break;
                        case 3:
                            footer.setText(SubjectTranslations.getText(language, TextKey.ATTENDING_PHYSICAN));
                            break;
                    }
                } else {
                    footer.setText("");
                }
                // The in-case-of-emergency label is appended with " - ", so a default contact with
                // relationship 2 reads as the translated "Friend - ICE". With an empty footer it
                // stands alone.
                if (contact.isDefaultContact()) {
                    footer.setText(footer.getText().toString().isEmpty() ? SubjectTranslations.getText(language, TextKey.ICE) : footer.getText() + " - " + SubjectTranslations.getText(language, TextKey.ICE));
                }
            }
        }
        ((TextView)findViewById(R.id.tvHeaderVaccinations)).setText(SubjectTranslations.getText(language, TextKey.VACCINATIONS));
        if(person.getVaccinations().size() != 0) {
            String[] vacTypes = {SubjectTranslations.getText(language, TextKey.CHOLERA),
                    SubjectTranslations.getText(language, TextKey.DIPHTHERIA),
                    SubjectTranslations.getText(language, TextKey.TBE),
                    SubjectTranslations.getText(language, TextKey.CERVICAL_CANCER_HPV),
                    SubjectTranslations.getText(language, TextKey.YELLOW_FEVER),
                    SubjectTranslations.getText(language, TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B),
                    SubjectTranslations.getText(language, TextKey.HEPATITIS_A),
                    SubjectTranslations.getText(language, TextKey.HEPATITIS_B),
                    SubjectTranslations.getText(language, TextKey.INFLUENZA),
                    SubjectTranslations.getText(language, TextKey.POLIO),
                    SubjectTranslations.getText(language, TextKey.MEASLES_MUMPS_RUBELLA),
                    SubjectTranslations.getText(language, TextKey.MENINGOCOCCAL),
                    SubjectTranslations.getText(language, TextKey.WHOOPING_COUGH),
                    SubjectTranslations.getText(language, TextKey.PNEUMOCOCCAL),
                    SubjectTranslations.getText(language, TextKey.ROTAVIRUS),
                    SubjectTranslations.getText(language, TextKey.TETANUS),
                    SubjectTranslations.getText(language, TextKey.RABIES),
                    SubjectTranslations.getText(language, TextKey.TUBERCULOSIS),
                    SubjectTranslations.getText(language, TextKey.TYPHOID),
                    SubjectTranslations.getText(language, TextKey.CHICKENPOX),
                    SubjectTranslations.getText(language, TextKey.SHINGLES),
                    SubjectTranslations.getText(language, TextKey.COVID)};
            for (int i = 0; i < vaccinationsContainer.getChildCount(); i++) {
                RelativeLayout ll = (RelativeLayout) vaccinationsContainer.getChildAt(i);
                TextView header = ll.findViewById(R.id.header);
                TextView footer = ll.findViewById(R.id.footer);
                // The description is an index into vacTypes, so 0 is cholera and 21 is COVID. A
                // null description keeps the header that fillVaccinations set.
                if (person.getVaccinations().get(i).getDescription() != null) {
                    header.setText(vacTypes[person.getVaccinations().get(i).getDescription()]);
                }
                String text;
                // getLastDateText must return non-null here. An empty date text switches the
                // footer to the "no vaccination set" label.
                if (!person.getVaccinations().get(i).getLastDateText().isEmpty()) {
                    text = SubjectTranslations.getText(language, TextKey.LAST_VACCINATION) + ": " + person.getVaccinations().get(i).getLastDateText();
                } else {
                    text = SubjectTranslations.getText(language, TextKey.NO_VACCINATION_SET);
                }
                footer.setText(text);
            }
        }
    }

    /**
     * requestContactsPermission either fills the contacts at once or leaves it to
     * onRequestPermissionsResult, so the contacts rows may appear after the other sections.
     */
    private void refreshAll() {
        fillPersonFields();
        fillIdFields();
        fillMedication();
        fillDiseases();
        fillAllergies();
        fillDoctors();
        requestContactsPermission();
        fillVaccinations();
    }

    private void fillPersonFields(){
        // fill all fields
        nameInput.setText(person.getName());
        familyNameInput.setText(person.getFamilyName());
        streetInput.setText(person.getStreet());
        zipInput.setText(person.getZip());
        cityInput.setText(person.getCity());
        if (person.getGender() != null) {
            // Gender is used directly as an index into the gender resource array; setLanguage
            // later replaces the text for codes 1 and 2.
            genderInput.setText(getResources().getStringArray(R.array.personaldata_values_gender)[person.getGender()]);
        }
        birthdateInput.setText(person.getBirthdateText());
        heightInput.setText(person.getPersonHeightText());
        weightInput.setText(person.getPersonWeightText());
        healthInsuranceInput.setText(person.getHealthInsuranceNumber());
        // Blood group and rhesus factor are indexes into their resource arrays, and null gives an
        // empty field.
        bloodGroupInput.setText(person.getBloodGroup() != null ?
                getResources().getStringArray(R.array.personaldata_values_blood_group)[person.getBloodGroup()] : "");
        rhesusFactorInput.setText(person.getRhesusFactor() != null ?
                getResources().getStringArray(R.array.personaldata_values_rhesus_factor)[person.getRhesusFactor()] : "");

        // handle self info
        if (person.isSelf() != null && person.isSelf()) {
            selfCheck.setChecked(person.isSelf());
            selfCheck.setVisibility(View.VISIBLE);
            findViewById(R.id.llSelf).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llSelf).setVisibility(View.GONE);
        }
        // handle pregnant info
        if (person.getPregnant() != null && person.getPregnant()) {
            pregnantCheck.setChecked(person.getPregnant());
            findViewById(R.id.llPregnant).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llPregnant).setVisibility(View.GONE);
        }
        // handle organ donor info
        if (person.getOrganDonor() != null && person.getOrganDonor()) {
            organDonorCheck.setChecked(person.getOrganDonor());
            findViewById(R.id.llOrganDonor).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llOrganDonor).setVisibility(View.GONE);
        }
        // if available, set the person image
        if (person.getImagePath() != null) {
            Bitmap bitmap = ContactImageCache.getPersonImage(this, person);
            if (bitmap != null) {
                personImage.setImageBitmap(bitmap);
                personImage.clearColorFilter();
            }
        } else {
            // if not, simply set a placeholder image
            personImage.setImageResource(R.drawable.ic_person);
            personImage.setColorFilter(ContextCompat.getColor(this, R.color.ColorPrimary));
        }
    }

  private void fillIdFields(){
        // fill fields
        personalNumberInput.setText(person.getPersonalNumber());
        carrierNumberInput.setText(person.getCarrierNumber());
        cardNumberInput.setText(person.getCardNumber());
        expireDateInput.setText(person.getExpireDateText());

        // hide views if no data is available
        if (person.getPersonalNumber() == null &&
                person.getCarrierNumber() == null &&
                person.getCardNumber() == null &&
                person.getExpireDateText() == null) {
            findViewById(R.id.tiPersonalNumber).setVisibility(View.GONE);
            findViewById(R.id.tiCarrierNumber).setVisibility(View.GONE);
            findViewById(R.id.tiCardNumber).setVisibility(View.GONE);
            findViewById(R.id.tiExpireDate).setVisibility(View.GONE);
            findViewById(R.id.tvHeaderHealthInsuranceDocument).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tiPersonalNumber).setVisibility(View.VISIBLE);
            findViewById(R.id.tiCarrierNumber).setVisibility(View.VISIBLE);
            findViewById(R.id.tiCardNumber).setVisibility(View.VISIBLE);
            findViewById(R.id.tiExpireDate).setVisibility(View.VISIBLE);
            findViewById(R.id.tvHeaderHealthInsuranceDocument).setVisibility(View.VISIBLE);
        }
    }

    private void fillMedication() {
        // Clearing first keeps repeated onResume calls from stacking duplicate rows; the other
        // fill methods do the same.
        medicationContainer.removeAllViews();
        // hide view if no data
        if (person.getMedications().isEmpty()) {
            findViewById(R.id.tvHeaderMedication).setVisibility(View.GONE);
            medicationContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvHeaderMedication).setVisibility(View.VISIBLE);
        medicationContainer.setVisibility(View.VISIBLE);

        // fill medication data
        int medId = 0;
        for (final MedicationSchedule medSched : person.getMedications()) {
            // Captures this entry's list position for the click handler, since medId keeps
            // increasing after the row is built.
            final int intentMedId = medId;
            // The formatDays footer is temporary: setLanguage rewrites it into two-letter day
            // prefixes or the daily label.
            final View view = addRow(medicationContainer, medSched.getDescription(), medSched.formatDays(this));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataMedicationActivity.class);
                    detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    detailIntent.putExtra("medicationId", intentMedId);
                    detailIntent.putExtra("lang", language);
                    startActivity(detailIntent);
                }
            });
            medId++;
        }
    }

    private void fillDiseases() {
        diseasesContainer.removeAllViews();
        // hide if no data
        if (person.getDiseases().isEmpty()) {
            findViewById(R.id.tvHeaderDiseases).setVisibility(View.GONE);
            diseasesContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvHeaderDiseases).setVisibility(View.VISIBLE);
        diseasesContainer.setVisibility(View.VISIBLE);
        // fill disease data
        int disId = 0;
        for (final Diagnosis disease : person.getDiseases()) {
            // A null since text gives an empty footer. Otherwise it reads "<since resource
            // string>: <date>".
            String diseaseDate = disease.getSinceText() != null ? getResources().getString(R.string.personaldata_text_since) + ": " + disease.getSinceText() : "";
            final int intentDiseaseId = disId;
            final View view = addRow(diseasesContainer, disease.getDescription(), diseaseDate);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataDiseaseActivity.class);
                    detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    detailIntent.putExtra("diseaseId", intentDiseaseId);
                    detailIntent.putExtra("lang", language);
                    startActivity(detailIntent);
                }
            });
            disId++;
        }
    }

    private void fillAllergies() {
        allergiesContainer.removeAllViews();
        // hide if no data
        if (person.getAllergies().isEmpty()) {
            findViewById(R.id.tvHeaderAllergies).setVisibility(View.GONE);
            allergiesContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvHeaderAllergies).setVisibility(View.VISIBLE);
        allergiesContainer.setVisibility(View.VISIBLE);

        int allergyId = 0;
        for (final Allergy allergy : person.getAllergies()) {
            // Here the intensity is used directly as an index into the resource array, and null
            // gives an empty footer.
            String intensity = allergy.getIntensity() != null ? getResources().getStringArray(R.array.personaldata_allergy_values_intensity)[allergy.getIntensity()] : "";
            final int intentAllergyId = allergyId;
            final View view = addRow(allergiesContainer, allergy.getDescription(), intensity);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataAllergyActivity.class);
                    detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    detailIntent.putExtra("allergyId", intentAllergyId);
                    detailIntent.putExtra("lang", language);
                    startActivity(detailIntent);
                }
            });
            allergyId++;
        }
    }

    private void fillDoctors() {
        doctorsContainer.removeAllViews();
        // Uses the current language when set. Otherwise it uses German if the app's "language"
        // string resource is "de", and English in every other case.
        Language lang = language != null ? language : Language.ENGLISH;
        if(language == null && "de".equals(getResources().getString(R.string.language)))
            lang = Language.GERMAN;

        // hide if no data
        if (person.getDoctors().isEmpty()) {
            findViewById(R.id.tvHeaderDoctors).setVisibility(View.GONE);
            doctorsContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvHeaderDoctors).setVisibility(View.VISIBLE);
        doctorsContainer.setVisibility(View.VISIBLE);

        // handle doctor data
        int docId = 0;
        for (final Doctor doctor : person.getDoctors()) {
            String subject = doctor.getSubject() != null ?
                    SubjectTranslations.getSubjectText(lang, doctor.getSubject()) : "";
            final int intentDoctorId = docId;
            final View view = addRow(doctorsContainer, doctor.getDescription(), subject);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataDoctorActivity.class);
                    detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    detailIntent.putExtra("doctorId", intentDoctorId);
                    detailIntent.putExtra("lang", language);
                    startActivity(detailIntent);
                }
            });
            docId++;
        }
    }

    private void fillContacts() {
        contactsContainer.removeAllViews();
        // hide if no data
        if (person.getContacts().isEmpty()) {
            findViewById(R.id.tvHeaderContacts).setVisibility(View.GONE);
            contactsContainer.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvHeaderContacts).setVisibility(View.VISIBLE);
            contactsContainer.setVisibility(View.VISIBLE);

            // handle contacts data
            int contId = 0;
            for (final EmergencyContact contact : person.getContacts()) {
                // without the contacts permission, skip contacts that have a rawId
                if (!(contact.getRawId() != null && !contact.getRawId().isEmpty())
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    String relationText = "";
                    if (contact.getRelationship() != null) {
                        relationText = getResources().getStringArray(R.array.personaldata_contact_values_relationships)[contact.getRelationship()];
                        // check if we have to add the "Default contact" hint
                        if (contact.isDefaultContact()) {
                            relationText += contact.isDefaultContact() ? " - " + getResources().getString(R.string.personaldata_contact_text_default_contact) : "";
                        }
                    } else {
                        // check if we have to add the "Default contact" hint
                        relationText += contact.isDefaultContact() ? getResources().getString(R.string.personaldata_contact_text_default_contact) : "";
                    }
                    // contId counts every contact, shown or skipped, so contactId is the
                    // contact's position in the person's list, as PersonalDataContactActivity
                    // reads it.
                    int tempContactId = contId;
                    final View view = addRow(contactsContainer, contact.loadName(this), relationText);
                    // setLanguage reads the contact back from this tag, because skipped contacts
                    // break the pairing between child index and list position.
                    view.setTag(contact);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataContactActivity.class);
                            detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                            detailIntent.putExtra("contactId", tempContactId);
                            detailIntent.putExtra("lang", language);
                            startActivity(detailIntent);
                        }
                    });
                }
                contId++;
            }
        }
        // hide contacts if no data is available
        if (contactsContainer.getChildCount() == 0) {
            findViewById(R.id.tvHeaderContacts).setVisibility(View.GONE);
            contactsContainer.setVisibility(View.GONE);
        }
    }

    private void fillVaccinations() {
        vaccinationsContainer.removeAllViews();
        // hide if no data
        if (person.getVaccinations().isEmpty()) {
            findViewById(R.id.tvHeaderVaccinations).setVisibility(View.GONE);
            vaccinationsContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvHeaderVaccinations).setVisibility(View.VISIBLE);
        vaccinationsContainer.setVisibility(View.VISIBLE);

        int vacId = 0;
        for (final Vaccination vaccination : person.getVaccinations()) {
            // The last-vaccination line appears only when the vaccination has at least one date;
            // otherwise the footer is empty until setLanguage fills it.
            String lastVaccination = !vaccination.getVaccinationDates().isEmpty() ? getString(R.string.personaldata_vaccination_field_last_vaccination) + ": " + vaccination.getLastDateText() : "";
            String text = "";
            if (vaccination.getDescription() != null) {
                text = getResources().getStringArray(R.array.personaldata_vaccination_values_types)[vaccination.getDescription()];
            }
            final int intentVaccinationId = vacId;
            View view = addRow(vaccinationsContainer, text, lastVaccination);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(PersonalDataDetailActivity.this, PersonalDataVaccinationActivity.class);
                    detailIntent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    detailIntent.putExtra("vaccinationId", intentVaccinationId);
                    // Only this detail screen receives the lock-screen flag, under the
                    // "fromLockscreen" key.
                    detailIntent.putExtra("fromLockscreen", fromLockscreen);
                    detailIntent.putExtra("lang", language);
                    startActivity(detailIntent);
                }
            });
            vacId++;
        }
    }

    /**
     * Hides the four insurance document EditTexts and their header, the vaccination section and
     * the language flags row (llLanguages).
     */
    private void hideForNoPremium() {
        findViewById(R.id.tvHeaderHealthInsuranceDocument).setVisibility(View.GONE);
        personalNumberInput.setVisibility(View.GONE);
        cardNumberInput.setVisibility(View.GONE);
        carrierNumberInput.setVisibility(View.GONE);
        expireDateInput.setVisibility(View.GONE);
        findViewById(R.id.tvHeaderVaccinations).setVisibility(View.GONE);
        findViewById(R.id.llVaccinations).setVisibility(View.GONE);
        findViewById(R.id.llLanguages).setVisibility(View.GONE);
    }
    // EndRegion

    // Region Contact Permissions
    private void requestContactsPermission() {
        // Asks only when the person has a contact with a number, on API 23 or later, and only
        // while READ_CONTACTS is not yet granted. Below API 23 the permission is granted at
        // install, so contacts are filled at once.
        if(person.hasContactNumber()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 256 is the value onRequestPermissionsResult checks before acting on a
            // denial.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    256);
        } else {
            fillContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial for request 256 removes the contacts that have a number from the in-memory
        // person. The fill below then runs on every result, granted or not.
        if(requestCode == 256 && grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            person.removeContactsWithNumber();
        }
        fillContacts();
    }
    // EndRegion

    // Region Helpers
    View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // resetFlags dims all five flags first, so only the tapped one shows in colour. A view
            // id outside the five leaves every flag dimmed and the language unchanged.
            resetFlags();
            switch (v.getId()){
                case R.id.ivFlagGer:
                    flagGer.setImageResource(R.drawable.flag_de);
                    setLanguage(Language.GERMAN);
                    break;
                case R.id.ivFlagGb:
                    flagGb.setImageResource(R.drawable.flag_gb);
                    setLanguage(Language.ENGLISH);
                    break;
                case R.id.ivFlagFr:
                    flagFr.setImageResource(R.drawable.flag_fr);
                    setLanguage(Language.FRENCH);
                    break;
                case R.id.ivFlagEs:
                    flagEs.setImageResource(R.drawable.flag_es);
                    setLanguage(Language.SPAIN);
                    break;
                case R.id.ivFlagIt:
                    flagIt.setImageResource(R.drawable.flag_it);
                    setLanguage(Language.ITALY);
                    break;
            }
        }

        private void resetFlags(){
            flagGer.setImageResource(R.drawable.flag_de_dis);
            flagGb.setImageResource(R.drawable.flag_gb_dis);
            flagFr.setImageResource(R.drawable.flag_fr_dis);
            flagEs.setImageResource(R.drawable.flag_es_dis);
            flagIt.setImageResource(R.drawable.flag_it_dis);
        }
    };

    private View addRow(LinearLayout layout, String header, String footer) {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container is passed only to resolve the row's layout parameters; attachToRoot is
        // false because the row is added below with explicit parameters.
        View v = vi.inflate(R.layout.personal_data_row_item, layout, false);
        TextView headerText = v.findViewById(R.id.header);
        TextView footerText = v.findViewById(R.id.footer);
        headerText.setText(header);
        footerText.setText(footer);

        // set the correct height
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 60 dp to pixels as 60 × densityDpi / 160. At 480 dpi that gives 180 px, and at
        // 213 dpi it gives 79.875, which the int cast truncates to 79.
        float height = 60 * (metrics.densityDpi / 160f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
        // Appends at the end, so child order matches list order; the index-based loops in
        // setLanguage rely on this.
        layout.addView(v, layout.getChildCount(), params);

        return v;
    }
    // EndRegion
}
