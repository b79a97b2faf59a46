/*
 * Extends the directional view pager so the current page fragment, obtained through a
 * ScrollListener, can override paging. Touches are refused while that fragment reports its page
 * not visible. A horizontal drag is left to the fragment when it says it can scroll that way
 * itself.
 */
package com.gallelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.gallelio.fragments.FolioPageFragment;

public class CustomDirectionalViewpager extends DirectionalViewpager {

  private ScrollListener listener;
  /**
   * The x position of the last ACTION_DOWN, kept as the starting point for working out direction
   * on later moves.
   */
  final float[] mDownPosX = new float[1];
  int moveXDirection = 0;

  public void setListener(ScrollListener listener) {
    this.listener = listener;
  }

  public interface ScrollListener {
    FolioPageFragment getCurrentFragment();
  }

  public CustomDirectionalViewpager(Context context) {
    super(context);
  }

  public CustomDirectionalViewpager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (listener != null
        && listener.getCurrentFragment() != null
        && !listener.getCurrentFragment().isPageVisible()) {
      return false;
    }
    // Direction has to be updated before the check below, so each move is judged against the
    // current gesture's down position.
    calculateDirection(ev);
    // The pager does not intercept, so the child gets the drag. A direction of 0 means no move yet
    // since the down, so the fragment is not asked.
    if (listener != null
        && listener.getCurrentFragment() != null
        && moveXDirection != 0
        && listener.getCurrentFragment().canScrollHorizontally(moveXDirection)) {
      return false;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (listener != null
        && listener.getCurrentFragment() != null
        && !listener.getCurrentFragment().isPageVisible()) {
      return false;
    }
    return super.onTouchEvent(event);
  }

  private void calculateDirection(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        moveXDirection = 0;
        mDownPosX[0] = ev.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        // A down at x=100 followed by a move to x=140 gives 40 > 0, so -1. A move back to exactly
        // x=100 gives 1, because the test is strictly greater than zero.
        moveXDirection = ev.getX() - mDownPosX[0] > 0 ? -1 : 1;
        break;
    }
  }
}
