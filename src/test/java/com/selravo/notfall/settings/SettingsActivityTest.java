/*
 * Tests the settings screen end to end: backup and restore, sharing a backup, reminder alarms, the
 * emergency and notification options, the premium locks and the overlay permission request. Each
 * test fills DataStore, opens the activity with open(), then taps preference rows by key through
 * click(). It answers MaterialDialogs with positive() and reads their text with content(). Backup
 * and restore run off the main thread, so waitFor() polls while idling the main looper until the
 * expected dialog or file appears. Dialog lookup depends on ShadowDialog's latest dialog, which is
 * why setUp and restore() reset it first.
 */
package com.selravo.notfall.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.helper.filechooser.FileChooser;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Medicine;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.personaldata.PersonalDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataStore store = DataStore.getInstance();
    /**
     * Kept so a test can pause and resume the same activity around a returned result.
     */
    private org.robolectric.android.controller.ActivityController<SettingsActivity> controller;
    private Activity activity;
    /**
     * The settings fragment the activity puts into android.R.id.content. It is set by open() and
     * is needed to find preferences and their list rows.
     */
    private SettingsActivity.SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Without this reset, getLatestDialog could return a dialog left by an earlier test.
        ShadowDialog.reset();
        // Storage permissions are granted by default so backup and restore do not stop to ask. The
        // permission test denies one of them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aBackupRestoresBothPersonsAndTheMedicineForPaidUsersAndOnlyTheFirstPersonForUnpaid() throws Exception {
        addPerson("Anna");
        addPerson("Ben");
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen");
        store.addMedicine(context, medicine);
        open();

        click("pref_backup");
        positive();
        // The backup lands in the folder named by R.string.folder plus /Backup. waitForFile also
        // waits until the progress dialog has been replaced by the result dialog.
        File backup = waitForFile(new File(Environment.getExternalStorageDirectory(), context.getString(R.string.folder) + "/Backup"));
        assertEquals(context.getString(R.string.dialog_backup_success_content), content());
        assertTrue(backup.getName().startsWith("Backup_"));

        // Persons are cleared and saved, and the medicine chest is emptied, so any names found
        // afterwards can only come from the restore.
        store.getPersons(context).clear();
        store.savePersons(context);
        store.getMedicineChest(context).clear();

        MainActivity.isFullVersion = true;
        // Picked from a document provider whose stream reports no bytes available yet.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/backup");
        // available() always returns 0 here, so the restore must read the stream to its end
        // instead of sizing its buffer from available(). Both persons and the medicine are still
        // expected back.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new FilterInputStream(new FileInputStream(backup)) {
            @Override
            public int available() {
                return 0;
            }
        });
        restore(picked, context.getString(R.string.dialog_restore_success_content));
        assertEquals(2, store.getPersons(context).size());
        assertEquals("Ben", store.getPersons(context).get(1).getName());
        assertEquals("Ibuprofen", store.getMedicineChest(context).get(0).getName());

        // The same backup restored by an unpaid user brings back only the first person, Anna, not
        // Ben.
        MainActivity.isFullVersion = false;
        // Picked through the app's own FileProvider, as a picker hands a file back.
        restore(FileProvider.getUriForFile(context, "com.selravo.notfall.fileProvider", backup),
                context.getString(R.string.dialog_restore_success_content));
        assertEquals(1, store.getPersons(context).size());
        assertEquals("Anna", store.getPersons(context).get(0).getName());
    }

    @Test
    public void withoutStoragePermissionTheBackupWaitsForItAndThenSaysThereIsNoPerson() {
        // With write permission denied, tapping backup shows no dialog at all. The screen waits
        // for the permission answer instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        click("pref_backup");
        assertNull(ShadowDialog.getLatestDialog());

        // Request code 100 with grant result 0, which is PackageManager.PERMISSION_GRANTED,
        // resumes the backup. No person was added, so it ends in the no-person dialog.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        positive();
        waitFor(() -> context.getString(R.string.dialog_backup_failed_no_person_content).equals(content()));
    }

    @Test
    public void sendBackupListsTheBackupFolderReturnsThePathAndSharesItThroughTheFileProvider() throws Exception {
        addPerson("Anna");
        open();
        MaterialDialog progress = new MaterialDialog.Builder(activity).progress(true, 0).show();
        // BackupTask is run on the test thread, so the file exists as soon as run() returns and no
        // waiting is needed.
        new BackupTask(fragment, progress).run();
        // This hard-coded path must match where the backup was written, or listFiles() returns
        // null.
        File folder = new File(Environment.getExternalStorageDirectory(), "Notfallhilfe/Backup");
        assertNotNull("the backup is not in the folder FileChooser lists", folder.listFiles());
        File backup = folder.listFiles()[0];
        // An extra directory shows the chooser's order: "..", then folders, then files. zz_old
        // comes before the Backup_ file even though "B" sorts before "z".
        new File(folder, "zz_old").mkdirs();

        click("pref_send_backup");
        positive();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), request.intent.getComponent().getClassName());

        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
        ListView list = chooser.getListView();
        assertEquals("..", name(chooser, 0));
        assertEquals("zz_old", name(chooser, 1));
        assertEquals(backup.getName(), name(chooser, 2));
        // Tapping position 2 picks the backup file, and the chooser returns its absolute path in
        // the "filename" extra.
        list.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(backup.getAbsolutePath(), result.getStringExtra("filename"));

        // Feeding the chooser's result back makes the settings share the file as a content URI of
        // the app's FileProvider, not as a raw file path.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.selravo.notfall.fileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(backup.getName()));
    }

    @Test
    public void aChangedReminderTimeShowsInItsSummaryAndMovesTheAlarm() {
        // Reminders are a premium feature, so the flag is set before the screen is opened.
        MainActivity.isPremium = true;
        Person person = addPerson("Anna");
        MedicationSchedule medication = new MedicationSchedule();
        medication.setRemind(true);
        medication.setDailyFlag(true);
        medication.addDosage(7, 1.0, true, false, false, false);
        person.getMedications().add(medication);
        store.savePersons(context);
        open();
        // Switching reminders on schedules one alarm for the single daily dosage. Its hour is
        // expected to be 8 before the morning time is changed.
        click("pref_time_enabled");
        assertEquals(8, alarmHour());

        click("pref_time_morning");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(5);
        // Confirming 7:05 is expected to rewrite the summary as "7:05" plus the clock suffix, with
        // no leading zero on the hour, and to move the one alarm to 7:05.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("7:05 " + context.getString(R.string.pref_time_clock), fragment.findPreference("pref_time_morning").getSummary().toString());
        assertEquals(7, alarmHour());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(5, at.get(Calendar.MINUTE));
    }

    @Test
    public void aFailedRestoreKeepsTheRemindersAndSwitchingThemOffCancelsEveryOne() throws Exception {
        MainActivity.isPremium = true;
        Person person = addPerson("Anna");
        MedicationSchedule medication = new MedicationSchedule();
        medication.setDescription("Ramipril 5 mg");
        medication.setRemind(true);
        // One morning dosage on day 0 and one evening dosage on day 3 give two scheduled alarms.
        medication.getDayList().get(0).dosage = 1.0;
        medication.getDayList().get(3).dosageEvening = 0.5;
        person.getMedications().add(medication);
        store.savePersons(context);
        open();
        click("pref_time_enabled");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The file's name starts with Backup_ like a real backup, but its content is expected to
        // make the restore fail.
        File broken = new File(context.getCacheDir(), "Backup_broken");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("bm90IGEgYmFja3Vw");
        }
        restore(broken, context.getString(R.string.dialog_restore_failed_content));
        // The failed restore must leave both alarms in place. A second tap then turns reminders
        // off and cancels all of them.
        assertEquals(2, alarms.getScheduledAlarms().size());

        click("pref_time_enabled");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theSosOptionNeedsAnEmergencyContactAndTheNotificationFollowsItsCheckbox() {
        addPerson("Anna");
        open();
        // With no emergency contact, the checkbox stays unchecked and a dialog offers to create
        // one. Its positive button opens PersonalDataActivity.
        click("pref_emergency_number_enabled");
        assertFalse(((CheckBoxPreference) fragment.findPreference("pref_emergency_number_enabled")).isChecked());
        assertEquals(context.getString(R.string.settings_create_emergency_contact), content());
        positive();
        assertEquals(PersonalDataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Each tap toggles the notification: checking posts one and unchecking removes it again.
        click("pref_notification_enabled");
        assertEquals(1, shadowOf(notifications).size());
        click("pref_notification_enabled");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void unpaidUsersSeeBothPremiumItemsDisabledAndMarked() {
        open();
        // Screen items 1 and 2 are the two premium entries. For unpaid users both titles carry the
        // "PREMIUM * " prefix.
        for (int i = 1; i <= 2; i++) {
            assertTrue(fragment.getPreferenceScreen().getPreference(i).getTitle().toString().startsWith("PREMIUM * "));
        }
        assertFalse(fragment.findPreference("pref_time_morning").isEnabled());
        // Tapping the locked medicine option leaves it unchecked, while backup stays available to
        // every user.
        click("pref_medicine_enabled");
        assertFalse(((CheckBoxPreference) fragment.findPreference("pref_medicine_enabled")).isChecked());
        assertTrue(fragment.findPreference("pref_backup").isEnabled());
    }

    @Test
    public void theAddressPopupAsksForTheOverlayPermissionAndIsSwitchedOffWhenDenied() {
        open();
        click("pref_show_address_popup");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The overlay permission screen is started with request code 1000.
        assertEquals(1000, request.requestCode);
        // The next started activity is taken off the queue, so the null check below only sees
        // activities started after the result comes back.
        shadowOf(activity).getNextStartedActivity();

        // The activity is paused and resumed around the result, as when the user returns from the
        // system screen. A cancelled result must switch the option off in the checkbox and in the
        // stored preferences.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(((CheckBoxPreference) fragment.findPreference("pref_show_address_popup")).isChecked());
        // The default true means a false read can only come from a value the screen actually
        // wrote.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_address_popup", true));
    }

    private Person addPerson(String name) {
        Person person = new Person();
        person.setName(name);
        store.addPerson(context, person);
        return person;
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        fragment = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // The rows belong to the fragment's own ListView. performItemClick then runs the same
        // handler a tap on the row would.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not Preferences, or have another key, are skipped. A key with no row
            // fails the test instead of clicking nothing.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling runs whatever the click posted, such as showing a dialog, before the test
                // reads it.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    private void restore(File backup, String answer) {
        restore(Uri.fromFile(backup), answer);
    }

    /** Restores the picked file through the settings and waits for a dialog whose text starts with the given one. */
    private void restore(Uri backup, String answer) {
        // Without this reset, content() could still return the previous restore's dialog and match
        // its text too early.
        ShadowDialog.reset();
        click("pref_restore");
        positive();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is a wrapper whose EXTRA_INTENT holds the GET_CONTENT request. The
        // result carries the chosen URI as its data.
        Intent picked = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(backup));
        // startsWith lets the dialog append details after the expected text.
        waitFor(() -> content() != null && content().startsWith(answer));
    }

    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String content() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is not a MaterialDialog, or when it has no
        // content text, so callers can poll before the dialog appears.
        if (!(dialog instanceof MaterialDialog) || ((MaterialDialog) dialog).getContentView() == null)
            return null;
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private static File waitForFile(File folder) {
        // Waits for both a file in the folder and a dialog that is no longer the "please wait"
        // one, so the backup has finished writing.
        waitFor(() -> folder.listFiles() != null && folder.listFiles().length > 0 && content() != null
                && !content().equals(RuntimeEnvironment.getApplication().getString(R.string.dialog_backup_wait_content)));
        // The first entry is taken, which assumes the folder holds only this backup.
        return folder.listFiles()[0];
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // At most 200 rounds of idling and a 25 ms sleep, about five seconds. This lets background
        // work post its result to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks the condition once more, so a timeout fails here rather than later.
        assertTrue(done.getAsBoolean());
    }

    private int alarmHour() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one scheduled alarm is required. The hour is read in the default time zone, the
        // same one the test's Calendar uses.
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY);
    }

    private static String name(FileChooser chooser, int position) {
        return ((com.selravo.notfall.helper.filechooser.FileItem) chooser.getListAdapter().getItem(position)).getName();
    }

    /**
     * A depth-first search that returns the view itself, or the first matching descendant in child
     * order, or null if none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
