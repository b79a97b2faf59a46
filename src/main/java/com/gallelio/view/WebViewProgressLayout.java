/*
 * A RelativeLayout with one show(boolean) switch between VISIBLE and GONE. GONE rather than
 * INVISIBLE means the hidden layout takes no room in its parent.
 */
package com.gallelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WebViewProgressLayout extends RelativeLayout {

  public WebViewProgressLayout(Context context) {
    super(context);
  }

  public WebViewProgressLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WebViewProgressLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void show(boolean show) {
    setVisibility(show ? VISIBLE : GONE);
  }
}
