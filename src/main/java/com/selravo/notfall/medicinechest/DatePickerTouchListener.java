/*
 * Turns a short tap on the expiry date field into the opening of a date picker. ACTION_DOWN
 * records where and when the touch began, and ACTION_UP checks whether it was a tap. On a tap it
 * hides the keyboard and builds a picker preset from the activity's editedMedicine. When DataStore
 * reports the year hint as not yet shown, a hint dialog comes first and
 * ShowPickerAfterHintListener opens the picker. The chosen date goes to DateSetListener, which
 * writes back through this object's fields.
 */
package com.selravo.notfall.medicinechest;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputEditText;
import com.selravo.notfall.R;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Medicine;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

class DatePickerTouchListener implements View.OnTouchListener {

    final MedicineChestActivity activity;
    final ImageView             clearButton;
    final Medicine              medicine;
    final TextInputEditText     dateInput;

    /**
     * Position and wall-clock time of the last ACTION_DOWN, compared on ACTION_UP.
     */
    private float touchStartX;
    private float touchStartY;
    private long  touchStartTime;

    DatePickerTouchListener(MedicineChestActivity activity, TextInputEditText dateInput, ImageView clearButton, Medicine medicine) {
        this.activity    = activity;
        this.dateInput   = dateInput;
        this.clearButton = clearButton;
        this.medicine    = medicine;
    }

    /**
     * Both axes must stay under 30 pixels. For example, a move of 29 by 0 passes, while 30 by 0
     * fails.
     */
    private boolean isSmallMove( float startX, float endX, float startY, float endY ) {
        final float dX = Math.abs( startX - endX );
        final float dY = Math.abs( startY - endY );
        return dX < 30 && dY < 30;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // Returning true here is needed to receive the later ACTION_UP of the same gesture.
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            touchStartX    = event.getX();
            touchStartY    = event.getY();
            touchStartTime = new Date().getTime();
            return true;
        }
        else if ( event.getAction() == MotionEvent.ACTION_UP ) {
            float endX = event.getX();
            float endY = event.getY();
            long  now  = new Date().getTime();
            // Example: down at (100,200) at t=0 and up at (120,210) at t=300 ms gives dX 20 and dY
            // 10, both under 30, and 300 ≤ 400, so the picker opens. Holding for 401 ms, or
            // sliding 30 pixels, does nothing.
            if ( now - touchStartTime <= 400 && isSmallMove( touchStartX, endX, touchStartY, endY ) ) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                // The preselected date is the expiry now shown in the dialog (editedMedicine's),
                // or today if it has none.
                final Medicine shown = activity.editedMedicine;
                // Each of the three arguments repeats the same check. It takes the expiry of
                // editedMedicine if one is set, otherwise today, and reads year, zero-based month
                // and day from it.
                DatePickerDialog datePicker = DatePickerDialog.newInstance( new DateSetListener( this ),
                        ( shown != null && shown.getExpired() != null ? shown.getExpired() :
                                Calendar.getInstance() ).get( Calendar.YEAR ),
                        ( shown != null && shown.getExpired() != null ? shown.getExpired() :
                                Calendar.getInstance() ).get( Calendar.MONTH ),
                        ( shown != null && shown.getExpired() != null ? shown.getExpired() :
                                Calendar.getInstance() ).get( Calendar.DAY_OF_MONTH ) );

                datePicker.setVersion( DatePickerDialog.Version.VERSION_2 );

                // Only when this returns false is the picker held back behind a hint that cannot
                // be cancelled. It then opens from the hint's OK button.
                if ( !DataStore.getInstance().markYearHowToShown( activity ) ) {
                    final MaterialDialog.Builder hintBuilder =
                            new MaterialDialog.Builder(  activity );
                    hintBuilder.title( R.string.note );
                    hintBuilder.content( R.string.dialog_how_to_select_year_content );
                    hintBuilder.positiveText( R.string.dialog_ok );
                    hintBuilder.cancelable( false );
                    hintBuilder.onPositive( new ShowPickerAfterHintListener( this, datePicker ) );
                    hintBuilder.show();
                }
                else {
                    datePicker.show( activity.getSupportFragmentManager(), "Datepickerdialog" );
                }
            }
        }
        // Every event is consumed, ACTION_MOVE included, so the text field never handles touches
        // itself.
        return true;
    }
}
