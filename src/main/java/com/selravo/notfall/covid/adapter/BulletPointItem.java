/*
 * Groupie list row that puts one string, fixed in the constructor, into the tvTitle view of the
 * bullet_point_item layout every time the row is bound.
 */
package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class BulletPointItem extends Item {
    private String text;

    public BulletPointItem(String text) {
        this.text = text;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvTitle = viewHolder.itemView.findViewById(R.id.tvTitle);

        tvTitle.setText(text);
    }

    @Override
    public int getLayout() {
        return R.layout.bullet_point_item;
    }
}
