package com.selravo.notfall.covid.adapter;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;

import d.f.a.b_2;
import d.f.a.c_2;
import d.f.a.h;
import d.f.a.i;

/**
 * Adapter item for a expandable title element
 */
public class ExpandableTitleItem extends i implements c_2 {

    private String title;
    private View separator;
    private ImageView expandIcon;
    private b_2 controller;

    /**
     * Constructor, initializes a title
     *
     * @param title    title to be displayed
     */
    public ExpandableTitleItem(String title) {
        this.title = title;

    }

    /**
     * Keeps the separator and icon of the latest bound view; toggleExpanded acts on those.
     */
    @Override
    public void e(h viewHolder, int position) {
        separator = viewHolder.b.findViewById(R.id.vSeparator);
        TextView tvTitle = (TextView) viewHolder.b.findViewById(R.id.tvTitle);

        expandIcon = (ImageView) viewHolder.b.findViewById(R.id.ivExpand);

        tvTitle.setText(title);

        viewHolder.b.setOnClickListener(v -> toggleExpanded() );

    }


    /**
     * controller comes from d() and must be set before the first click. q() runs first, so every
     * p() read below sees the state after it.
     */
    private void toggleExpanded() {
        controller.q();

        separator.setVisibility(controller.p() ? View.VISIBLE : View.GONE);

        // When p() is true the icon turns from 0 to 180; otherwise it turns from 180 to 360, which
        // looks the same as 0.
        float rotationFrom = controller.p() ? 0 : 180;
        float rotationTo = controller.p()  ? 180 : 360;

        ObjectAnimator animator = ObjectAnimator.ofFloat(expandIcon, "rotation", rotationFrom, rotationTo);
        animator.setDuration(100);
        animator.start();

    }


    @Override
    public void d(b_2 controller) {
        this.controller = controller;
    }

    @Override
    public int j() {
        return R.layout.expandable_title_item;
    }
}
