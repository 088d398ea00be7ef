package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Model of one vaccination entry. Each field is stored under the key given in its annotation, and
 * the object is Serializable so it can be passed around whole.
 */
public class Vaccination implements Serializable {

    @SerializedName("description")
    private Integer description;
    @SerializedName("interval")
    private Integer interval;
    @SerializedName("details")
    private String details;
    @SerializedName("vaccinationDates")
    private List<Calendar> vaccinationDates;
    @SerializedName("reminder")
    private boolean reminder;

    /**
     * Starts with no reminder and an empty, non-null date list, so the date methods need no null
     * check.
     */
    public Vaccination() {
        reminder = false;
        vaccinationDates = new ArrayList<>();
    }

    /**
     * Performs formatting of the date on the fly.
     * @param i The number of the date to be formatted.
     * @return The given date as text in the format: "dd.MM.yyyy".
     */
    public String formatDate(int i) {

        // An empty string is returned when there are no dates or i is beyond the last index.
        String result = "";

        // - check preconditions
        if ( getVaccinationDates().isEmpty() || ( getVaccinationDates().size() - 1 < i ) ) {
            return result;
        }

        // - provide date in correct display format
        Calendar date = getVaccinationDates().get( i );

        // Day and month are padded to two digits. Day 5 with MONTH 2 gives "05.03." followed by
        // the year.
        String helpString = "" + date.get(Calendar.DAY_OF_MONTH);
        String day = helpString.length() == 1
                ? "0" + helpString
                : helpString;
        // Calendar.MONTH is zero-based, hence the +1.
        helpString = "" + ( date.get(Calendar.MONTH) + 1 );
        String month = helpString.length() == 1
                ? "0" + helpString
                : helpString;
        result = day + "." + month + "." + date.get(Calendar.YEAR);

        return result;
    }

    public Integer getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public Integer getInterval() {
        return interval;
    }

    /**
     * This method returns the date of the last vaccination.
     * @return A calendar object, representing the last vaccination document date.
     */
    public Calendar getLastDate() {

        Calendar result = null;

        if ( !vaccinationDates.isEmpty() ) {
            // getVaccinationDates() sorts the list in place first, so the last element is the
            // latest date. An empty list returns null.
            result = getVaccinationDates().get( vaccinationDates.size() - 1 );
        }

        return result;
    }

    /**
     * This method returns the date of the last vaccination as text for a given vaccination document.
     * @return A String, representing the last vaccination document date in the format: "dd.MM.yyyy".
     */
    public String getLastDateText() {
        String result = "";

        if ( !vaccinationDates.isEmpty() ) {
            Calendar lastDate = null;
            // Keeps the latest date seen so far, starting with the first. The text is rebuilt on
            // every pass, and only the final pass counts.
            for ( Calendar loop: getVaccinationDates() ) {

                if ( lastDate == null || loop.after( lastDate ) ) {
                    lastDate = loop;
                }

                result = "";
                if ( lastDate.get( Calendar.DAY_OF_MONTH ) < 10 ) {
                    result += "0";
                }
                result += (lastDate.get( Calendar.DAY_OF_MONTH )) + ".";
                // MONTH below 9 means the displayed month (MONTH + 1) has a single digit.
                if ( lastDate.get( Calendar.MONTH ) < 9 ) {
                    result += "0";
                }
                result += (lastDate.get( Calendar.MONTH ) + 1) + ".";
                result += lastDate.get( Calendar.YEAR );
            }
        }

        return result;
    }

    public List<Calendar> getVaccinationDates() {

        // Sorts the live list in place on every call and returns it, not a copy. Changes a caller
        // makes to the list change this object.
        Collections.sort( vaccinationDates );

        return vaccinationDates;
    }

    public boolean isReminder() {
        return reminder;
    }

    public void setDescription(Integer description) {
        this.description = description;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }
}
