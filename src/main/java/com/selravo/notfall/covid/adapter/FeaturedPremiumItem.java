package com.selravo.notfall.covid.adapter;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * An item to show a featured icon
 */
public class FeaturedPremiumItem extends Item {

    /**
     * Binds nothing; the icon comes entirely from featured_premium_item.
     */
    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        // no content or actions for this item
    }

    @Override
    public int getLayout() {
        return R.layout.featured_premium_item;
    }


}
