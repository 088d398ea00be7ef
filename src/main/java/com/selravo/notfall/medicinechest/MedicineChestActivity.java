/*
 * Shows the stored medicines in a RecyclerView, or an empty-state view when there are none.
 * Tapping a list entry or the add button opens one edit dialog, which works on editedMedicine, an
 * object built from the chosen medicine. On save, the chosen medicine is replaced in DataStore by
 * editedMedicine, and alarms are cancelled before and set again after the change. The date-picker,
 * delete and reopen listeners reach back into this activity's editedMedicine, showMedicineDialog
 * and refreshList.
 */
package com.selravo.notfall.medicinechest;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.MedicineChestAdapter;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Medicine;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * This UI element displays the medicine chest.
 */
public class MedicineChestActivity extends AppCompatActivity implements MedicineChestAdapter.OnMedicineSelectedListener {

    /**
     * The medicine the open dialog edits. It is read and written by the clear button,
     * DatePickerTouchListener, DateSetListener and the save button, and replaced on each
     * showMedicineDialog call.
     */
    Medicine editedMedicine;

    FloatingActionButton addMedicineButton;
    LinearLayout         emptyView;
    MedicineChestAdapter adapter;
    RecyclerView         medicineList;

    /**
     * display medicine dialog
     *
     * @param m     the medicine to be shown
     * @param isNew is medicine new?
     */
    final void showMedicineDialog( final Medicine m, final boolean isNew ) {

        // The dialog's changes go into this new object. Nothing reaches DataStore until the save
        // button succeeds, so Cancel leaves the stored medicine as it was.
        editedMedicine = new Medicine(m);

        View v = getLayoutInflater().inflate( R.layout.dialog_edit_medicine, null );
        final TextInputEditText nameInput = v.findViewById( R.id.etMedicineName );
        nameInput.setText( m != null ? m.getName() : "" );
        final TextInputEditText descriptionInput = v.findViewById( R.id.etMedicineDescription );
        descriptionInput.setText( m != null ? m.getDescription() : "" );
        final TextInputEditText dosageFormInput = v.findViewById( R.id.etMedicineDosageForm );
        dosageFormInput.setText( m != null ? m.getDosageForm() : "" );
        final TextInputEditText pznInput = v.findViewById( R.id.etMedicinePzn );
        pznInput.setText( m != null ? m.getPzn() : "" );
        final TextInputEditText expireDateInput = v.findViewById( R.id.etMedicineExpireDate );
        expireDateInput.setText( m != null ? m.getExpiredText() : "" );
        final ImageView clearExpireDateButton = v.findViewById( R.id.ivMedicineClearExpireDate );
        // The clear button is visible only while an expiry exists. DateSetListener shows it again
        // after a date is picked.
        clearExpireDateButton.setVisibility( m != null && m.getExpired() != null ? View.VISIBLE : View.GONE );
        clearExpireDateButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder( MedicineChestActivity.this );
                builder.title( R.string.medical_chest_delete_expire_date_title );
                builder.content( R.string.medical_chest_delete_expire_date );
                builder.positiveText( R.string.dialog_yes );
                builder.onPositive(
                        new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick( MaterialDialog dialog, DialogAction which ) {

                                // Clearing changes only editedMedicine and the field. The stored
                                // medicine keeps its date unless the dialog is then saved.
                                if ( editedMedicine != null )
                                {
                                    editedMedicine.setExpired( null );
                                    expireDateInput.setText( null );
                                    clearExpireDateButton.setVisibility( View.GONE );
                                }
                            }
                        } );
                builder.negativeText( R.string.dialog_no );
                builder.show();
            }
        } );

        // The medicine passed here is not what sets the picker's start date.
        // DatePickerTouchListener reads activity.editedMedicine instead.
        expireDateInput.setOnTouchListener( new DatePickerTouchListener( MedicineChestActivity.this, expireDateInput, clearExpireDateButton, m ) );
        final MaterialDialog.Builder builder = new MaterialDialog.Builder( this );
        builder.title( isNew ? R.string.medicine_chest_add_new_medicine : R.string.medicine_chest_edit_medicine );
        builder.customView( v, false );
        // With cancelable(false) and autoDismiss(false), the dialog closes only through the
        // explicit dismiss calls in the save, cancel and delete paths.
        builder.cancelable( false );
        builder.autoDismiss( false );
        builder.neutralColorRes( R.color.ColorPrimary );
        builder.positiveText( R.string.action_save );
        builder.onPositive( new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick( MaterialDialog dialog, DialogAction which ) {
                // A name of only spaces counts as empty. The dialog then stays open with an error,
                // and nothing is saved. A valid name is stored with its spaces untrimmed.
                if ( nameInput.getText().toString().trim().isEmpty() ) {
                    nameInput.setError( getString( R.string.dialog_medicine_delete_medicine_error_missing_name ) );
                }
                else {
                    editedMedicine.setName( nameInput.getText().toString() );
                    editedMedicine.setDescription( descriptionInput.getText().toString() );
                    editedMedicine.setDosageForm( dosageFormInput.getText().toString() );
                    editedMedicine.setPzn( pznInput.getText().toString() );

                    // Saving removes m and then adds the edited copy. For a new medicine, m is the
                    // blank instance created by the add button. As on delete, alarms are cancelled
                    // before the change and rebuilt after it.
                    AlarmScheduler.cancelAllAlarms( MedicineChestActivity.this );
                    // Remove-then-add replaces the entry even when m is a new blank Medicine that
                    // DataStore has never held.
                    DataStore.getInstance().removeMedicine( MedicineChestActivity.this, m );
                    DataStore.getInstance().addMedicine( MedicineChestActivity.this, editedMedicine );
                    AlarmScheduler.setAllAlarms( MedicineChestActivity.this );
                    refreshList();
                    dialog.dismiss();
                }
            }
        } );
        builder.neutralText( R.string.dialog_cancel );
        builder.onNeutral( new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick( MaterialDialog dialog, DialogAction which ) {
                dialog.dismiss();
            }
        } );
        // The delete button exists only when editing an existing entry, since a new medicine has
        // nothing stored to delete.
        if ( !isNew ) {
            builder.negativeText( R.string.delete );
            builder.onNegative( new DeleteMedicineListener( this, m ) );
        }
        builder.show();
    }

    /**
     * Refresh view.
     */
    final void refreshList() {
        // When the chest is empty, the adapter is not replaced. The old one stays attached but
        // hidden behind the empty view.
        if ( DataStore.getInstance().getMedicineChest( this ).isEmpty() ) {
            medicineList.setVisibility( View.GONE );
            emptyView.setVisibility( View.VISIBLE );
        }
        else {
            // A new adapter over the current DataStore list is built on each refresh, after every
            // save or delete.
            adapter = new MedicineChestAdapter( this, DataStore.getInstance().getMedicineChest( this), this);
            medicineList.setAdapter( adapter );
            medicineList.setVisibility( View.VISIBLE );
            emptyView.setVisibility( View.GONE );
        }
    }

    @Override
    public void onMedicineSelected( Medicine medicine ) {
        // Looks the medicine up again by UUID so that the dialog, and later removeMedicine, work
        // on the instance DataStore holds.
        final Medicine m = DataStore.getInstance().findMedicine( this, medicine.getUuid() );
        showMedicineDialog( m, false );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_medicine_chest );
        // The left-in animation here pairs with the right-in/right-out animation set in
        // onBackPressed.
        overridePendingTransition( R.anim.trans_left_in, R.anim.trans_left_out );

        // toolbar
        Toolbar         toolbar = findViewById( R.id.tool_bar );
        setSupportActionBar( toolbar );

        medicineList               = findViewById( R.id.rvMedicines );
        emptyView                  = findViewById( R.id.llNoMedicines );
        LinearLayoutManager layout = new LinearLayoutManager( this );
        layout.setOrientation( LinearLayoutManager.VERTICAL );
        medicineList.setLayoutManager( layout );

        addMedicineButton = findViewById( R.id.fabAddMedicine );

        // Fills the list once the RecyclerView and empty view are found above, since refreshList
        // uses both.
        refreshList();

        addMedicineButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // A fresh Medicine with isNew true, so the dialog gets the add title and no delete
                // button.
                showMedicineDialog( new Medicine(), true );
            }
        } );
    }
}
