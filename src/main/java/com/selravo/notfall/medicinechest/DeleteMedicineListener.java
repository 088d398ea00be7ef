/*
 * Reacts to the delete button of the edit dialog by opening a yes/no confirmation. "No" reopens
 * the edit dialog through ReopenEditListener, and "Yes" deletes through DeleteConfirmListener.
 * Both reach the activity and medicine through this object's fields.
 */
package com.selravo.notfall.medicinechest;

import com.selravo.notfall.R;
import com.selravo.notfall.model.Medicine;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DeleteMedicineListener implements MaterialDialog.SingleButtonCallback {

    final Medicine              medicine;
    final MedicineChestActivity activity;

    DeleteMedicineListener(MedicineChestActivity activity, Medicine medicine) {
        this.activity = activity;
        this.medicine = medicine;
    }

    @Override
    public void onClick( MaterialDialog materialDialog, DialogAction dialogAction ) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder( activity );
        builder.title( R.string.dialog_medicine_delete_medicine_header );
        builder.content( R.string.dialog_medicine_delete_medicine );
        builder.negativeText( R.string.dialog_no );
        builder.positiveText( R.string.dialog_yes );
        builder.onNegative( new ReopenEditListener( this ) );
        builder.onPositive( new DeleteConfirmListener( this ) );
        builder.show();

        // The edit dialog is built with autoDismiss(false), so it must be closed here by hand or
        // it would stay behind the confirmation.
        materialDialog.dismiss();
    }
}
