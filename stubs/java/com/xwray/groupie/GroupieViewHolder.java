// Stand-in for Groupie's com.xwray.groupie.GroupieViewHolder (Groupie is not served by Maven Central):
// the RecyclerView holder of one item's inflated layout (items read its itemView).
package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupieViewHolder extends RecyclerView.ViewHolder {

    public GroupieViewHolder(View rootView) {
        super(rootView);
    }
}
