package com.selravo.notfall.covid.adapter;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * An item to add a divider for respective view
 */
public class DividerItem extends Item {

    /**
     * Binds nothing; the divider comes entirely from divider_item.
     */
    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        // no content or actions for this item
    }

    @Override
    public int getLayout() {
        return R.layout.divider_item;
    }


}
