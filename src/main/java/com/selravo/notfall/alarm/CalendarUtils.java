package com.selravo.notfall.alarm;

import java.util.Calendar;

/**
 * Small date helpers for the alarm code.
 */
public class CalendarUtils {

    /**
     * Create a calendar object with calendar day, month and year
     */
    public static Calendar createCalendar(int day, int month, int year) {
        // Month is 0-based. Time of day and seconds keep the current values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar;
    }
}
