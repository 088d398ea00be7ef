// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (not served
// by Maven Central): tips shown one after another, the next when the previous is dismissed; once the last is
// dismissed the sequence id is done and the sequence never shows again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity)
                .setTarget(target).setContentText(content).setDismissText(dismissText);
        if (config != null) {
            builder.setDelay((int) config.getDelay());
            if (config.getMaskColor() != null)
                builder.setMaskColour(config.getMaskColor());
        }
        items.add(builder.build());
        return this;
    }

    public void start() {
        // Unlike the library, which stores how far a sequence got and resumes there, this stub
        // always starts again at the first item until the last one is dismissed.
        if (!MaterialShowcaseView.hasFired(activity, sequenceId))
            showItem(0);
    }

    private void showItem(final int index) {
        if (index >= items.size()) {
            MaterialShowcaseView.setFired(activity, sequenceId);
            return;
        }
        items.get(index).setOnDismissed(new Runnable() {
            @Override
            public void run() {
                showItem(index + 1);
            }
        });
        items.get(index).show(activity);
    }
}
