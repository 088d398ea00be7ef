/*
 * Settings screen that hosts a preference fragment and routes permission and activity results back
 * to it. On Android 6.0 and later, backup, restore and send first check storage permission. When
 * it is missing, the fragment records pendingAction and asks, and the activity calls
 * retryPendingAction once the permission is granted. Restore copies the picked file into the cache
 * and restores it on a worker thread, send shares a file chosen in FileChooser, and backup runs
 * BackupTask. While the screen is resumed, preference changes toggle the SOS notification,
 * reschedule medication alarms and ask for the overlay permission.
 */
package com.selravo.notfall.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.NotificationHelper;
import com.selravo.notfall.helper.filechooser.FileChooser;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.personaldata.PersonalDataActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the fragment in a field so the permission and overlay results that reach the activity can
 * be passed on to retryPendingAction.
 */
public class SettingsActivity extends Activity {
    private SettingsFragment settingsFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here 1000 is the overlay permission screen, which the fragment starts through
        // getActivity(), so its result arrives at the activity rather than the fragment.
        if (requestCode == 1000) {
            // overlay permission denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                // disable popups since they are not visible anyway
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_show_address_popup", false).apply();
                // pendingAction is 4 after that request, so the retry unchecks the box and the
                // screen matches the stored false.
                settingsFragment.retryPendingAction();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This slide-out pair matches the slide-in set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both storage requests ask for write first and read second, so grantResults[0] is the
        // write result and it alone decides. An empty array, as when the request is interrupted,
        // resumes nothing.
        if ((requestCode == 100 || requestCode == 101) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            settingsFragment.retryPendingAction();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        static final String TAG = SettingsFragment.class.getSimpleName();

        /**
         * Records which action waits on a permission result: 0 backup, 1 restore, 2 send, 4
         * overlay popup. Each click handler sets it just before its request, and
         * retryPendingAction reads it.
         */
        int pendingAction;

        /**
         * Resumes the action that was waiting for a permission result.
         */
        void retryPendingAction() {
            switch (pendingAction) {
                case 0:
                    showBackupDialog();
                    break;
                case 1:
                    showRestoreDialog();
                    break;
                case 2:
                    showSendBackupDialog();
                    break;
                case 4:
                    // Reached after the overlay permission was refused; unchecking keeps the box
                    // in line with the stored false.
                    CheckBoxPreference showAddressPopup = (CheckBoxPreference) findPreference("pref_show_address_popup");
                    showAddressPopup.setChecked(false);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            AppLog.info(TAG, "ActivityResult");
            // Here 1000 is the file picked in showRestoreDialog. The picked item is only a content
            // URI, while restoreBackup takes a File, so the content is first copied into
            // Notfall_Backup.txt in the external cache.
            if(requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    InputStream input = getActivity().getContentResolver().openInputStream(uri);
                    byte[] buffer = new byte[8192];
                    File targetFile = new File(getActivity().getExternalCacheDir(), "Notfall_Backup.txt");
                    OutputStream outStream = new FileOutputStream(targetFile);
                    // Copies until the end of the stream, as a provider may report fewer bytes
                    // available than the file holds.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        outStream.write(buffer, 0, read);
                    }
                    input.close();
                    outStream.close();

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                    builder.title(R.string.dialog_restore_wait_header);

                    builder.content(R.string.dialog_restore_wait_content);

                    // Shows an indeterminate spinner, which together with cancelable(false) stays
                    // up while the restore runs.
                    builder.progress(true, 0);
                    builder.cancelable(false);

                    MaterialDialog progressDialog = builder.show();
                    // The restore runs off the UI thread, and the dialog is handed over with it.
                    // The catch below covers only the copy and the dialog setup, not errors raised
                    // inside restoreBackup on this thread.
                    new Thread(() -> {
                        AppLog.info(TAG, "Starting restore...");
                        String defaultPassphrase = "<backup-passphrase>";
                        DataStore.getInstance().restoreBackup(getActivity(), defaultPassphrase, targetFile, progressDialog);
                        AppLog.info(TAG, "Restore complete!");
                    }).start();
                } catch (Exception e) {
                    AppLog.error(TAG, "Restore failed: ", e);
                    new MaterialDialog.Builder(getActivity()).title(R.string.dialog_restore_header)
                            .content(R.string.dialog_restore_failed_content).positiveText(R.string.dialog_ok).show();
                }
            }
            // Here 1001 is FileChooser from showSendBackupDialog, which returns the chosen path in
            // the filename extra; a null name sends nothing.
            if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
                String filename = data.getExtras().getString("filename");
                if (filename != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    Uri fileUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        fileUri = FileProvider.getUriForFile(getActivity(),
                                        "com.selravo.notfall.fileProvider", new File(filename));


                    } else {
                        fileUri = Uri.fromFile(new File(filename));
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(shareIntent);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // Fills the summaries of every TimePreference before the screen is shown.
            updateSummaries(getPreferenceScreen());

            // Without premium, the second and third top-level preferences are disabled and their
            // titles prefixed; a title T becomes "PREMIUM * T". The positions follow the order in
            // R.xml.preferences.
            if (!MainActivity.isPremium) {
                PreferenceGroup preferenceScreen = getPreferenceScreen();
                preferenceScreen.getPreference(1).setEnabled(false);
                preferenceScreen.getPreference(1).setTitle("PREMIUM * " + preferenceScreen.getPreference(1).getTitle());
                preferenceScreen.getPreference(2).setEnabled(false);
                preferenceScreen.getPreference(2).setTitle("PREMIUM * " + preferenceScreen.getPreference(2).getTitle());
            }

            Preference backup = findPreference("pref_backup");
            // From Android 6.0 storage is a runtime permission. Without it the action is recorded
            // and request 100 is sent, and SettingsActivity.onRequestPermissionsResult calls
            // retryPendingAction once write is granted. On older versions the permission comes
            // with the install, so the dialog opens at once.
            backup.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingAction = 0;
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(getActivity(), permissions, 100);
                    return true;
                } else {
                    showBackupDialog();
                    return true;
                }
            });

