// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (the library is
// not served by Maven Central): a tip laid over the whole activity in a mask colour, a ring around the view
// it points at, a text and a dismiss button. A tip with a single-use id is shown once per id, ever.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private final TextView contentView;
    private final Button dismissButton;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private int delay;
    private String singleUseId;
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        // the mask takes every touch, so the screen below is not used while the tip shows
        setClickable(true);
        setBackgroundColor(0xCC000000);
        float dp = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * dp);
        ring.setColor(Color.WHITE);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * dp);
        box.setPadding(pad, pad, pad, pad);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        box.addView(contentView);
        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        box.addView(dismissButton);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    static boolean hasFired(Context context, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("status_" + id, false);
    }

    static void setFired(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("status_" + id, true).apply();
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null || !target.isShown())
            return;
        int[] at = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + ring.getStrokeWidth() * 2;
        // Only a white ring is drawn over the mask, so the target stays dimmed underneath. The
        // library instead cuts a clear hole through the mask so the target shows at full
        // brightness.
        canvas.drawCircle(at[0] - own[0] + target.getWidth() / 2f, at[1] - own[1] + target.getHeight() / 2f, radius, ring);
    }

    /** Adds the tip to the activity after the delay; false when its single-use id was shown before. */
    boolean show(final Activity activity) {
        if (singleUseId != null) {
            if (hasFired(activity, singleUseId))
                return false;
            setFired(activity, singleUseId);
        }
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    root.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
        return true;
    }

    void hide() {
        // The tip is removed at once, whereas the library fades it out first unless animation is
        // switched off.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null)
            onDismissed.run();
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.setOnClickListener(dismissOnTouch ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.hide();
                }
            } : null);
            return this;
        }

        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}
