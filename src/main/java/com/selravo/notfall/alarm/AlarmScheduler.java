/*
 * Builds and clears AlarmManager alarms that wake MedicationNotificationReceiver with a header and
 * a text. These are repeating daily or weekly alarms for each person's medication doses, one-shot
 * alarms for vaccinations due after an interval, and one-shot alarms before or on a medicine chest
 * item's expiry. setAllAlarms reads reminder times and switches from the default
 * SharedPreferences, then walks the persons and the medicine chest from DataStore. It hands each
 * dose or item to a scheduling helper with a request code taken from a running counter. Every
 * alarm shares one action and receiver class, so the request code alone tells alarms apart.
 * cancelAlarms rebuilds the same codes by repeating setAllAlarms's counting over the same data, so
 * both must walk the data in the same order.
 */
package com.selravo.notfall.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravo.notfall.R;
import com.selravo.notfall.broadcastreceiver.MedicationNotificationReceiver;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Medicine;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.model.Vaccination;

import java.util.Calendar;
import java.util.Collections;

/**
 * Set alarms for any persons medication
 */
public class AlarmScheduler {

    private static final String TAG = "AlarmScheduler";

    // base request codes for pending intents
    private static int vaccinationAlarmBase = 1000;
    /**
     * Daily medications count up from this base. Day-list medications use ids from 0, and medicine
     * chest items use ids from 3000; both are set inline in the methods below.
     */
    private static int medicationAlarmBase = 2000;

