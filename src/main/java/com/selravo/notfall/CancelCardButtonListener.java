/*
 * Click handler for the cancel-card button that picks one of three dialogs from stored state, then
 * opens the cancel-card screen with the entered password as an extra. With no stored persons it
 * offers to open the personal-data screen first. Once a cancel password exists, the input must
 * pass DataStore's check, and the neutral button leads to a reset confirmation. Otherwise the
 * first input becomes the new password. The dialogs call each other in a loop, so reset and
 * password entry can alternate until the user gives valid input or cancels.
 */
package com.selravo.notfall;

import android.content.Intent;
import android.text.InputType;
import android.view.View;

import com.selravo.notfall.cancelcard.CancelCardActivity;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.personaldata.PersonalDataActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class CancelCardButtonListener implements View.OnClickListener {
    final MainActivity activity;

    CancelCardButtonListener(final MainActivity activity) {
        this.activity = activity;
    }

    private void showNoPersonDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.dialog_no_person_available_header);
        builder.content(R.string.dialog_no_person_available_content);
        builder.positiveText(R.string.dialog_no_person_available_button);
        builder.neutralText(R.string.dialog_cancel);
        builder.neutralColorRes(R.color.ColorPrimary);
        // Only the positive button has a callback; the neutral "cancel" button just dismisses the
        // dialog.
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                activity.startActivity(new Intent(activity, PersonalDataActivity.class));
            }
        });
        builder.show();
    }

    private void showNewCardDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.dialog_cancelcards_creation_header);
        builder.content(R.string.dialog_cancelcards_creation_content);
        builder.inputType(InputType.TYPE_CLASS_TEXT);

        builder.input(R.string.dialog_cancelcards_hint, R.string.dialog_empty, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                // Blank or whitespace-only input reopens the same dialog recursively, so no empty
                // password is ever stored.
                if (input.toString().trim().isEmpty()) {
                    showNewCardDialog();
                    return;
                }

                // The password is stored before the screen is opened, so the next click finds
                // hasCancelPassword true and shows the password dialog instead of this one.
                DataStore.getInstance().setEncryptedCancelPassword(activity, input.toString());
                final Intent intent = new Intent(activity, CancelCardActivity.class);
                // The untrimmed input is passed on, so leading or trailing spaces stay part of the
                // password.
                intent.putExtra("sosecretmuchriddle", input.toString());
                activity.startActivity(intent);
            }
        });

        builder.show();
    }

    private void showCardPasswordDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.dialog_cancelcards_input_header);
        builder.content(R.string.dialog_cancelcards_input_content);
        builder.neutralText(R.string.dialog_cancelcards_reset_password);
        builder.neutralColorRes(R.color.ColorPrimary);
        // The neutral button swaps this dialog for the reset confirmation instead of checking
        // input.
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                showResetDialog();
            }
        });

        builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.input(R.string.dialog_cancelcards_hint, R.string.dialog_empty, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                // The screen opens only if the input is non-blank and DataStore accepts it; any
                // other input starts nothing.
                if (input != null && !input.toString().trim().isEmpty() && DataStore.getInstance().checkCancelPassword(activity, input.toString())) {
                    final Intent intent = new Intent(activity, CancelCardActivity.class);
                    intent.putExtra("sosecretmuchriddle", input.toString());
                    activity.startActivity(intent);
                }
            }
        });

        builder.show();
    }

    private void showResetDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.dialog_cancelcards_reset_header);
        builder.content(R.string.dialog_cancelcards_reset_content);
        builder.negativeText(R.string.dialog_cancel);
        builder.positiveText(R.string.dialog_yes);
        // Confirming calls clearCancelCards on the DataStore; no further dialog is shown
        // afterwards.
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                DataStore.getInstance().clearCancelCards(activity);
            }
        });
        // Declining the reset goes back to the password prompt, so the user is never left without
        // a way to retry.
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                showCardPasswordDialog();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // The person check comes first, so a user without persons never reaches password entry,
        // even if a cancel password is stored.
        if (DataStore.getInstance().getPersons(activity).isEmpty()) {
            showNoPersonDialog();
        } else if (DataStore.getInstance().hasCancelPassword(activity)) {
            showCardPasswordDialog();
        } else {
            showNewCardDialog();
        }
    }
}
