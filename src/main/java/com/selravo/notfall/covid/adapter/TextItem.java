package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * Shows a fixed body text in tvBody of text_item.
 */
public class TextItem extends i {
    private String body;

    public TextItem(String body) {
        this.body = body;
    }

    @Override
    public void e(h viewHolder, int position) {
        TextView tvBody = (TextView) viewHolder.b.findViewById(R.id.tvBody);

        tvBody.setText(body);
    }

    @Override
    public int j() {
        return R.layout.text_item;
    }
}
