/*
 * Handles "No" in the delete confirmation by opening the edit dialog again for the same medicine,
 * which DeleteMedicineListener had already dismissed.
 */
package com.selravo.notfall.medicinechest;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ReopenEditListener implements MaterialDialog.SingleButtonCallback {

    final DeleteMedicineListener deleteListener;

    ReopenEditListener(DeleteMedicineListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick( MaterialDialog materialDialog, DialogAction dialogAction ) {
        deleteListener.activity.showMedicineDialog( deleteListener.medicine, false );
    }
}
