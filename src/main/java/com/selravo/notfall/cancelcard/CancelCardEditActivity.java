/*
 * Lists one person's insurance cards together with that person's identity card and driving licence
 * numbers. It opens CancelCardDetailActivity to edit a row or a newly added card. The person comes
 * from the "selectedPerson" extra. The "sosecretmuchriddle" extra builds this screen's CryptoCtrl
 * and is also passed on to the detail screen. The two number fields are encrypted into the person
 * on blur and saved in onPause, while onResume rebuilds the card rows so changes made on the
 * detail screen appear on return.
 */
package com.selravo.notfall.cancelcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.notfall.R;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Insurance;

import java.util.ArrayList;
import java.util.List;

public class CancelCardEditActivity extends AppCompatActivity {

    private static final String TAG = CancelCardEditActivity.class.getSimpleName();

    /**
     * Filled in bindViews from the person's getCards(); row positions and the cardId passed to the
     * detail screen are indexes into this list.
     */
    private List<Insurance> cards = new ArrayList<>();
    private EditText identityField;
    private EditText licenceField;

    private int personIndex;
    private CryptoCtrl cipher;

    /**
     * Solve double tap
     */
    private boolean addingCard = false;

    /**
     * Encrypts the identity card or licence text into the person when that field loses focus.
     * Nothing is written to storage here; that happens in onPause.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                switch (v.getId()) {
                    case R.id.etDrivingLicence:
                        AppLog.info(TAG, "Saving data for driving licence");
                        DataStore.getInstance().getPersons(CancelCardEditActivity.this).get(personIndex).setDrivingLicence(cipher.encryptText(licenceField.getText().toString()));
                        break;
                    case R.id.etIdentityCard:
                        AppLog.info(TAG, "Saving data for id card");
                        DataStore.getInstance().getPersons(CancelCardEditActivity.this).get(personIndex).setIdentityCard(cipher.encryptText(identityField.getText().toString()));
                        break;
                }
            }
        }
    };

    /**
     * Appends one row at the end of baseView.
     */
    private View addCardRow(LinearLayout baseView, Integer type, String institute, String number) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and then added at index getChildCount(), which places it after
        // every existing row. A null type leaves the header empty.
        View rowView = inflater.inflate(R.layout.cancel_cards_row_item, null);

        TextView headerTextView = rowView.findViewById(R.id.header);
        TextView footerTextView = rowView.findViewById(R.id.footer);
        TextView subfooterTextView = rowView.findViewById(R.id.subfooter);

        if (type != null) {
            headerTextView.setText(getResources().getStringArray(R.array.cancel_cards_values_type)[type]);
        }
        footerTextView.setText(institute);
        subfooterTextView.setText(number);

        baseView.addView(rowView, baseView.getChildCount(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return rowView;
    }

    /**
     * Clears llCardContent and adds one row per card in list order, so row i opens cardId i. The
     * number is decrypted before it is shown in the subfooter.
     */
    private void refreshCards() {
        identityField.setText(cipher.decryptText(DataStore.getInstance().getPersons(CancelCardEditActivity.this).get(personIndex).getIdentityCard()));
        licenceField.setText(cipher.decryptText(DataStore.getInstance().getPersons(CancelCardEditActivity.this).get(personIndex).getDrivingLicence()));

        ((LinearLayout) findViewById(R.id.llCardContent)).removeAllViews();
        int count = 0;
        for (final Insurance card : cards) {
            // Copied to a final local so each click listener keeps its own position rather than
            // the final count.
            final int cardIndex = count;
            View cardRow = addCardRow(findViewById(R.id.llCardContent), card.getType(), card.getInstitute(), cipher.decryptText(card.getNumber()));
            cardRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CancelCardEditActivity.this, CancelCardDetailActivity.class);
                    intent.putExtra("cardId", cardIndex);
                    intent.putExtra("editing", true);
                    intent.putExtra("selectedPerson", personIndex);
                    intent.putExtra("sosecretmuchriddle", getIntent().getExtras().getString("sosecretmuchriddle"));
                    CancelCardEditActivity.this.startActivity(intent);
                }
            });
            count++;
        }
    }

    private void bindViews() {
        cards = DataStore.getInstance().getPersons(CancelCardEditActivity.this).get(personIndex).getCards();

        identityField = findViewById(R.id.etIdentityCard);
        identityField.setOnFocusChangeListener(focusListener);

        licenceField = findViewById(R.id.etDrivingLicence);
        licenceField.setOnFocusChangeListener(focusListener);

        findViewById(R.id.tvAddNewCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two quick taps, the first appends a blank card and starts the detail
                // screen, and the second finds addingCard true and does nothing until onResume
                // resets it. The new card's index is size - 1, the last slot. The detail screen
                // removes it again on back if every field is left blank.
                if (!addingCard) {
                    cards.add(new Insurance());
                    Intent intent = new Intent(CancelCardEditActivity.this, CancelCardDetailActivity.class);
                    intent.putExtra("cardId", cards.size() - 1);
                    intent.putExtra("editing", true);
                    intent.putExtra("selectedPerson", personIndex);
                    intent.putExtra("sosecretmuchriddle", CancelCardEditActivity.this.getIntent().getExtras().getString("sosecretmuchriddle"));
                    CancelCardEditActivity.this.startActivity(intent);
                }
                addingCard = true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_card_edit);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        cipher = new CryptoCtrl(getIntent().getExtras().getString("sosecretmuchriddle"));
        // getInt without a default yields 0 when the extra is absent, so the first person is used.
        personIndex = getIntent().getExtras().getInt("selectedPerson");

        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Focusing identity and then licence makes whichever of them had focus lose it, so
        // focusListener encrypts its text into the person before savePersons runs.
        identityField.requestFocus();
        licenceField.requestFocus();
        DataStore.getInstance().savePersons(CancelCardEditActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on every return, picking up cards edited, added or removed on the
        // detail screen.
        refreshCards();
        addingCard = false;
    }
}
