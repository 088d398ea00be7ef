/*
 * Shows one emergency contact of a person and, in edit mode, lets the user change it, link it to a
 * phone-book entry, delete it or mark it as the default contact. In view mode it also offers a
 * confirmed call. The activity looks up the person and contact from the DataStore singleton using
 * indices passed in the intent. The form fields write back into that shared object: focus loss,
 * the relationship dialog and the checkbox each save it. onPause forces a last save, removes an
 * empty contact when the screen closes and keeps at most one default contact. Calls may first wait
 * up to five seconds for a location, so a floating address window can be started alongside the
 * call.
 */
package com.selravo.notfall.personaldata;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.EmergencyContact;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.service.FloatingAddressWindowService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;

/**
 * Request codes are plain literals shared between methods: 256 asks for READ_CONTACTS, 257 asks
 * for CALL_PHONE, and 1001 launches the phone-book picker.
 */
public class PersonalDataContactActivity extends AppCompatActivity {

    private static final String TAG = PersonalDataContactActivity.class.getSimpleName();

    private Person person;
    private EmergencyContact contact;

    private EditText descriptionField;
    private EditText relationshipField;
    private EditText phoneField;
    private EditText mailField;
    private EditText detailsField;

    private CheckBox defaultContactCheckBox;

    private ImageView deleteButton;
    private ImageView selectContactButton;
    private ImageView selectContactDoneButton;

    /**
     * Read once from the "editing" extra; false puts every view into the read-only display set up
     * by applyReadOnlyMode.
     */
    private boolean editing;

    /**
     * Null when the intent carries no "lang" extra, in which case applyLocalizedText leaves the
     * layout's own strings in place.
     */
    private SubjectTranslations.Language language;

    /**
     * locationDone and callPlaced are written and read only on the main thread (the address
     * callback hops there first). They let the address callback, the five-second timer and the
     * dialog buttons agree on who has already finished. locatingDialog holds the dialog those
     * paths dismiss.
     */
    private boolean locationDone;
    private boolean callPlaced;
    private MaterialDialog locatingDialog;
    /**
     * Set before the permission request or picker and cleared when the picker returns or the
     * permission is refused, so onPause will not delete a still-empty contact while the phone book
     * is open.
     */
    private boolean contactPickRequested = false;

