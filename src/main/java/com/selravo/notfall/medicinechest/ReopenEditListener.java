package com.selravo.notfall.medicinechest;

import d.a.a.DialogAction;
import d.a.a.MaterialDialog;

/**
 * Answering "no" to the delete confirmation reopens the edit dialog for the same medicine as not
 * new.
 */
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
