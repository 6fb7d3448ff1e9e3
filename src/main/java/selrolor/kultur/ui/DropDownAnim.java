/*
 * An animation that, on each frame, sets the target's layout height to a fraction of targetHeight:
 * rising from 0 when going down, falling from targetHeight when going up. Its listener calls
 * updateScroll with the target, the direction and the caller's index when the animation starts.
 * When it ends, it hides the target only after an upward run and then calls resetScroller.
 */
package selrolor.kultur.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows the target's height from 0 to targetHeight (down) or shrinks it back to 0 and hides it
 * (up). The hook listener hears of the drop-down when it starts and is re-armed when it ends.
 */
public class DropDownAnim extends Animation {

    public interface AnimationHookListener {
        void updateScroll(View hookView, boolean down, int index);

        void resetScroller();
    }

    private final View target;
    private final int targetHeight;
    private final boolean down;

    public DropDownAnim(final View target, int targetHeight, final boolean down, final int index,
                        final AnimationHookListener listener) {
        this.target = target;
        this.targetHeight = targetHeight;
        this.down = down;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Called at the start of both directions, with the index passed to the
                // constructor.
                listener.updateScroll(target, down, index);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!down) {
                    target.setVisibility(View.GONE);
                }
                listener.resetScroller();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, with targetHeight 200 and interpolatedTime 0.25, going down gives a height
        // of 50 and going up gives 150.
        float fraction = down ? interpolatedTime : 1 - interpolatedTime;
        target.getLayoutParams().height = (int) (targetHeight * fraction);
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation system that the view's bounds change on each frame.
        return true;
    }
}
