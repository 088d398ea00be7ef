/*
 * Runs a backup through the shared DataStore, with the fragment's activity as context, the
 * passphrase set in run, and the open progress dialog. Each step is logged before and after.
 * showBackupDialog starts it on a new thread, so the backup work stays off the UI thread.
 */
package com.selravo.notfall.settings;

import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;

import com.afollestad.materialdialogs.MaterialDialog;

class BackupTask implements Runnable {
    final SettingsActivity.SettingsFragment fragment;
    final MaterialDialog progressDialog;

    BackupTask(SettingsActivity.SettingsFragment fragment, MaterialDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        AppLog.info(SettingsActivity.SettingsFragment.TAG, "Starting backup...");
        String defaultPassphrase = "<backup-passphrase>";
        DataStore.getInstance().backup(fragment.getActivity(), defaultPassphrase, progressDialog);
        AppLog.info(SettingsActivity.SettingsFragment.TAG, "Backup complete!");
    }
}
