/*
 * Groupie list row that puts one string, fixed at construction, into the tvFooter view of the
 * footer_item layout each time the row is bound.
 */
package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * An item to display a footer explanation
 */
public class FooterItem extends Item {
    private String text;

    public FooterItem(String text) {
        this.text = text;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvFooter = viewHolder.itemView.findViewById(R.id.tvFooter);

        tvFooter.setText(text);
    }

    @Override
    public int getLayout() {
        return R.layout.footer_item;
    }


}
