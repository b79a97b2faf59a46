package com.gallelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that moves its pages sideways (HORIZONTAL) or up and down (VERTICAL). Vertical mode swaps the touch
 * axes for the plain pager and draws each page below the previous one.
 */
public class DirectionalViewpager extends ViewPager {

    public enum Direction {
        HORIZONTAL, VERTICAL
    }

    private Direction direction = Direction.HORIZONTAL;

    public DirectionalViewpager(Context context) {
        super(context);
    }

    public DirectionalViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        setPageTransformer(false, direction == Direction.VERTICAL ? new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        } : null);
    }

    private boolean isVertical() {
        return direction == Direction.VERTICAL && getWidth() > 0 && getHeight() > 0;
    }

    /** Swaps x and y (scaled to the other side's length); applying it twice gives the event back. */
    private MotionEvent swapXY(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isVertical()) return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isVertical()) return super.onTouchEvent(ev);
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        return handled;
    }

    /** In vertical mode a page that can still scroll up or down keeps the drag. */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (!isVertical()) return super.canScroll(v, checkV, dx, x, y);
        if (v == this) {
            float w = getWidth(), h = getHeight();
            return canScrollVertically(v, false, dx, (int) (y / h * w), (int) (x / w * h));
        }
        return canScrollVertically(v, checkV, dx, x, y);
    }

    private boolean canScrollVertically(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + v.getScrollX() - child.getLeft();
                int cy = y + v.getScrollY() - child.getTop();
                if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                        && canScrollVertically(child, true, dy, cx, cy)) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }
}
