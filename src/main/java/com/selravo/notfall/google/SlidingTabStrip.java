/*
 * Draws a colored indicator bar under the selected child tab and a bottom border across the full
 * width. A caller reports scroll progress through setIndicatorPosition, and onDraw slides the bar
 * between the current and next child and blends their colors by that fraction. Indicator colors
 * come from a custom colorizer when one is set, otherwise from an internal cycling color list, and
 * each setter triggers a redraw.
 */
package com.selravo.notfall.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    /**
     * Computed as zero times density in the constructor, so the border rectangle has zero height
     * at any screen density.
     */
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    /**
     * Three density-independent pixels truncated to whole pixels, e.g. density 2.0 gives 6.
     */
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final SimpleColorizer defaultColorizer;

    /**
     * Index of the selected child and the fraction toward the next child; both are read only in
     * onDraw.
     */
    private int position;
    private float positionOffset;

    private SlidingTabLayout.IndicatorColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the indicator and border would
        // never be painted.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        int themeForegroundColor = outValue.data;

        final int defaultBottomBorderColor = withAlpha(themeForegroundColor,
                (byte) 0x26);

        defaultColorizer = new SimpleColorizer();
        defaultColorizer.setColors(0xFF33B5E5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorThickness = (int) (density * 3.0f);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * Weights each RGB channel of color1 by ratio and color2 by the rest, truncating to int; alpha
     * is dropped and the result is opaque. Example: red 200 and 100 at ratio 0.25 gives 0.25*200 +
     * 0.75*100 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int withAlpha(int color, byte b) {
        return Color.argb(b, Color.red(color), Color.green(color), Color.blue(color));
    }

    void setIndicatorPosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.IndicatorColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Clearing the custom colorizer makes onDraw fall back to these colors.
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.IndicatorColorizer colorizer = customColorizer != null ? customColorizer
                : defaultColorizer;

        if (childCount > 0) {
            // position is expected to index an existing child, since getChildAt returns null past
            // the end.
            View selectedTitle = getChildAt(position);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorizer.getIndicatorColor(position);

            // Interpolation needs a following child, so the last tab is drawn at its own bounds.
            if (positionOffset > 0f && position < (getChildCount() - 1)) {
                int nextColor = colorizer.getIndicatorColor(position + 1);
                if (color != nextColor) {
                    // The next color is weighted by the offset, so the color shifts toward it as
                    // the scroll advances.
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(position + 1);
                // Linear move toward the next tab: with offset 0.5, current 0..100 and next
                // 100..200, the bar spans 50..150.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset)
                        * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset)
                        * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height,
                bottomBorderPaint);
    }

    private static class SimpleColorizer implements SlidingTabLayout.IndicatorColorizer {

        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the list, e.g. with two colors position 3 uses index 1; at least one
            // color is required.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
