/*
 * Lists eight fixed premium features in a vertical RecyclerView and receives that adapter's
 * callbacks. Tapping an entry serializes it to JSON and opens PremiumDetailActivity, on Lollipop
 * and later with a shared-element scene transition. A purchase request returns RESULT_OK to the
 * caller and closes the screen. Opening plays the left-in/left-out animations; leaving by back or
 * by purchase plays right-in/right-out.
 */
package com.selravo.notfall.premium;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.PremiumAdapter;
import com.selravo.notfall.model.RecordEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PremiumShowcaseActivity extends AppCompatActivity implements PremiumAdapter.PremiumActionListener {
    /**
     * The same list object is handed to the adapter, so an adapter position is also an index here;
     * onItemClicked relies on that match when it calls get(pos).
     */
    private ArrayList<RecordEntry> premiumItems;

    @Override
    public void onPremiumPurchaseRequested() {
        // The result Intent carries no extras, so the caller can only tell from RESULT_OK that a
        // purchase was requested.
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();

        // Called right after finish() so these animations replace the default exit animation. The
        // back path in onBackPressed uses the same pair.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onItemClicked(int pos, View sharedElement) {
        // The extra key "premium" must match the key that PremiumDetailActivity.onCreate reads,
        // and both sides must use Gson with RecordEntry.class.
        Intent intent = new Intent(this, PremiumDetailActivity.class);
        intent.putExtra("premium", ( new Gson()).toJson(premiumItems.get(pos), RecordEntry.class));
        // makeSceneTransitionAnimation pairs the tapped view with the name in
        // R.string.title_transition; the detail screen animates whichever of its views has the
        // same transition name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            startActivity(
                intent,
                ActivityOptions.makeSceneTransitionAnimation(this, sharedElement, getString(R.string.title_transition)).toBundle());
        else
            startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the override below sets the closing
        // animation for that finish.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_showcase);

        // Called right after setContentView, so the left-in/left-out pair is used for this
        // screen's entrance.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Fade on exit and reenter makes this list fade while the detail screen covers it and
        // while it comes back.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Fade());
            getWindow().setReenterTransition(new Fade());
        }

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Vertical orientation shows one feature per row.
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView rv = findViewById(R.id.rvPremiumFeatures);

        premiumItems = new ArrayList<>();
        // Arguments per entry: preview drawable, resolved header text, resolved short text, a raw
        // R.string id for the long text, and drawable ids for the detail image strip. The long
        // text stays an id and is only resolved on the detail screen.
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_family_preview,
                getString(R.string.premium_family_header),
                getString(R.string.premium_family_short_text),
                R.string.premium_family_text,
                Collections.singletonList(R.drawable.premium_family)
            )
        );
        // A list of two images gives two swipeable pictures in the detail strip, in the order
        // given here.
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_travel_preview,
                getString(R.string.premium_travel_header),
                getString(R.string.premium_travel_short_text),
                R.string.premium_travel_text,
                Arrays.asList(R.drawable.premium_travel_2, R.drawable.premium_travel_1)
            )
        );
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_medication_preview,
                getString(R.string.premium_medication_header),
                getString(R.string.premium_medication_short_text),
                R.string.premium_medication_text,
                Arrays.asList(R.drawable.premium_settings, R.drawable.premium_medication_1)
            )
        );
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_vaccination_preview,
                getString(R.string.premium_vaccination_header),
                getString(R.string.premium_vaccination_short_text),
                R.string.premium_vaccination_text,
                Collections.singletonList(R.drawable.premium_vaccination)
            )
        );
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_medicine_chest_preview,
                getString(R.string.premium_medicine_chest_header),
                getString(R.string.premium_medicine_chest_short_text),
                R.string.premium_medicine_chest_text,
                Arrays.asList(R.drawable.premium_medical_chest_1, R.drawable.premium_settings)
            )
        );
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_allergy_preview,
                getString(R.string.premium_allergy_header),
                getString(R.string.premium_allergy_short_text),
                R.string.premium_allergy_text,
                Arrays.asList(R.drawable.premium_allergy_1, R.drawable.premium_allergy_2, R.drawable.premium_allergy_3)
            )
        );
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_cancel_cards_preview,
                getString(R.string.premium_cancel_cards_header),
                getString(R.string.premium_cancel_cards_short_text),
                R.string.premium_cancel_cards_text,
                Arrays.asList(R.drawable.premium_cancel_cards_1, R.drawable.premium_cancel_cards_2)
            )
        );
        // Its long-text id is the one PremiumDetailActivity checks to append the extra paragraph
        // below Lollipop; changing this id changes that check.
        premiumItems.add(
            new RecordEntry(
                R.drawable.premium_shortcut_preview,
                getString(R.string.premium_fast_access_header),
                getString(R.string.premium_fast_access_short_text),
                R.string.premium_fast_access_text,
                Arrays.asList(
                    R.drawable.premium_lockscreen_1,
                    R.drawable.premium_lockscreen_4,
                    R.drawable.premium_lockscreen_5,
                    R.drawable.premium_widget_1
                )
            )
        );

        // The activity is passed both as context and as the PremiumActionListener, so taps and
        // purchase requests come back to onItemClicked and onPremiumPurchaseRequested above.
        rv.setAdapter(new PremiumAdapter(this, premiumItems, this));
        rv.setLayoutManager(llm);
    }
}
