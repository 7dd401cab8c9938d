/*
 * Horizontal scroll view that passes steep vertical drags to a parent ScrollView, so vertical
 * swipes starting on it scroll the page. Each ACTION_DOWN resets a two-entry history of vertical
 * move directions, and each move pushes its direction. When a move is mostly vertical and both
 * recorded directions match, the parent is scrolled by the vertical distance and the event is
 * consumed. All other events go to normal horizontal scrolling.
 */
package hk.gov.solvalia.gas.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import globals.AppGlobals;

public class GasHorizontalScrollView extends HorizontalScrollView {

    private ScrollView parentScrollView = null;

    /**
     * Newest direction first: 1 when the finger moved up, -1 otherwise, 0 for no move yet.
     */
    private int[] directionHistory = null;

    public GasHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSmoothScrollingEnabled(true);
        setFadingEdgeLength(0);
        directionHistory = new int[]{0, 0};
    }

    public void setParentScrollView(ScrollView scrollView) {
        parentScrollView = scrollView;
    }

    /**
     * True when the head entry is 0 or all entries are equal. After ACTION_DOWN, one move gives
     * {d, 0}, which is inconsistent, so a hand-off needs two moves in the same direction.
     */
    protected boolean isDirectionConsistent() {
        boolean consistent = true;
        final int firstDirection = directionHistory[0];
        if (0 != firstDirection) {
            for (int i = 1; i < directionHistory.length; ++i) {
                if (firstDirection != directionHistory[i]) {
                    consistent = false;
                    break;
                }
            }
        }
        AppGlobals.logger.debug(GasHorizontalScrollView.class, "isDirectionConsistent = " + consistent);

        return consistent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev);
    }

    private float lastX;

    private float lastY;

    protected boolean handleTouchEvent(MotionEvent ev) {
        boolean ret = false;

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (MotionEvent.ACTION_DOWN == action) {
            lastX = ev.getX();
            lastY = ev.getY();
            // a new gesture starts with no direction history
            directionHistory = new int[]{0, 0};
        } else if (MotionEvent.ACTION_MOVE == action) {
            float x = ev.getX();
            float y = ev.getY();
            int scrollY = (y < lastY ? 1 : -1);
            int scrollX = (x < lastX ? 1 : -1);

            pushDirection(scrollY);

            // Multiplying by the sign turns both into absolute distances.
            float moveX = (lastX - x) * scrollX;
            float moveY = (lastY - y) * scrollY;

            lastX = x;
            lastY = y;

            // A mostly vertical, steady drag is handed to the parent scroll view
            if (moveX * 1.73 < moveY) {
                if (isDirectionConsistent()) {
                    // This equals lastY - y, so a finger moving up by 20 px scrolls the parent by
                    // 20; returning true keeps this view from also scrolling.
                    parentScrollView.smoothScrollBy(0, (int) (moveY * scrollY));
                    return true;
                }
            }
        }

        ret = super.onTouchEvent(ev);
        return ret;
    }

    protected void pushDirection(int direction) {
        for (int i = directionHistory.length - 1; i > 0; --i) {
            directionHistory[i] = directionHistory[i - 1];
        }
        directionHistory[0] = direction;
    }

}
