/*
 * Shows one premium feature received as JSON, with its title, a body text loaded from a string
 * resource and a horizontal strip of images. The body text and the image strip start fully
 * transparent and are faded in together. On Lollipop and later the fade waits for the end of the
 * shared-element enter transition started by the showcase screen. On older versions it starts at
 * once, and the fast-access entry gets an extra paragraph.
 */
package com.selravo.notfall.premium;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.PremiumImageAdapter;
import com.selravo.notfall.model.RecordEntry;

public class PremiumDetailActivity extends AppCompatActivity {
    TextView titleView;
    TextView textView;
    RecyclerView imageList;
    ScrollView scrollView;

    /**
     * Drives one 0-to-1 value over 300 ms and applies each frame's value to the alpha of both the
     * text and the image strip, so they reach full opacity together. The title is not part of this
     * fade. Each frame also scrolls back to the top, so the content stays at the top while it
     * appears.
     */
    private void fadeInContent() {
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setAlpha((float) animation.getAnimatedValue());
                imageList.setAlpha((float) animation.getAnimatedValue());
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        va.setDuration(300);
        va.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_detail);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setExitTransition(new Fade());

        // Requires a "premium" string extra holding a RecordEntry as Gson JSON, the form written
        // by PremiumShowcaseActivity.onItemClicked under the same key.
        RecordEntry premium = new Gson().fromJson(getIntent().getExtras().getString("premium"), RecordEntry.class);

        scrollView = findViewById(R.id.activity_premium_detail);

        titleView = findViewById(R.id.tvPremiumTitle);
        textView = findViewById(R.id.tvPremiumText);
        imageList = findViewById(R.id.rvPremiumImages);

        // Horizontal orientation puts the feature's images side by side in one scrollable row.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageList.setLayoutManager(llm);

        imageList.setAdapter(new PremiumImageAdapter(premium.getValues()));
        // Starts invisible so that fadeInContent can reveal it; without this the strip would show
        // before the transition ends.
        imageList.setAlpha(0f);
        scrollView.fullScroll(View.FOCUS_UP);

        titleView.setText(premium.getTitle());
        // Same reason as the image strip: it stays hidden until fadeInContent runs.
        textView.setAlpha(0f);
        // getPriority() holds a string resource id, so setText resolves it to text and the check below
        // compares it with R.string ids.
        textView.setText(premium.getPriority());

        // Both sides are int ids, so == is an exact match; only the entry built with
        // R.string.premium_fast_access_text qualifies, and only below Lollipop.
        if(premium.getPriority() == R.string.premium_fast_access_text && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            textView.setText(textView.getText() + "\n\n" + getString(R.string.premium_fast_access_text_addition));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only onTransitionEnd does work here; it starts the fade once the shared element has
            // settled.
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    fadeInContent();
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        } else {
            // Without scene transitions there is nothing to wait for, so the content fades in
            // right away.
            fadeInContent();
        }
    }
}
