/*
 * Shows and edits one doctor of a person held in the shared DataStore, picked by the personId and
 * doctorId intent extras and opened read-only unless the editing extra is set. onCreate binds the
 * views, locks them in read mode, fills them from the Doctor and applies the labels, in that
 * order. While editing, each text field writes back into the Doctor when it loses focus and the
 * person list is saved; the subject field opens a sorted choice dialog instead. In read mode,
 * empty fields are hidden, and the address, phone, email and homepage rows start navigation, a
 * call, mail or a browser after a confirmation.
 */
package com.selravo.notfall.personaldata;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PersonalDataDoctorActivity extends AppCompatActivity {
    private static final String LOG_TAG = PersonalDataDoctorActivity.class.getSimpleName();

    /**
     * Edit fields bound in setupViews; the focus listener maps each one by view id to a single
     * Doctor setter, and isAllFieldsEmpty reads all of them.
     */
    private EditText cityEdit;
    private EditText descriptionEdit;
    private EditText detailsEdit;
    private EditText emailEdit;
    private EditText faxEdit;
    private EditText homepageEdit;
    private EditText phoneEdit;
    private EditText streetEdit;
    private EditText subjectEdit;
    private EditText zipEdit;

    private ImageView deleteButton;

    /**
     * The entry shown and changed here; it belongs to person's doctor list, so changes take effect
     * through person when the persons are saved.
     */
    private Doctor doctor;
    /**
     * Owner of doctor; the delete dialog and onPause remove doctor from this person's list.
     */
    private Person person;

    /**
     * Read from the "editing" extra, false by default; it decides in lockFieldsIfNotEditing and
     * fillFields whether fields are locked and empty ones hidden, or everything stays editable.
     */
    private boolean editing;
    /**
     * Language for subject names and labels; onCreate takes it from the "lang" extra or falls back
     * to German or English by the language resource string.
     */
    private SubjectTranslations.Language language;
    /**
     * Handles the subject field by hand: it consumes every event, so the field never takes typed
     * input, and only a quick short tap opens the subject chooser.
     */
    private View.OnTouchListener subjectTouchListener = new View.OnTouchListener() {
        // Time and position of the last ACTION_DOWN, compared against the matching ACTION_UP.
        private long downTime;
        private float downX;
        private float downY;

        // A touch counts as a tap when the finger moved under 30 pixels on each axis; e.g. down at
        // (100, 50) and up at (120, 70) gives X = 20 and Y = 20, a tap, while an up at (140, 50)
        // gives X = 40 and is treated as a swipe.
        private boolean isTap(final float downX, final float upX, final float downY, final float upY) {
            final float X = Math.abs(downX - upX);
            final float Y = Math.abs(downY - upY);

            AppLog.info(LOG_TAG, "X: " + X + " Y: " + Y);
            return (X < 30 && Y < 30);

        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Returning true on ACTION_DOWN is what keeps the following ACTION_UP coming to this
            // listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.downX = event.getX();
                this.downY = event.getY();
                this.downTime = (new Date()).getTime();

                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final float upX = event.getX();
                final float upY = event.getY();
                final long upTime = (new Date()).getTime();

                // Both rules must hold: released within 400 ms of the down event and within the 30
                // pixel box of isTap; a long press or a drag does nothing.
                if ((upTime - this.downTime) <= 400 && this.isTap(this.downX, upX, this.downY,
                        upY)) {

                    // Hides any keyboard left open by another field before the dialog is shown.
                    final InputMethodManager imm = (InputMethodManager) getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Same fallback as in onCreate, taken only if language is still null at this
                    // point.
                    if (PersonalDataDoctorActivity.this.language == null) {
                        PersonalDataDoctorActivity.this.language = "de".equals
                                (PersonalDataDoctorActivity.this.getResources().getString(R
                                        .string.language)) ?
                                SubjectTranslations.Language.GERMAN : SubjectTranslations
                                .Language.ENGLISH;
                    }

                    // Subject ids stored in Doctor are 1-based positions in this array, so subject
                    // 1 is subjectList[0]; -1 below means no subject is set.
                    final String[] subjectList = SubjectTranslations.getSubjectTexts(PersonalDataDoctorActivity.this
                            .language);
                    int subjectId = PersonalDataDoctorActivity.this.doctor.getSubject() != null ?
                            PersonalDataDoctorActivity.this.doctor.getSubject() - 1 : -1;

                    String selectedItem = null;
                    // Keeps the text of the current subject, because its position changes once the
                    // list is sorted.
                    if (subjectId != -1) {
                        selectedItem = subjectList[subjectId];
                    }
                    // Entry 0 is the "no value" choice and stays first; the subjects follow it,
                    // shifted by one.
                    final List<String> items = new ArrayList<>();
                    items.add(PersonalDataDoctorActivity.this.getResources().getString(R.string
                            .personaldata_doctor_subjects_no_value));
                    items.addAll(Arrays.asList(subjectList));
                    // Sorts only the subjects in place through the sublist view, leaving "no
                    // value" at index 0.
                    Collections.sort(items.subList(1, items.size()));
                    // Snapshot of the dialog's order, used in the callback to turn a clicked
                    // position back into a subject name.
                    final List<String> sortedItems = new ArrayList<>(items);

                    // Turns the stored subject into its position in the sorted list; e.g. with
                    // subjects {"B", "A", "C"} and subject 1 ("B"), items is {none, "A", "B", "C"}
                    // and the preselected index becomes 2.
                    if (selectedItem != null) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).equals(selectedItem)) {
                                subjectId = i;
                                break;
                            }
                        }
                    }

                    final MaterialDialog.Builder builder = new MaterialDialog
                            .Builder
                            (PersonalDataDoctorActivity.this);
                    builder.title(R.string.personaldata_doctor_field_subject);

                    builder.items(items);
                    // Reports every item tap to the callback right away; the callback then saves
                    // and dismisses the dialog itself.
                    builder.alwaysCallSingleChoiceCallback();
                    // subjectId is the preselected row, or -1 so that no row starts selected.
                    builder.itemsCallbackSingleChoice(subjectId, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(final MaterialDialog dialog, final View itemView, final int
                                which, final CharSequence text) {

                            // Maps the clicked row back to a 1-based subject id by finding its
                            // text in the unsorted array; in the example above, clicking row 1
                            // ("A") finds index 1 and stores subject 2.
                            Integer selectedItemId = which;
                            // Row 0 is "no value", which clears the subject to null.
                            if (which == 0) selectedItemId = null;
                            if (selectedItemId != null) {
                                final String[] allSubjects = SubjectTranslations.getSubjectTexts
                                        (PersonalDataDoctorActivity.this.language);
                                for (int i = 0; i < allSubjects.length; i++) {
                                    if (allSubjects[i].equals(sortedItems.get(selectedItemId))) {
                                        selectedItemId = i + 1;
                                        break;
                                    }
                                }
                            }

                            // The choice is stored and saved at once, since this field has no
                            // focus-loss handling.
                            PersonalDataDoctorActivity.this.doctor.setSubject(selectedItemId);
                            // Shows the name for the stored id, or an empty field when "no value"
                            // was picked.
                            PersonalDataDoctorActivity.this.subjectEdit.setText(which == 0 ? "" :
                                    SubjectTranslations.getSubjectText(PersonalDataDoctorActivity
                                            .this.language, PersonalDataDoctorActivity.this.doctor
                                            .getSubject()));
                            DataStore.getInstance().savePersons(PersonalDataDoctorActivity.this);

                            dialog.dismiss();

                            return true;
                        }
                    });
                    builder.show();
                }
                // ACTION_UP is consumed whether or not it counted as a tap, so a slow or moving
                // touch does nothing at all.
                return true;
            }

            // Move and cancel events are consumed too, so the EditText never handles touches here.
            return true;
        }
    };
    /**
     * Shared by every text field except subject: when a field loses focus, its text is copied into
     * the matching Doctor property and all persons are saved.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus) {
                AppLog.info(LOG_TAG, "Saving data for id: " + v.getId());
                // Dispatch is by view id; a field added later needs its own case here, or it is
                // saved without its text being copied.
                switch (v.getId()) {
                    case R.id.etDescription:
                        PersonalDataDoctorActivity.this.doctor.setDescription
                                (PersonalDataDoctorActivity.this.descriptionEdit
                                        .getText().toString());
                        break;
                    case R.id.etPhone:
                        PersonalDataDoctorActivity.this.doctor.setPhone(PersonalDataDoctorActivity
                                .this.phoneEdit.getText().toString());
                        break;
                    case R.id.etFax:
                        PersonalDataDoctorActivity.this.doctor.setFax(PersonalDataDoctorActivity.this
                                .faxEdit.getText().toString());
                        break;
                    case R.id.etEmail:
                        PersonalDataDoctorActivity.this.doctor.setEmail(PersonalDataDoctorActivity
                                .this.emailEdit.getText().toString());
                        break;
                    case R.id.etHomepage:
                        PersonalDataDoctorActivity.this.doctor.setHomepage
                                (PersonalDataDoctorActivity.this
                                        .homepageEdit.getText().toString());
                        break;
                    case R.id.etStreet:
                        PersonalDataDoctorActivity.this.doctor.setStreet(PersonalDataDoctorActivity
                                .this.streetEdit.getText().toString());
                        break;
                    case R.id.etZip:
                        PersonalDataDoctorActivity.this.doctor.setZip(PersonalDataDoctorActivity.this
                                .zipEdit.getText().toString());
                        break;
                    case R.id.etCity:
                        PersonalDataDoctorActivity.this.doctor.setCity(PersonalDataDoctorActivity
                                .this.cityEdit.getText().toString());
                        break;
                    case R.id.etDetails:
                        PersonalDataDoctorActivity.this.doctor.setDetail
                                (PersonalDataDoctorActivity.this
                                        .detailsEdit.getText().toString());
                        break;
                    default:
                }
                // Saves the whole person list on every focus loss, even for an id that matched no
                // case.
                DataStore.getInstance().savePersons(PersonalDataDoctorActivity.this);
            }
        }
    };

    /**
     * On Android 6.0 and later, asks for CALL_PHONE at run time if needed; earlier versions decide
     * at install, so the call goes straight to dialPhone.
     */
    private void checkCallPermissionAndCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {

                // Request code 257 is matched in onRequestPermissionsResult, which dials once the
                // user has answered.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE}, 257);
            } else {
                dialPhone();
            }
        } else {
            dialPhone();
        }
    }

    /**
     * Takes the number from the tvPhone row that fillFields filled, not from the edit field, and
     * builds a tel: URI from it.
     */
    private void dialPhone() {
        final Uri uri = Uri.parse("tel:" + ((TextView) findViewById(R.id.tvPhone)).getText()
                .toString());
        final Intent i;
        // Without CALL_PHONE it opens the dialer with the number entered, leaving the call to the
        // user; with the permission it starts the call directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            i = new Intent(Intent.ACTION_DIAL);
            i.setData(uri);
        } else {
            i = new Intent(Intent.ACTION_CALL, uri);
        }

        startActivity(i);
    }

    /**
     * True only when every field, subject included, is blank after trimming; a doctor with only a
     * subject chosen counts as not empty.
     */
    private boolean isAllFieldsEmpty() {
        return this.descriptionEdit.getText().toString().trim().isEmpty() &
                this.subjectEdit.getText().toString().trim().isEmpty() &
                this.phoneEdit.getText().toString().trim().isEmpty() &
                this.faxEdit.getText().toString().trim().isEmpty() &
                this.emailEdit.getText().toString().trim().isEmpty() &
                this.homepageEdit.getText().toString().trim().isEmpty() &
                this.streetEdit.getText().toString().trim().isEmpty() &
                this.zipEdit.getText().toString().trim().isEmpty() &
                this.cityEdit.getText().toString().trim().isEmpty() &
                this.detailsEdit.getText().toString().trim().isEmpty();
    }

    /**
     * Copies the Doctor into the fields; in read mode it hides empty fields and shows address,
     * phone, email and homepage as tappable rows, which stay hidden while editing.
     */
    private void fillFields() {
        this.descriptionEdit.setText(this.doctor.getDescription());
        // Description and subject are hidden only when empty and not editing, so an editor still
        // sees them blank.
        if ((this.doctor.getDescription() == null || this.doctor.getDescription().isEmpty()) && !this.editing)
            this.descriptionEdit.setVisibility(View.GONE);
        if (this.doctor.getSubject() != null)
            this.subjectEdit.setText(SubjectTranslations.getSubjectText(this.language, this.doctor.getSubject()));
        else if (!this.editing) this.subjectEdit.setVisibility(View.GONE);
        this.phoneEdit.setText(this.doctor.getPhone());
        this.faxEdit.setText(this.doctor.getFax());
        this.emailEdit.setText(this.doctor.getEmail());
        this.homepageEdit.setText(this.doctor.getHomepage());
        this.streetEdit.setText(this.doctor.getStreet());
        this.zipEdit.setText(this.doctor.getZip());
        this.cityEdit.setText(this.doctor.getCity());
        this.detailsEdit.setText(this.doctor.getDetail());
        // Details and fax hide their whole input layout rather than just the edit field.
        if ((this.doctor.getDetail() == null || this.doctor.getDetail().isEmpty()) && !this.editing) {
            this.findViewById(R.id.tiDetails).setVisibility(View.GONE);
        }
        // The address row shows one part per line by turning each ", " into a line break; the
        // navigation handler joins the parts again.
        if (this.doctor.getAddress() != null && !this.doctor.getAddress().isEmpty() &&
                !this.editing) {
            this.findViewById(R.id.rlAddress).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.tvAddress)).setText(this.doctor.getAddress()
                    .replace(", ", "\n"));
        } else {
            this.findViewById(R.id.rlAddress).setVisibility(View.GONE);
        }
        // Also fills tvPhone, the number that dialPhone reads.
        if (this.doctor.getPhone() != null && !this.doctor.getPhone().isEmpty() && !this.editing) {
            this.findViewById(R.id.rlPhone).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.tvPhone)).setText(this.doctor.getPhone());
        } else {
            this.findViewById(R.id.rlPhone).setVisibility(View.GONE);
        }
        if ((this.doctor.getFax() == null || this.doctor.getFax().isEmpty()) && !this.editing) {
            this.findViewById(R.id.tiFax).setVisibility(View.GONE);
        }
        if (this.doctor.getEmail() != null && !this.doctor.getEmail().isEmpty() && !this.editing) {
            this.findViewById(R.id.rlEmail).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.tvEmail)).setText(this.doctor.getEmail());
        } else {
            this.findViewById(R.id.rlEmail).setVisibility(View.GONE);
        }
        if (this.doctor.getHomepage() != null && !this.doctor.getHomepage().isEmpty() && !this
                .editing) {
            this.findViewById(R.id.rlHomepage).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.tvHomepage)).setText(this.doctor.getHomepage());
        } else {
            this.findViewById(R.id.rlHomepage).setVisibility(View.GONE);
        }
    }

    /**
     * Binds the fields and attaches the listeners, then sets up the delete button and the four
     * read-mode rows, each of which asks for confirmation before it acts.
     */
    private void setupViews() {
        this.descriptionEdit = this.findViewById(R.id.etDescription);
        // Each field gets its listener only if the layout has it; lockFieldsIfNotEditing and
        // fillFields then use these fields without null checks.
        if (this.descriptionEdit != null) {
            this.descriptionEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.subjectEdit = this.findViewById(R.id.etSubject);
        if (this.subjectEdit != null) {
            this.subjectEdit.setOnTouchListener(this.subjectTouchListener);
        }
        this.phoneEdit = this.findViewById(R.id.etPhone);
        if (this.phoneEdit != null) {
            this.phoneEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.faxEdit = this.findViewById(R.id.etFax);
        if (this.faxEdit != null) {
            this.faxEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.emailEdit = this.findViewById(R.id.etEmail);
        if (this.emailEdit != null) {
            this.emailEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.homepageEdit = this.findViewById(R.id.etHomepage);
        if (this.homepageEdit != null) {
            this.homepageEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.streetEdit = this.findViewById(R.id.etStreet);
        if (this.streetEdit != null) {
            this.streetEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.zipEdit = this.findViewById(R.id.etZip);
        if (this.zipEdit != null) {
            this.zipEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.cityEdit = this.findViewById(R.id.etCity);
        if (this.cityEdit != null) {
            this.cityEdit.setOnFocusChangeListener(this.focusListener);
        }
        this.detailsEdit = this.findViewById(R.id.etDetails);
        if (this.detailsEdit != null) {
            this.detailsEdit.setOnFocusChangeListener(this.focusListener);
        }
        // Deleting only takes the doctor out of the person's list and finishes; the save in
        // onPause, which also runs when finishing, stores that removal.
        this.deleteButton = this.findViewById(R.id.ivDeleteDoctor);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MaterialDialog.Builder builder = new MaterialDialog
                        .Builder(PersonalDataDoctorActivity.this);
                builder.title(R.string.dialog_peronaldata_delete_doctor_header);
                builder.content(R.string.dialog_peronaldata_delete_doctor_content);
                builder.positiveText(R.string.dialog_yes);
                builder.negativeText(R.string.dialog_no);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        PersonalDataDoctorActivity.this.person.getDoctors().remove(PersonalDataDoctorActivity.this.doctor);
                        PersonalDataDoctorActivity.this.finish();
                        // Closing plays the same slide as onBackPressed.
                        PersonalDataDoctorActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // The query is built from the tvAddress text with each ", ", line break and space turned
        // into "+"; e.g. "Main St 1\n12345 Town" becomes "Main+St+1+12345+Town".
        this.findViewById(R.id.rlAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MaterialDialog.Builder builder = new MaterialDialog
                        .Builder(PersonalDataDoctorActivity.this);
                builder.title(getString(R.string.dialog_next_doctor_navigation_header));
                builder.content(R.string.dialog_next_doctor_navigation_content);
                builder.negativeText(R.string.dialog_no);
                builder.positiveText(R.string.dialog_yes);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        // start google maps navigation intent with address as parameter
                        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + ((TextView) PersonalDataDoctorActivity.this.findViewById(R.id.tvAddress)).getText().toString().replace(", ", "+").replace("\n", "+").replace(" ", "+")));
                        PersonalDataDoctorActivity.this.startActivity(navigationIntent);
                    }
                });
                builder.show();
            }
        });
        // Confirming goes through checkCallPermissionAndCall, which may ask for CALL_PHONE first.
        this.findViewById(R.id.rlPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MaterialDialog.Builder builder = new MaterialDialog
                        .Builder(PersonalDataDoctorActivity.this);
                builder.title(getString(R.string.dialog_next_doctor_phone_header));
                builder.content(getString(R.string.dialog_next_doctor_phone_content));
                builder.negativeText(R.string.dialog_no);
                builder.positiveText(R.string.dialog_yes);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        // start dialer intent with phone number
                        checkCallPermissionAndCall();
                    }
                });
                builder.show();
            }
        });
        // The homepage comes from the Doctor itself, not from the row text.
        this.findViewById(R.id.rlHomepage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MaterialDialog.Builder builder = new MaterialDialog
                        .Builder(PersonalDataDoctorActivity.this);
                builder.title(getString(R.string.dialog_next_doctor_homepage_header));
                builder.content(getString(R.string.dialog_next_doctor_homepage_content));
                builder.negativeText(R.string.dialog_no);
                builder.positiveText(R.string.dialog_yes);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // A homepage stored without a scheme, e.g. "www.example.org", opens as http.
                        String homepage = PersonalDataDoctorActivity.this.doctor.getHomepage();
                        browserIntent.setData(Uri.parse(Uri.parse(homepage).getScheme() == null ? "http://" + homepage : homepage));
                        PersonalDataDoctorActivity.this.startActivity(browserIntent);
                    }
                });
                builder.show();
            }
        });
        // Uses ACTION_SENDTO with a mailto: URI and a chooser; if no activity can handle it, the
        // exception is logged and nothing else happens.
        this.findViewById(R.id.rlEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MaterialDialog.Builder builder = new MaterialDialog
                        .Builder(PersonalDataDoctorActivity.this);
                builder.title(getString(R.string.dialog_next_doctor_email_header));
                builder.content(getString(R.string.dialog_next_doctor_email_content));
                builder.negativeText(R.string.dialog_no);
                builder.positiveText(R.string.dialog_yes);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:" + PersonalDataDoctorActivity.this.doctor.getEmail()));
                        try {
                            PersonalDataDoctorActivity.this.startActivity(Intent.createChooser(emailIntent, PersonalDataDoctorActivity.this.getString(R.string.mail_send)));
                        } catch (final android.content.ActivityNotFoundException ex) {
                            AppLog.warn(LOG_TAG, "No email app found to send mail");
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * In read mode, turns description, subject, details and fax into plain displays, removes the
     * subject tap handler, hides the delete button and hides the phone, email, homepage, street,
     * zip and city inputs, whose values appear through the rows filled in fillFields.
     */
    private void lockFieldsIfNotEditing() {
        if (!this.editing) {
            this.descriptionEdit.setFocusable(false);
            this.descriptionEdit.setClickable(false);
            this.descriptionEdit.setCursorVisible(false);
            this.subjectEdit.setFocusable(false);
            this.subjectEdit.setClickable(false);
            this.subjectEdit.setCursorVisible(false);
            // Without this, a tap on the subject would still open the chooser and change the
            // doctor in read mode.
            this.subjectEdit.setOnTouchListener(null);
            this.detailsEdit.setFocusable(false);
            this.detailsEdit.setClickable(false);
            this.detailsEdit.setCursorVisible(false);
            this.faxEdit.setFocusable(false);
            this.faxEdit.setClickable(false);
            this.faxEdit.setCursorVisible(false);
            this.deleteButton.setVisibility(View.GONE);
            this.findViewById(R.id.tiPhone).setVisibility(View.GONE);
            this.findViewById(R.id.tiEmail).setVisibility(View.GONE);
            this.findViewById(R.id.tiHomepage).setVisibility(View.GONE);
            this.findViewById(R.id.tiStreet).setVisibility(View.GONE);
            this.findViewById(R.id.tiZip).setVisibility(View.GONE);
            this.findViewById(R.id.tiCity).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the header and the input hints with texts for the chosen language.
     */
    private void applyTranslations() {
        if (this.language == null) return;

        ((TextView) findViewById(R.id.tvHeader)).setText(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.DOCTOR));
        ((TextInputLayout) findViewById(R.id.tiDescription)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.DESCRIPTION));
        ((TextInputLayout) findViewById(R.id.tiSubject)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.SUBJECT));
        ((TextInputLayout) findViewById(R.id.tiPhone)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.PHONE));
        ((TextInputLayout) findViewById(R.id.tiHomepage)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.HOMEPAGE));
        ((TextInputLayout) findViewById(R.id.tiStreet)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.STREET));
        ((TextInputLayout) findViewById(R.id.tiZip)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.ZIP));
        ((TextInputLayout) findViewById(R.id.tiCity)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.CITY));
        ((TextInputLayout) findViewById(R.id.tiDetails)).setHint(SubjectTranslations.getText
                (this.language, SubjectTranslations.TextKey.DETAILS));

        // Writes the subject again in the translated form; a subject of 0 or null leaves the field
        // as fillFields set it.
        if (this.doctor.getSubject() != null && this.doctor.getSubject() > 0) {
            this.subjectEdit.setText(SubjectTranslations.getSubjectText(this.language, this
                    .doctor.getSubject()));
        }
    }

    /**
     * Plays the slide to the right when leaving by back, matching the slide in from onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Runs even over the lock screen and keeps the screen on while open, through the four window
     * flags; then loads the Doctor from the intent and builds the views.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_personal_data_doctor);

        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // load parameters from intent
        final Integer personId = this.getIntent().getExtras().getInt("personId", -1);
        // A missing personId or doctorId reads as -1 and closes the screen before anything else is
        // set up.
        if (personId == -1) {
            AppLog.debug(LOG_TAG, "No personId was set in intents' extras! leaving activity");
            finish();
            return;
        }
        final Integer doctorId = this.getIntent().getExtras().getInt("doctorId", -1);
        if (doctorId == -1) {
            AppLog.debug(LOG_TAG, "No doctorId was set in intents' extras! leaving activity");
            finish();
            return;
        }

        // Both ids are looked up in the shared DataStore, so this screen edits the stored objects
        // themselves.
        this.person = DataStore.getInstance().getPersons(this).get(personId);
        this.doctor = this.person.getDoctors().get(doctorId);
        this.editing = this.getIntent().getExtras().getBoolean("editing", false);
        AppLog.info(LOG_TAG, "Editing mode: " + this.editing);

        // get translation
        this.language = (SubjectTranslations.Language) this.getIntent().getExtras()
                .get("lang");
        // A language passed in the intent takes precedence; otherwise German when the language
        // resource is "de", English in every other case.
        if (language == null) {
            this.language = SubjectTranslations.Language.ENGLISH;

            if ("de".equals(this.getResources().getString(R.string.language))) {
                this.language = SubjectTranslations.Language.GERMAN;
            }
        }

        // Order matters: setupViews must bind the fields first, since lockFieldsIfNotEditing and
        // fillFields use them, and applyTranslations comes last so its subject text replaces the
        // one fillFields set.
        this.setupViews();
        this.lockFieldsIfNotEditing();
        this.fillFields();
        this.applyTranslations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Moving focus to the header makes the focused field lose focus, so the focus listener
        // copies its text into the Doctor before the save below.
        this.findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        this.findViewById(R.id.tvHeader).requestFocus();
        // A doctor whose fields are all blank after trimming is dropped from the person's list
        // when the screen closes; a pause for another app keeps it. The save below runs in all
        // cases.
        if (this.isFinishing() && this.isAllFieldsEmpty()) {
            AppLog.info(LOG_TAG, "All fields are empty --> delete doctor");
            // delete doctor
            person.getDoctors().remove(doctor);
        }
        DataStore.getInstance().savePersons(PersonalDataDoctorActivity.this);
    }

    /**
     * Handles the CALL_PHONE request made in checkCallPermissionAndCall.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Dials whatever the answer was; dialPhone checks the permission again and falls back to
        // opening the dialer when it was denied.
        switch (requestCode) {
            case 257: {
                // call permission request answered, dial or call depending on the result
                this.dialPhone();
            }
            break;
        }
    }

}
