package com.selravo.notfall.covid.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;

import d.f.a.h;
import d.f.a.i;

/**
 * An item to display a section header
 */
public class HeaderItem extends i {
    private String title;
    private int iconRes;

    /**
     * iconRes must be a drawable resource id, since binding passes it to setImageResource on
     * ivIcon.
     */
    public HeaderItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public void e(h viewHolder, int position) {
        TextView tvSection = (TextView) viewHolder.b.findViewById(R.id.tvSection);
        ImageView ivIcon = (ImageView) viewHolder.b.findViewById(R.id.ivIcon);

        tvSection.setText(title);
        ivIcon.setImageResource(iconRes);
    }

    @Override
    public int j() {
        return R.layout.header_item;
    }


}