    /**
     * Copies the checkbox state into the contact and saves right away. Setting the box from code
     * in loadContactFields fires this too, but only when the state actually changes.
     */
    private CompoundButton.OnCheckedChangeListener defaultContactListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppLog.debug(TAG, "Saving data for id: " + buttonView.getId());
            contact.setDefaultContact(isChecked);
            DataStore.getInstance().savePersons(PersonalDataContactActivity.this);
        }
    };

    /**
     * Looks up the views and attaches the listeners that keep the contact in sync. This must run
     * before applyReadOnlyMode, which detaches some of these listeners again in view mode.
     * Relationship gets a touch listener instead of a focus listener because its value is chosen
     * from a dialog rather than typed.
     */
    private void bindViews() {
        descriptionField = findViewById(R.id.etDescription);
        if (descriptionField != null) {
            descriptionField.setOnFocusChangeListener(focusListener);
        }
        relationshipField = findViewById(R.id.etRelationship);
        if (relationshipField != null) {
            relationshipField.setOnTouchListener(relationshipTouchListener);
        }
        phoneField = findViewById(R.id.etPhone);
        if (phoneField != null) {
            phoneField.setOnFocusChangeListener(focusListener);
        }
        mailField = findViewById(R.id.etMail);
        if (mailField != null) {
            mailField.setOnFocusChangeListener(focusListener);
        }
        detailsField = findViewById(R.id.etDetails);
        if (detailsField != null) {
            detailsField.setOnFocusChangeListener(focusListener);
        }
        defaultContactCheckBox = findViewById(R.id.cbDefaultContact);
        if (defaultContactCheckBox != null) {
            defaultContactCheckBox.setOnCheckedChangeListener(defaultContactListener);
        }
        // Makes the whole default-contact row a toggle target, not just the box; the toggle goes
        // through defaultContactListener and so is saved at once.
        findViewById(R.id.llDefaultContact).setOnClickListener(view -> {
            defaultContactCheckBox.setChecked(!defaultContactCheckBox.isChecked());
        });
        selectContactDoneButton = findViewById(R.id.ivSelectContactDone);
        // The "done" icon is only visible while the contact is linked, so tapping it offers to
        // unlink.
        selectContactDoneButton.setOnClickListener(v -> {
            showUnlinkDialog();
        });
        selectContactButton = findViewById(R.id.ivSelectContact);
        selectContactButton.setOnClickListener(v -> {
            requestContactPermission();
        });
        // A contact with a rawId is linked to a phone-book entry, so its name, phone and mail
        // fields are locked until it is unlinked.
        if (editing && contact.getRawId() != null) {
            selectContactDoneButton.setVisibility(View.VISIBLE);
            selectContactButton.setColorFilter(ContextCompat.getColor(this, R.color.Color300));
            descriptionField.setEnabled(false);
            phoneField.setEnabled(false);
            mailField.setEnabled(false);
        }
        deleteButton = findViewById(R.id.ivDeleteContact);
        // Deletion only removes the contact from the person's in-memory list and finishes. The
        // save to storage happens in onPause, which runs as the screen closes.
        deleteButton.setOnClickListener(v -> {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataContactActivity.this);
            builder.title(R.string.dialog_peronaldata_delete_contact_header);
            builder.content(R.string.dialog_peronaldata_delete_contact_content);
            builder.positiveText(R.string.dialog_yes);
            builder.negativeText(R.string.dialog_no);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    person.getContacts().remove(contact);
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                    dialog.dismiss();
                }
            });
            builder.show();
        });
        // The call row is only shown in view mode (see loadContactFields). After the user
        // confirms, permission handling and the call itself go through
        // checkCallPermissionThenCall.
        findViewById(R.id.rlPhone).setOnClickListener(view -> {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataContactActivity.this);
            builder.title(getString(R.string.dialog_next_doctor_phone_header));
            builder.content(getString(R.string.dialog_personaldata_contact_content));
            builder.negativeText(R.string.dialog_no);
            builder.positiveText(R.string.dialog_yes);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    checkCallPermissionThenCall();
                }
            });
            builder.show();
        });
    }

    /**
     * In view mode, turns the edit fields into plain text displays by removing focus, clicks and
     * cursor. The relationship touch listener is dropped, so no dialog opens. The default row
     * stays visible only if the box is checked. Phone input is hidden because the number is shown
     * in the separate call row instead.
     */
    private void applyReadOnlyMode() {
        if (!editing) {
            descriptionField.setFocusable(false);
            descriptionField.setClickable(false);
            descriptionField.setCursorVisible(false);
            relationshipField.setFocusable(false);
            relationshipField.setClickable(false);
            relationshipField.setCursorVisible(false);
            relationshipField.setOnTouchListener(null);
            mailField.setFocusable(false);
            mailField.setClickable(false);
            mailField.setCursorVisible(false);
            detailsField.setFocusable(false);
            detailsField.setClickable(false);
            detailsField.setCursorVisible(false);
            defaultContactCheckBox.setFocusable(false);
            defaultContactCheckBox.setClickable(false);
            // At this point loadContactFields has not yet run, so the checkbox still holds its
            // layout state rather than the contact's.
            if (!defaultContactCheckBox.isChecked()) {
                findViewById(R.id.llDefaultContact).setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
            selectContactButton.setVisibility(View.GONE);
            selectContactDoneButton.setVisibility(View.GONE);
            findViewById(R.id.tvDefaultContact).setOnClickListener(null);
            findViewById(R.id.llDefaultContact).setOnClickListener(null);
            findViewById(R.id.tiPhone).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces headers and hints with the chosen language's texts. It runs last in onCreate so
     * that it overrides the resource-based relationship label written by loadContactFields.
     */
    private void applyLocalizedText() {
        if (language == null) {
            return;
        }
        TextView view = findViewById(R.id.tvHeader);
        view.setText(SubjectTranslations.getText(language, SubjectTranslations.TextKey.CONTACT));
        view = findViewById(R.id.tvDefaultContact);
        view.setText(SubjectTranslations.getText(language, SubjectTranslations.TextKey.STANDARD));
        TextInputLayout textInputLayout = findViewById(R.id.tiDescription);
        textInputLayout.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.DESCRIPTION));
        textInputLayout = findViewById(R.id.tiRelationship);
        textInputLayout.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.RELATIONSHIP));
        textInputLayout = findViewById(R.id.tiPhone);
        textInputLayout.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.PHONE));
        textInputLayout = findViewById(R.id.tiMail);
        textInputLayout.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.EMAIL));
        textInputLayout = findViewById(R.id.tiDetails);
        textInputLayout.setHint(SubjectTranslations.getText(language, SubjectTranslations.TextKey.DETAILS));
        // Stored relationship values are positions in the picker list, where position 0 means none
        // and is stored as null. This three-entry list has no such slot, so the value is shifted
        // down by one: a stored 2 reads relationships[1], the FRIEND text.
        if (contact.getRelationship() != null && contact.getRelationship() > 0) {
            String[] relationships = new String[3];
            relationships[0] = SubjectTranslations.getText(language, SubjectTranslations.TextKey.FAMILY);
            relationships[1] = SubjectTranslations.getText(language, SubjectTranslations.TextKey.FRIEND);
            relationships[2] = SubjectTranslations.getText(language,SubjectTranslations.TextKey.ATTENDING_PHYSICAN);
            relationshipField.setText(relationships[contact.getRelationship() - 1]);
        }
    }

    /**
     * Before Android 6 permissions are granted at install time, so there is nothing to ask and the
     * call proceeds directly.
     */
    private void checkCallPermissionThenCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            placeCall();
            return;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under code 257, which calls
            // placeCall whether or not permission was granted.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    257
            );
        } else {
            placeCall();
        }
    }

    private void requestContactPermission() {
        // Set first, even before a permission dialog, because that dialog can already pause the
        // activity.
        contactPickRequested = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        256
                );
                return;
            }
        }

        pickContact();
    }

    /**
     * Calls the number shown in tvPhone. Without CALL_PHONE it only opens the dialer prefilled
     * with the number, which needs no permission. With the permission and the address-popup
     * preference off, it calls straight away. With the preference on and a cached location, it
     * starts the floating address window and calls. With no cached location, it starts locating
     * and lets the first of address found, "call now" or a five-second timeout place the call.
     */
    private void placeCall() {
        String phone = ((TextView) findViewById(R.id.tvPhone)).getText().toString();
        Uri uri = Uri.parse("tel:" + phone);

        // Reached, for example, after the user refuses the 257 request: onRequestPermissionsResult
        // still lands here and the user gets the dialer instead of a direct call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(uri);
            startActivity(dialIntent);
            return;
        }

        // The preference defaults to false, so without an explicit opt-in no location work is done
        // and the code falls through to the direct call at the bottom.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showaddresspopup = sharedPreferences.getBoolean("pref_show_address_popup", false);
        if (showaddresspopup) {
            // Versuche Adresse zu laden
            if (LocationHelper.getInstance().getLastLocation() == null) {
                // Trotzdem versuchen, die Adresse zu laden
                LocationHelper.getInstance().startLocationService(PersonalDataContactActivity.this, new LocationHelper.LocationHelperCallback() {
                    @Override
                    public void onLocationUpdate(Location location) {
                    }

                    @Override
                    public void onAddressFound(LocationHelper.AddressInformation address) {
                        // This first check skips posting to the UI thread after the call has been
                        // handled; the same check is repeated inside the runnable because the
                        // state can change before it runs.
                        if (locationDone) {
                            return;
                        }
                        PersonalDataContactActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancel or the timer may have come between the check above and
                                // this run.
                                if (locationDone) {
                                    return;
                                }
                                // On Android 8 and later a background start must go through
                                // startForegroundService.
                                Intent floatingIntent = new Intent(PersonalDataContactActivity.this, FloatingAddressWindowService.class);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(floatingIntent);
                                } else {
                                    startService(floatingIntent);
                                }

                                // callPlaced is already true when the user pressed "call now", so
                                // the window still opens but no second call is started.
                                if (!callPlaced && ContextCompat.checkSelfPermission(PersonalDataContactActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    //noinspection MissingPermission
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                                    startActivity(callIntent);
                                }
                                // Marking the flow done here makes the pending timer return early
                                // without stopping the location service or calling again.
                                locationDone = true;
                                callPlaced = true;
                                if (locatingDialog.isShowing()) {
                                    locatingDialog.dismiss();
                                }
                            }
                        });
                    }

                    @Override
                    public void onServiceStarted() {
                    }

                    @Override
                    public void onPermissionDenied() {
                    }

                    @Override
                    public void onPermissionDeniedPermanently() {
                    }

                    @Override
                    public void onNoProviderEnabled() {
                    }

                    @Override
                    public void onGpsDisabled() {
                    }
                });
                // Both flags are reset only after the location request has been issued, so every
                // new locating round starts from a clean state.
                locationDone = false;
                callPlaced = false;

                // Zeige "Bitte warten" & setze Handler, um nach 5 Sek zu callen
                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataContactActivity.this);
                builder.title(R.string.dialog_locating);
                builder.content(R.string.dialog_locating_please_wait);
                builder.progress(true, 100);
                // Not cancelable, so the dialog can only be left through its buttons, the address
                // callback or the timer, each of which updates the flags.
                builder.cancelable(false);
                builder.positiveText(R.string.dialog_call_immediately);
                // Calls at once but leaves locationDone false. Locating keeps running, so a later
                // address still opens the floating window, and the timer will not call a second
                // time.
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                        if (ContextCompat.checkSelfPermission(PersonalDataContactActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }
                        callPlaced = true;
                    }
                });
                builder.neutralText(R.string.dialog_cancel);
                builder.neutralColorRes(R.color.ColorPrimary);
                // Cancel sets locationDone, which makes both the address callback and the timer
                // return without calling, and stops locating.
                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        locationDone = true;
                        LocationHelper.getInstance().stopService();
                        dialog.dismiss();
                    }
                });
                locatingDialog = builder.show();

                // Handler() is bound to the main thread's looper here, so this runs on the UI
                // thread like the address runnable and the flag checks never race. Five seconds is
                // the longest the user waits before a call is placed without an address.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: an address at 3 s sets locationDone and calls; at 5 s this
                        // check returns at once. With no address, this branch dismisses the
                        // dialog, places the call and stops locating.
                        if (locationDone) {
                            return;
                        }
                        locationDone = true;
                        if (locatingDialog.isShowing()) {
                            locatingDialog.dismiss();
                        }
                        if (!callPlaced && ContextCompat.checkSelfPermission(PersonalDataContactActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                            startActivity(callIntent);
                        }
                        // Set even when the call was skipped for lack of permission, which closes
                        // the whole flow.
                        callPlaced = true;
                        LocationHelper.getInstance().stopService();
                    }
                }, 5000);

                return;
            } else {
                // A location is already known, so the window opens immediately and the call below
                // follows with no wait.
                Intent floatingIntent = new Intent(PersonalDataContactActivity.this, FloatingAddressWindowService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(floatingIntent);
                } else {
                    startService(floatingIntent);
                }
            }
        }
        //noinspection MissingPermission
        Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
        // Only reached when CALL_PHONE is granted, either with the preference off or after the
        // floating window was started from a cached location.
        startActivity(callIntent);
    }

    /**
     * Uses the non-short-circuit & so all five fields are read, and it returns true only if each
     * one is empty after trimming. A field holding only spaces counts as empty.
     */
    private boolean areAllFieldsEmpty() {
        return descriptionField.getText().toString().trim().isEmpty() &
                relationshipField.getText().toString().trim().isEmpty() &
                phoneField.getText().toString().trim().isEmpty() &
                mailField.getText().toString().trim().isEmpty() &
                detailsField.getText().toString().trim().isEmpty();
    }

    /**
     * Fills the form from the contact. Name, phone and mail come from loadName, loadPhone and
     * loadEmail, which take the activity as context. In view mode each empty value hides its row,
     * and a non-empty phone shows the call row. It is called again after linking or unlinking so
     * the form shows the new state.
     */
    private void loadContactFields() {
        descriptionField.setText(contact.loadName(this));
        if ((contact.loadName(this) == null || contact.loadName(this).isEmpty()) &&
                !editing) {
            descriptionField.setVisibility(View.GONE);
        }
        // Here the stored relationship indexes the resource array directly, unlike
        // applyLocalizedText, which shifts by one. A stored 0 never occurs, because choosing
        // position 0 stores null.
        if (contact.getRelationship() != null) {
            relationshipField.setText(getResources().getStringArray(R.array.personaldata_contact_values_relationships)[contact.getRelationship()]);
        } else if (!editing) {
            relationshipField.setVisibility(View.GONE);
        }
        phoneField.setText(contact.loadPhone(this));
        if ((contact.loadPhone(this) == null || contact.loadPhone(this).isEmpty()) &&
                !editing) {
            findViewById(R.id.tiPhone).setVisibility(View.GONE);
        }
        mailField.setText(contact.loadEmail(this));
        if ((contact.loadEmail(this) == null || contact.loadEmail(this).isEmpty()) &&
                !editing) {
            findViewById(R.id.tiMail).setVisibility(View.GONE);
        }
        defaultContactCheckBox.setChecked(contact.isDefaultContact());
        detailsField.setText(contact.getDetails());
        if ((contact.getDetails() == null || contact.getDetails().isEmpty()) &&
                !editing) {
            findViewById(R.id.tiDetails).setVisibility(View.GONE);
        }

        // Add "jetzt Anrufen" button if applicable
        if (contact.loadPhone(this) != null && !contact.loadPhone(this).isEmpty() &&
                !editing) {
            // The call row is shown only in view mode with a known number. tvPhone is the text
            // placeCall later reads as the number to dial.
            findViewById(R.id.rlPhone).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvPhone)).setText(contact.loadPhone(this));
        } else {
            findViewById(R.id.rlPhone).setVisibility(View.GONE);
        }
    }

    /**
     * Finds the raw contact rows belonging to a phone-book contact and returns the _ID of the
     * first row. It returns an empty string when the query yields no cursor or no rows. Example: a
     * contact merged from two accounts has two raw rows, and only the first one returned is kept.
     * The cursor is closed in both cases.
     */
    public String getRawContactId(String contactId) {
        Uri rawContactUri = RawContacts.CONTENT_URI;
        String[] projection = {RawContacts._ID};
        String[] selectionArgs = {contactId};

        Cursor rawContactCursor = getContentResolver().query(rawContactUri, projection,
                RawContacts.CONTACT_ID + " = ?", selectionArgs, null);

        String rawId = "";
        if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
            rawId = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));
        }
        if (rawContactCursor != null) {
            rawContactCursor.close();
        }
        return rawId;
    }

    /**
     * Opens the system contact picker; the chosen entry comes back in onActivityResult under
     * request code 1001.
     */
    public void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 1001);
    }

    /**
     * Finishes a contact pick. The pick flag is cleared for any result, including a cancel, so a
     * contact left empty can again be removed when the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The phone book has returned, with or without a pick: an empty contact may go again.
        if (requestCode == 1001) {
            contactPickRequested = false;
        }
        // A cancelled pick leaves the contact unchanged; only RESULT_OK with a data URI links it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    Uri contactData = data.getData();
                    if (contactData == null) {
                        return;
                    }

                    // The last path segment of the picked contact URI is its contact id, which
                    // getRawContactId turns into the raw contact id that is stored.
                    String contactId = contactData.getLastPathSegment();
                    String rawId = getRawContactId(contactId);

                    contact.setRawId(rawId);
                    contactPickRequested = false;
                    // Set rawId, reset others
                    contact.setId(null);
                    contact.setName(null);
                    contact.setPhone(null);
                    contact.setEmail(null);

                    // The same locked state that bindViews sets up for a contact opened while
                    // already linked.
                    selectContactDoneButton.setVisibility(View.VISIBLE);
                    selectContactButton.setColorFilter(ContextCompat.getColor(this, R.color.Color300));
                    descriptionField.setEnabled(false);
                    phoneField.setEnabled(false);
                    mailField.setEnabled(false);

                    // Refills the form from the newly linked contact. The values come through the
                    // load methods, since the locally typed name, phone and mail were just
                    // cleared.
                    loadContactFields();

                    break;
            }
        }
    }

    /**
     * Uses the mirrored slide animation so that leaving looks the reverse of the entry animation
     * set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Builds the screen for one contact. The order matters: bindViews attaches listeners,
     * applyReadOnlyMode may detach them, loadContactFields fills values, and applyLocalizedText
     * overrides labels last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear and stay lit over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_personal_data_contact);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Both ids default to -1 when absent, and -1 ends the activity before any lookup, so later
        // code can rely on person and contact being set.
        Integer personId = -1;
        if (getIntent().getExtras() != null) {
            personId = getIntent().getExtras().getInt("personId", -1);
        }
        if (personId == -1) {
            AppLog.error(TAG, "No personId was set in intents' extras! leaving activity");
            finish();
            return;
        }
        Integer contactId = -1;
        if (getIntent().getExtras() != null) {
            contactId = getIntent().getExtras().getInt("contactId", -1);
        }
        if (contactId == -1) {
            AppLog.error(TAG, "No contactId was set in intents' extras! leaving activity");
            finish();
            return;
        }
        // The ids are passed to the store's person list and the person's contact list, so edits
        // here change the objects the rest of the app reads.
        person = DataStore.getInstance().getPersons(this).get(personId);
        contact = person.getContacts().get(contactId);

        // From here on getExtras() is used without a null check; the id checks above have already
        // finished the activity if the extras were missing.
        editing = getIntent().getExtras().getBoolean("editing", false);
        AppLog.debug(TAG, "Editing mode: " + editing);

        // Cast from the extras; a missing entry yields null, which applyLocalizedText treats as
        // using the layout texts.
        language = (SubjectTranslations.Language) getIntent().getExtras().get("lang");

        bindViews();
        applyReadOnlyMode();
        loadContactFields();
        applyLocalizedText();
    }

    /**
     * Remove focus from all contained fields so automatic saving can occur and remove empty contacts
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Moving focus to the header makes any focused text field lose focus, so focusListener
        // copies its last text into the contact before the checks and save below.
        findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        findViewById(R.id.tvHeader).requestFocus();
        // A contact pick pauses this screen while the fields may still be empty. The flag keeps
        // the contact from being deleted before the picked result arrives. Whitespace-only fields
        // count as empty. Only a closing screen drops it; a pause for another app keeps it.
        if (isFinishing() && !contactPickRequested && areAllFieldsEmpty()) {
            AppLog.debug(TAG, "All fields are empty --> delete contact");
            person.getContacts().remove(contact);
        }
        // Keeps a single default: every contact of the person is cleared, then this one is set
        // again. Inside the loop the local variable shadows the field; the line after the loop
        // refers back to the field.
        if (contact.isDefaultContact()) {
            for (EmergencyContact contact : person.getContacts()) {
                contact.setDefaultContact(false);
            }
            contact.setDefaultContact(true);
        }
        DataStore.getInstance().savePersons(this);
    }

    /**
     * Turns the relationship text field into a button that opens a picker dialog. It only reacts
     * to short taps, and it consumes every touch event so the field never takes focus or shows a
     * keyboard.
     */
    private View.OnTouchListener relationshipTouchListener = new View.OnTouchListener() {

        private float downX, downY;
        private long downTime;

        // A move counts as a tap only if it stays under 30 pixels on both axes. Example: down at
        // (100,200) and up at (120,215) gives 20 and 15, a tap. Up at (140,200) gives 40 on x and
        // is ignored.
        private boolean isClick(float x1, float x2, float y1, float y2) {
            float differenceX = Math.abs(x1 - x2);
            float differenceY = Math.abs(y1 - y2);
            AppLog.debug(TAG, "X: " + differenceX + " Y: " + differenceY);
            if (differenceX < 30 && differenceY < 30) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                downTime = new Date().getTime();
                // Returning true for DOWN is needed to receive the matching UP event.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float upX = event.getX();
                float upY = event.getY();
                long thisTime = new Date().getTime();
                long holdTime = thisTime - downTime;
                // Both the 400 ms limit and the distance test must pass; a long press or a drag
                // opens nothing.
                if (holdTime <= 400 && isClick(downX, upX, downY, upY)) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) PersonalDataContactActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // A stored relationship preselects its own list position; -1 preselects
                    // nothing.
                    int selectedPosition = contact.getRelationship() != null ? contact.getRelationship() : -1;
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataContactActivity.this);
                    builder.title(R.string.personaldata_contact_field_relationship);
                    builder.items(R.array.personaldata_contact_values_relationships);
                    // Makes the callback fire on each tap, so a choice is applied and saved at
                    // once without a confirm button.
                    builder.alwaysCallSingleChoiceCallback();
                    builder.itemsCallbackSingleChoice(selectedPosition, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Position 0 clears the relationship to null and blanks the field. Any
                            // other position is stored as is and its resource label is shown, for
                            // example position 2 stores 2.
                            Integer realPos = which == 0 ? null : which;
                            contact.setRelationship(realPos);
                            String relationship = which == 0 ? "" : getResources().getStringArray(R.array.personaldata_contact_values_relationships)[contact.getRelationship()];
                            relationshipField.setText(relationship);
                            DataStore.getInstance().savePersons(PersonalDataContactActivity.this);
                            dialog.dismiss();
                            return true;
                        }
                    });
                    builder.show();
                }
            }
            // Consuming all events, including MOVE and CANCEL, is what keeps the field from
            // gaining focus.
            return true;
        }
    };

    /**
     * Handles the answers to the two permission requests. A granted contacts permission opens the
     * picker, and a refusal clears the pick flag so onPause may delete an empty contact again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 256: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    contactPickRequested = false;
                }
                break;
            }
            case 257: {
                // Called whether or not the permission was granted; placeCall itself falls back to
                // the dialer when it was refused.
                placeCall();
                break;
            }
        }
    }

    /**
     * Saves a text field's value into the contact when the field loses focus, so edits persist
     * without a save button. Relationship has no case here because it is set through its dialog;
     * the store is still saved for any view that reaches this listener.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                AppLog.debug(TAG, "Saving data for id: " + v.getId());
                int id = v.getId();
                switch (id) {
                    case R.id.etDescription:
                        contact.setName(descriptionField.getText().toString());
                        break;
                    case R.id.etDetails:
                        contact.setDetails(detailsField.getText().toString());
                        break;
                    case R.id.etMail:
                        contact.setEmail(mailField.getText().toString());
                        break;
                    case R.id.etPhone:
                        contact.setPhone(phoneField.getText().toString());
                        break;
                    default:
                        break;
                }
                // Runs on every focus loss, including the one forced in onPause, so the last typed
                // value is stored.
                DataStore.getInstance().savePersons(PersonalDataContactActivity.this);
            }
        }
    };

    /**
     * Asks for confirmation before breaking the link to the phone-book entry. On yes, it clears
     * the raw id together with the id, name, phone and mail, unlocks those fields and reloads the
     * form.
     */
    public void showUnlinkDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.dialog_peronaldata_delete_contact_link_header);
        builder.content(R.string.dialog_peronaldata_delete_contact_link_content);
        builder.positiveText(R.string.dialog_yes);
        builder.negativeText(R.string.dialog_no);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Clearing the rawId is what bindViews and onActivityResult use to decide whether
                // the fields are locked; the other values are cleared so the form reloads without
                // the linked data.
                contact.setRawId(null);
                contact.setId(null);
                contact.setName(null);
                contact.setPhone(null);
                contact.setEmail(null);
                descriptionField.setEnabled(true);
                phoneField.setEnabled(true);
                mailField.setEnabled(true);

                selectContactDoneButton.setVisibility(View.GONE);
                selectContactButton.setColorFilter(ContextCompat.getColor(PersonalDataContactActivity.this, R.color.ColorAccent));

                loadContactFields();

                dialog.dismiss();
            }
        });
        builder.show();
    }
}
