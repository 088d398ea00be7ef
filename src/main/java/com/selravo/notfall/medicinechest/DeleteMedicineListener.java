package com.selravo.notfall.medicinechest;

import com.selravo.notfall.R;
import com.selravo.notfall.model.Medicine;

import d.a.a.DialogAction;
import d.a.a.MaterialDialog;

/**
 * Handles the delete button of the edit dialog. It asks for confirmation: "yes" deletes, and "no"
 * returns to editing.
 */
class DeleteMedicineListener implements MaterialDialog.SingleButtonCallback {

    final Medicine              medicine;
    final MedicineChestActivity activity;

    DeleteMedicineListener(MedicineChestActivity activity, Medicine medicine) {
        this.activity = activity;
        this.medicine = medicine;
    }

    @Override
    public void onClick( MaterialDialog materialDialog, DialogAction dialogAction ) {
        MaterialDialog.Builder b2 = new MaterialDialog.Builder( activity );
        b2.I( R.string.dialog_medicine_delete_medicine_header );
        b2.g( R.string.dialog_medicine_delete_medicine );
        b2.v( R.string.dialog_no );
        b2.E( R.string.dialog_yes );
        b2.B( new ReopenEditListener( this ) );
        b2.D( new DeleteConfirmListener( this ) );
        b2.H();

        // The edit dialog closes once the confirmation is shown, which is why "no" has to reopen
        // it.
        materialDialog.dismiss();
    }
}
