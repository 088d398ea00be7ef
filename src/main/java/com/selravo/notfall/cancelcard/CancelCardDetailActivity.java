/*
 * Shows one insurance card of one person for viewing or editing. The card is found in the
 * DataStore person list through the "selectedPerson" and "cardId" intent extras, and a CryptoCtrl
 * is built from the "sosecretmuchriddle" extra. Institute, number and details are typed fields
 * saved when they lose focus; number and details pass through encryptText first. Type and expiry
 * date are chosen instead from dialogs that a tap listener opens. Changes go into the card object
 * and reach storage through savePersons, which runs on blur, on date removal and in onPause. Going
 * back with every field blank removes the card, while going back with data but no type is stopped
 * by a dialog.
 */
package com.selravo.notfall.cancelcard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.CalendarUtils;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Insurance;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnDateSetListener so the picker built in showDatePicker reports the chosen date back
 * to onDateSet.
 */
public class CancelCardDetailActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = CancelCardDetailActivity.class.getSimpleName();

    private EditText typeField;
    private EditText instituteField;
    private EditText numberField;
    private EditText expireDateField;
    private EditText detailsField;
    private ImageView deleteButton;

    /**
     * Card taken from the person's cards list in onCreate; setters change this object, and both
     * delete paths remove this same object from that list.
     */
    private Insurance card;
    private CryptoCtrl cipher;
    /**
     * Position of the person in the DataStore list; a value of -1 from the extras makes onCreate
     * finish at once.
     */
    private int personIndex;
    /**
     * False makes applyReadOnly lock every field and hide the delete button.
     */
    private boolean editing;

    /**
     * Turns a short, nearly still touch on the type or expiry field into a dialog instead of
     * keyboard input. Every event is consumed by returning true, so the EditText never handles the
     * touch itself.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Time and position of the last ACTION_DOWN, compared against the matching ACTION_UP.
        private long downTime;
        private float downX;
        private float downY;

        // A touch counts as a tap when the finger moved less than 30px on both axes
        private boolean isTap(float downX, float upX, float downY, float upY) {
            final float X = Math.abs(downX - upX);
            final float Y = Math.abs(downY - upY);

            AppLog.info(TAG, "X: " + X + " Y: " + Y);
            // For a drag of 12px across and 35px down, X is 12 and Y is 35, so this returns false
            // and no dialog opens.
            return X < 30 && Y < 30;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                downTime = (new Date()).getTime();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float upX = event.getX();
                float upY = event.getY();
                long upTime = (new Date()).getTime();

                long delta = upTime - downTime;

                // A press longer than 400 ms is ignored even if the finger did not move; for
                // example, down at 1000 and up at 1500 gives a delta of 500.
                if (delta <= 400) {
                    if (isTap(downX, upX, downY, upY)) {
                        InputMethodManager imm = (InputMethodManager) CancelCardDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden first so it does not stay open over the dialog.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        switch (v.getId()) {
                            case R.id.etType:
                                MaterialDialog.Builder materialDialogBuilderType = new MaterialDialog.Builder(CancelCardDetailActivity.this);
                                materialDialogBuilderType.title(R.string.cancel_cards_field_type);
                                materialDialogBuilderType.items(R.array.cancel_cards_values_type);
                                materialDialogBuilderType.alwaysCallSingleChoiceCallback();

                                // -1 tells the dialog to preselect nothing when no type has been
                                // chosen yet; otherwise the stored index marks the matching entry
                                // of cancel_cards_values_type.
                                int preselect = card.getType() == null ? -1 : card.getType();

                                materialDialogBuilderType.itemsCallbackSingleChoice(preselect, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // The chosen index is stored and shown at once, and then
                                        // the dialog closes. The type is not written to storage
                                        // here but by the next savePersons call, such as the one
                                        // in onPause.
                                        card.setType(which);
                                        typeField.setText(getResources().getStringArray(R.array.cancel_cards_values_type)[card.getType()]);
                                        dialog.dismiss();
                                        return true;
                                    }
                                });

                                materialDialogBuilderType.show();

                                break;
                            case R.id.etExpireDate:
                                showDatePicker(card.getExpireDate());
                                break;
                            default:
                                break;
                        }
                    }
                }
                return true;
            }

            return true;
        }
    };

    /**
     * Saves a typed field when it loses focus; number and details are stored through encryptText,
     * and institute is stored as typed. The whole person list is saved after every blur, even for
     * ids the switch does not handle.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                AppLog.info(TAG, "Saving data for id: " + v.getId());
                switch (v.getId()) {
                    case R.id.etDetails:
                        card.setDetails(cipher.encryptText(detailsField.getText().toString()));
                        break;
                    case R.id.etInstitute:
                        card.setInstitute(instituteField.getText().toString());
                        break;
                    case R.id.etNumber:
                        card.setNumber(cipher.encryptText(numberField.getText().toString()));
                        break;
                }

                DataStore.getInstance().savePersons(CancelCardDetailActivity.this);
            }
        }
    };

    /**
     * Whitespace-only text counts as empty. The non-short-circuit & reads every field, and the
     * result is true only when all five are empty.
     */
    private boolean isAllFieldsEmpty() {
        return typeField.getText().toString().trim().isEmpty()
                & instituteField.getText().toString().trim().isEmpty()
                & numberField.getText().toString().trim().isEmpty()
                & expireDateField.getText().toString().trim().isEmpty()
                & detailsField.getText().toString().trim().isEmpty();
    }

    /**
     * Type is an index into cancel_cards_values_type and is left blank when null. Number and
     * details are decrypted for display, matching the encryption applied in focusListener.
     */
    private void populateFields() {
        if (card.getType() != null) {
            typeField.setText(getResources().getStringArray(R.array.cancel_cards_values_type)[card.getType()]);
        }
        instituteField.setText(card.getInstitute());
        numberField.setText(cipher.decryptText(card.getNumber()));
        expireDateField.setText(card.getExpireDateText());
        detailsField.setText(cipher.decryptText(card.getDetails()));
    }

    /**
     * Type and expiry get touchListener because they are picked from dialogs. The other three
     * fields get focusListener because they are typed and saved on blur.
     */
    private void bindViews() {
        typeField = findViewById(R.id.etType);
        typeField.setOnTouchListener(touchListener);

        instituteField = findViewById(R.id.etInstitute);
        instituteField.setOnFocusChangeListener(focusListener);

        numberField = findViewById(R.id.etNumber);
        numberField.setOnFocusChangeListener(focusListener);

        expireDateField = findViewById(R.id.etExpireDate);
        expireDateField.setOnTouchListener(touchListener);

        detailsField = findViewById(R.id.etDetails);
        detailsField.setOnFocusChangeListener(focusListener);

        deleteButton = findViewById(R.id.ivDeleteCard);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(CancelCardDetailActivity.this);
                materialDialogBuilder.title(R.string.dialog_cancel_cards_delete_card_header);
                materialDialogBuilder.content(R.string.dialog_cancel_cards_delete_card_content);
                materialDialogBuilder.positiveText(R.string.dialog_yes);
                materialDialogBuilder.negativeText(R.string.dialog_no);
                materialDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Confirming removes the card from the person's list and closes the screen
                        // with the same slide-right animation used for going back.
                        List<Insurance> insurances = DataStore.getInstance().getPersons(CancelCardDetailActivity.this).get(personIndex).getCards();
                        insurances.remove(card);

                        finish();
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                        dialog.dismiss();
                    }
                });
                materialDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
                materialDialogBuilder.show();
            }
        });
    }

    /**
     * In view mode each field stops taking focus, clicks and cursor, and the two touch listeners
     * that open dialogs are removed, so nothing can be changed. The delete button and the
     * editingMode view are hidden. This must run after bindViews, which sets the listeners cleared
     * here.
     */
    private void applyReadOnly() {
        if (!editing) {
            typeField.setFocusable(false);
            typeField.setClickable(false);
            typeField.setCursorVisible(false);
            typeField.setOnTouchListener(null);

            instituteField.setFocusable(false);
            instituteField.setClickable(false);
            instituteField.setCursorVisible(false);

            numberField.setFocusable(false);
            numberField.setClickable(false);
            numberField.setCursorVisible(false);

            expireDateField.setFocusable(false);
            expireDateField.setClickable(false);
            expireDateField.setCursorVisible(false);
            expireDateField.setOnTouchListener(null);

            detailsField.setFocusable(false);
            detailsField.setClickable(false);
            detailsField.setCursorVisible(false);

            deleteButton.setVisibility(View.GONE);

            findViewById(R.id.editingMode).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the picker at preselectedDate, or at today when that is null; year, month and day each
     * fall back to today in the same way.
     */
    private void showDatePicker(Calendar preselectedDate) {
        Calendar tempCurrentDate = Calendar.getInstance();
        final DatePickerDialog pickerDialog = DatePickerDialog.newInstance(
                this,
                preselectedDate == null ? tempCurrentDate.get(Calendar.YEAR) : preselectedDate.get(Calendar.YEAR),
                preselectedDate == null ? tempCurrentDate.get(Calendar.MONTH) : preselectedDate.get(Calendar.MONTH),
                preselectedDate == null ? tempCurrentDate.get(Calendar.DAY_OF_MONTH) : preselectedDate.get(Calendar.DAY_OF_MONTH));
        // Cancelling the picker on a card that has an expiry date offers to clear it. With no date
        // there is nothing to clear, so cancel just closes.
        pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (card.getExpireDate() == null) {
                    return;
                }

                MaterialDialog.Builder materialDialogBuilderDate = new MaterialDialog.Builder(CancelCardDetailActivity.this);
                materialDialogBuilderDate.title(R.string.dialog_peronaldata_delete_date_header);
                materialDialogBuilderDate.content(R.string.dialog_peronaldata_delete_date_content);
                materialDialogBuilderDate.positiveText(R.string.dialog_yes);
                materialDialogBuilderDate.negativeText(R.string.dialog_no);
                materialDialogBuilderDate.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A cleared date is saved immediately, unlike a picked date, which waits
                        // for the next savePersons.
                        card.setExpireDate(null);
                        expireDateField.setText("");
                        DataStore.getInstance().savePersons(CancelCardDetailActivity.this);
                        dialog.dismiss();
                    }
                });
                materialDialogBuilderDate.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
                materialDialogBuilderDate.show();
            }
        });

        // When markYearHowToShown returns false, a note on choosing the year appears first and the
        // picker opens only after OK. cancelable(false) makes OK the only way out of the note.
        if (!DataStore.getInstance().markYearHowToShown(CancelCardDetailActivity.this)) {
            MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(CancelCardDetailActivity.this);
            materialDialogBuilder.title(R.string.note);
            materialDialogBuilder.content(R.string.dialog_how_to_select_year_content);
            materialDialogBuilder.positiveText(R.string.dialog_ok);
            materialDialogBuilder.cancelable(false);
            materialDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    pickerDialog.show(getSupportFragmentManager(), "datePicker");
                }
            });
            materialDialogBuilder.show();
        } else {
            pickerDialog.show(getSupportFragmentManager(), "datePicker");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        AppLog.info(TAG, "Picked date: " + dayOfMonth + "-" + monthOfYear + "-" + year);
        // Day, month and year go to CalendarUtils.createCalendar in that order. The result is kept
        // on the card, shown through getExpireDateText, and written to storage at the next
        // savePersons.
        card.setExpireDate(CalendarUtils.createCalendar(dayOfMonth, monthOfYear, year));
        expireDateField.setText(card.getExpireDateText());
    }

    @Override
    public void onBackPressed() {
        // A card with every field blank, such as one just added and left untouched, is removed
        // rather than kept. A card with data but no type keeps the user on the screen with a
        // dialog and returns before super.onBackPressed.
        if (isAllFieldsEmpty()) {
            AppLog.info(TAG, "All fields are empty --> delete card");
            List<Insurance> insurances = DataStore.getInstance().getPersons(CancelCardDetailActivity.this).get(personIndex).getCards();
            insurances.remove(card);
        } else {
            if (typeField.getText().toString().trim().isEmpty()) {
                MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(this);
                materialDialogBuilder.title(R.string.dialog_cancel_cards_missing_type_header);
                materialDialogBuilder.content(R.string.dialog_cancel_cards_missing_type_content);
                materialDialogBuilder.positiveText(R.string.dialog_ok);
                materialDialogBuilder.show();

                return;
            }
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_card_detail);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Missing extras default to -1, which ends the activity before any view is bound or any
        // card is read.
        Integer cardId = getIntent().getExtras().getInt("cardId", -1);
        personIndex = getIntent().getExtras().getInt("selectedPerson", -1);
        if (cardId == -1 || personIndex == -1) {
            AppLog.debug(TAG, "No cardId or personId was set in intents' extras! leaving activity");
            finish();
            return;
        }
        card = DataStore.getInstance().getPersons(CancelCardDetailActivity.this).get(personIndex).getCards().get(cardId);
        // The same "sosecretmuchriddle" extra that CancelCardEditActivity passes on builds the
        // cipher used for number and details.
        cipher = new CryptoCtrl(getIntent().getExtras().getString("sosecretmuchriddle"));

        editing = getIntent().getExtras().getBoolean("editing", false);
        AppLog.info(TAG, "Editing mode: " + editing);

        // Order matters: views and listeners are set first, then applyReadOnly may strip them, and
        // then the fields are filled from the card.
        bindViews();
        applyReadOnly();
        populateFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Moving focus to the header makes whichever text field had focus lose it, so
        // focusListener stores that value in the card before savePersons writes everything.
        findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
        findViewById(R.id.tvHeader).requestFocus();
        DataStore.getInstance().savePersons(CancelCardDetailActivity.this);
    }

}
