/*
 * A touch first passes through onInterceptTouchEvent, which decides when a drag becomes a swipe.
 * onTouchEvent then moves scrollX between 0 (closed) and the menu width (open) and settles it on
 * release. The Scroller runs that settle, and computeScroll advances it frame by frame.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Row whose first child is the content and whose other children are menu buttons placed to the
 * right of it. A swipe left reveals the menu; on release it opens fully when more than half is
 * shown and closes otherwise. A tap on the content while the menu is open closes it.
 */
public class SwipeMenuLayout extends ViewGroup {
    /**
     * Milliseconds taken by the open or close animation after release.
     */
    private static final int SETTLE_DURATION = 250;

    private final int touchSlop;
    private final Scroller scroller;
    private float downX;
    private float downY;
    /**
     * The x of the previous event; each move scrolls by the distance from it, so both handlers
     * update it on every event.
     */
    private float lastX;
    private boolean isSwiping;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * Menu buttons take the content's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // The menu's width comes from its own layout width against an unspecified parent; its
            // height is forced to the content's height.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    menu.getLayoutParams().width), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // Only the content's width counts, so the menus lie beyond the right edge and are reached
        // by scrolling.
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    private int getMenuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    /**
     * Takes over a mostly horizontal drag from the children and the scrolling list around.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isSwiping = false;
                // A new touch stops any settle in progress, so the row stays where the finger
                // caught it.
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                // Example: with touchSlop 16, a move of 20 px across and 10 px down starts a
                // swipe; 20 across and 25 down does not.
                if (!isSwiping && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    isSwiping = true;
                    // Stops the enclosing list from taking the drag as a vertical scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The visible content spans x 0 to width - scrollX. Example: width 400, scrollX
                // 120: a tap at x 200 closes the menu, while a tap at 300 reaches a menu button.
                if (!isSwiping && getScrollX() > 0 && event.getX() < getWidth() - getScrollX()) {
                    smoothClose();
                    return true;
                }
                break;
        }
        lastX = event.getX();
        return isSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging left makes lastX - x positive, which raises scrollX. Example: menu 200,
                // scrollX 150, an 80 px move left gives 230, clamped to 200.
                int scrollX = (int) (getScrollX() + lastX - event.getX());
                scrollTo(Math.max(0, Math.min(getMenuWidth(), scrollX)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: with menu width 200, a release at 120 opens and a release at 100
                // closes, since the test is strictly greater.
                if (getScrollX() > getMenuWidth() / 2) {
                    smoothScrollTo(getMenuWidth());
                } else {
                    smoothClose();
                }
                break;
        }
        lastX = event.getX();
        return true;
    }

    public void smoothClose() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SETTLE_DURATION);
        // Triggers computeScroll, which keeps invalidating until the scroller finishes.
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }
}
