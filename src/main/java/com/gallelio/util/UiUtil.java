/*
 * Converts dp to pixels by screen density, so 10dp at density 2 is 20px.
 */
package com.gallelio.util;

import android.content.Context;

public class UiUtil {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
