// Stand-in for Groupie's com.xwray.groupie.OnItemClickListener (Groupie is not served by Maven Central):
// called with the tapped row's item and view.
package com.xwray.groupie;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(Item item, View view);
}
