/*
 * Groupie list row that shows a number, a title and an optional line of sub text from the
 * enumeration_item layout. The three values are fixed at construction, and bind copies them into
 * the views each time the row is shown.
 */
package com.selravo.notfall.covid.adapter;

import android.view.View;
import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * Item, representing a list legend of (single => enumeration / group => list)
 */
public class EnumerationItem extends Item {
    int index;
    String title;
    String subText;

    public EnumerationItem(int index, String title, String subText) {
        this.index = index;
        this.title = title;
        this.subText = subText;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvIndex = viewHolder.itemView.findViewById(R.id.tvIndex);
        TextView tvTitle = viewHolder.itemView.findViewById(R.id.tvTitle);
        TextView tvSubText = viewHolder.itemView.findViewById(R.id.tvSubText);

        // String.valueOf is needed because setText(int) would read the number as a string resource
        // id.
        tvIndex.setText(String.valueOf(index));
        tvTitle.setText(title);
        // Recycled views may still show another row's sub text, so both branches set visibility:
        // null hides the view with GONE, which also frees its space, and any string shows it.
        if (subText != null) {
            tvSubText.setText(subText);
            tvSubText.setVisibility(View.VISIBLE);
        } else {
            tvSubText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.enumeration_item;
    }
}
