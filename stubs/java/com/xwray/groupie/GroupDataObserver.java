// Stand-in for Groupie's com.xwray.groupie.GroupDataObserver (Groupie is not served by Maven Central):
// told when a group shows or hides rows; positions are relative to that group.
package com.xwray.groupie;

public interface GroupDataObserver {

    void onItemRangeInserted(Group group, int positionStart, int itemCount);

    void onItemRangeRemoved(Group group, int positionStart, int itemCount);
}
