/*
 * Shows one vaccination entry of a person from the shared DataStore and, when the "editing" extra
 * is set, lets the user change it in place. The person and vaccination are picked by list
 * positions passed as intent extras. onCreate then binds views, locks them in view mode, fills
 * them from the model and applies an optional language. Edits change the Vaccination object
 * directly and are written back with DataStore.savePersons after a details focus loss, after each
 * list pick and on every pause. Description and interval are kept as indexes into resource string
 * arrays, while the chooser shows a sorted copy and maps picks back to those indexes.
 */
package com.selravo.notfall.personaldata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.CalendarUtils;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.model.Vaccination;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.translation.SubjectTranslations.Language;
import com.selravo.notfall.translation.SubjectTranslations.TextKey;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Also acts as the date picker's listener, so each date chosen in showDatePicker comes back
 * through onDateSet.
 */
public class PersonalDataVaccinationActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = PersonalDataVaccinationActivity.class.getSimpleName();

    /**
     * Both point into the lists held by DataStore, so changes to them are what savePersons writes,
     * and removing vaccination from person drops the entry.
     */
    private Person person;
    private Vaccination vaccination;
    private LinearLayout vaccinationDatesLayout;
    private EditText detailsField;
    private EditText descriptionField;
    private EditText intervalField;
    private TextView hintText;

    private Button addDateButton;
    private CheckBox reminderCheckBox;
    private LinearLayout reminderLayout;
    /**
     * Hint texts read by the same index as the types array, so both arrays must keep the same
     * order and hints must be at least as long.
     */
    private String[] hints;
    /**
     * False means view mode: fields are read-only, empty sections are hidden, and no alarms are
     * cancelled or re-set.
     */
    private boolean editing;
    private ImageView deleteImage;
    /**
     * Optional; when null the resource texts stay and applyTranslations does nothing.
     */
    private Language language;

    /**
     * True only when description, interval and details are all blank after trimming; dates and the
     * reminder flag are not looked at, so an entry with dates but no text still counts as empty.
     */
    private boolean areFieldsEmpty() {
        boolean areFieldsEmpty = true;
        areFieldsEmpty &= descriptionField.getText().toString().trim().isEmpty();
        areFieldsEmpty &= intervalField.getText().toString().trim().isEmpty();
        areFieldsEmpty &= detailsField.getText().toString().trim().isEmpty();

        return areFieldsEmpty;
    }

    /**
     * Copies the model into the views. In view mode every section with no value is hidden, while
     * in editing mode it stays so the user can fill it. Expects bindViews to have run and the
     * intent to carry extras.
     */
    private void populateFields(){

        if(vaccination.getDescription() != null){
            String type = this.getResources().getStringArray(R.array.personaldata_vaccination_values_types)[vaccination.getDescription()];
            descriptionField.setText(type);
            // getBoolean defaults to false, so the hint box is handled unless the extra is
            // explicitly true.
            if(!getIntent().getExtras().getBoolean("fromLockscreen")) {
                String hint = hints[vaccination.getDescription()];
                if (!hint.isEmpty()) {
                    hintText.setText(hint);
                    findViewById(R.id.rlHint).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rlHint).setVisibility(View.GONE);
                }
            }
        } else {
            if(!editing) {
                descriptionField.setVisibility(View.GONE);
            }
        }

        if(vaccination.getInterval() != null){
            String interval = this.getResources().getStringArray(R.array.personaldata_vaccination_values_intervals)[vaccination.getInterval()];
            intervalField.setText(interval);
        } else {
            if(!editing) {
                intervalField.setVisibility(View.GONE);
            }
        }

        reminderCheckBox.setChecked(vaccination.isReminder());

        detailsField.setText(vaccination.getDetails());
        // Details are hidden only in view mode and only when null or an empty string.
        if((vaccination.getDetails() == null ||vaccination.getDetails().isEmpty()) && !editing) {
            findViewById(R.id.tiDetails).setVisibility(View.GONE);
        }

        // With no dates nothing is inflated; in editing mode the empty list stays visible so the
        // add button can fill it.
        if(!vaccination.getVaccinationDates().isEmpty()) {
            refreshDateList();
        } else {
            if(!editing) {
                findViewById(R.id.tvVaccinationDatesHeader).setVisibility(View.GONE);
                vaccinationDatesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up views and attaches listeners. The description, interval, checkbox and details views
     * are null-checked, but the reminder row, add button and delete icon are used directly, so the
     * layout must contain them.
     */
    private void bindViews(){
        this.descriptionField = findViewById(R.id.etDescription);
        if (this.descriptionField != null) {
            this.descriptionField.setOnTouchListener(touchListener);
        }

        this.intervalField = findViewById(R.id.etInterval);
        if (this.intervalField != null) {
            this.intervalField.setOnTouchListener(touchListener);
        }

        this.reminderCheckBox = findViewById(R.id.cbReminder);
        if (this.reminderCheckBox != null) {
            this.reminderCheckBox.setOnCheckedChangeListener(reminderCheckedListener);
        }

        reminderLayout = findViewById(R.id.llReminder);
        // Tapping anywhere on the row flips the checkbox, which fires reminderCheckedListener and
        // so also updates the model.
        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reminderCheckBox.setChecked(!reminderCheckBox.isChecked());
            }
        });

        vaccinationDatesLayout = findViewById(R.id.llVaccinationDates);
        hintText = findViewById(R.id.tvVaccinationHint);

        addDateButton = findViewById(R.id.tvAddNewVaccinationDate);
        addDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker("addNewDate");
            }
        });

        this.detailsField = findViewById(R.id.etDetails);
        if (detailsField != null) {
            detailsField.setOnFocusChangeListener(detailsFocusListener);
        }

        this.deleteImage = findViewById(R.id.ivDeleteVaccination);
        // Deleting asks for confirmation, removes this exact object from the person's list and
        // finishes; the following onPause then saves the list without it.
        this.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataVaccinationActivity.this);
                builder.title(R.string.dialog_peronaldata_delete_vaccination_header);
                builder.content(R.string.dialog_peronaldata_delete_vaccination_content);
                builder.positiveText(R.string.dialog_yes);
                builder.negativeText(R.string.dialog_no);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        person.getVaccinations().remove(vaccination);
                        PersonalDataVaccinationActivity.this.finish();
                        PersonalDataVaccinationActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * Runs after bindViews on purpose: in view mode it removes the touch listeners set there, so
     * taps no longer open the choosers, and hides the reminder row, add button and delete icon.
     */
    private void disableEditing(){
        if(!this.editing) {
            this.descriptionField.setFocusable(false);
            this.descriptionField.setClickable(false);
            this.descriptionField.setCursorVisible(false);
            this.descriptionField.setOnTouchListener(null);

            this.intervalField.setFocusable(false);
            this.intervalField.setClickable(false);
            this.intervalField.setCursorVisible(false);
            this.intervalField.setOnTouchListener(null);

            reminderLayout.setVisibility(View.GONE);

            this.addDateButton.setVisibility(View.GONE);

            this.detailsField.setClickable(false);
            this.detailsField.setCursorVisible(false);
            this.detailsField.setFocusable(false);

            this.deleteImage.setVisibility(View.GONE);
        }
    }

    /**
     * Overrides headers and field hints with texts for the chosen language. Runs after
     * populateFields, so the translated description name replaces the resource label set there;
     * interval and hint texts are left as they are.
     */
    private void applyTranslations(){
        if(language == null) {
            return;
        }
        ((TextView)findViewById(R.id.tvHeader)).setText(SubjectTranslations.getText(language, TextKey.VACCINATION));

        ((TextInputLayout)findViewById(R.id.tiDescription)).setHint(SubjectTranslations.getText(language, TextKey.DESCRIPTION));
        ((TextInputLayout)findViewById(R.id.tiInterval)).setHint(SubjectTranslations.getText(language, TextKey.INTERVAL));

        ((TextView)findViewById(R.id.tvVaccinationDatesHeader)).setText(SubjectTranslations.getText(language, TextKey.DATE));

        ((TextView)findViewById(R.id.tvReminder)).setText(SubjectTranslations.getText(language, TextKey.REMINDER));

        ((TextInputLayout)findViewById(R.id.tiDetails)).setHint(SubjectTranslations.getText(language, TextKey.DETAILS));

        if(vaccination.getDescription() != null) {
            // Read with the stored description index, so its 22 entries must follow the order of
            // the types resource array.
            String[] descriptionValues = new String[]{
                    SubjectTranslations.getText(language, TextKey.CHOLERA),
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
                    SubjectTranslations.getText(language, TextKey.COVID)
            };
            this.descriptionField.setText(descriptionValues[vaccination.getDescription()]);
        }
    }

    /**
     * Opens a date picker starting at today; the tag is only the fragment tag under which the
     * dialog is shown.
     */
    private void showDatePicker(String tag){
        final Calendar c = Calendar.getInstance();

        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(PersonalDataVaccinationActivity.this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );

        // Maximum is now minus one day, so today and later days cannot be chosen; picking is
        // limited to past dates.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        datePickerDialog.setMaxDate(calendar);

        // When this returns false a non-cancelable note is shown first, and the picker opens only
        // from its OK button; otherwise the picker opens at once.
        if(!DataStore.getInstance().markYearHowToShown(this)){
            MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataVaccinationActivity.this);
            builder.title(R.string.note);
            builder.content(R.string.dialog_how_to_select_year_content);
            builder.positiveText(R.string.dialog_ok);
            builder.cancelable(false);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    datePickerDialog.show(getSupportFragmentManager(), tag);
                }
            });
            builder.show();
        } else {
            datePickerDialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Rebuilds every row from scratch, because each row holds the list position it was created
     * with and positions shift after an add or delete.
     */
    private void refreshDateList(){
        vaccinationDatesLayout.removeAllViews();
        for (int dateIndex = 0; dateIndex < vaccination.getVaccinationDates().size(); ++dateIndex) {
            addVaccinationRow(vaccination.formatDate(dateIndex), dateIndex);
        }
    }

    /**
     * Inflates one date row without attaching it, then appends it, so rows appear in list order.
     * Only in editing mode does a row react to clicks.
     */
    private View addVaccinationRow(String date, final int index){
        LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.personal_data_vaccination_row_item, vaccinationDatesLayout, false);

        TextView dateView = v.findViewById(R.id.date);
        dateView.setText(date);
        if (editing) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataVaccinationActivity.this);
                    builder.title(R.string.dialog_peronaldata_delete_vaccination_date_header);
                    builder.content(R.string.dialog_peronaldata_delete_vaccination_date_content);
                    builder.negativeText(R.string.dialog_no);
                    builder.positiveText(R.string.dialog_yes);
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // index is an int, so this removes by position. Example: dates [A, B,
                            // C], deleting row 1 leaves [A, C]; the rebuild gives C position 1,
                            // where its old row would still have pointed at 2.
                            PersonalDataVaccinationActivity.this.vaccination.getVaccinationDates().remove(index);
                            PersonalDataVaccinationActivity.this.refreshDateList();
                        }
                    });
                    builder.show();
                }
            });
        }

        vaccinationDatesLayout.addView(v, vaccinationDatesLayout.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return v;
    }


    // ---------------------------------------------------------------------------------------------
    // --- overriding methods ---
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDateSet(final DatePickerDialog datePickerDialog, final int year, final int monthOfYear, final int dayOfMonth) {
        // Appends the picked date to the end of the list; it is stored when the list is next
        // saved, at the latest on pause.
        vaccination.getVaccinationDates().add(CalendarUtils.createCalendar(dayOfMonth, monthOfYear, year));
        refreshDateList();
    }

    @Override
    public void onBackPressed() {
        // An entry whose three text fields are all blank is removed before leaving, even if it
        // already has dates.
        if (areFieldsEmpty()) {
            AppLog.info(TAG, "All fields are empty --> delete vaccination");
            person.getVaccinations().remove(vaccination);
        } else {
            boolean canLeave = true;

            // A non-empty entry must have a description; without one a dialog explains this and
            // the screen stays open.
            if (descriptionField.getText().toString().trim().isEmpty()) {
                canLeave = false;
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.dialog_vaccination_missing_description_header);
                builder.content(R.string.dialog_vaccination_missing_description_content);
                builder.positiveText(R.string.dialog_ok);
                builder.show();
            }
            if (!canLeave) {
                return;
            }
        }

        // The parent call finishes the activity, so onPause runs with isFinishing true and saves.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the screen show over the lock screen, wake the display and stay
        // on while open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_personal_data_vaccination);

        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // -1 is the default when the extra is missing, so a missing id ends the activity before
        // any data is read.
        Integer personId = this.getIntent().getExtras().getInt("personId", -1);
        if (personId == -1) {
            AppLog.debug(TAG, "No personId was set in intents' extras! leaving activity");
            this.finish();
            return;
        }

        Integer vaccinationId = this.getIntent().getExtras().getInt("vaccinationId", -1);
        if (vaccinationId == -1) {
            AppLog.debug(TAG, "No vaccinationId was set in intents' extras! leaving activity");
            this.finish();
            return;
        }

        this.hints = this.getResources().getStringArray(R.array.personaldata_vaccination_hints);

        // personId is used as a position in the persons list; vaccinationId is checked against the
        // size of that person's list before use.
        person = DataStore.getInstance().getPersons(this).get(personId);
        if(vaccinationId >= person.getVaccinations().size()){
            AppLog.warn(TAG, "vaccinationID is bigger than the vaccination list size of the person.");
            this.finish();
            return;
        }
        vaccination = person.getVaccinations().get(vaccinationId);


        editing = getIntent().getExtras().getBoolean("editing", false);
        AppLog.info(TAG, "Editing mode: " + editing);

        // The language extra is optional; a missing value gives null and leaves the resource texts
        // in place.
        language = (Language)getIntent().getExtras().get("lang");

        // Alarms are cancelled for the whole editing session and set again from the saved data in
        // onPause.
        if(editing) {
            AlarmScheduler.cancelAllAlarms(this);
        }

        // Order matters: the other three use the fields bound here, disableEditing undoes
        // listeners from bindViews, and applyTranslations must follow populateFields to override
        // the description text.
        bindViews();
        disableEditing();
        populateFields();
        applyTranslations();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Moving focus to the header takes it from the details field, so detailsFocusListener
        // copies and saves the details text before the general save below.
        findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        findViewById(R.id.tvHeader).requestFocus();

        // A vaccination without a description is not kept when the screen closes, whether it was
        // just created or had its type cleared. A pause for another app keeps it.
        if (isFinishing() && this.descriptionField.getText().toString().trim().isEmpty()){
            person.getVaccinations().remove(vaccination);
        }

        // Saves on every pause, not only when finishing, so edits survive when another app comes
        // to the front.
        DataStore.getInstance().savePersons(this);

        if(editing) {
            // Sets the alarms again after saving, so they are built from the updated entries.
            AlarmScheduler.setAllAlarms(this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --- listeners ---
    // ---------------------------------------------------------------------------------------------

    private CompoundButton.OnCheckedChangeListener reminderCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        // Only changes the model; it is stored by the next savePersons call, such as on pause.
        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
            AppLog.info(TAG, "Saving data for id: " + compoundButton.getId());
            vaccination.setReminder(checked);
        }
    };

    /**
     * Details text reaches the model only here, when the field loses focus, and is saved at once;
     * onPause forces that focus loss.
     */
    private View.OnFocusChangeListener detailsFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            if (!hasFocus) {
                AppLog.info(TAG, "Saving data for id: " + view.getId());
                vaccination.setDetails(detailsField.getText().toString());
                DataStore.getInstance().savePersons(PersonalDataVaccinationActivity.this);
            }
        }
    };

    /**
     * Takes over touches on the description and interval fields so they never open the keyboard;
     * only a short tap opens a list chooser. The down position and time are kept between the DOWN
     * and UP events of one gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downX;
        private float downY;
        private long downTime;

        // A tap means the finger moved less than 30 pixels on each axis. Example: down (100, 200),
        // up (120, 215) gives 20 and 15, a tap; up at (140, 200) gives 40 on x, not a tap.
        private boolean isTap(float downX, float upX, float downY, float upY) {
            float diffX = Math.abs(downX - upX);
            float diffY = Math.abs(downY - upY);

            AppLog.info(TAG, "X: " + diffX + " Y: " + diffY);

            if (diffX < 30 && diffY < 30) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // Returning true for DOWN is needed to receive the matching UP.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                this.downTime = new Date().getTime();
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                float upX = motionEvent.getX();
                float upY = motionEvent.getY();
                long endTime = new Date().getTime();

                // Presses held over 400 ms are ignored. Example: down at t and up at t + 500 ms
                // opens nothing.
                if (endTime - downTime > 400) {
                    //long click
                    return true;
                }

                if (!isTap(downX, upX, downY, upY)) {
                    return true;
                }

                // Hides any open keyboard before the chooser appears.
                InputMethodManager imm = (InputMethodManager)PersonalDataVaccinationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // -1 means no stored value, so the chooser opens with nothing preselected.
                int selected = -1;
                int arrayId = -1;
                int titleId = -1;
                final String[] oldValues;

                switch (view.getId()) {
                    case R.id.etDescription:
                        if (vaccination.getDescription() != null) {
                            selected = vaccination.getDescription();
                        }
                        arrayId = R.array.personaldata_vaccination_values_types;
                        titleId = R.string.personaldata_vaccination_field_description;
                        break;

                    case R.id.etInterval:
                        if (vaccination.getInterval() != null) {
                            selected = vaccination.getInterval();
                        }
                        arrayId = R.array.personaldata_vaccination_values_intervals;
                        titleId = R.string.personaldata_vaccination_field_interval;
                        break;

                    default:
                        break;
                }

                // Only the two chooser fields set arrayId; touches on any other view are consumed
                // and nothing more happens.
                if (arrayId == -1) {
                    return true;
                }

                // oldValues keeps the resource order that stored indexes refer to, while values is
                // sorted for display.
                oldValues = view.getContext().getResources().getStringArray(arrayId);

                final String[] values = view.getContext().getResources().getStringArray(arrayId);
                // Sorts in natural String order. Example: resource [Tetanus, Cholera, Polio] with
                // stored index 0 (Tetanus) shows [Cholera, Polio, Tetanus] with position 2
                // preselected.
                Arrays.sort(values); //sort values
                // the stored index refers to the resource order: preselect its place in the sorted list
                if (selected != -1) selected = Arrays.asList(values).indexOf(oldValues[selected]);
                // Kept in a final local so the callback can tell which field it is filling.
                final int viewId = view.getId();

                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataVaccinationActivity.this);
                builder.title(titleId);
                builder.items(values);
                // Makes the callback run as soon as an item is picked; the callback then dismisses
                // the dialog itself.
                builder.alwaysCallSingleChoiceCallback();
                builder.itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                    // map the position in the sorted list back to the index in the resource array
                    String selectedText = values[which];
                    // Searches the resource order for the picked text; if two entries had the same
                    // text, the last one would win.
                    int oldIndex = -1;
                    for (int i = 0; i < oldValues.length; ++i) {
                        if (oldValues[i].equals(selectedText)) {
                            oldIndex = i;
                        }
                    }

                    switch (viewId) {
                        case R.id.etDescription:
                            vaccination.setDescription(oldIndex);
                            // Hints use the resource index, so a description's hint shows even
                            // though the list was sorted.
                            AppLog.info(TAG, "Selected: " + which + " " + oldIndex + "'" + hints[oldIndex] + "'");
                            if (!hints[oldIndex].isEmpty()) {
                                hintText.setText(hints[oldIndex]);
                                findViewById(R.id.rlHint).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.rlHint).setVisibility(View.GONE);
                            }

                            // The field shows the resource label again, not the translated name
                            // set by applyTranslations.
                            String type = PersonalDataVaccinationActivity.this.getResources().getStringArray(R.array.personaldata_vaccination_values_types)[vaccination.getDescription()];
                            descriptionField.setText(type);

                            break;

                        case R.id.etInterval:
                            vaccination.setInterval(oldIndex);

                            String value = PersonalDataVaccinationActivity.this.getResources().getStringArray(R.array.personaldata_vaccination_values_intervals)[vaccination.getInterval()];
                            intervalField.setText(value);
                            break;

                        default:
                            break;
                    }

                    // Each pick is stored at once, not only on pause.
                    DataStore.getInstance().savePersons(PersonalDataVaccinationActivity.this);

                    dialog.dismiss();

                    return true;
                });
                builder.show();
            }

            // All other actions, such as MOVE, are consumed too, which keeps the field from
            // starting normal text editing.
            return true;
        }
    };
}
