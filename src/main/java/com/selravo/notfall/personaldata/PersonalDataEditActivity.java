/*
 * Lets the user edit one stored person, chosen by the personId extra, which is used as an index
 * into DataStore's person list. Text fields copy their value into person when they lose focus and
 * save at once. Checkboxes, choice dialogs and date pickers only change person and rely on the
 * save in onPause. Each list section is rebuilt from one of the person's lists by a refresh
 * method, and its rows and add buttons start a detail activity under request codes 100 to 105,
 * whose OK result refreshes that section. A photo goes from a camera-or-gallery dialog through a
 * permission check, an image picker and a square crop into saveImage.
 */
package com.selravo.notfall.personaldata;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.CalendarUtils;
import com.selravo.notfall.alarm.ContactImageCache;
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
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.ImagePickerImpl;
import com.soundcloud.android.crop.Crop;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PersonalDataEditActivity extends AppCompatActivity implements
        ImagePickerCallback,
        DatePickerDialog.OnDateSetListener {

    private static final String TAG = PersonalDataEditActivity.class.getSimpleName();

    private EditText nameField;
    private EditText familyNameField;
    private EditText genderField;
    private EditText birthdateField;
    private EditText heightField;
    private EditText weightField;
    private EditText healthInsuranceField;
    private EditText bloodGroupField;
    private EditText rhesusFactorField;
    private CheckBox pregnantCheckBox;
    private CheckBox organDonorCheckBox;
    private CheckBox selfCheckBox;
    private ImageView personImageView;

    private EditText personalNumberField;
    private EditText carrierNumberField;
    private EditText cardNumberField;
    private EditText expireDateField;

    private LinearLayout medicationLayout;
    private LinearLayout diseaseLayout;
    private LinearLayout allergyLayout;
    private LinearLayout doctorLayout;
    private LinearLayout contactLayout;
    private LinearLayout vaccinationLayout;
    private EditText streetField;
    private EditText zipField;
    private EditText cityField;

    /**
     * The person being edited. Every listener, refresh and load method reads or writes it, so
     * onCreate must set it before bindViews and loadAllFields run.
     */
    private Person person;
    private Button addVaccinationButton;

    /**
     * Picks the language of the doctor subject texts in refreshDoctors. onCreate sets it from the
     * language string resource.
     */
    private SubjectTranslations.Language language;

    /**
     * Set by any add button, so further taps on any add button cannot append more empty items
     * before the detail activity returns. onResume clears it.
     */
    private boolean addPending = false;
    private ScrollView contentScrollView;

    private ImagePicker galleryPicker;
    /**
     * Output path returned by the camera picker. It is kept so onActivityResult can rebuild a
     * camera picker aimed at the same file when cameraPicker is null.
     */
    private String cameraOutputPath;
    private CameraImagePicker cameraPicker;
    private ChosenImage selectedImage;

    /**
     * Writes a toggled checkbox into person without saving. It also fires when loadPersonFields
     * calls setChecked with a value that differs from the box's current state, because
     * CompoundButton notifies its listener on every state change.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            AppLog.info(TAG, "Saving data for id: " + compoundButton.getId());

            switch (compoundButton.getId()) {
                case R.id.cbPregnant:
                    person.setPregnant(b);
                    break;
                case R.id.cbOrganDonor:
                    person.setOrganDonor(b);
                    break;
                case R.id.cbSelf:
                    // Alarms are cancelled before the self flags change and set again afterwards,
                    // so the new schedule is built against the updated flags.
                    AlarmScheduler.cancelAllAlarms(PersonalDataEditActivity.this);
                    // The loop variable shadows the field, so this clears the self flag on every
                    // person DataStore returns. The next line uses the field again and gives only
                    // the edited person the new value b.
                    for (Person person : DataStore.getInstance().getPersons(PersonalDataEditActivity.this)) {
                        person.setSelf(false);
                    }
                    person.setSelf(b);
                    AlarmScheduler.setAllAlarms(PersonalDataEditActivity.this);
                    break;
            }
        }
    };

    /**
     * Below API 23 there are no runtime permissions, so the picker starts directly. Otherwise read
     * and write storage are requested under code 107, and a grant continues with startGalleryPicker.
     */
    private void ensureGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED || permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        107);
                return;
            }
        }

        startGalleryPicker();
    }

    /**
     * Below API 23 the picker starts directly. Otherwise camera and read storage are requested
     * under code 106, and a grant continues with startCameraPicker.
     */
    private void ensureCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED || permissionCheckRead != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        106);
                return;
            }
        }

        startCameraPicker();
    }

    /**
     * Builds a new gallery picker on every call and asks it for images of at most 500 by 500
     * pixels. Because this activity is the callback, the choice comes back through onImagesChosen.
     */
    private void startGalleryPicker() {
        galleryPicker = new ImagePicker(this);
        galleryPicker.setRequestId(1234);
        galleryPicker.ensureMaxSize(500, 500);
        galleryPicker.shouldGenerateMetadata(true);
        galleryPicker.shouldGenerateThumbnails(true);
        galleryPicker.setImagePickerCallback(this);
        galleryPicker.pickImage();
    }

    /**
     * The camera picker caches its photo in the app directory on external storage. pickImage
     * returns that output path, which is stored for the rebuild in onActivityResult.
     */
    private void startCameraPicker() {
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.setDebugglable(true);
        cameraPicker.setCacheLocation(CacheLocation.EXTERNAL_STORAGE_APP_DIR);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.shouldGenerateMetadata(true);
        cameraPicker.shouldGenerateThumbnails(true);
        cameraOutputPath = cameraPicker.pickImage();
    }

    @Override
    public void onError(String mediaPath) {
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // An empty list stops here. Only the first image of a non-empty list is ever used.
        if (images.isEmpty()) return;
        // Posts the work to the main thread, so the crop start and file handling run there
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (images.get(0) == null) return;
                // The crop always writes to the same file named Notfallhilfe in the cache
                // directory. onActivityResult reads it back through Crop.getOutput.
                File thumbnailsPath = new File(PersonalDataEditActivity.this.getCacheDir(), "Notfallhilfe");
                Uri uriOut = Uri.fromFile(thumbnailsPath);
                Crop crop = Crop.of(Uri.parse(images.get(0).getQueryUri()), uriOut);
                crop.asSquare();
                crop.start(PersonalDataEditActivity.this);
                // selectedImage is kept for the crop result, where saveImage takes the stored file
                // name from selectedImage.getThumbnailPath().
                selectedImage = images.get(0);
                try {
                    // Display and saving both use the crop output, not these thumbnails. Their
                    // path strings stay in selectedImage and remain usable as names after the
                    // files are gone.
                    new File(images.get(0).getThumbnailPath()).delete();
                    new File(images.get(0).getThumbnailSmallPath()).delete();
                } catch (Exception ex) {
                    Log.e(TAG, "run: Could not delete thumbnails", ex);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and any other result is ignored here. onResume still runs
        // after this callback and reloads all fields anyway.
        if (resultCode == RESULT_OK) {
            ImagePickerImpl picker = null;
            // For 3111 and 4222 a picker is built when the field is still null, as in an activity
            // instance that never started one. The result is then handed to picker.submit below.
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                if (galleryPicker == null) {
                    galleryPicker = new ImagePicker(this);
                    galleryPicker.setImagePickerCallback(this);
                }
                picker = galleryPicker;
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(this);
                    cameraPicker.setImagePickerCallback(this);
                    cameraPicker.reinitialize(cameraOutputPath);
                }
                picker = cameraPicker;
            } else if (requestCode == Crop.REQUEST_CROP) {
                try {
                    // Loads the cropped square from the crop output URI. An IOException skips both
                    // display and saving and is only logged.
                    Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
                    personImageView.setImageBitmap(bm);
                    personImageView.clearColorFilter();
                    // saveImage depends on selectedImage, which onImagesChosen set before it
                    // started the crop.
                    saveImage(bm);
                    try {
                        // The thumbnail may already be gone after the delete in onImagesChosen. In
                        // that case File.delete just returns false.
                        new File(selectedImage.getThumbnailPath()).delete();
                    } catch (Exception ex) {
                        Log.e(TAG, "run: Could not delete thumbnails", ex);
                    }
                } catch (IOException e) {
                    AppLog.error(TAG, "Failed cropping bitmap", e);
                }
                // Returning here keeps the crop branch from reaching picker.submit with a null picker.
                return;
            } else {
                // Codes 100 to 105 come from the detail activities started by rows and add
                // buttons. Each code refreshes its section and scrolls to that section's header
                // only when the view sits at the very top. For example, returning from an allergy
                // with scrollY 0 jumps to the allergy header, while scrollY 350 keeps the current
                // position. Unknown codes return without work.
                switch (requestCode) {
                    case 100:
                        refreshDiseases();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderDiseases).getTop());
                        return;
                    case 101:
                        refreshDoctors();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderDoctors).getTop());
                        return;
                    case 102:
                        refreshAllergies();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderAllergies).getTop());
                        return;
                    case 104:
                        refreshMedications();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderMedication).getTop());
                        return;
                    case 103:
                        refreshContacts();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderContacts).getTop());
                        return;
                    case 105:
                        refreshVaccinations();
                        if (contentScrollView.getScrollY() != 0)
                            return;
                        contentScrollView.scrollTo(0, findViewById(R.id.tvHeaderVaccinations).getTop());
                        return;
                    default:
                        return;
                }
            }
            // Only gallery and camera results reach this line, and both set a non-null picker. The
            // picker processes the returned data and reports the images through the callback set
            // on it.
            picker.submit(data);
        }
    }

    /**
     * Inflates one list row, sets its header and footer text, appends it as the last child and
     * returns it, so the caller can attach a click listener. The row height is 60 dp converted to
     * pixels. For example, densityDpi 480 gives 480 / 160 * 60 = 180 px, and the int cast
     * truncates any fraction.
     */
    private View addRow(final LinearLayout linearLayout, String header, final String footer) {
        // Inflating with attachToRoot false leaves adding the row to addView below, which adds it
        // exactly once with explicit layout params.
        final View row = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.personal_data_row_item, linearLayout, false);
        TextView headerView = row.findViewById(R.id.header);
        TextView footerView = row.findViewById(R.id.footer);
        headerView.setText(header);
        footerView.setText(footer);
        float height = getResources().getDisplayMetrics().densityDpi / 160.0f * 60.0f;
        linearLayout.addView(row, linearLayout.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height));
        return row;
    }

    /**
     * Handles touches on the picker fields: gender, birthdate, blood group, rhesus factor and
     * expire date. It returns true for every event, so the EditText never processes the touch
     * itself. Its only effect is a dialog after a tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downX, downY;
        private long downTime;

        // A touch counts as a tap when the finger barely moved
        private boolean withinTapSlop(final float x, final float x2, final float y, final float y2) {
            float diffX = Math.abs(x - x2);
            float diffY = Math.abs(y - y2);
            AppLog.info(TAG, "X: " + diffX + " Y: " + diffY);
            // Both axes must move less than 30 pixels. Down at (100, 200) and up at (120, 215)
            // differ by 20 and 15 and count as a tap. Up at (100, 240) differs by 40 on y and does
            // not.
            return diffX < 30 && diffY < 30;
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // Only ACTION_DOWN and ACTION_UP are examined. Moves and other actions fall through to
            // the final return true.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                downTime = new Date().getTime();

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                final float upX = event.getX();
                final float upY = event.getY();

                // A tap also needs at most 400 ms between down and up, measured by wall-clock
                // time. Longer presses and drags are swallowed without a dialog. A tap hides the
                // soft keyboard before any dialog opens.
                if (new Date().getTime() - downTime <= 400 && withinTapSlop(downX, upX, downY, upY)) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    return true;
                }

                AppLog.info(TAG, "Showing single selection dialog for view: " + view.getId());

                final int id;

                int title = -1;
                int values = -1;
                int checked = 0;

                // Date fields open the date picker and return at once. The three choice fields set
                // the dialog title, the item array and the preselected index. Any other view id
                // leaves values at -1, which ends the handler below.
                switch (view.getId()) {
                    case R.id.etBirthdate:
                        showDatePicker("birthdate", person.getBirthdate());
                        return true;
                    case R.id.etExpireDate:
                        showDatePicker("expiredate", person.getExpireDate());
                        return true;
                    case R.id.etGender:
                        id = R.id.etGender;
                        values = R.array.personaldata_values_gender;
                        title = R.string.personaldata_field_gender;

                        // A null gender leaves item 0 preselected, and the callback treats item 0
                        // as no value.
                        if (person.getGender() != null) {
                            checked = person.getGender();
                        }

                        break;
                    case R.id.etRhesusFactor:
                        id = R.id.etRhesusFactor;
                        values = R.array.personaldata_values_rhesus_factor;
                        title = R.string.personaldata_field_rhesus_factor;

                        if (person.getRhesusFactor() != null) {
                            checked = person.getRhesusFactor();
                        }

                        break;
                    case R.id.etBloodGroup:
                        id = R.id.etBloodGroup;
                        values = R.array.personaldata_values_blood_group;
                        title = R.string.personaldata_field_blood_group;

                        if (person.getBloodGroup() != null) {
                            checked = person.getBloodGroup();
                        }

                        break;
                    default:
                        id = -1;
                }

                if (values == -1) {
                    return true;
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataEditActivity.this);
                builder.title(title);
                builder.items(values);
                // With alwaysCallSingleChoiceCallback the callback runs on every item tap. The
                // callback dismisses the dialog itself, so one tap both stores the choice and
                // closes the dialog.
                builder.alwaysCallSingleChoiceCallback();

                builder.itemsCallbackSingleChoice(checked, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // Item 0 stands for no value and is stored as null. Any other position is
                        // stored as that array index, and the field then shows the array item at
                        // the stored index. For example, which 2 stores 2 and shows item 2 of the
                        // matching array.
                        Integer checked = (which == 0) ? null : (which);
                        EditText field;

                        switch (id) {
                            case R.id.etGender:
                                person.setGender(checked);
                                field = genderField;
                                if (which != 0) {
                                    field.setText(getResources().getStringArray(R.array.personaldata_values_gender)[person.getGender()]);
                                    // Only a non-empty gender choice re-evaluates the pregnant
                                    // row. Item 0 just clears the text.
                                    updatePregnantVisibility();
                                } else
                                    field.setText("");

                                break;
                            case R.id.etRhesusFactor:
                                person.setRhesusFactor(checked);
                                field = rhesusFactorField;
                                if (which != 0) {
                                    field.setText(getResources().getStringArray(R.array.personaldata_values_rhesus_factor)[person.getRhesusFactor()]);
                                } else
                                    field.setText("");

                                break;
                            case R.id.etBloodGroup:
                                person.setBloodGroup(checked);
                                field = bloodGroupField;
                                if (which != 0) {
                                    field.setText(getResources().getStringArray(R.array.personaldata_values_blood_group)[person.getBloodGroup()]);
                                } else
                                    field.setText("");

                                break;
                        }

                        materialDialog.dismiss();
                        return true;
                    }
                });

                builder.show();
            }
            return true;
        }
    };

    /**
     * Gender index 2 hides the pregnant row and unchecks its box, and checkedChangeListener then
     * stores false as well. INVISIBLE keeps the row's space in the layout. A null gender or any
     * other index makes the row visible again.
     */
    private void updatePregnantVisibility() {
        if (person.getGender() != null && person.getGender() == 2) {
            findViewById(R.id.llPregnant).setVisibility(View.INVISIBLE);
            pregnantCheckBox.setChecked(false);
        } else {
            findViewById(R.id.llPregnant).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view and attaches its listener. Free-text fields save on focus loss through
     * focusListener, picker fields use touchListener and checkboxes use checkedChangeListener. The
     * labels beside the checkboxes flip their box, which runs the same listener.
     */
    private void bindViews() {
        contentScrollView = findViewById(R.id.svPersonalDataEditContent);

        nameField = findViewById(R.id.etName);
        nameField.setOnFocusChangeListener(focusListener);

        familyNameField = findViewById(R.id.etFamilyName);
        familyNameField.setOnFocusChangeListener(focusListener);

        streetField = findViewById(R.id.etStreet);
        streetField.setOnFocusChangeListener(focusListener);

        zipField = findViewById(R.id.etZip);
        zipField.setOnFocusChangeListener(focusListener);

        cityField = findViewById(R.id.etCity);
        cityField.setOnFocusChangeListener(focusListener);

        genderField = findViewById(R.id.etGender);
        genderField.setOnTouchListener(touchListener);

        birthdateField = findViewById(R.id.etBirthdate);
        birthdateField.setOnTouchListener(touchListener);

        heightField = findViewById(R.id.etHeight);
        heightField.setOnFocusChangeListener(focusListener);

        weightField = findViewById(R.id.etWeight);
        weightField.setOnFocusChangeListener(focusListener);

        healthInsuranceField = findViewById(R.id.etHealthInsuranceNumber);
        healthInsuranceField.setOnFocusChangeListener(focusListener);

        bloodGroupField = findViewById(R.id.etBloodGroup);
        bloodGroupField.setOnTouchListener(touchListener);

        rhesusFactorField = findViewById(R.id.etRhesusFactor);
        rhesusFactorField.setOnTouchListener(touchListener);

        pregnantCheckBox = findViewById(R.id.cbPregnant);
        pregnantCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        organDonorCheckBox = findViewById(R.id.cbOrganDonor);
        organDonorCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        selfCheckBox = findViewById(R.id.cbSelf);
        selfCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        findViewById(R.id.tvPregnant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pregnantCheckBox.setChecked(!pregnantCheckBox.isChecked());
            }
        });

        findViewById(R.id.tvOrganDonor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                organDonorCheckBox.setChecked(!organDonorCheckBox.isChecked());
            }
        });

        findViewById(R.id.llSelf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selfCheckBox.setChecked(!selfCheckBox.isChecked());
            }
        });
        // The click listener of the image view is attached in loadPersonFields, not here.
        personImageView = findViewById(R.id.ivPersonImage);

        personalNumberField = findViewById(R.id.etPersonalNumber);
        personalNumberField.setOnFocusChangeListener(focusListener);

        carrierNumberField = findViewById(R.id.etCarrierNumber);
        carrierNumberField.setOnFocusChangeListener(focusListener);

        cardNumberField = findViewById(R.id.etCardNumber);
        cardNumberField.setOnFocusChangeListener(focusListener);

        expireDateField = findViewById(R.id.etExpireDate);
        expireDateField.setOnTouchListener(touchListener);

        medicationLayout = findViewById(R.id.llMedication);
        Button addNewMedication = findViewById(R.id.tvAddNewMedication);
        addNewMedication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends an empty medication and passes its index, the list size minus one, to
                // the detail activity. For example, with three medications the new one gets index
                // 3. The other add buttons below follow the same pattern with their own list,
                // extra key and request code.
                if (!addPending) {
                    person.getMedications().add(new MedicationSchedule());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataMedicationActivity.class);
                    intent.putExtra("medicationId", person.getMedications().size() - 1);
                    // The personId is forwarded from this activity's own extras, so the detail
                    // activity looks up the same person.
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 104);
                }
                addPending = true;
            }
        });

        diseaseLayout = findViewById(R.id.llDiseases);
        Button addNewDisease = findViewById(R.id.tvAddNewDisease);
        addNewDisease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addPending) {
                    person.getDiseases().add(new Diagnosis());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataDiseaseActivity.class);
                    intent.putExtra("diseaseId", person.getDiseases().size() - 1);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 100);
                }
                addPending = true;
            }
        });

        allergyLayout = findViewById(R.id.llAllergies);
        Button addNewAllergy = findViewById(R.id.tvAddNewAllergy);
        addNewAllergy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addPending) {
                    person.getAllergies().add(new Allergy());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataAllergyActivity.class);
                    intent.putExtra("allergyId", person.getAllergies().size() - 1);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 102);
                }
                addPending = true;
            }
        });

        doctorLayout = findViewById(R.id.llDoctors);
        Button addNewDoctor = findViewById(R.id.tvAddNewDoctor);
        addNewDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addPending) {
                    person.getDoctors().add(new Doctor());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataDoctorActivity.class);
                    intent.putExtra("doctorId", person.getDoctors().size() - 1);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 101);
                }
                addPending = true;
            }
        });

        contactLayout = findViewById(R.id.llContacts);
        Button addNewContact = findViewById(R.id.tvAddNewContact);
        addNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addPending) {
                    person.getContacts().add(new EmergencyContact());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataContactActivity.class);
                    intent.putExtra("contactId", person.getContacts().size() - 1);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 103);
                }
                addPending = true;
            }
        });

        vaccinationLayout = findViewById(R.id.llVaccinations);
        addVaccinationButton = findViewById(R.id.tvAddNewVaccination);
        addVaccinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addPending) {
                    person.getVaccinations().add(new Vaccination());
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataVaccinationActivity.class);
                    intent.putExtra("vaccinationId", person.getVaccinations().size() - 1);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 105);
                }
                addPending = true;
            }
        });

    }

    /**
     * Offers camera or gallery. Either choice first checks runtime permissions, which can move the
     * picker start into onRequestPermissionsResult.
     */
    private void showPhotoDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.dialog_personaldata_taking_photo_header);
        builder.content(R.string.dialog_personaldata_taking_photo_content);
        builder.negativeText(R.string.dialog_gallery);
        builder.positiveText(R.string.dialog_camera);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                ensureCameraPermission();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                ensureGalleryPermission();
            }
        });
        builder.show();
    }

    /**
     * Stores the last path segment of selectedImage.getThumbnailPath() as the person's image file name;
     * "x/y/img.png" becomes "img.png". The app-private file (mode 0 is MODE_PRIVATE) holds a
     * Java-serialized byte array of PNG data, so readers must deserialize it before decoding. The
     * image cache gets the unscaled bitmap. Any failure outside the inner block, such as a null
     * selectedImage, ends in the toast.
     */
    private void saveImage(Bitmap bitmap) {
        try {
            String fileName = selectedImage.getThumbnailPath();
            if (selectedImage.getThumbnailPath().contains("/"))
                fileName = selectedImage.getThumbnailPath().substring(selectedImage.getThumbnailPath().lastIndexOf("/") + 1);
            person.setImagePath(fileName);

            try {
                // MODE_PRIVATE truncates an existing file of the same name, so a later image with
                // the same thumbnail name replaces the stored one.
                FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Scaled to exactly 400 by 400 pixels. The crop is square, so the aspect ratio is
                // kept.
                Bitmap outBitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // If compression fails, the file holds only the object-stream header and no byte
                // array.
                if (outBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    oos.writeObject(stream.toByteArray());
                }
                // Closing the ObjectOutputStream also closes the FileOutputStream it wraps.
                oos.close();
                ContactImageCache.putImage(person, bitmap);
            } catch (Exception ex) {
                AppLog.error(TAG, "Failed resizing bitmap", ex);
            }
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), "Fehler beim Speichern des Bildes. Bitte wenden Sie sich an den Support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the form and rebuilds all six list sections from person. It runs in onCreate and again
     * on every onResume.
     */
    private void loadAllFields() {
        loadPersonFields();
        loadCardFields();
        refreshMedications();
        refreshDiseases();
        refreshAllergies();
        refreshDoctors();
        refreshContacts();
        refreshVaccinations();
    }

    private void refreshAllergies() {
        // Clearing the layout first keeps each rebuild from duplicating rows. Each row captures
        // its list position as index, which matches the list only until the list changes and the
        // section is rebuilt.
        allergyLayout.removeAllViews();
        int i = 0;
        for (final Allergy allergy : person.getAllergies()) {
            String footer = "";
            if (allergy.getIntensity() != null) {
                // The intensity is an index into the intensity array. A null intensity leaves the
                // footer empty.
                footer = getResources().getStringArray(R.array.personaldata_allergy_values_intensity)[allergy.getIntensity()];
            }
            final int index = i;
            addRow(allergyLayout, allergy.getDescription(), footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataAllergyActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("allergyId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 102);
                }
            });
            i++;
        }
    }

    private void refreshDiseases() {
        diseaseLayout.removeAllViews();
        int i = 0;
        for (final Diagnosis diagnosis : person.getDiseases()) {
            String footer = "";
            final String sinceText = diagnosis.getSinceText();
            if (sinceText != null) {
                // The footer is the localized since label, a colon and the since text. A null
                // since text leaves it empty.
                footer = getResources().getString(R.string.personaldata_text_since) + ": " + sinceText;
            }
            final int index = i;
            addRow(diseaseLayout, diagnosis.getDescription(), footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataDiseaseActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("diseaseId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 100);
                }
            });
            i++;
        }
    }

    private void refreshDoctors() {
        doctorLayout.removeAllViews();
        int i = 0;
        for (final Doctor doctor : person.getDoctors()) {
            String footer = "";
            if (doctor.getSubject() != null) {
                // The subject text comes in the language chosen in onCreate. A null subject leaves
                // the footer empty.
                footer = SubjectTranslations.getSubjectText(language, doctor.getSubject());
            }
            final int index = i;
            addRow(doctorLayout, doctor.getDescription(), footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataDoctorActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("doctorId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 101);
                }
            });
            i++;
        }
    }

    private void refreshMedications() {
        medicationLayout.removeAllViews();
        int i = 0;
        for (final MedicationSchedule medication : person.getMedications()) {
            final int index = i;
            // The footer is the medication's formatted days. The row click reopens the medication
            // at its list position.
            addRow(medicationLayout, medication.getDescription(), medication.formatDays(this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataMedicationActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("medicationId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 104);
                }
            });
            i++;
        }
    }

    private void refreshContacts() {
        contactLayout.removeAllViews();
        int i = 0;
        for (final EmergencyContact contact : person.getContacts()) {
            String footer = "";
            // Footer cases: a relationship with the default flag gives the relationship, a dash
            // and the default label. A relationship alone gives only the relationship. The default
            // flag alone gives only the label. Neither leaves the footer empty.
            if (contact.getRelationship() != null) {
                footer = getResources().getStringArray(R.array.personaldata_contact_values_relationships)[contact.getRelationship()];
                if (contact.isDefaultContact()) {
                    footer += " - " + getResources().getString(R.string.personaldata_contact_text_default_contact);
                }
            } else if (contact.isDefaultContact()) {
                footer += getResources().getString(R.string.personaldata_contact_text_default_contact);
            }
            final int index = i;
            addRow(contactLayout, contact.loadName(this), footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataContactActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("contactId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 103);
                }
            });
            i++;
        }
    }

    private void refreshVaccinations() {
        vaccinationLayout.removeAllViews();
        int i = 0;
        for (final Vaccination vaccination : person.getVaccinations()) {
            // The footer appears only when the vaccination has dates, and then shows the last date
            // text after its label.
            String footer = vaccination.getVaccinationDates().isEmpty() ? "" : getString(R.string.personaldata_vaccination_field_last_vaccination) + ": " + vaccination.getLastDateText();
            String header = "";
            // The description is an index into the vaccination types array, not free text. A null
            // description leaves the header empty.
            if (vaccination.getDescription() != null) {
                header = getResources().getStringArray(R.array.personaldata_vaccination_values_types)[vaccination.getDescription()];
            }
            final int index = i;
            addRow(vaccinationLayout, header, footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(PersonalDataEditActivity.this, PersonalDataVaccinationActivity.class);
                    intent.putExtra("personId", getIntent().getExtras().getInt("personId"));
                    intent.putExtra("vaccinationId", index);
                    intent.putExtra("editing", true);
                    startActivityForResult(intent, 105);
                }
            });
            i++;
        }
    }

    /**
     * Null values leave a field's current text unchanged instead of clearing it. This matters
     * because the method runs again on every resume.
     */
    private void loadCardFields() {
        if (person.getPersonalNumber() != null)
            personalNumberField.setText(person.getPersonalNumber());
        if (person.getCarrierNumber() != null)
            carrierNumberField.setText(person.getCarrierNumber());
        if (person.getCardNumber() != null)
            cardNumberField.setText(person.getCardNumber());
        if (person.getExpireDateText() != null)
            expireDateField.setText(person.getExpireDateText());
    }

    /**
     * As in loadCardFields, null values are skipped. Choice values are shown as the array item at
     * their stored index.
     */
    private void loadPersonFields() {
        if (person.getName() != null) nameField.setText(person.getName());
        if (person.getFamilyName() != null) familyNameField.setText(person.getFamilyName());
        if (person.getStreet() != null) streetField.setText(person.getStreet());
        if (person.getZip() != null) zipField.setText(person.getZip());
        if (person.getCity() != null) cityField.setText(person.getCity());
        if (person.getGender() != null) {
            genderField.setText(getResources().getStringArray(R.array.personaldata_values_gender)[person.getGender()]);
            updatePregnantVisibility();
        }

        if (person.getBirthdate() != null) {
            birthdateField.setText(person.getBirthdateText());
        }

        if (person.getPersonHeightText() != null) heightField.setText(person.getPersonHeightText());
        if (person.getPersonWeightText() != null)
            weightField.setText(person.getPersonWeightText());

        if (person.getHealthInsuranceNumber() != null)
            healthInsuranceField.setText(person.getHealthInsuranceNumber());

        if (person.getBloodGroup() != null)
            bloodGroupField.setText(getResources().getStringArray(R.array.personaldata_values_blood_group)[person.getBloodGroup()]);
        if (person.getRhesusFactor() != null)
            rhesusFactorField.setText(getResources().getStringArray(R.array.personaldata_values_rhesus_factor)[person.getRhesusFactor()]);

        // setChecked runs checkedChangeListener when the state differs. So loading a self flag
        // that differs from the box's state also cancels and resets all alarms.
        if (person.isSelf() != null) selfCheckBox.setChecked(person.isSelf());
        if (person.getPregnant() != null) pregnantCheckBox.setChecked(person.getPregnant());
        if (person.getOrganDonor() != null)
            organDonorCheckBox.setChecked(person.getOrganDonor());

        // With an image path, the cached bitmap is shown, and a null result from the cache leaves
        // the view as it was. Without a path, a camera icon tinted in the primary color is shown.
        if (person.getImagePath() != null) {
            Bitmap preview_bitmap = ContactImageCache.getPersonImage(this, person);
            if (preview_bitmap != null) {
                personImageView.setImageBitmap(preview_bitmap);
                personImageView.clearColorFilter();
            }
        } else {
            personImageView.setImageResource(R.drawable.ic_photo_camera_white_48dp);
            personImageView.setColorFilter(ContextCompat.getColor(this, R.color.ColorPrimary));
        }

        personImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoDialog();
            }
        });
    }

    /**
     * Applied by setRawInputTypes to all picker fields, whose touches touchListener consumes. From
     * API 15 a field gets a plain text raw type and selectable text. Below API 15 it gets no input
     * type but stays focusable.
     */
    public void configureDateField(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextIsSelectable(true);
        } else {
            editText.setRawInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        }
    }

    /**
     * On focus loss, copies the field's text into person and then saves all persons. Gaining focus
     * does nothing. The save also runs for an id that matches no case, so any view using this
     * listener triggers it.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                AppLog.info(TAG, "Saving data for id: " + view.getId());
                switch (view.getId()) {
                    case R.id.etName:
                        person.setName(nameField.getText().toString());
                        break;
                    case R.id.etFamilyName:
                        person.setFamilyName(familyNameField.getText().toString());
                        break;
                    case R.id.etStreet:
                        person.setStreet(streetField.getText().toString());
                        break;
                    case R.id.etZip:
                        person.setZip(zipField.getText().toString());
                        break;
                    case R.id.etCity:
                        person.setCity(cityField.getText().toString());
                        break;
                    case R.id.etHeight:
                        person.setPersonHeight(heightField.getText().toString());
                        break;
                    case R.id.etWeight:
                        person.setPersonWeight(weightField.getText().toString());
                        break;
                    case R.id.etHealthInsuranceNumber:
                        person.setHealthInsuranceNumber(healthInsuranceField.getText().toString());
                        break;
                    case R.id.etPersonalNumber:
                        person.setPersonalNumber(personalNumberField.getText().toString());
                        break;
                    case R.id.etCarrierNumber:
                        person.setCarrierNumber(carrierNumberField.getText().toString());
                        break;
                    case R.id.etCardNumber:
                        person.setCardNumber(cardNumberField.getText().toString());
                        break;
                }
                DataStore.getInstance().savePersons(PersonalDataEditActivity.this);
            }
        }
    };

    private void showDatePicker(String tag, Calendar selected) {
        // The picker opens at the stored date, or at today when no date is stored.
        Calendar now = Calendar.getInstance();

        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                (!(selected == null)) ? selected.get(Calendar.YEAR) : now.get(Calendar.YEAR),
                (!(selected == null)) ? selected.get(Calendar.MONTH) : now.get(Calendar.MONTH),
                (!(selected == null)) ?  selected.get(Calendar.DAY_OF_MONTH) : now.get(Calendar.DAY_OF_MONTH)
        );

        final String finalTag = tag;
        // Cancelling asks whether to delete an existing date, and with no stored date it simply
        // closes. Only the yes answer clears the stored value and the field text.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if ("birthdate".equals(finalTag) && person.getBirthdate() == null) {
                    return;
                } else if ("expiredate".equals(finalTag) && person.getExpireDate() == null) {
                    return;
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(PersonalDataEditActivity.this);
                builder.title(R.string.dialog_peronaldata_delete_date_header);
                builder.content(R.string.dialog_peronaldata_delete_date_content);
                builder.positiveText(R.string.dialog_yes);
                builder.negativeText(R.string.dialog_no);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        if ("birthdate".equals(finalTag)) {
                            person.setBirthdate(null);
                            birthdateField.setText("");
                        } else if ("expiredate".equals(finalTag)) {
                            person.setExpireDate(null);
                            expireDateField.setText("");
                        }
                    }
                });
                builder.show();
            }
        });

        if ("birthdate".equals(tag)) {
            // A birthdate cannot lie after the moment the picker is built. Expire dates get no
            // upper limit.
            datePickerDialog.setMaxDate(Calendar.getInstance());
        }

        // When markYearHowToShown returns false, a non-cancelable note about picking the year
        // comes first, and its OK button opens the picker. Otherwise the picker opens directly.
        // The tag passed to show is read back in onDateSet.
        if (!DataStore.getInstance().markYearHowToShown(this)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.note);
            builder.content(R.string.dialog_how_to_select_year_content);
            builder.positiveText(R.string.dialog_ok);
            builder.cancelable(false);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    datePickerDialog.show(getSupportFragmentManager(), finalTag);
                }
            });
            builder.show();
        } else {
            datePickerDialog.show(getSupportFragmentManager(), finalTag);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datepickerdialog, int year, int month, int day) {
        AppLog.info(TAG, "Picked date: " + day + "-" + month + "-" + year);
        // The dialog tag set in showDatePicker decides which date changes. Day, month and year go
        // unchanged to CalendarUtils.createCalendar, and the field then shows person's formatted
        // text.
        if ("expiredate".equals(datepickerdialog.getTag())) {
            person.setExpireDate(CalendarUtils.createCalendar(day, month, year));
            expireDateField.setText(person.getExpireDateText());
        } else if ("birthdate".equals(datepickerdialog.getTag())) {
            person.setBirthdate(CalendarUtils.createCalendar(day, month, year));
            birthdateField.setText(person.getBirthdateText());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the default back handling, so the slide-right transition replaces the
        // default exit animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_edit);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // A missing personId defaults to -1 and ends the activity before any view is bound,
        // because every later step needs person.
        final Integer personId = getIntent().getExtras().getInt("personId", -1);
        if (personId == -1) {
            AppLog.debug(TAG, "No personId was set in intents' extras! leaving activity");
            finish();
            return;
        }

        // English is the default. German applies only when the language string resource equals de.
        language = SubjectTranslations.Language.ENGLISH;
        if ("de".equals(getResources().getString(R.string.language))) {
            language = SubjectTranslations.Language.GERMAN;
        }

        AppLog.info(TAG, "Start editing person with ID: " + personId);
        // personId serves as a list index into the persons DataStore returns.
        person = DataStore.getInstance().getPersons(this).get(personId);

        // bindViews must run before hideUnusedFields and loadAllFields, since both use the fields
        // it assigns.
        bindViews();

        if (!MainActivity.extendedFieldsEnabled)
            hideUnusedFields();
        loadAllFields();
        setRawInputTypes();
    }

    // Fields that open a picker dialog instead of the soft keyboard
    private void setRawInputTypes() {
        configureDateField(findViewById(R.id.etBirthdate));

        configureDateField(findViewById(R.id.etGender));
        configureDateField(findViewById(R.id.etRhesusFactor));
        configureDateField(findViewById(R.id.etBloodGroup));

        configureDateField(findViewById(R.id.etExpireDate));
    }

    private void hideUnusedFields() {
        // With extended fields disabled, the health insurance card section and the vaccination
        // section are hidden. Their values stay in person and are still loaded into the hidden
        // views.
        findViewById(R.id.tvHeaderHealthInsuranceDocument).setVisibility(View.GONE);
        personalNumberField.setVisibility(View.GONE);
        cardNumberField.setVisibility(View.GONE);
        carrierNumberField.setVisibility(View.GONE);
        (expireDateField).setVisibility(View.GONE);
        (findViewById(R.id.tiPersonalNumber)).setVisibility(View.GONE);
        (findViewById(R.id.tiCarrierNumber)).setVisibility(View.GONE);
        (findViewById(R.id.tiCardNumber)).setVisibility(View.GONE);
        (findViewById(R.id.tiExpireDate)).setVisibility(View.GONE);

        // While the card fields are hidden, the health insurance field's keyboard action becomes
        // done.
        healthInsuranceField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        findViewById(R.id.tvHeaderVaccinations).setVisibility(View.GONE);
        vaccinationLayout.setVisibility(View.GONE);
        addVaccinationButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Moving focus away makes the focused text field's focusListener copy its text into person
        // before savePersons below runs. The name field is asked first and the city field second.
        // That way either of them, if it holds focus, still loses it once; both are always visible.
        nameField.requestFocus();
        cityField.requestFocus();
        // This save also covers the changes from checkboxes, choice dialogs, date pickers and
        // saveImage, which do not save on their own.
        DataStore.getInstance().savePersons(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both requested permissions must be granted. A denial, or a result array of another
        // length, starts nothing and shows no message.
        if (requestCode == 106) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startCameraPicker();
            }
        } else if (requestCode == 107) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startGalleryPicker();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads everything, so lists edited in a detail activity show their current state even
        // when no OK result arrived.
        loadAllFields();
        // Clearing addPending re-enables the add buttons once a detail activity has returned.
        addPending = false;
    }
}
