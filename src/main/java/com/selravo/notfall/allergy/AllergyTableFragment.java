/*
 * Shows the allergy table as four scroll views: a type column, a month header and a table area
 * that scrolls both ways. Two shared listeners keep them aligned. Any vertical scroll moves the
 * type column and the area to the same y, and any horizontal scroll moves the month header and the
 * area to the same x, so the headers stay lined up with the cells.
 */
package com.selravo.notfall.allergy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selravo.notfall.R;
import com.selravo.notfall.allergy.scrollview.CustomScrollView;
import com.selravo.notfall.allergy.scrollview.CustomScrollViewHorizontal;

public class AllergyTableFragment extends Fragment {

    /**
     * The table area is a vertical CustomScrollView with a horizontal one inside, so each axis has
     * its own view.
     */
    private CustomScrollView typesScroll, areaScrollVertical;
    private CustomScrollViewHorizontal areaScrollHorizontal, monthsScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_allergy_table, container, false);

        typesScroll = rootView.findViewById(R.id.lexikon_types);
        areaScrollVertical = rootView.findViewById(R.id.lexikon_scrollarea_vertical);
        areaScrollHorizontal = rootView.findViewById(R.id.lexikon_scrollarea_horizontal);

        monthsScroll = rootView.findViewById(R.id.lexikon_months);

        // Keeps the type column and the table area scrolled to the same row
        CustomScrollView.ScrollViewListener vertical = new CustomScrollView.ScrollViewListener()
        {
            @Override
            public void onVerticalScrollChanged(CustomScrollView scrollView,
                                        int x, int y, int oldx, int oldy)
            {
                // The area keeps its own x and takes only the new y, so a vertical scroll never
                // resets the horizontal position.
                areaScrollVertical.scrollTo(areaScrollVertical.getScrollX(), y);
                // The type column only scrolls vertically, so x is fixed at 0.
                typesScroll.scrollTo(0, y);
            }
        };

        // Keeps the month header and the table area scrolled to the same column
        CustomScrollViewHorizontal.ScrollViewListener horizontal = new CustomScrollViewHorizontal.ScrollViewListener()
        {
            @Override
            public void onHorizontalScrollChanged(CustomScrollViewHorizontal scrollViewHorizontal,
                                        int x, int y, int oldx, int oldy)
            {
                // The horizontal scroller keeps its own y, and the month header stays at y 0.
                areaScrollHorizontal.scrollTo(x, areaScrollHorizontal.getScrollY());
                monthsScroll.scrollTo(x, 0);
            }
        };
        // Set the listener
        typesScroll.setScrollViewListener(vertical);
        // Each listener is shared by two views, so scrolling either one moves the other. The view
        // that started the scroll is also scrolled to its current position; View.scrollTo does
        // nothing when the position is unchanged, so this does not loop.
        areaScrollVertical.setScrollViewListener(vertical);
        areaScrollHorizontal.setScrollViewListener(horizontal);
        monthsScroll.setScrollViewListener(horizontal);

        return rootView;
    }

}
