/*
 * Shows a horizontally scrolling row of tab labels bound to a ViewPager. setViewPager builds one
 * label per adapter page and adds a PageListener. The listener moves the strip's indicator and the
 * scroll position while pages are dragged, and marks the selected label. Tapping a label selects
 * its page in the pager.
 */
package com.selravo.notfall.google;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs above a ViewPager: one tab per page title, a tap selects the page, and paging moves
 * the indicator drawn by SlidingTabStrip.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Forwarded unchanged to SlidingTabStrip through setCustomTabColorizer.
     */
    public interface IndicatorColorizer {
        int getIndicatorColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Read only while tabs are built, so it must be set before setViewPager.
     */
    private boolean distributeEvenly;
    /**
     * Updated by onPageScrollStateChanged and read by onPageSelected.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(IndicatorColorizer colorizer) {
        tabStrip.setCustomTabColorizer(colorizer);
    }

    /**
     * The pager's adapter must already be set. Passing null only clears the tabs.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabs();
        }
    }

    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels; for example, 32 px at density 2.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // Selected tab in full white, the others dimmed.
        final ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{Color.WHITE, 0xB3FFFFFF});

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(textColors);
            tab.setText(adapter.getPageTitle(i));

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            // When distributing evenly, each tab gets weight 1 and width 0, so they share the row
            // width equally; otherwise each tab is as wide as its text.
            if (distributeEvenly) {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            } else {
                tabStrip.addView(tab);
            }
        }

        // Matches the indicator and the selected label to the pager's current page, with no
        // offset.
        tabStrip.setIndicatorPosition(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /** Scrolls so that the tab (moved on by the page offset) sits in the middle of the row. */
    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Example: a tab at left 300 and 100 wide, 0.5 of the way to the next page, in a 360-wide
        // row gives x = 300 + 50 - 130 = 220.
        int x = tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        // The lower bound stops the first tabs from scrolling to a negative position.
        scrollTo(Math.max(0, x), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every frame of a drag, so the indicator and the row follow the finger.
            tabStrip.setIndicatorPosition(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or a programmatic change moves the pager without drag offsets.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setIndicatorPosition(position, 0f);
                scrollToTab(position, 0f);
            }
            // The selected label changes on every selection, whether it came from a drag or from a
            // tap.
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }
}
