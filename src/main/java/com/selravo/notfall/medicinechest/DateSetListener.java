/*
 * Receives the date picked in the dialog, stores it as the expiry of the activity's
 * editedMedicine, puts that date's text into the field and shows the clear button.
 */
package com.selravo.notfall.medicinechest;

import android.view.View;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final DatePickerTouchListener touchListener;

    DateSetListener(DatePickerTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onDateSet( DatePickerDialog view, int year, int monthOfYear, int dayOfMonth ) {
        // Starts from the current moment, so only year, month and day are replaced and the time of
        // day stays as it is now. monthOfYear goes straight into Calendar.MONTH, which counts from
        // 0.
        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.YEAR, year );
        calendar.set( Calendar.MONTH, monthOfYear );
        calendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );

        touchListener.activity.editedMedicine.setExpired( calendar );
        touchListener.dateInput.setText( touchListener.activity.editedMedicine.getExpiredText() );
        touchListener.clearButton.setVisibility( View.VISIBLE );
    }
}
