/*
 * Lets a vertical scroll view give up a gesture whose sideways movement is larger than its
 * vertical movement, so horizontal lists inside it keep the drag.
 */
package selrolor.kultur.frontpage_promotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that leaves sideways drags to the horizontal lists inside it.
 */
public class SpecialScrollView extends ScrollView {

    private float downX, downY;

    public SpecialScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // For example, a move of 30 px across and 10 px down returns false; equal or mostly
        // vertical moves go to ScrollView.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
