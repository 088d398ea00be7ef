package com.selravo.notfall.allergy.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    ScrollViewListener listener = null;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards every scroll change to the listener before the default handling. The distinct name
     * onVerticalScrollChanged lets one object implement both this listener and the horizontal one.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(listener != null) {
            listener.onVerticalScrollChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }


    public interface ScrollViewListener {
        void onVerticalScrollChanged(CustomScrollView scrollView,
                              int x, int y, int oldx, int oldy);
    }
}
