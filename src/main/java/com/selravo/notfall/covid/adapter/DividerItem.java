package com.selravo.notfall.covid.adapter;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * An item to add a divider for respective view
 */
public class DividerItem extends i {

    /**
     * Binds nothing; the divider comes entirely from divider_item.
     */
    @Override
    public void e(h viewHolder, int position) {
        // no content or actions for this item
    }

    @Override
    public int j() {
        return R.layout.divider_item;
    }


}
