package com.selravo.notfall;

import android.content.Intent;
import android.text.InputType;
import android.view.View;

import com.selravo.notfall.cancelcard.CancelCardActivity;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.personaldata.PersonalDataActivity;

import d.a.a.b_2;
import d.a.a.f_2;

class CancelCardButtonListener implements View.OnClickListener {
    final MainActivity activity;

    CancelCardButtonListener(final MainActivity activity) {
        this.activity = activity;
    }

    private void showNoPersonDialog() {
        final f_2.d_2 builder = new f_2.d_2(activity);
        builder.I(R.string.dialog_no_person_available_header);
        builder.g(R.string.dialog_no_person_available_content);
        builder.E(R.string.dialog_no_person_available_button);
        builder.z(R.string.dialog_cancel);
        builder.y(R.color.ColorPrimary);
        builder.D(new f_2.m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                // Adding a person in PersonalDataActivity is the way past the no-person check on
                // the next click.
                activity.startActivity(new Intent(activity, PersonalDataActivity.class));
            }
        });
        builder.H();
    }

    private void showNewCardDialog() {
        final f_2.d_2 builder = new f_2.d_2(activity);
        builder.I(R.string.dialog_cancelcards_creation_header);
        builder.g(R.string.dialog_cancelcards_creation_content);
        builder.p(InputType.TYPE_CLASS_TEXT);

        builder.l(R.string.dialog_cancelcards_hint, R.string.dialog_empty, new f_2.g_2() {
            @Override
            public void a(f_2 dialog, CharSequence input) {
                // A blank or whitespace-only entry reopens the same dialog, so no such password is
                // stored from here.
                if (input.toString().trim().isEmpty()) {
                    showNewCardDialog();
                    return;
                }

                // The password is stored before the card screen opens. The same text is also
                // passed on under the extra key the password check uses.
                DataStore.getInstance().setEncryptedCancelPassword(activity, input.toString());
                final Intent intent = new Intent(activity, CancelCardActivity.class);
                intent.putExtra("sosecretmuchriddle", input.toString());
                activity.startActivity(intent);
            }
        });

        builder.H();
    }

    private void showCardPasswordDialog() {
        final f_2.d_2 builder = new f_2.d_2(activity);
        builder.I(R.string.dialog_cancelcards_input_header);
        builder.g(R.string.dialog_cancelcards_input_content);
        builder.z(R.string.dialog_cancelcards_reset_password);
        builder.y(R.color.ColorPrimary);
        // This callback leads to the reset confirmation instead of the card screen.
        builder.C(new f_2.m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                showResetDialog();
            }
        });

        builder.p(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.l(R.string.dialog_cancelcards_hint, R.string.dialog_empty, new f_2.g_2() {
            @Override
            public void a(f_2 dialog, CharSequence input) {
                // A null, blank or wrong entry opens nothing, so the prompt simply ends.
                if (input != null && !input.toString().trim().isEmpty() && DataStore.getInstance().checkCancelPassword(activity, input.toString())) {
                    final Intent intent = new Intent(activity, CancelCardActivity.class);
                    intent.putExtra("sosecretmuchriddle", input.toString());
                    activity.startActivity(intent);
                }
            }
        });

        builder.H();
    }

    private void showResetDialog() {
        final f_2.d_2 builder = new f_2.d_2(activity);
        builder.I(R.string.dialog_cancelcards_reset_header);
        builder.g(R.string.dialog_cancelcards_reset_content);
        builder.v(R.string.dialog_cancel);
        builder.E(R.string.dialog_yes);
        builder.D(new f_2.m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                // Confirming clears the stored cancel-card data through clearCancelCards, and no
                // dialog follows.
                DataStore.getInstance().clearCancelCards(activity);
            }
        });
        // Declining the reset returns the user to the password prompt.
        builder.B(new f_2.m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                showCardPasswordDialog();
            }
        });
        builder.H();
    }

    @Override
    public void onClick(View v) {
        // The order matters. Without a stored person the user is sent to add one first. Otherwise
        // an existing cancel password is asked for, and a new one is created only when none
        // exists.
        if (DataStore.getInstance().getPersons(activity).isEmpty()) {
            showNoPersonDialog();
        } else if (DataStore.getInstance().hasCancelPassword(activity)) {
            showCardPasswordDialog();
        } else {
            showNewCardDialog();
        }
    }
}
