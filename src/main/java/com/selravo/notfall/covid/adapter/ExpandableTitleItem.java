package com.selravo.notfall.covid.adapter;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;

import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.ExpandableItem;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/**
 * Adapter item for a expandable title element
 */
public class ExpandableTitleItem extends Item implements ExpandableItem {

    private String title;
    private View separator;
    private ImageView expandIcon;
    private ExpandableGroup controller;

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
    public void bind(GroupieViewHolder viewHolder, int position) {
        separator = viewHolder.itemView.findViewById(R.id.vSeparator);
        TextView tvTitle = viewHolder.itemView.findViewById(R.id.tvTitle);

        expandIcon = viewHolder.itemView.findViewById(R.id.ivExpand);

        tvTitle.setText(title);

        viewHolder.itemView.setOnClickListener(v -> toggleExpanded() );

    }


    /**
     * controller comes from setExpandableGroup() and must be set before the first click.
     * onToggleExpanded() runs first, so every isExpanded() read below sees the state after it.
     */
    private void toggleExpanded() {
        controller.onToggleExpanded();

        separator.setVisibility(controller.isExpanded() ? View.VISIBLE : View.GONE);

        // When isExpanded() is true the icon turns from 0 to 180; otherwise it turns from 180 to 360, which
        // looks the same as 0.
        float rotationFrom = controller.isExpanded() ? 0 : 180;
        float rotationTo = controller.isExpanded()  ? 180 : 360;

        ObjectAnimator animator = ObjectAnimator.ofFloat(expandIcon, "rotation", rotationFrom, rotationTo);
        animator.setDuration(100);
        animator.start();

    }


    @Override
    public void setExpandableGroup(ExpandableGroup controller) {
        this.controller = controller;
    }

    @Override
    public int getLayout() {
        return R.layout.expandable_title_item;
    }
}
