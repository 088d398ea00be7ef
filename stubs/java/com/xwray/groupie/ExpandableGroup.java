// Stand-in for Groupie's com.xwray.groupie.ExpandableGroup (Groupie is not served by Maven Central):
// a title row that always shows, followed by its children only while expanded.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroup implements Group {

    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private boolean isExpanded = false;
    private GroupDataObserver observer;

    public ExpandableGroup(Group expandableItem) {
        this.parent = expandableItem;
        ((ExpandableItem) expandableItem).setExpandableGroup(this);
    }

    public void add(Group group) {
        int start = getItemCount();
        children.add(group);
        if (isExpanded && observer != null) observer.onItemRangeInserted(this, start, group.getItemCount());
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void onToggleExpanded() {
        int childCount = 0;
        for (Group child : children) childCount += child.getItemCount();
        isExpanded = !isExpanded;
        if (observer == null || childCount == 0) return;
        if (isExpanded) {
            observer.onItemRangeInserted(this, parent.getItemCount(), childCount);
        } else {
            observer.onItemRangeRemoved(this, parent.getItemCount(), childCount);
        }
    }

    @Override
    public int getItemCount() {
        int count = parent.getItemCount();
        if (isExpanded) {
            for (Group child : children) count += child.getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        if (position < parent.getItemCount()) return parent.getItem(position);
        position -= parent.getItemCount();
        if (isExpanded) {
            for (Group child : children) {
                if (position < child.getItemCount()) return child.getItem(position);
                position -= child.getItemCount();
            }
        }
        throw new IndexOutOfBoundsException("No row at " + position + " in this group");
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        this.observer = observer;
    }
}
