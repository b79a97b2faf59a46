/*
 * Grid layout manager for RecyclerView that lays items out right-to-left whatever the device's
 * layout direction is; the constructors pass their arguments unchanged to GridLayoutManager.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class RtlGridLayoutManager extends GridLayoutManager {
    public RtlGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RtlGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public RtlGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    protected boolean isLayoutRTL() {
        // Returning true makes GridLayoutManager treat the layout as RTL, so in a vertical grid
        // the first span of each row sits at the right edge.
        return true;
    }
}
