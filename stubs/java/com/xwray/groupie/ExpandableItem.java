// Stand-in for Groupie's com.xwray.groupie.ExpandableItem (Groupie is not served by Maven Central):
// the title row of an ExpandableGroup, which hands itself to it.
package com.xwray.groupie;

public interface ExpandableItem {

    void setExpandableGroup(ExpandableGroup onToggleListener);
}
