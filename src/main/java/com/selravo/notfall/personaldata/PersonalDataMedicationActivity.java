/*
 * Shows and edits one medication of one person. onCreate looks up the person and the medication by
 * the indices passed as intent extras. setupViews wires the listeners, lockFields makes the screen
 * read-only unless the editing extra is true, fillFields loads the values and builds one dosage
 * row for the daily plan plus one per day-list entry, and applyTexts relabels everything in the
 * passed language. Each text field and dosage slot writes its value into the medication when it
 * loses focus and then calls DataStore to save, and onPause forces that last write by moving focus
 * away. In editing mode all alarms are cancelled on create and rebuilt on every pause.
 */
package com.selravo.notfall.personaldata;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.settings.SettingsActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import static com.selravo.notfall.translation.SubjectTranslations.TextKey.DAILY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.DESCRIPTION;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.DETAILS;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.DOSAGE;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.EVENING;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.FRIDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.MEDICATION;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.MONDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.MORNING;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.NIGHT;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.NOON;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.NO_DOSAGE;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.PIECES;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.REMINDER;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.SATUREDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.SUNDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.THURSDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.TUESDAY;
import static com.selravo.notfall.translation.SubjectTranslations.TextKey.WEDNESDAY;

/**
 * Activity which displays details of one specific medication.
 */
public class PersonalDataMedicationActivity extends AppCompatActivity {

    private static final String TAG = PersonalDataMedicationActivity.class.getSimpleName();

    private CheckBox reminderCheckBox;
    private CheckBox dailyCheckBox;
    private LinearLayout weekdaysLayout;
    private ImageView deleteButton;

    private EditText descriptionField;
    private EditText detailsField;

    /**
     * Row built from medication.getDaily(). It is shown instead of the day rows while the daily
     * flag is set, and applyTexts and updateDailyVisibility read it, so it must exist before
     * either of them runs.
     */
    private View dailyDosageView;
    /**
     * Holds one row per entry of medication.getDayList(), in list order, including rows that
     * createDayView hid and never attached. applyTexts pairs the i-th row with the i-th weekday
     * name, so this order matters.
     */
    private List<View> dayViews = new ArrayList<>();

    /**
     * The person and medication are both looked up by index in onCreate. Every listener writes
     * into medication and then calls savePersons.
     */
    private Person person;
    private MedicationSchedule medication;

    /**
     * Set from the editing extra. False gives a read-only screen in which empty fields and dosage
     * slots are hidden and no dosage listener is attached.
     */
    private boolean editing;

    /**
     * Language used by applyTexts. It is null when the lang extra is absent, and the resource
     * strings then stay in place.
     */
    private SubjectTranslations.Language language;

