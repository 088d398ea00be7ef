/*
 * Groupie section header row: bind writes the title into tvSection and loads the icon from a
 * drawable resource id into ivIcon, both fixed at construction.
 */
package com.selravo.notfall.covid.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * An item to display a section header
 */
public class HeaderItem extends Item {
    private String title;
    private int iconRes;

    /**
     * iconRes must be a valid drawable resource id, since bind hands it straight to
     * setImageResource.
     */
    public HeaderItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvSection = viewHolder.itemView.findViewById(R.id.tvSection);
        ImageView ivIcon = viewHolder.itemView.findViewById(R.id.ivIcon);

        tvSection.setText(title);
        ivIcon.setImageResource(iconRes);
    }

    @Override
    public int getLayout() {
        return R.layout.header_item;
    }


}
