/*
 * Hosts the three allergy tabs (allergy table, cross allergies, forecast) in a ViewPager with a
 * sliding tab strip above it. The titles are read from string resources and handed with a page
 * count to the pager adapter. Opening plays a slide-left animation, and leaving by back plays the
 * matching slide-right one.
 */
package com.selravo.notfall.allergy;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.selravo.notfall.R;
import com.selravo.notfall.adapter.AllergyPagerAdapter;
import com.selravo.notfall.google.SlidingTabLayout;

public class AllergyMainActivity extends androidx.appcompat.app.AppCompatActivity {
    Toolbar toolbar;
    ViewPager pager;
    SlidingTabLayout tabs;
    AllergyPagerAdapter pagerAdapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed() so that it applies to the finish that
        // call starts.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_allergy_main);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        CharSequence titles[] = {
                getString(R.string.allergy_header_allergy_table),
                getString(R.string.allergy_header_cross_allergies),
                getString(R.string.allergy_header_forecast)
        };

        // This is passed to the adapter together with titles, which also has three entries.
        int pageCount = 3;

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The adapter gets the activity's fragment manager, and the strings in titles are used in
        // order, so their order sets the tab labels.
        pagerAdapter = new AllergyPagerAdapter(getSupportFragmentManager(), titles, pageCount);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setDistributeEvenly(false);
        // The colorizer ignores position, so every tab's indicator gets the same tabsScrollColor.
        tabs.setCustomTabColorizer(new SlidingTabLayout.IndicatorColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return androidx.core.content.ContextCompat.getColor(AllergyMainActivity.this, R.color.tabsScrollColor);
            }
        });

        // This is called after the pager has its adapter, so the tab strip can build its tabs from
        // the adapter's pages.
        tabs.setViewPager(pager);
    }
}
