package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * An item to display a footer explanation
 */
public class FooterItem extends i {
    /**
     * Footer text is fixed at construction and is written to tvFooter on every bind.
     */
    private String text;

    public FooterItem(String text) {
        this.text = text;
    }

    @Override
    public void e(h viewHolder, int position) {
        TextView tvFooter = (TextView) viewHolder.b.findViewById(R.id.tvFooter);

        tvFooter.setText(text);
    }

    @Override
    public int j() {
        return R.layout.footer_item;
    }


}
