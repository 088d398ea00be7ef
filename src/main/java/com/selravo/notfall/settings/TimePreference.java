/*
 * Preference that picks a time of day in a dialog and persists it as an "hour:minute" string.
 * onSetInitialValue parses the stored or default string into hour and minute. onCreateDialogView
 * builds a fresh TimePicker each time, and onBindDialogView loads the two fields into it. A
 * positive close writes the picked time back, and formatTime gives the zero-padded text used for
 * summaries.
 */
package com.selravo.notfall.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.selravo.notfall.R;

public class TimePreference extends DialogPreference {

    private int hour = 0;
    private int minute = 0;

    private TimePicker timePicker = null;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(R.string.dialog_choose);
        setNegativeButtonText(R.string.dialog_cancel);
    }

    /**
     * The input must hold a colon with an integer on each side, as "7:5" or "07:05"; otherwise
     * parseInt or the array index throws.
     */
    private static int parseHour(String time) {
        String[] pieces = time.split(":");

        return (Integer.parseInt(pieces[0]));
    }

    private static int parseMinute(String time) {
        String[] pieces = time.split(":");

        return (Integer.parseInt(pieces[1]));
    }

    /**
     * Only the minute is padded: hour 7 and minute 5 give "7:05".
     */
    public String formatTime() {
        String minute = String.valueOf(this.minute);
        if (minute.length() == 1)
            minute = "0" + minute;

        return hour + ":" + minute;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // setHour and setMinute exist from Android 6.0; older versions use the current-hour and
        // current-minute setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int newHour = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour());
            int newMinute = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
            // Minutes are not padded here, so 7:05 is stored as "7:5"; the parse methods read both
            // forms.
            String time = String.valueOf(newHour) + ":" + String.valueOf(newMinute);

            // The value is kept and stored only if the change listener accepts it.
            if (callChangeListener(time)) {
                hour = newHour;
                minute = newMinute;
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String strTime;

        if (restoreValue) {
            if (defaultValue == null)
                strTime = getPersistedString("00:00");
            else
                strTime = getPersistedString(defaultValue.toString());
        } else {
            // When nothing is restored, a default from android:defaultValue is required, since its
            // toString is called without a null check.
            strTime = defaultValue.toString();
        }

        hour = parseHour(strTime);
        minute = parseMinute(strTime);
    }
}