    /**
     * Cancel the alarms of all persons, then those of the medicine chest
     */
    private static void cancelAlarms(Context context, AlarmManager alarmManager) {

        // These counters start from the same bases that setAllAlarms uses and, as there, count on
        // across persons, one id per non-zero dose. They count the doses of every medication, its
        // reminder ticked or not, so the rebuilt PendingIntents carry at least the request codes
        // of the alarms that were set.
        int alarmCountMedicationDaily = medicationAlarmBase;
        // Day-list medications draw ids from 0 rather than from a base, matching the counter in
        // setAllAlarms.
        int alarmCountMedicationForDay = 0;
        int alarmCountVaccination = vaccinationAlarmBase;

        // alarmCountCancel numbers one extra PendingIntent per medication and per vaccination,
        // starting from 0 and shared across both lists and all persons, and each of these is
        // cancelled as well.
        int alarmCountCancel = 0;

        // Persons must come back in the same order as in setAllAlarms, since each id depends on
        // how many doses and vaccinations came before it.
        for (Person person : DataStore.getInstance().getPersons(context)) {
            AppLog.info(TAG, "Cancel medication alarms");
            // Medication
            for (int i = 0; i < person.getMedications().size(); i++) {
                // The intent carries no extras. PendingIntent matching compares action, component
                // and request code and ignores extras, so this bare intent still finds alarms that
                // were set with a header and text.
                Intent intent = new Intent(context, MedicationNotificationReceiver.class);
                intent.setAction("com.selravo.notfall.notify_medication");

                // The loop runs doseCount times and the loop variable only drives the count. The
                // id comes from whichever counter the daily flag picks, exactly as setAllAlarms
                // chooses it.
                for (int dose = doseCount(person.getMedications().get(i)); dose > 0; dose--) {
                    PendingIntent alarmIntent = null;
                    if (person.getMedications().get(i).getDailyFlag()) {
                        // With flags 0, getBroadcast returns the PendingIntent already held for
                        // this code or creates one, and cancel then removes any alarm it backs.
                        alarmIntent = PendingIntent.getBroadcast(context, alarmCountMedicationDaily, intent, 0);
                        alarmCountMedicationDaily++;
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(context, alarmCountMedicationForDay, intent, 0);
                        alarmCountMedicationForDay++;
                    }
                    alarmManager.cancel(alarmIntent);
                }

                PendingIntent alarmIntentCancel = PendingIntent.getBroadcast(context, alarmCountCancel, intent, 0);
                alarmCountCancel++;
                alarmManager.cancel(alarmIntentCancel);
            }

            AppLog.info(TAG, "Cancel vaccination alarms");
            // Vaccination
            for (int i = 0; i < person.getVaccinations().size(); i++) {
                Intent intent = new Intent(context, MedicationNotificationReceiver.class);
                intent.setAction("com.selravo.notfall.notify_medication");
                // Vaccination ids count one per vaccination here, including those setAllAlarms
                // skips for a missing reminder, date or interval, so this range covers every id
                // that setAllAlarms can hand out.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmCountVaccination, intent, 0);
                alarmCountVaccination++;
                alarmManager.cancel(alarmIntent);

                PendingIntent alarmIntentCancel = PendingIntent.getBroadcast(context, alarmCountCancel, intent, 0);
                alarmCountCancel++;
                alarmManager.cancel(alarmIntentCancel);
            }
        }

        AppLog.info(TAG, "Cancel medicine chest alarms");
        // Medicine chest
        for (int i = 0; i < DataStore.getInstance().getMedicineChest(context).size(); i++) {
            Intent intent = new Intent(context, MedicationNotificationReceiver.class);
            intent.setAction("com.selravo.notfall.notify_medication");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 3000 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * The number of alarms that setAllAlarms gives a medication with its reminder ticked: one per
     * time of day with a non-zero dose, on its daily entry or on each entry of its day list.
     */
    private static int doseCount(MedicationSchedule medication) {
        int count = 0;
        // A daily medication is counted through its single daily entry. Otherwise each entry of
        // the day list adds its own doses, so a day list with two entries of one morning dose each
        // counts 2.
        for (MedicationSchedule.DayDosage day : medication.getDailyFlag() ? Collections.singletonList(medication.getDaily()) : medication.getDayList()) {
            for (Double dosage : new Double[]{day.dosage, day.dosageNoon, day.dosageEvening, day.dosageNight}) {
                // A null dose is skipped before unboxing, and zero means no dose at that time.
                // Example: morning 1, noon null, evening 0.5 and night 0 count 2.
                if (dosage != null && dosage != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Cancel all alarms for all persons
     */
    public static void cancelAllAlarms(Context context) {
        AppLog.info(TAG, "Cancel all alarms");

        // Cancelling an alarm that is not set does nothing, so cancelling ids with no alarm is
        // harmless.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Ids are rebuilt from the data as it stands now. If doses or persons changed since the
        // alarms were set, the rebuilt range can differ from the one in use.
        cancelAlarms(context, alarmManager);
    }

    /**
     * Get the next weekday and time, today is included, if it has not past the time
     */
    private static Calendar nextWeekdayAt(int hour, int minute, int weekday) {
        // Starts from now and moves the date forward as needed. Only hour and minute are
        // overwritten at the end, so seconds and milliseconds keep the current clock's values.
        Calendar calendarSet = Calendar.getInstance();

        // Weekday 7 means every day: today if the time has not passed yet, else tomorrow. Example:
        // at 9:30 with a time of 8:00, the result is tomorrow at 8:00.
        if (weekday == 7) {
            if ((calendarSet.get(Calendar.HOUR_OF_DAY) > hour) || (calendarSet.get(Calendar.HOUR_OF_DAY) == hour && calendarSet.get(Calendar.MINUTE) > minute)) {
                calendarSet.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {

            // Converts Calendar's Sunday-first numbering (Sunday 1 to Saturday 7) to 0 for Monday
            // through 6 for Sunday: Monday 2 becomes 0 and Saturday 7 becomes 5.
            int weekdayIndex = calendarSet.get(Calendar.DAY_OF_WEEK);
            if (weekdayIndex == Calendar.SUNDAY) {
                weekdayIndex = 6;
            } else {
                weekdayIndex -= 2;
            }

            if (weekdayIndex != weekday) {
                // Days ahead, wrapped into 1 to 6. On a Wednesday (2), asking for Monday (0) gives
                // -2, plus 7 is 5, which lands on next Monday. A different weekday is always in
                // the future, so the time is not checked in this branch.
                int dif = weekday - weekdayIndex;
                if (dif < 0) {
                    dif += 7;
                }
                calendarSet.add(Calendar.DAY_OF_YEAR, dif);
            } else {
                // Same weekday, check the time
                if ((calendarSet.get(Calendar.HOUR_OF_DAY) > hour) || (calendarSet.get(Calendar.HOUR_OF_DAY) == hour && calendarSet.get(Calendar.MINUTE) > minute)) {
                    calendarSet.add(Calendar.DAY_OF_MONTH, 7);
                }
            }
        }
        calendarSet.set(Calendar.HOUR_OF_DAY, hour);
        calendarSet.set(Calendar.MINUTE, minute);

        return calendarSet;
    }

    /**
     * Returns the last vaccination date at 12:00, moved forward by the interval code; the month is
     * zero-based as Calendar expects. Codes 0 to 5 add 1 to 6 days, 6 to 8 add 1 to 3 weeks, 9 to
     * 19 add 1 to 11 months, and 20 to 31 add 1 to 12 years; any other code adds nothing. Example:
     * code 10 adds 2 months, and code 22 adds 3 years.
     */
    private static Calendar vaccinationRemindDate(int year, int month, int day, int interval) {
        Calendar calendarSet = Calendar.getInstance();
        calendarSet.setTimeInMillis(System.currentTimeMillis());
        calendarSet.set(Calendar.YEAR, year);
        calendarSet.set(Calendar.MONTH, month);
        calendarSet.set(Calendar.DAY_OF_MONTH, day);

        calendarSet.set(Calendar.HOUR_OF_DAY, 12);
        calendarSet.set(Calendar.MINUTE, 0);

        switch (interval) {
            case 0: // days
                calendarSet.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case 1:
                calendarSet.add(Calendar.DAY_OF_MONTH, 2);
                break;
            case 2:
                calendarSet.add(Calendar.DAY_OF_MONTH, 3);
                break;
            case 3:
                calendarSet.add(Calendar.DAY_OF_MONTH, 4);
                break;
            case 4:
                calendarSet.add(Calendar.DAY_OF_MONTH, 5);
                break;
            case 5:
                calendarSet.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 6: // weeks
                // Adding to WEEK_OF_MONTH steps the date by 7 days per unit, crossing month and
                // year ends as needed.
                calendarSet.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case 7:
                calendarSet.add(Calendar.WEEK_OF_MONTH, 2);
                break;
            case 8:
                calendarSet.add(Calendar.WEEK_OF_MONTH, 3);
                break;
            case 9: // months
                // Calendar.add keeps the day of month where it can and clamps it to the last day
                // of a shorter target month, so day 31 plus one month can land on the 30th or
                // earlier.
                calendarSet.add(Calendar.MONTH, 1);
                break;
            case 10:
                calendarSet.add(Calendar.MONTH, 2);
                break;
            case 11:
                calendarSet.add(Calendar.MONTH, 3);
                break;
            case 12:
                calendarSet.add(Calendar.MONTH, 4);
                break;
            case 13:
                calendarSet.add(Calendar.MONTH, 5);
                break;
            case 14:
                calendarSet.add(Calendar.MONTH, 6);
                break;
            case 15:
                calendarSet.add(Calendar.MONTH, 7);
                break;
            case 16:
                calendarSet.add(Calendar.MONTH, 8);
                break;
            case 17:
                calendarSet.add(Calendar.MONTH, 9);
                break;
            case 18:
                calendarSet.add(Calendar.MONTH, 10);
                break;
            case 19:
                calendarSet.add(Calendar.MONTH, 11);
                break;
            case 20: // years
                calendarSet.add(Calendar.YEAR, 1);
                break;
            case 21:
                calendarSet.add(Calendar.YEAR, 2);
                break;
            case 22:
                calendarSet.add(Calendar.YEAR, 3);
                break;
            case 23:
                calendarSet.add(Calendar.YEAR, 4);
                break;
            case 24:
                calendarSet.add(Calendar.YEAR, 5);
                break;
            case 25:
                calendarSet.add(Calendar.YEAR, 6);
                break;
            case 26:
                calendarSet.add(Calendar.YEAR, 7);
                break;
            case 27:
                calendarSet.add(Calendar.YEAR, 8);
                break;
            case 28:
                calendarSet.add(Calendar.YEAR, 9);
                break;
            case 29:
                calendarSet.add(Calendar.YEAR, 10);
                break;
            case 30:
                calendarSet.add(Calendar.YEAR, 11);
                break;
            case 31:
                calendarSet.add(Calendar.YEAR, 12);
                break;
        }

        return calendarSet;
    }


    /**
     * Builds "name, description, dose pieces" for the notification body; a null name drops the
     * leading part. Whole doses print without decimals and fractional ones with a comma: 2.0 gives
     * "2" and 0.5 gives "0,5".
     */
    private static String buildMedicationText(Context context, Person person, String description, double dosage) {
        String personNameAndDosage = "";
        if (person.getName() != null) {
            personNameAndDosage = person.getName() + ", ";
        }
        // The cast truncates toward zero, so diff holds only the fractional part of the dose.
        int wholeDosage = (int) dosage;

        double diff = dosage - wholeDosage;

        String dosageText = "";
        if (diff == 0) {
            dosageText = String.valueOf(wholeDosage);
        } else {
            dosageText = String.valueOf(dosage).replace(".", ",");

        }

        personNameAndDosage += description + ", " + dosageText + " " +
                context.getString(R.string.personaldata_medication_field_pieces);

        return personNameAndDosage;
    }

    /**
     * Schedule a notification for repeating weekday
     *
     * @param weekday - 0 = monday, 6 = sunday, 7 = every day
     */
    private static void scheduleWeeklyAlarm(Context context,
                                            String header, String message, int alarmId, AlarmManager alarmManager,
                                            int weekday, int hour, int minute) {
        Intent intent = new Intent(context, MedicationNotificationReceiver.class);

        intent.setAction("com.selravo.notfall.notify_medication");
        intent.putExtra("medication_header", header);
        intent.putExtra("medication_text", message);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras, so
        // rescheduling the same id refreshes the header and text instead of keeping the old ones.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendarSet = nextWeekdayAt(hour, minute, weekday);

        AppLog.info(TAG, "Setting alarm for '" + message + "', weekday: "
                + weekday + " with id " + alarmId + " at time: "
                + calendarSet.get(Calendar.DAY_OF_MONTH) + "."
                + (calendarSet.get(Calendar.MONTH) + 1) + "."
                + calendarSet.get(Calendar.YEAR) + ", "
                + calendarSet.get(Calendar.HOUR_OF_DAY) + ":"
                + calendarSet.get(Calendar.MINUTE));

        // The first trigger comes from nextWeekdayAt. The alarm then repeats every day for weekday
        // 7 and every week otherwise. Setting an alarm for the same PendingIntent replaces the
        // earlier one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendarSet.getTimeInMillis(),
                weekday == 7 ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY * 7,
                alarmIntent);
    }

    /**
     * Create all alarms for all persons
     */
    public static void setAllAlarms(Context context) {
        AppLog.info(TAG, "Set all alarms");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // pref_time_enabled gates both the cancelling of old alarms and every medication alarm.
        // The vaccination alarms further down are set whatever its value.
        boolean reminder = preferences.getBoolean("pref_time_enabled", false);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Counters run across all persons so ids stay distinct. If the first person has daily
        // morning and evening doses, they take 2000 and 2001, and the next person's first daily
        // dose takes 2002.
        int alarmCountMedicationDaily = medicationAlarmBase;
        int alarmCountMedicationForDay = 0;
        int alarmCountVaccination = vaccinationAlarmBase;


        String timeMorning = preferences.getString("pref_time_morning", "");
        String timeNoon = preferences.getString("pref_time_noon", "");
        String timeEvening = preferences.getString("pref_time_evening", "");
        String timeNight = preferences.getString("pref_time_night", "");

        // Missing times fall back to defaults that are also saved. The local copy reads "8:0",
        // which parses to the same hour and minute as the stored "8:00".
        if (timeMorning.isEmpty()) {
            timeMorning = "8:0";
            preferences.edit().putString("pref_time_morning", "8:00").apply();
        }
        if (timeNoon.isEmpty()) {
            timeNoon = "13:0";
            preferences.edit().putString("pref_time_noon", "13:00").apply();
        }
        if (timeEvening.isEmpty()) {
            timeEvening = "18:0";
            preferences.edit().putString("pref_time_evening", "18:00").apply();
        }
        if (timeNight.isEmpty()) {
            timeNight = "22:0";
            preferences.edit().putString("pref_time_night", "22:00").apply();
        }

        // Each time is split at the first colon into hour and minute, so "13:30" gives 13 and 30.
        // A stored value without a colon makes substring throw, and a non-numeric part makes
        // parseInt throw.
        int morningHour = Integer.parseInt(timeMorning.substring(0, timeMorning.indexOf(":")));
        int morningMinute = Integer.parseInt(timeMorning.substring(timeMorning.indexOf(":") + 1, timeMorning.length()));
        int noonHour = Integer.parseInt(timeNoon.substring(0, timeNoon.indexOf(":")));
        int noonMinute = Integer.parseInt(timeNoon.substring(timeNoon.indexOf(":") + 1, timeNoon.length()));
        int eveningHour = Integer.parseInt(timeEvening.substring(0, timeEvening.indexOf(":")));
        int eveningMinute = Integer.parseInt(timeEvening.substring(timeEvening.indexOf(":") + 1, timeEvening.length()));
        int nightHour = Integer.parseInt(timeNight.substring(0, timeNight.indexOf(":")));
        int nightMinute = Integer.parseInt(timeNight.substring(timeNight.indexOf(":") + 1, timeNight.length()));


        AppLog.info(TAG, "Setting alarms for"
                + "\nMorning: " + timeMorning
                + "\nNoon: " + timeNoon
                + "\nEvening :" + timeEvening
                + "\nNight :" + timeNight);

        // Old alarms are cleared first because the counters below may hand a code to a different
        // dose than in the last run.
        if (reminder) {
            // Always delete all alarms
            cancelAlarms(context, alarmManager);
        }

        for (Person person : DataStore.getInstance().getPersons(context)) {
            AppLog.info(TAG, "Setting alarm timers for person '" + person.getFullName() + "'");
            if (!reminder) {
                AppLog.info(TAG, "Reminder not enabled, don't set any medication timer");
            } else {
                AppLog.info(TAG, "Setting medication timers");
                for (int i = 0; i < person.getMedications().size(); i++) {
                    MedicationSchedule medication = person.getMedications().get(i);
                    // Medications without the remind flag take no ids here, so the next reminded
                    // medication's ids follow directly after the previous one's.
                    if (!medication.isRemind()) {
                        continue;
                    } else {
                        String header = context.getResources().getString(R.string.personaldata_medication_field_time_to_take_the_medication);
                        // Daily medications repeat every day (weekday 7) and take ids from the
                        // daily counter. Others get one weekly alarm per day-list entry and dose,
                        // with ids from the counter that starts at 0.
                        if (medication.getDailyFlag()) {

                            // Each of the four dose slots maps to its configured time. A null or
                            // zero dose sets no alarm and uses no id.
                            if ((medication.getDaily().dosage != null && medication.getDaily().dosage != 0)) {
                                scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), medication.getDaily().dosage),
                                        alarmCountMedicationDaily, alarmManager, 7, morningHour, morningMinute);
                                alarmCountMedicationDaily++;
                            }

                            if (medication.getDaily().dosageNoon != null && medication.getDaily().dosageNoon != 0) {
                                scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), medication.getDaily().dosageNoon),
                                        alarmCountMedicationDaily, alarmManager, 7, noonHour, noonMinute);
                                alarmCountMedicationDaily++;
                            }

                            if ((medication.getDaily().dosageEvening != null && medication.getDaily().dosageEvening != 0)) {
                                scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), medication.getDaily().dosageEvening),
                                        alarmCountMedicationDaily, alarmManager, 7, eveningHour, eveningMinute);
                                alarmCountMedicationDaily++;
                            }

                            if (medication.getDaily().dosageNight != null && medication.getDaily().dosageNight != 0) {
                                scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), medication.getDaily().dosageNight),
                                        alarmCountMedicationDaily, alarmManager, 7, nightHour, nightMinute);
                                alarmCountMedicationDaily++;
                            }

                        } else {

                            // day.day is passed on as the weekday, read by nextWeekdayAt as 0 for
                            // Monday to 6 for Sunday, or 7 for every day.
                            for (MedicationSchedule.DayDosage day : medication.getDayList()) {
                                if ((day.dosage != null && day.dosage != 0)) {
                                    scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), day.dosage),
                                            alarmCountMedicationForDay, alarmManager, day.day, morningHour, morningMinute);
                                    alarmCountMedicationForDay++;
                                }

                                if (day.dosageNoon != null && day.dosageNoon != 0) {
                                    scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), day.dosageNoon),
                                            alarmCountMedicationForDay, alarmManager, day.day, noonHour, noonMinute);
                                    alarmCountMedicationForDay++;
                                }

                                if ((day.dosageEvening != null && day.dosageEvening != 0)) {
                                    scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), day.dosageEvening),
                                            alarmCountMedicationForDay, alarmManager, day.day, eveningHour, eveningMinute);
                                    alarmCountMedicationForDay++;
                                }

                                if (day.dosageNight != null && day.dosageNight != 0) {
                                    scheduleWeeklyAlarm(context, header, buildMedicationText(context, person, medication.getDescription(), day.dosageNight),
                                            alarmCountMedicationForDay, alarmManager, day.day, nightHour, nightMinute);
                                    alarmCountMedicationForDay++;
                                }

                            }
                        }

                    }
                }
            }

            AppLog.info(TAG, "Setting alarms for vaccination");
            for (Vaccination vaccination : person.getVaccinations()) {
                // A vaccination needs the reminder flag, a last date and an interval. If any one
                // is missing, it is skipped without using an id.
                if (!vaccination.isReminder() || vaccination.getLastDate() == null || vaccination.getInterval() == null) {
                    continue;
                }
                String header = context.getString(R.string.personaldata_vaccination_field_time_for_vaccination);

                String description = "";
                if (vaccination.getDescription() != null) {
                    // The description is an index into a string array resource; when it is null,
                    // the text stays empty.
                    description = context.getResources().getStringArray(R.array.personaldata_vaccination_values_types)[vaccination.getDescription()];
                }

                Calendar dateLast = vaccination.getLastDate();

                // The last date's fields go over as year, zero-based month and day, and
                // vaccinationRemindDate rebuilds the remind date from them.
                scheduleVaccinationAlarm(context, header, description, alarmCountVaccination, alarmManager, vaccination.getInterval(),
                        dateLast.get(Calendar.YEAR), dateLast.get(Calendar.MONTH), dateLast.get(Calendar.DAY_OF_MONTH));
                alarmCountVaccination++;
            }
        }

        // Medicine Chest
        AppLog.info(TAG, "Setting medicine chest timers");
        // pref_medicine_enabled controls only the medicine chest alarms and defaults to off.
        if (!preferences.getBoolean("pref_medicine_enabled", false)) {
            AppLog.info(TAG, "Reminder not enabled, don't set any medicine chest timer");
        } else {
            // alarmCountMedicine only advances for medicines that really get an alarm, which keeps the
            // ids packed from 3000 for cancelAlarms.
            int alarmCountMedicine = 3000;
            for (Medicine medicine : DataStore.getInstance().getMedicineChest(context)) {
                // Items with no expiry date get no alarm and use no id.
                if (medicine.getExpired() == null) {
                    continue;
                }

                // An expiry moment already before now is skipped, so only items that expire later
                // get an alarm.
                if (medicine.getExpired().getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                    AppLog.info(TAG, "Skipping medication " + medicine.getName() + ": Is in past.");
                    continue;
                }

                AppLog.info(TAG, "Setting timer for " + medicine.getName() + " on " + medicine.getExpiredText());
                setExpiryAlarm(context, medicine.getName(), alarmCountMedicine, alarmManager, medicine.getExpired().get(Calendar.DAY_OF_MONTH),
                        medicine.getExpired().get(Calendar.MONTH), medicine.getExpired().get(Calendar.YEAR));
                alarmCountMedicine++;
            }
        }

        AppLog.info(TAG, "Done setting timers");
    }

    /**
     * Sets a one-shot alarm for a chest item at 15:00. If the expiry date is more than 15 days
     * away, the alarm moves 15 days earlier with the "expires" header; otherwise it fires on the
     * date itself with the "expired" header. Example: an expiry 40 days ahead gives an alarm 25
     * days ahead, and one 10 days ahead gives an alarm on the expiry day.
     */
    private static void setExpiryAlarm(Context context, String medicine, int alarmId, AlarmManager alarmManager, int day, int month, int year) {

        Intent intent = new Intent(context, MedicationNotificationReceiver.class);
        Calendar calendarSet = Calendar.getInstance();
        String headerMessage = "";
        headerMessage = context.getString(R.string.alarm_medication_expired);
        calendarSet.set(Calendar.HOUR_OF_DAY, 15);
        calendarSet.set(Calendar.MINUTE, 0);


        Calendar calendar = Calendar.getInstance();

        calendarSet.set(Calendar.DAY_OF_MONTH, day);
        calendarSet.set(Calendar.MONTH, month);
        calendarSet.set(Calendar.YEAR, year);

        // diff is the milliseconds from now to 15:00 on the expiry date. It is turned into
        // fractional days below, so 36 hours gives 1.5.
        long diff = calendarSet.getTimeInMillis() - calendar.getTimeInMillis();

        // seconds
        double secs = diff / 1000.0;
        // minutes
        double mins = secs / 60;
        // hours
        double hours = mins / 60;
        // days
        double days = hours / 24;

        AppLog.info(TAG, "setOneShotAlarm: dif is " + days);
        // The test is strictly more than 15 days, so at exactly 15.0 days the alarm stays on the
        // expiry date with the "expired" header.
        if (days > 15) {
            AppLog.info(TAG, "setOneShotAlarm: setting alarm a half month back.");
            calendarSet.add(Calendar.DAY_OF_MONTH, -15);

            headerMessage = context.getString(R.string.alarm_medication_expires);
        }

        intent.putExtra("medication_header", headerMessage);
        intent.setAction("com.selravo.notfall.notify_medication");
        intent.putExtra("medication_text", medicine);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AppLog.info(TAG, "Setting alarm for '" + medicine + "', day: "
                + day + " with id " + alarmId + " at time: "
                + calendarSet.get(Calendar.DAY_OF_MONTH) + "."
                + (calendarSet.get(Calendar.MONTH) + 1) + "."
                + calendarSet.get(Calendar.YEAR) + ", "
                + calendarSet.get(Calendar.HOUR_OF_DAY) + ":"
                + calendarSet.get(Calendar.MINUTE));

        // Uses set, not setRepeating, so each chest alarm fires once and is set again only when
        // setAllAlarms runs.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                calendarSet.getTimeInMillis(),
                alarmIntent);
    }

    private static void scheduleVaccinationAlarm(Context context,
                                                 String header, String message, int alarmId, AlarmManager alarmManager,
                                                 int interval, int year, int month, int day) {
        Intent intent = new Intent(context, MedicationNotificationReceiver.class);

        intent.setAction("com.selravo.notfall.notify_medication");
        intent.putExtra("medication_header", header);
        intent.putExtra("medication_text", message);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm fires at 12:00 on the last date plus the interval.
        Calendar calendarSet = vaccinationRemindDate(year, month, day, interval);

        // A remind date that has already passed sets nothing, so the id counted for it in
        // setAllAlarms stays unused.
        if (calendarSet.before(Calendar.getInstance())) {
            AppLog.info(TAG, "Skipping vaccination '" + message + "' with id " + alarmId + " at time: "
                    + calendarSet.get(Calendar.DAY_OF_MONTH) + "."
                    + (calendarSet.get(Calendar.MONTH) + 1) + "."
                    + calendarSet.get(Calendar.YEAR) + ", "
                    + calendarSet.get(Calendar.HOUR_OF_DAY) + ":"
                    + calendarSet.get(Calendar.MINUTE) + ", remind date is in the past");
            return;
        }
        AppLog.info(TAG, "Setting alarm for vaccination '" + message + "' with id " + alarmId + " at time: "
                + calendarSet.get(Calendar.DAY_OF_MONTH) + "."
                + (calendarSet.get(Calendar.MONTH) + 1) + "."
                + calendarSet.get(Calendar.YEAR) + ", "
                + calendarSet.get(Calendar.HOUR_OF_DAY) + ":"
                + calendarSet.get(Calendar.MINUTE));

        // A one-shot alarm; a later run with the same id replaces it.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                calendarSet.getTimeInMillis(),
                alarmIntent);
    }
}