    /**
     * Shared by the description and details fields. On focus loss it copies the field's text into
     * the matching medication property and saves; for any other view id nothing is copied, but the
     * save still runs.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                // view lost focus --> save data
                AppLog.info(TAG, "Saving data for id: " + view.getId());

                switch (view.getId()) {
                    case R.id.etDescription:
                        medication.setDescription(descriptionField.getText().toString());
                        break;
                    case R.id.etDetails:
                        medication.setDetails(detailsField.getText().toString());
                        break;
                }
                DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);
            }
        }
    };

    /**
     * Creates a view showing all the input fields for a certain dayDosage object.
     * Also provide the listeners which save the input into the dayDosage.
     *
     * @param dayDosage the dayDosage object
     * @return view with its views
     */
    private View createDayView(MedicationSchedule.DayDosage dayDosage) {
        // The row is inflated with weekdaysLayout only to get layout params and is not attached
        // yet. It is appended at the end of this method, or left detached when hidden.
        final View v = LayoutInflater.from(this)
                .inflate(R.layout.personal_data_medication_day, weekdaysLayout, false);

        TextView tvWeekday = v.findViewById(R.id.tvWeekday);
        final EditText etDosageMorning = v.findViewById(R.id.etDosageMorning);
        final EditText etDosageNoon = v.findViewById(R.id.etDosageNoon);
        final EditText etDosageEvening = v.findViewById(R.id.etDosageEvening);
        final EditText etDosageNight = v.findViewById(R.id.etDosageNight);
        TextView tvMorning = v.findViewById(R.id.tvMorning);
        TextView tvNoon = v.findViewById(R.id.tvNoon);
        TextView tvEvening = v.findViewById(R.id.tvEvening);
        TextView tvNight = v.findViewById(R.id.tvNight);

        // listeners to save the input data
        etDosageMorning.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                // Empty, blank or unparsable input clears the slot to null rather than 0. A comma is
                // accepted as the decimal separator, so "1,5" is stored as 1.5.
                try {
                    dayDosage.dosage = etDosageMorning.getText().toString().trim().isEmpty() ? null :
                            Double.parseDouble(etDosageMorning.getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    dayDosage.dosage = null; // a lone separator or sign is no dosage
                }
                DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);
            }
        });
        // The noon, evening and night listeners repeat the morning logic, each for its own slot.
        // For example, "1.000,5" becomes "1.000.5", fails to parse and clears the slot.
        etDosageNoon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                try {
                    dayDosage.dosageNoon = etDosageNoon.getText().toString().trim().isEmpty() ? null :
                            Double.parseDouble(etDosageNoon.getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    dayDosage.dosageNoon = null; // a lone separator or sign is no dosage
                }
                DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);
            }
        });
        etDosageEvening.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                try {
                    dayDosage.dosageEvening = etDosageEvening.getText().toString().trim().isEmpty() ? null :
                            Double.parseDouble(etDosageEvening.getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    dayDosage.dosageEvening = null; // a lone separator or sign is no dosage
                }
                DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);
            }
        });
        etDosageNight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                try {
                    dayDosage.dosageNight = etDosageNight.getText().toString().trim().isEmpty() ? null :
                            Double.parseDouble(etDosageNight.getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    dayDosage.dosageNight = null; // a lone separator or sign is no dosage
                }
                DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);
            }
        });

        // set texts from data
        if (dayDosage.dosage != null) {
            // Stored values are shown with a comma, the reverse of the parse step: 1.5 is shown as
            // "1,5" and 2.0 as "2,0", and null leaves the field blank. Setting the text after
            // attaching the listeners does not trigger them, because they react to focus and not
            // to text changes.
            etDosageMorning.setText(String.valueOf(dayDosage.dosage).replace(".", ","));
        }
        if (dayDosage.dosageNoon != null) {
            etDosageNoon.setText(String.valueOf(dayDosage.dosageNoon).replace(".", ","));
        }
        if (dayDosage.dosageEvening != null) {
            etDosageEvening.setText(String.valueOf(dayDosage.dosageEvening).replace(".", ","));
        }
        if (dayDosage.dosageNight != null) {
            etDosageNight.setText(String.valueOf(dayDosage.dosageNight).replace(".", ","));
        }

        // set text fields' texts
        ((TextInputLayout) v.findViewById(R.id.tiDosageMorning))
                .setHint(getString(R.string.personaldata_medication_field_dosage));
        ((TextInputLayout) v.findViewById(R.id.tiDosageNoon))
                .setHint(getString(R.string.personaldata_medication_field_dosage));
        ((TextInputLayout) v.findViewById(R.id.tiDosageEvening))
                .setHint(getString(R.string.personaldata_medication_field_dosage));
        ((TextInputLayout) v.findViewById(R.id.tiDosageNight))
                .setHint(getString(R.string.personaldata_medication_field_dosage));
        // weekdayName maps 0..6 to Monday..Sunday and 7 to the daily label. applyTexts overwrites
        // this label when a language is given.
        tvWeekday.setText(weekdayName(dayDosage.day));
        tvMorning.setText(getString(R.string.personaldata_medication_field_morning));
        tvNoon.setText(getString(R.string.personaldata_medication_field_noon));
        tvEvening.setText(getString(R.string.personaldata_medication_field_evening));
        tvNight.setText(getString(R.string.personaldata_medication_field_night));

        // remove non-editable days if they are empty and as well the listeners in this case cause
        // they should be invisible/not editable.
        if (!editing) {
            // In read-only mode the listeners are removed, so no dosage is saved, and the fields
            // can no longer take focus or show a cursor.
            etDosageMorning.setOnFocusChangeListener(null);
            etDosageMorning.setFocusable(false);
            etDosageMorning.setClickable(false);
            etDosageMorning.setCursorVisible(false);
            etDosageNoon.setOnFocusChangeListener(null);
            etDosageNoon.setFocusable(false);
            etDosageNoon.setClickable(false);
            etDosageNoon.setCursorVisible(false);
            etDosageEvening.setOnFocusChangeListener(null);
            etDosageEvening.setFocusable(false);
            etDosageEvening.setClickable(false);
            etDosageEvening.setCursorVisible(false);
            etDosageNight.setOnFocusChangeListener(null);
            etDosageNight.setFocusable(false);
            etDosageNight.setClickable(false);
            etDosageNight.setCursorVisible(false);

            // A slot is hidden when it is null or 0. The Double is unboxed for the comparison with
            // 0 only after the null test, so a null value never reaches that comparison.
            if (dayDosage.dosage == null || dayDosage.dosage == 0) {
                tvMorning.setVisibility(View.GONE);
                v.findViewById(R.id.tiDosageMorning).setVisibility(View.GONE);
                v.findViewById(R.id.tvDosageMorning).setVisibility(View.GONE);
            }
            if (dayDosage.dosageNoon == null || dayDosage.dosageNoon == 0) {
                tvNoon.setVisibility(View.GONE);
                v.findViewById(R.id.tiDosageNoon).setVisibility(View.GONE);
                v.findViewById(R.id.tvDosageNoon).setVisibility(View.GONE);
            }
            if (dayDosage.dosageEvening == null || dayDosage.dosageEvening == 0) {
                tvEvening.setVisibility(View.GONE);
                v.findViewById(R.id.tiDosageEvening).setVisibility(View.GONE);
                v.findViewById(R.id.tvDosageEvening).setVisibility(View.GONE);
            }
            if (dayDosage.dosageNight == null || dayDosage.dosageNight == 0) {
                tvNight.setVisibility(View.GONE);
                v.findViewById(R.id.tiDosageNight).setVisibility(View.GONE);
                v.findViewById(R.id.tvDosageNight).setVisibility(View.GONE);
            }
            // remove the whole view if all fields are empty
            if (dayDosage.dosage == null
                    && dayDosage.dosageNoon == null
                    && dayDosage.dosageEvening == null
                    && dayDosage.dosageNight == null) {
                // This test checks only for null, so a day whose slots are all 0 keeps its row,
                // attached but with every slot hidden. A row with all slots null is returned
                // without being attached, and later visibility changes on it show nothing.
                v.setVisibility(View.GONE);
                return v;
            }
        }

        // add the view
        weekdaysLayout.addView(v, weekdaysLayout.getChildCount(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Reached for every row in editing mode and for every read-only row with at least one
        // stored slot. Rows are appended in call order, so the daily row comes first and the day
        // rows follow in list order.
        return v;
    }

    /**
     * Checks if all fields are empty.
     *
     * @return true if all fields are empty
     */
    private boolean isAllEmpty() {
        // Only the two text fields count, and whitespace-only text counts as empty. Dosages are
        // ignored, so onPause also removes a medication that has dosages but a blank description
        // and blank details.
        return descriptionField.getText().toString().trim().isEmpty()
                && detailsField.getText().toString().trim().isEmpty();
    }

    /**
     * Fills the fields with data from database.
     */
    private void fillFields() {
        // In read-only mode an empty or missing description hides its field. For details, the
        // enclosing input layout is hidden as well.
        descriptionField.setText(medication.getDescription());
        if ((medication.getDescription() == null || medication.getDescription().isEmpty()) && !editing) {
            descriptionField.setVisibility(View.GONE);
        }
        detailsField.setText(medication.getDetails());
        if ((medication.getDetails() == null || medication.getDetails().isEmpty()) && !editing) {
            detailsField.setVisibility(View.GONE);
            findViewById(R.id.tiDetails).setVisibility(View.GONE);
        }

        // Builds the dosage rows. It must run before updateDailyVisibility, which needs
        // dailyDosageView.
        setupDosageViews();

        updateDailyVisibility();
        // These setChecked calls run the listeners attached in setupViews whenever the stored
        // value differs from the checkbox's current state. The daily listener stores the flag
        // again and reapplies row visibility. When reminders are enabled, the reminder listener
        // saves and, in editing mode with notifications off, shows the notice dialog.
        reminderCheckBox.setChecked(medication.isRemind());
        dailyCheckBox.setChecked(medication.getDailyFlag());
    }

    /**
     * Returns a string of day index, whereas 7 is the "daily" string
     * @param day day index
     * @return string localized day
     */
    private String weekdayName(int day) {
        // Example: 3 gives the Thursday string, 7 the daily label, and 8 or -1 an empty string.
        switch (day) {
            case 0:
                return getResources().getString(R.string.personaldata_medication_field_monday);
            case 1:
                return getResources().getString(R.string.personaldata_medication_field_tuesday);
            case 2:
                return getResources().getString(R.string.personaldata_medication_field_wednesday);
            case 3:
                return getResources().getString(R.string.personaldata_medication_field_thursday);
            case 4:
                return getResources().getString(R.string.personaldata_medication_field_friday);
            case 5:
                return getResources().getString(R.string.personaldata_medication_field_saturday);
            case 6:
                return getResources().getString(R.string.personaldata_medication_field_sunday);
            case 7:
                return getResources().getString(R.string.personaldata_medication_text_daily);
            default:
                return "";
        }
    }

    /**
     * Searches all input fields (id) and sets the necessary listeners.
     */
    private void setupViews() {
        // Must run before lockFields and fillFields, which use the views assigned here.
        weekdaysLayout = findViewById(R.id.llWeekdays);

        descriptionField = findViewById(R.id.etDescription);
        // The focus listener is attached only when the layout contains the field.
        if (descriptionField != null) {
            descriptionField.setOnFocusChangeListener(focusListener);
        }
        detailsField = findViewById(R.id.etDetails);
        if (detailsField != null) {
            detailsField.setOnFocusChangeListener(focusListener);
        }

        reminderCheckBox = findViewById(R.id.cbReminder);
        // With reminders disabled app-wide, the stored reminder flag is cleared and saved at once,
        // so a reminder set earlier is dropped whenever this screen opens.
        if (!MainActivity.remindersEnabled) {
            reminderCheckBox.setVisibility(View.GONE);
            reminderCheckBox.setChecked(false);
            medication.setRemind(false);
            DataStore.getInstance().savePersons(this);
        } else {
            reminderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    medication.setRemind(isChecked);
                    DataStore.getInstance().savePersons(PersonalDataMedicationActivity.this);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PersonalDataMedicationActivity.this);
                    // Notifications count as off when this preference was never written.
                    boolean notifyEnabled = sp.getBoolean("pref_time_enabled", false);

                    // The dialog appears only when a reminder is switched on while editing and
                    // notifications are off. Its positive button opens the settings screen.
                    if (isChecked && !notifyEnabled && editing) {
                        // inform user about deactivated notifications
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataMedicationActivity.this);
                        builder.title(R.string.note);
                        builder.content(R.string.dialog_deactivated_notifications);
                        builder.positiveText(R.string.action_settings);
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                startActivity(new Intent(PersonalDataMedicationActivity.this, SettingsActivity.class));
                            }
                        });
                        builder.neutralText(R.string.dialog_later);
                        builder.neutralColorRes(R.color.ColorPrimary);
                        builder.show();
                    }
                }
            });

            // make checkbox checkable if the reminder text is tap/clicked as well
            findViewById(R.id.tvReminder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping either label toggles the box, which runs its change listener just as
                    // a direct tap would.
                    reminderCheckBox.setChecked(!reminderCheckBox.isChecked());
                }
            });
            findViewById(R.id.tvReminderDescription).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reminderCheckBox.setChecked(!reminderCheckBox.isChecked());
                }
            });
        }

        dailyCheckBox = findViewById(R.id.cbDaily);
        dailyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The daily flag is not saved here. It reaches storage with the next savePersons
                // call, at the latest in onPause.
                medication.setDailyFlag(isChecked);

                updateDailyVisibility();
            }
        });

        // make checkbox checkable if the daily text is tap/clicked as well
        findViewById(R.id.tvDaily).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dailyCheckBox.setChecked(!dailyCheckBox.isChecked());
            }
        });

        deleteButton = findViewById(R.id.ivDeleteMedication);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataMedicationActivity.this);
                builder.title(R.string.dialog_peronaldata_delete_medication_header);
                builder.content(R.string.dialog_peronaldata_delete_medication_content);
                builder.positiveText(R.string.dialog_yes);
                builder.negativeText(R.string.dialog_no);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // DELETE MEDICATION AND CLOSE ACTIVITY
                        person.getMedications().remove(medication);
                        // Nothing is saved here; finish() leads to onPause, which saves the list
                        // without this medication. The reverse slide animation matches the one in
                        // onBackPressed.
                        finish();
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // The reminder row is shown only when reminders are enabled. lockFields runs afterwards
        // and hides it again in read-only mode.
        if (MainActivity.remindersEnabled) {
            findViewById(R.id.llReminder).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates and adds all the necessary views to edit the dosage.
     */
    private void setupDosageViews() {
        // daily dosage view
        dailyDosageView = createDayView(medication.getDaily());
        // view for every day for this week
        for (MedicationSchedule.DayDosage d : medication.getDayList()) {
            // createDayView always returns a row, hidden ones included, so dayViews keeps one
            // entry per day-list entry.
            View v = createDayView(d);
            if(v != null) {
                dayViews.add(v);
            }
        }

        if (!editing) {
            // Visibility is read here, before updateDailyVisibility runs, so it still reflects
            // what createDayView hid.
            boolean noDayVisible = true;
            for (View v : dayViews) {
                if (v.getVisibility() == View.VISIBLE) {
                    noDayVisible = false;
                }
            }
            // Example: with the daily flag set and an empty daily row, or with the flag clear and
            // every day row hidden, the no-dosage text replaces the whole dosage list.
            if ((medication.getDailyFlag() && dailyDosageView.getVisibility() == View.GONE)
                    || (!medication.getDailyFlag() && noDayVisible)) {
                // there are no dosage stored yet --> show "No dosage yet"
                findViewById(R.id.tvNoDosage).setVisibility(View.VISIBLE);
                weekdaysLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lock the EditText fields when not in editing mode. Make them not-editable and not-clickable
     * and remove unwanted views like button, focus listeners.
     */
    private void lockFields() {
        // Applies only in read-only mode. The daily checkbox keeps its listener, so fillFields can
        // still set it programmatically even though it is no longer clickable.
        if (!editing) {
            descriptionField.setFocusable(false);
            descriptionField.setClickable(false);
            descriptionField.setCursorVisible(false);

            detailsField.setFocusable(false);
            detailsField.setClickable(false);
            detailsField.setCursorVisible(false);

            findViewById(R.id.llReminder).setVisibility(View.GONE);

            dailyCheckBox.setFocusable(false);
            dailyCheckBox.setClickable(false);
            findViewById(R.id.tvDaily).setOnClickListener(null);
            deleteButton.setVisibility(View.GONE);
            findViewById(R.id.llDaily).setVisibility(View.GONE);
        }
    }

    /**
     * Applies the language of the given subject to texts.
     */
    private void applyTexts() {
        // Without a language, the strings from the layout and from createDayView remain.
        if (language == null) return;

        // apply text
        ((TextView) findViewById(R.id.tvHeader))
                .setText(SubjectTranslations.getText(language, MEDICATION));
        ((TextView) findViewById(R.id.tvDaily)).setText(SubjectTranslations.getText(language, DAILY));
        ((TextInputLayout) findViewById(R.id.tiDescription))
                .setHint(SubjectTranslations.getText(language, DESCRIPTION));
        ((TextInputLayout) findViewById(R.id.tiDetails))
                .setHint(SubjectTranslations.getText(language, DETAILS));
        ((TextView) findViewById(R.id.tvReminder))
                .setText(SubjectTranslations.getText(language, REMINDER));
        ((TextView) findViewById(R.id.tvNoDosage))
                .setText(SubjectTranslations.getText(language, NO_DOSAGE));

        ((TextView) dailyDosageView.findViewById(R.id.tvWeekday))
                .setText(SubjectTranslations.getText(language, DAILY));
        ((TextInputLayout) dailyDosageView.findViewById(R.id.tiDosageMorning))
                .setHint(SubjectTranslations.getText(language, DOSAGE));
        ((TextInputLayout) dailyDosageView.findViewById(R.id.tiDosageNoon))
                .setHint(SubjectTranslations.getText(language, DOSAGE));
        ((TextInputLayout) dailyDosageView.findViewById(R.id.tiDosageEvening))
                .setHint(SubjectTranslations.getText(language, DOSAGE));
        ((TextInputLayout) dailyDosageView.findViewById(R.id.tiDosageNight))
                .setHint(SubjectTranslations.getText(language, DOSAGE));
        ((TextView) dailyDosageView.findViewById(R.id.tvDosageMorning))
                .setText(SubjectTranslations.getText(language, PIECES));
        ((TextView) dailyDosageView.findViewById(R.id.tvDosageNoon))
                .setText(SubjectTranslations.getText(language, PIECES));
        ((TextView) dailyDosageView.findViewById(R.id.tvDosageEvening))
                .setText(SubjectTranslations.getText(language, PIECES));
        ((TextView) dailyDosageView.findViewById(R.id.tvDosageNight))
                .setText(SubjectTranslations.getText(language, PIECES));
        ((TextView) dailyDosageView.findViewById(R.id.tvMorning))
                .setText(SubjectTranslations.getText(language, MORNING));
        ((TextView) dailyDosageView.findViewById(R.id.tvNoon))
                .setText(SubjectTranslations.getText(language, NOON));
        ((TextView) dailyDosageView.findViewById(R.id.tvEvening))
                .setText(SubjectTranslations.getText(language, EVENING));
        ((TextView) dailyDosageView.findViewById(R.id.tvNight))
                .setText(SubjectTranslations.getText(language, NIGHT));

        // apply texts for all week views
        String[] dayNames = new String[]{
                SubjectTranslations.getText(language, MONDAY),
                SubjectTranslations.getText(language, TUESDAY),
                SubjectTranslations.getText(language, WEDNESDAY),
                SubjectTranslations.getText(language, THURSDAY),
                SubjectTranslations.getText(language, FRIDAY),
                SubjectTranslations.getText(language, SATUREDAY),
                SubjectTranslations.getText(language, SUNDAY)
        };
        // dayNames[i] labels the i-th row, so the day list must hold at most seven entries in
        // Monday-to-Sunday order; an eighth row would index past the array.
        int i = 0;
        for (View v : dayViews) {
            ((TextView) v.findViewById(R.id.tvWeekday)).setText(dayNames[i]);
            ((TextInputLayout) v.findViewById(R.id.tiDosageMorning))
                    .setHint(SubjectTranslations.getText(language, DOSAGE));
            ((TextInputLayout) v.findViewById(R.id.tiDosageNoon))
                    .setHint(SubjectTranslations.getText(language, DOSAGE));
            ((TextInputLayout) v.findViewById(R.id.tiDosageEvening))
                    .setHint(SubjectTranslations.getText(language, DOSAGE));
            ((TextInputLayout) v.findViewById(R.id.tiDosageNight))
                    .setHint(SubjectTranslations.getText(language, DOSAGE));
            ((TextView) v.findViewById(R.id.tvDosageMorning))
                    .setText(SubjectTranslations.getText(language, PIECES));
            ((TextView) v.findViewById(R.id.tvDosageNoon))
                    .setText(SubjectTranslations.getText(language, PIECES));
            ((TextView) v.findViewById(R.id.tvDosageEvening))
                    .setText(SubjectTranslations.getText(language, PIECES));
            ((TextView) v.findViewById(R.id.tvDosageNight))
                    .setText(SubjectTranslations.getText(language, PIECES));
            ((TextView) v.findViewById(R.id.tvMorning))
                    .setText(SubjectTranslations.getText(language, MORNING));
            ((TextView) v.findViewById(R.id.tvNoon))
                    .setText(SubjectTranslations.getText(language, NOON));
            ((TextView) v.findViewById(R.id.tvEvening))
                    .setText(SubjectTranslations.getText(language, EVENING));
            ((TextView) v.findViewById(R.id.tvNight))
                    .setText(SubjectTranslations.getText(language, NIGHT));
            i++;
        }
    }

    /**
     * Shows the daily dosage field or the weekly one depending on the daily flag of the
     * medication.
     */
    private void updateDailyVisibility() {
        // Rows that createDayView left detached stay off screen even when set VISIBLE here, since
        // only attached rows are drawn.
        if (medication.getDailyFlag()) {
            dailyDosageView.setVisibility(View.VISIBLE);
            for (View v : dayViews) {
                v.setVisibility(View.GONE);
            }
        } else {
            dailyDosageView.setVisibility(View.GONE);
            for (View v : dayViews) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-out animation is set after the activity starts finishing, mirroring the entry
        // animation set in onCreate.
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the lock screen, wake the display and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_personal_data_medication);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // get intent data
        Integer personId = getIntent().getExtras().getInt("personId", -1);
        // The ids are indices into the persons list and into that person's medications list; -1
        // marks a missing extra.
        if (personId == -1) {
            AppLog.debug(TAG, "No personId was set in intents' extras! leaving activity");
            finish();
        }
        Integer medicationId = getIntent().getExtras().getInt("medicationId", -1);
        if (medicationId == -1) {
            AppLog.debug(TAG, "No medicationId was set in intents' extras! leaving activity");
            finish();
        }
        // Both lookups use get by index, so an id outside a list's range throws
        // IndexOutOfBoundsException.
        person = DataStore.getInstance().getPersons(this).get(personId);
        medication = person.getMedications().get(medicationId);

        // An absent editing extra means read-only.
        editing = getIntent().getExtras().getBoolean("editing", false);
        AppLog.info(TAG, "Editing mode: " + editing);
        if (editing) {
            // remove all alarms during editing;
            // they'll be set completely new again when leaving the editor.
            AlarmScheduler.cancelAllAlarms(this);
        }

        // get language
        language = (SubjectTranslations.Language) getIntent().getExtras().get("lang");

        // setup the views
        setupViews();
        // setupViews assigns the views that lockFields and fillFields use, and fillFields creates
        // the rows that applyTexts relabels, so this order must be kept.
        lockFields();

        // fill data from database into fields
        fillFields();

        // see if there is some text to translate
        applyTexts();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // give focus to some top view to remove focus from editables
        // --> this guarantees that the last entered data of the focused
        // field is saved as well.
        findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        // The header needs to be focusable in touch mode, or requestFocus has no effect in touch
        // mode. Once it takes focus, the edited field loses focus and its listener stores the
        // value before the save below.
        findViewById(R.id.tvHeader).requestFocus();

        // check if eventually all fields are empty when the screen closes --> no use of saving it
        // the dataset represents an empty medication.
        if (isFinishing() && isAllEmpty()) {
            // An empty medication is removed only when the activity is finishing, not on a mere
            // pause.
            AppLog.info(TAG, "All fields are empty --> delete medication");
            person.getMedications().remove(medication);
        }

        // Saves on every pause, covering the daily flag and any removal made above or by the
        // delete dialog.
        DataStore.getInstance().savePersons(this);

        // Runs on every pause while editing, including when settings are opened from the reminder
        // dialog, so the alarms are rebuilt from the just-saved data each time.
        if (editing) {
            // (re-)set all alarms again with its new data
            AlarmScheduler.cancelAllAlarms(this);
            AlarmScheduler.setAllAlarms(this);
        }
    }
}
