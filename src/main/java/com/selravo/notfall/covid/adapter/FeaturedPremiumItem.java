package com.selravo.notfall.covid.adapter;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * An item to show a featured icon
 */
public class FeaturedPremiumItem extends i {

    /**
     * Binds nothing; the icon comes entirely from featured_premium_item.
     */
    @Override
    public void e(h viewHolder, int position) {
        // no content or actions for this item
    }

    @Override
    public int j() {
        return R.layout.featured_premium_item;
    }


}
