/*
 * Opens the prepared date picker once the year-selection hint is confirmed, using the touch
 * listener's activity for the fragment manager.
 */
package com.selravo.notfall.medicinechest;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ShowPickerAfterHintListener implements MaterialDialog.SingleButtonCallback {

    final DatePickerTouchListener touchListener;
    final DatePickerDialog        datePicker;

    ShowPickerAfterHintListener(DatePickerTouchListener touchListener, DatePickerDialog datePicker) {
        this.touchListener = touchListener;
        this.datePicker    = datePicker;
    }

    @Override
    public void onClick( MaterialDialog materialDialog, DialogAction dialogAction ) {
        // Uses the same "Datepickerdialog" tag as the direct path in DatePickerTouchListener, so
        // both paths open the picker the same way.
        datePicker.show( touchListener.activity.getSupportFragmentManager(), "Datepickerdialog" );
    }
}
