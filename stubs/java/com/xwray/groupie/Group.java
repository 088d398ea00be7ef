// Stand-in for Groupie's com.xwray.groupie.Group (Groupie is not served by Maven Central): a block of
// list rows, either one Item or a group of them, as the COVID list needs.
package com.xwray.groupie;

public interface Group {

    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);
}