            Preference restore = findPreference("pref_restore");
            // Same flow as backup, but it checks read permission and sends request 101. The retry
            // is still decided by grantResults[0], the write permission.
            restore.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingAction = 1;
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(getActivity(), permissions, 101);
                    return true;
                } else {
                    showRestoreDialog();
                    return true;
                }
            });
            Preference sendBackup = findPreference("pref_send_backup");
            // Same check and request as restore, recorded as pendingAction 2.
            sendBackup.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingAction = 2;
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(getActivity(), permissions, 101);
                    return true;
                } else {
                    showSendBackupDialog();
                    return true;
                }
            });
        }


        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only between onResume and onPause. Changes made while
            // another screen is on top, such as the overlay settings page, therefore do not reach
            // onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            AppLog.info(TAG, "Changing value of " + key);
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            switch (key) {
                case "pref_emergency_number_enabled":
                    boolean enabled = sharedPreferences.getBoolean(key, false);
                    AppLog.info(TAG, "Changing value of " + key + " to " + enabled);

                    if (enabled) {
                        // The emergency option stays on only if a default contact phone is stored.
                        // Otherwise it is reverted and the user is sent to personal data. The
                        // revert calls this method again with false, which cancels the SOS
                        // notification.
                        String number = DataStore.getInstance().getDefaultContactPhone(getActivity());
                        if (number.isEmpty()) {
                            CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
                            preference.setChecked(false);
                            sharedPreferences.edit().putBoolean(key, false).apply();

                            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                            builder.title(R.string.note);

                            builder.content(R.string.settings_create_emergency_contact);

                            builder.positiveText(R.string.notification_emergency_header);
                            builder.onPositive((dialog, which) -> {
                                Intent personalDataIntent = new Intent(getActivity(), PersonalDataActivity.class);
                                startActivity(personalDataIntent);
                            });
                            builder.neutralText(R.string.dialog_ok);

                            builder.neutralColorRes(R.color.ColorPrimary);

                            builder.show();
                        }
                    } else {
                        NotificationHelper.cancelSosNotification(getActivity());
                    }
                    break;
                case "pref_notification_enabled":
                    // enabled was declared in the case above, and all cases of one switch share a
                    // single scope, so here it is only reassigned.
                    enabled = sharedPreferences.getBoolean(key, false);
                    AppLog.info(TAG, "Changing value of " + key + " to " + enabled);

                    if (enabled) {
                        NotificationHelper.showSosNotification(getActivity());
                    } else {
                        NotificationHelper.cancelSosNotification(getActivity());
                    }
                    break;
                case "pref_time_enabled":
                    // Reads the flag from the default preferences. Turning reminders off cancels
                    // every alarm and returns; turning them on schedules them all.
                    if (!defaultPrefs.getBoolean("pref_time_enabled", false)) {
                        AppLog.info(TAG, "Reminder not enabled, dont set any medication timer");
                        AlarmScheduler.cancelAllAlarms(getActivity());
                        return;
                    }
                    AlarmScheduler.setAllAlarms(getActivity());
                    break;
                case "pref_time_morning":
                case "pref_time_noon":
                case "pref_time_evening":
                case "pref_time_night":
                case "pref_medicine_enabled":
                    // A changed time or medicine toggle refreshes the time summaries. Then all
                    // alarms are cancelled and set again from the current values.
                    updateSummaries(getPreferenceScreen());
                    AlarmScheduler.cancelAllAlarms(getActivity());
                    AlarmScheduler.setAllAlarms(getActivity());
                    break;
                case "pref_show_address_popup":
                    // check android version before requesting this permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                        // The overlay permission has no runtime dialog, so the system settings
                        // page for this package opens instead. Its result, request 1000, comes
                        // back to SettingsActivity.onActivityResult.
                        pendingAction = 4;
                        Intent i = new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivityForResult(i, 1000);
                    }
                    break;
            }
        }

        /**
         * Walks groups depth first, including categories and nested screens, and passes each leaf
         * to updateTimeSummary.
         */
        private void updateSummaries(Preference preference) {

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup prefGroup = (PreferenceGroup) preference;
                for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                    updateSummaries(prefGroup.getPreference(i));
                }
            } else {
                updateTimeSummary(preference);
            }
        }

        private void updateTimeSummary(Preference preference) {
            if (preference instanceof TimePreference) {
                TimePreference timePref = (TimePreference) preference;
                // The summary is the formatted time plus the clock suffix string, as 7:05 followed
                // by R.string.pref_time_clock.
                preference.setSummary(timePref.formatTime() + " " + getActivity().getString(R.string.pref_time_clock));
            }
        }

        /**
         * Works in two steps: a confirm dialog, then on start a non-cancelable spinner and
         * BackupTask on a new thread, which receives that spinner.
         */
        private void showBackupDialog() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            builder.title(R.string.dialog_backup_header);

            builder.content(R.string.dialog_backup_content);

            builder.positiveText(R.string.dialog_start_backup);

            builder.neutralText(R.string.dialog_cancel);
            builder.onPositive((dialog, which) -> {
                MaterialDialog.Builder builder1 = new MaterialDialog.Builder(getActivity());

                builder1.title(R.string.dialog_backup_wait_header);

                builder1.content(R.string.dialog_backup_wait_content);

                builder1.progress(true, 0);
                builder1.cancelable(false);

                MaterialDialog progressDialog = builder1.show();
                new Thread(new BackupTask(this, progressDialog)).start();
            });
            builder.neutralColorRes(R.color.ColorPrimary);

            builder.show();
        }
        /**
         * On confirm, opens the system chooser for openable text files; the pick returns to
         * onActivityResult as request 1000.
         */
        private void showRestoreDialog() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            builder.title(R.string.dialog_restore_header);

            builder.content(R.string.dialog_restore_content);

            builder.positiveText(R.string.dialog_start_restore);

            builder.neutralText(R.string.dialog_cancel);
            builder.onPositive((dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("text/plain");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 1000);
            });
            builder.neutralColorRes(R.color.ColorPrimary);

            builder.show();
        }
        /**
         * On confirm, opens FileChooser; onActivityResult shares the chosen file when request 1001
         * returns.
         */
        private void showSendBackupDialog() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            builder.title(R.string.dialog_send_backup_header);

            builder.content(R.string.dialog_send_backup_content);

            builder.positiveText(R.string.dialog_start_restore);

            builder.neutralText(R.string.dialog_cancel);
            builder.onPositive((dialog, which) -> {
                // let the user pick the backup file to send
                Intent intent = new Intent(getActivity(), FileChooser.class);
                startActivityForResult(intent, 1001);
            });
            builder.neutralColorRes(R.color.ColorPrimary);

            builder.show();
        }
    }
}
