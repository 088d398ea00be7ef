// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.ShowcaseConfig (not served by Maven
// Central): the delay and mask colour given to every tip of a MaterialShowcaseSequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;
    private Integer maskColor;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    long getDelay() {
        return delay;
    }

    Integer getMaskColor() {
        return maskColor;
    }
}
