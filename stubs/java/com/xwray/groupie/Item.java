// Stand-in for Groupie's com.xwray.groupie.Item (Groupie is not served by Maven Central): one list row
// with its layout (also its view type) and its bind step.
package com.xwray.groupie;

public abstract class Item<VH extends GroupieViewHolder> implements Group {

    public abstract void bind(VH viewHolder, int position);

    public abstract int getLayout();

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) throw new IndexOutOfBoundsException("Item has one row, asked for " + position);
        return this;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        // a single row never changes its count
    }
}
