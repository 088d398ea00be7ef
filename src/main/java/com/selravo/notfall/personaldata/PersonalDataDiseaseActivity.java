/*
 * Shows one diagnosis of a stored person for viewing or editing. It picks the person, the
 * diagnosis and the mode from the personId, diseaseId and editing extras of the starting intent.
 * onCreate binds the views, locks them in view mode, fills them from the model and applies
 * translated hints. Text edits are copied into the shared Diagnosis when a field loses focus, and
 * the since date is set only through a date picker opened by a short tap. On pause the activity
 * pulls focus off the fields so pending text is stored, and drops the diagnosis if all fields are
 * blank while finishing.
 */
package com.selravo.notfall.personaldata;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.CalendarUtils;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Diagnosis;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Activity to add/edit disease data of a Person.
 */
public class PersonalDataDiseaseActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = PersonalDataDiseaseActivity.class.getSimpleName();

    /**
     * Assigned by bindViews from the layout; lockFields, populateFields and the listeners read
     * them without null checks.
     */
    private EditText descriptionField = null;
    private EditText treatmentField = null;
    private EditText sinceField = null;
    private EditText detailsField = null;

    private ImageView deleteButton = null;

    /**
     * Both are the objects returned by the DataStore lookups in onCreate, so setters on disease
     * change those objects directly and the code relies on savePersons writing them out.
     */
    private Person personEntry;
    private Diagnosis disease;

    /**
     * True only when the editing extra is set; false means view mode, with fields locked, null
     * fields hidden and no delete button.
     */
    private boolean editing;
    /**
     * Read from the lang extra; null leaves the layout's own header and hints untouched.
     */
    private SubjectTranslations.Language language;


    /**
     * Attached to the description, treatment and details fields. On focus loss it copies only the
     * field that lost focus into the matching Diagnosis setter, then saves the whole person store,
     * so each field the user leaves costs one full save.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            //when edittext looses focus --> object information is updated and saved
            if (!hasFocus) {
                AppLog.info(TAG, "Saving data for id: " + v.getId());

                switch (v.getId()) {
                    case R.id.etDescription:
                        disease.setDescription(descriptionField.getText().toString());
                        break;

                    case R.id.etTreatment:
                        disease.setTreatment(treatmentField.getText().toString());
                        break;

                    case R.id.etDetails:
                        disease.setDetails(detailsField.getText().toString());
                        break;
                }
                DataStore.getInstance().savePersons(PersonalDataDiseaseActivity.this);
            }
        }
    };

    /**
     * Used on the since field instead of a focus listener, so the date can only be set through the
     * picker. Returning true consumes the touch, which keeps the EditText from taking focus or
     * opening the keyboard on its own.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Position and time of the last ACTION_DOWN, read on the following ACTION_UP.
        private float startX;
        private float startY;

        private long startTime;

        // A tap means the finger moved under 30 pixels on both axes. Example: down at (100, 50)
        // and up at (120, 75) gives 20 and 25, a tap; up at (100, 90) gives 40 on Y, not a tap.
        private boolean isTap(float startX, float endX, float startY, float endY) {
            float absDiffX = Math.abs(startX - endX);
            float absDiffY = Math.abs(startY - endY);

            AppLog.info(TAG, "X: " + absDiffX + " Y: " +  absDiffY);

            return (absDiffX < 30) && (absDiffY < 30);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                startTime= new Date().getTime();
                return true;
            }

            // A press held over 400 ms, or moved 30 pixels or more, ends without opening the
            // picker, so dragging across the field does nothing. Example: down at 0 ms and up at
            // 350 ms with 10 pixels of movement opens the picker; up at 450 ms does not.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float endX = event.getX();
                float endY = event.getY();

                //check if user tapped on editText (short time without big movements)
                if (((new Date().getTime()) - startTime) <= 400 && isTap(startX, endX, startY, endY)) {
                    //prevent keyboard to open
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides any keyboard already showing for this window before the picker
                    // appears.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //date picker
                    showDatePicker(disease.getSince());
                }
            }
            // Other actions such as ACTION_MOVE are consumed as well.
            return true;
        }
    };

    //check if all fields are empty
    private boolean isAllFieldsEmpty() {
        // The non-short-circuit & reads all four fields every time. A field holding only spaces
        // counts as empty.
        return descriptionField.getText().toString().trim().isEmpty() &
                treatmentField.getText().toString().trim().isEmpty() &
                sinceField.getText().toString().trim().isEmpty() &
                detailsField.getText().toString().trim().isEmpty();
    }

    private void populateFields() {
        // In view mode a field whose model value is null is hidden rather than shown blank; in
        // editing mode every field stays visible so it can be filled. An empty string, unlike
        // null, keeps the field visible.
        descriptionField.setText(disease.getDescription());
        if (disease.getDescription() == null && !editing) descriptionField.setVisibility(View.GONE);
        treatmentField.setText(disease.getTreatment());
        if (disease.getTreatment() == null && !editing) treatmentField.setVisibility(View.GONE);
        sinceField.setText(disease.getSinceText());
        if (disease.getSinceText() == null && !editing) sinceField.setVisibility(View.GONE);
        detailsField.setText(disease.getDetails());
        if (disease.getDetails() == null && !editing) detailsField.setVisibility(View.GONE);
    }

    //init view references and listeners
    private void bindViews() {
        // The layout must contain ivDeleteDisease, since its click listener is set without a null
        // check.
        descriptionField = findViewById(R.id.etDescription);
        if (descriptionField != null) {
            descriptionField.setOnFocusChangeListener(focusListener);
        }
        treatmentField = findViewById(R.id.etTreatment);
        if (treatmentField != null) {
            treatmentField.setOnFocusChangeListener(focusListener);
        }
        sinceField = findViewById(R.id.etSince);
        if (sinceField != null) {
            sinceField.setOnTouchListener(touchListener);
        }
        detailsField = findViewById(R.id.etDetails);
        if (detailsField != null) {
            detailsField.setOnFocusChangeListener(focusListener);
        }
        deleteButton = findViewById(R.id.ivDeleteDisease);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(PersonalDataDiseaseActivity.this);
                dialogBuilder.title(R.string.dialog_peronaldata_delete_disease_header)
                        .content(R.string.dialog_peronaldata_delete_disease_content)
                        .positiveText(R.string.dialog_yes)
                        .negativeText(R.string.dialog_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                //remove disease from entry
                                personEntry.getDiseases().remove(disease);
                                // The removal is not saved here; finishing leads to onPause, whose
                                // savePersons call writes the person without this disease.
                                finish();
                                // Same exit animation as onBackPressed.
                                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    private void lockFields() {
        // Must run after bindViews, because it also removes the touch listener bindViews set on
        // the since field; without that, a tap would still open the date picker. Editing mode
        // leaves every field as bindViews configured it.
        if (!editing) {
            descriptionField.setFocusable(false);
            descriptionField.setClickable(false);
            descriptionField.setCursorVisible(false);
            treatmentField.setFocusable(false);
            treatmentField.setClickable(false);
            treatmentField.setCursorVisible(false);
            sinceField.setFocusable(false);
            sinceField.setClickable(false);
            sinceField.setCursorVisible(false);
            sinceField.setOnTouchListener(null);
            detailsField.setFocusable(false);
            detailsField.setClickable(false);
            detailsField.setCursorVisible(false);
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void updateLabels() {
        // Without a language, the layout's default header and hints are kept. The treatment text
        // is set as the hint of tiStatus.
        if (language == null) return;
        TextView tvHeader = findViewById(R.id.tvHeader);
        tvHeader.setText(SubjectTranslations.getText(language, SubjectTranslations.TextKey.DISEASE));
        TextInputLayout tiDescription = findViewById(R.id.tiDescription);
        tiDescription.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.DESCRIPTION));
        TextInputLayout tiStatus = findViewById(R.id.tiStatus);
        tiStatus.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.TREATMENT));
        TextInputLayout tiSince = findViewById(R.id.tiSince);
        tiSince.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.SINCE));
        TextInputLayout tiDetails = findViewById(R.id.tiDetails);
        tiDetails.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.DETAILS));
    }

    private void showDatePicker(Calendar sinceDate) {
        // The picker starts on the stored since date, or on today when none is set. The month is
        // passed as Calendar.MONTH returns it, counting from 0 for January.
        final Calendar now = Calendar.getInstance();

        int year;
        int month;
        int day;

        //set picker start date
        year = sinceDate == null ? now.get(Calendar.YEAR) : sinceDate.get(Calendar.YEAR);
        month = sinceDate == null ? now.get(Calendar.MONTH) : sinceDate.get(Calendar.MONTH);
        day = sinceDate == null ? now.get(Calendar.DAY_OF_MONTH) : sinceDate.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, year, month, day);
        // Cancelling the picker is treated as a request to clear the date. With no date stored it
        // does nothing; otherwise a confirmation dialog comes first, and only its yes button
        // clears the model and the field and saves at once.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //delete since entry
                if (disease.getSince() == null) return; //nothing to delete

                //ask user to confirm the deletion
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(PersonalDataDiseaseActivity.this);
                dialogBuilder.title(R.string.dialog_peronaldata_delete_date_header)
                    .content(R.string.dialog_peronaldata_delete_date_content)
                            .positiveText(R.string.dialog_yes)
                            .negativeText(R.string.dialog_no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    disease.setSince(null);
                                    sinceField.setText("");
                                    DataStore.getInstance().savePersons(PersonalDataDiseaseActivity.this);
                                    dialog.dismiss();
                                }
                            })
                            .show();
            }
        });

        // When markYearHowToShown returns false, a note dialog that cannot be cancelled is shown
        // first and the picker opens only after its OK button. When it returns true, the picker
        // opens directly.
        if (!DataStore.getInstance().markYearHowToShown(this)) {
            //first time opening year selection --> show how to dialog
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(R.string.note)
                    .content(R.string.dialog_how_to_select_year_content)
                    .positiveText(R.string.dialog_ok)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            datePickerDialog.show(getSupportFragmentManager(), "datePicker");
                        }
                    })
                    .show();
        } else {
            datePickerDialog.show(getSupportFragmentManager(), "datePicker");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The date is stored in the model but not saved here; it reaches storage with the next
        // savePersons, at the latest in onPause. The field text is read back through getSinceText,
        // so the field matches the model's text.
        AppLog.info(TAG, "Picked date: " + day + "-" + month + "-" + year);
        disease.setSince(CalendarUtils.createCalendar(day, month, year));
        sinceField.setText(disease.getSinceText());
    }

    ///////////////////
    //LIFE CYCLE
    ///////////////////

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the transition override after it sets the exit
        // animation.
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //window flags for Lockscreen mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //Fenster wird über dem Sperrbildschirm angezeigt
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); //KEYGUARD wird abgewiesen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Bildschirm bleibt eingeschaltet
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //Bildschirm wird eingeschaltet

        setContentView(R.layout.activity_personal_data_disease);

        // Entry animation, mirrored by the right-side animation on exit.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        //expects an person id in the extras
        Integer personId = getIntent().getExtras().getInt("personId", -1);
        // getInt's default of -1 marks a missing extra, so -1 cannot be used as a real id. The
        // activity closes before touching the store.
        if (personId == -1) {
            AppLog.error(TAG, "No personId was set in intents' extras! leaving activity");
            finish();
            return;
        }
        //expects a disease id in the extras
        Integer diseaseId = getIntent().getExtras().getInt("diseaseId", -1);
        if (diseaseId == -1) {
            AppLog.error(TAG, "No diseaseId was set in intents' extras! leaving activity");
            finish();
            return;
        }

        // The caller must pass ids that exist in the stored persons and in that person's diseases.
        personEntry = DataStore.getInstance().getPersons(this).get(personId);
        disease = personEntry.getDiseases().get(diseaseId);

        //editing mode?
        editing = getIntent().getExtras().getBoolean("editing", false);
        AppLog.info(TAG, "Editing mode: " + editing);

        // The lang extra must hold a SubjectTranslations.Language or be absent; absent gives null.
        language = (SubjectTranslations.Language) getIntent().getExtras().get("lang");

        // Order matters: lockFields needs the views and the since touch listener from bindViews,
        // and populateFields must run after editing is read, since it hides null fields only in
        // view mode.
        bindViews();
        lockFields();
        populateFields();
        updateLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Moving focus to the header makes a focused edit field lose focus, so focusListener
        // copies its pending text into the model before the empty check and the save below.
        findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        findViewById(R.id.tvHeader).requestFocus();

        // A disease whose four fields are all blank or whitespace is dropped from the person on
        // leaving, not on a pause for another app. In view mode, a disease whose shown fields are
        // all blank is dropped too.
        if (isFinishing() && isAllFieldsEmpty()) {
            AppLog.info(TAG, "All fields are empty --> delete disease");
            personEntry.getDiseases().remove(disease);
        }

        // Saves on every pause, finishing or not. This also persists a removal made in the delete
        // dialog and a date set in onDateSet.
        DataStore.getInstance().savePersons(this);
    }

}
