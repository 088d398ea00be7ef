/*
 * Groupie row that puts one body string, fixed at construction, into tvBody of the text_item
 * layout on every bind.
 */
package com.selravo.notfall.covid.adapter;

import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class TextItem extends Item {
    private String body;

    public TextItem(String body) {
        this.body = body;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvBody = viewHolder.itemView.findViewById(R.id.tvBody);

        tvBody.setText(body);
    }

    @Override
    public int getLayout() {
        return R.layout.text_item;
    }
}
