/*
 * Animates the view's layout height between 0 and the measured height saved when the type is set,
 * and hides the view at the end of a collapse.
 */
package selrolor.kultur.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Type 0 expands the view to its measured height; type 1 collapses it to nothing and hides it.
 */
public class ExpandCollapseAnimation extends Animation {

    private final View view;
    private int type;
    private int fullHeight;

    public ExpandCollapseAnimation(View view, int duration, int type) {
        this.view = view;
        setDuration(duration);
        setType(type);
    }

    public void setType(int type) {
        this.type = type;
        // The height is taken when setType runs, so the view must already be measured; a height of
        // 0 makes both types do nothing visible.
        fullHeight = view.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float fraction = type == 0 ? interpolatedTime : 1 - interpolatedTime;
        view.getLayoutParams().height = (int) (fullHeight * fraction);
        // Only the last frame of a collapse hides the view; an expand does not make a hidden view
        // visible again.
        if (type == 1 && interpolatedTime == 1) {
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
