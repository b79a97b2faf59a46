/*
 * Animates only a view's height, from a start value to a target over 300 ms. On each frame it sets
 * the layout params height and asks for a new layout, and the width is left unchanged.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeHeightAnimation extends Animation {
    private View mView;
    private float mToHeight;
    private float mFromHeight;


    public ResizeHeightAnimation(View v, float fromHeight, float toHeight) {
        mToHeight = toHeight;
        mFromHeight = fromHeight;
        mView = v;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.height = (int) height;
        mView.requestLayout();
    }
}
