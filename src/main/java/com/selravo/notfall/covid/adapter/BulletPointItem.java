package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * Shows one line of text in bullet_point_item; the text is fixed at construction.
 */
public class BulletPointItem extends i {
    private String text;

    public BulletPointItem(String text) {
        this.text = text;
    }

    /**
     * Writes the stored text into tvTitle, so the layout must contain that id.
     */
    @Override
    public void e(h viewHolder, int position) {
        TextView tvTitle = (TextView) viewHolder.b.findViewById(R.id.tvTitle);

        tvTitle.setText(text);
    }

    @Override
    public int j() {
        return R.layout.bullet_point_item;
    }
}
