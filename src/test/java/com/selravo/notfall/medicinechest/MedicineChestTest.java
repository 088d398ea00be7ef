/*
 * Robolectric tests for the medicine chest, driven through its screen, its dialogs and the shared
 * DataStore singleton. Medicines are added through the add button, the editor dialog and the date
 * picker. The tests then read the list back row by row, or read the store and the alarm manager's
 * scheduled alarms. Saving, editing and deleting are traced through to the expiry alarms, which
 * appear only when the "pref_medicine_enabled" preference is on. The private helpers wrap the
 * dialog steps, build Medicine objects directly, and format month headers the way the list shows
 * them.
 */
package com.selravo.notfall.medicinechest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.adapter.MedicineChestAdapter;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Medicine;
import com.selravo.notfall.premium.PremiumShowcaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MedicineChestTest {
    /**
     * Both fields are read once per test instance and shared by all its helpers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataStore store = DataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts from what TestSupport.reset leaves behind.
        TestSupport.reset();
    }

    @Test
    public void theEntryOpensTheChestForPaidUsersAndThePremiumShowcaseOtherwise() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainMedicineChest).performClick();
        // Without a purchase, the main screen sends the medicine-chest entry to the premium
        // showcase.
        assertEquals(PremiumShowcaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        // A new MainActivity is built after the test purchase is added, and this time the entry
        // opens the chest itself.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainMedicineChest).performClick();
        assertEquals(MedicineChestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addedMedicinesAreListedUnderTheirExpiryMonths() {
        MedicineChestActivity chest = Robolectric.buildActivity(MedicineChestActivity.class).setup().get();
        // On an empty chest the empty-state layout is shown and the list is hidden.
        assertEquals(View.VISIBLE, chest.findViewById(R.id.llNoMedicines).getVisibility());
        assertEquals(View.GONE, chest.findViewById(R.id.rvMedicines).getVisibility());

        add(chest, "Aspirin", 2031, Calendar.MAY, 3);
        add(chest, "Ibuprofen", 2030, Calendar.FEBRUARY, 20);
        add(chest, "Pflaster", -1, 0, 0);

        assertEquals(View.GONE, chest.findViewById(R.id.llNoMedicines).getVisibility());
        // Rows are grouped by expiry month in ascending order, with undated medicines last under
        // their own header. Ibuprofen (Feb 2030) comes before Aspirin (May 2031) although it was
        // added second.
        assertEquals(Arrays.asList("H:" + month(2030, Calendar.FEBRUARY), "Ibuprofen", "H:" + month(2031, Calendar.MAY), "Aspirin",
                "H:" + context.getString(R.string.medicine_chest_without_date), "Pflaster"), rows(chest));
        // The first stored entry is Ibuprofen, with the date written as day.month.year, so the
        // stored list is in expiry order too.
        Medicine saved = store.getMedicineChest(context).get(0);
        assertEquals("20.02.2030", saved.getExpiredText());
        assertEquals("Tabletten", saved.getDosageForm());
        assertEquals("01234567", saved.getPzn());
    }

    @Test
    public void anEmptyNameShowsTheErrorAndSavesNothing() {
        MedicineChestActivity chest = Robolectric.buildActivity(MedicineChestActivity.class).setup().get();
        chest.findViewById(R.id.fabAddMedicine).performClick();
        EditText name = dialog().getCustomView().findViewById(R.id.etMedicineName);
        // Only spaces count as an empty name. The field error is set, the dialog stays open and
        // nothing is stored.
        name.setText("  ");
        press(DialogAction.POSITIVE);
        assertEquals(context.getString(R.string.dialog_medicine_delete_medicine_error_missing_name), name.getError().toString());
        assertTrue(dialog().isShowing());
        assertTrue(store.getMedicineChest(context).isEmpty());
    }

    @Test
    public void aTappedMedicineIsDeletedAfterItsConfirmAndNoReopensTheEditor() throws Exception {
        store.addMedicine(context, medicine("Aspirin", 2031, Calendar.MAY, 3));
        store.addMedicine(context, medicine("Ibuprofen", 2030, Calendar.FEBRUARY, 20));
        MedicineChestActivity chest = Robolectric.buildActivity(MedicineChestActivity.class).setup().get();

        RecyclerView list = chest.findViewById(R.id.rvMedicines);
        // The list needs a measure and layout pass before findViewHolderForAdapterPosition can
        // return a holder; without it the lookup returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 3 is Aspirin: row 0 is the February 2030 header, row 1 is Ibuprofen, row 2 is
        // the May 2031 header and row 3 is Aspirin.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(context.getString(R.string.medicine_chest_edit_medicine), dialog().getTitleView().getText().toString());
        assertEquals("Aspirin", ((TextView) dialog().getCustomView().findViewById(R.id.etMedicineName)).getText().toString());

        // The first negative press leads to a delete confirmation. Answering it with the negative
        // button returns to the editor, and both medicines remain.
        press(DialogAction.NEGATIVE);
        press(DialogAction.NEGATIVE);
        assertEquals(context.getString(R.string.medicine_chest_edit_medicine), dialog().getTitleView().getText().toString());
        assertEquals(2, store.getMedicineChest(context).size());

        press(DialogAction.NEGATIVE);
        // Negative on the editor and then positive on the confirmation deletes Aspirin. The list
        // and the reloaded store both keep only Ibuprofen.
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList("H:" + month(2030, Calendar.FEBRUARY), "Ibuprofen"), rows(chest));
        TestSupport.forgetLoadedData();
        assertEquals(1, store.getMedicineChest(context).size());
        assertEquals("Ibuprofen", store.getMedicineChest(context).get(0).getName());
    }

    @Test
    public void withTheReminderSettingOnASavedMedicineGetsItsExpiryAlarms() {
        MedicineChestActivity chest = Robolectric.buildActivity(MedicineChestActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 10);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 40);

        add(chest, "Aspirin", soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        // Before the reminder preference is on, saving schedules no alarm at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_medicine_enabled", true).commit();
        // After the preference is turned on, one save yields alarms for both medicines, so
        // Aspirin's alarm is set even though it was saved earlier.
        add(chest, "Ibuprofen", later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        // Moves "later" back to today plus 25 days, the day Ibuprofen's alarm is expected. That is
        // fifteen days before its expiry on today plus 40.
        later.add(Calendar.DAY_OF_MONTH, -15);
        List<String> fired = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            fired.add(intent.getStringExtra("medication_text") + " " + at.get(Calendar.DAY_OF_YEAR) + " " + at.get(Calendar.HOUR_OF_DAY)
                    + " " + intent.getStringExtra("medication_header"));
        }
        // Sorting the "name day hour header" strings puts Aspirin first, which makes the
        // comparison independent of the order the alarm manager returns.
        fired.sort(null);
        // Both alarms fire at hour 15. Aspirin, ten days out, is expected on its expiry day with
        // the "expired" header. Ibuprofen is expected fifteen days before expiry with the
        // "expires" header.
        assertEquals(Arrays.asList(
                "Aspirin " + soon.get(Calendar.DAY_OF_YEAR) + " 15 " + context.getString(R.string.alarm_medication_expired),
                "Ibuprofen " + later.get(Calendar.DAY_OF_YEAR) + " 15 " + context.getString(R.string.alarm_medication_expires)), fired);
    }

    @Test
    public void withNoPersonStoredAnUndatedOrDeletedMedicineLeavesNoExpiryAlarm() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_medicine_enabled", true).commit();
        MedicineChestActivity chest = Robolectric.buildActivity(MedicineChestActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 40);
        add(chest, "Aspirin", later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        later.add(Calendar.DAY_OF_MONTH, 1);
        add(chest, "Ibuprofen", later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        // With the preference on, each dated medicine gets exactly one scheduled alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());

        RecyclerView list = chest.findViewById(R.id.rvMedicines);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 1 is Aspirin, the earlier expiry, directly under the first month header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        MaterialDialog edit = dialog();
        assertEquals("Aspirin", ((TextView) edit.getCustomView().findViewById(R.id.etMedicineName)).getText().toString());
        // The expiry date is cleared in the open editor, and saving it removes Aspirin's alarm
        // while Ibuprofen's stays.
        edit.getCustomView().findViewById(R.id.ivMedicineClearExpireDate).performClick();
        press(DialogAction.POSITIVE);
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Ibuprofen", shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("medication_text"));

        // The list is laid out again because the data changed. The now undated Aspirin has moved
        // to the end, so position 1 holds Ibuprofen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        press(DialogAction.NEGATIVE);
        press(DialogAction.POSITIVE);
        // Deleting Ibuprofen removes the last scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRecycledRowShowsItsSeparatorAgain() {
        // Both medicines fall in January 2030, so the adapter has a header at 0, A at 1 and B at
        // 2.
        List<Medicine> data = new ArrayList<>(Arrays.asList(medicine("A", 2030, 0, 1), medicine("B", 2030, 0, 2)));
        MedicineChestAdapter adapter = new MedicineChestAdapter(context, data, medicine -> { });
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 1);
        // The same holder is bound first to the last row, B, where the separator is hidden. It is
        // then bound to row 1, where the separator must be visible again.
        adapter.onBindViewHolder(holder, 2);
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.vSeparator).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.vSeparator).getVisibility());
    }

    /** Adds one medicine through the add button and the dialog; year -1 leaves the date empty. */
    private void add(MedicineChestActivity chest, String name, int year, int month, int day) {
        // The add button always opens the editor with the "add new medicine" title.
        chest.findViewById(R.id.fabAddMedicine).performClick();
        assertEquals(context.getString(R.string.medicine_chest_add_new_medicine), dialog().getTitleView().getText().toString());
        MaterialDialog edit = dialog();
        View form = edit.getCustomView();
        ((EditText) form.findViewById(R.id.etMedicineName)).setText(name);
        ((EditText) form.findViewById(R.id.etMedicineDescription)).setText("gegen Schmerzen");
        ((EditText) form.findViewById(R.id.etMedicineDosageForm)).setText("Tabletten");
        ((EditText) form.findViewById(R.id.etMedicinePzn)).setText("01234567");
        if (year != -1) {
            View date = form.findViewById(R.id.etMedicineExpireDate);
            // A down and up touch pair on the date field opens the date picker. MotionEvent.obtain
            // takes down time, event time, action, x, y and meta state.
            date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            date.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
            // A newer dialog than the editor means a hint about year selection was shown first. It
            // must be confirmed before the picker appears.
            if (dialog() != edit) {
                assertEquals(context.getString(R.string.dialog_how_to_select_year_content), dialog().getContentView().getText().toString());
                press(DialogAction.POSITIVE);
            }
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) chest.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
            assertNotNull(picker);
            // The date is set on the picker found by its fragment tag, and notifyOnDateListener
            // passes it back to the form. The clear-date icon then becomes visible.
            picker.onDayOfMonthSelected(year, month, day);
            picker.notifyOnDateListener();
            picker.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, form.findViewById(R.id.ivMedicineClearExpireDate).getVisibility());
        }
        // Dialog history is cleared before saving, so a null latest dialog afterwards proves the
        // save opened no error or other dialog.
        ShadowDialog.reset();
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private List<String> rows(MedicineChestActivity chest) {
        RecyclerView list = chest.findViewById(R.id.rvMedicines);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound fresh from the adapter rather than read from laid-out
            // views. Rows with a header view are returned as "H:" plus the header text; all other
            // rows return the medicine name.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            TextView header = holder.itemView.findViewById(R.id.tvMedicineHeader);
            rows.add(header != null ? "H:" + header.getText() : ((TextView) holder.itemView.findViewById(R.id.tvMedicineName)).getText().toString());
        }
        return rows;
    }

    private static Medicine medicine(String name, int year, int month, int day) {
        Medicine medicine = new Medicine();
        medicine.setName(name);
        // Only year, month and day are set; the time of day is kept from the moment the Calendar
        // was created. Months are zero-based Calendar constants.
        Calendar expiry = Calendar.getInstance();
        expiry.set(year, month, day);
        medicine.setExpired(expiry);
        return medicine;
    }

    private static String month(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        // Formats the month name in German followed by the year, for example (2030,
        // Calendar.FEBRUARY) gives "Februar 2030".
        return new SimpleDateFormat("MMMM", Locale.GERMAN).format(calendar.getTime()) + " " + year;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        // Presses a button on the newest dialog, then runs the main looper so any dialog opened by
        // that press is shown before the next step.
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
