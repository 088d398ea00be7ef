package com.selravo.notfall.allergy.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomScrollViewHorizontal extends HorizontalScrollView {

    ScrollViewListener listener = null;

    public CustomScrollViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards horizontal scroll changes to the listener before the default handling.
     * onHorizontalScrollChanged differs from the vertical view's name, so one class can implement
     * both interfaces.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(listener != null) {
            listener.onHorizontalScrollChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }


    public interface ScrollViewListener {
        void onHorizontalScrollChanged(CustomScrollViewHorizontal scrollView,
                              int x, int y, int oldx, int oldy);
    }
}
