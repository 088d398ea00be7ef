/*
 * Tests the premium showcase screen and the purchase path that starts from the main screen,
 * driving real activities under Robolectric. The first test reads the feature rows, taps one and
 * builds the detail activity from the intent that was started. The second test follows the result
 * back into MainActivity and checks its static premium flags. Both tests get their list through
 * features(), which runs pending main-looper work so the adapter is filled and the rows are laid
 * out.
 */
package com.selravo.notfall.premium;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The very tall screen qualifier lets the RecyclerView lay out all nine rows as children at once,
 * so getChildAt can reach the last feature without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PremiumShowcaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The static MainActivity flags are asserted false later, so each test starts from
        // TestSupport.reset() rather than from whatever an earlier test left behind.
        TestSupport.reset();
    }

    @Test
    public void theShowcaseListsAllEightFeaturesAndATapOpensTheDetailOfTheFeatureShown() {
        PremiumShowcaseActivity showcase = Robolectric.buildActivity(PremiumShowcaseActivity.class).setup().get();
        RecyclerView list = features(showcase);
        List<String> names = new ArrayList<>();
        // Row 0 is the intro row that carries the purchase description, so the loop starts at 1
        // and collects only the eight feature names.
        for (int i = 1; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.premiumName)).getText().toString());
        assertEquals(8, names.size());
        assertEquals(context.getString(R.string.premium_family_header), names.get(0));
        assertEquals(context.getString(R.string.premium_fast_access_header), names.get(7));

        // Child 2 is the second feature, names.get(1), so the detail screen must show that name
        // together with the travel text.
        list.getChildAt(2).performClick();
        Intent intent = shadowOf(showcase).getNextStartedActivity();
        PremiumDetailActivity detail = Robolectric.buildActivity(PremiumDetailActivity.class, intent).setup().get();
        assertEquals(names.get(1), ((TextView) detail.findViewById(R.id.tvPremiumTitle)).getText().toString());
        assertEquals(context.getString(R.string.premium_travel_text), ((TextView) detail.findViewById(R.id.tvPremiumText)).getText().toString());
        // The second feature's detail is expected to show exactly two images.
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rvPremiumImages)).getAdapter().getItemCount());
        assertEquals(context.getString(R.string.title_transition), detail.findViewById(R.id.tvPremiumTitle).getTransitionName());

        // the text shows once the window's shared-element transition has run
        assertEquals(0f, detail.findViewById(R.id.tvPremiumText).getAlpha(), 0f);
        // The window's shared-element enter transition is run by hand. Changing the title's
        // translation below gives it something to animate, and the text's alpha is expected to go
        // from 0 to 1 once it ends.
        TransitionManager.beginDelayedTransition((ViewGroup) detail.findViewById(R.id.activity_premium_detail),
                detail.getWindow().getSharedElementEnterTransition());
        detail.findViewById(R.id.tvPremiumTitle).setTranslationX(10);
        // One simulated second is enough for the transition to finish on the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, detail.findViewById(R.id.tvPremiumText).getAlpha(), 0f);
    }

    @Test
    public void aPurchaseAskedForInTheShowcaseSetsTheFlagsOnlyWhenTheStoreReportsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainPremium).performClick();
        // The premium button starts the showcase for a result, so the same intent is replayed into
        // a new showcase activity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PremiumShowcaseActivity showcase = Robolectric.buildActivity(PremiumShowcaseActivity.class, request.intent).setup().get();
        // Tapping the intro row asks for a purchase: the showcase sets RESULT_OK and finishes.
        features(showcase).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(showcase).getResultCode());
        assertTrue(showcase.isFinishing());

        // Handing back the showcase's own result is not enough. With no purchase reported by the
        // store, every flag must stay false.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(showcase).getResultIntent());
        assertFalse(MainActivity.isPremium || MainActivity.isFullVersion || MainActivity.remindersEnabled
                || MainActivity.extendedFieldsEnabled || MainActivity.K);

        // Once a purchase of this product is registered with the billing client, even an empty
        // result intent turns every flag on. This shows the flags follow the store's answer, not
        // the extras in the result.
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(MainActivity.isPremium && MainActivity.isFullVersion && MainActivity.remindersEnabled
                && MainActivity.extendedFieldsEnabled && MainActivity.K);

        // A fresh showcase now marks the intro row as purchased, and tapping it no longer finishes
        // the activity.
        PremiumShowcaseActivity bought = Robolectric.buildActivity(PremiumShowcaseActivity.class).setup().get();
        TextView intro = features(bought).getChildAt(0).findViewById(R.id.premiumDescription);
        assertTrue(intro.getText().toString().endsWith(context.getString(R.string.premium_version_purchased)));
        features(bought).getChildAt(0).performClick();
        assertFalse(bought.isFinishing());
    }

    private static RecyclerView features(Activity showcase) {
        // Idling runs the posted adapter and layout work. Without it the list can still be empty
        // when it is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = showcase.findViewById(R.id.rvPremiumFeatures);
        // Nine items: one intro row plus the eight features.
        assertEquals(9, list.getAdapter().getItemCount());
        return list;
    }
}
