/*
 * Carries out a confirmed delete. It cancels all alarms, removes the medicine from DataStore, sets
 * the alarms again from what remains and redraws the list.
 */
package com.selravo.notfall.medicinechest;

import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.model.DataStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * confirmation to delete medicine
 */
class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {

    final DeleteMedicineListener deleteListener;

    DeleteConfirmListener(DeleteMedicineListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick( MaterialDialog materialDialog, DialogAction dialogAction ) {
        // Alarms are cancelled while the medicine still exists and rebuilt after it is removed, in
        // the same order the save path in MedicineChestActivity uses.
        AlarmScheduler.cancelAllAlarms( deleteListener.activity );
        DataStore.getInstance().removeMedicine( deleteListener.activity, deleteListener.medicine );
        AlarmScheduler.setAllAlarms( deleteListener.activity );
        deleteListener.activity.refreshList();
    }
}
