/*
 * Groupie row that shows a LinkModel's title and icon from the link_item layout. The URL is not
 * displayed; getUrl passes it through from the model so code holding the item can open it.
 */
package com.selravo.notfall.covid.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;
import com.selravo.notfall.covid.model.LinkModel;

import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * A item to display a link
 */
public class LinkItem extends Item {
    private LinkModel link;

    public LinkItem(LinkModel link) {
        this.link = link;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView tvTitle = viewHolder.itemView.findViewById(R.id.tvTitle);
        ImageView ivLogo = viewHolder.itemView.findViewById(R.id.ivLogo);

        tvTitle.setText(link.getTitle());
        ivLogo.setImageResource(link.getIconRes());

    }

    @Override
    public int getLayout() {
        return R.layout.link_item;
    }

    public String getUrl() {
        return link.getUrl();
    }
}
